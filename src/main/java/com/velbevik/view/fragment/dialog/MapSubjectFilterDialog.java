/*
 * Lists map subjects in a recycler dialog where each row toggles whether that subject shows on the
 * map, plus a favorites-only switch. It supplies loadData, getLayoutId and createAdapter to
 * RecyclerListDialog. Tapping a row flips the item's enabled flag, persists it with
 * Subject.setShowOnMap in the background, refreshes the list and calls onFilterCleared on the
 * listener. Toggling the switch stores SHOW_FAVORITE, disables the switch and refreshes the list.
 * It then schedules enableFavoriteRunnable 200 ms later, which re-enables the switch and calls
 * onFilterToggled. The listener is looked up on the parent fragment first, then the activity, and
 * onDestroyView clears the switch, handler and runnable.
 */
package com.velbevik.view.fragment.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.BaseRecyclerAdapter;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.adapter.BaseRecyclerAdapter.ItemViewHolder;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class MapSubjectFilterDialog extends RecyclerListDialog {
    /**
     * Its checked state decides how each row is coloured, through bindSubjectItem.
     */
    SwitchButton           favoriteSwitch;
    /**
     * Reports the SHOW_FAVORITE value read back from settings, not the switch state, and does
     * nothing if the activity is gone or the switch reference was cleared.
     */
    Runnable enableFavoriteRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActivityGone() && favoriteSwitch != null) {
                favoriteSwitch.setEnabled(true);
                MapSubjectFilterListener listener = null;

                if (getParentFragment() instanceof MapSubjectFilterListener) {
                    listener = (MapSubjectFilterListener) getParentFragment();
                }
                else if (getActivity() instanceof MapSubjectFilterListener) {
                    listener = (MapSubjectFilterListener) getActivity();
                }
                boolean favoriteOnly = ((BaseMtripActivity) getActivity()).getHelper().getBoolean("SHOW_FAVORITE", false);
                if (listener != null) {
                    listener.onFilterToggled(favoriteOnly);
                }
            }
        }
    };
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * dialog.
     */
    Handler                handler               = new Handler();

    @SuppressWarnings("unchecked")
    @Override
    protected RecyclerView.Adapter createAdapter(Object data) {
        return new BaseRecyclerAdapter((ArrayList) data, new ItemSelectedCallback() {
            @Override
            public void onItemSelected(final Object item) {
                // The flag is flipped in place before persisting and its new value is captured, so
                // enabled true becomes false and newState is false.
                final boolean newState = (((ItemInfo) item).enabled ^= true);
                AsyncRunner.runInBackground(new BackgroundTask<Void>() {
                    @Override
                    public Void compute() throws Exception {
                        Subject.setShowOnMap(SuggestionDao.getInstance(getContext()), ((ItemInfo) item).id, newState);
                        return null;
                    }

                    @Override
                    public void onResult(Void result) {
                        super.onResult(result);
                        // The list is refreshed and onFilterCleared is called after every row
                        // toggle, whichever way the row changed.
                        refreshAdapter();
                        MapSubjectFilterListener listener = null;

                        if (getParentFragment() instanceof MapSubjectFilterListener) {
                            listener = (MapSubjectFilterListener) getParentFragment();
                        }
                        else if (getActivity() instanceof MapSubjectFilterListener) {
                            listener = (MapSubjectFilterListener) getActivity();
                        }
                        if (listener != null) {
                            listener.onFilterCleared();
                        }
                    }
                });
            }
        }, getContext()) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                // Both binding entry points go through bindSubjectItem, so rows render the same
                // whichever path the base adapter takes.
                bindSubjectItem((SubjectViewHolder) holder, position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                bindSubjectItem((SubjectViewHolder) viewHolder, position);
            }

            private void bindSubjectItem(SubjectViewHolder viewHolder, int position) {
                // noFavorites is true only when the switch exists and is unchecked; a null switch
                // makes it false, which greys every row.
                viewHolder.bind((ItemInfo) getItem(position), favoriteSwitch != null && !favoriteSwitch.isChecked());
            }

            @Override
            public ItemViewHolder createItemHolder(ViewGroup parent, int viewType, ItemSelectedCallback itemSelectedCallback) {
                return new SubjectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_subject, parent, false), itemSelectedCallback);
            }
        };
    }

    public static void showMapSubjectFilter(FragmentManager fragmentManager) {
        // Follows the same tag pattern as the other dialogs, but uses the class name as the tag,
        // and applies the translucent style before show.
        DialogHelper.presentFragment(fragmentManager, MapSubjectFilterDialog.class.getName());
        MapSubjectFilterDialog mapSubjectFilterDialog = new MapSubjectFilterDialog();
        mapSubjectFilterDialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        mapSubjectFilterDialog.show(fragmentManager, MapSubjectFilterDialog.class.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later callbacks read these fields: the checked listener skips scheduling when they are
        // null, and the runnable checks the switch.
        favoriteSwitch = null;
        handler = null;
        enableFavoriteRunnable = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        favoriteSwitch = view.findViewById(R.id.favoriteSB);
        AppSettings appSettings = AppSettings.getInstance(getContext());
        // The initial state comes from SHOW_FAVORITE, defaulting to false.
        favoriteSwitch.setChecked(appSettings.getBoolean("SHOW_FAVORITE", false));
        favoriteSwitch.setOnCheckedChangeListener(new SwitchButton.SwitchCheckedListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The switch stays disabled until the delayed runnable re-enables it, which blocks
                // further toggles in between.
                favoriteSwitch.setEnabled(false);
                ((BaseMtripActivity) getActivity()).getHelper().putBoolean("SHOW_FAVORITE", isChecked);
                refreshAdapter();
                // Re-enable the switch and notify the listener after a short delay
                final Handler handler = MapSubjectFilterDialog.this.handler;
                if (handler != null) {
                    final Runnable enableFavoriteRunnable = MapSubjectFilterDialog.this.enableFavoriteRunnable;
                    if (enableFavoriteRunnable != null) {
                        // Removing any queued copy first keeps at most one pending run of the
                        // runnable.
                        handler.removeCallbacks(enableFavoriteRunnable);
                        handler.postDelayed(MapSubjectFilterDialog.this.enableFavoriteRunnable, 200);
                    }
                }
            }
        });
        getContext();
        AnalyticsReporter.logActivityView("Show map subject");
    }

    @Override
    protected Object loadData() {
        // The returned list reaches createAdapter as its data and is cast to ArrayList there.
        return Subject.loadMapSubjects(SuggestionDao.getInstance(getContext()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_subject_filter_dialog;
    }

    /**
     * onFilterToggled receives the stored favorites-only value after the switch settles;
     * onFilterCleared follows each row toggle.
     */
    public interface MapSubjectFilterListener {
        void onFilterToggled(boolean favoriteOnly);
        void onFilterCleared();
    }

    public static final class SubjectViewHolder extends BaseRecyclerAdapter.ItemViewHolder {
        public SubjectViewHolder(View itemView, ItemSelectedCallback<ItemInfo> itemSelectedCallback) {
            super(itemView, itemSelectedCallback);
        }

        /**
         * setItem runs before the null check, so the holder records even a null item before
         * returning.
         */
        public void bind(ItemInfo item, boolean noFavorites) {
            super.setItem(item);
            if (item == null) {
                return;
            }
            titleView.setText(item.label);
            detailView.setText(item.detail);
            // The item's version value serves as the title colour for an enabled row while the
            // switch is off; when the switch is on, both texts use inactiveColor whatever the
            // row's state.
            titleView.setTextColor(item.version);
            if (noFavorites) {
                titleView.setBackgroundColor(Color.TRANSPARENT);
                titleView.setTextColor(item.enabled ? item.version : inactiveColor);
                detailView.setTextColor(item.enabled ? activeColor : inactiveColor);
            }
            else {
                titleView.setBackgroundColor(Color.TRANSPARENT);
                titleView.setTextColor(inactiveColor);
                detailView.setTextColor(inactiveColor);
            }
        }
    }
}
