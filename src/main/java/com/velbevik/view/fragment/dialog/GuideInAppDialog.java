/*
 * Shows a guide offer dialog with buy, download or preview, and restore-purchase buttons, and
 * reports the user's choice to a host. When the view is created it wires the buttons, logs a
 * "view_item" analytics event and starts a background load of the guide's info. The loaded result
 * sets the title, the wording of the action button, whether the buy button shows, and one flag row
 * per language. Each button ends in reportAndDismiss, which hands an integer action code to the
 * parent fragment or activity if it implements GuideActionListener, then closes the dialog.
 * onDestroy drops every view reference so late callbacks find nulls.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.poi.GuideInfo;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import java.util.ArrayList;

public class GuideInAppDialog extends LocationAwareDialog implements View.OnClickListener {
    private TextView actionButton;
    private View buyButton;
    private TextView titleView;
    private TextView restorePurchasedButton;
    private View loadingView;
    private ViewGroup flagContainer;
    private final boolean pendingDismiss = false;

    public GuideInAppDialog() {
    }

    /**
     * The class string is used as the tag both for DialogHelper.presentFragment and for show, so
     * both calls refer to the same fragment tag.
     */
    public static void showGuideDialog(FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, GuideInAppDialog.class.toString());
        new GuideInAppDialog().show(fragmentManager, GuideInAppDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_guide_in_app_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        loadingView = view.findViewById(R.id.buttonPG);
        titleView = view.findViewById(R.id.titleTV);
        flagContainer = view.findViewById(R.id.flag_icon_list);
        restorePurchasedButton = view.findViewById(R.id.restorePurchasedBtn);
        // The restore label and visibility are set here in code rather than left to the layout.
        restorePurchasedButton.setText(getString(R.string.Restore_purchased));
        restorePurchasedButton.setVisibility(View.VISIBLE);
        restorePurchasedButton.setOnClickListener(this);
        buyButton = view.findViewById(R.id.buyBtn);
        buyButton.setOnClickListener(this);
        actionButton = view.findViewById(R.id.previousBtn);
        actionButton.setOnClickListener(this);
        // The analytics bundle carries item_id from valueOrEmpty(appName), type "destination" and
        // item_name as the plain appName value.
        BundleBuilder bundleBuilder = new BundleBuilder();
        AppSettings2.getInstance(context);
        BundleBuilder itemBuilder = bundleBuilder.putString("item_id", AppSettings2.valueOrEmpty(AppSettings2.appName, context))
                .putString("type", "destination");
        AppSettings2.getInstance(context);
        Bundle bundle = itemBuilder.putString("item_name", AppSettings2.appName).bundle;
        AnalyticsHelper.logEvent2(getContext(), "view_item", bundle);
        // compute's GuideInfo, or null, is handed to onResult, while onPrepare runs first to show
        // the loading indicator.
        AsyncRunner.runInBackground(new BackgroundTask<GuideInfo>() {
            @Override
            public GuideInfo compute() throws Exception {
                try {
                    Context context = getContext();
                    AppSettings2.getInstance(context);
                    return InAppConfigLoader.loadGuide(AppSettings2.valueOrEmpty(AppSettings2.appName, context), "tahiti", context);
                }
                catch (Exception e) {
                    // The exception is logged with a false flag and not rethrown, so compute falls
                    // through to return null.
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(GuideInfo result) {
                super.onResult(result);
                // UI updates are skipped once the activity is gone, so no view is touched after
                // the host has left.
                if (!isActivityGone()) {
                    try {
                        Context context = getContext();
                        // For a free guide the action button reads Download and buy is hidden;
                        // otherwise it reads Free preview and buy is shown.
                        boolean free = result.free;
                        actionButton.setText(free ? R.string.Download : R.string.Free_preview);
                        buyButton.setVisibility(free ? View.GONE : View.VISIBLE);
                        titleView.setText(result.getLocalizedName(context));
                        ArrayList<String> flags = new ArrayList<>();
                        // A null languages list leaves flags empty; missing entries become ""
                        // through optString's default.
                        if (result.languages != null) {
                            int count = result.languages.length();
                            for (int i = 0; i < count; i++) {
                                flags.add(result.languages.optString(i, ""));
                            }
                        }
                        // Flags are only shown when the guide exists in several languages
                        if (flags.size() > 1) {
                            // The margin is 5 converted to pixels with the current display metrics
                            // and is applied on all four sides of each flag row.
                            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            int pixelValue = (int) CommonUtils.toPixels(5, getResources().getDisplayMetrics());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(pixelValue, pixelValue, pixelValue, pixelValue);
                            for (String flag : flags) {
                                // Rows are inflated without a parent, so the margins come only
                                // from params when the row is added to flagContainer.
                                View flagView = vi.inflate(R.layout.guide_in_app_items_details_flag_row, null, false);
                                // The drawable is looked up by name, so the language entry "fr"
                                // resolves to the resource named "fr_flag".
                                int id = TripHelper.getDrawableId(flag + "_flag", context);
                                flagView.findViewById(R.id.photoIV).setBackgroundResource(id);
                                flagContainer.addView(flagView, params);
                            }
                        }
                        else {
                            // With zero or one language, the whole option background section is
                            // hidden instead of showing a single flag.
                            getView().findViewById(R.id.optionDisplayBackground).setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e) {
                        // Any failure while filling the views, including a null result reaching
                        // result.free, is logged here, and the finally block still hides the
                        // loading indicator.
                        ExceptionReporter.logException(e, false);
                    }
                    finally {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Inflated flag rows are removed before the container reference is released.
        if (flagContainer != null) {
            flagContainer.removeAllViews();
            flagContainer = null;
        }
        buyButton = null;
        restorePurchasedButton = null;
        titleView = null;
        actionButton = null;
        loadingView = null;
    }

    @Override
    public void onClick(View view) {
        // buyBtn reports 43, previousBtn reports 41, and restorePurchasedBtn reports 44 only when
        // the internet check passes.
        switch (view.getId()) {
        case R.id.buyBtn:
            reportAndDismiss(43);
            break;
        case R.id.previousBtn:
            // The background task does no work; reportAndDismiss(41) runs from its onResult
            // callback rather than directly in onClick.
            AsyncRunner.runInBackground(new BackgroundTask<Void>() {
                @Override
                public Void compute() throws Exception {
                    return null;
                }

                @Override
                public void onResult(Void result) {
                    reportAndDismiss(41);
                }
            });
            break;
        case R.id.restorePurchasedBtn: {
            BaseMtripActivity activity = (BaseMtripActivity) getActivity();
            // If checkInternet returns false, nothing is logged or reported and the dialog stays
            // open.
            if (activity.checkInternet(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                AnalyticsHelper.logRestore(getContext());
                reportAndDismiss(44);
            }
        }
        }
    }

    /**
     * The parent fragment takes precedence over the activity; if neither implements the listener
     * the code is dropped and the dialog still dismisses.
     */
    private void reportAndDismiss(int action) {
        if (getParentFragment() instanceof GuideActionListener) {
            ((GuideActionListener) getParentFragment()).onGuideAction(action);
        }
        else if (getActivity() instanceof GuideActionListener) {
            ((GuideActionListener) getActivity()).onGuideAction(action);
        }
        dismiss();
    }

    /**
     * Implemented by the host fragment or activity to receive the action codes sent by
     * GuideInAppDialog and LogoutDialog.
     */
    public interface GuideActionListener {
        void onGuideAction(int action);
    }
}
