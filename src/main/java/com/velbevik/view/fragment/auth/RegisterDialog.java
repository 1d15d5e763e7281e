/*
 * Full-screen email dialog whose mode argument chooses its job: 51 and 54 log in, 52 and 55 create
 * an account. onViewCreated shows the layout sections for the mode and gives the WaitingButton a
 * task. In that task isReady validates the fields, doInBackground calls UserAccountApi, and
 * onResult re-enables the fields and hands the integer code to handleJoinResult. Code 208, and 200
 * outside mode 55, notify a parent RegisterDialogListener and dismiss; other codes show alerts or
 * dialogs. logInfo and logError act on the confirm-account title and on id 1439, the ids those
 * dialogs are opened with, to resend a confirmation or send an authentication email.
 */
package com.velbevik.view.fragment.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserAccountApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class RegisterDialog extends DialogHelper implements View.OnClickListener {

	//======================= UI ELEMENTS
	private EditTextMtrip couponField;
	/**
	 * All five fields are disabled in onPreExecute, re-enabled in onResult and nulled in
	 * onDestroy; onResult checks nameField for null to tell whether the view is gone.
	 */
	private EditTextMtrip nameField;
	private EditTextMtrip lastNameField;
	private EditTextMtrip emailField; 
	/**
	 * Compared with couponField, whose text serves as the password, only in modes 52 and 55; its
	 * section is shown only in the sign-up layout.
	 */
	private EditTextMtrip confirmPasswordField;
	private TextView joinButton;

	/**
	 * 51 and 54 sign in, 52 and 55 sign up; any other value makes doInBackground return -1, which
	 * ends in the Authentication failed alert.
	 */
	private int mode;

	//======================= LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// getArguments() must be non-null here, and openRegister always sets a bundle. Without
		// MODE_KEY the mode is -1.
		mode = arguments.getInt("MODE_KEY", -1);
	}


	@Override
	public final void logInfo(int titleRes, String msg, Object alertExtra) {
		// Same title id that handleJoinResult passes to showDialogNoExtra for code 202, and for
		// 200 in mode 55; any other title goes to the superclass.
		if (titleRes == R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__) {
			if (((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
				// The address is read before the task starts, so compute only works with the
				// captured string.
				final String email = emailField.getText().toString();
				AsyncRunner.runInBackground(new BackgroundTask() {
					@Override
					public void onPrepare() {
						((BaseMtripActivity) getActivity()).postEmptyMessage(143);
					}
					@Override
					public final Object compute() throws Exception {
						return requestResendConfirmation();
					}
					@Override
					public void onResult(Object value) {
						int result = (Integer) value;
						// The activity may be gone by the time the request returns; in that case
						// nothing is shown.
						if (!isActivityGone()) {
							((BaseMtripActivity) getActivity()).postMessageWithArg(143);

							// Only 200 counts as sent. Any other code, including the -1 from a
							// caught exception, shows the connection error message.
							if (result == 200) {
								((BaseMtripActivity) getActivity()).showMessage(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account);
							} else {
								BaseMtripActivity activity = (BaseMtripActivity) getActivity();
								ActivityNavigator.showCancelMessage(RegisterDialog.this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@travelguide.example"), activity);
							}
						}
					}

					private Integer requestResendConfirmation() {
						// Stays -1 if resendConfirmation throws; the exception is reported and
						// onResult treats -1 as a failure.
						int res = -1;
						try {
							res = UserAccountApi.resendConfirmation(email, getContext());
						} catch (Exception e) {
							ExceptionReporter.logException(e, false);
						}
						return res;
					}
				});
			}
		} else {
			super.logInfo(titleRes, msg, alertExtra);
		}
	}


	@Override
	public final void logError(int titleRes, String arg, Object alertExtra) {
		// 1439 is the id handleJoinResult passes to showLoadingDialog for code 203, and arg is the
		// email it passed along; every other id takes the superclass handling.
		if (titleRes != 1439) {
			super.logError(titleRes, arg, alertExtra);			
		} else {
			String email = arg;
			// An address that fails isEmail gets a validation message instead of a network call,
			// and the email is sent only when checkInternet returns true.
			if (CommonUtils.isEmail(email)) {
				if (((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
					BaseMtripActivity.sendAuthenticationEmail((BaseMtripActivity) getActivity(), email);
				}
			} else {
				((BaseMtripActivity) getActivity()).showMessage(R.string.Please_enter_a_valid_email);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.register_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = getContext();

		view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
		TextView titleDescriptionView = view.findViewById(R.id.titleDescriptionTV);
		nameField = view.findViewById(R.id.nameET);
		lastNameField = view.findViewById(R.id.lastNameET);
		emailField = view.findViewById(R.id.yourEmailET);
		couponField = view.findViewById(R.id.couponET);
		confirmPasswordField = view.findViewById(R.id.confirmPasswordET);
		View forgotPwdBtn = view.findViewById(R.id.forgotPwdBtn);
		View userEmailNameLayout = view.findViewById(R.id.userEmailNameLL);
		// Every optional section starts hidden; the mode switch below reveals the ones each mode
		// needs.
		userEmailNameLayout.setVisibility(View.GONE);
		View containerConfirmPasswordLL = view.findViewById(R.id.confirmPasswordLL);
		containerConfirmPasswordLL.setVisibility(View.GONE);
		View passwordll = view.findViewById(R.id.passwordll);
		View loginLL = view.findViewById(R.id.loginLL);
		loginLL.setVisibility(View.GONE);
		forgotPwdBtn.setVisibility(View.GONE);

		joinButton = view.findViewById(R.id.joinMtripBtn);
		WaitingButton waitingButton = view.findViewById(R.id.waitingJoinMtripBtn);

		//========== CONFIG WAITING BUTTON
		waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {

			@Override
			public void onPreExecute() {
				// Locks the inputs while the request runs so the submitted values cannot change;
				// onResult unlocks them.
				nameField.setEnabled(false);
				lastNameField.setEnabled(false);
				emailField.setEnabled(false);
				couponField.setEnabled(false);
				confirmPasswordField.setEnabled(false);
			}

			@Override
			public Object doInBackground() {

				// couponField's text is the password for both login and account creation.
				final String localPwd = couponField.getText().toString();
				String localname = nameField.getText().toString();
				lastNameField.getText();
				String localEmail = emailField.getText().toString();

				final Context localContext = getContext();
				int localMode = mode;
				Object res = null;
				// 51 and 54 share the login call; 52 and 55 share account creation, with the mode
				// passed on to createAccount. The result must be an Integer, since onResult
				// unboxes it.
				switch (localMode) {
					case 51:
					case 54: {
						res = UserAccountApi.loginWithEmail(localEmail, localPwd, SuggestionDao.getInstance(getContext()), localContext);
						break;
					}

					case 52:
					case 55: {
						int userEventId = UserAccountApi.createAccount(localMode, localname, localEmail, localPwd, localContext);
						res = userEventId;
						// When createAccount returns 201, a confirmation email is resent, and 201
						// stays the result.
						if (userEventId == 201) {
							UserAccountApi.resendConfirmation(localEmail, getContext());
						}

						break;
					}

					default:
						// Unknown modes yield -1, which handleJoinResult sends to the
						// Authentication failed alert.
						res = -1;
						break;
				}
				return res;
			}


			@Override
			public boolean onResult(Object result) {
				boolean close = false;

				// Fields are re-enabled and the code is handled only while the activity and the
				// fields remain. Either way, false is returned.
				final boolean activityGone = isActivityGone();
				// nameField is null after onDestroy, so this also skips a dialog torn down while
				// the request ran.
				if (!activityGone && nameField != null) {
					nameField.setEnabled(true);
					lastNameField.setEnabled(true);
					emailField.setEnabled(true);
					couponField.setEnabled(true);
					confirmPasswordField.setEnabled(true);
					// handleJoinResult may notify the parent and dismiss this dialog; its return
					// value does not change the false returned here.
					int returnCode = handleJoinResult((Integer) result);
					if (returnCode != 0) {
						return close;
					}
				}
				return close;
			}

			// Checks run in order and stop at the first failure, which sets an error on the field
			// or shows a message. For 51 and 54 the order is email, then password length; other
			// modes check for a non-blank name, then the email. The internet check comes last.
			@Override
			public boolean isReady() {
				final String pwd = couponField.getText().toString();
				final String pwd2 = confirmPasswordField.getText().toString();
				if (mode == 51 || mode == 54) {
					if (!CommonUtils.isEmail(emailField.getText().toString())) {
						emailField.setError(getString(R.string.Please_enter_a_valid_email));
						return false;
					}
					if (!validatePassword(couponField)) {
						return false;
					}
				} else {
					if (TextUtils2.isBlank(nameField.getText().toString())) {
						nameField.setError(getString(R.string.Please_enter_a_valid_username_of_at_least_decimalValue__characters, Integer.valueOf(1)));
						return false;
					}

					if (!CommonUtils.isEmail(emailField.getText().toString())) {
						emailField.setError(getString(R.string.Please_enter_a_valid_email));
						return false;
					}
				}
				

				// ---- CHECK PASSWORD
				if (mode == 52 || mode == 55) {
					// Sign-up also needs the confirmation to match. For example "secret1" and
					// "secret1" pass on to the internet check, while "secret1" and "secret2" show
					// The passwords do not match.
					if (!validatePassword(couponField)) {
						return false;
					}

					if (pwd != null && pwd2 != null && pwd2.length() > 5 && pwd.equals(pwd2)) {
						return ((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
					} else {
						((BaseMtripActivity) getActivity()).showMessage(R.string.The_passwords_do_not_match);
						return false;
					}
				}

				// Reached by 51, 54 and any unknown mode once their field checks pass.
				return ((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}

		});

		// onClick below sends a reset email for the entered address.
		forgotPwdBtn.setOnClickListener(this);

		// ---- SET THE CORRECTE MODE
		switch (mode) {
			// Both sign-in modes prefill emailField from the stored preferences and show the
			// forgot-password button; 54 also makes emailField itself visible. The
			// confirm-password section stays hidden for both.
			case 51:
				joinButton.setText(R.string.Log_in);
				titleDescriptionView.setText(R.string.Sign_In);

				String name = ((BaseMtripActivity) getActivity()).getHelper().getPreferences(context).getEmergencyContact(context);
				emailField.replaceText(name);
				userEmailNameLayout.setVisibility(View.VISIBLE);
				passwordll.setVisibility(View.VISIBLE);
				forgotPwdBtn.setVisibility(View.VISIBLE);
				break;

			case 54:
				titleDescriptionView.setText(R.string.Sign_In);
				joinButton.setText(R.string.Log_in);

				userEmailNameLayout.setVisibility(View.VISIBLE);
				passwordll.setVisibility(View.VISIBLE);
				emailField.setVisibility(View.VISIBLE);

				name = ((BaseMtripActivity) getActivity()).getHelper().getPreferences(context).getEmergencyContact(context);
				emailField.replaceText(name);
				forgotPwdBtn.setVisibility(View.VISIBLE);
				break;

			// 52, 55 and any other mode get the sign-up layout, including the confirm-password
			// section that isReady compares against.
			default:
				joinButton.setText(R.string.Join);
				titleDescriptionView.setText(R.string.Sign_Up);
				loginLL.setVisibility(View.VISIBLE);
				userEmailNameLayout.setVisibility(View.VISIBLE);
				containerConfirmPasswordLL.setVisibility(View.VISIBLE);
				passwordll.setVisibility(View.VISIBLE);
				break;
		}
	}

	//======================= DESTROY
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the views lets onResult and handleJoinResult detect a destroyed dialog through
		// their null checks.
		lastNameField = null;
		emailField = null;
		nameField = null;
		couponField = null;
		confirmPasswordField = null;
		joinButton = null;
	}

	//======================= PASSWORD HELPER
	public final boolean validatePassword(EditTextMtrip passwordField) {
		boolean valid;
		// The minimum is 6 characters: "abc12" (5) gets the error and false, while "abc123"
		// passes.
		if (passwordField.getText().length() < 6) {
			passwordField.setError(getString(R.string.Please_enter_a_password_of_at_least_decimalValue__characters, Integer.valueOf(6)));
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}
	//======================= UI HANDLERS
	/**
	 * @return 0 when the result has been handled, otherwise the result code
	 */
	protected final int handleJoinResult(final int result) {
		// 200 and 208 mean signed in; 201, 202 and 203 open their own messages and return early.
		// Anything else, including -1, falls to the alerts after the switch, where 205 has its own
		// text.
		switch (result) {
			case 200: {
				// After a mode 55 sign-up the account still needs confirming, so this shows the
				// confirm-account dialog without notifying the parent or dismissing; in the other
				// modes 200 falls through to the success block.
				if (mode == 55) {
					ActivityNavigator.showDialogNoExtra(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__, getString(R.string.Resend), getString(R.string.OK), getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__), getChildFragmentManager());
					return 0;
				}
				break;
			}
			case 201: {
				// The 201 message depends on the mode. Sign-up and unknown modes say the account
				// exists but is not validated, 51 says the email matches no account, and 54 asks
				// for a valid email and password. The dialog stays open in every case.
				if (mode != 51 && mode != 54) {
					BaseMtripActivity activity = (BaseMtripActivity) getActivity();
					ActivityNavigator.showCancelMessage(getString(R.string.The_account_exists_but_has_not_been_validated__) + "\n" + getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account), activity);
				} else if (mode == 51) {
					if (emailField != null) {
						BaseMtripActivity activity = (BaseMtripActivity) getActivity();
						ActivityNavigator.showCancelMessage(getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, emailField.getText().toString()), activity);
					}
				} else {
					if (emailField != null) {
						BaseMtripActivity activity = (BaseMtripActivity) getActivity();
						ActivityNavigator.showCancelMessage(getString(R.string.Please_provide_a_valid_email_and_password), activity);
					}
				}
				return 0;
			}
			case 202: {
				ActivityNavigator.showDialogNoExtra(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__, getString(R.string.Resend), getString(R.string.OK), getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__), getChildFragmentManager());
				return 0;
			}
			// Mode 54 only shows a missing-info message. Other modes need at least 2 characters in
			// emailField; they then show the forgot-password dialog with id 1439 and that email,
			// which logError handles by sending an authentication email.
			case 203: {
				String email = emailField.getText().toString();
				if (mode == 51) {
					email = emailField.getText().toString();
				} else if (mode == 54) {
					((BaseMtripActivity) getActivity()).showMissingInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
					return result;
				}

				if (email == null || email.length() < 2) {
					((BaseMtripActivity) getActivity()).showAlert(R.string.Missing_informations, R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
				} else {
					FragmentManager supportFragmentManager = getChildFragmentManager();
					FragmentActivity activity = getActivity();
					ActivityNavigator.showLoadingDialog(1439, activity.getString(R.string.Forgot_password), activity.getString(R.string.Cancel), activity.getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect) + "\n\n" + activity.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password), email, supportFragmentManager);
				}
				return result;
			}

			case 208: {
				break;
			}
			default: {
				break;
			}
		}

		// ---- The user is now connected
		if (result == 200 || result == 208) {

			// When opened through LoginSelectionFragment.openRegister the parent is that fragment,
			// which logs the sign-up and passes the mode on. With any other parent nothing is
			// notified, but the dialog still closes.
			if (getParentFragment() instanceof RegisterDialogListener) {
				((RegisterDialogListener) getParentFragment()).onRegistered(mode);
			}

			this.dismiss();
		} else if (result == 203) {
			((BaseMtripActivity) getActivity()).showAlert(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect, R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
			return result;
		} else if (result == 205) {
			((BaseMtripActivity) getActivity()).showAlert(R.string.Please_provide_another_email_address, R.string.An_account_with_the_same_email_address_already_exists);
			return result;
		} else {
			((BaseMtripActivity) getActivity()).showAlert(R.string.Authentication_failed, R.string.Please_retry);
			return result;
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.forgotPwdBtn) {
			String email;
			// The sign-in modes 51 and 54 take the address from emailField, the field they show.
			// Other modes take it from nameField, where a value under 2 characters is rejected
			// before the email check.
			if (mode == 51 || mode == 54) {
				email = emailField.getText().toString();
			} else {
				email = nameField.getText().toString();
				if (email == null || email.length() < 2) {
					((BaseMtripActivity) getActivity()).showMissingInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
					return;
				}
			}

			if (CommonUtils.isEmail(email)) {
				if (((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
					BaseMtripActivity.sendAuthenticationEmail((BaseMtripActivity) getActivity(), email);
				}
			} else {
				((BaseMtripActivity) getActivity()).showMessage(R.string.Please_enter_a_valid_email);
			}
		}
	}

	// Fragment intercommunication
	public interface RegisterDialogListener {
		/**
		 * Implemented by LoginSelectionFragment; called with this dialog's mode after code 208, or
		 * 200 outside mode 55.
		 */
		void onRegistered(int mode);
	}
}
