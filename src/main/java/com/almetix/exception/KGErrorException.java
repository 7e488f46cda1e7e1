/*
 * Checked exception with only a message, so callers must declare or catch it.
 */
package com.almetix.exception;

public class KGErrorException extends Exception {

    public KGErrorException(String message) {
        super(message);
    }
}
