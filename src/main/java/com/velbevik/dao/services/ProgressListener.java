/*
 * Callback that lets long imports poll a flag and report progress.
 */
package com.velbevik.dao.services;

import com.velbevik.dao.entity.GuideValidation;

public interface ProgressListener {
    boolean isCancelled();

    void reportProgress(double[] progress, String status, GuideValidation validation);
}
