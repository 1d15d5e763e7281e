/*
 * Builds CDN image URLs and percent-encodes the path parts that callers pass in. encodeUrlPath
 * does the escaping, and the two URL builders both use it.
 */
package com.velbevik.cdn;

import com.velbevik.tools.TextUtils2;

import java.util.Locale;

public final class ImageUrls {
	public static final Locale locale = Locale.US;

	/**
	 * The code is uppercased after it is encoded. Escapes such as "%C3" are already uppercase hex,
	 * so they stay the same.
	 */
	public static String hotelLogoUrl(String providerCode) {
		return "https://cdn.example/assets/images/manage/hotel-logos/" + encodeUrlPath(providerCode).toUpperCase(Locale.ROOT) + ".png";
	}
	
	public static String imageUrl(int size, String hashAndFileName) {
		return "https://cdn.example/img/" + size + "/original/" + encodeUrlPath(hashAndFileName);
	}
	
	/**
	 * Blank input gives "". Otherwise each UTF-8 byte is either escaped or kept as is: "a b"
	 * becomes "a%20b" and "é" becomes "%C3%A9". If an exception is thrown, the input comes back
	 * unchanged.
	 */
	public static String encodeUrlPath(String value) {
        try {
            if (!TextUtils2.isBlank(value)) {
                final byte[] bytes = value.getBytes("UTF-8");
                final StringBuilder sb = new StringBuilder(bytes.length);
                for (int i = 0; i < bytes.length; ++i) {
                    int b = bytes[i];
                    // Java bytes are signed, so the byte C3 reads as -61. Adding 256 gives 195,
                    // which formats as "C3".
                    if (b < 0) b += 256;

                    // control, non-ASCII and URL-unsafe characters are percent-encoded
                    if (b <= 32 || b >= 127 ||
                        b == '"' || b == '%' || b == '<' || b == '>' || b == ' ' || b == '[' || 
                        b == '\\' || b == ']' || b == '^' || b == '`' || b == '{' || b == '|' || b == '}') {
                        sb.append(String.format("%%%02X",b));
                    } else {
                        sb.append((char)b);
                    }
                }

                value = sb.toString();
            } else {
                value = "";
            }
        } catch (Exception ignored) {}

		return value;
	}
}
