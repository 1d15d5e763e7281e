/*
 * Base view holder that drives a circular download progress view from a state code and from
 * download broadcasts. update stores the urls, request code and expected speed, then hides,
 * animates, resets or fills the view. onIntentResult folds pause and stop broadcasts into the
 * downloadState field before calling update again. onClick sends taps either to the subclass's
 * onDownloadClick or to the callback's onClose. Broadcasts count only when their speed extra
 * equals expectedSpeed.
 */
package com.velbevik.view.travel.holder;

import android.content.Intent;
import android.view.View;

import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.adapter.BaseViewHolder;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.tahiti.R;

public abstract class DownloadHolder<T extends DownloadHolder.DownloadCallback>
        extends BaseViewHolder implements View.OnClickListener {

    /**
     * Found by id in the constructor, so the item layout must contain it or the constructor fails
     * when it attaches the click listener.
     */
    protected CircularDownloadProgressView progressView;

    public String[] urls;

    public String cachedInfo;

    private int requestCode;

    /**
     * update takes the state as a parameter; within this class the downloadState field is assigned
     * only in onIntentResult.
     */
    public int expectedSpeed, downloadState;

    protected T callback;

    public DownloadHolder(final View itemView, final T callback) {
        super(itemView);
        progressView = (CircularDownloadProgressView) itemView.findViewById(R.id.circularDownloadProgressview);
        progressView.setOnClickListener(this);
        this.callback = callback;
    }

    public interface DownloadCallback {

        void onMapChanged(org.mapsforge.geo.GeoPoint geoPoint);

        void onItemSelected(View v, VoyageItemsAdapter.CruiseStopViewHolder viewHolder);

        void onItemAction(View v, VoyageItemsAdapter.DestinationViewHolder viewHolder, int navigationMode);

        void onClose();

    }

    public final void update(final String[] urls, final int requestCode, final int expectedSpeed,
                             final Intent fromBcReceiver, int downloadState) {
        this.expectedSpeed = expectedSpeed;
        this.urls = urls;
        this.requestCode = requestCode;

        // Request code 144 and all-blank urls both mean there is nothing to show;
        // shouldHideProgress picks INVISIBLE to keep the space or GONE to collapse it.
        if (requestCode == 144 || TextUtils2.allBlank(urls)) {
            progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        final boolean isNeedDownload = (downloadState == 10);
        if (isNeedDownload) {
            progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
        }
        // Broadcast progress is handled only in state 4, and only for an intent whose positive
        // speed extra equals expectedSpeed.
        if (downloadState == 4
                && matchesSpeed(urls, fromBcReceiver)) {
            try {
                if (fromBcReceiver == null) {
                    if (progressView != null) {
                        progressView.reset();
                    }
                    return;
                }
                // status code of the download broadcast
                int status = fromBcReceiver.getIntExtra("fbMode", -1);
                // Passing null makes the nested update skip this branch, because the speed match
                // needs a non-null intent, so it ends in the state-based tail below.
                if (status == 121 || status == 125) {
                    onIntentResult(null);
                } else if (status == 124) {
                    final double data[] = fromBcReceiver
                            .getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                    if (progressView != null && data != null) {
                        progressView.setVisibility(View.VISIBLE);
                        // Percent is max(data[1], |data[0]|/100) over data[0]; e.g. data[0]=200
                        // and data[1]=50 give 25, while data[1]=0 gives 2/200*100=1, a 1% floor.
                        progressView.setProgressValue((int) (Math.max(data[1], Math.abs(data[0] / 100.0)) / data[0] * 100));
                    }
                } else if (status == 130 || status == 131) {
                    onIntentResult(null);
                }
                return;
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return;
            }
        }
        if (downloadState == 2) {
            progressView.startAnimation();
        } else if (isNeedDownload) {
            progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
        } else {
            progressView.reset();
        }
    }

    public void onIntentResult(final Intent intent) {
        final boolean isPausePressed = (downloadState == 10);
        final boolean isStopOrFailed;

        // A matched intent is non-null: mode 122 moves to paused state 10, and modes 126126126 and
        // 124 move to state 4.
        if (matchesSpeed(urls, intent)) {
            final boolean isPaused = (intent.getIntExtra("fbMode", -1) == 122);
            isStopOrFailed = (intent.getIntExtra("fbMode", -1) == 126126126
                    || intent.getIntExtra("fbMode", -1) == 124);
            if (downloadState != 10 && isPaused) {
                downloadState = 10;
            } else if (isStopOrFailed) {
                downloadState = 4;
            }
        }

        // The refresh is skipped only when the holder was paused before and still is, e.g. a
        // second 122 broadcast in state 10.
        if (!isPausePressed || downloadState != 10) {
            update(urls, requestCode, expectedSpeed, intent, downloadState);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.circularDownloadProgressview) {
            if (requestCode == 142
                    || requestCode == 144
                    || requestCode == 14222 || hasEmptyUrls()) {
                onDownloadClick(v);
                return;
            }

            // States 4 and 2 turn the tap into callback.onClose; state 10 and taps on other views
            // fall through to onDownloadClick.
            if (downloadState != 10) {
                if (downloadState != 4 && downloadState != 2) {
                    onDownloadClick(v);
                } else {
                    if (callback != null) {
                        callback.onClose();
                    }
                }
                return;
            }
        }
        onDownloadClick(v);
    }

    protected abstract void onDownloadClick(View v);

    protected boolean shouldHideProgress() {
        return false;
    }

    public final boolean hasEmptyUrls() {
        // True for null, an empty array, or when every entry is blank or a ghost city; one usable
        // url makes it false.
        if (urls == null) {
            return true;
        }
        for (String url : urls) {
            if (!TextUtils2.isBlank(url) && !GuideQueries.isGhostCity(url)) {
                return false;
            }
        }
        return true;
    }

    protected final boolean isPaused() {
        return downloadState == 10;
    }

    protected final String[] parseCachedInfo() {
        if (TextUtils2.isBlank(cachedInfo)) {
            return null;
        }
        // Returns the first record with exactly five fields whose fourth is neither blank nor
        // "-1". split drops trailing empty strings, so a record with an empty fifth field yields
        // four parts and is skipped.
        String[] info = cachedInfo.split("_#_");
        for (String data : info) {
            String[] attr = data.split("---###---");
            if (attr.length == 5) {
                String lastMod = attr[3];
                if (!TextUtils2.isBlank(lastMod) && !"-1".equalsIgnoreCase(lastMod)) {
                    return attr;
                }
            }
        }
        return null;
    }

    private boolean matchesSpeed(final String[] urls, final Intent intent) {
        if (urls != null && intent != null) {
            // A missing extra reads as -1 and never matches; the urls argument is only checked for
            // null.
            int speedHack = intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
            if (speedHack > 0) {
                if (expectedSpeed == speedHack) {
                    return true;
                }
            }
        }

        return false;
    }

}
