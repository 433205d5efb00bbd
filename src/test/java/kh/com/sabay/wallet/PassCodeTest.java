/*
 * Starts BaseApp three times over one host context, so every start reads and writes the same
 * "data.xml". Only the device id given to the shadow telephony manager changes between starts. A
 * value written on the first start must come back on the second and be unreadable once the device
 * id differs.
 */
package kh.com.sabay.wallet;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * With READ_PHONE_STATE granted the app keeps its preferences in "data.xml", keyed by the native
 * passcode of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {

  @Test
  public void aSecondStartOnTheSameDeviceReadsTheStoreBack() {
    Application host = RuntimeEnvironment.getApplication();
    shadowOf(host).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE));
    phone.setDeviceId("356938035643809");

    startApp(host).getPrefs().edit().putString("username", "sokha.chan").commit();
    String stored = host.getSharedPreferences("data.xml", Context.MODE_PRIVATE).getAll().toString();
    // The raw file must hold something, yet not the username in plain text, so values are kept in
    // some transformed form.
    assertFalse(stored, stored.equals("{}") || stored.contains("sokha.chan"));

    assertEquals("sokha.chan", startApp(host).getPrefs().getString("username", null));

    // A different device id gives a different key, so the same file yields no username.
    phone.setDeviceId("490154203237518");
    assertNull(startApp(host).getPrefs().getString("username", null));
  }

  /** Starts the app afresh, as the system does, on the device of the given context. */
  private static BaseApp startApp(Application host) {
    BaseApp app = new BaseApp();
    app.attachBaseContext(host.getBaseContext());
    app.onCreate();
    return app;
  }
}
