/*
 * Unchecked exception thrown in kgcore for server, reply-status, key-file, password and
 * seal-number failures.
 */
package com.almetix.exception;

public class KGServerInterfaceErrorException extends RuntimeException {

    public KGServerInterfaceErrorException(String message) {
        super(message);
    }
}
