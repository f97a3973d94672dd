/*
 * Robolectric tests of notifications from end to end. The test server records each push in an
 * outbox of registration-id and message pairs. pushedTo filters that outbox by the id that
 * registered() waits for. push replays one type as the device would receive it, by broadcasting
 * the receive intent, capturing the service it starts and running GcmIntentService on it. Around
 * these helpers the tests check which device a push reaches, the notification text for each type,
 * and the badge, list, clear and fifty-entry cap. They also cover the per-event alert switches,
 * the Facebook link, the feedback mail and the country change.
 */
package com.pelrano.yume.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.utils.NotificationActivity;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.gcm.GcmIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Notifications, push, settings and country. */
public class YumeNotificationsTest extends YumeTestCase {

    /** A push arrives as Google's service delivers it, and the app's service handles it. */
    private static void push(String type) {
        Application app = RuntimeEnvironment.getApplication();
        // The message extra carries only the push type, such as NEW_FOLLOWER.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", type));
        // Idling the main looper delivers the broadcast, so its receiver has started the service
        // before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService consumes the recorded start, so each push picks up the service
        // started by its own broadcast. A null here means no receiver handled it.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the push reached no service", service);
        // handleIntent runs the service's intent handling on the test thread, so any notification
        // is posted by the time push returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    /** The messages of the pushes that the server handed on to the device with that registration id. */
    private static List<String> pushedTo(String registrationId) {
        List<String> messages = new ArrayList<String>();
        // Each entry is a pair: index 0 is the registration id and index 1 the message. The result
        // keeps outbox order, which the first test relies on when it compares the shown texts.
        for (String[] sent : server.pushOutbox()) {
            if (sent[0].equals(registrationId)) {
                messages.add(sent[1]);
            }
        }
        return messages;
    }

    /** Waits until the signed-in user's main screen has registered the device for pushes; answers its id. */
    private static String registered() throws Exception {
        final Application device = RuntimeEnvironment.getApplication();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // An empty id means the main screen has not finished registering yet.
                return !Utils.getRegistrationId(device).isEmpty();
            }
        });
        // The id is read again after the wait because the anonymous Callable cannot hand its value
        // out.
        return Utils.getRegistrationId(device);
    }

    private static Notification lastSystemNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0, or null if none is posted. The tests read it
        // right after every push, so they expect each push type to use that same id.
        return shadowOf(manager).getNotification(0);
    }

    private static String unreadBadge(YumeMainActivity main) {
        // The unread count is the text of the action-bar notifications button, for example "3".
        return ((Button) main.getSupportActionBar().findViewById(R.id.notifs_button)).getText().toString();
    }

    private static JSONObject user(String name) throws Exception {
        return register(newEmail(), name, "password1");
    }

    @Test
    public void theServerPushesMyNotificationsAndATapOpensThem() throws Exception {
        String offer = "Lamp" + System.nanoTime();
        final JSONObject me = user("Away");
        addOffer(me, offer, "Mine");
        final Application device = RuntimeEnvironment.getApplication();
        // My device registers first. leave then closes my screen, so the later pushes meet a
        // closed app and become system notifications.
        YumeMainActivity mine = signIn(me);
        String registrationId = registered();
        leave(mine);

        JSONObject writer = user("Writer");
        YumeMainActivity theirs = signIn(writer);
        profileOf(theirs, offer, "Away");
        final TextView follow = (TextView) theirs.findViewById(R.id.follow_button);
        // The follow and the chat message below produce two pushes to my registration id, in that
        // order.
        follow.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.string.unfollow).equals(follow.getText().toString());
            }
        });
        theirs.findViewById(R.id.chat_button).performClick();
        settle();
        type(theirs, R.id.enter_message, "Still have the lamp?");
        theirs.findViewById(R.id.send_message).performClick();
        waitForToast(text(R.string.chat_sent));
        leave(theirs);

        // Back on my device, the pushes sent to it arrive while the app is closed.
        device.getSharedPreferences(Utils.SESSION, 0).edit().putString(Utils.ACCESS_TOKEN, me.getString("token")).commit();
        List<String> shown = new ArrayList<String>();
        // Each outboxed type is replayed and its text captured at once, because the next push
        // posts under the same id.
        for (String type : pushedTo(registrationId)) {
            push(type);
            shown.add(shadowOf(lastSystemNotification()).getContentText().toString());
        }
        // Order matters here: the follow push was sent before the message push.
        assertEquals(Arrays.asList(text(R.string.new_follower_text), text(R.string.new_message)), shown);
        // The content intent of the last notification is what a tap fires. Its saved intent starts
        // NotificationActivity.
        Intent tapped = shadowOf(lastSystemNotification().contentIntent).getSavedIntent();
        NotificationActivity trampoline = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        // The tap must lead from NotificationActivity to YumeAuthenticationActivity and then to
        // YumeMainActivity, with each step found by next.
        final YumeMainActivity main = next(next(trampoline, YumeAuthenticationActivity.class), YumeMainActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment list = main.getSupportFragmentManager().findFragmentByTag(YumeNotificationsListFragment.TAG);
                return list != null && list.isVisible();
            }
        });
        settle();
        // The list has two rows, one for each push handled above.
        assertEquals(2, ((ListView) main.findViewById(R.id.notif_list)).getCount());

        // Switching the message alert off and pressing back sends the settings. The wait polls the
        // server until newMessageAlert reads 0.
        openNotificationSettings(main);
        ((Switch) main.findViewById(R.id.settings_message_button)).setChecked(false);
        main.onBackPressed();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return post(Urls.AUTH_BY_TOKEN_URL, me).getJSONObject("user").getInt("newMessageAlert") == 0;
            }
        });
        // With the alert off, this message must add no push, so the outbox for my id stays at two
        // entries.
        post(Urls.USER_NEW_MSSG_URL, writer, "targetUser", userId(me), "mssg", "Hello?");
        assertEquals(2, pushedTo(registrationId).size());
        leave(main);
        // The message is still stored as a notification, so signing in again lists three.
        final YumeMainActivity again = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return again.getNotifications().size() == 3;
            }
        });
        // The chat with the writer holds the earlier message at index 0 and this one at index 1.
        assertEquals("Hello?", again.loadChatMessages(userId(writer)).get(1).getMssg());
    }

    @Test
    public void theDevicePushesOnlyForTheUserSignedInOnIt() throws Exception {
        JSONObject bruno = user("Bruno");
        YumeMainActivity his = signIn(bruno);
        // The id captured while the first user is signed in still addresses this device after the
        // second user signs in on it.
        String registrationId = registered();
        ListView menu = (ListView) his.findViewById(R.id.slide_menu_list);
        // The last menu row logs the first user out before the second signs in on the same device.
        shadowOf(menu).performItemClick(menu.getAdapter().getCount() - 1);
        YumeAuthenticationActivity auth = next(his, YumeAuthenticationActivity.class);

        String email = newEmail();
        JSONObject ana = register(email, "Ana", "password1");
        click(auth, R.id.login_fragment_btn);
        settle();
        YumeMainActivity hers = logIn(auth, email, "password1");
        registered();
        leave(hers);

        JSONObject carla = user("Carla");
        // A follow of the user now signed in pushes to this device.
        post(Urls.FOLLOW_USER_URL, carla, "targetUser", userId(ana));
        assertEquals(Arrays.asList("NEW_FOLLOWER"), pushedTo(registrationId));
        // A follow of the signed-out user must add nothing, so the outbox for this id still holds
        // one entry.
        post(Urls.FOLLOW_USER_URL, carla, "targetUser", userId(bruno));
        assertEquals(Arrays.asList("NEW_FOLLOWER"), pushedTo(registrationId));
    }

    @Test
    public void aPushInTheForegroundUpdatesTheBadge() throws Exception {
        JSONObject me = user("Awake");
        final YumeMainActivity main = signIn(me);
        post(Urls.FOLLOW_USER_URL, user("New Follower"), "targetUser", userId(me));
        // With the main screen open, a push must post no system notification and must raise the
        // in-app badge to 1 instead.
        push("NEW_FOLLOWER");
        assertEquals(null, lastSystemNotification());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(unreadBadge(main));
            }
        });
    }

    private static YumeMainActivity withThreeNotifications(JSONObject me, JSONObject other) throws Exception {
        // One follow, one profile comment and one message from other to me are created before
        // sign-in. The main screen must then count three unread.
        post(Urls.FOLLOW_USER_URL, other, "targetUser", userId(me));
        post(Urls.USER_ADD_COMMENT_URL, other, "targetUser", userId(me), "comment", "Nice person");
        post(Urls.USER_NEW_MSSG_URL, other, "targetUser", userId(me), "mssg", "Hi there");
        final YumeMainActivity main = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getUnreadNotifications() == 3;
            }
        });
        return main;
    }

    private static ListView openNotifications(YumeMainActivity main) throws Exception {
        // Opening the list marks everything read: showsMyNotificationsAndTheUnreadCount finds the
        // unread count at 0 right after this.
        main.getSupportActionBar().findViewById(R.id.notifs_button).performClick();
        settle();
        return (ListView) main.findViewById(R.id.notif_list);
    }

    @Test
    public void showsMyNotificationsAndTheUnreadCount() throws Exception {
        YumeMainActivity main = withThreeNotifications(user("Popular"), user("Actor"));
        assertEquals("3", unreadBadge(main));
        ListView list = openNotifications(main);
        assertEquals(3, list.getCount());
        assertEquals(0, main.getUnreadNotifications());
        TextView newest = (TextView) list.getChildAt(0).findViewById(R.id.notif_mssg);
        // Row 0 shows the newest notification, the message sent last. Its text is the sender's
        // name, a space, and new_message_notif.
        assertEquals("Actor " + text(R.string.new_message_notif), newest.getText().toString());
    }

    @Test
    public void tappingANotificationOpensItsSubject() throws Exception {
        JSONObject me = user("Tapper");
        JSONObject other = user("Subject");
        int id = addOffer(other, "Gone" + System.nanoTime(), "Soon gone").getInt("itemId");
        // The bookmark lets the comment on the item reach me as a notification. The bookmark is
        // then removed before sign-in, and the test expects that notification to end in
        // item_not_exist.
        post(Urls.ADD_BOOKMARK_URL, me, "itemId", id);
        post(Urls.ITEMS_ADD_COMMENT_URL, user("Commenter"), "itemId", id, "comment", "Still there?");
        post(Urls.DELETE_BOOKMARK_URL, me, "itemId", id);
        post(Urls.FOLLOW_USER_URL, other, "targetUser", userId(me));
        final YumeMainActivity main = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The two unread notifications are the item comment and the follow.
                return main.getUnreadNotifications() == 2;
            }
        });
        ListView list = openNotifications(main);
        // Row 1 is the older comment notification and row 0 the follow, because the list puts the
        // newest first.
        shadowOf(list).performItemClick(1);
        assertEquals(text(R.string.item_not_exist), toast());
        shadowOf(list).performItemClick(0);
        settle();
        YumeProfileFragment profile = shown(main, "com.pelrano.yume.core.YumeProfileFragment");
        // The follow row opens the follower's profile, and its userId argument must be the other
        // user's id.
        assertEquals(userId(other), profile.getArguments().getInt("userId"));
    }

    @Test
    public void aNotifiedOfferOrRequestThatIsGoneSaysSo() throws Exception {
        JSONObject me = user("Late Reader");
        JSONObject other = user("Quick Publisher");
        post(Urls.FOLLOW_USER_URL, me, "targetUser", userId(other));
        addOffer(other, "Private" + System.nanoTime(), "For my network", 1, 1, 1, 0, 0);
        int request = addRequest(other, "Wanted" + System.nanoTime(), "Soon found").getInt("itemId");
        post(Urls.DELETE_REQUEST_URL, other, "requestId", request);
        post(Urls.UNFOLLOW_USER_URL, me, "targetUser", userId(other));
        final YumeMainActivity main = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getUnreadNotifications() == 2;
            }
        });
        for (int row = 0; row < 2; row++) {
            // Resetting the toast record before each tap makes waitForToast see the toast from
            // this row, not the previous one.
            ShadowToast.reset();
            // The list is reopened on each pass because back left it.
            shadowOf(openNotifications(main)).performItemClick(row);
            waitForToast(text(R.string.item_not_exist));
            main.onBackPressed();
            settle();
        }
    }

    @Test
    public void clearsAllNotifications() throws Exception {
        YumeMainActivity main = withThreeNotifications(user("Tidy"), user("Noisy"));
        ListView list = openNotifications(main);
        // Clearing must empty the adapter, the stored list and the unread count together.
        main.getSupportActionBar().findViewById(R.id.clear_notifs_button).performClick();
        assertEquals(0, list.getCount());
        assertTrue(main.getNotifications().isEmpty());
        assertEquals(0, main.getUnreadNotifications());
    }

    private static void openNotificationSettings(YumeMainActivity main) throws Exception {
        // Row 5 of the slide menu is the settings screen, and notifications_btn opens its alert
        // switches.
        shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(5);
        settle();
        click(main, R.id.notifications_btn);
        settle();
    }

    @Test
    public void choosesWhichEventsNotifyMe() throws Exception {
        final JSONObject me = user("Chooser");
        YumeMainActivity main = signIn(me);
        openNotificationSettings(main);
        Switch messages = (Switch) main.findViewById(R.id.settings_message_button);
        Switch matches = (Switch) main.findViewById(R.id.settings_new_request_match_button);
        // Alerts start switched on for a new account.
        assertTrue(messages.isChecked());
        messages.setChecked(false);
        matches.setChecked(false);
        // The settings reach the server only after leaving the screen with back, so the wait polls
        // for them.
        main.onBackPressed();
        settle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject user = post(Urls.AUTH_BY_TOKEN_URL, me).getJSONObject("user");
                // Only the two switched alerts change. newCommentAlert must still be 1, which
                // shows that untouched switches keep their values.
                return user.getInt("newMessageAlert") == 0 && user.getInt("requestMatchAlert") == 0
                        && user.getInt("newCommentAlert") == 1;
            }
        });

        YumeMainActivity guest = enterAsGuest();
        openNotificationSettings(guest);
        // A guest sees the same switches, but disabled.
        assertFalse(guest.findViewById(R.id.settings_message_button).isEnabled());
    }

    @Test
    public void linksMyAccountToFacebook() throws Exception {
        final JSONObject me = user("Linker");
        YumeMainActivity main = signIn(me);
        shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(5);
        settle();
        // With no Facebook account on the device, the tap must leave the join button visible and
        // the server's facebookId empty.
        click(main, R.id.settings_join_fb);
        settle();
        assertTrue(main.findViewById(R.id.settings_join_fb).isShown());
        assertEquals("", post(Urls.AUTH_BY_TOKEN_URL, me).getJSONObject("user").getString("facebookId"));

        // After signInDeviceAccount, the same tap must link the account: a joined_fb toast
        // appears, the button hides, and the server stores the account id.
        Session.signInDeviceAccount("fb-linker", "Linker", "linker@example.org");
        click(main, R.id.settings_join_fb);
        waitForToast(text(R.string.joined_fb));
        assertFalse(main.findViewById(R.id.settings_join_fb).isShown());
        assertEquals("fb-linker", post(Urls.AUTH_BY_TOKEN_URL, me).getJSONObject("user").getString("facebookId"));
    }

    @Test
    public void sendsFeedbackByEmail() throws Exception {
        YumeMainActivity main = signIn("Feedbacker");
        shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(5);
        settle();
        click(main, R.id.feedback_btn);
        // The started activity is a chooser. The mail itself is its EXTRA_INTENT, a SENDTO with a
        // mailto address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@app.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void changesMyCountry() throws Exception {
        // Registering with country 0 makes the main screen open the country list after sign-in,
        // and the first wait checks for that list.
        final JSONObject me = register(newEmail(), "Traveller", "password1", "country", 0);
        final YumeMainActivity main = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.countries_listView) != null;
            }
        });
        ListView countries = (ListView) main.findViewById(R.id.countries_listView);
        TextView header = waitForText(main, "B");
        // Letter rows such as "B" are section headers, and the adapter must report them disabled
        // so they cannot be chosen.
        assertFalse(countries.getAdapter().isEnabled(countries.getPositionForView(header)));
        TextView canada = waitForText(main, "Canada");
        String fresh = "Maple " + System.nanoTime();
        // This offer is published after the list opens. It must still appear at home once a
        // country is chosen, which shows the home content is reloaded.
        addOffer(user("Neighbour"), fresh, "Just published");
        shadowOf(countries).performItemClick(countries.getPositionForView(canada));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server must hold 11 after the Canada row is tapped, and the logged user must
                // hold the same value.
                return post(Urls.AUTH_BY_TOKEN_URL, me).getJSONObject("user").getInt("country") == 11;
            }
        });
        settle();
        assertEquals(11, main.getLoggedUser().getCountry());
        // Once a country is chosen, the countries fragment is removed.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("com.pelrano.yume.core.YumeCountriesFragment"));
        waitUntilInWorld(main, fresh);
    }

    @Test
    public void eachPushTypeHasItsText() throws Exception {
        // Each pair holds a push type and the notification text it must produce.
        String[][] types = {{"NEW_MSSG", text(R.string.new_message)}, {"NEW_COMMENT", text(R.string.new_comment_text)},
                {"NEW_ITEM_MATCH", text(R.string.new_item_match)}, {"NEW_YUME_MSSG", text(R.string.new_mssg_server_text)}};
        for (String[] type : types) {
            push(type[0]);
            assertEquals(type[1], shadowOf(lastSystemNotification()).getContentText().toString());
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling everything first gives the null check meaning: an unknown type must post
        // nothing, and no earlier notification can be mistaken for it.
        manager.cancelAll();
        push("UNKNOWN_TYPE");
        assertEquals(null, lastSystemNotification());
    }

    @Test
    public void keepsAtMostFiftyNotificationsOnceEach() throws Exception {
        JSONObject me = user("Flooded");
        JSONObject other = user("Flooder");
        // Fifty-five messages are sent, five more than the cap.
        for (int i = 0; i < 55; i++) {
            post(Urls.USER_NEW_MSSG_URL, other, "targetUser", userId(me), "mssg", "Message " + i);
        }
        final YumeMainActivity main = signIn(me);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait uses Utils.MAX_STORED_NOTIFICATIONS while the asserts use the literal
                // 50, so the two must agree.
                return main.getUnreadNotifications() == Utils.MAX_STORED_NOTIFICATIONS;
            }
        });
        assertEquals(50, main.getNotifications().size());
        // Index 49, the last of fifty, must hold Message 54, the last message sent.
        assertEquals("Message 54", main.getNotifications().get(49).getMssg());
        // A PUSH_PROCESSED broadcast makes the screen load again. The counts must stay at fifty,
        // so the reload adds no duplicates.
        main.sendBroadcast(new Intent(Utils.BROADCAST_ACTION).putExtra(Utils.PUSH_PROCESSED, true));
        settle();
        assertEquals(50, main.getNotifications().size());
        assertEquals(50, main.getUnreadNotifications());
    }
}
