/*
 * Full-screen dialog that hosts a LoginSelectionFragment and passes its choice upward. open builds
 * the dialog with the mode and Facebook sign-in mode in its arguments and shows it under its
 * class-name tag. onViewCreated gives those same arguments to a new LoginSelectionFragment in
 * R.id.fragment_container. When the child reports a selection, onSelection forwards it to the
 * parent fragment or activity and closes the dialog.
 */
package com.velbevik.view.fragment.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.auth.LoginSelectionFragment.SelectionListener;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class LoginSelectionDialog extends DialogHelper implements SelectionListener {
   public static void open(int mode, int facebookSignInMode, FragmentManager fragManager) {
      presentFragment(fragManager, LoginSelectionDialog.class.toString());

      LoginSelectionDialog dialog = new LoginSelectionDialog();
      dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

      Bundle arguments = new Bundle();
      arguments.putInt("MODE_KEY", mode);
      arguments.putInt("facebook-session", facebookSignInMode);
      dialog.setArguments(arguments);
      dialog.show(fragManager, LoginSelectionDialog.class.toString());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.login_selection_dialog, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // After recreation the child fragment manager restores the LoginSelectionFragment added
      // earlier, so adding another one here would stack a second copy.
      if (savedInstanceState != null) {
         return;
      }

      FragmentTransaction childFragmentManagerTrans = getChildFragmentManager().beginTransaction();

      LoginSelectionFragment loginSelectionFragment = new LoginSelectionFragment();
      // The child reads MODE_KEY and facebook-session from this same bundle, so open's values
      // reach it unchanged.
      loginSelectionFragment.setArguments(getArguments());
      childFragmentManagerTrans.add(R.id.fragment_container, loginSelectionFragment);
      childFragmentManagerTrans.commit();
   }

   @Override
   public final void onSelection(int mode, int facebookSignInMode) {
      // Reached from LoginSelectionFragment.onRegistered, since this dialog is that fragment's
      // parent. A parent-fragment listener is tried before the activity; with neither, the choice
      // is dropped but the dialog still closes.
      if (getParentFragment() instanceof SelectionListener) {
         ((SelectionListener) getParentFragment()).onSelection(mode, facebookSignInMode);
      } else if (getActivity() instanceof SelectionListener) {
         ((SelectionListener) getActivity()).onSelection(mode, facebookSignInMode);
      }
      dismiss();
   }
}
