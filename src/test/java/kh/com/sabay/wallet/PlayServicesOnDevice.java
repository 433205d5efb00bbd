package kh.com.sabay.wallet;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services, which Robolectric's host lacks: it reports them available, as
 * on a phone that has them.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesOnDevice {
  @Implementation
  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
