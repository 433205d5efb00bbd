/*
 * Robolectric tests of the profile screen reached from the dashboard avatar. They cover showing
 * and saving the server's profile, field and date checks, and a new photo taken by camera or
 * gallery through the crop screen. They also cover e-mail and phone verification, the security
 * password that unlocks admin mode, and the admin-only username, password and Facebook actions.
 * Each test calls openProfile, then drives views and MaterialDialogs through the small helpers,
 * waiting on the server fixture, the latest toast or the session singletons. Dialog helpers idle
 * the main looper before reading the latest dialog, so work the screen posted has run by then.
 */
package kh.com.sabay.wallet.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.soundcloud.android.crop.Crop;

import app.util.CircleDrawable;
import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.ProfileActivity;
import kh.com.sabay.wallet.views.MyPasswordInputField;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends WalletTestBase {

  /** The device's media store: it hands the camera the file the app names. */
  public static class MediaStoreOnDevice extends ContentProvider {
    /**
     * Whatever path arrives as arg comes back as a file Uri under EXTRA_STREAM, so a caller
     * receives a file Uri for a path it chose.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
      return out;
    }
    @Override public boolean onCreate() { return true; }
    /**
     * The data operations answer with null or 0, so queries and writes through this provider find
     * and change nothing.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Logs in, waits for the dashboard and opens the profile from its avatar. */
  private ProfileActivity openProfile(String username, String token) throws Exception {
    loggedIn(username, token);
    final MainActivity main = start(MainActivity.class, new Intent());
    // Profile and photo must both be cached before the avatar is clicked, so the profile screen
    // opens with data to show.
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null
        && UserSessionCache.getUserProfile() != null && UserSessionCache.getPhoto() != null);
    main.findViewById(R.id.profile_picture_holder).performClick();
    Intent next = nextStarted(main);
    assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    ProfileActivity profile = start(ProfileActivity.class, next);
    // Runs the posted work so the fields are filled before the test reads them.
    idle();
    return profile;
  }

  /** Logs in as admin through the security password dialog. */
  private void admin(ProfileActivity profile, String password) throws Exception {
    profile.findViewById(R.id.btn_set_security).performClick();
    type(dialog().getCustomView(), R.id.password_field, password);
    press(DialogAction.POSITIVE);
    // Success is read from the button's label switching to the change-password text, not from the
    // session flag.
    waitFor("admin mode", () -> button(profile, R.id.btn_set_security).getText().toString()
        .equals(app.getString(R.string.change_security_pass)));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static MaterialDialog dialog() {
    // Idling first lets a dialog shown from posted work exist before the latest one is fetched; a
    // dialog of another type would fail the cast.
    idle();
    return (MaterialDialog) ShadowDialog.getLatestDialog();
  }

  private static void press(DialogAction which) {
    dialog().getActionButton(which).performClick();
  }

  private static void type(View root, int id, String text) {
    // Password fields wrap their EditText, so the inner one is unwrapped; any other view must
    // itself be an EditText.
    View field = root.findViewById(id);
    ((EditText) (field instanceof MyPasswordInputField ? ((MyPasswordInputField) field).editText : field)).setText(text);
  }

  private static Button button(Activity activity, int id) {
    return activity.findViewById(id);
  }

  private static Object menuIcon(ProfileActivity profile) {
    idle();
    Toolbar toolbar = profile.findViewById(R.id.toolbar);
    // Returns the icon enum rather than the drawable, so tests compare which glyph the superuser
    // item shows; the idle call lets a menu rebuild finish first.
    return ((IconicsDrawable) toolbar.getMenu().findItem(R.id.action_superuser).getIcon()).getIcon();
  }

  private void toast(String text) throws Exception {
    // Only the most recent toast is compared, so one replaced by a later toast before the poll
    // sees it is missed.
    waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private String error(int id, Object... args) {
    // The inner message is formatted with its arguments first, then wrapped in the generic error
    // string, as invalid_year is with 1960 and 2009 below.
    return app.getString(R.string.error, app.getString(id, args));
  }

  // ---- R1 view and edit the profile ----

  @Test
  public void profileFromTheAvatarShowsAndSavesTheServerProfile() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    View screen = profile.getWindow().getDecorView();
    String shown = texts(profile);
    // The trailing newline keeps a short value such as the day from matching inside a longer one
    // such as the year.
    for (String value : new String[]{"Dara Kim", "2", "November", "1995", "dara@example.com", "0969876543"})
      assertTrue(shown, shown.contains(value + "\n"));
    SwitchCompat female = profile.findViewById(R.id.sex_switch);
    assertTrue(female.isChecked());
    Button save = button(profile, R.id.btn_save);
    // Save starts disabled because nothing differs yet from the loaded profile.
    assertFalse(save.isEnabled());

    type(screen, R.id.ed_profile_name, "Dara Kim Sok");
    female.toggle();
    type(screen, R.id.ed_profile_phone, "0969876544");
    assertTrue(save.isEnabled());
    save.performClick();
    waitFor("the saved profile", () -> "Dara Kim Sok".equals(server.user(1001002).name));
    // Turning the switch off from its checked, female state must save Male.
    assertEquals("Male", server.user(1001002).sex);
    assertEquals("0969876544", server.user(1001002).phone);
    toast(app.getString(R.string.profile_saved));
    // After a save the saved values become the baseline, so Save turns off again.
    assertFalse(save.isEnabled());
  }

  @Test
  public void onlyAValidChangeEnablesSave() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    View screen = profile.getWindow().getDecorView();
    Button save = button(profile, R.id.btn_save);
    type(screen, R.id.ed_profile_name, "Dara K");
    assertTrue(save.isEnabled());
    // Typing the original value back disables Save: it tracks a difference from the loaded
    // profile, not whether a field was touched.
    type(screen, R.id.ed_profile_name, "Dara Kim");
    assertFalse(save.isEnabled());
    type(screen, R.id.ed_profile_birth_day, "3");
    assertTrue(save.isEnabled());
    type(screen, R.id.ed_profile_birth_day, "2");
    assertFalse(save.isEnabled());
    ((SwitchCompat) profile.findViewById(R.id.sex_switch)).toggle();
    assertTrue(save.isEnabled());
    ((SwitchCompat) profile.findViewById(R.id.sex_switch)).toggle();
    assertFalse(save.isEnabled());
    // An address with no dot in its domain is refused, so Save stays off.
    type(screen, R.id.ed_profile_email, "dara@example");
    assertFalse(save.isEnabled());
    type(screen, R.id.ed_profile_email, "dara@example.org");
    assertTrue(save.isEnabled());
    // One invalid field disables Save although the e-mail change above is valid; 8 and 12 digits
    // are refused here and 9 accepted, beside the stored 10.
    type(screen, R.id.ed_profile_phone, "09698765");
    assertFalse(save.isEnabled());
    type(screen, R.id.ed_profile_phone, "096987654321");
    assertFalse(save.isEnabled());
    type(screen, R.id.ed_profile_phone, "096987654");
    assertTrue(save.isEnabled());
  }

  @Test
  public void impossibleDatesAndYearsOutOfRangeAreRefused() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    View screen = profile.getWindow().getDecorView();
    Spinner month = profile.findViewById(R.id.spinner_months);
    // Day 30 with the month at position 2 is refused by the screen's date check.
    type(screen, R.id.ed_profile_birth_day, "30");
    month.setSelection(2);
    idle();
    button(profile, R.id.btn_save).performClick();
    toast(error(R.string.invalid_date));
    // The refusal restores the stored date: the month returns to position 11 and the day to 2.
    assertEquals(11, month.getSelectedItemPosition());
    assertEquals("2", ((EditText) profile.findViewById(R.id.ed_profile_birth_day)).getText().toString());

    // 1959 is one below the 1960 bound passed into the message, so the server's birthday stays as
    // it was.
    type(screen, R.id.ed_profile_birth_year, "1959");
    button(profile, R.id.btn_save).performClick();
    toast(error(R.string.invalid_year, 1960, 2009));
    assertEquals("1995-11-02", server.user(1001002).birthday);

    // 1960 itself is accepted, so the lower bound is inclusive.
    type(screen, R.id.ed_profile_birth_year, "1960");
    button(profile, R.id.btn_save).performClick();
    waitFor("the saved birthday", () -> "1960-11-02".equals(server.user(1001002).birthday));
  }

  @Test
  public void leavingWithChangesAsksToSave() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    type(profile.getWindow().getDecorView(), R.id.ed_profile_name, "Dara Kimsan");
    // With an unsaved name, the back press asks first and leaves the screen open.
    profile.onBackPressed();
    assertEquals(app.getString(R.string.do_you_want_to_save), dialog().getContentView().getText().toString());
    assertFalse(profile.isFinishing());
    // Confirming saves the change, and only after that does the screen finish.
    press(DialogAction.POSITIVE);
    waitFor("the saved name", () -> "Dara Kimsan".equals(server.user(1001002).name));
    assertTrue(profile.isFinishing());
  }

  // ---- R2 profile photo ----

  @Test
  public void cameraPictureIsCroppedUploadedAndShown() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    // Registers the provider above under the media authority for the rest of this test.
    Robolectric.setupContentProvider(MediaStoreOnDevice.class, "media");
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Capture";
    // A resolvable capture intent together with the camera feature sends the screen down the
    // camera path.
    shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    shadowOf(profile.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

    profile.findViewById(R.id.profile_picture_holder).performClick();
    // The avatar click first asks for storage permission with request code 550.
    assertEquals(550, shadowOf(profile).getLastRequestedPermission().requestCode);
    // The intent started alongside the request is taken and not inspected, so the next one read is
    // the capture intent.
    nextStarted(profile);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The grant is set on the app shadow and then delivered by hand, since Robolectric does not
    // answer the request itself.
    profile.onRequestPermissionsResult(550, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[]{PackageManager.PERMISSION_GRANTED});
    // The positive button of the dialog that follows the grant leads to the capture intent.
    press(DialogAction.POSITIVE);

    Intent capture = nextStarted(profile);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The screen names the output file; the test writes a 640x480 JPEG there, as a camera app
    // would.
    File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    try (FileOutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);

    // The crop request reads the captured file and names its own output, which is filled here with
    // a 300x300 image.
    Intent crop = nextStarted(profile);
    assertEquals(Uri.fromFile(photo), crop.getData());
    Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
      Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

    // The old photo value lets the wait detect the change the upload makes.
    String before = server.user(1001002).photo;
    button(profile, R.id.btn_save).performClick();
    waitFor("the uploaded photo", () -> !before.equals(server.user(1001002).photo));
    toast(app.getString(R.string.profile_picture_uploaded));
    // The cached photo must match the server's new one before the avatar is read.
    waitFor("the photo from the server", () -> server.user(1001002).photo.equals(UserSessionCache.getPhoto()));
    idle();
    Bitmap shown = ((CircleDrawable) ((ImageView) profile.findViewById(R.id.profile_picture_holder)).getDrawable()).bitmap;
    // The 300x300 crop is shown as a 200x200 circle bitmap.
    assertEquals(200, shown.getWidth());
    assertEquals(200, shown.getHeight());
  }

  @Test
  public void withoutACameraTheGalleryOpensAndACropErrorIsShown() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Without the camera feature, and with the permission already granted, the click opens the
    // gallery directly.
    shadowOf(profile.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    profile.findViewById(R.id.profile_picture_holder).performClick();
    Intent gallery = nextStarted(profile);
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    Uri picked = Uri.parse("content://media/external/images/media/7");
    shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

    Intent crop = nextStarted(profile);
    assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
    assertEquals(picked, crop.getData());
    // A crop error carries its exception under the error key, and its message must appear as the
    // toast.
    shadowOf(profile).receiveResult(crop, Crop.RESULT_ERROR, new Intent().putExtra("error", new IllegalStateException("no picture")));
    toast("no picture");
    // The failed crop leaves nothing new to save.
    assertFalse(button(profile, R.id.btn_save).isEnabled());
  }

  // ---- R3 verify e-mail and phone ----

  @Test
  public void verifyButtonsSendTheirRequests() throws Exception {
    // Zero marks that no phone code has been issued, so the waits below can see one arrive.
    server.user(1001002).phone_verify_code = 0;
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    View screen = profile.getWindow().getDecorView();
    profile.findViewById(R.id.btn_verify_email).performClick();
    waitFor("the e-mail", () -> server.lastMessage("dara@example.com") != null);
    // The mail must carry a verification link path.
    assertTrue(server.lastMessage("dara@example.com").contains("/verify?code="));
    toast(app.getString(R.string.sent_email, "dara@example.com"));

    profile.findViewById(R.id.btn_verify_phone).performClick();
    waitFor("the phone code", () -> server.user(1001002).phone_verify_code != 0);
    // The test also waits for the code to reach the cached profile before clicking again.
    waitFor("the profile with the code", () -> UserSessionCache.getUserProfile().phone_verify_code != 0);
    idle();
    // With a code issued, the same button now shows it in a dialog instead of requesting a new
    // one.
    profile.findViewById(R.id.btn_verify_phone).performClick();
    assertEquals(app.getString(R.string.profile_verify_phone_desc, String.valueOf(server.user(1001002).phone_verify_code)),
        dialog().getContentView().getText().toString());
    dialog().dismiss();

    String mail = server.lastMessage("dara@example.com");
    // Emptying the e-mail and phone hides both verify buttons.
    type(screen, R.id.ed_profile_email, "");
    type(screen, R.id.ed_profile_phone, "");
    assertEquals(View.GONE, profile.findViewById(R.id.btn_verify_email).getVisibility());
    assertEquals(View.GONE, profile.findViewById(R.id.btn_verify_phone).getVisibility());
    profile.findViewById(R.id.btn_verify_email).performClick();
    profile.findViewById(R.id.btn_verify_phone).performClick();
    // Clicks on the hidden buttons open no dialog.
    assertFalse(dialog().isShowing());
    idle();
    // assertSame checks for the very same String object, proving that no new mail was recorded.
    assertSame(mail, server.lastMessage("dara@example.com"));
  }

  // ---- R4 security password and admin mode ----

  @Test
  public void firstSecurityPasswordThenAdminModeUnlocksTheAdminFields() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    // The menu icon tracks the security state: a key before any security password, a lock once one
    // is set, an open lock in admin mode.
    assertEquals(GoogleMaterial.Icon.gmd_vpn_key, menuIcon(profile));
    // The admin fields stay hidden until admin mode.
    assertEquals(View.GONE, profile.findViewById(R.id.ln_change_group).getVisibility());
    profile.findViewById(R.id.btn_set_security).performClick();
    // With no security password yet, the dialog asks for the new one twice.
    type(dialog().getCustomView(), R.id.password_field, "dara-secret");
    type(dialog().getCustomView(), R.id.password_confirm_field, "dara-secret");
    press(DialogAction.POSITIVE);
    waitFor("the security password", () -> "dara-secret".equals(server.user(1001002).security_password));
    toast(app.getString(R.string.new_security_password_saved));
    // Once the password exists, the button label switches to the login action.
    waitFor("the login button", () -> button(profile, R.id.btn_set_security).getText().toString()
        .equals(app.getString(R.string.auth_security_pass)));
    assertEquals(GoogleMaterial.Icon.gmd_lock, menuIcon(profile));

    profile.findViewById(R.id.btn_set_security).performClick();
    type(dialog().getCustomView(), R.id.password_field, "dara-wrong");
    press(DialogAction.POSITIVE);
    toast(app.getString(R.string.incorrect_password));
    // A wrong password leaves the session out of admin mode.
    assertFalse(SessionManager.instance.isAdmin());

    admin(profile, "dara-secret");
    assertEquals(View.VISIBLE, profile.findViewById(R.id.ln_change_group).getVisibility());
    assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_link_facebook).getVisibility());
    assertEquals(GoogleMaterial.Icon.gmd_lock_open, menuIcon(profile));

    // Leaving finishes the screen at once, but admin mode ends afterwards, so the flag is polled
    // rather than asserted.
    profile.onBackPressed();
    assertTrue(profile.isFinishing());
    waitFor("admin mode to end", () -> !SessionManager.instance.isAdmin());
  }

  @Test
  public void passwordDialogsRefuseBadInput() throws Exception {
    ProfileActivity profile = openProfile("dara.kim", "tok-dara-0002");
    profile.findViewById(R.id.btn_set_security).performClick();
    type(dialog().getCustomView(), R.id.password_field, "dara-secret");
    // The confirmation differs only in letter case and is still refused.
    type(dialog().getCustomView(), R.id.password_confirm_field, "dara-secreT");
    press(DialogAction.POSITIVE);
    toast(app.getString(R.string.password_mismatch));
    profile.findViewById(R.id.btn_set_security).performClick();
    // Seven characters are refused, while the eleven of the first attempt passed the length check;
    // the server stores nothing.
    type(dialog().getCustomView(), R.id.password_field, "dara-se");
    type(dialog().getCustomView(), R.id.password_confirm_field, "dara-se");
    press(DialogAction.POSITIVE);
    toast(app.getString(R.string.password_length));
    assertNull(server.user(1001002).security_password);
  }

  // ---- R5 set a username and password (admin) ----

  @Test
  public void adminSetsAUsernameAndPassword() throws Exception {
    // Presets this account's security password on the server so admin mode can be entered without
    // the set-password flow.
    server.user(1001003).security_password = "vanna-secret";
    // This account logs in with a phone number as its username.
    ProfileActivity profile = openProfile("0887654321", "tok-vanna-0003");
    admin(profile, "vanna-secret");
    // For this account the set group shows instead of the change group.
    assertEquals(View.VISIBLE, profile.findViewById(R.id.ln_set_group).getVisibility());
    assertEquals(View.GONE, profile.findViewById(R.id.ln_change_group).getVisibility());

    profile.findViewById(R.id.btn_set_user_password).performClick();
    // A username alone, with the password fields left empty, is refused with invalid_user.
    type(dialog().getCustomView(), R.id.username_field, "vanna");
    press(DialogAction.POSITIVE);
    toast(app.getString(R.string.invalid_user));

    profile.findViewById(R.id.btn_set_user_password).performClick();
    type(dialog().getCustomView(), R.id.username_field, "vanna.sok");
    type(dialog().getCustomView(), R.id.password_field, "vanna12345");
    type(dialog().getCustomView(), R.id.password_confirm_field, "vanna12345");
    press(DialogAction.POSITIVE);
    waitFor("the username", () -> "vanna.sok".equals(server.user(1001003).username));
    // The fixture keeps the password exactly as sent, so it can be compared directly.
    assertEquals("vanna12345", server.user(1001003).password);
    toast(app.getString(R.string.new_username_saved));
    // Saving the username ends admin mode by itself.
    waitFor("admin mode to end", () -> !SessionManager.instance.isAdmin());
  }

  // ---- R6 change username and account password (admin) ----

  @Test
  public void adminChangesUsernameAndPasswordThenLogsInAgain() throws Exception {
    ProfileActivity profile = openProfile("sokha.chan", "tok-sokha-0001");
    // The fixture already holds this security password for the account, so admin mode opens
    // without setting one.
    admin(profile, "secure1234");
    profile.findViewById(R.id.btn_change_username).performClick();
    type(dialog().getCustomView(), R.id.old_username_field, "sokha.chan");
    // This first new name is refused with user_err, while the longer one below is saved.
    type(dialog().getCustomView(), R.id.new_username_field, "sokha");
    press(DialogAction.POSITIVE);
    toast(app.getString(R.string.user_err));
    profile.findViewById(R.id.btn_change_username).performClick();
    type(dialog().getCustomView(), R.id.old_username_field, "sokha.chan");
    type(dialog().getCustomView(), R.id.new_username_field, "sokha.chan.kh");
    press(DialogAction.POSITIVE);
    waitFor("the new username", () -> "sokha.chan.kh".equals(server.user(1001001).username));
    toast(app.getString(R.string.new_username_saved));

    // Clearing the user id lets the wait below see it set again by the login that follows the
    // password change.
    SessionManager.instance.userId = null;
    profile.findViewById(R.id.btn_change_password).performClick();
    type(dialog().getCustomView(), R.id.password_field, "sokha-new-pass");
    type(dialog().getCustomView(), R.id.password_confirm_field, "sokha-new-pass");
    press(DialogAction.POSITIVE);
    waitFor("the new password", () -> "sokha-new-pass".equals(server.user(1001001).password));
    toast(app.getString(R.string.new_password_saved));
    waitFor("the login with the token", () -> "1001001".equals(SessionManager.instance.userId));
    // After that login the token in preferences is unchanged and the screen stays open.
    assertEquals("tok-sokha-0001", prefs.getString("token", ""));
    assertFalse(profile.isFinishing());
  }

  // ---- R7 link and unlink Facebook (admin) ----

  /** Clicks link, confirms, and answers the Facebook login as a finished login with this token. */
  private void linkFacebook(ProfileActivity profile, String fbToken) throws Exception {
    profile.findViewById(R.id.btn_link_facebook).performClick();
    assertEquals(app.getString(R.string.link_fb_confirm_msg), dialog().getContentView().getText().toString());
    press(DialogAction.POSITIVE);
    Intent login = nextStarted(profile);
    assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
    // The Facebook request parcelable is taken from the login intent so that the result can be
    // built for it.
    Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    // The token names the app's Facebook id and a fixed user id, with permissions, expiry and the
    // other optional fields left null.
    AccessToken token = new AccessToken(fbToken, FacebookSdk.getApplicationId(), "100077", Arrays.asList("public_profile", "email"),
        null, null, null, null, null);
    // LoginClient.Result.createTokenResult is not public, so it is looked up by name and opened by
    // reflection to build the result FacebookActivity would return.
    Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
    result.setAccessible(true);
    // The result goes back under the login fragment's result key as a successful activity result.
    shadowOf(profile).receiveResult(login, Activity.RESULT_OK,
        new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
  }

  @Test
  public void adminLinksAndUnlinksFacebook() throws Exception {
    ProfileActivity profile = openProfile("sokha.chan", "tok-sokha-0001");
    admin(profile, "secure1234");
    Button link = button(profile, R.id.btn_link_facebook);
    assertEquals(app.getString(R.string.link_facebook), link.getText().toString());

    // The server refuses this token: an error toast, no current token left in the SDK and no link
    // stored.
    linkFacebook(profile, "fb-token-bopha");
    toast(app.getString(R.string.profile_link_facebook_err));
    assertNull(AccessToken.getCurrentAccessToken());
    assertNull(server.user(1001001).facebook);

    // A token the server accepts is stored as the user's Facebook link.
    linkFacebook(profile, "fb-token-sokha");
    waitFor("the link", () -> "fb-token-sokha".equals(server.user(1001001).facebook));
    toast(app.getString(R.string.successful_link_fb_msg));
    // After linking, the same button offers unlinking.
    waitFor("the unlink button", () -> app.getString(R.string.unlink_facebook).equals(link.getText().toString()));

    // Clicking the button, now in its unlink role, confirms and then removes the link, and the
    // SDK's current token ends up cleared.
    link.performClick();
    assertEquals(app.getString(R.string.unlink_fb_confirm_msg), dialog().getContentView().getText().toString());
    press(DialogAction.POSITIVE);
    waitFor("the unlink", () -> server.user(1001001).facebook == null);
    toast(app.getString(R.string.successful_unlink_fb_msg));
    waitFor("the link button", () -> app.getString(R.string.link_facebook).equals(link.getText().toString()));
    assertNull(AccessToken.getCurrentAccessToken());
  }
}
