/*
 * Starts the app. Each time the screen resumes it checks connectivity. It then goes straight to
 * MainActivity if VenuApp already holds an event list response; otherwise it registers the device
 * with the web service. Without internet, a non-cancelable dialog offers the system settings or
 * closes the screen, and coming back from settings resumes the activity and runs the check again.
 * The registration callback retries failures without limit. On success it either stores the
 * response and, after the splash delay, routes to MainActivity or the terms page depending on the
 * saved privacy flag, or shows an update dialog linking to the store.
 */
package com.melbevia.venuezone.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.application.WebService;
import com.melbevia.venuezone.enums.ServiceType;
import com.melbevia.venuezone.network.models.requests.RegisterRequest;
import com.melbevia.venuezone.network.models.responses.RegisterResponse;
import com.melbevia.venuezone.utils.NetworkManager;
import com.melbevia.venuezone.utils.Constants;
import com.melbevia.venuezone.utils.PreferencesManager;
import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";
	/** Set once registration has started; its retries and answer carry on across pause and resume. */
	private boolean registrationStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	@Override
	public void finish() {
		super.finish();
		// Zero for both animations makes the switch away from the splash immediate.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This check runs on every resume rather than once in onCreate, so returning from the
		// settings screen tests the connection again.
		if (!NetworkManager.isInternetAvailable()) {
			new MaterialDialog.Builder(this)
					.title(getString(R.string.app_name))
					.content(
							"Your phone does not have an active internet connection. Please check your phone's internet settings!")
					.positiveText(getString(R.string.generalsettings))
					.negativeText(getString(R.string.cancel))
					.positiveColor(getResources().getColor(R.color.colorAccent))
					.negativeColor(
							getResources().getColor(R.color.colorPrimary))
					.cancelable(false)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(final MaterialDialog dialog) {
							// Go to settings!
							startActivity(new Intent(
									Settings.ACTION_SETTINGS));
						}

						@Override
						public void onNegative(final MaterialDialog dialog) {
							finish();
						}
					}).build().show();
		} else {
			// Continue
			if (VenuApp.getInstance().getEventListResponse() == null) {
				// A resume while a request or retry is still pending does nothing, so only one
				// retry chain runs at a time.
				if (!registrationStarted) {
					registrationStarted = true;
					requestRegistration();
				}
			} else {
				// An existing event list means setup already ran in this process. CLEAR_TOP closes
				// any activities above an existing MainActivity in the task before it is shown.
				Intent home = new Intent(SplashActivity.this,
						MainActivity.class);
				home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				finish();
			}
		}

	}

	/*
	 * Register request to WebService. Retries on failure; on success opens
	 * the main screen or the terms page, or asks to update the app.
	 */
	private void requestRegistration() {
		// Each call builds a fresh request. The unique id comes from VenuApp, and the app version
		// sent is the fixed string "2.0".
		final RegisterRequest request = new RegisterRequest();
		request.uniqueId = VenuApp.getInstance().udID;
		request.deviceType = "Android";
		request.appVersion = "2.0";

		final Callback<RegisterResponse> callback = new Callback<RegisterResponse>() {

			@Override
			public void failure(RetrofitError error) {
				// Failures retry every 5 seconds with no attempt limit while the screen is not
				// finishing, and each retry builds a new request.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Once the activity is finishing, the retry chain stops and no further
						// request is sent.
						if (!isFinishing()) {
							requestRegistration();
						}
					}
				}, 5000);
			}

			@Override
			public void success(RegisterResponse response, Response rawResponse) {
				handleRegisterResponse(response, rawResponse);
			}

			public void handleRegisterResponse(
					final RegisterResponse registerResponse, Response rawResponse) {
				// Only "no", in any letter case, lets the app continue; any other value takes the
				// update branch. rejectApp must be non-null here.
				if (registerResponse.rejectApp.equalsIgnoreCase("no")) {

					Log.w("Response", registerResponse.privacyPolicyUrl);
					Log.w("Response", registerResponse.termsOfUseUrl);
					Log.w("Response", registerResponse.rejectApp);

					// WebviewActivity later reads this stored JSON to match its url against the
					// privacy policy and terms links.
					PreferencesManager.saveToSharedPreferences(
							"REGISTER_RESPONSE_KEY",
							new Gson().toJson(registerResponse));

					final boolean isVerified = Boolean
							.parseBoolean(PreferencesManager
									.retrieveFromSharedPreferences("FLAG",
											"false"));

					// WebviewActivity writes privacyFlag as "true" when the terms are accepted; a
					// missing key reads as "false" and parses to false.
					final boolean privacyFlagSet = Boolean
							.parseBoolean(PreferencesManager
									.retrieveFromSharedPreferences(
											"privacyFlag", "false"));

					// Routing waits Constants.SPLASH_SLEEP_TIME milliseconds so the splash stays
					// visible. The flag was read before the delay, so a change made during the
					// wait is not seen.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							if (privacyFlagSet) {
								Intent i = new Intent(SplashActivity.this,
										MainActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							} else {
								// Passing fromSideMenu false keeps WebviewActivity's accept button
								// visible, so the user can accept the terms there.
								Intent webview = new Intent(SplashActivity.this,
										WebviewActivity.class);
								webview.putExtra(
										"url",
										registerResponse.termsOfUseUrl);
								webview.putExtra("fromSideMenu", false);
								startActivity(webview);
								finish();
							}
						}
					}, Constants.SPLASH_SLEEP_TIME);

				} else {

					// need to update app
					new MaterialDialog.Builder(SplashActivity.this)
							.title(getString(R.string.app_name))
							.content(R.string.need_to_update_app)
							.positiveText(getString(R.string.ok))
							.positiveColor(getResources().getColor(R.color.colorAccent))
							.cancelable(false)
							.callback(new MaterialDialog.ButtonCallback() {
								// The only action opens this package's store listing through the
								// market URI. If no app handles that URI, the catch opens the web
								// store page instead.
								@Override
								public void onPositive(final MaterialDialog dialog) {

									final String appPackageName = getPackageName();
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ appPackageName)));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id="
														+ appPackageName)));
									}
								}


							}).build().show();

				}
			}
		};

		// The request and its callback go to the service layer together, and the outcome comes
		// back only through the callback above.
		WebService.call(ServiceType.REGISTER.initWith(request, callback));
	}
}
