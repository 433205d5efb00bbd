/*
 * Robolectric tests for the settings screen, the dashboard, the login screen and answers to
 * another app, run against the base class's test server and shared preferences. Each test opens
 * screens through inherited helpers, acts through preference clicks, dialogs and buttons, then
 * checks stored preferences, server session counts, toasts and the intents that were started.
 * Asynchronous server work is awaited with polling waits, and dialogs are read back as the latest
 * one shown. At the bottom, startedIn drains the queue of started activities, and find walks a
 * view tree so that dialog WebViews can be reached.
 */
package kh.com.sabay.wallet.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.wallet.cache.UserSessionCache;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.AboutActivity;
import kh.com.sabay.wallet.activities.HelpActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.ProfileActivity;
import kh.com.sabay.wallet.activities.SettingsActivity;
import kh.com.sabay.wallet.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends JobsBase {
  /**
   * Package of the calling app in the third-app tests; it is also the prefix of the launcher
   * activity registered for it, so answers can be matched by package.
   */
  static final String CALLER = "com.example.gamehub";

  @Test
  public void theChosenLanguageIsKeptAndTheAppComesBackInIt() throws Exception {
    ActivityController<MainActivity> main = dashboard(new Intent());
    assertTrue(texts(main.get()), texts(main.get()).contains("\nOnline shop\n"));
    ActivityController<SettingsActivity> settings = settings(main);
    // Position 0 is the entry expected to store "km"; position 1 is later expected to show
    // "English".
    chooseLanguage(settings.get(), 0);
    assertEquals("km", prefs.getString("language", null));
    assertEquals("ខ្មែរ", screen(settings.get()).findPreference("language").getSummary());
    // The first settings screen is destroyed before reopening, so the second one builds its
    // summary from the stored value alone.
    settings.pause().stop().destroy();

    // Opening settings again neither shows nor stores the list's default in its place.
    ActivityController<SettingsActivity> reopened = open(SettingsActivity.class, new Intent());
    assertEquals("ខ្មែរ", screen(reopened.get()).findPreference("language").getSummary());
    reopened.pause().stop().destroy();
    assertEquals("km", prefs.getString("language", null));
    ActivityController<MainActivity> again = launcher(new Intent());
    // The locale is read from the new activity's own configuration, so this checks that the stored
    // language is applied at launch.
    assertEquals("km", again.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    // Newlines on both sides make the check match a whole text line rather than part of a longer
    // one.
    assertTrue(texts(again.get()), texts(again.get()).contains("\nហាងអនឡាញ\n"));

    ActivityController<SettingsActivity> back = settings(again);
    chooseLanguage(back.get(), 1);
    assertEquals("English", screen(back.get()).findPreference("language").getSummary());
    back.pause().stop().destroy();
    MainActivity english = launcher(new Intent()).get();
    assertTrue(texts(english), texts(english).contains("\nOnline shop\n"));
  }

  /** Taps Language, then the language at the position in its list. */
  static void chooseLanguage(Activity settings, int position) {
    click(settings, "language");
    // The language choice is shown as an alert dialog, so the item is clicked through its shadow.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    // Running the main looper lets the work posted by the click finish before the caller checks
    // preferences or summaries.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void versionAndOpenSourceLicences() throws Exception {
    SettingsActivity settings = open(SettingsActivity.class, new Intent()).get();
    assertEquals("Version 1.2.18", screen(settings).findPreference("version").getSummary());
    click(settings, "open_source");
    assertLicences(ShadowDialog.getLatestDialog());
  }

  @Test
  public void privacyPolicyOpensItsPageAndNeedsTheNetwork() throws Exception {
    SettingsActivity settings = open(SettingsActivity.class, new Intent()).get();
    // With no active network the privacy tap must stop at a toast.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    click(settings, "privacy");
    assertEquals("Error: No internet connection", ShadowToast.getTextOfLatestToast());
    // No dialog fragment is added under the fragment's tag when offline; later the same tag is
    // used to find the page.
    assertNull(settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG));

    shadowOf(connectivity).setActiveNetworkInfo(online);
    click(settings, "privacy");
    // The page is a framework DialogFragment, not a support one, so the framework fragment manager
    // is used.
    Dialog page = ((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG)).getDialog();
    assertTrue(page.isShowing());
    assertEquals("Privacy policy", shadowOf((AlertDialog) page).getTitle().toString());
    assertEquals("http://wallet-provider.example/privacy-policy/", shadowOf(webView(page)).getLastLoadedUrl());
    // Losing the network while the page is open must dismiss it.
    network(false);
    assertFalse(page.isShowing());
  }

  @Test
  public void profileOpensFromSettings() throws Exception {
    SettingsActivity settings = open(SettingsActivity.class, new Intent()).get();
    click(settings, "profile");
    Intent profile = nextStarted(settings);
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    // The profile intent carries "settings" as true, and settings closes behind it.
    assertTrue(profile.getBooleanExtra("settings", false));
    assertTrue(settings.isFinishing());
  }

  @Test
  public void logoutEndsTheSessionAndTheLoginScreenShows() throws Exception {
    ActivityController<MainActivity> main = dashboard(new Intent());
    // The server holds exactly one session for this user before logout.
    assertEquals(1, sessions(SOKHA));
    ActivityController<SettingsActivity> settings = settings(main);
    click(settings.get(), "logout");
    assertTrue(settings.get().isFinishing());
    // The session ends on the server asynchronously, so the test polls instead of asserting at
    // once.
    waitFor("the session to end", () -> sessions(SOKHA) == 0);
    // The stored values are emptied, not removed: the null default would fail these checks.
    assertEquals("", prefs.getString("token", null));
    assertEquals("", prefs.getString("username", null));
    assertEquals("", prefs.getString("device_token", null));

    settings.pause().stop().destroy();
    // Coming back to the dashboard after logout must send the user to the login screen.
    main.restart().resume();
    assertEquals(LoginActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
  }

  @Test
  public void otherDevicesAreLoggedOutWithTheSecurityPassword() throws Exception {
    ActivityController<MainActivity> main = dashboard(new Intent());
    // A second login from another client raises the user's server session count to two.
    OtherDevice tablet = new OtherDevice(server.port(), "sokha.chan", "sokha1234");
    ActivityController<SettingsActivity> settings = settings(main);
    click(settings.get(), "logout_other_devices");
    final MaterialDialog security = (MaterialDialog) ShadowDialog.getLatestDialog();
    typePassword(security, "short");
    // Five characters fall below the 8 to 55 range, so the client refuses locally before any
    // request.
    assertEquals("The password needs 8 to 55 characters", ShadowToast.getTextOfLatestToast());
    click(settings.get(), "logout_other_devices");
    // The second tap is needed before the next try, and typing continues into the first dialog
    // object, so this relies on that same dialog showing again.
    typePassword(security, "wrong-password");
    waitFor("the refusal", () -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()));
    // A wrong password leaves the dialog open and both sessions alive.
    assertTrue(security.isShowing());
    assertEquals(2, sessions(SOKHA));

    typePassword(security, "secure1234");
    // The confirmation counts as shown only when the latest dialog is a new one and is showing.
    waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != security && ShadowDialog.getLatestDialog().isShowing());
    MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals("Log out your account on all other devices?", confirm.getContentView().getText().toString());
    confirm.getActionButton(DialogAction.POSITIVE).performClick();
    waitFor("the other devices' logout", () -> "Other devices were logged out".equals(ShadowToast.getTextOfLatestToast()));
    // The other client must receive a "logout_other_session" frame, and the server count drops
    // back to one.
    assertNotNull(tablet.next("logout_other_session"));
    assertEquals(1, sessions(SOKHA));
    // Unlike a full logout, this flow keeps settings open.
    assertFalse(settings.get().isFinishing());
  }

  @Test
  public void aFirstSecurityPasswordMustBeTypedTwiceAndFitTheLength() throws Exception {
    // This user has no security password yet, so the same tap opens a set-password dialog with two
    // fields.
    loggedIn("dara.kim", "tok-dara-0002");
    SettingsActivity settings = settings(launcher(new Intent())).get();
    // Each pair of tries lines up with the answer at the same index: different values, then two
    // short equal values, then two valid equal values.
    String[][] tries = {{"dara-secure1", "dara-secure2"}, {"short", "short"}, {"dara-secure1", "dara-secure1"}};
    String[] answers = {"The passwords do not match", "The password needs 8 to 55 characters", "New security password saved"};
    for (int i = 0; i < tries.length; i++) {
      click(settings, "logout_other_devices");
      MaterialDialog set = (MaterialDialog) ShadowDialog.getLatestDialog();
      ((EditText) set.getCustomView().findViewById(R.id.password_field).findViewById(R.id.txt_password)).setText(tries[i][0]);
      ((EditText) set.getCustomView().findViewById(R.id.password_confirm_field).findViewById(R.id.txt_password)).setText(tries[i][1]);
      set.getActionButton(DialogAction.POSITIVE).performClick();
      String answer = answers[i];
      // The answer is copied into a local that the lambda can capture; the loop index itself
      // cannot be captured.
      waitFor(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }
    // Only the third, matching try reaches the server, and the user with id 1001002 ends up
    // holding that password.
    assertEquals("dara-secure1", server.user(1001002).security_password);
  }

  @Test
  public void aCallingAppGetsTheSessionTokenOnlyWhenTheUserAccepts() throws Exception {
    ComponentName home = new ComponentName(CALLER, CALLER + ".Home");
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    // The package manager must know a launchable MAIN/LAUNCHER activity for the caller, or no
    // intent can be built to answer it.
    packages.addActivityIfNotPresent(home);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(home, launcher);
    // The three extras mark the launch as coming from another app and name its package and display
    // name.
    Intent call = new Intent().putExtra("from third app", true).putExtra("package", CALLER).putExtra("application_name", "Game Hub");

    // Logged out, the login screen comes first and sends the caller back without a token.
    Intent login = nextStarted(open(MainActivity.class, call).get());
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    open(LoginActivity.class, login);
    Intent back = startedIn(CALLER);
    assertTrue(back.getBooleanExtra("fromLogin", false));
    // The login screen answers the caller with "fromLogin" set and no token.
    assertFalse(back.hasExtra("token"));

    // Only the app that the system names as the caller (it asked for a result) gets the token.
    final MainActivity unnamed = dashboard(call).get();
    waitFor("the question", () -> unnamed.findViewById(R.id.btn_sdk_accept) != null);
    unnamed.findViewById(R.id.btn_sdk_accept).performClick();
    // With no calling package set by the system, accepting starts nothing in the caller, though
    // the dashboard still finishes.
    assertNull(startedIn(CALLER));
    assertTrue(unnamed.isFinishing());

    final MainActivity asked = dashboard(call).get();
    // The calling package is what the system reports for a started-for-result call; only with it
    // set does accepting pass the token on.
    shadowOf(asked).setCallingPackage(CALLER);
    waitFor("the question", () -> texts(asked).contains("Game Hub wants to use your wallet account. Do you allow it?"));
    asked.findViewById(R.id.btn_sdk_accept).performClick();
    assertEquals("tok-sokha-0001", startedIn(CALLER).getStringExtra("token"));
    assertTrue(asked.isFinishing());

    final MainActivity refused = dashboard(call).get();
    waitFor("the question", () -> refused.findViewById(R.id.btn_sdk_cancal) != null);
    refused.findViewById(R.id.btn_sdk_cancal).performClick();
    // A refusal answers the caller with "cancel" as the token, even though this activity has no
    // calling package set.
    assertEquals("cancel", startedIn(CALLER).getStringExtra("token"));
  }

  @Test
  public void aCallingAppNotInstalledOrNotNamedIsNotStartedAndTheLoginScreenCloses() throws Exception {
    // CALLER is not registered with the package manager in this test, and null names no package,
    // so neither can be launched.
    for (String caller : new String[] {CALLER, null}) {
      Intent login = nextStarted(open(MainActivity.class, new Intent().putExtra("from third app", true).putExtra("package", caller)).get());
      LoginActivity screen = open(LoginActivity.class, login).get();
      assertTrue(screen.isFinishing());
      // Every queued start is drained; none may be an answer carrying "fromLogin".
      for (Intent next; (next = nextStarted(screen)) != null; ) assertFalse(next.toString(), next.hasExtra("fromLogin"));
    }
  }

  @Test
  public void aCallerWithoutALaunchableScreenIsAnsweredWithoutACrash() throws Exception {
    Intent call = new Intent().putExtra("from third app", true).putExtra("package", CALLER).putExtra("application_name", "Game Hub");
    final MainActivity asked = dashboard(call).get();
    shadowOf(asked).setCallingPackage(CALLER);
    waitFor("the question", () -> asked.findViewById(R.id.btn_sdk_accept) != null);
    asked.findViewById(R.id.btn_sdk_accept).performClick();
    assertTrue(asked.isFinishing());

    final MainActivity refused = dashboard(call).get();
    waitFor("the question", () -> refused.findViewById(R.id.btn_sdk_cancal) != null);
    refused.findViewById(R.id.btn_sdk_cancal).performClick();
    assertTrue(refused.isFinishing());
    assertNull(startedIn(CALLER));
  }

  @Test
  public void aLanguageChangeLeavesNoFingerprintReceiverBehind() throws Exception {
    ActivityController<SettingsActivity> settings = open(SettingsActivity.class, new Intent());
    chooseLanguage(settings.get(), 0);
    settings.pause().stop().destroy();
    // LocalBroadcastManager.sendBroadcast returns false when no registered receiver matches, so
    // this proves the settings screen left none behind.
    assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent("kh.com.sabay.wallet.fragments.fingerprint.FingerprintAuthenticationDialogFragment").putExtra("dialogFP", true)));
  }

  @Test
  public void aSecurityPasswordJustSetIsThenAskedForToLogIn() throws Exception {
    loggedIn("dara.kim", "tok-dara-0002");
    SettingsActivity settings = settings(launcher(new Intent())).get();
    click(settings, "logout_other_devices");
    MaterialDialog set = (MaterialDialog) ShadowDialog.getLatestDialog();
    ((EditText) set.getCustomView().findViewById(R.id.password_confirm_field).findViewById(R.id.txt_password)).setText("dara-secure1");
    typePassword(set, "dara-secure1");
    final SettingsFragment options = (SettingsFragment) screen(settings);
    // The wait needs both the cached header flag and the fragment's flow flag, so the next tap
    // reaches the login-password path instead of the set-password one.
    waitFor("the flow to end", () -> UserSessionCache.getHeaderInfo().secondary_password_set && !options.isLogoutOtherDevice);
    click(settings, "logout_other_devices");
    final MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
    typePassword(login, "dara-secure1");
    // Having just been set, the password now opens the same confirmation as an existing one.
    waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Log out your account on all other devices?",
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
  }

  @Test
  public void helpOpensFromTheDashboard() throws Exception {
    MainActivity main = dashboard(new Intent()).get();
    // The help card on the dashboard starts the help screen, whose text is then checked once it is
    // opened.
    main.findViewById(R.id.card_help).performClick();
    Intent help = nextStarted(main);
    assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
    assertTrue(texts(open(HelpActivity.class, help).get()).contains("Pay: show a one-time number to the merchant."));
  }

  @Test
  public void aboutShowsTheVersionAndTheLicences() throws Exception {
    AboutActivity about = open(AboutActivity.class, new Intent()).get();
    assertTrue(texts(about).contains("Version 1.2.18"));
    // The open-source text view opens the same licences dialog that settings shows.
    about.findViewById(R.id.txt_opensource).performClick();
    assertLicences(ShadowDialog.getLatestDialog());
  }

  /** The next screen started for the package, skipping the app's own. */
  Intent startedIn(String packageName) {
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      // Intents without a component, such as ones resolved only by action, are skipped because
      // there is no package to compare.
      if (next.getComponent() != null && packageName.equals(next.getComponent().getPackageName())) return next;
    }
    return null;
  }

  static void assertLicences(Dialog dialog) {
    assertTrue(dialog.isShowing());
    // The licences page is loaded as data with a base URL, so the last data passed that way is
    // read rather than a URL.
    String page = shadowOf(webView(dialog)).getLastLoadDataWithBaseURL().data;
    // The page itself is the failure message, which shows what was loaded when either name is
    // missing.
    assertTrue(page, page.contains("Secure-preferences") && page.contains("Apache License"));
  }

  static WebView webView(Dialog dialog) {
    // The decor view holds the whole dialog window, so a WebView anywhere in the layout is found.
    return find(dialog.getWindow().getDecorView(), WebView.class);
  }

  /**
   * Depth-first search in child order that may return the root itself; the first match wins, and
   * null means no view of the type.
   */
  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
