/*
 * Drives the forgot password, password reset and phone sign-up screens against the wallet server
 * replacement, as a user would, by clicking views and typing into them. Each test starts real
 * activities through start(), then runs the main looper until a toast, dialog, shown view or
 * next-started intent reports the outcome. The server's own records (users, sent messages,
 * failures queued by failNext) confirm what reached it. Sign-up tests reach CreateAccountFragment
 * through the session's listener rather than through the pager. The private helpers wrap view
 * lookups, toasts and taking the digits out of messages.
 */
package kh.com.sabay.wallet.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.ForgetPasswordActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.MainForgetPasswordActivity;
import kh.com.sabay.wallet.fragments.CreateAccountFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import walletserver.WalletData.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A8 forgot password, A9 password reset, A10 account creation by phone. */
public class AccountJobsTest extends WalletTestBase {

  @Test
  public void forgotPasswordLinkFindsTheAccountAndOpensItsReset() throws Exception {
    LoginActivity login = start(LoginActivity.class, new Intent());
    click(login, R.id.rl_login);
    // The login button turns the pager to page 1 before the forgot password link is clicked.
    assertEquals(1, login.mViewPager.getCurrentItem());
    while (nextStarted(login) != null) ; // the Google sign-in asked for at start
    click(login, R.id.txt_forgot_password);
    Intent forgot = nextStarted(login);
    assertEquals(ForgetPasswordActivity.class.getName(), forgot.getComponent().getClassName());

    // The extras must tell the reset screen how the account was found, which account it is, and
    // the type the lookup returned.
    Intent reset = lookUp(start(ForgetPasswordActivity.class, forgot), "sokha.chan");
    assertEquals(MainForgetPasswordActivity.class.getName(), reset.getComponent().getClassName());
    assertEquals("username", reset.getStringExtra("reset_by"));
    assertEquals("sokha.chan", reset.getStringExtra("user_id"));
    assertEquals("BOTH", reset.getStringExtra("type"));
  }

  @Test
  public void forgotPasswordRefusesEmptyAndUnknownInputAndExplainsAnAccountWithoutMethods() throws Exception {
    final ForgetPasswordActivity screen = start(ForgetPasswordActivity.class, new Intent());
    // With the field empty the Go button must send nothing, so the session never opens a socket.
    click(screen, R.id.btn_go);
    idle();
    assertNull("nothing sent", SessionManager.instance.socket);

    type(screen, R.id.user_id_field, "nobody.here");
    click(screen, R.id.btn_go);
    waitFor("the no-account notice", () -> "No account found for nobody.here".equals(toast()));

    // Switching to lookup by user id clears what was typed for the username lookup.
    click(screen, R.id.rd_user_id);
    assertEquals("", text(screen, R.id.user_id_field));
    type(screen, R.id.user_id_field, "1001002");
    click(screen, R.id.btn_go);
    // This user id is found but has no reset method, so the screen explains with a dialog and
    // opens no reset screen.
    waitFor("the no-method dialog", () -> ShadowDialog.getLatestDialog() != null);
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.forgot_password_info), dialog.getContentView().getText().toString());
    assertNull(nextStarted(screen));
  }

  @Test
  public void resetByEmailCodeSavesTheNewPasswordForTheNextLogin() throws Exception {
    final ForgetPasswordActivity forgot = start(ForgetPasswordActivity.class, new Intent());
    final MainForgetPasswordActivity reset = start(MainForgetPasswordActivity.class, lookUp(forgot, "sokha.chan"));
    assertTrue(texts(reset), texts(reset).contains("sokha.chan"));

    // The code goes to the account's e-mail; the test reads it from the server's outbox and keeps
    // only its digits through code().
    click(reset, R.id.btn_send_code);
    waitFor("the e-mail", () -> server.lastMessage("sokha@example.com") != null);
    waitFor("the e-mail notice", () -> "A verification email was sent to sokha@example.com".equals(toast()));
    type(reset, R.id.check_field, code(server.lastMessage("sokha@example.com")));
    click(reset, R.id.btn_check);
    waitFor("the new password field", () -> reset.findViewById(R.id.new_password_field).isShown());

    type(reset, R.id.new_password_field, "fresh-pass-42");
    click(reset, R.id.btn_reset);
    // A saved password closes both the reset screen and the forgot screen that opened it.
    waitFor("both screens closed", () -> reset.isFinishing() && forgot.isFinishing());
    assertEquals("New password saved", toast());
    // The server's record for the account must now carry the new password.
    assertEquals("fresh-pass-42", server.user(1001001).password);

    // Setting the credentials starts a login; a stored username and a non-empty token show the new
    // password was accepted.
    SessionManager.getInstance(forgot).setCredentials("sokha.chan", "fresh-pass-42");
    waitFor("a login with it", () -> "sokha.chan".equals(prefs.getString("username", "")));
    assertFalse(prefs.getString("token", "").isEmpty());
  }

  @Test
  public void resetRefusesWrongProofsAndAPasswordEqualToTheSecurityOne() throws Exception {
    final MainForgetPasswordActivity reset = start(MainForgetPasswordActivity.class,
        lookUp(start(ForgetPasswordActivity.class, new Intent()), "sokha.chan"));
    // A code that was never sent must be refused.
    type(reset, R.id.check_field, "000000");
    click(reset, R.id.btn_check);
    waitFor("the bad code notice", () -> "The code is invalid or has expired".equals(toast()));

    // The security password is typed rather than mailed, so choosing it hides the send code
    // button.
    click(reset, R.id.rd_security);
    assertFalse(reset.findViewById(R.id.btn_send_code).isShown());
    type(reset, R.id.check_field, "wrong-secret");
    click(reset, R.id.btn_check);
    waitFor("the wrong password notice", () -> "Incorrect password".equals(toast()));
    type(reset, R.id.check_field, "secure1234");
    click(reset, R.id.btn_check);
    waitFor("the new password field", () -> reset.findViewById(R.id.new_password_field).isShown());

    // The new password may not equal the security password: the screen stays open and the server
    // keeps the old one.
    type(reset, R.id.new_password_field, "secure1234");
    click(reset, R.id.btn_reset);
    waitFor("the refusal", () -> reset.getString(R.string.security_password_reject).equals(toast()));
    assertFalse(reset.isFinishing());
    assertEquals("sokha1234", server.user(1001001).password);
  }

  @Test
  public void newPhoneNumberSignsUpWithTheSixDigitCodeAndLogsIn() throws Exception {
    final LoginActivity login = start(LoginActivity.class, new Intent());
    final CreateAccountFragment page = createAccountPage(login);
    // Writes a 40 by 40 PNG that the result intent below points to.
    File photo = new File(login.getCacheDir(), "cropped");
    try (OutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The crop screen returns the picture to the activity, which hands it to its page.
    login.onActivityResult(6709, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
    assertTrue(page.profile_picture_holder.isShown());
    page.username_field.setText("0961234567");
    page.btn_create_account.performClick();
    // Pressing create sends the number; the code form appearing shows the server accepted it, and
    // its text must name the number.
    waitFor("the code form", () -> page.register_code_input_container.isShown());
    assertTrue(page.txt_phone_verify_desc.getText().toString().contains("0961234567"));

    // The server's last message to the number carries the code; code() strips all but digits,
    // which must leave six.
    String sms = server.lastMessage("0961234567");
    assertEquals(6, code(sms).length());
    page.code_input_field.setText(code(sms));
    page.getView().findViewById(R.id.btn_submit).performClick();
    // Peeking waits without taking the intent off the queue, so nextStarted can then return it.
    waitFor("the dashboard", () -> shadowOf(login).peekNextStartedActivity() != null);
    Intent main = nextStarted(login);
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(main.getBooleanExtra("from_login", false));
    assertTrue(login.isFinishing());

    // The new user's id comes from the session; the server record must hold the phone number and a
    // photo equal to page.bitmap64 without its whitespace.
    User user = server.user(Long.parseLong(SessionManager.instance.getUserId()));
    assertEquals("0961234567", user.phone);
    assertEquals(page.bitmap64.replaceAll("\\s", ""), user.photo);
    assertEquals("0961234567", prefs.getString("username", ""));
    assertFalse(prefs.getString("token", "").isEmpty());
  }

  @Test
  public void signUpRefusesShortNumbersKnownNumbersAndWrongCodes() throws Exception {
    final LoginActivity login = start(LoginActivity.class, new Intent());
    final CreateAccountFragment page = createAccountPage(login);
    // A five-digit number is refused on the device: nothing reaches the server and the field stays
    // editable.
    page.username_field.setText("09612");
    page.btn_create_account.performClick();
    idle();
    assertNull("nothing sent", SessionManager.instance.socket);
    assertTrue(page.username_field.isEnabled());

    // This number already belongs to an account, so the server refuses it and the code form stays
    // hidden.
    page.username_field.setText("012345678");
    page.btn_create_account.performClick();
    waitFor("the refusal", () -> "Error: phone already in use by other".equals(toast()));
    assertFalse(page.register_code_input_container.isShown());
  }

  @Test
  public void theSignUpCodeCanBeAskedForAgain() throws Exception {
    final LoginActivity login = start(LoginActivity.class, new Intent());
    final CreateAccountFragment page = createAccountPage(login);
    // The server fails the next register_new_account_by_phone request, so the first press ends in
    // its error toast.
    server.failNext("register_new_account_by_phone");
    page.username_field.setText("0961234567");
    page.btn_create_account.performClick();
    waitFor("the failure", () -> "Error: not saved".equals(toast()));
    // Pressing again after the failure, with verify_field filled, must get through to the code
    // form.
    page.verify_field.setText("1234");
    page.btn_create_account.performClick();
    waitFor("the code form", () -> page.register_code_input_container.isShown());

    // A retry must replace page.key, which is how a new code is detected.
    final String first = page.key;
    page.getView().findViewById(R.id.btn_retry).performClick();
    waitFor("a new code", () -> !first.equals(page.key));
  }

  @Test
  public void thePictureButtonAsksForTheCameraWhenOnlyStorageIsAllowed() throws Exception {
    LoginActivity login = start(LoginActivity.class, new Intent());
    CreateAccountFragment page = createAccountPage(login);
    // With only storage granted, the picture button must ask for CAMERA among the permissions it
    // requests.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    page.btn_take_picture.performClick();
    assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
  }

  // ---- helpers ----

  /** Swipes the login pages over to the account creation page. */
  private CreateAccountFragment createAccountPage(LoginActivity login) throws Exception {
    while (nextStarted(login) != null) ; // the Google sign-in asked for at start
    // The fragment is taken from the session's listener once it has registered there, not from the
    // pager.
    login.mViewPager.setCurrentItem(2);
    waitFor("the account creation page", () -> SessionManager.instance.listener instanceof CreateAccountFragment);
    return (CreateAccountFragment) SessionManager.instance.listener;
  }

  /** Looks the account up on the forgot password screen; returns the screen it opens. */
  private Intent lookUp(final ForgetPasswordActivity screen, String text) throws Exception {
    type(screen, R.id.user_id_field, text);
    click(screen, R.id.btn_go);
    // Peeking keeps the intent queued so nextStarted below can return it.
    waitFor("the reset screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
    return nextStarted(screen);
  }

  private void idle() throws Exception {
    // Runs the looper for half a second with nothing to wait on, giving a stray request time to go
    // out before a test asserts none did.
    final long end = System.currentTimeMillis() + 500;
    waitFor("a moment", () -> System.currentTimeMillis() > end);
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  private static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** The code in a text message. */
  private static String code(String message) {
    // Keeps only the digits, so "Your code is 123456" yields "123456".
    return message.replaceAll("\\D", "");
  }
}
