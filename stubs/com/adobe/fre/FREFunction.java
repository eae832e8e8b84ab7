// Stand-in for the Adobe AIR runtime's extension function (com.adobe.fre.FREFunction): what
// ActionScript calls, with the context and the arguments.
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
