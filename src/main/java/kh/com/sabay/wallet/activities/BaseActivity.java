/*
 * Base for top-level screens: it applies the saved locale, inflates the subclass layout, and wires
 * the optional toolbar, progress wheel and no-internet overlay. Connectivity arrives as local
 * NETWORK broadcasts with a boolean network_status extra. These are received only between onStart
 * and onStop and passed to the onRetryData and onNoInternet hooks. onStart also sends a Google
 * Analytics screen view with app name and version dimensions, and asks the server's version
 * endpoint whether to prompt for an update. onResume syncs the overlay with current connectivity,
 * and onDestroy marks the session manager ready.
 */
package kh.com.sabay.wallet.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;

import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pnikosis.materialishprogress.ProgressWheel;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.alertMsg.UpdateAndAskForRate;
import kh.com.sabay.wallet.models.requireUpdate.RequireUpdateItem;

import app.wallet.session.SessionManager;
import app.util.LocaleHelper;
import app.util.NetworkChecker;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * Set true when a broadcast reports the network up and false when it reports it down.
   */
  public boolean afterNoInternet = false;

  public Toolbar toolbar;
  public ProgressWheel progressWheel;
  public View overlay;

  public UpdateAndAskForRate updateApp;

  @Override
  public void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.applyLocale(newBase));
  }

  /**
   * Called once from onCreate. The layout may include toolbar, progressWheel and overlay views,
   * and each one that is missing leaves its field null.
   */
  public abstract int getLayoutResource();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutResource());

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The progress wheel is looked up only when a toolbar exists, so without one
    // setProgressWheelVisibility does nothing.
    if (toolbar != null) {
      setToolbarShadow(getResources().getDimension(R.dimen.toolbar_elevation));

      setSupportActionBar(toolbar);
      progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
    }

    overlay = findViewById(R.id.overlay);
  }

  public View getToolbarView() {
    return toolbar;
  }

  public void setProgressWheelVisibility(boolean show) {
    if (progressWheel != null) {
      progressWheel.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  public void setToolbarShadow(float elevation) {
    ViewCompat.setElevation(toolbar, elevation);
  }

  public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Bundle.getBoolean returns false when the key is absent, so a NETWORK broadcast whose
      // extras lack network_status is handled as offline.
      boolean networkStatus = intent.getExtras().getBoolean("network_status");
      // When online, only the flag and the retry hook change; the overlay is removed through
      // hideOverlay.
      if (networkStatus) {
        afterNoInternet = true;
        onRetryData();
      } else {
        afterNoInternet = false;
        showOverlay(true);
        onNoInternet();
      }
    }
  };

  /**
   * Showing hides the keyboard, sets the message and puts the banner back at its resting offset.
   * Hiding slides the banner down 100 pixels over 500 ms and makes the overlay GONE only when the
   * slide ends, so the banner stays visible while it moves.
   */
  private void showOverlay(boolean show) {
    if (overlay != null) {
      TextView errorView = (TextView) overlay.findViewById(R.id.no_internet_banner);
      if (errorView != null) {
        if (show) {
          hideKeyboard();
          errorView.setText(R.string.no_internet_connection);
          overlay.setVisibility(View.VISIBLE);
          errorView.setTranslationY(0);
        } else {
          errorView.animate().translationY(100).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
              overlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
          });
        }
      } else {
        if (show) {
          overlay.setVisibility(View.GONE);
        }
      }
    }
  }

  public void onNoInternet() {
  }

  public void onRetryData() {

  }

  /**
   * Runs the hide animation only when the overlay is visible, so a hidden overlay is not animated
   * again.
   */
  public void hideOverlay() {
    if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
      showOverlay(false);
    }
  }

  /**
   * With a focused view, the keyboard is closed through that view's window token; without one, the
   * window's soft input mode is set to always hidden instead.
   */
  private void hideKeyboard() {
    if (getCurrentFocus() != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } else if (getWindow() != null) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Shows the overlay when NetworkChecker finds no connection, and otherwise runs the hide
    // slide, which ends with the overlay GONE.
    showOverlay(!new NetworkChecker(this).isNetworkAvailable());
  }

  @Override
  public void onStart() {
    super.onStart();

    // Clears the flag that BaseApp raises when memory is trimmed after a stop.
    if (BaseApp.stopped) {
      BaseApp.stopped = false;
    }

    // Report app name and version as custom dimensions
    BaseApp.getInstance().getGlobalTracker().send(
      new ScreenViewBuilder().setCustomDimension(1, "App name:Pocket Pay").setCustomDimension(2, "App version:1.2.18").build());

    // Check version update
    AsyncHttpRequest req = new AsyncHttpRequest(Uri.parse(app.util.ServerUrl.value + "/mobile/app/version?app=wallet&os=android"), "GET");
    // A request error is only printed, and an answer other than 200 is passed over. On success
    // the JSON body decides whether to prompt for an update.
    AsyncHttpClient.getDefaultInstance().executeString(req, new AsyncHttpClient.StringCallback() {
      @Override public void onCompleted(Exception e, AsyncHttpResponse response, String body) {
        if (e != null) {
          e.printStackTrace();
        }
        else if (response.code() == 200) {
          // Gson maps the body onto RequireUpdateItem; validateShowUpdate then expects a response
          // object whenever status is true.
          RequireUpdateItem item = new Gson().fromJson(body, RequireUpdateItem.class);
          validateShowUpdate(item);
        }
      }
    });

    // Paired with the unregister in onStop, so only started screens react to connectivity
    // broadcasts.
    LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("NETWORK"));
  }

  @Override
  public void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
  }

  /**
   * Only a true status shows the prompt. Its store version and required flag come from the server
   * and the rest is fixed, and the dialog cannot be dismissed by cancelling. checkVersion runs
   * last, after every setting is in place.
   */
  private void validateShowUpdate(RequireUpdateItem item) {
    if (item.status) {
      updateApp = new UpdateAndAskForRate(this);
      updateApp.setVersionOnStore(item.response.appCurrentVersion);
      updateApp.setIsRequireUpdate(item.response.requiredAppUpdate);
      updateApp.setVersionContentUrl("https://play.google.com/store/apps/details?id=kh.com.sabay.wallet");
      updateApp.setMessage(getString(R.string.update_available_now));
      updateApp.setUpdateNowLabel(getString(R.string.update_now));
      updateApp.setIgnoreThisVersionLabel(getString(R.string.close));
      updateApp.setReminderTimer(120);
      updateApp.setDialogCancelable(false);
      updateApp.checkVersion();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Every destroyed screen marks the session manager ready, including one that is recreated
    // after a configuration change.
    SessionManager.getInstance(this).markReady();
  }
}
