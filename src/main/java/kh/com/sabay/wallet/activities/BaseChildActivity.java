/*
 * Base for secondary screens with an up arrow: it initialises the Facebook SDK, inflates the
 * subclass layout, takes the title from the manifest label, and keeps a no-internet overlay in
 * step with connectivity. Connectivity arrives as local NETWORK broadcasts with a network_status
 * extra, received only between onStart and onStop. Unlike BaseActivity, reconnecting hides the
 * overlay before onRetryData runs. The keyboard is left alone, and there is no locale wrapping,
 * analytics hit or update check.
 */
package kh.com.sabay.wallet.activities;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import com.pnikosis.materialishprogress.ProgressWheel;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

import app.wallet.session.SessionManager;
import app.util.NetworkChecker;

public abstract class BaseChildActivity extends AppCompatActivity {
  public Toolbar toolbar;
  public ProgressWheel progressWheel;
  public View overlay;

  public abstract int getLayoutResource();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FacebookSdk.sdkInitialize(this);
    setContentView(getLayoutResource());

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      // The action bar exists here because the toolbar was just installed as it.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      setToolbarShadow(getResources().getDimension(R.dimen.toolbar_elevation));
      progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
    }

    overlay = findViewById(R.id.overlay);

    // A labelRes of 0 means the manifest gives this activity no label, so the title is left as it
    // was; a subclass can still call setTitle later, as GameShopItemActivity does.
    try {
      ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
      int labelRes = info.labelRes;
      if (labelRes > 0) {
        setTitle(labelRes);
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * colorId is a color resource id; the action bar exists only when the layout has a toolbar.
   */
  public void setBackground(int colorId) {
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorId)));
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
      // A missing network_status key reads as false, so such a broadcast is treated as offline.
      boolean networkStatus = intent.getExtras().getBoolean("network_status");
      // When online, the banner slides away before the screen's retry hook runs.
      if (networkStatus) {
        showOverlay(false);
        onRetryData();
      } else {
        showOverlay(true);
        onNoInternet();
      }
    }
  };

  /**
   * Same show and slide-away behaviour as BaseActivity but without hiding the keyboard; an overlay
   * lacking the banner view is left untouched.
   */
  private void showOverlay(boolean show) {
    if (overlay != null) {
      TextView errorView = (TextView) overlay.findViewById(R.id.no_internet_banner);
      if (errorView != null) {
        if (show) {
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
      }
    }
  }

  public void onNoInternet() {
  }

  public void onRetryData() {

  }

  @Override
  public void onResume() {
    super.onResume();

    // Matches the overlay to current connectivity each time the screen returns to the foreground.
    showOverlay(!new NetworkChecker(this).isNetworkAvailable());
  }

  @Override
  public void onStart() {
    super.onStart();

    // Clears the flag that BaseApp raises when memory is trimmed after a stop.
    if (BaseApp.stopped) {
      BaseApp.stopped = false;
    }

    // Paired with the unregister in onStop.
    LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("NETWORK"));
  }

  @Override
  public void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Every destroyed child screen marks the session manager ready, as BaseActivity does.
    SessionManager.getInstance(this).markReady();
  }
}
