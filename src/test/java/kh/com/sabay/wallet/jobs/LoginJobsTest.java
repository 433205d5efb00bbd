package kh.com.sabay.wallet.jobs;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.VerifyCodeActivity;
import kh.com.sabay.wallet.fragments.LoginFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends WalletTestBase {

  @Test
  public void tokenLoginAtLaunchShowsTheDashboard() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null
        && UserSessionCache.getUserProfile() != null);
    waitFor("balances", () -> texts(main).contains("5 000"));
    assertTrue(texts(main), texts(main).contains("Sokha Chan"));
  }

  @Test
  public void aRefusedTokenIsRetriedOnceThenLogoutIsOffered() throws Exception {
    loggedIn("sokha.chan", "tok-revoked");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the log-out offer", () -> main.snackbar.isShown());
    assertTrue(main.retried);
    TextView bar = main.snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
    assertEquals("failed to login", bar.getText().toString());
    main.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
    started(main, LoginActivity.class);
    assertEquals("", prefs.getString("username", "x"));
  }

  @Test
  public void retryAfterAFailedLoadLogsInAgain() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    server.failNext("get_header_info");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the retry icon", () -> main.img_warning.getVisibility() == View.VISIBLE);
    assertNull(main.getSupportFragmentManager().findFragmentByTag("main"));
    main.btn_retry.performClick();
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null);
    assertEquals(View.GONE, main.img_warning.getVisibility());
  }

  @Test
  public void phoneLoginWithTheTextedCodeOpensTheDashboard() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    LoginActivity login = start(LoginActivity.class, new Intent());
    LoginFragment page = (LoginFragment) login.mAdapter.getCurrentFragment();
    type(page.phone_field, "0887654321");
    assertEquals("088-765-4321", page.phone_field.getText().toString());
    page.btn_continue.performClick();
    Intent verify = started(login, VerifyCodeActivity.class);
    assertEquals("088-765-4321", verify.getStringExtra("phone"));
    assertTrue(login.isFinishing());

    VerifyCodeActivity codeScreen = start(VerifyCodeActivity.class, verify);
    EditText code = codeScreen.findViewById(R.id.ed_verify_code);
    String sms = server.lastMessage("0887654321");
    code.setText(sms.substring(sms.length() - 4));
    codeScreen.findViewById(R.id.btn_verify_login).performClick();
    Intent main = started(codeScreen, MainActivity.class);
    assertTrue(main.getBooleanExtra("from_login", false));
    assertEquals("0887654321", prefs.getString("username", ""));
    assertEquals("1001003", SessionManager.getInstance(codeScreen).getUserId());
  }

  /** Runs the looper until the activity asks the host to open a screen of the given class. */
  private Intent started(final android.app.Activity from, final Class<?> type) throws Exception {
    final Intent[] found = new Intent[1];
    waitFor(type.getSimpleName(), () -> {
      Intent next;
      while ((next = nextStarted(from)) != null)
        if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
      return found[0] != null;
    });
    return found[0];
  }

  /** Types the text one key at a time, as a keyboard would. */
  private static void type(EditText field, String text) {
    field.setText("");
    for (char c : text.toCharArray()) field.append(String.valueOf(c));
  }
}
