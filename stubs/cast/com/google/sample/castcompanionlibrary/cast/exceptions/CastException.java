// Stand-in for CastCompanionLibrary's CastException (no cast library here).
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class CastException extends Exception {
    public CastException(String message) {
        super(message);
    }
}
