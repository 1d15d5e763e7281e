package com.velbevik.dao.entity.base;

/**
 * One picture archive to download: its url and the subject whose pictures it holds.
 */
public class DownloadItem {
    public final String url;
    public final int pictureId;

    public DownloadItem(String url, int pictureId) {
        this.url = url;
        this.pictureId = pictureId;
    }
}
