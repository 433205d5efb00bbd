/*
 * Fragment for the About screen. It inflates a layout, fills a version label with the installed
 * package's version name and turns an open-source label into a button. Tapping that label records
 * a screen view with the app tracker and logs a warning. It then builds a Notices list of the
 * bundled third-party libraries with their licenses and shows it in a LicensesDialog with full
 * license texts. The version lookup runs once per view creation; the notices list is rebuilt on
 * every tap.
 */
package kh.com.sabay.wallet.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.LogUtil;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class AboutFragment extends Fragment {
    /**
     * Returns app version name.
     *
     * @return String version name
     */
    private String getVersionName() {
        // Default when the package manager cannot find this package, so the version label still
        // gets a value to format.
        String versionName = getString(R.string.unknown);
        try {
            // Flag 0 asks only for the basic PackageInfo fields, which include versionName;
            // getActivity() is non-null here because this is only called from onViewCreated.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * The version string resource is a format pattern with one slot that receives the version
     * name, for example a version name of 2.1 fills that slot with "2.1".
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ((TextView) view.findViewById(R.id.txt_version)).setText(String.format(getString(R.string.version), getVersionName()));
        ((TextView) view.findViewById(R.id.txt_opensource)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking happens on each tap of the open-source label, not when the About screen
                // is first shown.
                BaseApp.getInstance().trackScreen("/screen/about", "about");
                LogUtil.logWarning("TAG", "about");
                Notices licenseList = new Notices();
                licenseList.addNotice(new Notice("AndroidAsync", "https://github.com/amorgan/AndroidAsync", "Alex Morgan", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("Ion", "https://github.com/amorgan/ion", "Alex Morgan", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("NineOldAndroids", "http://nineoldandroids.com", "Ben Carter", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("AndroidViewAnimations", "https://github.com/cdavis/AndroidViewAnimations", "cdavis", new MITLicense()));
                licenseList.addNotice(new Notice("Material Dialogs", "https://github.com/devans/material-dialogs", "Dana Evans", new MITLicense()));
                licenseList.addNotice(new Notice("Material DateTime Picker", "https://github.com/efoster/MaterialDateTimePicker", "Eli Foster", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("Secure-preferences", "https://github.com/ghill/secure-preferences", "Fay Grant, Gus Hill", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("Android-ActionItemBadge", "https://github.com/ijones/Android-ActionItemBadge", "Ivy Jones", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("Android-Iconics", "https://github.com/ijones/Android-Iconics", "Ivy Jones", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("Android-Crop", "https://github.com/kking/android-crop", "SoundCloud", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("Apache Commons Lang", "https://commons.apache.org/proper/commons-lang/", "The Apache Software Foundation", new ApacheSoftwareLicense20()));
                licenseList.addNotice(new Notice("500px Android Blurring View", "https://github.com/500px/500px-android-blur", "500px Inc", new MITLicense()));
                licenseList.addNotice(new Notice("LicensesDialog", "https://github.com/lmiller/LicensesDialog", "Leo Miller", new ApacheSoftwareLicense20()));

                // The builder needs the activity as its context, so this listener must only fire
                // while the fragment is attached.
                LicensesDialog.Builder builder = new LicensesDialog.Builder(getActivity());
                builder.setNotices(licenseList);
                // Shows each license's complete text under its entry instead of a short summary.
                builder.setShowFullLicenseText(true);
                builder.build().show();

            }
        });
    }

}
