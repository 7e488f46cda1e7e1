/*
 * Unchecked exception that carries only a message text, with no cause.
 */
package com.almetix.exception;

public class KGElecDigitalSigVerifyException extends RuntimeException {

    public KGElecDigitalSigVerifyException(String message) {
        super(message);
    }
}
