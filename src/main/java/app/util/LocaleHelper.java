package app.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.securepreferences.SecurePreferences;

import java.util.Locale;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.other.PassCodeUtil;

/**
 * Applies the language stored under "language" in the app prefs, "en" when none is stored.
 */
public class LocaleHelper {

    /**
     * Sets the stored language on the context's resources and returns the context to attach. From
     * API 17 that is a new context built with the changed configuration.
     */
    public static Context applyLocale(Context context) {
        setLocale(context, getPrefs(context).getString("language", "en"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(context.getResources().getConfiguration());
        }
        return context;
    }

    /**
     * Makes lang the default locale and the locale of the context's resources. The caller stores
     * the language itself.
     */
    public static void setLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The app's prefs once BaseApp has opened them. Before that, as in BaseApp.attachBaseContext,
     * the same store is opened here the way BaseApp.initPrefs does.
     */
    private static SharedPreferences getPrefs(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof BaseApp && ((BaseApp) app).getPrefs() != null) {
            return ((BaseApp) app).getPrefs();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return new SecurePreferences(context);
        }
        return new SecurePreferences(context, PassCodeUtil.genPassCode(context), "data.xml");
    }
}
