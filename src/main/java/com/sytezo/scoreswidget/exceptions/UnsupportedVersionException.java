/*
 * Checked exception with no message or cause, caught by its type.
 */
package com.sytezo.scoreswidget.exceptions;

public class UnsupportedVersionException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedVersionException() {
        super();
    }
}
