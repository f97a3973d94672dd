/*
 * Drives the app end to end through Robolectric against a live server, covering offers and
 * requests as they are published, edited and closed, and checking each result both in the UI and
 * by fetching the item back over REST. Small helpers open screens in order: arcItem opens the arc
 * menu, pickFromGallery answers the picture chooser, form waits for the offer form, and
 * ownProfileList finds the shown profile list. Network faults are injected with failing and
 * answering, and are cleared with failing(null) before the retry. PictureCamera stands in for the
 * device camera in the tests that use it, and cameraScreenShown drives the preview surface
 * callbacks by hand.
 */
package com.pelrano.yume.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.Callable;

/** Publishing, editing and closing offers and requests. */
public class YumePublishingTest extends YumeTestCase {

    /** The device's camera: a picture taken hands the app a JPEG of the scene. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The real Camera is kept so that the JPEG callback receives the same instance the app
         * opened.
         */
        @RealObject
        private Camera camera;

        /** As on a device, a picture is taken only from a running preview, which then stops. */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Taking a picture with no preview running throws here, so a test fails if the app
            // shoots before it has started its preview.
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            // The preview is stopped before the callback runs, so the app must restart it if it
            // wants to take another picture.
            stopPreview();
            // The scene is a 640x480 image filled with green. The camera test later expects the
            // stored picture to be 320 wide, which is half this width, and green at its centre.
            android.graphics.Bitmap scene = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.GREEN);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            scene.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, bytes);
            // Only the JPEG callback is invoked; the shutter and raw callbacks are ignored, so a
            // null jpeg callback would throw here.
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    /**
     * The last child of the arc menu's first column is its toggle, so it is clicked first to open
     * the menu. The entry at the given index is then returned unclicked. In these tests index 1
     * leads to the offer pictures and index 0 to the request form.
     */
    private static View arcItem(YumeMainActivity main, int index) {
        ViewGroup column = (ViewGroup) ((ViewGroup) main.findViewById(R.id.arc_menu_2)).getChildAt(0);
        // The toggle's position is computed from the child count, so adding entries to the column
        // does not change which view opens the menu.
        column.getChildAt(column.getChildCount() - 1).performClick();
        return column.getChildAt(index);
    }

    /**
     * The chooser gets two answers. The first carries a generated JPEG filled with the given
     * color, and the second carries null for the result request that follows.
     */
    private static void pickFromGallery(YumeMainActivity main, int color) throws Exception {
        click(main, R.id.upload_button_gallery);
        // The file name includes the color, so picking twice with different colors never reuses
        // the same file.
        answer(main, new Intent().setData(pictureFile("picked" + color + ".jpg", color)));
        answer(main, null);
    }

    /**
     * Waits until the first picture slot is visible, which shows the offer form is on screen, and
     * only then looks up the fragment. Callers also use it purely as a wait.
     */
    private static YumeOfferFormFragment form(final YumeMainActivity main) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The null check runs before isShown because the view does not exist until the
                // form is inflated.
                return main.findViewById(R.id.first_image) != null && main.findViewById(R.id.first_image).isShown();
            }
        });
        // The result is null if no fragment with this tag is attached, even after the wait
        // succeeds.
        return (YumeOfferFormFragment) main.getSupportFragmentManager().findFragmentByTag(YumeOfferFormFragment.TAG);
    }

    /**
     * Reads the item back from the server by id and returns its "item" object, so assertions check
     * what was stored rather than what the UI shows.
     */
    private static JSONObject serverItem(int itemId) throws Exception {
        return new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_ITEM_BY_ID_URL + "?itemId=" + itemId))
                .getJSONObject("item");
    }

    /**
     * Takes the last item in the logged-in user's list as the newest offer. It throws
     * IndexOutOfBoundsException when the user has no items.
     */
    private static YumeItem lastOffer(YumeMainActivity main) {
        return main.getLoggedUser().getItems().get(main.getLoggedUser().getItems().size() - 1);
    }

    /** Opens the offer form with a picture from the gallery. */
    private static void offerFormWithAPicture(YumeMainActivity main) throws Exception {
        arcItem(main, 1).performClick();
        settle();
        pickFromGallery(main, Color.RED);
        form(main);
    }

    /** Opens the offer form with a first picture and a second one, both from the gallery. */
    private static void offerFormWithTwoPictures(YumeMainActivity main) throws Exception {
        // The second slot is filled only after the first form is fully shown. The call to form at
        // the end waits for the form to come back after the second pick.
        offerFormWithAPicture(main);
        click(main, R.id.second_image);
        settle();
        pickFromGallery(main, Color.BLUE);
        form(main);
    }

    @Test
    public void publishesAnOfferWithTwoPicturesFromTheGallery() throws Exception {
        final YumeMainActivity main = signIn("Publisher");
        offerFormWithTwoPictures(main);
        // The form opens with the sell option already selected, which is why the server reports
        // sell as 1 without any click.
        assertTrue(main.findViewById(R.id.sell_button).isSelected());
        type(main, R.id.request_name, "Skates");
        type(main, R.id.request_tags, "Roller skates #skates #sport");
        type(main, R.id.request_prize, "20");
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.offer_send_ok));
        JSONObject offer = serverItem(lastOffer(main).getItemId());
        assertEquals("Skates", offer.getString("name"));
        // The server stores the price typed as "20" and returns it as "20 €".
        assertEquals("20 €", offer.getString("price"));
        assertEquals(1, offer.getInt("sell"));
        assertEquals(2, offer.getJSONArray("imgs").length());
        // The form must have closed after a successful send; the null check also accepts the view
        // being gone altogether.
        assertFalse(main.findViewById(R.id.first_image) != null && main.findViewById(R.id.first_image).isShown());
        // The tags list gains "#skates", which shows that hashtags written in the request_tags
        // field are registered as tags.
        JSONArray tags = new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_ALL_TAGS_URL)).getJSONArray("tags");
        assertTrue(tags.toString().contains("#skates"));
    }

    @Test
    public void theOfferFormChecksItsFields() throws Exception {
        // A guest is stopped before any form opens: tapping the offer entry only shows the
        // login-required toast.
        YumeMainActivity guest = enterAsGuest();
        arcItem(guest, 1).performClick();
        assertEquals(text(R.string.empty_login_required), toast());

        YumeMainActivity main = signIn("Checker");
        offerFormWithAPicture(main);
        View ok = main.getSupportActionBar().findViewById(R.id.request_form_button);
        ok.performClick();
        // Each press reports only the first empty field, checked in the order name, description,
        // price. The description check reads the request_tags field.
        assertEquals(text(R.string.request_no_name), toast());
        type(main, R.id.request_name, "Lamp");
        ok.performClick();
        assertEquals(text(R.string.request_no_description), toast());
        type(main, R.id.request_tags, "A lamp");
        ok.performClick();
        // All three checks fire before anything is sent, so pressing OK with an empty price never
        // reaches the server.
        assertEquals(text(R.string.request_no_prize), toast());
    }

    /** The camera screen's surface is created, then changes the given number of times; answers its holder. */
    private static SurfaceHolder cameraScreenShown(YumeMainActivity main, int changes) {
        // Robolectric's fake holder records the preview's callbacks but has no real Surface, so
        // one is built from a SurfaceTexture below.
        final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) main.findViewById(R.id.camera_preview))
                .getFakeSurfaceHolder();
        final android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(false));
        // A proxy answers getSurface with the real Surface and forwards every other call to the
        // fake holder, so code that needs a Surface and code that reads sizes or callbacks both
        // work.
        SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
                        return method.getName().equals("getSurface") ? surface : method.invoke(fake, args);
                    }
                });
        // Each callback gets surfaceCreated and then the requested number of surfaceChanged calls
        // at 480x800. The release test passes 1 and expects no preview yet, while the picture test
        // passes 2.
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            for (int i = 0; i < changes; i++) {
                callback.surfaceChanged(holder, 0, 480, 800);
            }
        }
        return holder;
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void replacesThePictureOfTheOfferWithTheCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without registered camera info the app finds no back camera to open.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        YumeMainActivity main = signIn("Photographer");
        offerFormWithAPicture(main);
        type(main, R.id.request_name, "Plant");
        // Tapping the already filled first slot goes to the camera screen to replace that picture;
        // the typed name must survive the round trip.
        click(main, R.id.first_image);
        settle();
        cameraScreenShown(main, 2);
        // The button is pressed twice, and then the pending result is answered with null. Because
        // PictureCamera throws when no preview runs, this sequence has to reach a previewing
        // camera.
        click(main, R.id.upload_button_camera);
        click(main, R.id.upload_button_camera);
        answer(main, null);
        form(main);
        assertEquals("Plant", ((EditText) main.findViewById(R.id.request_name)).getText().toString());
        // The replacement for slot 1 is read from the app's private files as tempImage1.jpg.
        android.graphics.Bitmap taken = android.graphics.BitmapFactory.decodeStream(main.openFileInput("tempImage1.jpg"));
        assertEquals(320, taken.getWidth());
        // The centre pixel at (160,160) must be mostly green with little red, which shows the
        // camera picture replaced the red one picked from the gallery.
        assertTrue(Color.green(taken.getPixel(160, 160)) > 200 && Color.red(taken.getPixel(160, 160)) < 60);
        type(main, R.id.request_tags, "A green plant");
        type(main, R.id.request_prize, "9");
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.offer_send_ok));
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void theCameraIsReleasedWhenItsScreenGoesBeforeThePreviewStarts() throws Exception {
        // The camera info here is left at its defaults; only its registration under the
        // back-facing id matters.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        YumeMainActivity main = signIn("Hesitant Photographer");
        arcItem(main, 1).performClick();
        settle();
        SurfaceHolder holder = cameraScreenShown(main, 1);
        // The fragment's private field named camera is read by reflection, so renaming that field
        // breaks this test.
        java.lang.reflect.Field opened = YumeUploadItemPictureFragment.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // After created plus a single change, the preview has not started; this is the state the
        // test needs.
        assertFalse(shadowOf(camera).isPreviewing());
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) main.findViewById(R.id.camera_preview))
                .getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface at this point must release the camera even though no preview
            // ever ran.
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    /** The Facebook app on the device, which answers a share. */
    private static void installFacebookApp() throws Exception {
        // Registers an activity under this package and class in the shadow package manager so that
        // the app's share intent can be resolved.
        android.content.ComponentName composer = new android.content.ComponentName("com.facebook.katana",
                "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        org.robolectric.shadows.ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.addActivityIfNotPresent(composer);
        // The filter accepts ACTION_SEND in the default category for both image and text types,
        // matching a share of a picture with a caption.
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        device.addIntentFilterForActivity(composer, filter);
    }

    @Test
    public void alsoPostsTheNewOfferToFacebook() throws Exception {
        installFacebookApp();
        final YumeMainActivity main = signIn("Poster");
        offerFormWithAPicture(main);
        type(main, R.id.request_name, "Book");
        type(main, R.id.request_tags, "A book");
        type(main, R.id.request_prize, "4");
        click(main, R.id.share_facebook_button);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        // Submitting with sharing switched on starts an activity for result aimed at that package,
        // carrying the picture as EXTRA_STREAM.
        Intent post = waitForResultRequest(main).intent;
        assertEquals("com.facebook.katana", post.getComponent().getPackageName());
        assertNotNull(post.getParcelableExtra(Intent.EXTRA_STREAM));
        // The success toast is checked only after the share result is answered, so it comes after
        // the share returns.
        answer(main, new Intent());
        assertEquals(text(R.string.offer_send_ok), toast());
    }

    @Test
    public void publishesAnOfferFromPicturesSharedByAnotherApp() throws Exception {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, pictureFile("shared.jpg", Color.MAGENTA));
        // The shared intent is given to the authentication screen; a guest who continues is
        // refused with the login-required toast.
        YumeAuthenticationActivity guest = Robolectric.buildActivity(YumeAuthenticationActivity.class, shared).setup().get();
        click(guest, R.id.login_fragment_no_register_btn);
        next(guest, YumeMainActivity.class);
        assertEquals(text(R.string.empty_login_required), toast());

        JSONObject session = register(newEmail(), "Sharer", "password1");
        // commit writes synchronously, so the token is in the session preferences before the next
        // activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SESSION, 0).edit()
                .putString(Utils.ACCESS_TOKEN, session.getString("token")).commit();
        // Relaunching with the same shared intent and a stored token goes straight to the main
        // activity with the offer form open.
        YumeAuthenticationActivity auth = Robolectric.buildActivity(YumeAuthenticationActivity.class, shared).setup().get();
        YumeMainActivity main = next(auth, YumeMainActivity.class);
        form(main);
        type(main, R.id.request_name, "Shared chair");
        type(main, R.id.request_tags, "From my gallery");
        type(main, R.id.request_prize, "3");
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.offer_send_ok));
        // A single shared picture yields exactly one image on the server.
        assertEquals(1, serverItem(lastOffer(main).getItemId()).getJSONArray("imgs").length());
    }

    @Test
    public void aSecondPictureThatFailsToUploadCanBeSentAgain() throws Exception {
        final YumeMainActivity main = signIn("Unlucky Publisher");
        offerFormWithTwoPictures(main);
        type(main, R.id.request_name, "Lamp");
        type(main, R.id.request_tags, "A reading lamp");
        type(main, R.id.request_prize, "8");
        // Only the update endpoint fails, so the item is created with its first picture while the
        // second, sent as an update, fails.
        failing(Urls.UPDATE_ITEMS_URL);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.error_occured));
        // The offer already exists at this point, so its id is kept for the retry.
        int published = lastOffer(main).getItemId();
        assertEquals(1, serverItem(published).getJSONArray("imgs").length());
        // The second slot stays visible after the error, so the user can send it again.
        assertTrue(main.findViewById(R.id.second_image).isShown());
        failing(null);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.offer_update_ok));
        // The retry updates the same item instead of creating a new one, so the last offer's id is
        // unchanged and the item now has two images.
        assertEquals(published, lastOffer(main).getItemId());
        assertEquals(2, serverItem(published).getJSONArray("imgs").length());
    }

    @Test
    public void anOfferTheServerRefusesSaysSo() throws Exception {
        final YumeMainActivity main = signIn("Refused Publisher");
        offerFormWithAPicture(main);
        type(main, R.id.request_name, "Radio");
        type(main, R.id.request_tags, "An old radio");
        type(main, R.id.request_prize, "12");
        // A 504 from the add endpoint must show the error toast.
        answering(Urls.ADD_ITEM_URL, 504);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.error_occured));
        // The progress overlay must be hidden again after the failure, or the form would stay
        // blocked.
        assertFalse(main.findViewById(R.id.progress_overlay).isShown());
    }

    @Test
    public void explainsMyNetAndRent() throws Exception {
        YumeMainActivity main = signIn("Curious");
        // Index 0 opens the request form, where the my_net and share controls each show only an
        // explanatory toast.
        arcItem(main, 0).performClick();
        settle();
        click(main, R.id.my_net);
        assertEquals(text(R.string.my_net_toast), toast());
        click(main, R.id.share);
        assertEquals(text(R.string.rent_toast), toast());
    }

    /** Opens a tab of the user's own profile: 0 offers, 1 needs. */
    private static ListView ownProfileList(YumeMainActivity main, int tab) throws Exception {
        // Position 2 in the slide menu opens the user's profile.
        shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(2);
        settle();
        ((ViewPager) main.findViewById(R.id.profile_viewpager)).setCurrentItem(tab, false);
        settle();
        // The pager keeps neighbouring pages as children, so the visible page is the one whose
        // left edge equals the pager's scrollX.
        ViewPager pager = (ViewPager) main.findViewById(R.id.profile_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.profile_listview);
            // Pages without a profile list are skipped. If none matches, an AssertionError reports
            // that no list is shown.
            if (list != null && pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return list;
            }
        }
        throw new AssertionError("no list shown");
    }

    @Test
    public void editsOneOfMyOffers() throws Exception {
        JSONObject session = register(newEmail(), "Editor", "password1");
        // The offer is created directly on the server, and the form is then expected to be
        // prefilled from the stored values.
        int id = addOffer(session, "Old name", "Old #desc", 1, 0, 0, 1, 0).getInt("itemId");
        YumeMainActivity main = signIn(session);
        ListView list = ownProfileList(main, 0);
        list.getChildAt(0).findViewById(R.id.list_edit_button).performClick();
        form(main);
        assertEquals("Old name", ((EditText) main.findViewById(R.id.request_name)).getText().toString());
        assertEquals("5", ((EditText) main.findViewById(R.id.request_prize)).getText().toString());
        type(main, R.id.request_name, "New name");
        type(main, R.id.request_prize, "7");
        // The first save fails with a 504; failing(null) then clears the fault so that the same
        // button can retry.
        answering(Urls.UPDATE_ITEMS_URL, 504);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.error_occured));
        assertFalse(main.findViewById(R.id.progress_overlay).isShown());
        failing(null);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.offer_update_ok));
        // Both the name and the price are read back, with the price stored in the "7 €" form.
        assertEquals("New name", serverItem(id).getString("name"));
        assertEquals("7 €", serverItem(id).getString("price"));
    }

    /** Taps the bin of my offer of that name in the list of my profile; answers the dialog that asks why. */
    private static android.app.Dialog removalDialog(YumeMainActivity main, ListView list, String offer) throws Exception {
        // The view's adapter position minus the first visible position gives the row's index among
        // the list's children, so the row is found even when the list is scrolled.
        View row = list.getChildAt(list.getPositionForView(waitForText(main, offer)) - list.getFirstVisiblePosition());
        row.findViewById(R.id.list_trash_button).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void closesMyOffersAsSoldSwappedOrRemoved() throws Exception {
        JSONObject session = register(newEmail(), "Closer", "password1");
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = addOffer(session, "To close " + i, "Any").getInt("itemId");
        }
        YumeMainActivity main = signIn(session);
        ListView list = ownProfileList(main, 0);
        ((android.widget.RadioButton) removalDialog(main, list, "To close 2").findViewById(R.id.item_removal_dialog_option_removed))
                .setChecked(true);
        // Cancelling after choosing an option must leave the offer open, since "To close 2" is
        // closed again later in the loop.
        clickInDialog(R.id.item_removal_dialog_btn_cancel);
        int[] options = {R.id.item_removal_dialog_option_sold, R.id.item_removal_dialog_option_changed,
                R.id.item_removal_dialog_option_removed};
        for (int i = 0; i < 3; i++) {
            ((android.widget.RadioButton) removalDialog(main, list, "To close " + i).findViewById(options[i])).setChecked(true);
            clickInDialog(R.id.item_removal_dialog_btn_ok);
            // Sold and swapped each show an info dialog that needs its own OK; removed shows none.
            if (i < 2) {
                clickInDialog(R.id.item_removal_dialog_info_btn_ok);
            }
            final int id = ids[i];
            // The removalStatus expected for each option: sold gives 1, swapped gives 2, removed
            // gives 0. The wait polls the server until the value matches.
            final int status = i < 2 ? i + 1 : 0;
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return serverItem(id).getInt("removalStatus") == status;
                }
            });
        }
    }

    @Test
    public void leavingBeforeAnOfferIsClosedTellsItWasNot() throws Exception {
        JSONObject session = register(newEmail(), "Hasty Closer", "password1");
        final int id = addOffer(session, "To keep", "Any").getInt("itemId");
        final YumeMainActivity main = signIn(session);
        final ListView list = ownProfileList(main, 0);
        // The first step confirms removal and the second leaves the activity before the background
        // task runs.
        leaveBeforeTheTaskRuns(new Step() {
            public void run() throws Exception {
                ((android.widget.RadioButton) removalDialog(main, list, "To keep").findViewById(R.id.item_removal_dialog_option_removed))
                        .setChecked(true);
                clickInDialog(R.id.item_removal_dialog_btn_ok);
            }
        }, new Step() {
            public void run() {
                leave(main);
            }
        });
        assertEquals(text(R.string.deleting_problem), toast());
        // The offer must still be open on the server; the test expects removalStatus -1 for it.
        assertEquals(-1, serverItem(id).getInt("removalStatus"));
    }

    /**
     * Index 0 of the arc menu opens the request form, with no picture step before it.
     */
    private static void requestForm(YumeMainActivity main) throws Exception {
        arcItem(main, 0).performClick();
        settle();
    }

    @Test
    public void publishesARequestAfterTheFormsChecks() throws Exception {
        YumeMainActivity main = signIn("Requester");
        requestForm(main);
        View ok = main.getSupportActionBar().findViewById(R.id.request_form_button);
        ok.performClick();
        assertEquals(text(R.string.request_no_name), toast());
        type(main, R.id.request_name, "Umbrella");
        ok.performClick();
        assertEquals(text(R.string.request_no_description), toast());
        type(main, R.id.request_tags, "A big one #rain");
        click(main, R.id.buy_button);
        ok.performClick();
        waitForToast(text(R.string.request_send_ok));
        // The request form checks name and description but not price. The new request is the first
        // one in the user's list.
        YumeItem request = main.getLoggedUser().getRequests().get(0);
        JSONObject onServer = new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_REQUEST_BY_ID_URL
                + "?requestId=" + request.getItemId())).getJSONObject("request");
        assertEquals("Umbrella", onServer.getString("name"));
        // Clicking the buy button is stored on the server as buy equal to 1.
        assertEquals(1, onServer.getInt("buy"));
    }

    @Test
    public void editsAJustPublishedRequest() throws Exception {
        YumeMainActivity main = signIn("Reviser");
        requestForm(main);
        type(main, R.id.request_name, "Hammer");
        type(main, R.id.request_tags, "Any hammer");
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.request_send_ok));
        // Tab 1 of the profile lists requests, whose rows use edit_button and trash_button rather
        // than the offer row buttons.
        ListView list = ownProfileList(main, 1);
        list.getChildAt(0).findViewById(R.id.edit_button).performClick();
        settle();
        type(main, R.id.request_name, "Heavy hammer");
        // Only the request update endpoint fails, so the retry after failing(null) must send the
        // changed name again.
        failing(Urls.UPDATE_REQUEST_URL);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.error_occured));
        failing(null);
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitForToast(text(R.string.request_update_ok));
        int id = main.getLoggedUser().getRequests().get(0).getItemId();
        assertEquals("Heavy hammer", new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_REQUEST_BY_ID_URL
                + "?requestId=" + id)).getJSONObject("request").getString("name"));
    }

    @Test
    public void deletesOneOfMyRequests() throws Exception {
        JSONObject session = register(newEmail(), "Deleter", "password1");
        // The request's id is read from the "itemId" field of the response.
        final int id = addRequest(session, "Not needed", "Any").getInt("itemId");
        final YumeMainActivity main = signIn(session);
        ListView list = ownProfileList(main, 1);
        list.getChildAt(0).findViewById(R.id.trash_button).performClick();
        // Deletion is done once the logged-in user's local request list is empty; the server is
        // checked only after that.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return main.getLoggedUser().getRequests().isEmpty();
            }
        });
        // A deleted request is fetched again, and the server's JSON body must report statusCode
        // 503.
        assertEquals(503, new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_REQUEST_BY_ID_URL
                + "?requestId=" + id)).getInt("statusCode"));
    }
}
