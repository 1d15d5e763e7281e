/*
 * Full-screen web dialog that prompts the user to sign in. Static helpers build its arguments and
 * show it, and onViewCreated wires a login button whose label comes from those arguments.
 * onActionSelected routes deep links chosen from an action list to the web view, a contact menu,
 * dismissal or a logout confirmation. That confirmation uses the Log_out_from_account id, which
 * logError silences and logInfo turns into a login-listener registration on the host activity.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.deeplink.DeepLink;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.a.ActionListDialog;
import com.tahiti.R;

public class LoginPromptDialog extends BaseWebViewDialog implements ActionListDialog.OnActionSelectedListener {
    private View titleView;
    private View progressView;
    private View contentView;
    private View errorView;

    /**
     * Shows the prompt with an empty title and no question mark, and uses the Access_your_trips
     * string as the button label.
     */
    public static void showAccessTrips(FragmentManager fragmentManager, Context context) {
        showWithButtonText("", context.getString(R.string.Access_your_trips), false, fragmentManager);
    }

    public static void showWithButtonText(String title, String buttonText, boolean withQuestionMark, FragmentManager fragmentManager) {
        // Called with the same tag that show uses below, before the new instance is created.
        DialogHelper.presentFragment(fragmentManager, LoginPromptDialog.class.toString() + "-1");
        LoginPromptDialog fragment = new LoginPromptDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = createArguments(-1, title, true, null, null,
                false, -18, null, false,
                -1, false, false, null, withQuestionMark, false, false);
        // An extra argument that onViewCreated reads back as the button label.
        args.putString("login_btn_txt", buttonText);
        fragment.setArguments(args);
        fragment.show(fragmentManager, LoginPromptDialog.class.toString() + "-1");
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.web_view_landing_dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        final TextView loginButton = view.findViewById(R.id.goLoginBtn);
        if (loginButton != null) {
            loginButton.setOnClickListener(new LoginClickListener(this));
            Bundle args = getArguments();
            // With no arguments the label falls back to Access_your_trips. With arguments that
            // lack this key, Bundle.getString returns null.
            loginButton.setText(args != null? args.getString("login_btn_txt"):getString(R.string.Access_your_trips));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view references so the fragment does not hold them after destruction.
        contentView = progressView = errorView = titleView = null;
    }

    @Override
    public final void logError(int actionId, String defaultMsg, Object extra) {
        switch (actionId) {
            // Errors for the logout action stop here and never reach the base class.
            case R.string.Log_out_from_account:
                return;
        }
        super.logError(actionId, defaultMsg, extra);
    }

    @Override
    public final void logInfo(int actionId, String defaultMsg, Object extra) {
        switch (actionId) {
            // For the logout action the host activity must be a BaseMtripActivity, because it is
            // cast to register a login listener instead of logging.
            case R.string.Log_out_from_account:
                ((BaseMtripActivity)getActivity()).registerLoginListener();
                return;
        }
        super.logInfo(actionId, defaultMsg, extra);
    }

    @Override
    public final void onActionSelected(DeepLink link) {
        // Ignores actions once the activity is gone, and ignores a null link.
        if (isActivityGone() || link == null) {
            return;
        }
        // Ids that match no case are ignored.
        switch (link.id) {
            case 2430981:
            case 2430982:
            case 2430983:
            case 2430985:
            case 2430989:
                // For these ids a contact link opens the contact menu. Any other link falls
                // through and loads its URL in the web view.
                if (link.isContact()) {
                    ContactMenuDialog.showContactMenu(getChildFragmentManager());
                    return;
                }
            case 2430986:
            case 2430988:
                loadUrl(link.url);
                return;
            case 2430984:
                // A host other than GuideVoyageActivity is notified first. The dialog is dismissed
                // in either case.
                if (!(getActivity() instanceof GuideVoyageActivity)) {
                    notifyDismissed();
                }
                dismiss();
                return;
            case 2430987:
                // Asks for confirmation under the Log_out_from_account id, the same id that
                // logInfo and logError intercept.
                MessageDialog.presentConfirmDialog(R.string.Log_out_from_account, getString(R.string.Logout),
                        getString(R.string.Cancel), getString(R.string.Log_out_from_account), null,
                        false, getChildFragmentManager());
                return;
        }
    }

    private void loadUrl(String url) {
        // Stores the URL in the inherited field before loading it, then closes any child window.
        this.url = url;
        webView.loadUrl(url);
        closeChildWindow();
    }

    // Notifies the parent fragment, or else the activity, that the prompt is done
    final void notifyDismissed() {
        if (getParentFragment() instanceof DismissListener) {
            ((DismissListener)getParentFragment()).onDismiss();
        } else if (getActivity() instanceof DismissListener) {
            ((DismissListener)getActivity()).onDismiss();
        }
    }

    /**
     * Implemented by a parent fragment or activity that needs to know when an action has dismissed
     * the prompt.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Returns the same text that showAccessTrips uses as the button label.
     */
    public static String getAccessTripsText(Context context) {
        return context.getString(R.string.Access_your_trips);
    }

    public static String empty() {
        return "";
    }
}
