/*
 * Unchecked exception that holds only a message and has no cause constructor.
 */
package com.almetix.exception;

public class KGErrorSm2VerifyException extends RuntimeException {

    public KGErrorSm2VerifyException(String message) {
        super(message);
    }
}
