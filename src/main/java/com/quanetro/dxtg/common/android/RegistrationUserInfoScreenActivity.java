/*
 * Runs a first-use and registration flow: a welcome screen, a license agreement, then a form for
 * name and email that is checked locally and sent to a server in two network rounds. Each display
 * method swaps the content view, records mState so a recreated activity reopens the same screen,
 * and sets the result code that onClose later returns. Registering first fetches an authentication
 * key, then sends that key to get a registration number; each round uses a RegistrationConnection
 * whose connectionSuccess callback posts back to mHandler on the UI thread. The back key, the
 * cancel and later buttons and the success dialog all end in onClose, which hands the registration
 * number, first-use state and any activation key back to the caller.
 */
package com.quanetro.dxtg.common.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.DocsToGoException;

import java.util.Vector;

/**
 * Passes itself as the ConnectionCallback to each RegistrationConnection, which reports back
 * through connectionSuccess.
 */
public class RegistrationUserInfoScreenActivity extends Activity implements
		ConnectionCallback {
	/**
	 * Extra keys read from the launching intent in onCreate and written again into the result
	 * intent in onClose.
	 */
	public static final String REGI_NUMBER = "REGISTRATION_NUMBER";
	public static final String REGI_MODE = "MODE";
	public final static String FIRST_USE_CHECK = "FIRST_USE_CHECK";
	public final static String IS_REGI_SCREEN_AUTO_LAUNCH = "IS_REGI_SCREEN_AUTO_LAUNCH";
	/**
	 * Values of mState; -1 means no screen has been shown yet.
	 */
	private static final int STATE_LICENSE_AGREEMENT = 0;
	private static final int STATE_WELCOME_SCREEN = 1;
	private static final int STATE_REGI_SCREEN = 2;
	private static final String ACTIVITY_STATE = "ACTIVITY_STATE";
	/**
	 * Static, so the typed form values outlive a single activity instance and prefill the form the
	 * next time it is shown in the same process.
	 */
	public static RegiInfo regiInfo = null;
	private Handler mHandler;
	private String mDetailsMessage;
	/**
	 * Written by each display method and saved in onSaveInstanceState, so a restored activity
	 * reopens the screen it was on.
	 */
	private int mState = -1;
	ProgressDialog mDialog;
	/**
	 * Authentication key from step one. Step two passes it to writeRegistrationRequest, and each
	 * step-one end resets it to null.
	 */
	String mKey = null;
	private RegistrationConnection mRegiConn = null;

	private View mMainLayout;

	/**
	 * Starts from the intent. It becomes FIRST_USE_STATE_REGISTRATION when the form is shown
	 * during first use, and FIRST_USE_STATE_DONE once register or later is pressed.
	 */
	private int mFirstUseState = ToGoPrefs.FIRST_USE_STATE_DONE;
	private String mRegiNumber = null;
	private String mActivationKey = null;
	private boolean mIsRegiScreenAutoLaunch = false;
	/**
	 * Passed to setResult in onClose: 9 on the welcome and license screens, 8 on the form, and 7
	 * once finalizeRegistration succeeds.
	 */
	private int mResultCode = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created only when missing, so values kept from an earlier instance are not wiped.
		if (regiInfo == null) {
			regiInfo = new RegiInfo();
		}

		Intent intent = getIntent();
		mRegiNumber = intent.getStringExtra(REGI_NUMBER);
		mIsRegiScreenAutoLaunch = intent.getBooleanExtra(
				IS_REGI_SCREEN_AUTO_LAUNCH, false);
		mFirstUseState = intent.getIntExtra(FIRST_USE_CHECK,
				ToGoPrefs.FIRST_USE_STATE_DONE);

		// A restored state takes priority over the first-use state from the intent.
		if (savedInstanceState != null) {
			mState = savedInstanceState.getInt(ACTIVITY_STATE, -1);
		}

		// On a fresh start, FIRST_USE_STATE_BEGINNING opens the welcome screen and any other value
		// goes straight to the form. Restored STATE_REGI_SCREEN, like any unknown value, falls
		// through to the final else.
		if (mState == -1) {
			if (mFirstUseState == ToGoPrefs.FIRST_USE_STATE_BEGINNING) {
				displayGettingStartedScreen();
			} else {
				// Start the Registration screen immediately
				displayRegistrationUserInfoScreen();
			}
		} else if (mState == STATE_LICENSE_AGREEMENT) {
			displayLicenseAgreementScreen();
		} else if (mState == STATE_WELCOME_SCREEN) {
			displayGettingStartedScreen();
		} else {
			// Start the Registration screen immediately
			displayRegistrationUserInfoScreen();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ACTIVITY_STATE, mState);
	}

	/**
	 * Accept moves on to the form. Cancel closes the activity through onClose while mResultCode is
	 * still 9.
	 */
	private void displayLicenseAgreementScreen() {
		setContentView(R.layout.license_agreement_screen);
		mMainLayout = findViewById(R.id.license_agreement_screen_id);
		setTitle(DocsToGoDefs.mResources
				.getString(R.string.STR_LICENSE_AGREEMENT));
		mResultCode = 9;
		mState = STATE_LICENSE_AGREEMENT;
		TextView licenseText = (TextView) mMainLayout
				.findViewById(R.id.license_agreement_text_id);
		licenseText.requestFocus();

		Button acceptButton = (Button) mMainLayout
				.findViewById(R.id.license_agreement_accept_button_id);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayRegistrationUserInfoScreen();
			}
		});

		Button nextButton = (Button) mMainLayout
				.findViewById(R.id.license_agreement_cancel_button_id);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClose();
			}
		});
	}

	/**
	 * The Next button leads to the license screen, so a first-use run goes welcome, license, form.
	 */
	private void displayGettingStartedScreen() {
		setContentView(R.layout.first_use_wizard_welcome_screen);
		mMainLayout = findViewById(R.id.first_use_wizard_welcome_screen_id);
		setTitle(DocsToGoDefs.mResources
				.getString(R.string.STR_FIRST_USE_WIZARD_WELCOME_SCREEN_TITLE));

		mResultCode = 9;
		mState = STATE_WELCOME_SCREEN;

		try {
			// Set the app version
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					"com.quanetro.docstogoapp", 0);
			// Appends the version name and version code to the label's existing text, for example
			// "Version" becomes "Version 2.1 (45)".
			String version = pi.versionName;
			version += " (" + Integer.toString(pi.versionCode) + ")";
			TextView versionTextView = (TextView) this
					.findViewById(R.id.first_use_wizard_welcome_screen_version_id);
			String versionDetails = versionTextView.getText() + " " + version;
			versionTextView.setText(versionDetails);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A failed package lookup is rethrown as DocsToGoException, which is thrown here
			// without a throws clause.
			throw new DocsToGoException(e.getMessage());
		}

		Button nextButton = (Button) mMainLayout
				.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayLicenseAgreementScreen();
			}
		});
	}

	private void displayRegistrationUserInfoScreen() {
		setContentView(R.layout.registration);
		mMainLayout = findViewById(R.id.registration_screen_layout_id);
		setTitle(DocsToGoDefs.mResources
				.getString(R.string.STR_REGISTRATION_SCREEN_TITLE));

		// draw the scrollbars outside the padding, overlaid on the content
		View view = findViewById(R.id.registration_screen_scroll_view_id);
		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		mResultCode = 8;
		mState = STATE_REGI_SCREEN;

		// Moves the first-use state forward only when it is not already DONE, so a launch outside
		// first use keeps returning DONE.
		if (mFirstUseState != ToGoPrefs.FIRST_USE_STATE_DONE) {
			mFirstUseState = ToGoPrefs.FIRST_USE_STATE_REGISTRATION;
		}

		EditText firstNameEditText = (EditText) mMainLayout
				.findViewById(R.id.registration_first_name_id);
		// Prefills from regiInfo so values saved by an earlier press of register or later
		// reappear.
		firstNameEditText.setText(regiInfo.firstName);
		
		EditText lastNameEditText = (EditText) mMainLayout
				.findViewById(R.id.registration_last_name_id);
		lastNameEditText.setText(regiInfo.lastName);
		
		EditText emailEditText = (EditText) mMainLayout
				.findViewById(R.id.registration_email_id);
		emailEditText.setText(regiInfo.email);

		WebView privacyLinkView = (WebView) findViewById(R.id.registration_privacy_link_id);
		String privDisplay = DocsToGoDefs.mResources
				.getString(R.string.STR_PRIVACY_POLICY);
		String url = "<a href=\"http://www.vendor.example/privacy-policy\">"
				+ privDisplay + "</a>";
		final String privacyNotice = DocsToGoDefs.mResources
				.getString(R.string.STR_REGISTRATION_PRIVACY);
		privacyLinkView.getSettings().setDefaultFontSize(14);

		// Builds a small HTML page holding the notice text and a privacy-policy link, and loads it
		// into the WebView as UTF-8 data.
		String all = "<html><body><p>" + privacyNotice + " " + url + "</p>"
				+ "</body></html>";

		privacyLinkView.loadData(all, "text/html", "utf-8");

		Button registerButton = (Button) mMainLayout
				.findViewById(R.id.registration_register_button_id);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// First use counts as done as soon as register is pressed, even if validation or
				// the network step later fails.
				mFirstUseState = ToGoPrefs.FIRST_USE_STATE_DONE;
				setUpRegistration();
			}
		});

		Button closeButton = (Button) mMainLayout
				.findViewById(R.id.registration_register_later_button_id);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFirstUseState = ToGoPrefs.FIRST_USE_STATE_DONE;
				// Copies the typed values into regiInfo before closing so they prefill the form
				// next time.
				saveUpdatedData();
				onClose();
			}
		});
	}

	/**
	 * Order matters: the fields are copied into regiInfo before validation reads them. Device data
	 * is gathered and the Handler created only for valid input. The Handler is built here, on the
	 * UI thread that runs the click, so connectionSuccess can post back to it.
	 */
	private void setUpRegistration() {
		saveUpdatedData();

		if (validateRegiInfo()) {
			saveDeviceInformation();
			mHandler = new Handler();
			registerUserAuthenticationStart();
		}
	}

	/**
	 * Copies trimmed text into regiInfo. A field not found in the current layout leaves its
	 * regiInfo value unchanged.
	 */
	private void saveUpdatedData() {
		EditText firstNameEditText = (EditText) mMainLayout
				.findViewById(R.id.registration_first_name_id);
		if (firstNameEditText != null) {
			regiInfo.firstName = firstNameEditText.getText().toString().trim();
		}
		
		EditText lastNameEditText = (EditText) mMainLayout
				.findViewById(R.id.registration_last_name_id);
		if (lastNameEditText != null) {
			regiInfo.lastName = lastNameEditText.getText().toString().trim();
		}

		EditText emailEditText = (EditText) mMainLayout
				.findViewById(R.id.registration_email_id);
		if (emailEditText != null) {
			regiInfo.email = emailEditText.getText().toString().trim();
		}
	}

	private void saveDeviceInformation() {
		TelephonyManager telMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Records the OS release, the TelephonyManager device id and the model for the
		// registration request.
		regiInfo.deviceVersion = Build.VERSION.RELEASE;
		regiInfo.deviceID = telMgr.getDeviceId();
		regiInfo.deviceModel = Build.MODEL;
	}

	/**
	 * Gathers the labels of empty required fields and checks the email format only when the email
	 * is not empty. The missing-fields alert wins over the bad-email alert, and either one makes
	 * the method return false.
	 */
	private boolean validateRegiInfo() {
		boolean regiValid = true;

		Vector<String> notValidFields = new Vector<String>();

		if (regiInfo.firstName.length() == 0) {
			String invalid = DocsToGoDefs.mResources
					.getString(R.string.STR_FIRST_NAME);

			notValidFields.addElement(invalid);
		}

		if (regiInfo.lastName.length() == 0) {
			String invalid = DocsToGoDefs.mResources
					.getString(R.string.STR_LAST_NAME);

			notValidFields.addElement(invalid);
		}

		if (regiInfo.email.length() == 0) {
			String invalid = DocsToGoDefs.mResources
					.getString(R.string.STR_EMAIL);
			notValidFields.addElement(invalid);
		} else {
			regiValid = validateEmail();
		}

		if (notValidFields.size() > 0) {
			String warningMessageBegin = DocsToGoDefs.mResources
					.getString(R.string.STR_REGI_REQUIRED) + " ";

			for (int i = 0; i < notValidFields.size(); i++) {
				// Joins the labels as a list, for example three fields give "REQUIRED First, Last
				// and Email.": the first label is appended plain, middle ones get ", ", and the
				// last gets " and " when there is more than one.
				if (i == notValidFields.size() - 1 && notValidFields.size() > 1) { // last
					// index
					warningMessageBegin = warningMessageBegin.concat(" "
							+ DocsToGoDefs.mResources.getString(R.string.STR_AND)
							+ " ");
				} else if (i > 0) {
					warningMessageBegin = warningMessageBegin.concat(", ");
				}

				warningMessageBegin = warningMessageBegin
						.concat(notValidFields.elementAt(i));
			}

			warningMessageBegin = warningMessageBegin.concat(".");

			SimpleDialog.alert(this, warningMessageBegin, null);
			regiValid = false;

		} else if (!regiValid) {
			SimpleDialog.alert(this,
					DocsToGoDefs.mResources.getString(R.string.STR_REGISTER_BAD_EMAIL),
					null);
		}

		return regiValid;
	}

	/**
	 * Applies the rules in order and stops at the first failure: at least 6 characters, exactly
	 * one '@', no "@.", at least two characters after the last '.', no spaces, at least one cased
	 * letter, and a '.' after the '@'.
	 */
	private boolean validateEmail() {
		boolean valid = true;
		String email = regiInfo.email;

		if (email == null) {
			valid = false;
		} else if (email.length() <= 0) {
			valid = false;
		} else if (email.length() < 6) {
			valid = false;
		} else if (email.indexOf('@') == -1
				|| email.indexOf('@') != email.lastIndexOf('@')) {
			valid = false;
		} else if (email.indexOf("@.", 0) != -1) {
			valid = false;
		} else if (email.lastIndexOf('.') > (email.length() - 1 - 2)) {
			valid = false;
		} else if (email.indexOf(' ') != -1) {
			valid = false;
		} else if (email.toUpperCase().compareTo((email.toLowerCase())) == 0) {
			valid = false;
		} else {
			// The substring runs from the '@' up to, but not including, the last character.
			// "a.b@cdef" passes the earlier checks because its only dot is before the '@', but
			// "@cde" has no dot, so it is rejected.
			String part = email.substring(email.indexOf('@'), email.length() - 1);

			if (part.indexOf('.') == -1) {
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public void connectionSuccess(final int connectionIdentifier) {
		// This is called on the connection thread: the request goes out here, off the UI thread,
		// and the answer is posted to the UI thread, where the dialogs and views are touched.
		if (connectionIdentifier == IDENTIFIER_AUTHENTICATION) {
			mRegiConn.writeAuthenticationRequest();
		} else {
			mRegiConn.writeRegistrationRequest(mKey, mRegiNumber);
		}
		final boolean sent = mRegiConn.sendRequest();
		mHandler.post(new Runnable() {
			public void run() {
				invokeLaterConnectionSuccess(connectionIdentifier, sent);
			}
		});
	}

	/**
	 * Returns COVERAGE_TYPE_WIFI when the Wi-Fi network reports connected, otherwise
	 * COVERAGE_TYPE_DEFAULT. The value is passed to each new RegistrationConnection.
	 */
	private int getCoverageType() {
		int type = COVERAGE_TYPE_DEFAULT;
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWiFi = activeNetwork.isConnected();

		if (isWiFi) {
			type = COVERAGE_TYPE_WIFI;
		}

		return type;
	}

	/**
	 * Runs on the UI thread. A usable authentication key chains straight into step two, and the
	 * register result ends the flow.
	 */
	private void invokeLaterConnectionSuccess(int connectionIdentifier, boolean sent) {
		if (connectionIdentifier == IDENTIFIER_AUTHENTICATION) {
			// We have authentication key. Complete user auth. and init reg.
			// request
			if (registerUserAuthenticationEnd(sent))
				registerUserRegistrationStart();
		} else if (connectionIdentifier == IDENTIFIER_REGISTER) {
			// We have reg number. Complete reg. request and we're done!
			registerUserRegistrationEnd(sent);
		}
	}

	private void registerUserAuthenticationStart() {
		// test for network connectivity
		Intent i = getIntent();
		// Reads the "noConnectivity" extra from the launching intent. When it is true the user
		// only gets an alert, and no dialog or connection is created.
		boolean noConnection = i.getBooleanExtra("noConnectivity", false);
		if (noConnection) {
			SimpleDialog.alert(this, DocsToGoDefs.mResources
					.getString(R.string.STR_NO_CONNECTION), null);
		} else {
			// Setup cancellable progress dialog status popup for registration
			// step 1
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(DocsToGoDefs.mResources
					.getString(R.string.STR_REGISTERING));
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The progress dialog stays up through both steps and is dismissed only by the end
			// handlers.
			mDialog.show();
			mRegiConn = new RegistrationConnection(1, this,
					getCoverageType());
			mRegiConn.start();

			mRegiConn.startConnection(IDENTIFIER_AUTHENTICATION);
		}
	}

	/**
	 * The key is read only when the request was sent. A null or empty key dismisses the progress
	 * dialog, shows the connection error and returns false, so step two never starts.
	 */
	private boolean registerUserAuthenticationEnd(boolean sent) {
		boolean statusRequestSuccess = sent;

		mKey = null;
		if (statusRequestSuccess) {
			mKey = mRegiConn.getAuthenticationkey();
		}

		if (mKey == null || mKey.length() == 0) {
			mRegiConn.getRegistrationErrorString();
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			SimpleDialog.alert(this, DocsToGoDefs.mResources
					.getString(R.string.STR_INTERNET_CONNECTION_ERROR), null);
			statusRequestSuccess = false;
		}

		return statusRequestSuccess;
	}

	/**
	 * Replaces the step-one connection in mRegiConn with a new one, while the step-one progress
	 * dialog is still showing.
	 */
	private void registerUserRegistrationStart() {
		// Setup registration connection
		mRegiConn = new RegistrationConnection(2, this,
				getCoverageType());
		mRegiConn.start();

		// Need to make connection for registration step 2
		mRegiConn.startConnection(IDENTIFIER_REGISTER);
	}

	/**
	 * Only codes 5000 and 5400 count as success. Any other code shows the error dialog. A success
	 * code with a server message shows that message and defers finishing to its dismissal. A
	 * success code without a message finishes at once. An unsent request leaves the code at 0, so
	 * the progress dialog is just dismissed.
	 */
	public void registerUserRegistrationEnd(boolean sent) {
		boolean statusRequestSuccess = sent;
		int regiReturnCode = 0;
		if (statusRequestSuccess) {
			regiReturnCode = mRegiConn.getStatusReturnCode();
			String dlgMessage = mRegiConn.getRegistrationErrorString();
			// Process web service return code
			if (regiReturnCode != 5000 && regiReturnCode != 5400) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}

				displayRegistrationError(regiReturnCode, dlgMessage);
				return;
			} else if (dlgMessage != null && dlgMessage.length() > 0) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}

				displayRegisterProblemDialog(regiReturnCode, dlgMessage);
				return;
			}
		}

		// Reached for an unsent request, where the code is still 0 and this is skipped, or for a
		// success code with an empty message.
		if (regiReturnCode == 5000 || regiReturnCode == 5400) {
			if (finalizeRegistration()) {
				displayRegisterSuccessDialog();
			}
		}

		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Chooses the text by range: 5001 to 5149 gives the service-unavailable text, 5250 to 5299 the
	 * specific error text, and any other code the generic one. The details text is built as code
	 * and server string, for example "5260: text", and Details shows it in a separate alert.
	 */
	public void displayRegistrationError(int regiReturnCode, String method) {
		String dlgMessage;
		// display dialog based on error
		if (regiReturnCode >= 5001 && regiReturnCode <= 5149) {
			// Web service not available
			dlgMessage = DocsToGoDefs.mResources
					.getString(R.string.STR_WEB_SERVICE_NOT_AVAILABLE);
			mDetailsMessage = String.valueOf(regiReturnCode) + ": " + method;
		} else if (regiReturnCode >= 5250 && regiReturnCode <= 5299) {
			// Specific registration error
			dlgMessage = DocsToGoDefs.mResources
					.getString(R.string.STR_ERROR_DURING_REGI_ATTEMPT_SPECIFIC);
		} else {
			// Generic unknown error
			dlgMessage = DocsToGoDefs.mResources
					.getString(R.string.STR_ERROR_DURING_REGI_ATTEMPT);
		}
		mDetailsMessage = String.valueOf(regiReturnCode) + ": " + method;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.registration_error_details_dialog_layout);
		TextView message = (TextView) dialog
				.findViewById(R.id.registration_error_details_dialog_message_id);
		message.setText(dlgMessage);
		Button buttonOk = (Button) dialog
				.findViewById(R.id.registration_error_details_dialog_ok_button_id);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK only closes the dialog, leaving the form up so the user can try again.
				dialog.dismiss();
			}
		});
		Button buttonDetails = (Button) dialog
				.findViewById(R.id.registration_error_details_dialog_details_button_id);
		buttonDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayRegistrationErrorDetailsMessage();
			}
		});
		dialog.show();
	}

	private void displayRegistrationErrorDetailsMessage() {
		SimpleDialog.alert(this, mDetailsMessage, null);
	}

	/**
	 * Shows the server's message on a success code. Finishing runs in the dismiss listener, so it
	 * happens however the dialog is closed. Its only caller passes 5000 or 5400, so the check
	 * inside always passes.
	 */
	private void displayRegisterProblemDialog(final int returnCode,
			String dlgMessage) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.simple_dialog_layout);
		TextView message = (TextView) dialog
				.findViewById(R.id.simple_dialog_message_id);
		message.setText(dlgMessage);
		Button buttonOk = (Button) dialog
				.findViewById(R.id.simple_dialog_ok_button_id);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface currentDialog) {
				// if success status code, process the product key
				if (returnCode == 5000 || returnCode == 5400) {
					if (finalizeRegistration()) {
						displayRegisterSuccessDialog();
					}
				}
			}
		});

		dialog.show();
	}

	/**
	 * Succeeds only with a non-empty registration number and a non-null key. It then stores both
	 * for the result intent and sets result code 7.
	 */
	private boolean finalizeRegistration() {
		String regNumber = mRegiConn.getRegistrationNumber();
		String aKey = mRegiConn.getActivationKey();
		aKey = aKey.toUpperCase();
		boolean registered = false;

		if (aKey != null && regNumber != null && regNumber.length() > 0) {
			// update registration and activation number for return activity
			mRegiNumber = regNumber;
			mActivationKey = aKey;
			mResultCode = 7;
			registered = true;
		}

		return registered;
	}

	/**
	 * Asks a still-running connection to stop through dvzStop before finishing. The activation key
	 * is added only after a successful registration. The registration number is always included,
	 * whether it came from the intent or from the server.
	 */
	public boolean onClose() {
		if (mRegiConn != null && mRegiConn.isAlive()) {
			mRegiConn.dvzStop();
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra(REGI_NUMBER, mRegiNumber);
		returnIntent.putExtra(FIRST_USE_CHECK, mFirstUseState);
		returnIntent.putExtra(IS_REGI_SCREEN_AUTO_LAUNCH,
				mIsRegiScreenAutoLaunch);

		if (mActivationKey != null) {
			returnIntent.putExtra(ACTIVATION_KEY, mActivationKey);
		}

		// set the result and done
		setResult(mResultCode, returnIntent);
		finish();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Routes the back key through onClose so the result intent is always set. Other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClose();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void displayRegisterSuccessDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.simple_dialog_layout);
		TextView message = (TextView) dialog
				.findViewById(R.id.simple_dialog_message_id);
		message.setText(DocsToGoDefs.mResources
				.getString(R.string.STR_REGISTER_SUCCESS));
		Button buttonOk = (Button) dialog
				.findViewById(R.id.simple_dialog_ok_button_id);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Dismissing the success dialog in any way closes the activity, with result code 7 set by
		// finalizeRegistration.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				onClose();
			}
		});

		dialog.show();
	}

	/**
	 * Field holder whose strings start empty, so the length checks in validateRegiInfo work before
	 * anything is typed. This activity writes only the first name, last name, email and the three
	 * device fields.
	 */
	public static class RegiInfo {
		public String firstName = "";
		public String miName = "";
		public String lastName = "";
		public String company = "";
		public String address1 = "";
		public String address2 = "";
		public String city = "";
		public String state = "";
		public String zip = "";
		public String phone = "";
		public String fax = "";
		public String email = "";
		public String MPName = "";
		public String country = "";

		public String deviceID = "";
		public String deviceModel = "";
		public String deviceVersion = "";

		public int upgradeOffers = 1;

	}

	/**
	 * Draws a 2-pixel white horizontal line across its vertical middle; for a height of 20 the
	 * line is at y=10. The two-argument constructor lets it be declared in layout XML.
	 */
	public static class Spacer extends View {
		private Paint mPaint = new Paint();

		public Spacer(Context context, AttributeSet attrs) {
			super(context, attrs);

			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawLine(0, this.getHeight() / 2, this.getWidth(),
					this.getHeight() / 2, mPaint);
		}
	}

	/**
	 * Coverage values passed to RegistrationConnection, chosen by getCoverageType.
	 */
	public final static int COVERAGE_TYPE_DEFAULT = 0;
	public final static int COVERAGE_TYPE_WIFI = 1;

	/**
	 * Tell connectionSuccess and invokeLaterConnectionSuccess which of the two registration steps
	 * finished.
	 */
	private static final int IDENTIFIER_AUTHENTICATION = 0;
	private static final int IDENTIFIER_REGISTER = 1;
	/**
	 * Result-intent key under which onClose returns the activation key.
	 */
	public static final String ACTIVATION_KEY = "ACTIVATION_KEY";
}
