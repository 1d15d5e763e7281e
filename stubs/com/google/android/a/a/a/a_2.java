// Stand-in for DownloadProgressInfo of Google's APK expansion downloader library (short name a_2).
package com.google.android.a.a.a;

/**
 * Progress of a download: the overall total and how much of it is done, in the same unit.
 */
public class a_2 {
    /** Overall total. */
    public long a;
    /** Overall progress. */
    public long b;

    public a_2(long overallTotal, long overallProgress) {
        this.a = overallTotal;
        this.b = overallProgress;
    }
}
