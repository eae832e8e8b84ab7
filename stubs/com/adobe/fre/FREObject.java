// Stand-in for the Adobe AIR runtime's ActionScript value (com.adobe.fre.FREObject): made from a
// String or int as the runtime hands arguments in; reading it as the other type fails.
package com.adobe.fre;

public class FREObject {

    private final Object mValue;

    private FREObject(Object value) {
        mValue = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(Integer.valueOf(value));
    }

    public String getAsString() {
        if (!(mValue instanceof String)) {
            // AIR throws FRETypeMismatchException here, not IllegalStateException.
            throw new IllegalStateException("FREObject is not a String: " + mValue);
        }
        return (String) mValue;
    }

    public int getAsInt() {
        if (!(mValue instanceof Integer)) {
            throw new IllegalStateException("FREObject is not an int: " + mValue);
        }
        return (Integer) mValue;
    }
}
