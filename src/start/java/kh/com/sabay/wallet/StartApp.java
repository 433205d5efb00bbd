package kh.com.sabay.wallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import kh.com.sabay.wallet.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import walletserver.WalletServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): runs the launcher, MainActivity, with BaseApp against the wallet server
 * replacement on a free loopback port, follows the app's screens that it opens, then saves what the last one
 * shows to target/start.png and prints its texts. Run with `mvn test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesOnDevice.class)
public class StartApp {

  @BeforeClass
  public static void startServer() throws Exception {
    System.setProperty("wallet.server", "http://127.0.0.1:" + WalletServer.launch().port());
  }

  @Test
  public void start() throws Exception {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent next;
    // The app's own screens are followed; Google's sign-in screen is a service that is not rebuilt.
    while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent().getClassName().startsWith("kh.")) {
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      Thread.sleep(50);
    }
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: " + activity.getClass().getSimpleName() + ", screenshot: target/start.png");
    printTexts(root);
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
