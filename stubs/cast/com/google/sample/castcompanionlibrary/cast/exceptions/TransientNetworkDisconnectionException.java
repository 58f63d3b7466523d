// Stand-in for CastCompanionLibrary's TransientNetworkDisconnectionException (no cast library here).
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
    public TransientNetworkDisconnectionException(String message) {
        super(message);
    }
}
