package kh.com.sabay.wallet.jobs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.SettingsActivity;
import kh.com.sabay.wallet.activities.VerifyCodeActivity;
import kh.com.sabay.wallet.fragments.LoginFragment;
import kh.com.sabay.wallet.fragments.LoginUserPassFragment;
import kh.com.sabay.wallet.fragments.SettingsFragment;
import kh.com.sabay.wallet.fragments.VerifyCodeFragment;
import kh.com.sabay.wallet.fragments.fingerprint.FingerprintAuthenticationDialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests for the ways into the wallet: a stored token at launch, a phone number with a
 * texted code, Facebook, username and password, and fingerprint, plus the permission and language
 * flows around them. Each test starts a screen and clicks its views. It then follows the intents
 * the screen asked the host to start, using started and opened, which drain the queue of started
 * intents. When the next screen's own behaviour matters, it is run with start. Results are judged
 * by saved preferences, SessionManager's user id and login method, toasts and dialogs. For the
 * fingerprint test, DeviceKeyStore registers an in-memory provider under the Android key store's
 * name, and the After method removes it by that name.
 */
public class LoginJobsTest extends WalletTestBase {

  @Test
  public void tokenLoginAtLaunchShowsTheDashboard() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    // Waits for the dashboard fragment and the cached user profile together, so the balance and
    // name checks run against a logged-in session.
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null
        && UserSessionCache.getUserProfile() != null);
    waitFor("balances", () -> texts(main).contains("5 000"));
    assertTrue(texts(main), texts(main).contains("Sokha Chan"));
  }

  @Test
  public void aRefusedTokenIsRetriedOnceThenLogoutIsOffered() throws Exception {
    // The server refuses this token, so the launcher's token login fails.
    loggedIn("sokha.chan", "tok-revoked");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the log-out offer", () -> main.snackbar.isShown());
    // retried being set shows the launcher made its retry before offering to log out.
    assertTrue(main.retried);
    TextView bar = main.snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
    assertEquals("failed to login", bar.getText().toString());
    // The retry button is hidden while the log-out offer is up, so the snackbar's action is the
    // way forward.
    assertEquals(View.GONE, main.btn_retry.getVisibility());
    main.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
    started(main, LoginActivity.class);
    // Logging out stores an empty username. The default x would be returned if the key had been
    // removed instead.
    assertEquals("", prefs.getString("username", "x"));
  }

  @Test
  public void retryAfterAFailedLoadLogsInAgain() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    // Makes the next header request fail, so the launcher shows the warning icon instead of the
    // dashboard.
    server.failNext("get_header_info");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the retry icon", () -> main.img_warning.getVisibility() == View.VISIBLE);
    assertNull(main.getSupportFragmentManager().findFragmentByTag("main"));
    // Retrying logs in again. The failure applied only to the next call, so this time the
    // dashboard appears and the warning is hidden.
    main.btn_retry.performClick();
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null);
    assertEquals(View.GONE, main.img_warning.getVisibility());
  }

  @Test
  public void launcherWithoutThePhonePermissionAsksAgainThenCloses() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    // With the rationale flag set, the launcher explains the permission in a dialog before asking
    // for it.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
    MainActivity main = start(MainActivity.class, new Intent());
    assertEquals(main.getString(R.string.deny_phone_perm_msg), dialogText());
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
    // The request code is the one the launcher asked with, and the denial below is replayed with
    // that same code.
    assertEquals(550, asked.requestCode);
    main.onRequestPermissionsResult(550, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    // Denying the permission again closes the launcher.
    assertTrue(main.isFinishing());
  }

  @Test
  public void phoneLoginWithTheTextedCodeOpensTheDashboard() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    final LoginActivity login = start(LoginActivity.class, new Intent());
    LoginFragment page = (LoginFragment) login.mAdapter.getCurrentFragment();
    // The text is typed one key at a time so the field's formatting runs as it would under a
    // keyboard.
    type(page.phone_field, "08876543");
    page.btn_continue.performClick();
    // An 8-digit number is refused in the app, so no login method is set and nothing is sent.
    assertNull("8 digits are refused", SessionManager.instance.loginMethod);
    type(page.phone_field, "123456789");
    page.btn_continue.performClick();
    // Nine digits pass the app's check, but the server rejects the format and its message is shown
    // as a toast.
    waitFor("the server's refusal", () -> "Invalid phone number format".equals(ShadowToast.getTextOfLatestToast()));
    type(page.phone_field, "0887654321");
    // Ten digits are shown in groups of 3, 3 and 4, separated by dashes.
    assertEquals("088-765-4321", page.phone_field.getText().toString());
    page.btn_continue.performClick();
    Intent verify = started(login, VerifyCodeActivity.class);
    assertEquals("088-765-4321", verify.getStringExtra("phone"));
    // The login screen finishes once it hands over to the code screen.
    assertTrue(login.isFinishing());

    VerifyCodeActivity codeScreen = start(VerifyCodeActivity.class, verify);
    EditText code = codeScreen.findViewById(R.id.ed_verify_code);
    code.setText("123");
    codeScreen.findViewById(R.id.btn_verify_login).performClick();
    // A 3-digit code is refused in the app, so the login method stays PHONE from the step before.
    assertEquals("3 digits are refused", SessionManager.LoginMethod.PHONE, SessionManager.instance.loginMethod);
    // The texted code is the last four characters of the server's latest message to that number.
    String sms = server.lastMessage("0887654321"), texted = sms.substring(sms.length() - 4);
    // A wrong code is made by adding one modulo 10 000 and padding to four digits, so it always
    // differs from the real one; 9999 becomes 0000.
    code.setText(String.format("%04d", (Integer.parseInt(texted) + 1) % 10000));
    codeScreen.findViewById(R.id.btn_verify_login).performClick();
    waitFor("the server's refusal", () -> "Error: invalid reset password code or code expired".equals(ShadowToast.getTextOfLatestToast()));
    code.setText(texted);
    codeScreen.findViewById(R.id.btn_verify_login).performClick();
    Intent main = started(codeScreen, MainActivity.class);
    assertTrue(main.getBooleanExtra("from_login", false));
    // Phone login saves the number without its dashes as the username.
    assertEquals("0887654321", prefs.getString("username", ""));
    assertEquals("1001003", SessionManager.instance.getUserId());
  }

  @Test
  public void facebookLoginSendsTheSdksTokenAndOpensTheDashboard() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    LoginActivity login = start(LoginActivity.class, new Intent());
    LoginFragment page = (LoginFragment) login.mAdapter.getCurrentFragment();
    page.fake_fb_rl.performClick();
    // Cancelling the Facebook screen shows a toast and logs nobody in.
    shadowOf(login).receiveResult(started(login, FacebookActivity.class), Activity.RESULT_CANCELED, null);
    assertEquals("Facebook login was cancelled", ShadowToast.getTextOfLatestToast());
    // What a finished Facebook login leaves in the SDK.
    AccessToken.setCurrentAccessToken(new AccessToken("fb-token-bopha", FacebookSdk.getApplicationId(), "10200300",
        null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
    Profile.setCurrentProfile(new Profile("10200300", "Bopha", null, "Keo", "Bopha Keo", null));
    page.fake_fb_rl.performClick();
    // With a token and profile already in the SDK, the second click logs in and opens the
    // dashboard.
    Intent main = started(login, MainActivity.class);
    assertTrue(main.getBooleanExtra("from_login", false));
    assertEquals("1001004", SessionManager.instance.getUserId());
    // The Facebook user id is saved as the username, and facebook is saved as the login type.
    assertEquals("10200300", prefs.getString("username", ""));
    assertEquals("facebook", prefs.getString("LOGIN_TYPE", ""));
  }

  @Test
  public void resendTextsANewCodeThatLogsIn() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    LoginActivity login = start(LoginActivity.class, new Intent());
    LoginFragment page = (LoginFragment) login.mAdapter.getCurrentFragment();
    type(page.phone_field, "0887654321");
    page.btn_continue.performClick();
    VerifyCodeActivity codeScreen = start(VerifyCodeActivity.class, started(login, VerifyCodeActivity.class));
    final VerifyCodeFragment verify = (VerifyCodeFragment) codeScreen.getSupportFragmentManager().findFragmentByTag("fragment");
    // The key in use before the resend; a different key shows that the resend got its reply.
    final String first = verify.key;
    codeScreen.findViewById(R.id.btn_verify_code).performClick();
    waitFor("a new code", () -> !first.equals(verify.key));
    String sms = server.lastMessage("0887654321");
    // The code from the latest message is the one entered, and it logs in.
    verify.ed_verify_code.setText(sms.substring(sms.length() - 4));
    codeScreen.findViewById(R.id.btn_verify_login).performClick();
    started(codeScreen, MainActivity.class);
  }

  @Test
  public void theProfileAndPhotoRepliesOpenTheDashboardOnce() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    LoginActivity login = start(LoginActivity.class, new Intent());
    AccessToken.setCurrentAccessToken(new AccessToken("fb-token-bopha", FacebookSdk.getApplicationId(), "10200300",
        null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
    Profile.setCurrentProfile(new Profile("10200300", "Bopha", null, "Keo", "Bopha Keo", null));
    ((LoginFragment) login.mAdapter.getCurrentFragment()).fake_fb_rl.performClick();
    // Waits for both the profile reply and the photo reply, since either could open the dashboard.
    waitFor("both replies", () -> UserSessionCache.getUserProfile() != null && UserSessionCache.getPhoto() != null);
    // Runs whatever is still posted on the main looper, so a late second opening would be counted.
    shadowOf(Looper.getMainLooper()).idle();
    // Clears the SDK's current token and profile so they do not carry over into other tests.
    AccessToken.setCurrentAccessToken(null);
    Profile.setCurrentProfile(null);
    // Exactly one dashboard is opened for the two replies.
    assertEquals(1, opened(login, MainActivity.class));
  }

  @Test
  public void aLoginAskedForByAPaymentOnlyReturnsToIt() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    // The from_login extra set to payment marks a login that a payment asked for.
    final LoginActivity login = start(LoginActivity.class, new Intent().putExtra("from_login", "payment"));
    LoginUserPassFragment page = passwordPage(login);
    page.username_field.setText("sokha.chan");
    page.password_field.setText("sokha1234");
    page.btn_login.performClick();
    waitFor("the return", login::isFinishing);
    // The screen ends with RESULT_OK for its caller instead of opening the dashboard.
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    // Waits a full second for replies still on the way, so a dashboard or header they caused would
    // be seen below.
    final long end = System.currentTimeMillis() + 1000;
    waitFor("a moment for any further reply", () -> System.currentTimeMillis() > end);
    // No header info was fetched, so no dashboard session was loaded.
    assertNull(UserSessionCache.getHeaderInfo());
    assertEquals(0, opened(login, MainActivity.class));
  }

  @Test
  public void usernameLoginChecksTheFormThenLogsIn() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    final LoginActivity login = start(LoginActivity.class, new Intent());
    LoginUserPassFragment page = passwordPage(login);
    // Trimmed, the username is 5 characters, which is refused before anything is sent.
    page.username_field.setText(" sokha ");
    page.password_field.setText("sokha1234");
    page.btn_login.performClick();
    assertNull("5 characters of username are refused", SessionManager.instance.loginMethod);
    page.username_field.setText("sokha.chan");
    // sokha12 is 7 characters, which is refused.
    page.password_field.setText("sokha12");
    page.btn_login.performClick();
    assertNull("7 characters of password are refused", SessionManager.instance.loginMethod);
    page.username_field.setText("dara.kim");
    page.password_field.setText("dara54321");
    // Five wrong passwords in a row. Each one waits for a new toast, so each attempt has reached
    // the server before the next.
    for (int i = 0; i < 5; i++) {
      final int toasts = ShadowToast.shownToastCount();
      page.btn_login.performClick();
      waitFor("the server's refusal", () -> ShadowToast.shownToastCount() > toasts);
      assertEquals("Error: Incorrect username or password", ShadowToast.getTextOfLatestToast());
    }
    // The sixth attempt for the same user gets the block dialog instead of a toast.
    page.password_field.setText("dara12345");
    page.btn_login.performClick();
    waitFor("the block", () -> dialogText().startsWith("Login is temporarily blocked"));
    assertEquals("Login is temporarily blocked. Please try again in 15 minutes.", dialogText());
    ShadowDialog.getLatestDialog().dismiss();
    // A different user is not blocked and logs in.
    page.username_field.setText("sokha.chan");
    page.password_field.setText("sokha1234");
    page.btn_login.performClick();
    Intent main = started(login, MainActivity.class);
    assertTrue(main.getBooleanExtra("from_login", false));
    assertEquals("sokha.chan", prefs.getString("username", ""));
    assertEquals("1001001", SessionManager.instance.getUserId());
    // A non-empty token is saved, which a later launch's token login reads.
    assertTrue(prefs.getString("token", "").length() > 0);
  }

  @Test
  public void aCredentialCheckThatSentNothingLeavesTheNextLoginReal() throws Exception {
    SessionManager.setGcmToken(""); // no push token yet: the check sends nothing
    // Runs the credential check while no push token exists.
    SessionManager.getInstance(app).loginWithCredentials("sokha.chan", "sokha1234");
    // A push token is in place before the real login below.
    SessionManager.setGcmToken("push-token");
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null);
    // The launch login sets the user id, which shows it really ran after the earlier check.
    assertEquals("1001001", SessionManager.instance.getUserId());
  }

  @Test
  public void loginScreenAsksForThePhoneAndAccountPermissions() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    final LoginActivity login = start(LoginActivity.class, new Intent());
    LoginFragment page = (LoginFragment) login.mAdapter.getCurrentFragment();
    type(page.phone_field, "0887654321");
    page.btn_continue.performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
    // The login screen asks for its whole permission list in one request.
    assertEquals(LoginFragment.PHONE_BTN_REQUEST_CODE, asked.requestCode);
    // Compared as sets, because the order of the requested permissions is not fixed.
    assertEquals(new HashSet<>(Arrays.asList(page.perm_list)), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
    int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    for (String permission : page.perm_list)
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    // While the rationale can still be shown, a denial gives only a toast.
    login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

    for (String permission : page.perm_list)
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
    // Once the rationale is no longer shown, the permissions count as blocked and a dialog says
    // so.
    login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    assertEquals(login.getString(R.string.permission_blocked), dialogText());
    ShadowDialog.getLatestDialog().dismiss();

    // Granted on a device whose Google account was removed: the replayed click has no account to log in with.
    shadowOf(AccountManager.get(login)).removeAllAccounts();
    shadowOf(app).grantPermissions(page.perm_list);
    // A new int[2] is all zeros, which is PERMISSION_GRANTED for both. The replayed continue then
    // finds no Google account.
    login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
    assertEquals("Error: No google account on this device", ShadowToast.getTextOfLatestToast());

    shadowOf(AccountManager.get(login)).addAccount(new Account("user@example.com", "com.google"));
    // With an account added, the same grant goes on to the code screen.
    login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
    started(login, VerifyCodeActivity.class);
  }

  @Test
  public void languageChoiceRestartsTheLoginScreenInIt() throws Exception {
    final LoginActivity login = start(LoginActivity.class, new Intent());
    assertTrue(texts(login), texts(login).contains("\nLog in with Facebook\n"));
    ((LoginFragment) login.mAdapter.getCurrentFragment()).txt_language.performClick();
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    // Index 0 of the language list picks Khmer, which is saved as km.
    dialog.setSelectedIndex(0);
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    assertEquals("km", prefs.getString("language", ""));
    // Choosing a language finishes the login screen and starts it again, so its texts load in the
    // new locale.
    assertTrue(login.isFinishing());
    LoginActivity khmer = start(LoginActivity.class, started(login, LoginActivity.class));
    assertEquals("km", khmer.getResources().getConfiguration().getLocales().get(0).getLanguage());
    assertTrue(texts(khmer), texts(khmer).contains("\nចូលដោយប្រើ Facebook\n"));

    LoginFragment page = (LoginFragment) khmer.mAdapter.getCurrentFragment();
    page.btn_language.performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The popup's listener is called directly with the English item, as a tap on it would do.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_default_eng));
    assertEquals("en", prefs.getString("language", ""));
    LoginActivity english = start(LoginActivity.class, started(khmer, LoginActivity.class));
    assertEquals("en", english.getResources().getConfiguration().getLocales().get(0).getLanguage());
    assertTrue(texts(english), texts(english).contains("\nLog in with Facebook\n"));
  }

  @Test
  public void fingerprintStoresTheCredentialsThenLogsInWithThem() throws Exception {
    // Registers the in-memory provider under the AndroidKeyStore name, so the app's key generation
    // and key lookup work on the JVM.
    Security.addProvider(new DeviceKeyStore());
    // Gives the device a secure lock screen and, on the next line, one enrolled finger.
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setDefaultFingerprints(1);
    loggedIn("sokha.chan", "tok-sokha-0001");
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    SettingsFragment options = (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag("settings");
    // The checkbox is out of view; its listener runs as a tick on it would run it.
    options.enableFP.getOnPreferenceChangeListener().onPreferenceChange(options.enableFP, true);
    FingerprintAuthenticationDialogFragment dialog = fingerprintDialog(settings.get());
    dialog.username_field.setText("sokha.chan");
    dialog.password_field.setText("sokha1234");
    // The second button submits the credentials, and the dialog then waits for a finger.
    dialog.second_dialog_button.performClick();
    touchSensor(settings.get());
    String stored = prefs.getString(app.getString(R.string.key_encrypt_finger_object), "");
    assertTrue(stored.length() > 0);
    // The stored value is Base64, and once decoded it must not contain the password in plain text.
    assertFalse(new String(Base64.decode(stored, Base64.NO_WRAP)).contains("sokha1234"));
    settings.pause().stop().destroy();

    prefs.edit().putString("username", "").putString("token", "").apply(); // logged out
    final LoginActivity login = start(LoginActivity.class, new Intent());
    LoginFragment page = (LoginFragment) login.mAdapter.getCurrentFragment();
    // With fingerprint credentials stored, the login screen shows the fingerprint option.
    assertEquals(View.VISIBLE, page.rl_with_finger.getVisibility());
    page.rl_with_finger.performClick();
    touchSensor(login);
    started(login, MainActivity.class);
    assertEquals("sokha.chan", prefs.getString("username", ""));
    assertEquals("1001001", SessionManager.instance.getUserId());
  }

  @After
  public void removeDeviceKeyStore() {
    // Removes the provider by name so later tests do not find it; a new DeviceKeyStore also clears
    // the shared key map.
    Security.removeProvider("AndroidKeyStore");
  }

  private FingerprintAuthenticationDialogFragment fingerprintDialog(final Activity activity) throws Exception {
    // Also requires isResumed, so the dialog is listening before a touch is sent.
    waitFor("the fingerprint dialog", () -> activity.getFragmentManager().findFragmentByTag("fingerFragment") != null
        && activity.getFragmentManager().findFragmentByTag("fingerFragment").isResumed());
    return (FingerprintAuthenticationDialogFragment) activity.getFragmentManager().findFragmentByTag("fingerFragment");
  }

  /** A finger the sensor knows touches it while the dialog listens. */
  private void touchSensor(Activity activity) throws Exception {
    FingerprintAuthenticationDialogFragment dialog = fingerprintDialog(activity);
    // The dialog must be in the FINGERPRINT stage for the touch to count.
    assertEquals(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, dialog.stage);
    ((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class))).authenticationSucceeds();
    // The dialog removes itself once authentication succeeds.
    waitFor("the dialog to close", () -> !dialog.isAdded());
  }

  /** The device's key store, which the JVM lacks: keys made for an alias are kept in memory. */
  public static class DeviceKeyStore extends Provider {
    /**
     * Static, so Generator and Store share keys by alias. The map outlives each instance and is
     * cleared only when a new provider is built.
     */
    static final Map<String, Key> keys = new HashMap<>();

    public DeviceKeyStore() {
      // Named AndroidKeyStore, so lookups by that provider name find this one.
      super("AndroidKeyStore", 1.0, "the device's key store");
      keys.clear();
      // Maps the KeyStore and AES KeyGenerator services to the classes below by class name. The
      // security framework creates those classes by reflection, which is why they are public and
      // static.
      put("KeyStore.AndroidKeyStore", Store.class.getName());
      put("KeyGenerator.AES", Generator.class.getName());
    }

    public static class Generator extends KeyGeneratorSpi {
      String alias;
      @Override protected void engineInit(SecureRandom random) {}
      /**
       * Only this form of init records the alias that the new key is stored under.
       */
      @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
      @Override protected void engineInit(int keySize, SecureRandom random) {}
      /**
       * Makes a random 16-byte AES key and stores it under the alias, so Store can return the same
       * key when it is looked up later.
       */
      @Override protected SecretKey engineGenerateKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        SecretKey key = new SecretKeySpec(bytes, "AES");
        keys.put(alias, key);
        return key;
      }
    }

    public static class Store extends KeyStoreSpi {
      /**
       * Returns the key made for the alias, ignoring the password, or null if no key was made.
       */
      @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
      @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
      @Override public Certificate engineGetCertificate(String alias) { return null; }
      @Override public Date engineGetCreationDate(String alias) { return null; }
      /**
       * Key entries given as Key objects are kept in the shared map; the byte and certificate
       * forms below keep nothing.
       */
      @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
      @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
      @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
      @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
      @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
      @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
      @Override public int engineSize() { return keys.size(); }
      /**
       * Every entry in the map is a key, so whether the alias is present answers this call too.
       */
      @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
      @Override public boolean engineIsCertificateEntry(String alias) { return false; }
      @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
      /**
       * Nothing is written or read: the store exists only in the static map.
       */
      @Override public void engineStore(OutputStream stream, char[] password) {}
      @Override public void engineLoad(InputStream stream, char[] password) {}
    }
  }

  @Test
  public void backFromTheBackgroundTheChosenPageStaysResumed() throws Exception {
    // Takes the login screen into the background and back; afterwards the password page must still
    // have its web socket.
    final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().pause().stop().restart().resume().get();
    assertNotNull(passwordPage(login).webSocket);
  }

  /** Taps "Log in with username and password" on the first page and waits for its page. */
  private LoginUserPassFragment passwordPage(final LoginActivity login) throws Exception {
    ((LoginFragment) login.mAdapter.getCurrentFragment()).rl_login.performClick();
    // The adapter changes pages after the click, so the wait runs until the current fragment is
    // the password page.
    waitFor("the password page", () -> login.mAdapter.getCurrentFragment() instanceof LoginUserPassFragment);
    return (LoginUserPassFragment) login.mAdapter.getCurrentFragment();
  }

  /** The text of the dialog shown last, if it is still up. */
  private static String dialogText() {
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    // Returns empty when the latest dialog is not a MaterialDialog, is not showing, or has no
    // content view, so callers can compare strings without null checks.
    return d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
        ? ((MaterialDialog) d).getContentView().getText().toString() : "";
  }

  /** Runs the looper until the activity asks the host to open a screen of the given class. */
  private Intent started(final Activity from, final Class<?> type) throws Exception {
    // A one-element array lets the lambda pass back what it found.
    final Intent[] found = new Intent[1];
    waitFor(type.getSimpleName(), () -> {
      Intent next;
      // Drains every queued start and keeps the last one of the wanted class, so starts of other
      // screens in between do not hide it.
      while ((next = nextStarted(from)) != null)
        if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
      return found[0] != null;
    });
    return found[0];
  }

  /** How many screens of the given class the activity asked the host to open. */
  private static int opened(Activity from, Class<?> type) {
    int n = 0;
    // Drains the queue of started intents, so a second call counts only starts made after this
    // one.
    for (Intent next; (next = nextStarted(from)) != null; )
      if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) n++;
    return n;
  }

  /** Types the text one key at a time, as a keyboard would. */
  private static void type(EditText field, String text) {
    // Clears the field first so earlier input does not mix with the new text.
    field.setText("");
    for (char c : text.toCharArray()) field.append(String.valueOf(c));
  }
}
