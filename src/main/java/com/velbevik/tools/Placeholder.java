/*
 * Class whose constructors take no argument or one primitive and ignore it.
 */
package com.velbevik.tools;

public final class Placeholder {
    public Placeholder(){
    }

    public Placeholder(final int i) {
    }

    public Placeholder(final short i) {
    }

    public Placeholder(final char i) {
    }
    public Placeholder(final byte i) {
    }
}
