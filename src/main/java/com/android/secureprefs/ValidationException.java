package com.android.secureprefs;

/**
 * Thrown when stored text cannot be decrypted or fails the prefix check.
 */
public final class ValidationException extends Exception {
    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }
}
