package kh.com.sabay.wallet.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.SettingsActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the settings and background jobs' tests share: the logged-in dashboard, settings, the network. */
abstract class JobsBase extends WalletTestBase {
  static final long SOKHA = 1001001;

  ConnectivityManager connectivity;
  NetworkInfo online;

  @Before
  public void deviceAccountAndNetwork() {
    addGoogleAccount(app);
    connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    online = connectivity.getActiveNetworkInfo();
  }

  /** Opens a screen as the phone would, kept as a controller to take it through its lifecycle. */
  static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
    addGoogleAccount(screen.get());
    return screen.start().postCreate(null).resume().visible();
  }

  /** The launcher of a logged-in user, once it shows its first fragment. */
  ActivityController<MainActivity> dashboard(Intent intent) throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    return launcher(intent);
  }

  /** The launcher, once it shows its first fragment. */
  ActivityController<MainActivity> launcher(Intent intent) throws Exception {
    final ActivityController<MainActivity> main = open(MainActivity.class, intent);
    waitFor("the dashboard", () -> main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    return main;
  }

  /** Settings, opened from the dashboard's card. */
  ActivityController<SettingsActivity> settings(ActivityController<MainActivity> main) {
    main.get().findViewById(R.id.card_setting).performClick();
    Intent intent = nextStarted(main.get());
    main.pause().stop();
    return open(SettingsActivity.class, intent);
  }

  static PreferenceFragment screen(Activity settings) {
    return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");
  }

  /** Taps the settings entry with the key. */
  static void click(Activity settings, String key) {
    PreferenceScreen screen = screen(settings).getPreferenceScreen();
    ListAdapter entries = screen.getRootAdapter();
    for (int i = 0; i < entries.getCount(); i++) {
      if (key.equals(((Preference) entries.getItem(i)).getKey())) {
        screen.onItemClick(null, null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    fail("no entry " + key);
  }

  /** Types the security password into its dialog and taps the dialog's button. */
  static void typePassword(MaterialDialog dialog, String password) {
    ((EditText) dialog.getCustomView().findViewById(R.id.txt_password)).setText(password);
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
  }

  /** How many sessions the server has logged in for the user (each gets an empty notice). */
  int sessions(long user) {
    return server.push(user, "{\"general_notify\":{\"class\":\"info\",\"text\":\"\"}}");
  }

  /** The phone loses or regains its network, and the system says so. */
  void network(boolean on) {
    shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
