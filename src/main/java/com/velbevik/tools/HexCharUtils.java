/*
 * Turns a positive int into a one-character string; zero or negative values give an empty string.
 */
package com.velbevik.tools;

public final class HexCharUtils {

  public static String hexCodeToChar(int hexCode) {
    if (hexCode > 0)
		try {
			return String.valueOf((char) Integer.parseInt(String.format("%X", hexCode), 16));
		} catch (Exception e) {		}
    return "";
  }

}
