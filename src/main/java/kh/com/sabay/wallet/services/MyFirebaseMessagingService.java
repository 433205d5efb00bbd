/*
 * Receives Firebase Cloud Messaging messages and turns them into local broadcasts and
 * notifications, choosing the path by the data payload. A message with both trx_key and
 * merchant_name is rebroadcast locally and shown as a payment-result notification that opens
 * PaymentActivity with that key. Otherwise a non-empty "fcm.notification.alert" value sends a
 * local broadcast and becomes a payment alert, and failing that a notification payload, if
 * present, becomes a notification that opens MainActivity. Every path ends in showNotification,
 * and new tokens go to RegistrationIntentService under the "fcm_token" extra.
 */
package kh.com.sabay.wallet.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import android.support.v4.content.LocalBroadcastManager;

import app.util.LogUtil;

import com.google.firebase.messaging.RemoteMessage;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.PaymentActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Map<String, String> data = remoteMessage.getData();

		LogUtil.logDebug(TAG, remoteMessage.toString());
		LogUtil.logDebug(TAG, data.toString());

		// Both keys must be non-null for the payment-result branch; a message with trx_key but no
		// merchant_name falls through to the alert checks.
		String trxKey = data.get("trx_key");
		String merchantName = data.get("merchant_name");

		if (trxKey != null && merchantName != null) {
			// Action and extra key share the name "trx_key_result", so local receivers registered
			// for that action read the transaction key under the same name.
			Intent intent = new Intent("trx_key_result");
			intent.putExtra("trx_key_result", trxKey);
			LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);

			showPaymentResultNotification(trxKey, merchantName);

		}else{
			String alert = data.get("fcm.notification.alert");

			// A missing or empty alert goes to the last branch, which posts only when
			// remoteMessage.getNotification() is non-null.
			if (!TextUtils.isEmpty(alert)){
				Intent intent = new Intent();
				LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);

				showPaymentAlert(alert);
			}else{
				if (remoteMessage.getNotification() != null) {
					showMainActivityNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
				}
			}
		}
	}

	/**
	 * Builds a PendingIntent to PaymentActivity carrying the transaction key, then formats
	 * merchantName into the payment_notification_desc string to use as the body.
	 */
	public final void showPaymentResultNotification(String trxKey, String merchantName) {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("trx_key_result", trxKey);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing PaymentActivity in the task by clearing the
		// activities above it instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// showPaymentAlert uses the same request code and target activity, and extras are not part
		// of PendingIntent matching, so both share one PendingIntent; FLAG_UPDATE_CURRENT replaces
		// its extras with the latest intent's.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, PaymentActivity.PAYMENT_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		showPaymentNotification(pendingIntent, String.format(getString(R.string.payment_notification_desc), merchantName));
	}

	public final void showMainActivityNotification(String title, String message) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Passes the title and body from the notification payload; a null or empty title is
		// replaced with the app name in showNotification.
		showNotification(pendingIntent, title, message);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Intent intent = new Intent(this, RegistrationIntentService.class);
		intent.putExtra("fcm_token", token);

		startService(intent);
	}


	/**
	 * Like showPaymentResultNotification but with no trx_key extra; the alert text itself becomes
	 * the body.
	 */
	public final void showPaymentAlert(String alert) {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, PaymentActivity.PAYMENT_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		showPaymentNotification(pendingIntent, alert);

	}

	public final void showPaymentNotification(PendingIntent pendingIntent,
	                                     String desc) {
		// All payment notifications share the fixed payment_notification title.
		showNotification(pendingIntent, getString(R.string.payment_notification), desc);
	}

	public final void showNotification(PendingIntent pendingIntent,
	                                     String title, String body) {

		String channelId = getString(R.string.default_notification_channel_id);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle((TextUtils.isEmpty(title)) ? getString(R.string.app_name) : title)
				.setContentText(body)
				.setVibrate(new long[]{1, 1, 1})
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.myAccentColor))
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Notification channels exist only from Android O on; creating a channel whose id
			// already exists adds no duplicate, so calling this before every notify is allowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(channelId,
						getString(R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			// The fixed id 0 means each new notification replaces the one already shown rather
			// than adding another.
			notificationManager.notify(0, mBuilder.build());
		}
	}
}
