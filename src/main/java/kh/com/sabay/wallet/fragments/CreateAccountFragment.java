/*
 * Runs account sign-up in three stages. First a username of at least six characters is sent to
 * registerPhoneNumber and a four-character verify field appears. Next, a
 * "wallet_user_temporary_key" result stores key and swaps to a six-character code form that calls
 * joinByPhone. Last, onLogin uploads the cropped profile photo, and a "user_profile_status" result
 * closes the activity. The profile photo goes through a permission check, then a camera or gallery
 * pick, then a square crop, and ends as a 200x200 base64 string in bitmap64. The SessionManager in
 * webSocket is fetched in onResumeFragment and cleared in onPauseFragment, so the click handlers
 * fetch it again when it is null. The dialog, resend, key and username fields are shared between
 * the click handlers and the SessionListener callbacks.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.view.ViewCompat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import com.fivehundredpx.android.blur.BlurringView;
import com.soundcloud.android.crop.Crop;

import app.pagination.PageFragmentListener;
import app.pagination.CurrentItemCallback;
import app.util.ImageCodec;
import app.util.LogUtil;
import app.util.CircleDrawable;
import app.util.ViewAnimations;
import app.wallet.session.SessionManager;

import java.io.File;
import java.io.IOException;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseActivity;
import kh.com.sabay.wallet.activities.MainActivity;

public class CreateAccountFragment extends Fragment implements PageFragmentListener, SessionManager.SessionListener, View.OnClickListener{

    /**
     * Request code for the camera intent; onActivityResult matches it to crop the photo the camera
     * wrote to the "tmp" file.
     */
    final static public int REQUEST_TAKE_PHOTO = 12;
    /**
     * Request code passed with the storage and camera permission request in
     * performShowPictureProfile.
     */
    public int REQUEST_CODE = 992;

    public ImageView profile_picture_holder, mBlurredView;
    public FrameLayout image_background;
    public ImageButton btn_take_picture;

    public EditText username_field, verify_field, code_input_field;

    public TextView txt_phone_verify_desc;

    public Button btn_create_account;
    public LinearLayout register_code_input_container, form_container;

    public SessionManager webSocket;

    /**
     * key comes from the temporary-key result, bitmap64 from a finished crop, and login_from from
     * the "from_login" argument; code holds the last four-character entry from verify_field.
     */
    public String username, code, bitmap64, key, 
        login_from;
    /**
     * One-shot flag that beforeSendMessage reads to skip showing the loading dialog for a retry
     * request.
     */
    public boolean resend = false;

    public CurrentItemCallback callback;

    public BlurringView mBlurringView;

    /**
     * Built lazily in beforeSendMessage and then reused; results and errors dismiss it only when
     * it is showing.
     */
    public MaterialDialog dialog;

    public CreateAccountFragment() {}

    /**
     * The caller's origin is stored under "from_login"; onCreate reads it back, and
     * onResultAvailable uses it to choose how sign-up ends.
     */
    public static CreateAccountFragment newInstance(String from_login) {
        CreateAccountFragment fragment = new CreateAccountFragment();
                    
        Bundle args = new Bundle();
        args.putString("from_login", from_login);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, login_from stays null.
        if (getArguments() != null) {
            login_from = getArguments().getString("from_login");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        image_background = (FrameLayout) view.findViewById(R.id.image_background);

        register_code_input_container = (LinearLayout) view.findViewById(R.id.register_code_input_container);
        form_container = (LinearLayout) view.findViewById(R.id.form_container);

        txt_phone_verify_desc = (TextView) view.findViewById(R.id.txt_phone_verify_desc);
        
        code_input_field = (EditText) view.findViewById(R.id.code_input_field);
        Button btn_submit = (Button) view.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        Button btn_retry = (Button) view.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        
        profile_picture_holder = (ImageView) view.findViewById(R.id.profile_picture_holder);
        profile_picture_holder.setOnClickListener(this);

        btn_take_picture = (ImageButton) view.findViewById(R.id.btn_take_picture);
        btn_take_picture.setOnClickListener(this);

        username_field = (EditText) view.findViewById(R.id.username_field);
        verify_field = (EditText) view.findViewById(R.id.ed_verify_code);

        btn_create_account = (Button) view.findViewById(R.id.btn_create_account);
        btn_create_account.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // Trimmed before checking, so padding spaces do not count toward the six-character
                // minimum; for example "  abc12 " becomes "abc12" (5) and the field shakes.
                username = username_field.getText().toString().trim();

                if ("".equals(username) || username.length() < 6){
                    ViewAnimations.shake(username_field, 700);
                }else{

                    // webSocket is null after onPauseFragment or before the first resume, so it is
                    // fetched again here before any request is sent.
                    if (webSocket == null){
                        onResumeFragment(0);
                    }

                    // The first valid press locks the username, asks for a sign-up code sent to
                    // it and reveals verify_field. Later presses check the code in verify_field
                    // and ask for the sign-up code again.
                    if (verify_field.getVisibility() == View.GONE){
                        webSocket.registerPhoneNumber(username);
                        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragTransaction.commit();

                        // The username is locked so that the retry button and the later code check
                        // reuse the same value that was sent.
                        username_field.setEnabled(false);

                        verify_field.setVisibility(View.VISIBLE);
                        btn_create_account.setText(R.string.create_account);
                    }else{
                        
                        code = verify_field.getText().toString();

                        // The entry must be exactly four characters: "123" or "12345" shakes the
                        // field, and "1234" is accepted.
                        if ("".equals(code) || (code.length() != 4)){
                            ViewAnimations.shake(verify_field, 700);
                        }else{
                            webSocket.registerPhoneNumber(username);
                        }
                    }
                }

            }

        });

        // The host activity must implement CurrentItemCallback, or this cast throws a
        // ClassCastException.
        callback = (CurrentItemCallback) getActivity();

        TextView txt_login_hint = (TextView) view.findViewById(R.id.txt_login_hint);
        txt_login_hint.setText(Html.fromHtml(getString(R.string.login_hint_create_account_page)));

        txt_login_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login hint switches the pager to page 0.
                callback.setCurrentItem(0);
            }
        });

        mBlurredView = (ImageView) view.findViewById(R.id.blurred_view);
        mBlurringView = (BlurringView) view.findViewById(R.id.blurring_view);
        // Links the blur overlay to mBlurredView; that image stays empty until a crop result sets
        // it in onActivityResult.
        mBlurringView.setBlurredView(mBlurredView);

        return view;

    }

    @Override
    public void onGeneralNotifyAvailable(String message) {
        if (isAdded()){
            // These two success messages are dropped silently; every other notification is shown
            // as a short toast.
            if (!message.equals("successful uploading user profile photo") && 
                !message.equals("successfully send sms 6-digit code")){

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResultAvailable(String json) {
        if (isAdded()){

            // "wallet_user_temporary_key" is exactly 25 characters, so the result must be longer
            // than the prefix and start with it.
            if (json.length() > 25 && json.substring(0, 25).equals("wallet_user_temporary_key")){

                if (dialog != null){
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                }

                // The key is the second comma-separated field; for example
                // "wallet_user_temporary_key,ab12" gives key "ab12".
                key = json.split(",")[1];

                String txt_desc = String.format(getString(R.string.verify_code_desc), username);
                txt_phone_verify_desc.setText(txt_desc);

                // Hides the username form and shows the code-input form, which the submit and
                // retry buttons use.
                form_container.setVisibility(View.GONE);
                register_code_input_container.setVisibility(View.VISIBLE);

            }else if (json.equals("user_profile_photo")){

                // After the photo upload is confirmed, header info and the user profile are
                // requested; the profile result comes back as "user_profile_status" and ends the
                // flow.
                webSocket.getHeaderInfo();
                webSocket.getUserProfile();

            }else if (json.equals("user_profile_status")){

                if (dialog != null){
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                }

                // From payment or reload, the caller gets RESULT_OK. Otherwise MainActivity opens
                // with from_login=true and CLEAR_TOP. Both paths finish this activity.
                if (login_from.equals("payment") || login_from.equals("reload")){
                    // setResult runs before the finish call below, so the calling activity
                    // receives RESULT_OK.
                    getActivity().setResult(Activity.RESULT_OK);
                }else{

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    Bundle bn = new Bundle();
                    bn.putBoolean("from_login", true);
                    intent.putExtras(bn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                getActivity().finish();
            }
        }
    }

    @Override
    public void onError(String errorMsg, String source) {
        if (isAdded()){

            if (dialog != null){
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
            }

            Toast.makeText(getActivity(), String.format(getString(R.string.error), errorMsg), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPauseFragment(int fragmentItem) {
        LogUtil.logDebug("FragmentLife", "onPause Create");
        // Dropping the reference makes the next button press or resume call
        // SessionManager.getInstance again.
        webSocket = null;
    }

    @Override
    public void onResumeFragment(int fragmentItem) {
        LogUtil.logDebug("FragmentLife", "onResume Create");

        // If the fragment is not attached, nothing runs and webSocket stays null.
        if (isAdded()){

            BaseActivity activity = (BaseActivity) getActivity();
            activity.setToolbarShadow(0);

            ViewCompat.setElevation(image_background, getResources().getDimension(R.dimen.toolbar_elevation));

            // Passes this fragment as the SessionListener, so the result, error and notify
            // callbacks below come to it.
            webSocket = SessionManager.getInstance(getContext(), this);

        }

    }

    private void performShowPictureProfile(){
        if(isAdded()){
            // Permissions are requested when either one is missing. Only with both granted does the
            // picker open directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)){

                // Both permissions are requested together, even when only one is missing.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, REQUEST_CODE);
            }else{
                showPicture();
            }
        }
    }

    private void showPickImageDialog(){
        if (isAdded()){
            // The positive button means camera and the negative button means gallery.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.dialog_pick_image);
            builder.positiveText(R.string.camera);
            builder.negativeText(R.string.gallery);
            builder.callback(new MaterialDialog.ButtonCallback(){
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    super.onNegative(materialDialog);
                    // The gallery pick is started from the activity with Crop.REQUEST_PICK, which
                    // onActivityResult handles.
                    Crop.pickImage(getActivity());
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    super.onPositive(materialDialog);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If no app can take a picture, the tap does nothing.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null){
                        // onActivityResult reads the photo back from this same "tmp" path, so both
                        // file names must stay in step.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getActivity().getExternalCacheDir(), "tmp")));
                        getActivity().startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    }
                }
            });
            builder.show();
        }
    }

    private void showPicture(){
        if (isAdded()){
            // On devices without a camera, the chooser is skipped and the gallery opens directly.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                showPickImageDialog();
            }else{
                Crop.pickImage(getActivity());
            }
        }
    }

    @Override
    public void beforeSendMessage() {
        if(isAdded()){
            if (dialog == null) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.content(R.string.dialog_loading_content);
                builder.progress(true, 0);
                builder.cancelable(false);
                dialog = builder.build();
            }
            if (!dialog.isShowing()) {
                // resend is cleared only when the dialog is not already showing; if it is showing,
                // the flag stays set and suppresses the next show instead.
                if (!resend) {
                    dialog.show();
                } else {
                    resend = false;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isAdded()){
            File cacheDir = getActivity().getCacheDir();
            // "tmp" file is saved by camera as output directly
            File sourceFile = new File(getActivity().getExternalCacheDir(), "tmp");
            // Both the gallery and camera paths write the crop into the internal cache, so the
            // source and the destination never share a file.
            File outputFile = new File(cacheDir, "cropped");

            Crop builders = null;

            // REQUEST_PICK and REQUEST_TAKE_PHOTO only set up builders, which run at the bottom.
            // The first uses the returned Uri as the source, the second the camera's "tmp" file.
            // Both write to "cropped" in the internal cache dir.
            if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null){
                final Uri uri = Uri.fromFile(outputFile);
                builders = Crop.of(data.getData(), uri);
            }else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK){
                final Uri uri = Uri.fromFile(sourceFile);
                final Uri outputUri = Uri.fromFile(outputFile);
                builders = Crop.of(uri, outputUri);
            }else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK){

                try {
                    // Reads the cropped image back from the output Uri that Crop returned.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(data));

                    int imgWidth = 200;
                    int imgHeight = 200;

                    // The upload copy is scaled to a fixed 200x200 without filtering, and the crop
                    // step has already made it square. The on-screen circle and the blur use the
                    // full-size bitmap.
                    final Bitmap resizeBMPProfile = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);
                    bitmap64 = ImageCodec.encodeImage(resizeBMPProfile);
                    profile_picture_holder.setImageDrawable(new CircleDrawable(bitmap));
                    profile_picture_holder.setVisibility(View.VISIBLE);
                    btn_take_picture.setVisibility(View.GONE);

                    mBlurredView.setImageBitmap(bitmap);
                    mBlurredView.setVisibility(View.VISIBLE);
                    mBlurringView.setVisibility(View.VISIBLE);
                    mBlurringView.invalidate();

                } catch (final IOException e) {
                    // On a read failure the views and bitmap64 keep their earlier values, which is
                    // null if no crop has finished yet.
                    e.printStackTrace();
                }
                // Returning here and in the error branch keeps the builder block below from running.
                return;
            }else if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR){
                // A crop error shows the error message and skips the builder block.
                Throwable error = Crop.getError(data);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            // The crop is forced to a square of at most 300x300 and started from the activity; its
            // result returns as Crop.REQUEST_CROP.
            if (builders != null){
                builders.asSquare();
                builders.withMaxSize(300, 300);
                builders.start(getActivity());
            }
        }
    }

    @Override
    public void onLogin() {
        // Uploads whatever bitmap64 holds when the session reports a login; it is null if no crop
        // has finished.
        webSocket.uploadProfilePhoto(bitmap64);
    }

    @Override
    public void onLogout() {}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_submit:{

                    // This local code shadows the field; the code from the server must be six
                    // characters, and nothing is sent until key is known.
                    String code = code_input_field.getText().toString();

                    if (code.length() != 6){
                        ViewAnimations.shake(code_input_field, 700);
                    }else{
                        if (key != null){
                            webSocket.joinByPhone(key, code);
                        }
                    }


                }
                break;
            case R.id.btn_retry:{
                    // Retry works only after a temporary key has arrived; it repeats the
                    // registration request for the locked username.
                    if (key != null){
                        // Asks for a new sign-up code; the next beforeSendMessage skips showing
                        // the loading dialog.
                        resend = true;
                        webSocket.registerPhoneNumber(username);
                    }
                }
                break;
            case R.id.btn_take_picture:
            // Both the camera button and the picture itself open the same permission-checked
            // picker.
            case R.id.profile_picture_holder:{
                    performShowPictureProfile();
                }
                break;
            default:
                break;
        }
    }
}
