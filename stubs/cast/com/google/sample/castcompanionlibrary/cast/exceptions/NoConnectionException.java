// Stand-in for CastCompanionLibrary's NoConnectionException (no cast library here).
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
    public NoConnectionException(String message) {
        super(message);
    }
}
