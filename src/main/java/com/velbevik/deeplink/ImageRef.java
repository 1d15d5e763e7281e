/*
 * Holds an image's file name, path, and active and selected flags.
 */
package com.velbevik.deeplink;

public final class ImageRef {

    public boolean active;
    public boolean selected = false;

    public String fileName;
    public String path;
}
