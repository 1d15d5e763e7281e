package com.velbevik.dao.beans;

/**
 * One picture listed in a POI's JSON: its id, the POI it belongs to, the id of the object it was
 * read from, its file name or path and where it was taken.
 */
public class PictureItem {
    public int id;
    public int poi;
    public int jsonId;
    public String imageFileName;
    public double latitude;
    public double longitude;
    public String uri;
}
