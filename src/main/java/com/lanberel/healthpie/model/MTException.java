/*
 * An unchecked exception that carries only a message.
 */
package com.lanberel.healthpie.model;

public class MTException extends RuntimeException {
    public MTException(String message) {
        super(message);
    }
}
