/*
 * Drives the sign-in screen end to end through the helpers inherited from YumeTestCase:
 * registering by email with a profile picture, logging in, recovering a password, entering as a
 * guest, Facebook sign-in and skipping the screen with a stored token. Each test starts the app,
 * taps views by id, then either checks the toast shown or follows the app to YumeMainActivity and
 * reads the logged user. Two picture tests swap in the Gallery content provider at the media
 * store's authority, so that camera and gallery results resolve to files the test writes itself.
 */
package com.pelrano.yume.core.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;

import com.facebook.Session;
import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeMainMenuViewPagerFragment;
import com.pelrano.yume.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

public class YumeAuthenticationActivityTest extends YumeTestCase {

    /**
     * The login form opens inside the same activity, so the activity returned here is the one the
     * tests go on typing into.
     */
    private YumeAuthenticationActivity openLoginForm() throws Exception {
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.login_fragment_btn);
        settle();
        return auth;
    }

    @Test
    public void termsOfUseOpenInADialog() throws Exception {
        // Tapping the terms link opens a dialog rather than a new activity, so the check reads the
        // latest dialog for its WebView.
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.terms);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.terms_webView) instanceof WebView);
    }

    @Test
    public void registersWithEmailAndReachesTheMainScreen() throws Exception {
        final YumeAuthenticationActivity auth = startApp();
        // The checkbox is ticked before the register button is pressed; the Facebook tests below
        // do the same before their button.
        click(auth, R.id.checkBox);
        click(auth, R.id.login_fragment_register_btn);
        // The country spinner is polled until it holds at least one entry, so that no field is
        // typed into before the list has filled.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.Spinner) auth.findViewById(R.id.user_reg_fragment_country_spinner)).getCount() > 0;
            }
        });
        String email = newEmail();
        type(auth, R.id.user_reg_fragment_user, "Ana Reg");
        type(auth, R.id.user_reg_fragment_email, email);
        type(auth, R.id.user_reg_fragment_password, "secret123");
        click(auth, R.id.user_reg_fragment_picture_layout);
        settle();
        clickInDialog(R.id.picture_overlay_gallery);
        // Choosing the gallery option starts an ACTION_PICK for a result, and the test answers it
        // by hand. It writes a 300 by 200 red JPEG into the cache and sends back its file Uri with
        // RESULT_OK.
        ShadowActivity.IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(auth.getCacheDir(), "face.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        click(auth, R.id.user_reg_fragment_next);

        YumeMainActivity main = next(auth, YumeMainActivity.class);
        assertTrue(main.isRegistered());
        assertEquals("Ana Reg", main.getLoggedUser().getName());
        assertEquals(email, main.getLoggedUser().getEmail());
        // The picture counts as uploaded only when the user's image URL points at the test server.
        assertTrue(main.getLoggedUser().getImgUrl().startsWith(server.url()));
        assertEquals(1, main.getLoggedUser().getCountry());
    }

    /**
     * Unlike the email test, this stops once the picture dialog is open, so callers can pick the
     * camera or gallery option next.
     */
    private static YumeAuthenticationActivity registrationForm() throws Exception {
        final YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.checkBox);
        click(auth, R.id.login_fragment_register_btn);
        settle();
        click(auth, R.id.user_reg_fragment_picture_layout);
        settle();
        return auth;
    }

    /**
     * Fills a 300 by 200 bitmap with rest, then clips to the top 50 rows and paints them with top.
     * For example, writePicture(f, RED, BLUE) gives rows 0 to 49 red and rows 50 to 199 blue,
     * saved as JPEG at quality 95.
     */
    private static void writePicture(File file, int top, int rest) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(rest);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.clipRect(0, 0, 300, 50);
        canvas.drawColor(top);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    /**
     * Compares only the red and blue channels, each within 59, and ignores green, which tolerates
     * JPEG colour shift. A pixel of (250, 10, 30) is near RED, since 5 and 30 are both under 60,
     * while pure blue against RED differs by 255 in both channels.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }

    @Test
    public void aPictureTakenWhileTheScreenIsRecreatedShows() throws Exception {
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the package manager resolve the
        // capture intent, so the app has a camera to start.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(device().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        YumeAuthenticationActivity auth = registrationForm();
        clickInDialog(R.id.picture_overlay_camera);
        ShadowActivity.IntentForResult shot = shadowOf(auth).getNextStartedActivityForResult();
        // the camera app writes the picture to the file that the app named (the media store hands it on)
        writePicture(new File(android.os.Environment.getExternalStorageDirectory(), ".img"), Color.RED, Color.RED);
        // The result is delivered to a recreated activity with null data. The new instance
        // therefore has to show the picture from what it kept across recreation, since there is no
        // Uri in the result.
        YumeAuthenticationActivity again = recreate(auth);
        shadowOf(again).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        settle();
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) again.findViewById(
                R.id.user_reg_fragment_picture_view)).getDrawable()).getBitmap();
        assertTrue(near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), Color.RED));
    }

    /** The device's gallery: the picture it hands on, as the media store keeps it. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Static, so every Gallery instance shares it and it stays set between tests; the gallery
         * test assigns it before the provider is registered.
         */
        static File picture;

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any query with a single row whose DATA column holds the picture's absolute path,
         * whatever the uri, projection or selection.
         */
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getAbsolutePath()});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /** A file handed to another app is first scanned: the media store answers its content URI. */
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle scanned = new android.os.Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return scanned;
        }

        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The picture is red in its top 50 rows and blue below, and its EXIF orientation is set to
     * ROTATE_90. A correct display therefore has to turn it.
     */
    @Test
    public void aTurnedPictureFromTheGalleryIsShownUpright() throws Exception {
        Gallery.picture = new File(device().getCacheDir(), "turned.jpg");
        writePicture(Gallery.picture, Color.RED, Color.BLUE);
        android.media.ExifInterface exif = new android.media.ExifInterface(Gallery.picture.getAbsolutePath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "" + android.media.ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        final Uri picked = Uri.parse("content://media/external/images/media/7");
        // Opening the picked content Uri gives a fresh FileInputStream on each call, so the app
        // can read the picture more than once. A missing file is rethrown unchecked because
        // Supplier.get declares no checked exception.
        shadowOf(device().getContentResolver()).registerInputStreamSupplier(picked, new java.util.function.Supplier<java.io.InputStream>() {
            public java.io.InputStream get() {
                try {
                    return new java.io.FileInputStream(Gallery.picture);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        YumeAuthenticationActivity auth = registrationForm();
        clickInDialog(R.id.picture_overlay_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
        shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Turned a quarter clockwise, the 300 by 200 picture stands 200 wide and 300 high, and its
        // top 50 rows become the 50 rightmost columns. So a pixel 5 from the right edge is red,
        // and one 5 from the top in the middle is blue.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) auth.findViewById(
                R.id.user_reg_fragment_picture_view)).getDrawable()).getBitmap();
        // Turned a quarter clockwise, the red top strip stands at the right
        assertTrue(near(shown.getPixel(shown.getWidth() / 2, 5), Color.BLUE));
        assertTrue(near(shown.getPixel(shown.getWidth() - 5, shown.getHeight() / 2), Color.RED));
    }

    /**
     * The application context lets tests reach the package manager, cache dir and content resolver
     * before any activity exists.
     */
    private static android.app.Application device() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        String email = newEmail();
        register(email, "Bea Login", "password1");
        YumeMainActivity main = logIn(openLoginForm(), email, "password1");
        assertEquals("Bea Login", main.getLoggedUser().getName());
        // A successful login leaves an access token in the SESSION preferences.
        assertNotNull(main.getSharedPreferences(Utils.SESSION, 0).getString(Utils.ACCESS_TOKEN, null));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        String email = newEmail();
        register(email, "Cai Wrong", "password1");
        YumeAuthenticationActivity auth = openLoginForm();
        type(auth, R.id.user_login_fragment_email, email);
        type(auth, R.id.user_login_fragment_password, "password2");
        click(auth, R.id.user_login_fragment_next);
        settleUntilToast(text(R.string.wrong_login));
        // peek checks without removing that no next activity was started after the refusal.
        assertTrue(shadowOf(auth).peekNextStartedActivity() == null);
    }

    /**
     * Polls the current toast until it equals expected; while no toast has been shown, equals
     * returns false and the wait goes on.
     */
    private static void settleUntilToast(final String expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(toast());
            }
        });
    }

    @Test
    public void theLoginFormChecksItsFields() throws Exception {
        // Validation goes in order, each step with a synchronous toast. Empty fields are refused
        // first. A five-character password is refused even with a well-formed email. A long enough
        // password with a malformed email is refused last.
        YumeAuthenticationActivity auth = openLoginForm();
        click(auth, R.id.user_login_fragment_next);
        assertEquals(text(R.string.user_login_fields_required), toast());
        type(auth, R.id.user_login_fragment_email, "someone@example.org");
        type(auth, R.id.user_login_fragment_password, "short");
        click(auth, R.id.user_login_fragment_next);
        assertEquals(text(R.string.user_login_short_pass), toast());
        type(auth, R.id.user_login_fragment_email, "not an email");
        type(auth, R.id.user_login_fragment_password, "long enough");
        click(auth, R.id.user_login_fragment_next);
        assertEquals(text(R.string.user_login_not_valid_email), toast());
    }

    @Test
    public void guestEntersTheMainScreen() throws Exception {
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.login_fragment_no_register_btn);
        YumeMainActivity main = next(auth, YumeMainActivity.class);
        settle();
        assertFalse(main.isRegistered());
        // A guest reaches the main screen unregistered, with the main menu pager fragment added
        // under its tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(YumeMainMenuViewPagerFragment.TAG));
    }

    @Test
    public void recoversAPasswordByMail() throws Exception {
        String email = newEmail();
        register(email, "Dan Forgot", "password1");
        YumeAuthenticationActivity auth = openLoginForm();
        click(auth, R.id.user_login_fragment_forgot_btn);
        settle();
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password_text)).setText(email);
        clickInDialog(R.id.password_send_button);
        settleUntilToast(text(R.string.password_sent) + " " + email);
        // The last outbox entry is the newest mail: element 0 is its recipient and element 1 the
        // new password. The test proves that password by logging in with it.
        List<String[]> outbox = server.outbox();
        String[] mail = outbox.get(outbox.size() - 1);
        assertEquals(email, mail[0]);
        assertEquals("Dan Forgot", logIn(auth, email, mail[1]).getLoggedUser().getName());
    }

    @Test
    public void signsInWithTheDeviceFacebookAccount() throws Exception {
        // A device Facebook account is put in place first, with a unique id from nanoTime. Without
        // it the same button ends in the failure toast tested below.
        Session.signInDeviceAccount("fb-" + System.nanoTime(), "Eva Facebook", newEmail());
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.checkBox);
        click(auth, R.id.login_fragment_facebook_btn);
        YumeMainActivity main = next(auth, YumeMainActivity.class);
        assertEquals("Eva Facebook", main.getLoggedUser().getName());
        assertNotNull(main.getLoggedUser().getFacebookId());
    }

    @Test
    public void facebookLoginFailsWithoutAnAccount() throws Exception {
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.checkBox);
        click(auth, R.id.login_fragment_facebook_btn);
        settleUntilToast(text(R.string.facebook_login_failed));
    }

    @Test
    public void aStoredTokenSkipsTheLoginScreen() throws Exception {
        String email = newEmail();
        String token = register(email, "Fay Token", "password1").getString("token");
        // commit writes the token synchronously, so the second launch already sees it and goes
        // straight to the main screen.
        startApp().getSharedPreferences(Utils.SESSION, 0).edit().putString(Utils.ACCESS_TOKEN, token).commit();
        YumeAuthenticationActivity auth = startApp();
        assertEquals("Fay Token", next(auth, YumeMainActivity.class).getLoggedUser().getName());
    }
}
