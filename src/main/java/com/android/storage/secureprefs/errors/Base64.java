package com.android.storage.secureprefs.errors;

import com.android.secureprefs.errors.MalformedDataException;
import com.velbevik.tools.Base642;

/**
 * Base64 for the obfuscated preferences; text that is not Base64 is reported as
 * MalformedDataException.
 */
public final class Base64 {

    public static String encode(byte[] data) {
        return Base642.encode(data);
    }

    public static byte[] decode(String text) throws MalformedDataException {
        try {
            return Base642.decode(text);
        } catch (IllegalArgumentException e) {
            throw new MalformedDataException(e.getMessage());
        }
    }
}
