// Stand-in for DownloadProgressInfo of Google's APK expansion downloader library.
package com.google.android.vending.expansion.downloader;

/**
 * Progress of a download: the overall total and how much of it is done, in the same unit.
 */
public class DownloadProgressInfo {
    /** Overall total. */
    public long mOverallTotal;
    /** Overall progress. */
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        this.mOverallTotal = overallTotal;
        this.mOverallProgress = overallProgress;
    }
}
