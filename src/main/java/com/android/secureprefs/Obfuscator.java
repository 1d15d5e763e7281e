/*
 * Contract for reversibly turning strings into stored text and back.
 */
package com.android.secureprefs;

public interface Obfuscator {
    String obfuscate(String value);
    String unobfuscate(String value) throws ValidationException;
}
