package kh.com.sabay.wallet.fragments.fingerprint;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.KeyStoreException;

import app.util.FingerprintHelper;
import app.util.FingerprintSession;
import app.util.ViewAnimations;
import app.wallet.session.SessionManager;
import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.FingerPrintObject;

/**
 * Shown by FingerprintHelper. While no credentials are stored, the username and password are asked
 * first and a fingerprint then stores them. Once they are stored, a fingerprint logs in with them,
 * and the password stages log in with what is typed.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    public Stage stage = Stage.FINGERPRINT;
    public FingerprintManager.CryptoObject cryptoObject;
    public CancellationSignal cancellationSignal;

    /**
     * The username and password typed here, waiting for a fingerprint to store them.
     */
    public FingerPrintObject fingerPrintObject;

    public View fingerprint_container, backup_container;
    public TextView fingerprint_status, new_fingerprint_enrolled_description;
    public EditText username_field, password_field;
    public Button second_dialog_button;

    public FingerprintAuthenticationDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crypto object and the stage come from FingerprintHelper, so the instance is kept
        // across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.fingerprint_title);
        View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        fingerprint_container = view.findViewById(R.id.fingerprint_container);
        backup_container = view.findViewById(R.id.backup_container);
        fingerprint_status = (TextView) view.findViewById(R.id.fingerprint_status);
        new_fingerprint_enrolled_description = (TextView) view.findViewById(R.id.new_fingerprint_enrolled_description);
        username_field = (EditText) view.findViewById(R.id.username_field);
        password_field = (EditText) view.findViewById(R.id.password_field);
        second_dialog_button = (Button) view.findViewById(R.id.second_dialog_button);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        second_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stage == Stage.FINGERPRINT) {
                    stopListening();
                    stage = Stage.PASSWORD;
                    updateStage();
                } else {
                    verifyPassword();
                }
            }
        });
        updateStage();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stage == Stage.FINGERPRINT) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    /**
     * Tells SettingsFragment whether credentials are stored now; "dialogFP" is true when none are.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Intent intent = new Intent(FingerprintAuthenticationDialogFragment.class.getName());
        intent.putExtra("dialogFP", isNothingStored());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Called back by FingerprintHelper with the decrypted credentials, and by verifyPassword.
     */
    public void doRealLoginWithServer(String user, String pass) {
        SessionManager.getInstance(getActivity()).setCredentials(user, pass);
    }

    public boolean isNothingStored() {
        return TextUtils.isEmpty(((BaseApp) getActivity().getApplication()).getPrefs()
                .getString(getString(R.string.key_encrypt_finger_object), ""));
    }

    public void updateStage() {
        // Nothing can be stored before the username and password are known, so they come first.
        if (stage == Stage.FINGERPRINT && fingerPrintObject == null && isNothingStored()) {
            stage = Stage.PASSWORD;
        }
        if (stage == Stage.FINGERPRINT) {
            fingerprint_container.setVisibility(View.VISIBLE);
            backup_container.setVisibility(View.GONE);
            second_dialog_button.setText(R.string.fingerprint_use_password);
        } else {
            fingerprint_container.setVisibility(View.GONE);
            backup_container.setVisibility(View.VISIBLE);
            new_fingerprint_enrolled_description.setVisibility(stage == Stage.NEW_FINGERPRINT_ENROLLED ? View.VISIBLE : View.GONE);
            second_dialog_button.setText(R.string.ok);
        }
    }

    public void startListening() {
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprint_status.setText(R.string.fingerprint_hint);
        getActivity().getSystemService(FingerprintManager.class).authenticate(cryptoObject, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // stopListening also ends here, when nothing needs to be shown.
                if (!signal.isCanceled()) {
                    fingerprint_status.setText(errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                fingerprint_status.setText(helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                fingerprint_status.setText(R.string.fingerprint_not_recognized);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                FingerprintSession.getInstance().getHelper().handleAuthResult(true, cryptoObject, fingerPrintObject);
                dismiss();
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Takes the username (at least 6 characters) and password (at least 8), as the username
     * login does. With nothing stored, a fingerprint is asked next to store them. Otherwise they
     * log in.
     */
    public void verifyPassword() {
        String user = username_field.getText().toString().trim();
        String pass = password_field.getText().toString();
        if (user.length() < 6) {
            ViewAnimations.shake(username_field, 700);
            return;
        }
        if (pass.length() < 8) {
            ViewAnimations.shake(password_field, 700);
            return;
        }

        boolean nothingStored = isNothingStored();
        if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
            resetKey();
        }
        if (nothingStored) {
            fingerPrintObject = new FingerPrintObject(user, pass, null, null, null, null, null);
            stage = Stage.FINGERPRINT;
            updateStage();
            startListening();
        } else {
            doRealLoginWithServer(user, pass);
            dismiss();
        }
    }

    /**
     * After a new fingerprint is enrolled the key is invalid, and so are the credentials it
     * encrypted. Both are dropped, and a new key is made and set on the cipher for encryption.
     */
    public void resetKey() {
        FingerprintHelper helper = FingerprintSession.getInstance().getHelper();
        try {
            helper.keyStore.deleteEntry(getString(R.string.password_s1));
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
        helper.securePreferences.edit().putString(getString(R.string.key_encrypt_finger_object), "").apply();
        helper.createKey(getString(R.string.password_s1), true);
        helper.initCipher(helper.cipher);
    }
}
