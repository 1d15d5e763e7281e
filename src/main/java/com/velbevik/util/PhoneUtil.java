package com.velbevik.util;

import com.velbevik.tools.TextUtils2;

/**
 * Phone numbers as links take them.
 */
public final class PhoneUtil {

    /**
     * Keeps the digits only, so "+33 1 23-45" becomes "3312345", the form wa.me links need.
     * Blank or null input gives "".
     */
    public static String formatPhone(String phone) {
        if (TextUtils2.isBlank(phone)) {
            return "";
        }
        return phone.replaceAll("[^0-9]", "");
    }
}
