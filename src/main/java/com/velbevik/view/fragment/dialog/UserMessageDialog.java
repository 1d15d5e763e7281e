/*
 * Shows a full-screen dialog with a message field, optionally titled and prefilled with an earlier
 * message. The title, the earlier message and an int extra travel in the fragment arguments. On
 * send, the typed text and that extra go back to a listener; back simply closes.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

public class UserMessageDialog extends DialogHelper {

    /**
     * Implemented by the parent fragment or host activity to receive the typed text together with
     * the extra passed to show.
     */
    public interface UserMessageListener {
        void onMessageSent(String msg, int extra);
    }

    public static void show(final int extra, final String title, final String previousMessage, final androidx.fragment.app.FragmentManager fm) {
        DialogHelper.presentFragment(fm, UserMessageDialog.class.toString());
        UserMessageDialog userMessageFragment = new UserMessageDialog();
        userMessageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("title_key", title);
        args.putString("previous_message_key", previousMessage);
        // The caller's extra is stored under "facebook-session" and is returned unchanged with the
        // message.
        args.putInt("facebook-session", extra);
        userMessageFragment.setArguments(args);
        userMessageFragment.show(fm, UserMessageDialog.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.get_user_message_activity, container);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        final EditText messageField = view.findViewById(R.id.messageET);

        final String victimMsg = getArguments().getString("previous_message_key");
        final String title = getArguments().getString("title_key");

        // A blank title leaves the layout's own title text in place, and a blank earlier message
        // leaves the field empty.
        if (!TextUtils2.isBlank(title)) {
            TextView part1TV = view.findViewById(R.id.titleGuidePoiRateActivity);
            part1TV.setText(title);
        }

        if (!TextUtils2.isBlank(victimMsg)) {
            messageField.setText(victimMsg);
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new UserMessageBackClickListener(this));
        view.findViewById(R.id.sendBtn).setOnClickListener(new UserMessageSendClickListener(this, messageField));
    }
}
