/*
 * Obtains the FCM registration token, stores it in the app's shared preferences, passes it to
 * SessionManager, subscribes to every entry in topics, then sets the "sentTokenToServer" flag and
 * broadcasts "registrationComplete" locally. The token comes from the "fcm_token" extra when
 * present, or else from an asynchronous FirebaseInstanceId lookup. Failures in either path set the
 * flag to false.
 */
package kh.com.sabay.wallet.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import app.util.LogUtil;
import app.wallet.session.SessionManager;

import com.google.firebase.iid.FirebaseInstanceId;

import kh.com.sabay.wallet.BaseApp;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	/**
	 * Each entry is subscribed in subscribeTopics; currently only "global".
	 */
	public static final String[] topics = {"global"};

	public RegistrationIntentService() {
		super(TAG);
	}

	/**
	 * Static forwarders let the anonymous completion listener call the instance methods through an
	 * explicit service reference.
	 */
	public static void storeTokenAndRegisterFor(RegistrationIntentService registrationIntentService, SharedPreferences sharedPreferences, String newToken) {
		registrationIntentService.saveAndRegisterToken(sharedPreferences, newToken);
	}

	public static void markTokenNotSentFor(RegistrationIntentService registrationIntentService, SharedPreferences sharedPreferences) {
		registrationIntentService.markTokenNotSent(sharedPreferences);
	}

	public final void subscribeTopics() {
		FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
		for (String topic : topics) {
			// The returned Task is ignored, so the loop does not wait for subscriptions to finish.
			firebaseMessaging.subscribeToTopic(topic);
		}
	}

	public final void markTokenNotSent(SharedPreferences sharedPreferences) {
		sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
	}

	/**
	 * Order matters for listeners of "registrationComplete": by the time it is broadcast,
	 * fcm_token is saved and sentTokenToServer is true.
	 */
	public final void saveAndRegisterToken(SharedPreferences sharedPreferences, String token) {
		LogUtil.logDebug(TAG, "Registration Token received");
		sharedPreferences.edit().putString("fcm_token", token).apply();

		passTokenToSessionManager(token);
		subscribeTopics();

		sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

		Intent registrationComplete = new Intent("registrationComplete");
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	public final void passTokenToSessionManager(String token) {
		SessionManager.setGcmToken(token);
	}


	@Override
	public void onHandleIntent(Intent intent) {

		SharedPreferences sharedPreferences =
				((BaseApp) getApplication()).getPrefs();

		try {
			if (intent.hasExtra("fcm_token")) {
				saveAndRegisterToken(sharedPreferences, intent.getStringExtra("fcm_token"));
			} else {
				// The listener runs later on the main thread, not inside this try block, so its
				// exceptions are not caught below; a failed task clears the flag instead.
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (task.isSuccessful()) {
							storeTokenAndRegisterFor(RegistrationIntentService.this, sharedPreferences, task.getResult().getToken());
						} else {
							markTokenNotSentFor(RegistrationIntentService.this, sharedPreferences);
						}
					}
				});
			}

		} catch (Exception e) {
			// Catches synchronous failures, such as an exception while saving a token from the
			// extra, and records that the token was not sent.
			LogUtil.logDebug(TAG, "Failed to complete token refresh: " + e.toString());
			markTokenNotSent(sharedPreferences);
		}
	}
}
