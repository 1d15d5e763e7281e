/*
 * Shows a forward-email panel inflated from a layout and offers a static helper that copies an
 * email address to the clipboard on a background task. Callers fill or read the public email text
 * views directly and attach one click listener, which the email and copy text views share. The
 * copy helper disables the given view in onPrepare and logs any clipboard exception as a false
 * result. On a true result it shows a toast and enables the view again, unless the activity is
 * finishing.
 */
package com.velbevik.view.email;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public class ForwardEmailView extends FrameLayout {

  public TextView emailView;

  private TextView copyEmailView;

  public TextView userEmailView;

  public ForwardEmailView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ForwardEmailView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  private void initViews() {
    // The panel starts GONE, so it stays hidden until a caller shows it; only the layout editor
    // preview makes it visible.
    setVisibility(View.GONE);
    View view = inflate(getContext(), R.layout.forward_email_layout, null);
    emailView = (TextView) view.findViewById(R.id.emailTV);
    copyEmailView = (TextView) view.findViewById(R.id.copyEmailTV);
    ((TextView) view.findViewById(R.id.forwardInsTv))
        .setText(getContext().getString(R.string.Forward_your_confirmation_email_to_STRING, ""));
    userEmailView = (TextView) view.findViewById(R.id.userEmailTV);

    addView(view);
    if (isInEditMode()) {
      setVisibility(View.VISIBLE);
    }
  }

  /**
   * The listener goes to the two inner text views instead of this frame, so a click handler can
   * tell them apart by the view it receives.
   */
  @Override
  public void setOnClickListener(View.OnClickListener l) {
    emailView.setOnClickListener(l);
    copyEmailView.setOnClickListener(l);
  }

  public static void copyEmailToClipboard(final BaseMtripActivity activity, final String email,
                                          final View copyEmailView) {
    // A blank address returns before any task is built, so the copy view's enabled state is left
    // unchanged.
    if (TextUtils2.isBlank(email)) {
      return;
    }
    @SuppressWarnings("deprecation")
    final ClipboardManager clipboardManager =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    BackgroundTask copyEmailTask = new BackgroundTask() {

      @Override
      public final void onPrepare() {
        super.onPrepare();
        copyEmailView.setEnabled(false);
      }

      @Override
      public final Object compute() throws Exception {
        try {
          final ClipData clip = ClipData.newPlainText("text", email);
          clipboardManager.setPrimaryClip(clip);
          return true;
        } catch (Exception e) {
          ExceptionReporter.logException(e, false);
          return false;
        }
      }

      @Override
      public final void onResult(Object o) {
        Boolean result = (Boolean) o;
        super.onResult(result);
        if (activity.isFinishing()) {
          return;
        }
        if (result != null && result) {
          TripHelper.showShortToastRes(R.string.Email_has_been_copied_to_your_clipboard, activity);
          copyEmailView.setEnabled(true);
        }
      }
    };
    AsyncRunner.runInBackground(copyEmailTask);
  }
}
