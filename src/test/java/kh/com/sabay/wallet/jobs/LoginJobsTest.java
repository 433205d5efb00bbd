package kh.com.sabay.wallet.jobs;

import android.content.Intent;

import app.wallet.cache.UserSessionCache;

import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
