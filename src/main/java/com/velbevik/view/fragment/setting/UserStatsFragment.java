/*
 * Shows three counts read once from the suggestion store in the background when the view is
 * created, plus a share button that needs a login. The trip info block is hidden. The count query
 * returns an array. It is used only when it has exactly four entries, and then the first three
 * fill the visited-city, reviews-left and pictures-suggested fields in that order.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class UserStatsFragment extends MtripBaseFragment {
    TextView visitedCityView;
    TextView reviewsLeftView;
    TextView picturesSuggestedView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_profile_stats_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.tripInfoLL).setVisibility(View.GONE);

        // The share listener opens email sharing when logged in, and login selection otherwise.
        view.findViewById(R.id.shareBtn).setOnClickListener(new StatsShareClickListener(this));

        visitedCityView = view.findViewById(R.id.visitedCityBtn);
        reviewsLeftView = view.findViewById(R.id.reviewsLeftBtn);
        picturesSuggestedView = view.findViewById(R.id.picturesSuggestedBtn);

        AsyncRunner.runInBackground(new BackgroundTask<Integer[]>() {
            @Override
            public Integer[] compute() throws Exception {
                return SuggestionDao.countPendingItems(SuggestionDao.getInstance(getContext()));
            }

            @Override
            public void onResult(final Integer[] data) {
                // A null result or one of any other length leaves the fields as laid out; the
                // fourth count is never shown.
                if (!isActivityGone() && data != null && data.length == 4) {
                    final Context context = getContext();

                    // getContext() is null once the fragment is detached, so the fields are filled
                    // only while a context is available.
                    if (context != null) {
                        visitedCityView.setText(ViewUtils.formatNumber(data[0], context));
                        reviewsLeftView.setText(ViewUtils.formatNumber(data[1], context));
                        picturesSuggestedView.setText(ViewUtils.formatNumber(data[2], context));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view fields are cleared so the fragment holds no views after it is destroyed.
        visitedCityView = null;
        reviewsLeftView = null;
        picturesSuggestedView = null;
    }
}
