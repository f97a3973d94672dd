/*
 * Checks the item detail screen, YumeItemFragmentV3, for offers and requests against the test
 * server. Each test seeds users, items, comments, likes or follows through server calls, signs a
 * viewer in, opens the item and asserts on its views, dialogs, toasts and the fragments it pushes.
 * The fields owner, name and itemId are set by offerOnSale and read afterwards. Each item name
 * carries nanoTime, so searches and row lookups find only the item that test made, on a server
 * shared by all tests.
 */
package com.pelrano.yume.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.YumeChatFragment;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeProfileFragment;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** An offer's and a request's detail screen. */
public class YumeItemDetailTest extends YumeTestCase {

    /**
     * The publisher of the item under test; userId(owner) is what profile and chat screens are
     * checked against.
     */
    private JSONObject owner;
    private String name;
    private int itemId;

    /** An offer for sale by another user, with four comments. */
    private YumeMainActivity offerOnSale(String viewer) throws Exception {
        owner = register(newEmail(), "Publisher", "password1");
        name = "Guitar" + System.nanoTime();
        itemId = addOffer(owner, name, "An old guitar #music", 1, 0, 0, 0, 1).getInt("itemId");
        JSONObject commenter = register(newEmail(), "Commenter", "password1");
        for (int i = 1; i <= 4; i++) {
            post(Urls.ITEMS_ADD_COMMENT_URL, commenter, "itemId", itemId, "comment", "Comment " + i);
        }
        return signIn(viewer);
    }

    /**
     * Looks views up inside the fragment's own view, so ids that also occur elsewhere in the
     * activity are not matched.
     */
    private static View view(YumeItemFragmentV3 detail, int id) {
        return detail.getView().findViewById(id);
    }

    private static String text(YumeItemFragmentV3 detail, int id) {
        return ((TextView) view(detail, id)).getText().toString();
    }

    @Test
    public void showsAnOffersPicturesPricePublisherAndLastComments() throws Exception {
        YumeMainActivity main = offerOnSale("Reader");
        YumeItemFragmentV3 detail = openOffer(main, name);
        assertEquals("Publisher", text(detail, R.id.item_user_name));
        assertEquals(text(R.string.sell), text(detail, R.id.item_type));
        assertEquals(text(R.string.price) + "5 €", text(detail, R.id.priceTextView));
        assertEquals(1, ((ViewPager) view(detail, R.id.viewpager)).getAdapter().getCount());
        // The see-all label carries the total count of four, while the three comment slots show
        // the newest three, oldest first. With comments 1 to 4, slot 1 shows "Comment 2" and slot
        // 3 shows "Comment 4".
        assertEquals(text(R.string.see_all) + " (4)", text(detail, R.id.see_all));
        assertEquals("Comment 2", text(detail, R.id.comment_text1));
        assertEquals("Comment 4", text(detail, R.id.comment_text3));
        waitForPicture((ImageView) ((ViewPager) view(detail, R.id.viewpager)).getChildAt(0), Color.BLUE);
    }

    @Test
    public void closedOffersShowTheirStatusAndRemovedOnesAreGone() throws Exception {
        JSONObject seller = register(newEmail(), "Closer", "password1");
        String word = "Vase" + System.nanoTime();
        // Each status is sent to the delete endpoint. Status 1 must show the sold badge, status 2
        // the changed badge, and status 0 must drop the offer from results. badges is indexed by
        // status, so its first entry is never read.
        int[] statuses = {1, 2, 0};
        for (int status : statuses) {
            int id = addOffer(seller, word + " " + status, "A vase").getInt("itemId");
            post(Urls.DELETE_ITEM_URL, seller, "itemId", id, "status", status);
        }
        final YumeMainActivity main = signIn("Status Viewer");
        android.widget.SearchView search = (android.widget.SearchView) main.getSupportActionBar().findViewById(R.id.search);
        search.setIconified(false);
        // Passing true submits the query, so the results load without a separate search action.
        search.setQuery(word, true);
        int[] badges = {0, R.drawable.ic_sold_home_en, R.drawable.ic_changed_home_en};
        for (int status = 1; status <= 2; status++) {
            View cell = (View) waitForText(main, word + " " + status).getParent();
            // A row holds several cells. The status image is found by adding the cell's offset
            // from row_group1 to row_status_image1, which needs both id series to be laid out in
            // parallel.
            ImageView badge = (ImageView) cell.findViewById(cell.getId() - R.id.row_group1 + R.id.row_status_image1);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(badges[status], shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
        assertNull(findText(main.getWindow().getDecorView(), word + " 0"));
    }

    @Test
    public void commentDatesFollowTheServersClock() throws Exception {
        YumeItemFragmentV3 detail = openOffer(offerOnSale("Dater"), name);
        String shown = text(detail, R.id.comment_date3);
        // The newest shown comment was posted moments before, so its date must match either this
        // minute or the previous one. A comment posted at 10:59:59 and read at 11:00:00 shows
        // 10:59, which matches now minus 60000 ms.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("H:mm, d MMM yyyy", java.util.Locale.getDefault());
        long now = System.currentTimeMillis();
        assertTrue(shown, shown.equals(format.format(new java.util.Date(now)))
                || shown.equals(format.format(new java.util.Date(now - 60000))));
    }

    /** Opens a request of someone the user follows from the requests screen. */
    private static YumeItemFragmentV3 openRequest(YumeMainActivity main, String request) throws Exception {
        // The slide menu's second entry leads to the requests list. The row is clicked by its list
        // position, because rows are recycled and only getPositionForView maps the found text
        // back.
        shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(1);
        TextView row = waitForText(main, request);
        ListView list = (ListView) main.findViewById(R.id.requests_listview);
        shadowOf(list).performItemClick(list.getPositionForView(row));
        return detail(main, request);
    }

    @Test
    public void showsARequestWithoutPictures() throws Exception {
        JSONObject needer = register(newEmail(), "Needer", "password1");
        String request = "Tent" + System.nanoTime();
        addRequest(needer, request, "For camping");
        JSONObject viewer = register(newEmail(), "Camper", "password1");
        // The viewer follows the needer first, since the requests screen lists requests of
        // followed users.
        post(Urls.FOLLOW_USER_URL, viewer, "targetUser", userId(needer));
        YumeItemFragmentV3 detail = openRequest(signIn(viewer), request);
        assertEquals(text(R.string.buy), text(detail, R.id.item_type));
        assertEquals(View.GONE, view(detail, R.id.viewpager).getVisibility());
        assertEquals("Needer", text(detail, R.id.item_user_name));
    }

    @Test
    public void showsAPictureFullSize() throws Exception {
        YumeItemFragmentV3 detail = openOffer(offerOnSale("Looker"), name);
        ((ViewPager) view(detail, R.id.viewpager)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(android.R.id.content) != null);
    }

    @Test
    public void opensThePublishersProfile() throws Exception {
        YumeMainActivity main = offerOnSale("Visitor");
        openOffer(main, name).getView().findViewById(R.id.topBar).performClick();
        settle();
        YumeProfileFragment profile = shown(main, "com.pelrano.yume.core.YumeProfileFragment");
        assertEquals(userId(owner), profile.getArguments().getInt("userId"));
        waitForText(main, "Publisher");
    }

    @Test
    public void likesAnOfferButNotOnesOwn() throws Exception {
        YumeItemFragmentV3 detail = openOffer(offerOnSale("Liker"), name);
        // One tap likes the offer, and the count shown and the server's numLikes both become 1.
        // The owner's own tap is refused with a toast that is already there with no wait.
        view(detail, R.id.voteButton).performClick();
        waitForToast(text(R.string.add_like_success));
        assertEquals("1", text(detail, R.id.rateTextView));
        JSONObject onServer = new JSONObject(RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_ITEM_BY_ID_URL + "?itemId=" + itemId));
        assertEquals(1, onServer.getJSONObject("item").getInt("numLikes"));

        YumeMainActivity ownerScreen = signIn(owner);
        view(openOffer(ownerScreen, name), R.id.voteButton).performClick();
        assertEquals(text(R.string.cant_like_problem), toast());
    }

    @Test
    public void showsWhoLikedAnOffer() throws Exception {
        YumeMainActivity main = offerOnSale("Second Liker");
        // The first like comes straight from the server. The viewer's second tap, on an offer
        // already liked, opens the list of likers, which must name both users.
        post(Urls.ITEM_ADD_LIKE_URL, register(newEmail(), "First Fan", "password1"), "itemId", itemId);
        YumeItemFragmentV3 detail = openOffer(main, name);
        view(detail, R.id.voteButton).performClick();
        waitForToast(text(R.string.add_like_success));
        view(detail, R.id.voteButton).performClick();
        settle();
        shown(main, "com.pelrano.yume.core.YumeUsersLikesListFragment");
        waitForText(main, "First Fan");
        waitForText(main, "Second Liker");
        main.onBackPressed();
        settle();
        // With the likes endpoint failing, the list screen still opens but reports error_occured.
        failing(Urls.GET_ITEM_LIKES_URL);
        view(detail, R.id.voteButton).performClick();
        settle();
        shown(main, "com.pelrano.yume.core.YumeUsersLikesListFragment");
        waitForToast(text(R.string.error_occured));
    }

    @Test
    public void bookmarksAndUnbookmarksAnOffer() throws Exception {
        YumeMainActivity main = offerOnSale("Collector");
        YumeItemFragmentV3 detail = openOffer(main, name);
        assertTrue(view(detail, R.id.rateButton).isShown());
        // The bookmark button's selected state and the logged user's bookmark list are checked to
        // change together in both directions.
        view(detail, R.id.rateButton).performClick();
        waitForToast(text(R.string.bookmark_added));
        assertTrue(view(detail, R.id.rateButton).isSelected());
        assertEquals(itemId, main.getLoggedUser().getBookmarks().get(0).getItemId());
        view(detail, R.id.rateButton).performClick();
        waitForToast(text(R.string.bookmark_removed));
        assertFalse(view(detail, R.id.rateButton).isSelected());
        assertTrue(main.getLoggedUser().getBookmarks().isEmpty());
    }

    @Test
    public void aBookmarkHoldsWhenTheUserLeavesBeforeTheAnswer() throws Exception {
        owner = register(newEmail(), "Publisher", "password1");
        name = "Drum" + System.nanoTime();
        itemId = addOffer(owner, name, "A drum").getInt("itemId");
        JSONObject collector = register(newEmail(), "Hasty Collector", "password1");
        YumeMainActivity main = signIn(collector);
        // The button is tapped and the screen left before the answer arrives. A fresh sign-in of
        // the same user then proves the bookmark reached the server.
        tapAndLeave(YumeItemFragmentV3.class, main, view(openOffer(main, name), R.id.rateButton));
        assertEquals(itemId, signIn(collector).getLoggedUser().getBookmarks().get(0).getItemId());
    }

    @Test
    public void contactsThePublisherInAChat() throws Exception {
        // offerOnSale runs again for each button, so owner is the fresh publisher whose chat must
        // open.
        for (int button : new int[] {R.id.wantit_button, R.id.counterofferButton}) {
            YumeMainActivity main = offerOnSale("Buyer");
            view(openOffer(main, name), button).performClick();
            settle();
            YumeChatFragment chat = shown(main, "com.pelrano.yume.core.YumeChatFragment");
            assertEquals(userId(owner), chat.getUserId());
        }
    }

    private static void leaveComment(YumeItemFragmentV3 detail, String comment) throws Exception {
        // Clearing earlier toasts keeps a previous message from passing for this comment's
        // outcome.
        org.robolectric.shadows.ShadowToast.reset();
        view(detail, R.id.leave_comment).performClick();
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comment_text)).setText(comment);
        clickInDialog(R.id.send_comment_button);
    }

    @Test
    public void commentsOnAnOfferAndOnARequest() throws Exception {
        YumeItemFragmentV3 detail = openOffer(offerOnSale("Talker"), name);
        leaveComment(detail, "");
        assertEquals(text(R.string.no_text_comment), toast());
        leaveComment(detail, "Is it in tune?");
        waitForToast(text(R.string.comment_sent));
        JSONObject comments = new JSONObject(RestfulClient.getFromUrl(
                Utils.SERVER_URL + Urls.GET_ITEM_COMMENTS_URL + "?itemId=" + itemId));
        // Index 4 is the fifth comment, after the four seeded ones. This reads the server's list
        // as oldest first.
        assertEquals("Is it in tune?", comments.getJSONArray("comments").getJSONObject(4).getString("comment"));

        JSONObject needer = register(newEmail(), "Asker", "password1");
        String asked = "Ask" + System.nanoTime();
        int requestId = addRequest(needer, asked, "Any").getInt("itemId");
        JSONObject talker = register(newEmail(), "Request Talker", "password1");
        post(Urls.FOLLOW_USER_URL, talker, "targetUser", userId(needer));
        leaveComment(openRequest(signIn(talker), asked), "I have one");
        waitForToast(text(R.string.comment_sent));
        comments = new JSONObject(RestfulClient.getFromUrl(
                Utils.SERVER_URL + Urls.GET_REQUEST_COMMENTS_URL + "?requestId=" + requestId));
        // The request had no earlier comments, so the new one is at index 0.
        assertEquals("I have one", comments.getJSONArray("comments").getJSONObject(0).getString("comment"));
    }

    @Test
    public void readsAllComments() throws Exception {
        YumeMainActivity main = offerOnSale("Reader of all");
        view(openOffer(main, name), R.id.see_all).performClick();
        settle();
        shown(main, "com.pelrano.yume.items.YumeItemCommentsFragment");
        waitForText(main, "Comment 1");
        waitForText(main, "4 " + text(R.string.comments));
    }

    @Test
    public void aListOfCommentsThatFailsToLoadSaysSo() throws Exception {
        YumeMainActivity main = offerOnSale("Unlucky Reader");
        YumeItemFragmentV3 detail = openOffer(main, name);
        failing(Urls.GET_ITEM_COMMENTS_URL);
        view(detail, R.id.see_all).performClick();
        settle();
        shown(main, "com.pelrano.yume.items.YumeItemCommentsFragment");
        waitForToast(text(R.string.error_occured));
    }

    @Test
    public void reportsAnOffer() throws Exception {
        YumeItemFragmentV3 detail = openOffer(offerOnSale("Reporter"), name);
        view(detail, R.id.reportButton).performClick();
        assertTrue(view(detail, R.id.denounceButton).isShown());
        view(detail, R.id.denounceButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.denounce_button_dialog) != null;
            }
        });
    }

    private static void share(YumeMainActivity main, int choice) throws Exception {
        main.getSupportActionBar().findViewById(R.id.share_button).performClick();
        clickInDialog(choice);
    }

    @Test
    public void sharingToFacebookNeedsItsApp() throws Exception {
        final YumeMainActivity main = offerOnSale("Sharer");
        openOffer(main, name);
        // Clearing activities started earlier means only an activity started by sharing could be
        // found. With no Facebook app registered here, none is started once the progress overlay
        // has gone.
        shadowOf(main).clearNextStartedActivities();
        share(main, R.id.share_item_dialog_fb);
        settle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !main.findViewById(R.id.progress_overlay).isShown();
            }
        });
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void emailsAnOfferWithAPersonalMessage() throws Exception {
        final YumeMainActivity main = offerOnSale("Mailer");
        openOffer(main, name);
        share(main, R.id.share_item_dialog_email);
        clickInDialog(R.id.send_comment_button);
        // An empty message is refused with a toast while the dialog stays open, so the same
        // dialog's field is filled next.
        assertEquals(text(R.string.no_text_comment), toast());
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comment_text)).setText("Look at this one");
        clickInDialog(R.id.send_comment_button);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // The started activity wraps the mail intent in EXTRA_INTENT. The inner intent must carry
        // the subject, a body with the item name and the personal message, and an attached stream.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(text(R.string.shared_item_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains(name) && body.contains("Look at this one"));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesAnOfferThroughAnotherApp() throws Exception {
        YumeMainActivity main = offerOnSale("Other Sharer");
        openOffer(main, name);
        share(main, R.id.share_item_dialog_others);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(name));
        // The settings update is answered with 200 and counted. The screen leaves and returns
        // twice, yet after the first report arrives exactly one must have been sent.
        answering(Urls.UPDATE_USER_SETTINGS_URL, 200);
        awayAndBack(main);
        awayAndBack(main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answered() > 0;
            }
        });
        settle();
        assertEquals("the share is told to the server once", 1, answered());
    }
}
