package com.android.secureprefs.errors;

public final class MalformedDataException extends Exception {
    public MalformedDataException() {
    }

    public MalformedDataException(String message) {
        super(message);
    }
}
