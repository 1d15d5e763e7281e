/*
 * Callback contract for reporting progress values and info, warning and error entries, each with
 * an id, a link string and an object.
 */
package com.velbevik.view.fragment.dialog;

public interface LogListener {
    void logInfo(int id, String link, Object logable);

    void onProgress(int value);

    void logWarning(int id, String link, Object logable);

    void logError(int id, String link, Object logable);
}
