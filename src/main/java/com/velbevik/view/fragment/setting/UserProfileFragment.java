/*
 * Profile header that shows either a login button or the logged-in traveller's name and avatar.
 * onViewCreated wires the login button, makes a click on the whole view ask to confirm log-out,
 * and then calls loadUserInfo. loadUserInfo checks for login data in the background and sets the
 * login button and name visibility from the result. For a logged-in user it runs a second
 * background task that fills in the name and avatar. A confirmed log-out arrives in logInfo, which
 * runs it and resets the header; a login selection with value 54 reloads the user info.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.account.AccountCallback;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.DismissableFragment;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.tahiti.R;

public class UserProfileFragment extends DismissableFragment implements LoginSelectionFragment.SelectionListener {
    /**
     * All four view fields are cleared in onDestroy; the asynchronous result handlers check each
     * one for null before use.
     */
    TextView nameView;
    CircleImageView avatarView;
    private View loginButton;
    private View contentView;

    public UserProfileFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_profile_fragment, container, false);
    }

    @Override
    public final void logInfo(final int messageId, final String message, final Object logCode) {
        // Only the log-out message id starts a log-out; any other message goes to the base class.
        if (messageId == R.string.Log_out_from_account) {
            AppSettings.loadUser(new AccountCallback() {
                @Override
                public void onLogoutStart() {
                    // The whole header is disabled while logging out; onLogoutDone re-enables it
                    // after showing message 145.
                    contentView.setEnabled(false);
                    showStatus(145);
                }

                @Override
                public void onLogoutDone() {
                    // Once the activity is gone, no view is updated.
                    if (isActivityGone()) {
                        return;
                    }

                    showMessage(145);

                    // After log-out the header returns to the logged-out state: login button
                    // shown, name hidden but still taking its space, avatar cleared.
                    if (loginButton != null) {
                        loginButton.setVisibility(View.VISIBLE);
                    }

                    if (nameView != null) {
                        nameView.setVisibility(View.INVISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setEnabled(true);
                    }

                    if (avatarView != null) {
                        avatarView.setImageBitmap(null);
                    }
                }
            }, getActivity());
        } else {
            super.logInfo(messageId, message, logCode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        avatarView = null;
        nameView = null;
        contentView = null;
        loginButton = null;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginButton = view.findViewById(R.id.loginBtn);
        // Starts hidden; loadUserInfo makes it visible only when no login data are found.
        loginButton.setVisibility(View.GONE);
        loginButton.setOnClickListener(new LoginClickListener(this));

        nameView = view.findViewById(R.id.nameTV);
        avatarView = view.findViewById(R.id.iconContactTV);
        avatarView.setPaddingHack(1);

        // The root view is kept as contentView so the log-out callbacks can disable and re-enable
        // clicks on it.
        contentView = view;
        contentView.setOnClickListener(new ProfileClickListener(this));

        loadUserInfo();
    }

    private void loadUserInfo() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // The login check runs off the main thread and comes back as a Boolean; onResult
                // treats null as logged out.
                return AppSettings.hasLoginData(getContext());
            }

            @Override
            public void onResult(final Object data) {
                final Boolean isLogged = (Boolean) data;

                if (!isActivityGone()) {
                    if (isLogged != null && isLogged) {
                        if (loginButton != null) {
                            loginButton.setVisibility(View.GONE);
                        }

                        if (nameView != null) {
                            nameView.setVisibility(View.VISIBLE);
                        }

                        // The second task reads the email and position only after the login is
                        // confirmed.
                        AsyncRunner.runInBackground(new BackgroundTask<String[]>() {
                            @Override
                            public String[] compute() throws Exception {
                                final Context context = getContext();
                                final TravelerInfo userInfo = AppSettings.getInstance(context).getUserInfo(context);
                                // The position is passed as text only when it is above zero, and
                                // otherwise as an empty string; for example, 0 gives "" and a
                                // cleared avatar, while 12 gives "12".
                                return new String[]{userInfo.email, userInfo.position > 0 ? userInfo.position + "" : ""};
                            }

                            @Override
                            public void onResult(final String[] data) {
                                if (!isActivityGone() && data != null) {
                                    final ImageView avatarView = UserProfileFragment.this.avatarView;

                                    if (avatarView != null) {
                                        final String positionValue = data[1];
                                        if (TextUtils2.isBlank(positionValue)) {
                                            avatarView.setImageBitmap(null);
                                        } else {
                                            final Context context = avatarView.getContext();
                                            // Spaces are removed from the trimmed value before the
                                            // suffix is added, so " 12 " becomes the key
                                            // "12_cover_img".
                                            ImageLoader.loadWithCacheDir(positionValue.trim().replaceAll(" ", "") + "_cover_img",
                                                    session.resolve(context).getDiet(context),
                                                    avatarView,
                                                    StoragePaths.getInstance(context).filesDir);
                                        }
                                    }

                                    if (nameView != null) {
                                        nameView.setText(data[0]);
                                    }
                                }
                            }
                        });
                    } else {
                        if (loginButton != null) {
                            loginButton.setVisibility(View.VISIBLE);
                        }

                        if (nameView != null) {
                            // INVISIBLE rather than GONE keeps the name's space in the layout.
                            nameView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onSelection(final int requestCode, final int selectedValue) {
        // Only a selected value of 54, the value both login-opening listeners pass, reloads the
        // header; requestCode is not checked.
        if (selectedValue == 54) {
            loadUserInfo();
        }
    }
}
