/*
 * Screen that offers sign-in or sign-up and opens RegisterDialog as a child in the matching
 * register mode. onCreate takes the mode and Facebook sign-in mode from the arguments, and
 * onViewCreated wires the back, sign-in and sign-up buttons. When the child RegisterDialog
 * succeeds it calls onRegistered. onRegistered logs a sign-up event, passes the register mode and
 * the stored Facebook mode to the parent fragment or activity listener, then closes the flow.
 */
package com.velbevik.view.fragment.auth;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.DismissableFragment;
import com.velbevik.view.fragment.auth.RegisterDialog.RegisterDialogListener;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class LoginSelectionFragment extends DismissableFragment implements RegisterDialogListener {

   /**
    * Opener's mode from MODE_KEY. It is -1 when the key is absent and 0 when there are no
    * arguments at all; both make the sign-in button use 51 and the sign-up button 52.
    */
   private int mode;
   /**
    * Not used here except to be handed back through onSelection.
    */
   private int facebookSignInMode;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = getArguments();
      if (arguments != null) {
         mode = arguments.getInt("MODE_KEY", -1);
         facebookSignInMode = arguments.getInt("facebook-session", -1);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.login_selection_fragment, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
      new DarkGreyTypefaceSpan();
      CommonUtils.isNetworkConnected(getContext());
      // Opened for 54 (the app's login, the profile) the register dialog logs in with its mode 54
      // and signs up with 55; any other opener (the journal's 53) gets 51 and 52.
      final boolean accountMode = mode == 54;
      view.findViewById(R.id.signInBtn).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            openRegister(accountMode ? 54 : 51);
         }
      });
      view.findViewById(R.id.signUpBtn).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            openRegister(accountMode ? 55 : 52);
         }
      });
   }

   /**
    * Shows RegisterDialog as this fragment's child, so that its onRegistered comes back here.
    */
   private void openRegister(int registerMode) {
      DialogHelper.presentFragment(getChildFragmentManager(), RegisterDialog.class.toString());
      RegisterDialog dialog = new RegisterDialog();
      dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
      Bundle arguments = new Bundle();
      arguments.putInt("MODE_KEY", registerMode);
      // RegisterDialog reads MODE_KEY in onCreate without a null check on its arguments, so this
      // bundle has to be set before show.
      dialog.setArguments(arguments);
      dialog.show(getChildFragmentManager(), RegisterDialog.class.toString());
   }

   // Fragment communication (RegisterDialogListener)
   @Override
   public final void onRegistered(int mode) {
      // Logged on every callback, whether mode is a sign-in (51, 54) or a sign-up (52, 55).
      AnalyticsHelper.logEvent2(getContext(), "sign_up", new BundleBuilder().putString("method", "email").bundle);

      // The mode here is the parameter from RegisterDialog, not the field. Inside
      // LoginSelectionDialog the parent is that dialog, which forwards the selection further and
      // dismisses itself.
      if (getParentFragment() instanceof SelectionListener) {
         ((SelectionListener) getParentFragment()).onSelection(mode, facebookSignInMode);
      } else if (getActivity() instanceof SelectionListener) {
         ((SelectionListener) getActivity()).onSelection(mode, facebookSignInMode);
      }
      dismissParentOrExitFlow();
   }

   public interface SelectionListener {
      void onSelection(int mode, int facebookSignInMode);

   }

   /**
    * Span that paints text in R.color.darkGreyColor for both drawing and measuring. As an inner
    * class it uses the fragment's getContext(), so the fragment must be attached when the span is
    * applied.
    */
   final class DarkGreyTypefaceSpan extends TypefaceSpan {
      public DarkGreyTypefaceSpan() {
         super("");
      }

      @Override
      public final void updateDrawState(TextPaint tp) {
         applyColor(tp);
      }

      @Override
      public final void updateMeasureState(TextPaint textPaint) {
         applyColor(textPaint);
      }

      private void applyColor(Paint paint) {
         paint.setColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
      }
   }
}
