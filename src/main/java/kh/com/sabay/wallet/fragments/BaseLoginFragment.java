/*
 * Abstract base for the screens hosted in LoginActivity. On attach it keeps the host activity, and
 * in onCreate it reads the "from_login" argument, gets the shared SessionManager with this
 * fragment as listener, prepares the account and phone-state permission list and takes the
 * activity's preferences. Once the view exists it gives fake_toolbar its elevation. The paging,
 * session and click callbacks are empty here, so subclasses override only the ones they need.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.view.ViewCompat;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import app.pagination.PageFragmentListener;
import app.wallet.session.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.LoginActivity;

public abstract class BaseLoginFragment extends BaseFragment implements PageFragmentListener, SessionManager.SessionListener, View.OnClickListener {

    public LoginActivity activity;
    public SessionManager webSocket;
    public String[] perm_list;
    public SharedPreferences preferences;

    public String login_from;

    public Snackbar snackbar;

    public View fake_toolbar;
    public MaterialDialog dialog;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity; onCreate relies on
        // this field being set here.
        activity = (LoginActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            login_from = getArguments().getString("from_login");
        }
        // onAttach runs before onCreate, so activity is already set when the session manager
        // receives it.
        webSocket = SessionManager.getInstance(activity, this);
        // Input for checkNeedPermission and checkPermissionAfterRequest in subclasses.
        perm_list =  new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};

        preferences = activity.getPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclass layouts need a view with id fake_toolbar, which gets its elevation from the
        // toolbar_elevation dimension.
        fake_toolbar = view.findViewById(R.id.fake_toolbar);
        ViewCompat.setElevation(fake_toolbar, getResources().getDimension(R.dimen.toolbar_elevation));
    }

    @Override
    public void onClick(View v) {
        // override
    }

    @Override
    public void onResumeFragment(int index) {
        // override
    }

    @Override
    public void onPauseFragment(int index) {
        // override
    }

    @Override
    public void beforeSendMessage() {
        // override
    }

    @Override
    public void onResultAvailable(String msg) {
        // override
    }

    @Override
    public void onError(String message, String source) {
        // override
    }

    @Override
    public void onLogout() {
        // override
    }

    @Override
    public void onLogin() {
        // override
    }

    @Override
    public void onGeneralNotifyAvailable(String data) {
        // override
    }
}
