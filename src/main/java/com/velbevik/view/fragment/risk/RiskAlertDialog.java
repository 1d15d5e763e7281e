/*
 * Shows one risk alert, given as a JSON string, in a full-screen web-view dialog. showRiskAlert
 * turns the JSON into an HTML body with buildRiskText and stores the raw JSON in the arguments
 * under "risk_data". onViewCreated parses that JSON again to fill the title, gauge, level and
 * category labels, and it can attach one of two click listeners to the map button. Both listeners
 * call showMapFragment, which adds, shows or hides a child map fragment and drives the
 * MotionLayout through setExpanded. The transition listener and the mapVisible flag together
 * decide how many lines the title may use.
 */
package com.velbevik.view.fragment.risk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.anastr.speedviewlib.Speedometer;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.map.google.RiskAlertFragment;
import com.velbevik.view.fragment.travel.ClosedStatusSpeedometer;
import com.velbevik.view.fragment.travel.notification.model.NotificationMessage;
import com.velbevik.view.web.HtmlHelper;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

public class RiskAlertDialog extends BaseWebViewDialog {

    private ViewGroup mapContainer;
    private TextView titleView;
    private MotionLayout riskAlertLayout;
    private boolean mapVisible;

    /**
     * Entry point for callers. The risk string is used twice: once rendered to HTML for the web
     * view, and once kept raw for the native header views.
     */
    public static void showRiskAlert(final String risk, final FragmentManager manager, final Context context) {
        // The same random number goes into the tag and into createArguments. The tag is the class
        // string plus that number, e.g. "class com.velbevik.view.fragment.risk.RiskAlertDialog-42".
        final int randomId = new Random().nextInt();
        String tag = RiskAlertDialog.class.toString() + randomId;
        DialogHelper.presentFragment(manager, tag);
        final RiskAlertDialog dialog = new RiskAlertDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // If the risk string is not valid JSON, buildRiskText logs the error and returns an empty
        // string, so the dialog still opens with an empty body.
        Bundle arguments = createArguments(randomId, null, false, buildRiskText(risk, context), "", false, -18, null, false, -1, false, false, null, true, false, false);
        // The key must match the one read in onViewCreated, or the header views stay unfilled.
        arguments.putString("risk_data", risk);
        dialog.setArguments(arguments);
        dialog.show(manager, tag);
    }

    /**
     * Builds the HTML body. Every value taken from the JSON is HTML-encoded before it is inserted;
     * only the tags written here are markup. The layout depends on the provider: worldaware alerts
     * use nested contents, and every other provider uses flat content, advice and links fields.
     */
    private static String buildRiskText(String data, Context context) {
        try {
            JSONObject json = new JSONObject(data);
            StringBuilder textBuilder = new StringBuilder();
            // The comparison ignores case, and optString gives an empty string when provider is
            // missing, so such alerts take the else branch.
            if ("worldaware".equalsIgnoreCase(json.optString("provider"))) {
                textBuilder.append(String.format("%s<br><br>", TextUtils.htmlEncode(TextUtils2.emptyIfNull(json.optString("gist")))));
                JSONArray array = json.optJSONArray("contents");
                // The null test is in the loop condition, so a missing contents array adds nothing
                // to the body.
                for (int arrayIndex = 0; array != null && arrayIndex < array.length(); arrayIndex++) {
                    JSONObject object = array.optJSONObject(arrayIndex);
                    JSONArray listContents = object.optJSONArray("listContents");
                    // Each listContents entry puts its subtitle in bold on a new line and its
                    // descriptions inline, separated by spaces. An entry whose descriptions array
                    // is missing or empty is skipped, subtitle included.
                    for (int listContentsIndex = 0; listContents != null && listContentsIndex < listContents.length(); listContentsIndex++) {
                        JSONObject listContentObject = listContents.optJSONObject(listContentsIndex);
                        String subTitle = listContentObject.optString("subTitle");
                        JSONArray descriptions = listContentObject.optJSONArray("descriptions");
                        if (descriptions != null && descriptions.length() > 0) {
                            if (!TextUtils2.isBlank(subTitle)) {
                                textBuilder.append(String.format("<br><strong>%s</strong>", TextUtils.htmlEncode(subTitle)));
                            }
                            for (int descriptionIndex = 0; descriptionIndex < descriptions.length(); descriptionIndex++) {
                                String description = descriptions.optString(descriptionIndex, "");
                                if (!TextUtils2.isBlank(description)) {
                                    textBuilder.append(String.format(" %s ", TextUtils.htmlEncode(description)));
                                }
                            }
                        }
                    }
                    JSONArray subContents = object.optJSONArray("subContents");
                    // Each subContents entry differs from the listContents format: every
                    // description starts on its own line, and the block ends with an extra break.
                    for (int subContentIndex = 0; subContents != null && subContentIndex < subContents.length(); subContentIndex++) {
                        JSONObject subContentObject = subContents.optJSONObject(subContentIndex);
                        String subTitle = subContentObject.optString("subTitle");
                        JSONArray descriptions = subContentObject.optJSONArray("descriptions");
                        if (descriptions != null && descriptions.length() > 0) {
                            if (!TextUtils2.isBlank(subTitle)) {
                                textBuilder.append(String.format("<br><strong>%s</strong>", TextUtils.htmlEncode(subTitle)));
                            }
                            for (int descriptionIndex = 0; descriptionIndex < descriptions.length(); descriptionIndex++) {
                                String description = descriptions.optString(descriptionIndex, "");
                                if (!TextUtils2.isBlank(description)) {
                                    textBuilder.append(String.format("<br> %s ", TextUtils.htmlEncode(description)));
                                }
                            }
                            textBuilder.append("<br>");
                        }
                    }
                    // Each contents entry ends with a break, even when it produced no text.
                    textBuilder.append("<br>");
                }
                // The validity line is always added. Missing dates become empty strings, giving
                // "Valid from  to ".
                String result = textBuilder.append(String.format("<br> Valid from %s to %s", TextUtils.htmlEncode(TextUtils2.emptyIfNull(json.optString("beginDate"))), TextUtils.htmlEncode(TextUtils2.emptyIfNull(json.optString("endDate"))))).toString();
                // Both branches wrap the body in the same div with horizontal padding.
                return " <div style=\"padding:0px 10px\"> <br> " + result + " </div> ";
            } else {
                String content = TextUtils.htmlEncode(TextUtils2.emptyIfNull(json.optString("content")));
                String advice = json.optString("advice");
                // The Advice heading appears only when both content and advice are non-blank. With
                // content empty and advice "Stay inside", the body holds just the encoded advice
                // with no heading.
                if (!TextUtils2.isBlank(advice)) {
                    if (!TextUtils2.isBlank(content)) {
                        content += "<br><br>";
                        content += HtmlHelper.strong(context.getString(R.string.Advice));
                        content += "<br>";
                    }
                    content += TextUtils.htmlEncode(TextUtils2.emptyIfNull(advice));
                }
                content += "<br><br>";
                // Links are separated by semicolons. For example, "a;;b" splits into "a", "" and
                // "b"; the blank part is skipped, and each link becomes an anchor followed by a
                // space. A missing links field splits into one blank part, so no anchor is added.
                String[] links = json.optString("links").split(";");
                for (String link : links) {
                    if (!TextUtils2.isBlank(link)) {
                        content += HtmlHelper.anchor(link) + " ";
                    }
                }
                return " <div style=\"padding:0px 10px\"> <br> " + content + " </div> ";
            }
        } catch (JSONException e) {
            // When JSONException is thrown, it is logged and the body is empty.
            ExceptionReporter.logException(e, false);
        }
        // Reached only after a JSONException.
        return "";
    }

    public RiskAlertDialog() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setScrollContainer(false);
        mapContainer = view.findViewById(R.id.mapLL);
        // The map container starts hidden; showMapFragment makes it visible when the map is first
        // shown.
        mapContainer.setVisibility(View.GONE);
        titleView = view.findViewById(R.id.titleTV);
        riskAlertLayout = view.findViewById(R.id.riskAlertML);
        // The layout starts collapsed. Every transition callback then recomputes the title's line
        // limit from the current progress, so the limit follows the animation frame by frame.
        riskAlertLayout.transitionToStart();
        riskAlertLayout.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
                updateTitleLines(motionLayout.getProgress());
            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float v) {
                updateTitleLines(motionLayout.getProgress());
            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
                updateTitleLines(motionLayout.getProgress());
            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
                updateTitleLines(motionLayout.getProgress());
            }
        });
        Bundle args = getArguments();
        // Without arguments the gauge row is hidden. With arguments but blank risk data, the views
        // keep their layout defaults.
        if (args != null) {
            try {
                String data = args.getString("risk_data");
                if (!TextUtils2.isBlank(data)) {
                    JSONObject risk = new JSONObject(data);
                    if ("worldaware".equalsIgnoreCase(risk.optString("provider"))) {
                        titleView.setText(risk.optString("name"));
                        view.findViewById(R.id.delayIndexLL).setVisibility(View.VISIBLE);
                        JSONObject intelType = risk.optJSONObject("intelType");
                        // The level comes from intelType.id and is clamped to at least 0. The
                        // gauge value is level × 20 clamped to 0..100: id 3 gives 60, and id 7
                        // gives 140, which becomes 100.
                        int level = intelType != null ? Math.max(0, intelType.optInt("id")) : 0;
                        float speed = Math.max(0, Math.min(100, level * 20));
                        Speedometer performanceSpeedometer = view.findViewById(R.id.pointerSpeedometer);
                        performanceSpeedometer.setIndicator(new ClosedStatusSpeedometer(getContext()).withSpeed(speed));
                        performanceSpeedometer.setVisibility(View.VISIBLE);
                        performanceSpeedometer.setSpeedAt(speed);
                        // The level label is set only when intelType exists; otherwise it keeps
                        // the layout's text.
                        if (intelType != null) {
                            ((TextView) view.findViewById(R.id.riskLevelTV)).setText(TextUtils2.emptyIfNull(intelType.optString("name")).toUpperCase());
                        }
                        JSONObject category = risk.optJSONObject("category");
                        ((TextView) view.findViewById(R.id.delayIndexTV)).setText(NotificationMessage.getAdviceCategoryTranslation(TextUtils2.emptyIfNull(category != null ? category.optString("name") : ""), getContext()).toUpperCase());
                        JSONArray geoCircles = risk.optJSONArray("geoCircles");
                        // For worldaware alerts the map button appears only when the JSON already
                        // holds a non-empty geoCircles array.
                        if (geoCircles != null && geoCircles.length() > 0) {
                            View mapBtn = view.findViewById(R.id.mapBtn);
                            mapBtn.setVisibility(View.VISIBLE);
                            mapBtn.setOnClickListener(new MapButtonClickListener(RiskAlertDialog.this, risk));
                        }
                    } else {
                        titleView.setText(risk.optString("title"));
                        view.findViewById(R.id.delayIndexLL).setVisibility(View.VISIBLE);

                        // optInt gives 0 when risk_level is missing, so such alerts show an empty
                        // gauge and LOW_RISK.
                        int risk_level = risk.optInt("risk_level");
                        int level = Math.max(0, risk_level);

                        float speed = Math.max(0, Math.min(100, level * 20));
                        Speedometer performanceSpeedometer = view.findViewById(R.id.pointerSpeedometer);
                        performanceSpeedometer.setIndicator(new ClosedStatusSpeedometer(getContext()).withSpeed(speed));
                        performanceSpeedometer.setVisibility(View.VISIBLE);
                        performanceSpeedometer.setSpeedAt(speed);
                        int text;
                        // Stabilitas alerts use a finer mapping and show a logo. For them, 2 is
                        // moderate, 3 is medium, 4 and 5 are high, and every other level is low.
                        // For other providers, 2 and 3 are moderate, 4 and 5 are high, and every
                        // other level is low.
                        boolean showLogo = "stabilitas".equalsIgnoreCase(risk.optString("provider"));
                        if (showLogo) {
                            switch (level) {
                                case 2:
                                    text = R.string.MODERATE_RISK;
                                    break;
                                case 3:
                                    text = R.string.MEDIUM_RISK;
                                    break;
                                case 4:
                                case 5:
                                    text = R.string.HIGH_RISK;
                                    break;
                                default:
                                    text = R.string.LOW_RISK;
                            }
                        } else {
                            switch (level) {
                                case 2:
                                case 3:
                                    text = R.string.MODERATE_RISK;
                                    break;
                                case 4:
                                case 5:
                                    text = R.string.HIGH_RISK;
                                    break;
                                default:
                                    text = R.string.LOW_RISK;
                            }
                        }
                        ((TextView) view.findViewById(R.id.delayIndexTV)).setText(NotificationMessage.getAdviceCategoryTranslation(risk.optString("advice_category"), getContext()).toUpperCase());
                        ((TextView) view.findViewById(R.id.riskLevelTV)).setText(text);
                        if (showLogo) {
                            view.findViewById(R.id.logoIV).setVisibility(View.VISIBLE);
                        }

                        double latitude = risk.optDouble("latitude");
                        double longitude = risk.optDouble("longitude");
                        // The map button is shown only when the validator accepts the coordinates.
                        // The listener builds the geoCircles array from those coordinates when
                        // clicked.
                        if (CoordinateValidator.isValidCoordinate(latitude, longitude)) {
                            View mapBtn = view.findViewById(R.id.mapBtn);
                            mapBtn.setVisibility(View.VISIBLE);
                            mapBtn.setOnClickListener(new GeoCircleClickListener(RiskAlertDialog.this, risk, latitude, longitude));
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error is logged, and any views already set before the failure keep their
                // values.
                ExceptionReporter.logException(e, false);
            }
        } else {
            view.findViewById(R.id.delayIndexLL).setVisibility(View.GONE);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapContainer != null) {
            mapContainer.removeAllViews();
            mapContainer = null;
        }
        titleView = null;
        riskAlertLayout = null;
    }

    @Override
    public boolean isErrorReportEnabled() {
        return true;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.web_view_risk_alert_dialog;
    }

    @Override
    public void onClose() {
        dismiss();
    }

    /**
     * Returns true for the back-button URL (compared ignoring case) after closing the dialog, and
     * false for every other URL.
     */
    @Override
    public boolean handleCustomUrl(String url) {
        if ("mtrip://back_button".equalsIgnoreCase(url)) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * The fraction is the MotionLayout progress. The title is capped at 2 lines while the map is
     * visible or progress is above 0.9, and is unlimited otherwise. With the map hidden, progress
     * 0.5 leaves it unlimited and 0.95 caps it at 2.
     */
    protected void updateTitleLines(float fraction) {
        int maxLines = Integer.MAX_VALUE;
        if (mapVisible || fraction > 0.9) {
            maxLines = 2;
        }
        titleView.setMaxLines(maxLines);
    }

    /**
     * Toggles the embedded map each time it is called. The data is stored only when the fragment
     * is first created, so later calls reuse the first data while the fragment exists under the
     * "TC_MAP" tag.
     */
    void showMapFragment(String data) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("TC_MAP");
        if (fragment == null) {
            fragment = new RiskAlertFragment();
            Bundle b = new Bundle();
            b.putString("risk-data", data);
            fragment.setArguments(b);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The container is made visible before the branch; the hide path sets it back to GONE.
        mapContainer.setVisibility(View.VISIBLE);
        // Toggles the map: adds it the first time, then shows or hides it
        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "TC_MAP");
            setExpanded(true);
        } else {
            if (fragment.isHidden()) {
                transaction.show(fragment);
                setExpanded(true);
            } else {
                mapContainer.setVisibility(View.GONE);
                transaction.hide(fragment);
                setExpanded(false);
            }
        }
        transaction.commit();
        // Running pending transactions right away means the add, show or hide has taken effect
        // before this method returns.
        fragmentManager.executePendingTransactions();
    }

    private void setExpanded(boolean expand) {
        // The flag is set before the transition starts. This way, callbacks during the animation
        // already see the new state: expanding caps the title at 2 lines from the first frame, and
        // collapsing lifts the cap once progress falls to 0.9 or below.
        mapVisible = expand;
        if (expand) {
            riskAlertLayout.transitionToEnd();
        } else {
            riskAlertLayout.transitionToStart();
        }
    }
}
