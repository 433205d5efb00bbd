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

import c.a.a.g.k;
import c.a.a.h.a_2;
import c.a.a.h.b_2;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class AboutFragment extends Fragment {
    /**
     * Returns app version name.
     *
     * @return String version name
     */
    private String getVersionName() {
        String versionName = getString(R.string.unknown);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ((TextView) view.findViewById(R.id.txt_version)).setText(String.format(getString(R.string.version), getVersionName()));
        ((TextView) view.findViewById(R.id.txt_opensource)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApp.getInstance().trackScreen("/screen/about", "about");
                LogUtil.logWarning("TAG", "about");
                b_2 licenseList = new b_2();
                licenseList.a(new a_2("AndroidAsync", "https://github.com/amorgan/AndroidAsync", "Alex Morgan", new c.a.a.g.a_2()));
                licenseList.a(new a_2("Ion", "https://github.com/amorgan/ion", "Alex Morgan", new c.a.a.g.a_2()));
                licenseList.a(new a_2("NineOldAndroids", "http://nineoldandroids.com", "Ben Carter", new c.a.a.g.a_2()));
                licenseList.a(new a_2("AndroidViewAnimations", "https://github.com/cdavis/AndroidViewAnimations", "cdavis", new k()));
                licenseList.a(new a_2("Material Dialogs", "https://github.com/devans/material-dialogs", "Dana Evans", new k()));
                licenseList.a(new a_2("Material DateTime Picker", "https://github.com/efoster/MaterialDateTimePicker", "Eli Foster", new c.a.a.g.a_2()));
                licenseList.a(new a_2("Secure-preferences", "https://github.com/ghill/secure-preferences", "Fay Grant, Gus Hill", new c.a.a.g.a_2()));
                licenseList.a(new a_2("Android-ActionItemBadge", "https://github.com/ijones/Android-ActionItemBadge", "Ivy Jones", new c.a.a.g.a_2()));
                licenseList.a(new a_2("Android-Iconics", "https://github.com/ijones/Android-Iconics", "Ivy Jones", new c.a.a.g.a_2()));
                licenseList.a(new a_2("Android-Crop", "https://github.com/kking/android-crop", "SoundCloud", new c.a.a.g.a_2()));
                licenseList.a(new a_2("Apache Commons Lang", "https://commons.apache.org/proper/commons-lang/", "The Apache Software Foundation", new c.a.a.g.a_2()));
                licenseList.a(new a_2("500px Android Blurring View", "https://github.com/500px/500px-android-blur", "500px Inc", new k()));
                licenseList.a(new a_2("LicensesDialog", "https://github.com/lmiller/LicensesDialog", "Leo Miller", new c.a.a.g.a_2()));

                c.a.a.b_2.d_2 builder = new c.a.a.b_2.d_2(getActivity());
                builder.a(licenseList);
                builder.a(true);
                builder.a().b();

            }
        });
    }

}
