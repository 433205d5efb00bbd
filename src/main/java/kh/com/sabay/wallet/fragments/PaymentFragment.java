/*
 * Runs a wallet screen that shows either a short-lived numeric code for a payment or reload, or a
 * pending payment for the user to approve or reject, over a SessionManager connection. The
 * fragment is the session listener: results arrive as command strings in onResultAvailable, which
 * reads PaymentCache and switches the UI between loading, confirm, code and final-status states. A
 * CountDownTimer fills a progress bar and, when it finishes, clicks the done button. The button's
 * label, set by those UI states, then decides whether the activity finishes with a result or a new
 * code is requested. Connection errors post a 10-second delayed retry click, and the retry path
 * resends through the warning image's fade-out callback.
 */
package kh.com.sabay.wallet.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.shop.ui.PaymentAdapter;
import app.wallet.cache.PaymentCache;
import app.util.ToastHelper;
import app.util.NumberFormatUtil;
import app.util.LogUtil;
import app.util.ViewAnimUtil;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.PaymentActivity;
import kh.com.sabay.wallet.models.Payment;
import kh.com.sabay.wallet.models.PaymentStatus;

/**
 * Besides session and click callbacks, the fragment receives ViewAnimUtil visibility callbacks,
 * which it uses to resend after a retry and to hide the progress wheel.
 */
public class PaymentFragment extends BaseFragment implements SessionManager.SessionListener, View.OnClickListener, ViewAnimUtil.VisibilityListener {
	public static final String TAG = "PaymentFragment";
	public Button btn_retry;
	public TextView txt_info;
	public TextView txt_short_desc;
	public TextView payment_card_title;
	public TextView payment_card_desc;
	public LinearLayout payment_layout;
	public LinearLayout main_payment_layout;
	public RecyclerView list_items;
	/**
	 * Set from the fragment arguments or by requestData(String); while null, requestData does
	 * nothing.
	 */
	public String payment_id;
	/**
	 * Launch source read from the activity intent; "reload" or "payment" selects the theme, texts,
	 * countdown length and percent divisor. While null, no PercentProgress is created and
	 * percentProgress stays null.
	 */
	public String from = null;
	public TextView txt_detail;
	public ProgressBar progressProcess;
	public ImageView img_warning;
	public int animation_speed = 150;
	public SessionManager webSocket;
	public Snackbar snackbar;
	public ImageView img_inner;
	public Button btn_done;
	/**
	 * Code from the last token result; empty until one arrives, and showTextID does nothing while
	 * it is empty.
	 */
	public String order_id = "";
	public PercentProgress percentProgress;
	/**
	 * Set when a token result carries -1 or the session reports a retry; while set, a result
	 * containing set_session requests a new token. showTextID clears it.
	 */
	public boolean isRetry;
	public int time;
	public int interval;
	public Handler mHandler;
	public Runnable runnable;
	/**
	 * Once approve or reject is sent, onLogin stops re-requesting the payment, so a reconnect does
	 * not bring the confirm layout back.
	 */
	public boolean confirm_sent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onResume re-registers this fragment with setListener whenever the socket is found
		// closed.
		webSocket = SessionManager.getInstance(getActivity(), this);

		if (getArguments() != null) {
			payment_id = getArguments().getString(PaymentActivity.ARG_PAYMENT_ID);
		}
		if (getActivity().getIntent() != null) {
			from = getActivity().getIntent().getStringExtra(PaymentActivity.FROM);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// For reload, the inflater is cloned with AppTheme_Reload so the layout's theme attributes
		// resolve against it; the status bar colour is set only on API 21 and up, where
		// setStatusBarColor exists.
		if (from != null && from.equalsIgnoreCase("reload")) {
			Window w = getActivity().getWindow();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				w.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.reloadPrimaryColor));
			}
			w.setBackgroundDrawableResource(R.color.reloadPrimaryColor);

			LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Reload));
			return customInflater.inflate(R.layout.fragment_payment, container, false);
		} else {
			return inflater.inflate(R.layout.fragment_payment, container, false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		btn_retry = view.findViewById(R.id.btn_retry);
		btn_retry.setOnClickListener(this);

		txt_info = view.findViewById(R.id.txt_info);
		txt_short_desc = view.findViewById(R.id.txt_short_desc);
		txt_detail = view.findViewById(R.id.tv);

		payment_card_title = view.findViewById(R.id.payment_card_title);
		payment_card_desc = view.findViewById(R.id.payment_card_desc);
		progressProcess = view.findViewById(R.id.payment_process);
		img_inner = view.findViewById(R.id.img_inner);
		img_warning = view.findViewById(R.id.img_waring);
		payment_layout = view.findViewById(R.id.payment_layout);
		main_payment_layout = view.findViewById(R.id.ln_main_payment);
		Button btn_approve = view.findViewById(R.id.btn_payment_approve);
		btn_approve.setOnClickListener(this);
		Button btn_reject = view.findViewById(R.id.btn_payment_reject);
		btn_reject.setOnClickListener(this);
		btn_done = view.findViewById(R.id.btn_done_payment);
		btn_done.setOnClickListener(this);

		list_items = view.findViewById(R.id.list_items);
		list_items.setHasFixedSize(true);
		list_items.setLayoutManager(new LinearLayoutManager(getContext()));

		// Only the two known sources set a countdown: 30 minutes is 1800000 ms and 5 minutes is
		// 300000 ms. Any other non-null source leaves time at 0 for the timer.
		if (from != null) {
			interval = 1000;
			if (from.equalsIgnoreCase("reload")) {
				// 30 minute countdown
				time = 30 * 60000;
				progressProcess.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.progressbar_reload));
				img_inner.setImageResource(R.drawable.inner_reload_progressbar);
				txt_short_desc.setText(getResources().getString(R.string.reload_short_desc));
				txt_detail.setText(getResources().getString(R.string.reload_detail));

			} else if (from.equalsIgnoreCase("payment")) {
				// 5 minute countdown
				time = 5 * 60000;
				txt_short_desc.setText(getResources().getString(R.string.payment_short_desc));
				txt_detail.setText(getResources().getString(R.string.payment_detail));
			}
			percentProgress = new PercentProgress(time, interval);
		}


		// The click goes through onClick's done branch, so a screen with a source but no payment
		// id requests a new code at once, unless the button already reads Close, or reads Done
		// while not loading and with progress of 299 or less.
		if (payment_id == null) {
			if (from != null) {
				btn_done.performClick();
			}
		}

		// Created once with empty text and no timeout; shown on connection errors and dismissed
		// with the connect text once a code or an order id is in place.
		snackbar = Snackbar.make(main_payment_layout, "", Snackbar.LENGTH_INDEFINITE);
	}


	/**
	 * Replaces the payment id and asks the session for its confirmation again.
	 */
	public void requestData(String paymentID) {
		payment_id = paymentID;
		requestData();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the countdown and any pending retry, whose callbacks click buttons and would
		// otherwise fire after detach.
		if (percentProgress != null) {
			percentProgress.cancel();
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(runnable);
		}
	}

	@Override
	public void onClick(View v) {
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.btn_retry:
                    // Hiding the warning image calls onHide, which calls retrySend, so this click
                    // is how a retry reaches the session.
                    setRetryVisibility(false);
                    break;
                case R.id.btn_payment_approve:
                    hideConfirmLayout();
                    showLoading();
                    // Set before sending so that onLogin, called after a reconnect, does not fetch
                    // the payment again.
                    confirm_sent = true;
                    webSocket.confirmPayment(PaymentCache.getPayment().getTrx_id(), SessionManager.ApprovalChoice.APPROVE);
                    break;
                case R.id.btn_payment_reject:
                    hideConfirmLayout();
                    showLoading();
                    confirm_sent = true;
                    webSocket.confirmPayment(PaymentCache.getPayment().getTrx_id(), SessionManager.ApprovalChoice.REJECT);
                    break;
                case R.id.btn_done_payment:
                    // percentProgress exists only when a source was given.
                    if (from != null) {
                        percentProgress.cancel();
                    }
                    try {
                        // A Close label gives RESULT_OK only if the short description still holds
                        // the success text built from the cached status's amount and invoice
                        // number, otherwise RESULT_CANCELED; the activity then finishes.
                        if (btn_done.getText().equals(getString(R.string.close))) {
                            if (PaymentCache.getPaymentStatus() != null && txt_short_desc.getText().toString().equals(String.format(getString(R.string.payment_success), PaymentCache.getPaymentStatus().amount, PaymentCache.getPaymentStatus().invoice_number))) {
                                getActivity().setResult(Activity.RESULT_OK);
                            } else {
                                getActivity().setResult(Activity.RESULT_CANCELED);
                            }
                        } else if (!btn_done.getText().equals(getString(R.string.done)) || txt_info.getText().equals(getString(R.string.dialog_loading)) || progressProcess.getProgress() > 299) {
                            generateNewToken();
                            break;
                        }
                        getActivity().finish();
                    } catch (IllegalStateException e) {
                        percentProgress.cancel();
                        getActivity().finish();
                    }
                    break;
            }
        }
	}

	private void startCountdown(){
		percentProgress.start();
	}

	/**
	 * Opens login only when launchLoginActivity returns an intent, which happens only when the
	 * stored username is empty; otherwise nothing happens.
	 */
	private void RetryLogin() {
		if (isAdded()) {
			Intent intent = launchLoginActivity();
			if (intent != null) {
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	private Intent launchLoginActivity() {
		if (isAdded()) {
			String username = ((BaseApp) getActivity().getApplication()).getPrefs().getString("username", "");
			if (TextUtils.isEmpty(username)) {
				Intent intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
				intent.putExtra("from_login", "main");
				// CLEAR_TOP makes the launch reuse an existing LoginActivity in the task and clear
				// the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
		}
		return null;
	}

	@Override
	public void onLogin() {
		// Reached after startTokenLogin succeeds; re-fetches the payment unless a choice was
		// already sent.
		if(!confirm_sent) {
			requestData();
		}
	}

	@Override
	public void onLogout() {
		if (isAdded()) {
			// Disconnects and blanks the stored token and username; the blank username is what
			// lets RetryLogin open LoginActivity and finish this activity.
			SessionManager.getInstance(getActivity()).disconnect();
			SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
			prefs.edit().putString("token", "").apply();
			prefs.edit().putString("username", "").apply();
			RetryLogin();
		}
	}

	@Override
	public void onResultAvailable(final String result) {
		if (isAdded()) {
			// Session results are applied to views on the UI thread. Exact commands use equals,
			// while token commands use startsWith because they carry a comma and an order id.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (result.equals("sabay_wallet_payment_request")) {
						main_payment_layout.setVisibility(View.GONE);
						Payment payment = PaymentCache.getPayment();
						// The cached Payment's status picks the screen, and PENDING shows the
						// approve and reject card.
						switch (payment.getStatus()) {

							case SUCCESS:
								showSuccess();
								break;

							case FAILURE:
								showFailed();
								break;

							case PENDING:
								showConfirmLayout();
								break;

							case MERCHANT_CANCELLATION:
								showMerchantCancelled();
								break;

							case USER_CANCELLATION:
								showUserCancelled();
								break;

							case SESSION_EXPIRED:
								showSessionExpired();
								break;

							case INSUFFICIENT_FUND:
								showNoFund();
								break;

							case WAITING:
								// WAITING shows the code only if txt_info is not already visible,
								// since showTextID restarts the countdown on each call.
								if (txt_info.getVisibility() != View.VISIBLE) {
									showTextID();
								}
								break;
						}
					} else if (result.startsWith("sabay_wallet_token")) {
						main_payment_layout.setVisibility(View.VISIBLE);
						setRetryVisibility(false);
						performShowToken(result);

					} else if (result.startsWith("sabay_wallet_user_deposit_token")) {
						performShowToken(result);

					} else if (result.equals("sabay_wallet_purchase_confirmation")) {
						// A confirmation result removes the card and the countdown visuals before
						// showing the final status from the cached PaymentStatus.
						hideConfirmLayout();
						main_payment_layout.setVisibility(View.VISIBLE);
						ViewAnimUtil.hideFadeOut(progressProcess, 300, null);
						ViewAnimUtil.hideFadeOut(txt_detail, 300, null);
						ViewAnimUtil.hideFadeOut(img_inner, 300, null);
						PaymentStatus status = PaymentCache.getPaymentStatus();
						switch (status.getStatus()) {

							case SUCCESS:
								showSuccess();
								break;

							case FAILURE:
								showFailed();
								break;

							case MERCHANT_CANCELLATION:
								showMerchantCancelled();
								break;

							case USER_CANCELLATION:
								showUserCancelled();
								break;

							case SESSION_EXPIRED:
								showSessionExpired();
								break;

							case INSUFFICIENT_FUND:
								showNoFund();
								break;

							case WAITING:
								// Here WAITING means the confirmation came back still waiting,
								// which is shown as a timeout.
								showTimeout();
								break;
						}

					} else if (isRetry) {
						// During a retry, a set_session result means the session is back, so a
						// fresh code is requested.
						if (result.contains("set_session")) {
							generateNewToken();
						}
					}
					if (snackbar != null) {
						if (snackbar.isShown()) {
							// The connection notice is dismissed only once an order id is known.
							if (!order_id.equals("")) {
								snackbar.setText(getString(R.string.connect));
								snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
								snackbar.dismiss();
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onError(String message, String cmd) {
		if (isAdded()) {
			// A failed password login falls back to token login.
			if (message.equals("incorrect username or password")) {
				webSocket.startTokenLogin();

			} else {
				// These three password-related messages skip the layout handling below. For every
				// other message, an open confirm card is hidden first.
				if (!"not saved".equals(message) && !message.equalsIgnoreCase("incorrect password") && !message.equalsIgnoreCase("cannot the same with a security password and account password")) {

					if (payment_layout.getVisibility() == View.VISIBLE) {
						hideConfirmLayout();
					}

					// Connection errors show a grey snackbar with the message and post a retry
					// click for 10000 ms later; the Handler and Runnable are created once and
					// reused.
					if (message.equals(getActivity().getResources().getString(R.string.connect_server_error))
							|| message.equals(getActivity().getResources().getString(R.string.connect_server_timeout))) {

						if (snackbar != null) {
							snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
							snackbar.setText(message);
							snackbar.show();
						}

						if (mHandler == null)
							mHandler = new Handler();

						if (runnable == null)
							runnable = new Runnable() {
								@Override
								public void run() {
									btn_retry.performClick();
								}
							};
						if (mHandler != null) {
							mHandler.postDelayed(runnable, 10000);
						}
					} else {
						// Other errors on these four commands show the warning image and hide the
						// main layout, so the user can tap it to retry.
						if (ToastHelper.isLoginResponse(cmd, "get_payment_confirmation_by_order_id") ||
								ToastHelper.isLoginResponse(cmd, "get_payment_confirmation_by_reference_id") ||
								ToastHelper.isLoginResponse(cmd, "generate_order_id") ||
								ToastHelper.isLoginResponse(cmd, "confirm_payment")) {
							setRetryVisibility(true);
							main_payment_layout.setVisibility(View.GONE);
						}
					}
				}
				// This second pass excludes only "not saved", so the password messages skipped
				// above still produce an error toast here.
				if (!"not saved".equals(message)) {
					if (message.equals(getString(R.string.connect_server_error))
							|| message.equals(getString(R.string.connect_server_timeout))) {

						if (snackbar != null) {
							snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
							snackbar.setText(message);
							snackbar.show();
						}

						if (mHandler == null)
							mHandler = new Handler();

						if (runnable == null)
							runnable = new Runnable() {
								@Override
								public void run() {
									btn_retry.performClick();
								}
							};
						if (mHandler != null) {
							// The block above may have posted it already; one retry stays pending.
							mHandler.removeCallbacks(runnable);
							mHandler.postDelayed(runnable, 10000);
						}
					} else {
						ToastHelper.showErrorToast(getActivity(), message);
					}
				}
				// Every message except the username-or-password one is reported, including "not
				// saved".
				BaseApp.getInstance().reportError(message);
			}
		}
	}

	public void updateUI(Intent intent) {
		// An intent without trx_key_result is ignored. Otherwise loading is shown and the
		// notification cleared, and only the payment source asks the session for the confirmation.
		String trxKey = intent.getStringExtra("trx_key_result");
		if (trxKey != null) {
			LogUtil.logDebug(from, "trx_key: " + trxKey);
			showLoading();
			clearNotification();
			if (from.equalsIgnoreCase("payment")) {
				webSocket.getPaymentConfirmation(trxKey);
			}
		}
	}

	private void clearNotification(){
		if (isAdded()) {
			NotificationManager manager =
					(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels only the notification with id 0.
			manager.cancel(0);
		}
	}

	private void performShowToken(String result) {
		// The result looks like a command, a comma, then the order id. For example,
		// "sabay_wallet_token,482913" sets order_id to "482913" and shows it, "0" goes to the
		// retry click, and "-1" marks a retry and logs in by token again.
		String[] splitStr = result.split(",");
		if (splitStr[1] == null || splitStr[1].equals("0")) {
			btn_retry.performClick();
		} else {
			order_id = splitStr[1];

			if (order_id.equals("-1")) {
				isRetry = true;
				webSocket.startTokenLogin();
				showLoading();

			} else {
				showTextID();
			}
		}
	}

	private void showTextID() {
		if (isAdded() && !TextUtils.isEmpty(order_id)) {
			// Each call starts the countdown again, and the code goes to txt_info formatted by
			// NumberFormatUtil.formatInPairs.
			startCountdown();
			((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
			isRetry = false;
			LogUtil.logWarning(TAG, "order id : " + order_id);
			txt_info.setText(NumberFormatUtil.formatInPairs(order_id));
			txt_info.setTextSize(28);
			txt_info.setTypeface(null, Typeface.BOLD);
			txt_info.setShadowLayer(8, 1, 1, ContextCompat.getColor(getActivity(), R.color.black));
			// A Done label with loading gone lets a later done click finish the activity while
			// progress is 299 or less.
			btn_done.setText(R.string.done);
			btn_done.setEnabled(true);
			ViewAnimUtil.showFadeIn(txt_info, animation_speed, null);
			// A shown code makes any pending retry click unnecessary, so it is removed.
			if (mHandler != null) {
				if (runnable != null) {
					mHandler.removeCallbacks(runnable);
				}
			}
			if (snackbar != null) {
				if (snackbar.isShown()) {
					snackbar.setText(getString(R.string.connect));
					snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
					snackbar.dismiss();
				}
			}
		}
	}

	@Override
	public void onNoInternet() {
		// Losing the connection only stops the countdown; the views stay as they are.
		if (percentProgress != null)
			percentProgress.cancel();

	}

	@Override
	public void beforeSendMessage() {

	}

	@Override
	public void onRetryData() {
		isRetry = true;
	}

	@Override
	public void onHide(View view) {
		// Only the warning image's fade-out resends; that fade-out is what the retry button and
		// the delayed retry trigger.
		if(view.getId() == R.id.img_waring){
			webSocket.retrySend();
		}
	}

	@Override
	public void onShow(View view) {
		// The progress wheel is hidden once the confirm card has faded in.
		if (isAdded() && view.getId() == R.id.payment_layout) {
			((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webSocket != null) {
			// A closed socket leads to token login, and onLogin then fetches the payment. An open
			// socket re-fetches only when the card is hidden and the flow has not reached a final
			// status shown with Close.
			if (!webSocket.isSocketOpen()) {
				webSocket.setListener(this);
				webSocket.startTokenLogin();
			} else if (payment_layout.getVisibility() != View.VISIBLE) {
				if (!btn_done.getText().equals(getString(R.string.close))) {
					requestData();
				}
			}
		}
	}

	private void requestData() {
		if (isAdded() && payment_id != null) {
			// The label is reset to Done and the button disabled by showLoading until a result
			// arrives.
			btn_done.setText(getString(R.string.done));
			showLoading();
			webSocket.getPaymentConfirmation(payment_id);
		}
	}

	private void showConfirmLayout() {
		if (isAdded()) {
			((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
			if (img_warning.getVisibility() == View.VISIBLE) {
				ViewAnimUtil.hideFadeOut(img_warning, 0, null);
			}
			Payment payment = PaymentCache.getPayment();
			// The merchant name and amount fill format strings; the amount text goes through
			// Html.fromHtml so markup in that string is rendered.
			String merchantName = String.format(getString(R.string.payment_card_title), String.valueOf(payment.getMerchant_name()));
			payment_card_title.setText(merchantName);
			String amount = String.format(getString(R.string.payment_card_desc),
					String.valueOf(payment.getAmount()), getString(R.string.coins));
			payment_card_desc.setText(Html.fromHtml(amount));
			PaymentAdapter adapter = new PaymentAdapter(getActivity(), payment.getItems());
			list_items.setAdapter(adapter);
			ViewAnimUtil.showFadeIn(payment_layout, 300, null);
			// The short description and done button are hidden so that only approve and reject
			// remain.
			ViewAnimUtil.hideFadeOut(txt_short_desc, 300, null);
			ViewAnimUtil.hideFadeOut(btn_done, 300, null);
		}
	}

	private void hideConfirmLayout() {
		// The notification is cleared whenever the card is hidden, whether by a choice, an error
		// or a confirmation.
		clearNotification();
		ViewAnimUtil.hideFadeOut(payment_layout, animation_speed, null);
	}

	private void showLoading() {
		if (isAdded()) {
			((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
			// The loading text doubles as a flag: onClick's done branch requests a new code while
			// txt_info still shows it.
			txt_info.setText(R.string.dialog_loading);
			txt_info.setTextSize(14);
			txt_info.setVisibility(View.VISIBLE);
			txt_info.setShadowLayer(0, 0, 0, ContextCompat.getColor(getActivity(), R.color.black));
			btn_done.setEnabled(false);
		}
	}

	private void showFailed() {
		showText(R.string.payment_failed);
	}

	private void showTimeout() {
		showText(R.string.payment_timeout);
	}

	private void showUserCancelled() {
		showText(R.string.payment_user_cancelled);
	}

	private void showMerchantCancelled() {
		showText(R.string.payment_merchant_cancelled);
	}

	private void showSessionExpired() {
		showText(R.string.payment_session_expired);
	}

	private void showNoFund() {
		showText(R.string.payment_insufficient_fund);
	}

	private void showSuccess() {
        if (isAdded()) {
            PaymentStatus status = PaymentCache.getPaymentStatus();
            // This string matches the comparison in onClick, so closing after it yields RESULT_OK.
            String finalString = String.format(getString(R.string.payment_success), status.amount, status.invoice_number);
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            txt_short_desc.setText(finalString);
            txt_short_desc.setTextSize(24);
            btn_done.setText(R.string.close);
            btn_done.setEnabled(true);
            img_inner.setVisibility(View.GONE);
            ViewAnimUtil.showFadeIn(txt_short_desc, animation_speed, null);
            ViewAnimUtil.showFadeIn(btn_done, animation_speed, null);
            ViewAnimUtil.hideAnimated(txt_info, 0, null);
        }
	}

	/**
	 * Shared by every non-success final status: the Close label makes the next done click finish
	 * with RESULT_CANCELED, because the text is not the success string.
	 */
	private void showText(int resId) {
		if (isAdded()) {
			((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
			txt_short_desc.setText(resId);
			txt_short_desc.setTextSize(24);
			txt_short_desc.setTypeface(null, Typeface.NORMAL);
			btn_done.setText(R.string.close);
			btn_done.setEnabled(true);
			ViewAnimUtil.showFadeIn(txt_short_desc, animation_speed, null);
			ViewAnimUtil.showFadeIn(btn_done, animation_speed, null);
			ViewAnimUtil.hideAnimated(txt_info, 0, null);
		}
	}

	private void generateNewToken() {
		// The source is passed through to the token request, and the bar is reset to empty for the
		// next countdown.
		webSocket.generateToken(from);
		showLoading();
		progressProcess.setProgress(0);
	}

	private void setRetryVisibility(boolean isVisible) {
		if (isVisible) {
			// Passing this fragment as the listener routes the fade-out to onHide, which resends.
			ViewAnimUtil.showFadeIn(img_warning, animation_speed, this);
		} else {
			ViewAnimUtil.hideFadeOut(img_warning, animation_speed, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button stops the countdown before the default handling runs.
			percentProgress.cancel();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts down the code's lifetime, fills progressProcess each second, and clicks the done
	 * button at the end.
	 */
	public class PercentProgress extends CountDownTimer {

		public long percent = 0L;

		private PercentProgress(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(from.equalsIgnoreCase("payment")){
				// Maps the remaining time onto 0..100. Payment runs 300000 ms, so the time left / 3000 starts
				// at 100; reload runs 1800000 ms, so the time left / 18000 also starts at 100. With 150000 ms
				// left on a payment, percent is 50 and the bar shows 50.
				percent = Math.abs(millisUntilFinished / 3000);
			}else if(from.equalsIgnoreCase("reload")){
				percent = Math.abs(millisUntilFinished / 18000);
			}
			// The bar counts up as time runs out: with 240000 ms left on a payment, percent is 80
			// and the bar shows 20.
			progressProcess.setProgress((int) (100 - percent));

		}

		@Override
		public void onFinish() {
			// Uses onClick's done branch: with a Done label it finishes the activity, and while
			// still loading it requests a new code.
			btn_done.performClick();
		}


	}

	/**
	 * Replaces the countdown visuals with the notice text in txt_info.
	 */
	private void ShowAlertReloadSuccess(String message) {
		txt_info.setText(message);
		ViewAnimUtil.hideFadeOut(progressProcess, 300, null);
		ViewAnimUtil.hideFadeOut(txt_detail, 300, null);
		ViewAnimUtil.hideFadeOut(img_inner, 300, null);
		ViewAnimUtil.hideFadeOut(txt_short_desc, 300, null);

	}

	@Override
	public void onGeneralNotifyAvailable(String message) {
		if(isAdded()){
			// Only this exact message takes the reload notice path; any other message becomes a
			// toast.
			if(message.equals("you got coin from reseller")){
				ShowAlertReloadSuccess(message);
			}else {
				ToastHelper.showToast(getActivity(), message);
			}
		}
	}
}
