/*
 * Screen asking the user whether another app may receive their session token. onCreate reads the
 * token, target package and display name from the host activity's intent, and onCreateView shows a
 * message naming that app and wires two buttons. Cancel relaunches the named package with the
 * token extra set to "cancel". Accept reads the stored token from the app preferences and
 * relaunches the calling package only when it matches the named package. Both buttons then finish
 * the activity.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class ConfirmFragment extends Fragment{

    /**
     * Static, so it outlives one fragment instance; onCreate fills it from the intent only while
     * it is still null.
     */
    public static String token;
    public String package_name, application_name;
    /**
     * Puts token and package into the arguments bundle, while onCreate takes its values from the
     * host activity's intent.
     */
    public static ConfirmFragment newInstance(String token,String package_name) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle args = new Bundle();
        args.putString("token",token);
        args.putString("package",package_name);
        LogUtil.logError("Confirm put", package_name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // application_name feeds the confirmation message; when the extra is absent String.format
        // writes "null" into it.
        if (getActivity().getIntent() != null) {
            if (token == null) {
                token = getActivity().getIntent().getStringExtra("token");
            }
            package_name = getActivity().getIntent().getStringExtra("package");
            application_name = getActivity().getIntent().getStringExtra("application_name");

            LogUtil.logError("Confirm", package_name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_confirm,container,false);
        TextView msgSDK = (TextView) view.findViewById(R.id.sdk_confirm);
        String msg_confirm_with_sdk = String.format(getResources().getString(R.string.confirm_with_sdk), application_name);
        msgSDK.setText(msg_confirm_with_sdk);
        Button btn_accept = (Button) view.findViewById(R.id.btn_sdk_accept);

        Button btn_cancel = (Button) view.findViewById(R.id.btn_sdk_cancal);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No package, or one without a launchable screen, gives no intent to start.
                Intent intent = package_name == null ? null : getActivity().getPackageManager().getLaunchIntentForPackage(package_name);
                if (intent != null) {
                    intent.putExtra("token","cancel");
                    startActivity(intent);
                }
                getActivity().finish();
            }
        });

        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty string when no token is stored, and that empty value is still sent to the
                // caller.
                String current_token = ((BaseApp)getActivity().getApplication()).getPrefs().getString("token","");
                // The token goes only to the package the system names as the caller, which it does
                // for a screen started for a result; the "package" extra alone is not trusted.
                String caller = getActivity().getCallingPackage();
                Intent intent = caller != null && caller.equals(package_name)
                        ? getActivity().getPackageManager().getLaunchIntentForPackage(caller) : null;
                if (intent != null) {
                    intent.putExtra("token", current_token);
                    startActivity(intent);
                }
                // Finishes even when no matching launch intent was found, so the screen never
                // stays open after a tap.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
