// Stand-in for the Adobe AIR runtime's extension context (com.adobe.fre.FREContext): the base of the
// context an extension's functions are called with.
package com.adobe.fre;

/**
 * Empty here; the AIR class declares getFunctions and dispose.
 */
public abstract class FREContext {
}
