/*
 * Robolectric tests of profiles, following, ratings, assessments, friends, invites, favourites and
 * chat. Each test sets up its accounts with direct server calls, then drives the main screen.
 * Slide-menu rows are opened by index: 2 is the own profile, 3 friends, 4 favourites and 6 the
 * brought users. Assessment helpers write text in the latest dialog and read the server's newest
 * assessment back. The nested Contacts provider serves an in-memory SQLite table as the device's
 * contacts and records every cursor it hands out, so tests can assert all were closed. Its static
 * none flag empties the table for the no-email case.
 */
package com.pelrano.yume.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.model.YumeChatMessage;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Profiles, following, friends and chat. */
public class YumeProfileTest extends YumeTestCase {

    private static void menu(YumeMainActivity main, int row) throws Exception {
        // Each click goes through the shadow ListView and is then settled, so the chosen screen is
        // in place before the caller reads it.
        shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(row);
        settle();
    }

    private static String shownText(YumeMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static JSONObject publisher(String name, String offer, Object... profile) throws Exception {
        // The extra profile pairs are passed on to register. The single offer lets other tests
        // reach this user's profile through profileOf with the offer name.
        JSONObject session = register(newEmail(), name, "password1", profile);
        addOffer(session, offer, "Mine");
        return session;
    }

    @Test
    public void showsMyOwnProfile() throws Exception {
        // The profile picture is solid red, so waitForPicture can recognise it by colour.
        YumeMainActivity main = signIn(register(newEmail(), "Own Profile", "password1",
                "address", "Calle Mayor 1", "web", "own.example.org", "description", "I like bikes",
                "profileImg", picture(Color.RED)));
        menu(main, 2);
        waitForPicture((android.widget.ImageView) main.findViewById(R.id.user_image), Color.RED);
        assertEquals("Own Profile", shownText(main, R.id.user_name));
        assertEquals("Calle Mayor 1", shownText(main, R.id.user_city));
        assertTrue(main.findViewById(R.id.user_web).isShown());
        assertEquals("I like bikes", shownText(main, R.id.user_bio_text));
        // The follow button is hidden on one's own profile.
        assertFalse(main.findViewById(R.id.follow_button).isShown());
    }

    @Test
    public void showsAnotherUsersProfile() throws Exception {
        String offer = "Drum" + System.nanoTime();
        JSONObject other = publisher("Drummer", offer, "address", "Lisbon");
        // A single vote of 4 from another account sets the rating that the small stars display.
        post(Urls.ADD_VOTE_URL, register(newEmail(), "Voter", "password1"), "targetUser", userId(other), "vote", 4);
        YumeMainActivity main = signIn("Visitor");
        profileOf(main, offer, "Drummer");
        assertEquals("Lisbon", shownText(main, R.id.user_city));
        assertTrue(main.findViewById(R.id.follow_button).isShown());
        assertTrue(main.findViewById(R.id.chat_button).isShown());
        // With a rating of 4, star 4 uses the active drawable and star 5 the inactive one.
        assertEquals(R.drawable.ic_rate, shadowOf(main.findViewById(R.id.small_star4).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_rate_inactive, shadowOf(main.findViewById(R.id.small_star5).getBackground()).getCreatedFromResId());
    }

    @Test
    public void browsesAUsersOffersAndNeeds() throws Exception {
        String offer = "Oven" + System.nanoTime();
        JSONObject other = publisher("Cook", offer);
        addRequest(other, "Pan" + offer, "A pan");
        YumeMainActivity main = signIn("Browser");
        profileOf(main, offer, "Cook");
        ViewPager tabs = (ViewPager) main.findViewById(R.id.profile_viewpager);
        waitForText(main, offer);
        // Tab 1 of the profile pager lists the user's requests. Passing false switches to it
        // without scrolling.
        tabs.setCurrentItem(1, false);
        settle();
        TextView need = waitForText(main, "Pan" + offer);
        ((ListView) need.getParent().getParent().getParent()).performItemClick(need, 0, 0);
        assertEquals("Pan" + offer, ((TextView) detail(main, "Pan" + offer).getView().findViewById(R.id.item_name)).getText().toString());
    }

    @Test
    public void followsAndUnfollowsAUser() throws Exception {
        String offer = "Kite" + System.nanoTime();
        JSONObject other = publisher("Kiter", offer);
        final YumeMainActivity main = signIn("Fan");
        profileOf(main, offer, "Kiter");
        final TextView follow = (TextView) main.findViewById(R.id.follow_button);
        assertEquals(text(R.string.follow), follow.getText().toString());
        follow.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.string.unfollow).equals(follow.getText().toString());
            }
        });
        // isUserIdFollowed answers the user's index in the following list: 0 for the first
        // followed user, and -1 once unfollowed.
        assertEquals(0, main.isUserIdFollowed(userId(other)));
        follow.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.string.follow).equals(follow.getText().toString());
            }
        });
        assertEquals(-1, main.isUserIdFollowed(userId(other)));
    }

    @Test
    public void ratesAUser() throws Exception {
        String offer = "Vinyl" + System.nanoTime();
        JSONObject other = publisher("Collector", offer);
        // An earlier vote of 2 is already stored.
        post(Urls.ADD_VOTE_URL, register(newEmail(), "Early", "password1"), "targetUser", userId(other), "vote", 2);
        final YumeMainActivity main = signIn("Rater");
        profileOf(main, offer, "Collector");
        main.findViewById(R.id.rate_layout).performClick();
        settle();
        assertTrue(main.findViewById(R.id.rate_overlay).isShown());
        // Five stars here plus the earlier 2 average 3.5. The stars show that as four active and
        // the fifth inactive.
        main.findViewById(R.id.star5).performClick();
        main.findViewById(R.id.rate_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main.findViewById(R.id.small_star4).getBackground()).getCreatedFromResId() == R.drawable.ic_rate
                        && shadowOf(main.findViewById(R.id.small_star5).getBackground()).getCreatedFromResId() == R.drawable.ic_rate_inactive;
            }
        });
        // The rating is read from the server by user id, independently of the screen. (2 + 5) / 2
        // = 3.5, compared within 0.001.
        JSONObject user = new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_USER_BY_ID_URL
                + "?targetUser=" + userId(other))).getJSONObject("user");
        assertEquals(3.5, user.getDouble("rating"), 0.001);
    }

    @Test
    public void aWebsiteNeedsABrowser() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves fails. The web link
        // must then fall back to the install_browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        YumeMainActivity main = signIn(register(newEmail(), "Webber", "password1", "web", "webber.example.org"));
        menu(main, 2);
        main.findViewById(R.id.user_web).performClick();
        assertEquals(text(R.string.install_browser), toast());
    }

    private static YumeProfileCommentsFragment assessments(YumeMainActivity main) throws Exception {
        main.getSupportActionBar().findViewById(R.id.comments_button).performClick();
        settle();
        return shown(main, "com.pelrano.yume.core.YumeProfileCommentsFragment");
    }

    /** Opens the dialog for a new assessment and writes the text, unsent. */
    private static void writeAssessment(YumeMainActivity main, String text) throws Exception {
        main.findViewById(R.id.leave_comment).performClick();
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comment_text)).setText(text);
    }

    /** The newest assessment of the user, as the server keeps it. */
    private static String lastAssessmentOf(JSONObject user) throws Exception {
        // A fresh account makes the request, and comment 0 of the answer is taken as the newest.
        return post(Urls.GET_USER_COMMENTS_URL, register(newEmail(), "Checker", "password1"), "targetUser", userId(user))
                .getJSONArray("comments").getJSONObject(0).getString("comment");
    }

    @Test
    public void readsAUsersAssessments() throws Exception {
        String offer = "Tent" + System.nanoTime();
        JSONObject other = publisher("Camper", offer);
        post(Urls.USER_ADD_COMMENT_URL, register(newEmail(), "Hiker", "password1"), "targetUser", userId(other),
                "comment", "Reliable seller");
        YumeMainActivity main = signIn("Reader");
        profileOf(main, offer, "Camper");
        assessments(main);
        waitForText(main, "Reliable seller");
        waitForText(main, "Hiker");
    }

    @Test
    public void writesAnAssessment() throws Exception {
        String offer = "Lamp" + System.nanoTime();
        final JSONObject other = publisher("Seller", offer);
        YumeMainActivity main = signIn("Assessor");
        profileOf(main, offer, "Seller");
        assessments(main);
        main.findViewById(R.id.leave_comment).performClick();
        // Sending empty text must be refused with no_text_assessment while the dialog stays open
        // for the retry below.
        clickInDialog(R.id.send_comment_button);
        assertEquals(text(R.string.no_text_assessment), toast());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comment_text)).setText("Friendly and quick");
        clickInDialog(R.id.send_comment_button);
        waitForToast(text(R.string.assessment_sent));
        waitForText(main, "Friendly and quick");
        assertEquals("Friendly and quick", lastAssessmentOf(other));
    }

    @Test
    public void anAssessmentIsListedWhenTheListFailedToLoad() throws Exception {
        String offer = "Sofa" + System.nanoTime();
        publisher("Upholsterer", offer);
        YumeMainActivity main = signIn("Patient Assessor");
        profileOf(main, offer, "Upholsterer");
        // The comments request is made to fail, so the list opens in its error state.
        // failing(null) turns the failure off again before the assessment is written.
        failing(Urls.GET_USER_COMMENTS_URL);
        assessments(main);
        waitForToast(text(R.string.error_occured));
        failing(null);
        writeAssessment(main, "Comfortable");
        clickInDialog(R.id.send_comment_button);
        waitForToast(text(R.string.assessment_sent));
        // The new assessment must show even though the list never loaded.
        waitForText(main, "Comfortable");
    }

    @Test
    public void anAssessmentTheServerRefusesSaysSo() throws Exception {
        String offer = "Vase" + System.nanoTime();
        publisher("Potter", offer);
        YumeMainActivity main = signIn("Refused Assessor");
        profileOf(main, offer, "Potter");
        assessments(main);
        writeAssessment(main, "Fragile");
        // The add-comment request answers with status 504, and the screen must report
        // assessment_problem.
        answering(Urls.USER_ADD_COMMENT_URL, 504);
        clickInDialog(R.id.send_comment_button);
        waitForToast(text(R.string.assessment_problem));
    }

    @Test
    public void anAssessmentIsSentWhenTheUserLeavesBeforeTheAnswer() throws Exception {
        String offer = "Rug" + System.nanoTime();
        final JSONObject other = publisher("Weaver", offer);
        final YumeMainActivity main = signIn("Hasty Assessor");
        profileOf(main, offer, "Weaver");
        assessments(main);
        writeAssessment(main, "Soft");
        // leaveBeforeTheAnswer takes the fragment class, a step that starts the request and a step
        // that leaves. The server must still hold the comment afterwards.
        leaveBeforeTheAnswer(YumeProfileCommentsFragment.class, new Step() {
            public void run() throws Exception {
                clickInDialog(R.id.send_comment_button);
            }
        }, new Step() {
            public void run() {
                leave(main);
            }
        });
        assertEquals("Soft", lastAssessmentOf(other));
    }

    @Test
    public void followingAndUnfollowingHoldWhenTheUserLeavesBeforeTheAnswer() throws Exception {
        String offer = "Flute" + System.nanoTime();
        JSONObject other = publisher("Flutist", offer);
        JSONObject fan = register(newEmail(), "Hasty Fan", "password1");
        YumeMainActivity main = signIn(fan);
        profileOf(main, offer, "Flutist");
        // tapAndLeave taps follow and leaves before the answer. Signing in again must still find
        // the follow, at index 0.
        tapAndLeave(YumeProfileFragment.class, main, main.findViewById(R.id.follow_button));
        YumeMainActivity again = signIn(fan);
        assertEquals(0, again.isUserIdFollowed(userId(other)));
        profileOf(again, offer, "Flutist");
        assertEquals(text(R.string.unfollow), shownText(again, R.id.follow_button));
        tapAndLeave(YumeProfileFragment.class, again, again.findViewById(R.id.follow_button));
        assertEquals(-1, signIn(fan).isUserIdFollowed(userId(other)));
    }

    @Test
    public void editsMyProfileAndLogsInWithTheNewPassword() throws Exception {
        String email = newEmail();
        final YumeMainActivity main = signIn(register(email, "Before", "password1"));
        menu(main, 2);
        main.findViewById(R.id.user_image).performClick();
        settle();
        type(main, R.id.profile_edit_fragment_user, "After");
        type(main, R.id.profile_edit_fragment_zip, "Rua Nova 2");
        type(main, R.id.profile_edit_fragment_web, "after.example.org");
        type(main, R.id.profile_edit_fragment_bio, "Changed");
        type(main, R.id.profile_edit_fragment_password, "newpassword");
        // Choosing the gallery is answered with a yellow picture file. Saving must upload it, so
        // the stored image URL starts with the test server's URL.
        main.findViewById(R.id.profile_edit_fragment_picture_layout).performClick();
        clickInDialog(R.id.picture_overlay_gallery);
        answer(main, new Intent().setData(pictureFile("me.jpg", Color.YELLOW)));
        // The request_form_button in the action bar saves the edited profile.
        main.getSupportActionBar().findViewById(R.id.request_form_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "After".equals(main.getLoggedUser().getName());
            }
        });
        settle();
        assertEquals("After", shownText(main, R.id.user_name));
        assertEquals("Rua Nova 2", shownText(main, R.id.user_city));
        assertEquals("Changed", shownText(main, R.id.user_bio_text));
        assertTrue(main.getLoggedUser().getImgUrl().startsWith(server.url()));

        // The last menu row logs out, so the new password can be tried at the login form.
        menu(main, ((ListView) main.findViewById(R.id.slide_menu_list)).getCount() - 1);
        YumeAuthenticationActivity auth = next(main, YumeAuthenticationActivity.class);
        click(auth, R.id.login_fragment_btn);
        settle();
        type(auth, R.id.user_login_fragment_email, email);
        type(auth, R.id.user_login_fragment_password, "newpassword");
        click(auth, R.id.user_login_fragment_next);
        assertEquals("After", next(auth, YumeMainActivity.class).getLoggedUser().getName());
    }

    @Test
    public void showsWhomIFollowAndWhoFollowsMe() throws Exception {
        JSONObject me = register(newEmail(), "Middle", "password1");
        JSONObject followed = register(newEmail(), "Followed One", "password1");
        JSONObject follower = register(newEmail(), "Follower One", "password1");
        post(Urls.FOLLOW_USER_URL, me, "targetUser", userId(followed));
        post(Urls.FOLLOW_USER_URL, follower, "targetUser", userId(me));
        YumeMainActivity main = signIn(me);
        menu(main, 3);
        waitForText(main, "Followed One");
        ((ViewPager) main.findViewById(R.id.friends_viewpager)).setCurrentItem(1, false);
        settle();
        TextView row = waitForText(main, "Follower One");
        // Here the row's text sits two levels below its list.
        ListView list = (ListView) row.getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        settle();
        YumeProfileFragment profile = shown(main, "com.pelrano.yume.core.YumeProfileFragment");
        assertEquals(userId(follower), profile.getArguments().getInt("userId"));
    }

    /** The device's contacts: a provider that answers the email rows it holds. */
    public static class Contacts extends ContentProvider {
        /** The cursors handed to the app, and whether the device has contacts with an email address. */
        static final java.util.List<Cursor> given = new java.util.ArrayList<Cursor>();
        /**
         * When true, query returns an empty table, as on a device where no contact has an email.
         */
        static boolean none;

        @Override
        public boolean onCreate() {
            // setupContentProvider creates the provider and calls onCreate, so the static cursor
            // record and flag start over in each test that sets it up.
            given.clear();
            none = false;
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query builds a fresh in-memory database, so the app's projection, selection and
            // order run as real SQL against the two sample contacts.
            android.database.sqlite.SQLiteDatabase contacts = android.database.sqlite.SQLiteDatabase.create(null);
            contacts.execSQL("CREATE TABLE data (_id INTEGER, display_name TEXT, data1 TEXT, data4 TEXT)");
            if (!none) {
                contacts.execSQL("INSERT INTO data VALUES (1, 'Ann Contact', 'ann@example.org', NULL), (2, 'Bob Contact', 'bob@example.org', NULL)");
            }
            Cursor cursor = contacts.query("data", projection, selection, args, null, null, order);
            // Every cursor is kept, so allClosed can check later that the app closed each one.
            given.add(cursor);
            return cursor;
        }

        static void allClosed() {
            for (Cursor cursor : given) {
                assertTrue("a contacts cursor is left open", cursor.isClosed());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String[] inviteByEmail(YumeMainActivity main, int contact) throws Exception {
        return inviteByEmail(main, main.getSupportActionBar().findViewById(R.id.invite), contact);
    }

    private static String[] inviteByEmail(YumeMainActivity main, View invite, int contact) throws Exception {
        invite.performClick();
        clickInDialog(R.id.invite_dialog_email);
        settle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks the contact at that row in the multi-choice dialog, then confirms with the
        // positive button.
        choices.getListView().performItemClick(choices.getListView().getChildAt(contact), contact, contact);
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The addresses come back inside the chooser's wrapped intent, as EXTRA_EMAIL.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL);
    }

    @Test
    public void invitesFriendsByFacebookWhatsAppOrEmail() throws Exception {
        // Registers Contacts under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Session.signInDeviceAccount("fb-inviter", "Inviter", "inviter@example.org");
        YumeMainActivity main = signIn("Inviter");
        menu(main, 3);
        main.getSupportActionBar().findViewById(R.id.invite).performClick();
        clickInDialog(R.id.invite_dialog_fb);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(text(R.string.facebook_request_done), toast());

        main.getSupportActionBar().findViewById(R.id.invite).performClick();
        clickInDialog(R.id.invite_dialog_whatsapp);
        // The second invite option must end in the install_whatsapp toast.
        assertEquals(text(R.string.install_whatsapp), toast());

        assertEquals("ann@example.org", inviteByEmail(main, 0)[0]);
        // The second invite must carry only the one contact ticked, so the first invite's choice
        // is not kept.
        String[] second = inviteByEmail(main, 1);
        assertEquals(1, second.length);
        assertEquals("bob@example.org", second[0]);
        Contacts.allClosed();
    }

    @Test
    public void invitesByEmailFromHomeAndTellsWhenNoContactHasOne() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        YumeMainActivity main = signIn("Home Inviter");
        assertEquals("bob@example.org", inviteByEmail(main, main.findViewById(R.id.add_friend_button), 1)[0]);
        // With none set, the next query has no rows, and the email option must answer
        // invite_email_error.
        Contacts.none = true;
        main.findViewById(R.id.add_friend_button).performClick();
        clickInDialog(R.id.invite_dialog_email);
        settle();
        assertEquals(text(R.string.invite_email_error), toast());
        Contacts.allClosed();
    }

    @Test
    public void showsTheUsersIBroughtToTheApp() throws Exception {
        JSONObject champion = register(newEmail(), "Champion", "password1");
        String code = champion.getJSONObject("user").getString("yumerChampionCode");
        // Registering with the champion's code counts this account as brought by the champion, so
        // the counter reads 1.
        JSONObject brought = register(newEmail(), "Brought", "password1", "yumerChampionCode", code);
        YumeMainActivity main = signIn(champion);
        ListView menuList = (ListView) main.findViewById(R.id.slide_menu_list);
        // Row 6 of the slide menu shows the brought-users counter.
        View counterRow = menuList.getChildAt(6);
        assertEquals("1", ((TextView) counterRow.findViewById(R.id.slide_menu_yumer_counter)).getText().toString());
        // Row 7 is rebound into row 6's view. The adapter must hide both counter views on a
        // recycled row that should not show them.
        View reused = menuList.getAdapter().getView(7, counterRow, menuList);
        assertEquals(View.GONE, reused.findViewById(R.id.slide_menu_yumer_counter).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.slide_menu_yumers).getVisibility());
        menu(main, 6);
        TextView row = waitForText(main, "Brought");
        ListView list = (ListView) row.getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        settle();
        assertEquals(userId(brought), ((YumeProfileFragment) shown(main, "com.pelrano.yume.core.YumeProfileFragment"))
                .getArguments().getInt("userId"));
    }

    @Test
    public void chatsPrivatelyAndKeepsTheHistory() throws Exception {
        String offer = "Boat" + System.nanoTime();
        final JSONObject other = publisher("Sailor", offer);
        final YumeMainActivity main = signIn("Chatter");
        profileOf(main, offer, "Sailor");
        main.findViewById(R.id.chat_button).performClick();
        settle();
        // Sending with no text must add nothing to the chat.
        main.findViewById(R.id.send_message).performClick();
        assertEquals(0, ((ListView) main.findViewById(R.id.chat_list)).getCount());
        type(main, R.id.enter_message, "Is it still for sale?");
        main.findViewById(R.id.send_message).performClick();
        waitForToast(text(R.string.chat_sent));
        assertEquals(1, ((ListView) main.findViewById(R.id.chat_list)).getCount());
        assertEquals("Is it still for sale?", main.loadChatMessages(userId(other)).get(0).getMssg());
        // The message must also wait on the server as a notification for the other user.
        JSONObject pending = post(Urls.GET_NOTIFS_BY_USER_URL, other);
        assertEquals("Is it still for sale?", pending.getJSONArray("notifications").getJSONObject(0).getString("mssg"));
        // Leaving and reopening the chat must show the kept history.
        main.onBackPressed();
        settle();
        main.findViewById(R.id.chat_button).performClick();
        settle();
        assertEquals(1, ((ListView) main.findViewById(R.id.chat_list)).getCount());
    }

    @Test
    public void opensTheOtherPersonsProfileFromTheChat() throws Exception {
        String offer = "Sofa" + System.nanoTime();
        JSONObject other = publisher("Mover", offer);
        JSONObject me = register(newEmail(), "Receiver", "password1");
        post(Urls.USER_NEW_MSSG_URL, other, "targetUser", userId(me), "mssg", "Hello from Mover");
        YumeMainActivity main = signIn(me);
        profileOf(main, offer, "Mover");
        main.findViewById(R.id.chat_button).performClick();
        settle();
        ListView chat = (ListView) main.findViewById(R.id.chat_list);
        TextView bubble = waitForText(main, "Hello from Mover");
        // Clicking the other person's bubble must open that person's profile.
        chat.performItemClick(bubble, chat.getPositionForView(bubble), 0);
        settle();
        assertEquals(userId(other), ((YumeProfileFragment) main.getSupportFragmentManager()
                .findFragmentByTag("com.pelrano.yume.core.YumeProfileFragment")).getArguments().getInt("userId"));
    }

    @Test
    public void showsMyFavourites() throws Exception {
        String offer = "Clock" + System.nanoTime();
        JSONObject other = register(newEmail(), "Clockmaker", "password1");
        int id = addOffer(other, offer, "Ticks").getInt("itemId");
        JSONObject me = register(newEmail(), "Bookmarker", "password1");
        post(Urls.ADD_BOOKMARK_URL, me, "itemId", id);
        YumeMainActivity main = signIn(me);
        menu(main, 4);
        TextView row = waitForText(main, offer);
        ListView list = (ListView) main.findViewById(R.id.profile_listview);
        list.performItemClick(row, list.getPositionForView(row), 0);
        detail(main, offer);

        // A guest opening favourites must see the empty_bookmarks text.
        YumeMainActivity guest = enterAsGuest();
        menu(guest, 4);
        assertEquals(text(R.string.empty_bookmarks), ((TextView) guest.findViewById(R.id.emptyView)).getText().toString());
    }

    @Test
    public void theFollowIndexFollowsTheFollowingList() throws Exception {
        YumeMainActivity main = signIn("Indexer");
        YumeUser first = new com.google.gson.Gson().fromJson("{\"userId\":101}", YumeUser.class);
        YumeUser second = new com.google.gson.Gson().fromJson("{\"userId\":102}", YumeUser.class);
        // followUser answers the index where it added the user: 0 for the first, 1 for the second.
        assertEquals(0, main.followUser(first));
        assertEquals(1, main.followUser(second));
        assertEquals(1, main.isUserIdFollowed(102));
        // After unfollowUser for 102, that id is no longer found, and 101 keeps index 0.
        main.unfollowUser(102, 0);
        assertEquals(-1, main.isUserIdFollowed(102));
        assertEquals(0, main.isUserIdFollowed(101));
    }

    @Test
    public void chatHistoriesAreKeptPerUser() throws Exception {
        JSONObject me = register(newEmail(), "Keeper", "password1");
        post(Urls.USER_NEW_MSSG_URL, register(newEmail(), "First Writer", "password1"), "targetUser", userId(me), "mssg", "One");
        final JSONObject second = register(newEmail(), "Second Writer", "password1");
        post(Urls.USER_NEW_MSSG_URL, second, "targetUser", userId(me), "mssg", "Two");
        final YumeMainActivity main = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !main.loadChatMessages(userId(second)).isEmpty();
            }
        });
        java.util.List<YumeChatMessage> messages = main.loadChatMessages(userId(second));
        assertEquals(1, messages.size());
        assertEquals("Two", messages.get(0).getMssg());
        assertFalse(messages.get(0).isMine());
        // No history is kept under my own id.
        assertTrue(main.loadChatMessages(userId(me)).isEmpty());
    }
}
