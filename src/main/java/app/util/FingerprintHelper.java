/*
 * Drives fingerprint login on API 23 and later. Construction runs setup, which checks for a secure
 * lock screen and enrolled fingerprints, prepares an AndroidKeyStore AES/CBC/PKCS7 key and cipher,
 * and shows the authentication dialog. The cipher is put in encrypt mode while no encrypted
 * credentials are stored and in decrypt mode once they are. So the first successful scan saves the
 * credentials and later scans decrypt them for the dialog's server login. The IV and ciphertext
 * are shared through the app's secure preferences, and the helper keeps one dialog fragment.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import com.google.gson.Gson;
import org.apache.commons.lang3.StringUtils;
import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.fingerprint.FingerprintAuthenticationDialogFragment;
import kh.com.sabay.wallet.models.FingerPrintObject;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {

    public Activity activity;
    /**
     * keyStore, keyGenerator, cipher and preferences stay null when setup returns early for a
     * missing lock screen or no enrolled fingerprints.
     */
    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public Cipher cipher;
    /**
     * securePreferences holds the Base64 IV and ciphertext under the key_iv and
     * key_encrypt_finger_object keys; preferences holds the choice between the fingerprint and
     * password stages.
     */
    public SharedPreferences securePreferences;
    public SharedPreferences preferences;

    /**
     * Created on the first dialog request and reused afterwards, so its CryptoObject keeps
     * wrapping the same cipher instance that initCipher re-initializes before each showing.
     */
    public FingerprintAuthenticationDialogFragment dialogFragment;

    /**
     * Inner class so it can reach the helper's dialogFragment, preferences and initCipher;
     * constructing one immediately shows the dialog.
     */
    public class FingerprintDialogPresenter {
        public Cipher cipher;
        public Activity activity;

        public FingerprintDialogPresenter(Activity activity, Cipher cipher) {
            this.activity = activity;
            this.cipher = cipher;
            showDialog();
        }

        public final void showDialog()
        {
            FingerprintAuthenticationDialogFragment fingerFragment = null;

            // initCipher returns false only when the key was permanently invalidated, for example
            // after a new fingerprint enrollment, which createKey requests on API 24 and later;
            // the dialog then opens in the NEW_FINGERPRINT_ENROLLED stage.
            if (initCipher(this.cipher))
            {
                if (dialogFragment == null)
                {
                    dialogFragment = new FingerprintAuthenticationDialogFragment();
                    dialogFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                }

                // The preference defaults to true, so a user who never set it starts at the
                // FINGERPRINT stage; false opens the PASSWORD stage instead.
                if(preferences.getBoolean(activity.getString(R.string.use_fingerprint_to_authenticate_key), true)) {
                    fingerFragment = dialogFragment;
                    fingerFragment.setStage(
                            FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
                } else {
                    fingerFragment = dialogFragment;
                    dialogFragment.setStage(
                            FingerprintAuthenticationDialogFragment.Stage.PASSWORD
                    );
                }

            } else
            {

                if (dialogFragment == null)
                {
                    dialogFragment = new FingerprintAuthenticationDialogFragment();
                    dialogFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                }

                dialogFragment.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
                fingerFragment = dialogFragment;
            }

            // Shown under the tag "fingerFragment" through the platform fragment manager.
            fingerFragment.show(activity.getFragmentManager(), "fingerFragment");
        }
    }

    /**
     * Constructing the helper has UI side effects: setup may show toasts or the authentication
     * dialog before the constructor returns.
     */
    public FingerprintHelper(Activity activity) {
        this.activity = activity;
        setup();
    }

    public void showAuthenticationDialog() {
        new FingerprintDialogPresenter(activity, cipher);
    }

    public void createKey(String keyId, boolean invalidatedByEnrollment)
    {
        try {
            // Loading the AndroidKeyStore with a null parameter initializes it, which must happen
            // before containsAlias or key generation.
            keyStore.load(null);

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            if (!keyStore.containsAlias(activity.getString(R.string.password_s1))) {

                // Requiring user authentication means the key only works in a cipher authorized by
                // a fingerprint scan, which is why the cipher reaches the dialog inside a
                // CryptoObject.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyId,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // setInvalidatedByBiometricEnrollment exists from API 24; on API 23 the builder
                // keeps its default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
                }

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }

        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    //Store the data of the user in SharedPreferences
    public final void encryptCredentials(Cipher cipher, FingerPrintObject loginObject) {
        try {
            // The IV is saved before encrypting because decryption later rebuilds the cipher from
            // it; if doFinal then fails, no ciphertext is stored, so the next initCipher still
            // picks encrypt mode and a fresh IV.
            securePreferences.edit().putString(activity.getString(R.string.key_iv),
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).apply();


            byte[] encoded = cipher.doFinal(new Gson().toJson(loginObject).getBytes());
            saveEncryptedCredentials(encoded);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(activity, "Failed to encrypt the data with the generated key. Retry the purchase",
                    Toast.LENGTH_LONG).show();
            Log.e(activity.getClass().getSimpleName(), "Failed to encrypt the data with the generated key." + e.getMessage());
        }
    }

    //Decrypt username and password
    public final void decryptCredentials(Cipher cipher, String values) {
        try {
            // Reverses saveEncryptedCredentials: Base64 without line wrapping, then AES decryption
            // with the stored IV, then UTF-8 JSON back into a FingerPrintObject.
            byte[] decodedKey = Base64.decode(values, Base64.NO_WRAP);
            byte[] output  = cipher.doFinal(decodedKey);
            String fString = new String(output,"UTF-8");
            FingerPrintObject fp = new Gson().fromJson(fString, FingerPrintObject.class);
            // The decrypted username and password are trimmed and handed to the dialog's server
            // login; with no dialog fragment the result is dropped.
            if(dialogFragment != null) {
                dialogFragment.doRealLoginWithServer(fp.getUsername().trim(), fp.getPassword().trim());
            }

        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            // On failure the stored blob is kept, so the next attempt decrypts the same data
            // again.
            Toast.makeText(activity, "Failed to decrypt the data with the generated key. " +
                    "Retry the login again", Toast.LENGTH_LONG).show();
            Log.e(activity.getClass().getSimpleName(), "Failed to decrypt the data with the generated key." + e.getMessage());
        }
    }

    /**
     * Called with the scan result. A successful scan with nothing stored encrypts the given
     * credentials; with a stored blob it decrypts them and logs in, and the object argument is not
     * used.
     */
    public void handleAuthResult(boolean validated, FingerprintManager.CryptoObject cryptoObject, FingerPrintObject object) {
        if (validated) {
            // An empty default treats a missing entry as nothing stored, matching the mode choice
            // in initCipher.
            String encryptedInput = securePreferences.getString(activity.getString(R.string.key_encrypt_finger_object), "");

            if (TextUtils.isEmpty(encryptedInput)) {
                encryptCredentials(cryptoObject.getCipher(), object);
            } else {
                decryptCredentials(cryptoObject.getCipher(), encryptedInput);
            }

        } else {
            saveEncryptedCredentials(null);
        }
    }

    public final void saveEncryptedCredentials(byte[] encrypted)
    {
        // A null array leaves the stored blob untouched and shows no toast.
        if(encrypted != null) {
            securePreferences.edit()
                    .putString(activity.getString(R.string.key_encrypt_finger_object), Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .apply();
            Toast.makeText(activity, activity.getString(R.string.login_with_finger_print_succeed), Toast.LENGTH_SHORT).show();
        }
    }

    // Prepare cipher for both decrypt and encrypt operation based on the brought shared key
    @TargetApi(Build.VERSION_CODES.M)
    public final boolean initCipher(Cipher cipher) {
        try {
            keyStore.load(null);

            Key secretKey = keyStore.getKey(
                    activity.getString(R.string.password_s1), null);

            // The result of StringUtils.isEmpty on the stored blob picks the mode. Encrypt mode passes no IV, so
            // the keystore generates one, which encryptCredentials saves. Decrypt mode reuses that
            // saved IV.
            boolean encryptMode = StringUtils.isEmpty(securePreferences.getString(
                    activity.getString(R.string.key_encrypt_finger_object), ""));

            // for encryption mode
            if (encryptMode) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                // for decryption mode
                String iv = securePreferences.getString(activity.getString(R.string.key_iv), "");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(android.util.Base64.decode(iv, Base64.NO_WRAP)));
            }

            return true;

        } catch (KeyPermanentlyInvalidatedException e) {
            return false;

        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException e)
        {
            // Any other keystore or cipher failure is rethrown unchecked.
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    public Activity getActivity() {
        return activity;
    }



    public void setup() {
        // Casts the application context, so the app's Application object must be a BaseApp; its
        // getPrefs supplies the store for the IV and ciphertext.
        securePreferences = ((BaseApp)activity.getApplicationContext()).getPrefs();

        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);

        // With no secure lock screen or no enrolled fingerprint, setup only shows a toast and
        // returns, so no key is created and no dialog appears.
        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(activity,
                    "Secure lock screen hasn't set up.\n"
                            + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(activity,
                    "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                    Toast.LENGTH_LONG).show();
            return;
        }

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // Builds "AES/CBC/PKCS7Padding", matching the block mode and padding the key is
            // restricted to in createKey.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);


        // Key creation comes before showAuthenticationDialog because the presenter's initCipher
        // reads the key under this alias.
        createKey(activity.getResources().getString(R.string.password_s1), true);
        showAuthenticationDialog();
    }



}
