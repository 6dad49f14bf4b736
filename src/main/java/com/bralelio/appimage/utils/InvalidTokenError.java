/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.bralelio.appimage.utils;

public class InvalidTokenError extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenError(String message) {
        super(message);
    }
}
