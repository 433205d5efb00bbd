/*
 * Runs the wallet's home menu screen, with a profile header, a blurred backdrop and a grid of
 * cards that open the app's features. onViewCreated binds the views, then onResume either rebuilds
 * the view after a language change or calls updateUI to fill balances, name, ID and picture from
 * UserSessionCache. The picture is a cached encoded photo, a default avatar, or, for facebook
 * accounts, a Graph API lookup followed by a download on a worker thread. onStart can instead send
 * the user to a confirm screen when the activity was opened by another app. State is shared
 * through UserSessionCache, the app preferences, SessionManager and the static flag
 * SettingsFragment.isLanguageChanged.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v7.graphics.Palette;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import com.fivehundredpx.android.blur.BlurringView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;
import app.util.ImageCodec;
import app.util.NumberFormatUtil;
import app.util.LogUtil;
import app.util.CircleDrawable;

import java.io.IOException;
import java.net.URL;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.HelpActivity;
import kh.com.sabay.wallet.activities.HistoryListActivity;
import kh.com.sabay.wallet.activities.OnlineShopActivity;
import kh.com.sabay.wallet.activities.PaymentActivity;
import kh.com.sabay.wallet.activities.ProfileActivity;
import kh.com.sabay.wallet.activities.SettingsActivity;
import kh.com.sabay.wallet.activities.TransferGameActivity;
import kh.com.sabay.wallet.models.HeaderInfo;
import kh.com.sabay.wallet.models.UserProfile;

import org.json.JSONObject;

/**
 * Acts as its own scroll callback, for the header parallax, and as the click listener for every
 * card and the profile picture.
 */
public class MainFragment extends BaseFragment implements ObservableScrollViewCallbacks, View.OnClickListener {

    public static final String TAG = "MainFragment";
    /**
     * Static, so all instances share it; onViewCreated sets it to false, and nothing in this class
     * sets it back to true.
     */
    public static boolean isFirstLaunch = true;
    public FrameLayout parallax_header;
    /**
     * Mirrors headerInfo.secondary_password_set from the last updateUI and is handed to
     * SettingsActivity under the extra "isSet".
     */
    public boolean isSet = false;
    public ImageView mBlurredView;
    public BlurringView mBlurringView;
    /**
     * Holds the last login dialog shown so that onNoInternet can dismiss it.
     */
    public MaterialDialog dialog;
    public TextView txt_username;
    public TextView txt_user_id;
    public TextView gold_info;
    public TextView coin_info;
    public TextView vip_info;
    public ImageView profile_picture_holder;
    public SharedPreferences preferences;
    /**
     * Set by onPause and cleared by onViewCreated, so onResume only honours a language change
     * after the fragment has actually been paused.
     */
    public boolean setting_flag;
    /**
     * The SessionManager singleton, used after a facebook picture loads to upload it once for a
     * newly created account.
     */
    public SessionManager webSocket;


    /**
     * The argument is used as a full image URL. A null or empty value returns null without a
     * request, and an IOException also yields null. The read blocks the calling thread, and the
     * stream is closed once read.
     */
    private Bitmap getFacebookProfilePicture(String url) {
        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(url)) {
                URL imageURL = new URL(url);
                try (java.io.InputStream in = imageURL.openConnection().getInputStream()) {
                    // decodeStream returns null when the bytes are not a decodable image, so
                    // callers get null in that case too.
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A null bitmap leaves both views untouched. The overlay color only changes when palette.getDominantSwatch()
     * is non-null, so otherwise it keeps its previous color.
     */
    private void setUpBluringView(Bitmap bitmap) {
        if (bitmap != null) {
            Palette palette = Palette.from(bitmap).generate();
            if (palette.getDominantSwatch() != null) {
                int detected_color;
                // Picks the overlay from how many pixels the dominant swatch covers: a population
                // of 1500 gives blur_dark, while 1000 or less gives blur_grey.
                if (palette.getDominantSwatch().getPopulation() > 1000) {
                    detected_color = ContextCompat.getColor(getContext(), R.color.blur_dark);
                } else {

                    detected_color = ContextCompat.getColor(getContext(), R.color.blur_grey);
                }
                mBlurringView.setOverlayColor(detected_color);
            }

            mBlurredView.setImageBitmap(bitmap);
            mBlurredView.setVisibility(View.VISIBLE);
            mBlurringView.setVisibility(View.VISIBLE);
            // Forces the blurring view to redraw from the new bitmap now that mBlurredView holds
            // it.
            mBlurringView.invalidate();
        }
    }

    /**
     * Routes all eight cards to onClick; the profile picture gets its listener separately in
     * onViewCreated.
     */
    private void setUpCards(View view) {
        view.findViewById(R.id.card_payment).setOnClickListener(this);
        view.findViewById(R.id.card_onlineshop).setOnClickListener(this);
        view.findViewById(R.id.card_history).setOnClickListener(this);
        view.findViewById(R.id.card_reload).setOnClickListener(this);
        view.findViewById(R.id.card_login_with_wallet).setOnClickListener(this);
        view.findViewById(R.id.card_setting).setOnClickListener(this);
        view.findViewById(R.id.card_transfer).setOnClickListener(this);
        view.findViewById(R.id.card_help).setOnClickListener(this);
    }

    /**
     * Does nothing when the fragment is not attached, because the builder needs the host activity.
     */
    private void showLoginWalletDialog() {

        if (isAdded()) {
            BaseApp.getInstance().trackScreen("/screen/menu/login MySabay", "mySabay view");
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.login_with_wallet);
            builder.content(R.string.login_with_wallet_info);
            // Accepts exactly six characters, for example 123456, and the input type limits the
            // keyboard to digits.
            builder.inputRange(6, 6);
            builder.inputType(InputType.TYPE_CLASS_NUMBER);
            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    BaseApp.getInstance().trackScreen("/screen/menu/login MySabay", "mySabay view cancel");

                }
            });
            // No prefill and empty input not allowed, so onInput only runs with a six-digit code.
            builder.input(this.getString(R.string.login_with_wallet_hint), null, false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {


                    BaseApp.getInstance().trackScreen("/screen/menu/login MySabay", "mySabay view login");
                    // Hands the code to the SessionManager singleton; this dialog does nothing
                    // with the result.
                    SessionManager.getInstance(getActivity()).checkLoginSabayWallet(charSequence.toString());

                }
            });
            // Kept in the field so that a lost connection can close it.
            dialog = builder.show();
        }
    }

    public void launchThirdActivity(String packageName) {
        // Passes the stored token, or "" when none is saved, together with the caller's package
        // name.
        Fragment confirmFrag = ConfirmFragment.newInstance(((BaseApp) getActivity().getApplication()).getPrefs().getString("token", ""), packageName);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.fragment_container, confirmFrag);
        // commit schedules the replacement and does not run it at once, so the container still
        // holds the old fragment when this returns.
        trans.commit();
    }

    @Override
    public void onClick(View v) {
        if (isAdded()) {
            Intent intent;
            // Payment, reload, online shop and profile start through the activity's
            // startActivityForResult, so their results reach the activity's onActivityResult, not
            // this fragment's.
            switch (v.getId()) {
                case R.id.card_payment:
                    intent = new Intent(getActivity(), PaymentActivity.class);
                    intent.putExtra(PaymentActivity.FROM, "payment");
                    getActivity().startActivityForResult(intent, PaymentActivity.PAYMENT_REQUEST_CODE);
                    break;
                case R.id.card_history:
                    Intent i = new Intent(getActivity(), HistoryListActivity.class);
                    getActivity().startActivity(i);
                    break;
                case R.id.card_setting:
                    intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("isSet", isSet);
                    startActivity(intent);
                    break;
                case R.id.card_reload:
                    intent = new Intent(getActivity(), PaymentActivity.class);
                    // Same activity as payment; only the FROM extra tells PaymentActivity which
                    // flow to show.
                    intent.putExtra(PaymentActivity.FROM, "reload");
                    getActivity().startActivityForResult(intent, PaymentActivity.PAYMENT_REQUEST_CODE);
                    break;
                case R.id.card_onlineshop:
                    intent = new Intent(getActivity(), OnlineShopActivity.class);
                    getActivity().startActivityForResult(intent, OnlineShopActivity.ONLINE_SHOP_REQUEST_CODE);
                    break;
                case R.id.card_transfer:
                    intent = new Intent(getActivity(), TransferGameActivity.class);
                    startActivity(intent);
                    break;
                case R.id.profile_picture_holder:
                    intent = new Intent(getActivity(), ProfileActivity.class);
                    getActivity().startActivityForResult(intent, ProfileActivity.PROFILE_REQUEST_CODE);

                    break;
                case R.id.card_login_with_wallet:
                    showLoginWalletDialog();
                    break;
                case R.id.card_help:
                    intent = new Intent(getActivity(), HelpActivity.class);
                    startActivity(intent);
                default:
                    break;


            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        // Tracked on every view creation, which includes the detach and attach done after a
        // language change.
        BaseApp.getInstance().trackScreen("/screen/menu", "menu");
        LogUtil.logDebug(TAG, "menu");

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the cached photo, so the next updateUI finds none and falls back to the facebook
        // lookup or the default avatar.
        UserSessionCache.clearPhoto();
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onNoInternet() {
        // dialog may still be null if the login dialog was never opened.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks that the screen went into the background, for example while SettingsActivity is
        // open.
        setting_flag = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // SettingsFragment.isLanguageChanged is static and shared, so it is reset here once it has
        // been consumed.
        if (setting_flag && SettingsFragment.isLanguageChanged) {
            // Detaching and reattaching destroys the view and inflates it again with the current
            // language resources, and onViewCreated clears setting_flag as it runs.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            SettingsFragment.isLanguageChanged = false;
            LogUtil.logDebug(TAG,"Language updated.");
        } else {
            updateUI();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Moves the header at a fifth of the scroll speed: scrolling 250 px shifts it 50 px, and
        // integer division keeps it still for scrolls under 5 px.
        int baseTranslationY = scrollY / 5;
        com.nineoldandroids.view.ViewHelper.setTranslationY(parallax_header, baseTranslationY);
    }

    @Override
    public void onStart() {
        if (isAdded()) {
            // The activity's intent keeps these extras, so each onStart with that intent opens the
            // confirm screen again.
            if (getActivity().getIntent().getExtras() != null) {
                boolean is_third_app = getActivity().getIntent().getExtras().getBoolean("from third app", false);
                String package_name = getActivity().getIntent().getExtras().getString("package");
                if (is_third_app) {
                    // package_name is null when the "package" extra is absent.
                    launchThirdActivity(package_name);
                }
            }
        }
        // The redirect above runs before the superclass onStart.
        super.onStart();
    }

    @Override
    public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState) {
        // Do nothing.
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before onResume, so every view field that updateUI uses is bound by the time it is
        // called.
        parallax_header = view.findViewById(R.id.parallax_header);

        webSocket = SessionManager.getInstance(getActivity());
        preferences = ((BaseApp) getActivity().getApplicationContext()).getPrefs();
        ObservableScrollView mScrollView = view.findViewById(R.id.scroll);
        mScrollView.setScrollViewCallbacks(this);
        txt_username = view.findViewById(R.id.txt_username);
        txt_user_id = view.findViewById(R.id.txt_user_id);
        coin_info = view.findViewById(R.id.coin_info);
        gold_info = view.findViewById(R.id.gold_info);
        vip_info = view.findViewById(R.id.vip_info);
        profile_picture_holder = view.findViewById(R.id.profile_picture_holder);
        profile_picture_holder.setOnClickListener(this);
        mBlurredView = view.findViewById(R.id.blurred_view);
        mBlurringView = view.findViewById(R.id.blurring_view);
        // The blurring view draws a blurred copy of mBlurredView, which setUpBluringView later
        // fills with the profile bitmap.
        mBlurringView.setBlurredView(mBlurredView);
        isFirstLaunch = false;
        // Clears the pause marker, which also ends the rebuild cycle started by a language change.
        setting_flag = false;

        // Card listeners are wired last, once all fields above are set.
        setUpCards(view);
    }

    /**
     * Reads only from UserSessionCache, so it shows whatever the session last stored; a null
     * header or profile leaves the matching views as they were.
     */
    public void updateUI() {
        if (isAdded()) {
            HeaderInfo headerInfo = UserSessionCache.getHeaderInfo();
            UserProfile userProfile = UserSessionCache.getUserProfile();
            if (headerInfo != null) {
                coin_info.setText(NumberFormatUtil.formatDigitsSpaced(String.valueOf(headerInfo.coin)));
                gold_info.setText(NumberFormatUtil.formatDigitsSpaced(String.valueOf(headerInfo.gold)));
                vip_info.setText(NumberFormatUtil.formatDigitsSpaced(String.valueOf(headerInfo.vip_point)));
                // Keeps the flag up to date for the settings card.
                isSet = headerInfo.secondary_password_set;
            }
            if (userProfile != null) {
                // Sends the user ID to tracking on every refresh.
                BaseApp.getInstance().trackAction(userProfile.getUserID());
                Bitmap bitmap = null;
                String username = userProfile.getName();
                String provider = userProfile.getProvider();
                // The photo is an encoded string that ImageCodec turns back into a bitmap.
                String photo = UserSessionCache.getPhoto();
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    bitmap = ImageCodec.decodeImage(photo);
                }
                // For facebook accounts a cached photo wins. The Graph request runs only when
                // nothing decoded from the cache and facebookProfile is non-null.
                if (provider.equals("facebook")) {
                    Profile facebookProfile = Profile.getCurrentProfile();

                    // When no facebook profile exists and no photo is cached, neither the picture
                    // nor the backdrop is changed.
                    if (facebookProfile != null && bitmap == null) {
                        String facebook_id = facebookProfile.getId();
                        if (facebook_id != null) {
                            LogUtil.logDebug(TAG,"Facebook id" + facebook_id);
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            Bundle params = new Bundle();
                            // Asks the Graph API for the large picture of "me"; the reply nests
                            // the address under picture, then data, then url.
                            params.putString("fields", "picture.type(large)");

                            new GraphRequest(
                                    com.facebook.AccessToken.getCurrentAccessToken(),
                                    "me",
                                    params,
                                    HttpMethod.GET,
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            if (response != null) {
                                                try {
                                                    JSONObject data = response.getJSONObject();
                                                    if (data != null) {
                                                        if (data.has("picture")) {
                                                            JSONObject profile_picture = data.getJSONObject("picture");
                                                            // A missing "data" or "url" key throws a
                                                            // JSONException, which the catch below prints.
                                                            final String url = profile_picture.getJSONObject("data").getString("url");
                                                            // The picture is read on its own thread, so the UI thread never waits
                                                            // for the network; the views are set back on the UI thread.
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    final Bitmap bitmap = getFacebookProfilePicture(url);
                                                                    profile_picture_holder.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // The fragment may have been detached while the
                                                                            // download ran, and a null bitmap means the download
                                                                            // failed, so both cases leave the views untouched.
                                                                            if (bitmap != null && isAdded()) {
                                                                                profile_picture_holder.setImageDrawable(new CircleDrawable(bitmap));
                                                                                setUpBluringView(bitmap);
                                                                                // Uploads only when the session marks a new account,
                                                                                // then clears the mark so later loads do not upload
                                                                                // again.
                                                                                if (webSocket.isAccountCreated()) {
                                                                                    // Scales to exactly 200 by 200 whatever the source
                                                                                    // size, so a 400 by 300 picture is stretched to a
                                                                                    // square before being encoded.
                                                                                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
                                                                                    String encoded = ImageCodec.encodeImage(scaled);
                                                                                    webSocket.uploadProfilePhoto(encoded);
                                                                                    webSocket.setAccountCreated(false);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
                            ).executeAsync();

                        }
                    } else if (bitmap != null) {
                        try {
                            profile_picture_holder.setImageDrawable(new CircleDrawable(bitmap));
                            setUpBluringView(bitmap);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Non-facebook accounts without a cached photo always show the bundled avatar,
                    // so this branch always sets a picture.
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
                    }
                    profile_picture_holder.setImageDrawable(new CircleDrawable(bitmap));
                    setUpBluringView(bitmap);
                }
                // By default the ID line shows only the formatted user ID.
                String nameOrId = NumberFormatUtil.formatThousands(userProfile.getUserID());
                // Stores the user ID in the preferences on every refresh.
                preferences.edit().putString("user_id", userProfile.getUserID()).apply();
                // When the stored "username" differs from the profile name, or none is stored, the
                // ID line gets an "ID " prefix.
                if (!((BaseApp) getActivity().getApplication()).getPrefs().getString("username", "").equals(userProfile
                        .getName())) {
                    nameOrId = String.format("ID %s", NumberFormatUtil.formatThousands(userProfile
                            .getUserID()));
                    username = userProfile.getName();
                }
                // Both cases show the profile name, since username already holds getName().
                txt_username.setText(username);
                txt_user_id.setText(nameOrId);
            }
        }
    }
}
