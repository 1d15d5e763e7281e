/*
 * A plain holder for three strings, with no behavior.
 */
package com.velbevik.poi;

public final class TextTriple {
    public String first;
    public String second;
    public String third;
}
