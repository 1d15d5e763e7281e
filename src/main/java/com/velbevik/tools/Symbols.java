/*
 * A one-character string built from a hexadecimal code point at class load.
 */
package com.velbevik.tools;

public final class Symbols {

    public static final String symbol =
            String.valueOf((char) Integer.parseInt("1003", 16));

}
