/*
 * Keeps one shared SessionManager that owns a websocket to the server, builds JSON request strings
 * and sends them along the path sendRequest, sendMessage, then either sendToSocket on the open
 * socket or connectAndSend, which connects first and then calls sendToSocket. Each socket send
 * posts a 20-second TimeoutTask and installs a string callback that parses the reply and routes it
 * through handleJson. handleJson fills the caches and then tells the listener, always by posting
 * to handler. Login first gets a device token: startLogin asks TokenUtil, and onToken stores the
 * token and sends the login message chosen by loginMethod. The steps share mutable fields (socket,
 * answered, pendingMessage, retryMessage, credentials, userId), so every call must go through the
 * same instance.
 */
package app.wallet.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import app.wallet.cache.ForgetPasswordCache;
import app.wallet.cache.GameShopItemCache;
import app.wallet.cache.GenericTicketQrcodeCache;
import app.wallet.cache.HistoryCache;
import app.wallet.cache.LogHistoryCache;
import app.wallet.cache.OnlineShopCache;
import app.wallet.cache.OnlineShopStore;
import app.wallet.cache.PaymentCache;
import app.wallet.cache.UserSessionCache;
import app.util.DeviceInfo;
import app.util.LogUtil;
import app.util.NetworkChecker;
import app.util.ServerUrl;
import app.util.TokenUtil;

import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one websocket session to the wallet server, sends JSON requests through it
 * and passes the replies to a {@link SessionListener}.
 */

public class SessionManager implements TokenUtil.TokenListener{
  /**
   * Log tag, also used by TimeoutNotifier when it reports a timeout.
   */
  public static final String TAG = "SessionManager";

  /**
   * Created lazily by getInstance; disconnect sets it back to null, but only when a socket was
   * open.
   */
  public static SessionManager instance;

  /**
   * Rebound by every getInstance call, so it belongs to the latest caller; onError casts it to
   * Activity.
   */
  public Context context;

  /**
   * Replaced on every getInstance call. All listener callbacks and timeout checks are posted
   * through it.
   */
  public Handler handler;

  /**
   * Facebook access token used by the facebook login.
   */
  public String accessToken = "";
  /**
   * The single connection that sendMessage reuses while it is open; connectAndSend sets it and
   * disconnect clears it.
   */
  public WebSocket socket;
  /**
   * Every notify method checks this for null, so results that arrive while no listener is set are
   * dropped silently.
   */
  public SessionListener listener;

  /**
   * Application preferences; this class reads and writes device_token, token_date, token,
   * LOGIN_TYPE, username, fcm_token and this_device here.
   */
  public SharedPreferences prefs;
  /**
   * Push registration id, kept static so it survives a new instance. The username, phone and
   * credential logins need it non-empty; the register builders and sendFacebookLogin only need it
   * non-null.
   */
  public static String gcmToken;
  /**
   * Set from live_log_history replies; each such entry with another key resets it to false.
   */
  public boolean isAdmin = false;

  /**
   * Determine if user has successfully created account.
   */
  public boolean accountCreated = false;

  /**
   * Login flow to run once the device token is available.
   */
  public LoginMethod loginMethod;

  /**
   * Last message sent while the socket was being connected; kept for retry.
   */
  public String pendingMessage;
  /**
   * Set when a reply arrives; while it is false the send timeout reports an error.
   */
  public boolean answered = true;

  /**
   * Hold information from account creation or login in phone process.
   */
  public String temporaryKey, temporaryCode;

  /**
   * User id reported by the server in the login status.
   */
  public String userId;

  /**
   * Checked before starting a login and again whenever an error is about to be reported.
   */
  public NetworkChecker network;

  /**
   * Message held back to be sent again after a successful login.
   */
  public String retryMessage;
  /**
   * Set when a connect fails with an unknown host, and recomputed by every reply in sendToSocket;
   * retrySend reads it to decide whether pendingMessage should be held for later.
   */
  public boolean retryOnFailure = false;

  /**
   * Username and password used by the login and register flows.
   */
  public String[] credentials = new String[2];

  /**
   * Set by loginWithCredentials so that the next login status is reported as a test result.
   */
  public boolean testLoginPending = false;

  /**
   * @param context
   * @return SessionManager without a listener
   */
  public static SessionManager getInstance(Context context){
    if(instance == null){
      instance = new SessionManager();
    }
    // Each call rebinds context, handler, prefs and network to the caller, even when the instance
    // already exists; this overload keeps the earlier listener.
    instance.context = context;
    // The no-argument Handler binds to the calling thread's Looper, so getInstance must be called
    // on a thread that has one.
    instance.handler = new Handler();
    // The application object must be a BaseApp, or this cast throws ClassCastException.
    instance.prefs = ((BaseApp) context.getApplicationContext()).getPrefs();
    instance.network = new NetworkChecker(context);
    return instance;
  }

  /**
   * @param context
   * @param listener receives callbacks and results
   * @return SessionManager with the given listener
   */
  public static SessionManager getInstance(Context context, SessionListener listener){
    if(instance == null){
      instance = new SessionManager();
    }
    instance.context = context;
    instance.handler = new Handler();
    // Replaces any earlier listener, so only the most recent caller receives later callbacks.
    instance.listener = listener;
    instance.prefs = ((BaseApp) context.getApplicationContext()).getPrefs();
    instance.network = new NetworkChecker(context);
    return instance;
  }

  /**
   * Static, so it can be set before any instance exists; the login builders read it when they
   * build their messages.
   */
  public static void setGcmToken(String token){
    gcmToken = token;
  }

  /**
   * The request is only sent here; the reply arrives later through the socket callback and
   * handleJson.
   */
  public void getUserProfile(){
    sendRequest("{\"dstqueue\":\"profile\",\"lookup_user_profile\":{}}");
  }


  public void getProfilePhoto(){
    sendRequest("{\"dstqueue\":\"profile\", \"get_profile_photo\": {}}");
  }

  public void getOnlineShop(){
    sendRequest("{\"dstqueue\":\"generic_online_shop\",\"get_online_shop\":{}}");
  }

  /**
   * sendMessage calls this only for non-retry sends, so logout and check-login sends do not
   * trigger it.
   */
  public final void notifyBeforeSend(){
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(listener != null)
          listener.beforeSendMessage();
      }
    });
  }

  public final void notifyLogout(){

    // Posted so the listener runs on the handler's thread rather than the socket's callback
    // thread.
    handler.post(new Runnable() {

      @Override
      public void run() {
        if(listener != null) {
          // A logout of other sessions is not passed on while the this_device preference is true.
          if(!prefs.getBoolean("this_device", false))
            listener.onLogout();
        }

      }
    });
  }

  /**
   * handleJson calls this only after it has stored the user id, the token and the username from
   * the login status.
   */
  public final void notifyLogin(){
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(listener != null)
          listener.onLogin();
      }
    });
  }

  /**
   * Sends the stored device token; if none was ever saved, the default empty string is sent.
   */
  public void unlinkFacebook(){
    sendRequest("{\"dstqueue\":\"profile\","
        +"\"unlink_facebook\":{"
        +"\"token\":\""+escape(prefs.getString("device_token", ""))+"\"}}");
  }

  /**
   * Only selects the flow. The login message itself is built in onToken from credentials once
   * TokenUtil delivers a device token.
   */
  public final void loginWithUsername(){
    loginMethod = LoginMethod.USERNAME;
    startLogin();
  }

  public void setListener(SessionListener listener){
    this.listener = listener;
  }

  /**
   * Token request failures go to TokenUtil for resolution; this requires context to be an
   * Activity, or the cast throws.
   */
  @Override public void onError(Exception e) {
    TokenUtil.resolveSignInError((Activity) context, e);
  }

  @Override public void onToken(String token) {
    // A non-null token is saved together with today's date, then the flow chosen by loginMethod is
    // sent. sendUsernameLogin and the other builders read device_token back from prefs.
    if(token != null){
      // A fixed US locale keeps the day-month-year digits unlocalized whatever the device language
      // is.
      String dateNow = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
      prefs.edit().putString("token_date", dateNow).apply();
      prefs.edit().putString("device_token", token).apply();

      LogUtil.logDebug(TAG, "login method : " + loginMethod);
      // loginMethod must be set before startLogin runs; switching on a null enum throws
      // NullPointerException.
      switch (loginMethod){
        case TOKEN:
          sendTokenLogin();
          break;
        case USERNAME:
          sendUsernameLogin();
          break;
        case PHONE:
          sendPhoneLogin();
          break;
        case VERIFY_PHONE:
          sendVerifyPhoneLogin();
          break;
        case FACEBOOK:
          sendFacebookLogin();
          break;
        case REGISTER:
          registerNewAccount();
          break;
        case REGISTER_PHONE:
          registerNewAccountByPhone();
          break;
        default:
          break;
      }

    }else {
      // A null token means no account could supply one, and the error goes out with a fixed source
      // tag instead of a request message.
      notifyErrorMessage(context.getString(R.string.no_google_account), "google");
    }
  }

  /**
   * The shop code becomes part of the queue name, so code abc goes to game_shop_abc; logId goes in
   * as a bare JSON number.
   */
  public void getTicketQrcode(String code, int logId) {
    sendRequest("{\"dstqueue\":\"game_shop_"+ escape(code) +"\",\"get_ticket_qrcode_image\":{\"log_id\":"+ logId + ", \"device\":\"mobile\"}}");
  }

  public enum ApprovalChoice {
    APPROVE, REJECT
  }

  public void confirmPayment(String trxId, ApprovalChoice choice) {
    // Every choice other than APPROVE is sent as cancel.
    final String confirmation = choice == ApprovalChoice.APPROVE ? "approve" : "cancel";
    // The stored login token and the device id go with the confirmation, so the server can match
    // them against the session.
    String imei = DeviceInfo.getDeviceId(context);
    sendRequest("{\"dstqueue\":\"sabay_wallet\"," + "\"confirm_payment\":{"
        +"\"trx_id\":\""+ escape(trxId) + "\","
        +"\"token\":\""+ escape(prefs.getString("token", "")) +"\","
        +"\"confirmation\":\""+ confirmation +"\","
        +"\"imei\":\""+escape(imei)+"\"" + "}}");
  }

  /**
   * Stores the pair in credentials and starts a username login at once; sendUsernameLogin reads
   * both slots later.
   */
  public void setCredentials(String username, String password) {
    credentials[0] = username;
    credentials[1] = password;
    loginWithUsername();
  }

  /**
   * qty is sent as a JSON string while id is sent as a bare number.
   */
  public void purchaseItem(String shop, String sku, int qty, int id) {
    sendRequest("{\"dstqueue\":\"online_shop_card\",\"purchase_item\":{\"shop\":\""+ escape(shop) +"\","
        +"\"sku\":\""+ escape(sku) +"\",\"qty\":\""+ qty +"\",\"id\":"+ id + "}}");
  }


  /**
   * shop becomes the destination queue. transaction goes into account_id through jsonNumber, so
   * "42" is sent as 42 and "a1" as the quoted string "a1".
   */
  public void checkAgentTransfer(String shop, String transaction, int amount, String currency){
    sendRequest("{\"dstqueue\":\""+ escape(shop) +"\",\"check_agent_can_transfer_coins\":{\"account_id\":"+ jsonNumber(transaction) +",\"info\":{\"amount\":" + amount
        + ",\"currency\": \""+ escape(currency)+"\", \"reply_agent\":\"transfer_coin\",\"device_type\":\"android\",\"device_token\":\""+ escape(prefs.getString("device_token", "")) +"\"}}}");
  }

  /**
   * Each value goes through escape, so quotes or backslashes in a password keep the JSON valid.
   */
  public void createUsername(String username, String password, String provider){
    sendRequest("{\"dstqueue\":\"user\", "
        +"\"create_new_username\" : {"
        +"\"username\" : \"" + escape(username) + "\","
        +"\"password\" : \"" + escape(password) + "\","
        +"\"provider\" : \"" + escape(provider) + "\"}}");
  }

  public void saveProfile(String name, String email, String birthday, String phone, String sex){
    // Built with JSONObject rather than concatenation, so no value needs escaping; null or empty
    // fields are sent as empty strings.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("dstqueue", "profile");
      JSONObject object = new JSONObject();
      object.put("lang", "km");
      object.put("url", "sabay.wallet.android");
      object.put("name", TextUtils.isEmpty(name) ? "" : name);
      object.put("email", TextUtils.isEmpty(email) ? "" : email);
      object.put("birthday", TextUtils.isEmpty(birthday) ? "" : birthday);
      object.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
      object.put("sex", TextUtils.isEmpty(sex) ? "" : sex);
      jsonObject.put("save_change_user_profile", object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    sendRequest(jsonObject.toString());
  }

  /**
   * pendingMessage is recorded before connecting so that retrySend can resend this message later.
   * On success the message goes out through sendToSocket; on failure the listener gets an error.
   */
  public final void connectAndSend(final String message, final boolean retry){
    pendingMessage = message;

    LogUtil.logWarning(TAG, ServerUrl.value);
    // The URL is ServerUrl.value plus /websocket. The callback runs asynchronously once the
    // connection succeeds or fails.
    AsyncHttpClient.getDefaultInstance().websocket(ServerUrl.value + "/websocket", "http", new AsyncHttpClient.WebSocketConnectCallback() {

      @Override
      public void onCompleted(Exception ex, final WebSocket webSocket) {
        if(ex != null){
          // Only an unknown host marks the message as retryable; other failures leave
          // retryOnFailure unchanged.
          if(ex instanceof UnknownHostException){
            retryOnFailure = true;
          }

          ex.printStackTrace();
          LogUtil.logDebug(TAG, "websocket failed: " + ex.getMessage());

          // notifyErrorMessage posts again, so the error reaches the listener two handler turns
          // after this callback.
          handler.post(new Runnable() {
            @Override
            public void run() {
              // The failed request text itself is passed as the error source.
              notifyErrorMessage(context.getString(R.string.connect_server_error), message);
            }
          });
          return;
        }

        // The new socket is kept, and sendMessage reuses it while it stays open. A socket that
        // another request opened meanwhile is used instead, and this one is closed.
        if(socket != null && socket.isOpen())
          webSocket.close();
        else
          socket = webSocket;
        // sendToSocket writes to the socket field, which holds whichever socket is open after the
        // check above.
        sendToSocket(message, retry);
      }

    });
  }


  /**
   * Tests the reply for known top-level keys in a fixed order and acts on the first one whose
   * value is an object. A reply that matches none goes to the listener as its full JSON text.
   * message is the request that was being sent when the reply arrived.
   */
  public final void handleJson(JSONObject json, final String message) {
    LogUtil.logDebug(TAG, "In handle_json");
    // optJSONObject returns null both for a missing key and for a value that is not an object, so
    // every branch needs an object value.
    if(json.optJSONObject("logout_other_session") != null){
      LogUtil.logDebug(TAG, "logout other devices");
      notifyLogout();
    }else if(json.optJSONObject("delete_session") != null){
      LogUtil.logDebug(TAG, "delete_session");
      try {

        boolean isLogout = json.getBoolean("delete_session");
        LogUtil.logDebug(TAG, "is logout " + isLogout);

      } catch (JSONException e) {
        e.printStackTrace();
      }

    }else if(json.optJSONObject("wallet_user_temporary_key") != null){
      LogUtil.logDebug(TAG, "Got user temporary key");
      // If the object has no key or code, optString's default stores empty strings here.
      JSONObject temporary = json.optJSONObject("wallet_user_temporary_key");

      temporaryKey = temporary.optString("key", "");
      temporaryCode = temporary.optString("code", "");

      // The listener gets the key after a comma, for example wallet_user_temporary_key,abc;
      // sendVerifyPhoneLogin later sends the stored pair.
      String subMessage = "wallet_user_temporary_key,"+temporaryKey;
      notifyResult(subMessage);
    }else if(json.optJSONObject("user_header_info") != null){
      LogUtil.logDebug(TAG, "Got header info");

      // The cache is filled before the listener is told, so the listener can read it when the
      // result arrives.
      UserSessionCache.parseHeaderInfo(json.optJSONObject("user_header_info").toString());
      notifyResult("user_header_info");

    }else if(json.optJSONObject("user_login_status") != null){
      // A test login from loginWithCredentials reports success only for a non-empty user__id. It
      // then returns, so nothing is stored and onLogin is not fired.
      if(testLoginPending){
        String resultKey = !org.apache.commons.lang3.StringUtils.isEmpty(json.optJSONObject("user_login_status").optString("user__id")) ? "user_login_status_test_login_success" : "user_login_status_test_login_failed";
        notifyResult(resultKey);
        testLoginPending = false;
        return;
      }
      // Also cleared on the normal path, so an earlier flag cannot turn a later status into a test
      // result.
      testLoginPending = false;
      LogUtil.logDebug(TAG, "Got user login status");

      JSONObject obj = json.optJSONObject("user_login_status");
      // optString gives an empty string when user__id is missing, so userId is non-null after any
      // login status; retrySend relies on that.
      userId = obj.optString("user__id");
      String provider = obj.optString("provider", "");
      String loginType = prefs.getString("LOGIN_TYPE", "");
      // The provider is saved only while no LOGIN_TYPE is stored, so the first provider seen is
      // kept.
      if(!"".equals(provider) && TextUtils.isEmpty(loginType)){
        prefs.edit().putString("LOGIN_TYPE", provider).apply();
      }
      String loginToken = obj.optString("token");
      // Only a non-empty token replaces the stored one; sendTokenLogin, confirmPayment and
      // generateToken read it back.
      if(loginToken != null && !TextUtils.isEmpty(loginToken)){
        prefs.edit().putString("token", loginToken).apply();
      }

      // Saves whatever credentials[0] holds at this point: a username, a phone number or an email,
      // depending on the last flow that set it.
      String userName = credentials[0];
      if(userName != null){
        prefs.edit().putString("username", userName).apply();
      }

      // Depending on retryOnFailure and the stored messages, retrySend either resends the held
      // message now or starts another token login. It runs before onLogin is posted.
      if(retryMessage != null)
        retrySend();

      notifyLogin();
    }else if(json.optJSONObject("live_log_history") != null){

      String log = json.optJSONObject("live_log_history").optString("text");
      try {

        // The text field is itself JSON, so it is parsed a second time.
        JSONObject logJson = new JSONObject(log);
        String key = logJson.optString("key");
      // Each entry overwrites both flags, so they reflect only the key of the latest entry.
      isAdmin = key.equals("logged in as admin");

        // Matched by substring, so any key containing create user account or add login for user
        // sets the flag.
        accountCreated = key.contains("create user account") || key.contains("add login for user");

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }else if(json.optJSONObject("user_profile_photo") != null){

      LogUtil.logDebug(TAG, "Got user profile photo");
      JSONObject obj = json.optJSONObject("user_profile_photo");
      UserSessionCache.parsePhoto(obj.toString());
      notifyResult("user_profile_photo");
    } else if(json.optJSONObject("user_profile_status") != null){

      LogUtil.logDebug(TAG, "Got user profile");

      JSONObject obj = json.optJSONObject("user_profile_status");
      UserSessionCache.parseUserProfile(obj.toString());
      notifyResult("user_profile_status");
    }else if(json.optJSONObject("sabay_wallet_token") != null){

      LogUtil.logDebug(TAG, "Got sabay wallet token");

      JSONObject obj = json.optJSONObject("sabay_wallet_token");
      // A missing token becomes 0, so the listener then gets this key followed by a comma and 0.
      int token = obj.optInt("token", 0);
      String token_msg = "sabay_wallet_token,"+token;
      notifyResult(token_msg);
    }else if(json.optJSONObject("sabay_wallet_user_deposit_token") != null){

      LogUtil.logDebug(TAG, "Got sabay_wallet_user_deposit_token");

      JSONObject obj = json.optJSONObject("sabay_wallet_user_deposit_token");
      // Same format as the branch above, with this key as the prefix.
      int token = obj.optInt("token", 0);
      String token_msg = "sabay_wallet_user_deposit_token,"+token;
      notifyResult(token_msg);
    }else if(json.optJSONObject("sabay_wallet_payment_request") != null){
      LogUtil.logDebug(TAG, "Got sabay wallet payment request");

      JSONObject obj = json.optJSONObject("sabay_wallet_payment_request");

      // Passes the object itself rather than its text, unlike the neighboring cache calls.
      PaymentCache.parsePayment(obj);
      notifyResult("sabay_wallet_payment_request");
    }else if(json.optJSONObject("sabay_wallet_purchase_confirmation") != null){
      LogUtil.logDebug(TAG, "Got sabay wallet purchase confirmation");

      JSONObject obj = json.optJSONObject("sabay_wallet_purchase_confirmation");
      PaymentCache.parsePaymentStatus(obj.toString());
      notifyResult("sabay_wallet_purchase_confirmation");
    }else if(json.optJSONObject("online_shop_items") != null){

      LogUtil.logDebug(TAG, "Got online shop items");

      JSONObject obj = json.optJSONObject("online_shop_items");
      OnlineShopCache.parseOnlineShops(obj.toString());
      notifyResult("online_shop_items");

    }else if(json.optJSONObject("online_shop_status") != null){
      LogUtil.logDebug(TAG, "Got online shop status");

      JSONObject obj = json.optJSONObject("online_shop_status");
      OnlineShopCache.parseStatusShop(obj.toString());
      notifyResult("online_shop_status");
    }else if(json.optJSONObject("online_shop_card_list_item") != null){

      LogUtil.logDebug(TAG, "Got online shop card list item");

      JSONObject obj = json.optJSONObject("online_shop_card_list_item");
      OnlineShopStore.parseOnlineShopItems(obj);
      notifyResult("online_shop_card_list_item");
    }else if(json.optJSONObject("online_shop_card_purchase_history") != null){

      LogUtil.logDebug(TAG, "Got online shop card history");
      JSONObject obj = json.optJSONObject("online_shop_card_purchase_history");
      OnlineShopStore.parseOnlineShopHistories(obj);

      notifyResult("online_shop_card_purchase_history");
    }else if(json.optJSONObject("online_shop_card_purchase_status") != null){
      LogUtil.logDebug(TAG, "Got online shop card purchase status");

      JSONObject obj = json.optJSONObject("online_shop_card_purchase_status");
      OnlineShopStore.parseItemInfo(obj);
      notifyResult("online_shop_card_purchase_status");
    }else if(json.optJSONObject("transfer_to_service_history") != null){
      LogUtil.logDebug(TAG, "Got transfer history service");

      JSONObject obj = json.optJSONObject("transfer_to_service_history");
      // The second argument is the tag under which HistoryCache stores the list; each history key
      // below passes its own tag.
      HistoryCache.parseHistories(obj, "game");
      notifyResult("transfer_to_service_history");
    }else if(json.optJSONObject("gold_transfer_history") != null){
      LogUtil.logDebug(TAG, "Got transfer history gold");

      JSONObject obj = json.optJSONObject("gold_transfer_history");
      HistoryCache.parseHistories(obj, "gold");
      notifyResult("gold_transfer_history");
    }else if(json.optJSONObject("reload_history") != null){
      LogUtil.logDebug(TAG, "Got transfer history reload");

      JSONObject obj = json.optJSONObject("reload_history");
      HistoryCache.parseHistories(obj, "reload");
      notifyResult("reload_history");
    }else if(json.optJSONObject("reseller_transfer_user_history") != null){
      LogUtil.logDebug(TAG, "Got transfer history coin");

      JSONObject obj = json.optJSONObject("reseller_transfer_user_history");
      HistoryCache.parseHistories(obj, "coin");
      notifyResult("reseller_transfer_user_history");
    }else if(json.optJSONObject("transfer_to_onlineshop_history") != null){
      LogUtil.logDebug(TAG, "Got transfer history online shop");

      JSONObject obj = json.optJSONObject("transfer_to_onlineshop_history");
      HistoryCache.parseHistories(obj, "onlineshop");
      notifyResult("transfer_to_onlineshop_history");
    }else if(json.optJSONObject("transfer_with_wallet_history") != null){
      LogUtil.logDebug(TAG, "Got transfer history wallet");

      JSONObject obj = json.optJSONObject("transfer_with_wallet_history");
      HistoryCache.parseHistories(obj, "wallet");
      notifyResult("transfer_with_wallet_history");
    }else if(json.optJSONObject("transfer_gold_history") != null){
      JSONObject obj = json.optJSONObject("transfer_gold_history");
      HistoryCache.parseHistories(obj, "transfergold");
      notifyResult("transfer_gold_history");
    }else if(json.optJSONObject("log_history") != null){
      LogUtil.logDebug(TAG, "Got log history");

      JSONObject obj = json.optJSONObject("log_history");
      LogHistoryCache.parseLogHistories(obj);
      notifyResult("log_history");
    }else if(json.optJSONObject("forgot_password_method") != null){
      LogUtil.logDebug(TAG, "Got forget password method");

      JSONObject obj = json.optJSONObject("forgot_password_method");
      ForgetPasswordCache.parseForgetPassword(obj.toString());
      notifyResult("forgot_password_method");
    }else if(json.optJSONObject("forgot_pass_find_user") != null){
      LogUtil.logDebug(TAG, "Got forget password find user");

      JSONObject obj = json.optJSONObject("forgot_pass_find_user");
      // Only a failed lookup is reported; a successful one produces no callback.
      if(!obj.optBoolean("status", false)){
        notifyGeneralNotify("no username");
      }
    }else if(json.optJSONObject("reset_password_checked") != null){
      LogUtil.logDebug(TAG, "Got forget password checked");

      // This reply carries no parsed data; the result key alone tells the listener the check
      // passed.
      notifyResult("reset_password_checked");
    }else if(json.optJSONObject("general_notify") != null){
      LogUtil.logDebug(TAG, "Got general notify");

      JSONObject obj = json.optJSONObject("general_notify");
      final String txt = obj.optString("text");

      // class selects info or error handling; a notice with any other class produces no callback.
      String noticeType = obj.optString("class");
      if("info".equals(noticeType)){
        // Info notices with empty text are dropped.
        if(!"".equals(txt)){
          String subTxt = txt;
          // This text starts a token login, on the main thread that the token request needs, and
          // is still passed on as a general notification.
          if(txt.equals("new account password was saved")){
            handler.post(new Runnable() {
              @Override
              public void run() {
                startTokenLogin();
              }
            });
          }
          // Without param the whole notice is dropped, even though a token login may already have
          // been posted above.
          if(txt.equals("verification email sent")){
            JSONObject subObj = obj.optJSONObject("param");
            if(subObj == null)
              return;

            // The listener gets email, then a comma and the address taken from param.
            subTxt = "email,"+subObj.optString("email");
          }else if(txt.equals("successful top up phone_number")){
            JSONObject subObj = obj.optJSONObject("param");
            if(subObj == null)
              return;
            // The listener gets smart, the card name and the phone number, joined by commas.
            subTxt = "smart,"+subObj.optString("card_name")+","+subObj.optString("phone_number");
          }
          notifyGeneralNotify(subTxt);
        }
      }else if("error".equals(noticeType)){
        // optString returns an empty string, never null, for a missing text, so this switch cannot
        // be handed null.
        switch (txt) {
          case "unable to top up phone_number":{
            // Kept only when param has no phone_number; a notice with no param at all returns
            // before this value is used.
            String phoneNumber = "000000000";
            JSONObject subObj = obj.optJSONObject("param");
            if(subObj == null)
              return;
            phoneNumber = subObj.optString("phone_number", "000000000");
            notifyGeneralNotify("smart,"+phoneNumber);
          }
            break;

          case "temporary blocked reset password function": {
            JSONObject subObj = obj.optJSONObject("param");
            if(subObj == null)
              return;
            // This case reads unblocked_period, while the two login block cases read
            // unblocked_duration.
            String duration = subObj.optString("unblocked_period", "");
            String msg = context.getString(R.string.temporary_block_msg_reset);
            if(!"".equals(duration)){
              // The duration string is placed into the resource's format string as it is.
              msg = String.format(context.getString(R.string.temporary_block_msg_with_duration_reset), duration);
            }
            // Here the server text is the error message and the localized text is the source,
            // unlike the default case, which passes the request as the source.
            notifyErrorMessage(txt, msg);
          }
            break;

          case "user temporary blocked login": {
            JSONObject subObj = obj.optJSONObject("param");
            if(subObj == null)
              return;
            String duration = subObj.optString("unblocked_duration", "");
            String msg = context.getString(R.string.temporary_block_msg);
            if(!"".equals(duration)){
              msg = String.format(context.getString(R.string.temporary_block_msg_with_duration), duration);
            }
            notifyErrorMessage(txt, msg);
          }
            break;

          case "user temporary blocked security login": {
            JSONObject subObj = obj.optJSONObject("param");
            if(subObj == null)
              return;
            String duration = subObj.optString("unblocked_duration", "");
            String msg = context.getString(R.string.temporary_block_msg_security);
            if(!"".equals(duration)){
              msg = String.format(context.getString(R.string.temporary_block_msg_with_duration_security), duration);
            }
            notifyErrorMessage(txt, msg);
          }
            break;

          default:
            // Other error texts are reported with the request as the source; empty text is skipped
            // when the post runs.
            handler.post(new Runnable() {

              @Override
              public void run() {
                if(!"".equals(txt)){
                  notifyErrorMessage(txt, message);
                }
              }
            });
            break;
        }
      }


    }else if(json.optJSONObject("generic_online_shop_items") != null){
      LogUtil.logDebug(TAG, "Got online shop generic_online_shop_items");

      OnlineShopCache.parseOnlineShops(json.optJSONObject("generic_online_shop_items").toString());
      notifyResult("generic_online_shop_items");
    }else if(json.optJSONObject("generic_online_shop_purchase_history") != null){
      LogUtil.logDebug(TAG, "Got Shop Item from generic_online_shop_purchase_history");
      JSONObject obj = json.optJSONObject("generic_online_shop_purchase_history");
      // A missing code is only logged, and the items are loaded under an empty code.
      String code = "";
      try {
        code = obj.getString("code");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      GameShopItemCache.loadGameShopItems(obj.toString(), code);
      notifyResult("generic_online_shop_purchase_history");
    }else if(json.optJSONObject("generic_online_shop_ticket_qrcode") != null){
      GenericTicketQrcodeCache.parseQrcode(json.optJSONObject("generic_online_shop_ticket_qrcode").toString());
      notifyResult("generic_online_shop_ticket_qrcode");
    }else{
      // Listeners must tell these raw JSON strings apart from the fixed result keys sent above.
      notifyResult(json.toString());
    }
  }


  public void setAccountCreated(boolean accountCreated){
    this.accountCreated = accountCreated;
  }

  /**
   * date[0] is either the word period or a single date; for period, date[1] and date[2] give the
   * range, so the array then needs three entries. Page size is fixed at 8, and userId goes in
   * through jsonNumber, so it is sent as null before any login.
   */
  public void requestLogHistory(String date[], int page){
    String request = !date[0].equals("period") ?
    "{\"dstqueue\":\"log\",\"get_history\":{\"date\":\""+ escape(date[0]) +"\",\"page\":\""+page+"\",\"par_page\":\"8\",\"user__id\":"+ jsonNumber(userId) +"}}" :
    "{\"dstqueue\":\"log\",\"get_history\":{\"date\":\""+ escape(date[0]) +"\",\"start_date\":\""+ escape(date[1]) +"\", \"end_date\":\""+escape(date[2])+"\", \"page\":\""+page+"\",\"par_page\":\"8\",\"user__id\":"+ jsonNumber(userId) +"}}";

    sendRequest(request);
  }

  /**
   * type 1 to 7 chooses the request key, for example 3 gives get_reseller_transfer_history; any
   * other type sends nothing.
   */
  public void requestTransferHistory(String date[], int page, int type){
    String subTxt = "";

    if(type == 1){
      subTxt = "get_reload_history";
    }else if(type == 2){
      subTxt = "get_gold_transfer_history";
    }else if(type == 3){
      subTxt = "get_reseller_transfer_history";
    }else if(type == 4){
      subTxt = "get_transfer_to_service_history";
    }else if(type == 5){
      subTxt = "get_transfer_to_onlineshop_history";
    }else if(type == 6){
      subTxt = "get_transfer_with_wallet_history";
    }else if(type == 7){
      subTxt = "get_transfer_gold_history";
    }

    if(!"".equals(subTxt)){
      String request = !date[0].equals("period") ?
      "{\"dstqueue\":\"transfer\",\""+ subTxt +"\":{\"date\":\""+ escape(date[0]) +"\",\"page\":\""+page+"\",\"par_page\":\"8\"}}" :
      "{\"dstqueue\":\"transfer\",\""+ subTxt +"\":{\"date\":\""+ escape(date[0]) +"\",\"start_date\":\""+ escape(date[1]) +"\", \"end_date\":\""+escape(date[2])+"\", \"page\":\""+page+"\",\"par_page\":\"8\"}}";

      sendRequest(request);
    }
  }

  /**
   * Logs in again with the stored token.
   */
  public void startTokenLogin(){
    // sendTokenLogin sends nothing when no token was saved by an earlier login status.
    loginMethod = LoginMethod.TOKEN;
    startLogin();
  }

  /**
   * The phone number is stored in the username slot, where sendPhoneLogin and the next login
   * status read it.
   */
  public void setPhoneNumber(String userName){
    credentials[0] = userName;
    loginWithPhone();
  }

  /**
   * The shop code becomes part of the queue name, as in getTicketQrcode; shopId goes in as a bare
   * number.
   */
  public void getPurchaseHistory(String code, int shopId) {
    sendRequest("{\"dstqueue\":\"game_shop_" + escape(code) + "\",\"get_purchase_history\":{\"shop_id\":" + shopId + "}}");
  }

  /**
   * The access token is kept for sendFacebookLogin, which runs only after the device token
   * arrives; the email fills the username slot.
   */
  public void loginWithFacebookToken(String accessToken, String facebookEmail){
    this.accessToken = accessToken;
    credentials[0] = facebookEmail;
    loginWithFacebook();
  }

  /**
   * The caller chooses the destination queue; all three values are escaped.
   */
  public void purchasePhoneCard(String dstQueue, String sku, String phone){
    sendRequest("{\"dstqueue\":\""+ escape(dstQueue) +"\",\"purchase_phone_card\":{\"sku\":\""+ escape(sku) +"\",\"phone_number\":\""+ escape(phone)+"\"}}");
  }

  /**
   * answered takes the retry flag. A normal request clears it so the timeout can report; retry
   * sends start out marked answered and never report a timeout.
   */
  public final void sendToSocket(final String message, boolean retry){
    LogUtil.logDebug(TAG, "Sending message");
    answered = retry;

    // Scheduled on every send, retries included; it reports only if answered is still false after
    // 20000 ms.
    handler.postDelayed(new TimeoutTask(this, message), 20000L);
    // Each send replaces the previous callback, so replies to earlier requests are handled with
    // the newest message as their source.
    socket.setStringCallback(new WebSocket.StringCallback() {
      @Override
      public void onStringAvailable(String s) {
        LogUtil.logDebug(TAG, "From : " + context + ". I got a string");
        // Replies containing myqueue do not count as the answer, so the timeout stays armed.
        if(!s.contains("myqueue"))
          answered = true;
        // replies carrying myqueue after login allow the pending message to be retried
        retryOnFailure = getUserId() != null && s.contains("myqueue");
        JSONObject json = null;

        try {
          // A reply that is not a JSON object is reported as an error against this request.
          json = new JSONObject(s);
        } catch (JSONException e) {
          e.printStackTrace();
          notifyErrorMessage(e.toString(), message);
          return;
        }

        handleJson(json, message);
      }
    });
    // Sent only once the callback names this message, so a quick reply is not taken for the last.
    socket.send(message);

  }

  public final void loginWithFacebook(){
    loginMethod = LoginMethod.FACEBOOK;
    startLogin();
  }

  /**
   * Retry sends skip beforeSendMessage and, through sendToSocket, never report a timeout.
   */
  public final void sendMessage(String message, boolean retry){
    if(!retry)
      notifyBeforeSend();

    LogUtil.logDebug(TAG, "About to check socket");

    // A missing or closed socket leads to a new connection, so the message goes out asynchronously
    // after the connect succeeds.
    if(socket == null || !socket.isOpen()){
      connectAndSend(message, retry);
    }else{
      sendToSocket(message, retry);
    }

    LogUtil.logDebug(TAG, "Finished Sending");
  }

  /**
   * True when the message has any of seven login or registration keys with an object value; text
   * that does not parse counts as not a login.
   */
  public boolean isLoginMessage(String message){
    try {
      JSONObject json = new JSONObject(message);
      return json.optJSONObject("login_sabay_wallet") != null ||
          json.optJSONObject("login") != null ||
          json.optJSONObject("login_v2") != null ||
          json.optJSONObject("login_by_phone") != null ||
          json.optJSONObject("register_new_account_by_phone") != null ||
          json.optJSONObject("login_by_phone_with_verification_code") != null ||
          json.optJSONObject("join_by_phone_with_verification_code") != null;
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Stores the pair that sendVerifyPhoneLogin sends, then starts that flow through the device
   * token step.
   */
  public void setVerificationKey(String key, String code){
    temporaryKey = key;
    temporaryCode = code;
    loginWithVerifyPhone();

  }

  public final void loginWithPhone(){
    loginMethod = LoginMethod.PHONE;
    startLogin();
  }

  /**
   * The access token goes straight over the current session, without the device token step.
   */
  public void linkFacebook(String accessToken){
    sendRequest("{\"dstqueue\":\"profile\",\"link_with_facebook\":{\"access_token\":\""+escape(accessToken)+"\"}}");
  }

  /**
   * Sign-up by phone sends only credentials[0]; the password slot is left as it was.
   */
  public void registerPhoneNumber(String userName){
    credentials[0] = userName;
    loginMethod = LoginMethod.REGISTER_PHONE;
    startLogin();
  }

  /**
   * Sent directly over the current session; unlike registerPhoneNumber, it does not go through
   * startLogin.
   */
  public void joinByPhone(String key, String code) {
    sendRequest("{\"dstqueue\":\"user\",\"join_by_phone_with_verification_code\":{\"key\":\""+escape(key)+"\",\"code\":\""+escape(code)+"\"}}");
  }

  public final void loginWithVerifyPhone(){
    loginMethod = LoginMethod.VERIFY_PHONE;
    startLogin();
  }

  public void loginAdmin(String password) {
    LogUtil.logWarning("msg listener", listener+"");

    // Sent over the current session with no device token step; isAdmin is updated later from
    // live_log_history replies.
    sendRequest("{\"dstqueue\":\"user\", "
        +"\"login_admin\" : {"
        +"\"admin_password\" : \"" + escape(password)
        +"\"}}");
  }

  /**
   * @param accountId account Id to receive
   * @param amount  amount of gold to transfer
   */
  public void transferGold(String accountId, String amount){
    // amount goes through jsonNumber, so "10.50" is sent as 10.50 and "abc" as a quoted string;
    // accountId is always quoted.
    sendRequest("{\"dstqueue\":\"transfer_sabay_gold\","
        +"\"transfer_gold_info\":{"
        +"\"account_id\":\""+escape(accountId)+"\"," +
        "\"amount\":"+jsonNumber(amount)+"}}");
  }

  /**
   * When both pendingMessage and userId are set: if retryOnFailure is true and pendingMessage is
   * not a login, it is held in retryMessage and a token login follows. Otherwise a held non-login
   * retryMessage is sent now and cleared, with no new login. Every other case starts a token
   * login.
   */
  public void retrySend(){
    LogUtil.logDebug(TAG, "Retry to send");
    if(pendingMessage != null && userId != null){
      if(retryOnFailure && !isLoginMessage(pendingMessage)){
        retryMessage = pendingMessage;
      }else if(retryMessage != null && !isLoginMessage(retryMessage)){
        pendingMessage = retryMessage;
        retryMessage = null;
        sendRequest(pendingMessage);
        return;
      }
    }

    startTokenLogin();
  }

  public void checkLoginSabayWallet(String code){
    // Sent as a retry, so it triggers no beforeSendMessage and never reports a timeout.
    sendMessage("{\"dstqueue\":\"user\",\"check_login_sabay_wallet\":{\"code\":\""+escape(code)+"\"}}", true);
  }

  public void loginWithCredentials(String username, String password){
    // Set only when the request goes out below; the next login status clears it.
    testLoginPending = !TextUtils.isEmpty(gcmToken);
    // These device values are collected even when no push id is set and nothing is sent.
    String imei = DeviceInfo.getDeviceId(context);
    String name = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String devToken = prefs.getString("device_token", "");

    // Without a push id nothing is sent, and testLoginPending stays false.
    if(!TextUtils.isEmpty(gcmToken)){
      // Same login_v2 fields as sendUsernameLogin, but built from the given pair rather than from
      // credentials.
      String msg = "{\"dstqueue\":\"user\"," +
          "\"login_v2\":{" +
          "\"username\":\""+escape(username)+"\"" +
          ",\"password\":\""+escape(password)+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(name)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(devToken)+"\"" +
          ",\"device_type\":\"android\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\"sabay\"}}";
      sendRequest(msg);
    }
  }

  /**
   * Marks the last request as answered so that its timeout is not reported.
   */
  public void markReady(){
    answered = true;
  }

  public void checkSetPasswordByEmail(String code){
    sendRequest("{\"dstqueue\":\"forgot_password\",\"check_and_set_password_by_email\":{\"userid\":\""+escape(code)+"\"}}");
  }

  /**
   * lookupBy names the field to search by and lookupText is the value searched for.
   */
  public void lookupUser(String lookupBy, String lookupText){
    sendRequest("{\"dstqueue\":\"forgot_password\","
        +"\"lookup_by_login_userid\":{"
        +"\"lookup_by\":\""+escape(lookupBy)+"\","
        +"\"lookup_text\":\""+escape(lookupText)+"\"}}");
  }

  public void disconnect(){
    // Does nothing unless the socket is open. Otherwise it queues a logout, closes the socket,
    // clears userId and drops the singleton, so the next getInstance builds a new instance.
    if(socket != null && socket.isOpen()){
      // send logout first
      logout();
      socket.close();
      socket = null;
      userId = null;
      instance = null;
    }
  }

  /**
   * A code of reload selects generate_deposit_token; any other code selects generate_token. The
   * stored login token and the device id go with it.
   */
  public void generateToken(String code){
    String imei = DeviceInfo.getDeviceId(context);
    String token = prefs.getString("token", "");
    String requestStr = "generate_token";

    if(code.equals("reload")){
      requestStr = "generate_deposit_token";
    }

    sendRequest("{\"dstqueue\":\"sabay_wallet\",\"" + requestStr + "\":{\"token\":\""+escape(token)+"\",\"imei\":\""+escape(imei)+"\"}}");
  }

  public void checkSecondPassword(String secondPassword, String id){
    sendRequest("{\"dstqueue\":\"forgot_password\"," +
        "\"check_can_set_by_security_password\":{"
        +"\"userid\":\""+escape(id)+"\","+
        "\"secondarypassword\":\""+escape(secondPassword)+"\"}}");
  }

  /**
   * Without network nothing is requested, and the error carries the same fixed source tag that
   * onToken uses for a null token.
   */
  public final void startLogin() {
    if(network.isNetworkAvailable()){
      // TokenUtil calls back onToken or onError on this instance, and onToken then sends the flow
      // in loginMethod.
      new TokenUtil(context, this).requestToken();
    } else {
      notifyErrorMessage(context.getString(R.string.connect_server_error), "google");
    }

  }

  /**
   * language is escaped and sent as lang.
   */
  public void getShopItems(String language){
    sendRequest("{\"dstqueue\":\"broad_online_shop\",\"get_shop_items\":{\"lang\":\"" + escape(language) + "\"}}");
  }

  /**
   * Goes to the forgot_password queue; userId here is the caller's argument, not the userId field.
   */
  public void resetPassword(String userId, String newPassword){
    sendRequest("{\"dstqueue\":\"forgot_password\"," +
        "\"reset_password\":{\"userid\":\""+escape(userId)+"\"," +
        "\"newpassword\":\""+escape(newPassword)+"\"}}");
  }

  /**
   * Takes no parameters; the reply comes back asynchronously through handleJson.
   */
  public void getUserStatus(){
    sendRequest("{\"dstqueue\":\"broad_game\",\"get_user_status\":{}}");
  }

  /**
   * The code is sent inside the payload, while the queue is fixed.
   */
  public void getCardPurchaseHistory(String code){
    sendRequest("{\"dstqueue\":\"online_shop_card\",\"get_purchase_history\":{\"code\":\"" + escape(code) + "\"}}");
  }

  /**
   * Both values are escaped into the forgot_password request.
   */
  public void verifyEmailCode(String userId, String code){
    sendRequest("{\"dstqueue\":\"forgot_password\",\"verify_email_code\":{\"userid\":\""+escape(userId)+"\",\"code\":\""+escape(code)+"\"}}");
  }

  /**
   * @return user id from the last login status
   */
  public String getUserId(){
    return userId;
  }

  /**
   * Same queue as getCardPurchaseHistory, with get_list_items as the request.
   */
  public void getCardListItems(String code){
    sendRequest("{\"dstqueue\":\"online_shop_card\",\"get_list_items\":{\"code\":\"" + escape(code) + "\"}}");
  }

  public void updateUsername(String oldName, String newName){
    // credentials[0] changes before any reply, so the next login status saves the new name as
    // username.
    credentials[0] = newName;
    sendRequest("{\"dstqueue\":\"profile\", \"update_username\" : {\"profile\":{"
        +"\"old_username\" : \"" + escape(oldName) + "\","
        +"\"new_username\" : \"" + escape(newName)
        + "\"}}}");
  }

  /**
   * code serves both as the destination queue and as the payload value.
   */
  public void requestList(String code){
    sendRequest("{\"dstqueue\":\""+ escape(code) +"\",\"get_list_items\":{\"code\":\"" + escape(code) + "\"}}");
  }

  /**
   * Errors are passed to the listener only while the network is available.
   * @param message description of the error
   * @param source what is causing the error
   */
  public final void notifyErrorMessage(final String message, final String source){
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The network check runs when the post executes, not when the error occurred.
        if(listener != null && network.isNetworkAvailable()){
          listener.onError(message, source);
        }
      }
    });
  }

  public boolean isAdmin(){
    return isAdmin;
  }

  public void getShopStatus(String language){
    sendRequest("{\"dstqueue\":\"broad_online_shop\",\"get_shop_status\":{\"lang\":\"" + escape(language) + "\"}}");
  }

  public boolean isSocketOpen(){
    // False both when no socket exists and when it has closed.
    return socket != null && socket.isOpen();
  }

  /**
   * The stored login token and the device id are sent with the transaction key.
   */
  public void getPaymentConfirmation(String key){
    String imei = DeviceInfo.getDeviceId(context);
    sendRequest("{\"dstqueue\":\"sabay_wallet\",\"get_payment_confirmation_by_trx_key\":{\"trx_key\":\""+ escape(key) +"\",\"token\":\""+ escape(prefs.getString("token", "")) +"\",\"imei\":\""+escape(imei)+"\"}}");
  }


  public boolean isAccountCreated() {
    return accountCreated;
  }


  public void logout() {
    // Sent as a retry, so it never reports a timeout and does not trigger beforeSendMessage.
    sendMessage("{\"dstqueue\":\"user\",\"logout\":{}}", true);
  }

  /**
   * The normal path for requests: beforeSendMessage fires and the timeout is free to report.
   */
  public final void sendRequest(String message){
    sendMessage(message, false);
  }

  /**
   * Escapes a value for use inside a JSON string literal: quote adds quotes and escapes, and
   * substring removes the outer pair. For example, He said "hi" becomes He said \"hi\", and a null
   * value becomes the text null.
   */
  private static String escape(String value){
    String quoted = JSONObject.quote(String.valueOf(value));
    return quoted.substring(1, quoted.length() - 1);
  }

  /**
   * Yields a bare JSON value: null for null; the number when BigDecimal parses it (" 42 " gives
   * 42, "+5" gives 5, ".5" gives 0.5, "1e3" gives 1E+3); otherwise a quoted string ("12a" gives
   * "12a" with its quotes).
   */
  private static String jsonNumber(String value){
    if(value == null)
      return "null";
    try {
      return new BigDecimal(value.trim()).toString();
    } catch (NumberFormatException e) {
      // The fallback quotes the original value, not the trimmed one.
      return JSONObject.quote(value);
    }
  }

  /**
   * The reply to this request arrives through the socket callback and handleJson.
   */
  public void logoutAdmin() {
    sendRequest("{\"dstqueue\":\"user\",\"logout_admin\":{}}");
  }

  /**
   * The same request as preparePhoneVerify, but for the email field.
   */
  public void prepareEmailVerify(String language){
    sendRequest("{\"dstqueue\":\"profile\",\"prepare_verify\":{\"field\":\"email\",\"lang\":\""+escape(language)+"\",\"url\":\"sabay.wallet.android\"}}");
  }

  /**
   * Sends the stored login token, or an empty string if none was saved.
   */
  public void logoutOtherDevices(){
    sendRequest("{\"dstqueue\":\"profile\",\"logout_other_devices\":{\"token\":\""+ escape(prefs.getString("token", "")) +"\"}}");
  }

  public void preparePhoneVerify(String language){
    sendRequest("{\"dstqueue\":\"profile\",\"prepare_verify\":{\"field\":\"phone\",\"lang\":\""+escape(language)+"\",\"url\":\"sabay.wallet.android\"}}");
  }

  /**
   * Runs from onToken for REGISTER and sends both credentials with the device details. Nothing is
   * sent while gcmToken is null, but an empty gcmToken is still sent.
   */
  public final void registerNewAccount(){
    String imei = DeviceInfo.getDeviceId(context);
    String name = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String devToken = prefs.getString("device_token", "");

    if(gcmToken != null){
      String msg = "{\"dstqueue\":\"user\"," +
          "\"register_new_account\":{" +
          "\"username\":\""+escape(credentials[0])+"\"" +
          ",\"password\":\""+escape(credentials[1])+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(name)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(devToken)+"\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\"android\"" +
          "}}";

      sendRequest(msg);
    }
  }

  /**
   * The password is escaped into the set_second_password request.
   */
  public void setSecondPassword(String secondPassword){
    sendRequest("{\"dstqueue\":\"user\",\"set_second_password\":{\"password\":\"" + escape(secondPassword) + "\"}}");
  }

  /**
   * Same fields as registerNewAccount under register_new_account_by_phone. registerPhoneNumber
   * sets only the username, so the password slot holds whatever an earlier flow left, and a null
   * slot is sent as the text null.
   */
  public final void registerNewAccountByPhone(){
    String imei = DeviceInfo.getDeviceId(context);
    String name = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String devToken = prefs.getString("device_token", "");

    if(gcmToken != null){
      String msg = "{\"dstqueue\":\"user\"," +
          "\"register_new_account_by_phone\":{" +
          "\"username\":\""+escape(credentials[0])+"\"" +
          ",\"password\":\""+escape(credentials[1])+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(name)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(devToken)+"\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\"android\"" +
          "}}";

      sendRequest(msg);
    }
  }

  /**
   * The password is escaped into the request for the profile queue.
   */
  public void saveSecondaryPassword(String password){
    sendRequest("{\"dstqueue\":\"profile\", \"save_change_secondary_password\" : {\"new_secondary_password\" : \"" + escape(password) + "\"}}");
  }

  /**
   * Logs in with the token saved from an earlier login status. Nothing is sent unless both the
   * push id and that token are non-empty.
   */
  public final void sendTokenLogin(){
    String imei = DeviceInfo.getDeviceId(context);
    String name = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String devToken = prefs.getString("device_token", "");
    String auth = prefs.getString("token", "");
    if(gcmToken == null){
      // Loading into the static field means later builders see this value too.
      gcmToken = prefs.getString("fcm_token", "");
    }
    String provider = "wallet";
    if(!TextUtils.isEmpty(gcmToken) && !TextUtils.isEmpty(auth)){
      String msg = "{\"dstqueue\":\"user\"" +
          ",\"login_v2\":{\"token\":\""+escape(auth)+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(name)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(devToken)+"\"" +
          ",\"device_type\":\"android\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\""+provider+"\"" +
          "}}";
      sendRequest(msg);
    }
  }

  /**
   * credentials[1] is updated, so later username logins use the new password.
   */
  public void saveAccountPassword(String password){
    credentials[1] = password;
    sendRequest("{\"dstqueue\":\"profile\", \"save_change_account_password\" : {\"new_account_password\" : \"" + escape(password) + "\"}}");
  }

  /**
   * Sends the access token stored by loginWithFacebookToken; it needs only a non-null gcmToken.
   */
  public final void sendFacebookLogin(){
    String imei = DeviceInfo.getDeviceId(context);
    String devName = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String deviceToken = prefs.getString("device_token", "");

    if(gcmToken != null){
      String msg = "{\"dstqueue\":\"user\"" +
          ",\"login_v2\":{\"access_token\":\""+escape(accessToken)+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(devName)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(deviceToken)+"\"" +
          ",\"device_type\":\"android\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\"facebook\"" +
          "}}";

      sendRequest(msg);
    }
  }

  /**
   * Posted so the listener receives the text on the handler's thread.
   */
  public final void notifyGeneralNotify(final String text){
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(listener != null)
          listener.onGeneralNotifyAvailable(text);
      }
    });
  }

  /**
   * Sends only the number held in credentials[0] and no password; nothing is sent while gcmToken
   * is empty.
   */
  public final void sendPhoneLogin(){
    String imei = DeviceInfo.getDeviceId(context);
    String devName = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String provider = "phone";
    String deviceToken = prefs.getString("device_token", "");

    if(!TextUtils.isEmpty(gcmToken)){
      String msg = "{\"dstqueue\":\"user\"" +
          ",\"login_by_phone\":{\"username\":\""+escape(credentials[0])+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(devName)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(deviceToken)+"\"" +
          ",\"device_type\":\"android\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\""+provider+"\"" +
          "}}";

      sendRequest(msg);
    }
  }

  /**
   * Results reach the listener in the order they were posted to the handler.
   */
  public final void notifyResult(final String message){
    LogUtil.logWarning("message", message);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(listener != null)
          listener.onResultAvailable(message);

      }
    });
  }

  /**
   * Sends temporaryKey and temporaryCode from setVerificationKey or from the last temporary key
   * reply; a null value goes out as the text null.
   */
  public final void sendVerifyPhoneLogin(){
    String verifyPhoneLogin = "{\"dstqueue\":\"user\",\"login_by_phone_with_verification_code\":{\"key\":\""+escape(temporaryKey)+"\",\"code\":\""+escape(temporaryCode)+"\"}}";
    sendRequest(verifyPhoneLogin);
  }

  /**
   * The encoded image is escaped, so characters that are special in JSON strings keep the request
   * valid.
   */
  public void uploadProfilePhoto(String encodedImage){
    sendRequest("{\"dstqueue\":\"profile\",\"upload_profile_photo\": {\"photo\": \""+ escape(encodedImage) +"\"}}");
  }

  /**
   * Sends both credentials slots; nothing is sent while gcmToken is empty.
   */
  public final void sendUsernameLogin(){
    String imei = DeviceInfo.getDeviceId(context);
    String name = DeviceInfo.getDeviceName();
    String os = DeviceInfo.getOsRelease();
    String devToken = prefs.getString("device_token", "");
    String provider = "sabay";

    if(!TextUtils.isEmpty(gcmToken)){
      String msg = "{\"dstqueue\":\"user\"" +
          ",\"login_v2\":{\"username\":\""+escape(credentials[0])+"\"" +
          ",\"password\":\""+escape(credentials[1])+"\"" +
          ",\"os\":\"Android\"" +
          ",\"version\":\""+escape(os)+"\"" +
          ",\"name\":\""+escape(name)+"\"" +
          ",\"imei\":\""+escape(imei)+"\"" +
          ",\"device_token\":\""+escape(devToken)+"\"" +
          ",\"device_type\":\"android\"" +
          ",\"gcm_registration_id\":\""+escape(gcmToken)+"\"" +
          ",\"provider\":\""+provider+"\"" +
          "}}";

      sendRequest(msg);
    }
  }

  /**
   * The reply fills UserSessionCache in handleJson before user_header_info is reported.
   */
  public void getHeaderInfo() {
    sendRequest("{\"dstqueue\":\"user\",\"get_header_info\":{}}");
  }

  /**
   * The help type is fixed to wallet.
   */
  public void getHelpList() {
    sendRequest("{\"dstqueue\":\"help\",\"get_help_list_with_type\":{\"type\":\"wallet\"}}");
  }

  /**
   * Every method is called through handler.post, on the thread where getInstance was last called.
   */
  public interface SessionListener{

    void beforeSendMessage();

    void onLogin();

    void onLogout();

    /**
     * Gets a fixed key, a key joined with values by commas, or raw JSON text from handleJson.
     */
    void onResultAvailable(String result);

    /**
     * source is the request text for socket, parse and default server errors, and a fixed tag or
     * localized text for the other cases.
     */
    void onError(String message, String source);

    void onGeneralNotifyAvailable(String text);

  }

  /**
   * Chooses the message onToken sends; REGISTER and REGISTER_PHONE send registrations rather than
   * logins.
   */
  public enum LoginMethod {

    USERNAME, PHONE, VERIFY_PHONE, FACEBOOK, TOKEN, REGISTER, REGISTER_PHONE

  }
}
