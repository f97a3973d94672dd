/*
 * Robolectric tests that drive YumeMainActivity through the helpers of YumeTestCase: they register
 * users, add offers or requests, sign in or enter as a guest, and then check what the home pager,
 * the slide menus, the search view and the requests screen show. The private helpers find the home
 * pager's pages by position, start a pull-to-refresh by calling the SwipeRefreshLayout's own
 * listener, and build two-finger pinch gestures from raw MotionEvents. Most checks read either
 * views or the activity's filtered offer list. Tests that wrap a step in leaveBeforeTheTaskRuns or
 * leaveBeforeTheAnswer pass as long as leaving the activity during a load throws nothing.
 */
package com.pelrano.yume.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.items.YumeItemFragmentV3;
import com.pelrano.yume.items.YumeRequestsFragment;
import com.pelrano.yume.items.YumeRequestsListFragment;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.Urls;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Browsing and searching offers and requests. */
public class YumeBrowsingTest extends YumeTestCase {

    /**
     * Positions of the two home pager pages: MY_NET is the first page and WORLD the second. They
     * are used as the position argument of page and showPage.
     */
    private static final int MY_NET = 0, WORLD = 1;

    /**
     * Finds the home pager fragment by its TAG and asks its adapter for the fragment registered at
     * that position. If the home pager is not attached, home is null and the call throws a
     * NullPointerException.
     */
    private static YumeMainMenuFragment page(YumeMainActivity main, int position) {
        YumeMainMenuViewPagerFragment home = (YumeMainMenuViewPagerFragment)
                main.getSupportFragmentManager().findFragmentByTag(YumeMainMenuViewPagerFragment.TAG);
        return (YumeMainMenuFragment) home.getPagerAdapter().getRegisteredFragment(position);
    }

    /**
     * Switches pages without the smooth scroll, then settles so the page's views and loads can run
     * before any assertion.
     */
    private static void showPage(YumeMainActivity main, int position) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        settle();
    }

    /**
     * Polls until the text appears in the page. page() is called again on every poll, so the check
     * follows a fragment that was recreated while waiting.
     */
    private static void waitForTextIn(final YumeMainActivity main, final int position, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return findText(page(main, position).getView(), text) != null;
            }
        });
    }

    /**
     * The detail fragment is looked up by its fully qualified class name. Its "item" argument is
     * returned, so tests compare the offer that was actually opened rather than text on screen.
     */
    private static YumeItem openedItem(YumeMainActivity main) {
        Fragment detail = main.getSupportFragmentManager().findFragmentByTag("com.pelrano.yume.items.YumeItemFragmentV3");
        assertNotNull("no offer opened", detail);
        return detail.getArguments().getParcelable("item");
    }

    /** Pulls the list down: the spinner shows and the list's refresh starts. */
    private static void pullToRefresh(View swipe) throws Exception {
        // setRefreshing(true) only shows the spinner and does not call the listener. The private
        // mListener is read by reflection and invoked directly, which mimics a real pull. If that
        // field is renamed, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) swipe).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void myNetShowsTheOffersOfFollowedUsers() throws Exception {
        // The viewer follows the owner before signing in, so the first My Net load must already
        // contain the offer. The World page's current view must not show it.
        JSONObject owner = register(newEmail(), "Friend", "password1");
        String name = "Bike " + System.nanoTime();
        addOffer(owner, name, "Only for my network", 1, 1, 1, 0, 0);
        JSONObject viewer = register(newEmail(), "Follower", "password1");
        post(Urls.FOLLOW_USER_URL, viewer, "targetUser", userId(owner));
        YumeMainActivity main = signIn(viewer);
        waitForTextIn(main, MY_NET, name);
        assertNull(findText(page(main, WORLD).getView(), name));
    }

    @Test
    public void aGuestSeesTheInvitationOnMyNet() throws Exception {
        // A guest has no network, so My Net must show the empty view, whose text starts with the
        // first invitation span, and keep the grid hidden.
        YumeMainActivity main = enterAsGuest();
        TextView empty = (TextView) page(main, MY_NET).getView().findViewById(R.id.emptyView);
        assertTrue(empty.isShown());
        assertTrue(empty.getText().toString().startsWith(text(R.string.empty_home_span_1)));
        assertFalse(page(main, MY_NET).getView().findViewById(R.id.gridView1).isShown());
    }

    @Test
    public void pullingDownRefreshesTheGrid() throws Exception {
        // The offer is added after the World page has loaded and is checked to be absent. Its
        // later appearance can therefore only come from the refresh.
        YumeMainActivity main = signIn("Refresher");
        showPage(main, WORLD);
        String name = "Fresh " + System.nanoTime();
        addOffer(register(newEmail(), "Late", "password1"), name, "Just published");
        assertNull(findText(page(main, WORLD).getView(), name));
        pullToRefresh(page(main, WORLD).getView().findViewById(R.id.swipe_container));
        waitUntilInWorld(main, name);
    }

    @Test
    public void aRefreshThatGetsNoPageEndsAndTheNextOneLoads() throws Exception {
        YumeMainActivity main = signIn("Offline Refresher");
        showPage(main, WORLD);
        String name = "Later " + System.nanoTime();
        addOffer(register(newEmail(), "Late", "password1"), name, "Published while offline");
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(main, WORLD).getView().findViewById(R.id.swipe_container);
        // GET_ITEMS_URL is made to fail before the pull, and the wait requires the spinner to stop
        // anyway. failing(null) comes before the second pull, which must then load the offer.
        failing(Urls.GET_ITEMS_URL);
        pullToRefresh(swipe);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        failing(null);
        pullToRefresh(swipe);
        waitUntilInWorld(main, name);
    }

    @Test
    public void leavingHomeBeforeItsRefreshBeginsIsNoCrash() throws Exception {
        final YumeMainActivity main = signIn("Quick Leaver");
        showPage(main, WORLD);
        // The first step starts a refresh and the second leaves the activity. The test only
        // requires that no exception escapes the helper.
        leaveBeforeTheTaskRuns(new Step() {
            public void run() throws Exception {
                pullToRefresh(page(main, WORLD).getView().findViewById(R.id.swipe_container));
            }
        }, new Step() {
            public void run() {
                leave(main);
            }
        });
    }

    @Test
    public void aRowShowingAPictureShowsThePlaceholderForAnOfferWithout() throws Exception {
        String bare = "Bare " + System.nanoTime();
        // Posted straight to ADD_ITEM_URL with text fields only, so this offer has no picture to
        // load.
        post(Urls.ADD_ITEM_URL, register(newEmail(), "No Camera", "password1"), "name", bare, "description", "No picture",
                "category", 1, "netWork", 0, "swap", 1, "share", 0, "sell", 0, "price", "0");
        final YumeMainActivity main = signIn("Scroller Back");
        showPage(main, WORLD);
        waitUntilInWorld(main, bare);
        ListView grid = (ListView) page(main, WORLD).getView().findViewById(R.id.gridView1);
        YumeMainGridAdapter adapter = (YumeMainGridAdapter) grid.getAdapter();
        // Finds the offer's index in the World list. Each grid row holds getItemsPerRow cells:
        // with 2 per row, index 5 sits in row 2 at slot 1.
        int index = 0;
        while (!main.getWorldFiltered().getItems().get(index).getName().equals(bare)) {
            index++;
        }
        int slot = index % adapter.getItemsPerRow();
        // The row view picked is one that does not show the bare offer: child 1 if the offer's row
        // is the first visible one, otherwise child 0. Rebinding that row to the bare offer must
        // replace whatever image it held.
        View row = grid.getChildAt(index / adapter.getItemsPerRow() == grid.getFirstVisiblePosition() ? 1 : 0);
        // The views of one cell are taken to be seven ids apart, so slot 1's image is row_item1 +
        // 7.
        ImageView image = (ImageView) row.findViewById(R.id.row_item1 + slot * 7);
        adapter.getView(index / adapter.getItemsPerRow(), row, grid);
        // The Robolectric shadow records the resource a drawable was created from, which
        // identifies the placeholder.
        assertEquals(R.drawable.grid_placeholder_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        JSONObject owner = register(newEmail(), "Seller", "password1");
        String first = "Oldest " + System.nanoTime();
        addOffer(owner, first, "The first of many");
        for (int i = 0; i < 50; i++) {
            addOffer(owner, "Many " + i, "One of many");
        }
        final YumeMainActivity main = signIn("Scroller");
        showPage(main, WORLD);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getWorldFiltered().getItems().size() >= 50;
            }
        });
        assertEquals(50, main.getWorldFiltered().getItems().size());
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(main, WORLD).getView().findViewById(R.id.swipe_container);
        pullToRefresh(swipe);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        // The list is snapshotted after the refresh ends, because the next page must leave these
        // 50 in place.
        List<YumeItem> shown = new ArrayList<YumeItem>(main.getWorldFiltered().getItems());
        ListView grid = (ListView) page(main, WORLD).getView().findViewById(R.id.gridView1);
        grid.setSelection(grid.getCount() - 1);
        settle();
        // After jumping to the last row, the idle scroll-state callback is called directly to run
        // the end-of-list check that loads the next page.
        page(main, WORLD).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getWorldFiltered().getItems().size() > 50;
            }
        });
        assertEquals("the shuffled offers keep their places", shown, main.getWorldFiltered().getItems().subList(0, 50));
        boolean found = false;
        for (YumeItem item : main.getWorldFiltered().getItems()) {
            found |= item.getName().equals(first);
        }
        assertTrue(found);
    }

    /**
     * Two finger pointers with ids 0 and 1. The sequence is: first finger down, second finger down
     * (pointer index 1 shifted into the action), ten moves 20 ms apart, second finger up, last
     * finger up.
     */
    private static void pinch(YumeMainActivity main, float fromSpan, float toSpan) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        main.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, pointers, 1, fromSpan));
        main.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers, 2, fromSpan));
        for (int step = 1; step <= 10; step++) {
            // The span is interpolated linearly. From 250 to 60, step 1 gives 250 + (-190) * 1 /
            // 10 = 231, and step 10 reaches 60.
            main.dispatchTouchEvent(fingers(time + step * 20, MotionEvent.ACTION_MOVE, pointers, 2,
                    fromSpan + (toSpan - fromSpan) * step / 10));
        }
        main.dispatchTouchEvent(fingers(time + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers, 2, toSpan));
        main.dispatchTouchEvent(fingers(time + 260, MotionEvent.ACTION_UP, pointers, 1, toSpan));
    }

    /**
     * Builds an event with count pointers on a horizontal line around x = 160, y = 240.
     */
    private static MotionEvent fingers(long time, int action, MotionEvent.PointerProperties[] pointers, int count, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit at ±span/2 from the centre, so their distance equals span. A span of 250
            // puts them at x = 35 and x = 285. With one pointer, only the left finger is present.
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 240;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are equal. Meta state, buttons, device, edge flags, source and
        // flags are all 0, and precision is 1.
        return MotionEvent.obtain(time, time, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchingSwitchesTheGridColumnsAndTheChoiceIsKept() throws Exception {
        // One offer is needed so the grid has at least one row to inspect.
        addOffer(register(newEmail(), "Columns", "password1"), "Zoom " + System.nanoTime(), "To look at");
        YumeMainActivity main = signIn("Pincher");
        showPage(main, WORLD);
        ListView grid = (ListView) page(main, WORLD).getView().findViewById(R.id.gridView1);
        // Before the pinch, rows have no third cell.
        assertNull(grid.getChildAt(0).findViewById(R.id.row_group3));
        // Fingers close from 250 to 60, and afterwards the rows must contain a third cell. The
        // grid is looked up again because its views may have been rebuilt.
        pinch(main, 250, 60);
        settle();
        grid = (ListView) page(main, WORLD).getView().findViewById(R.id.gridView1);
        assertNotNull(grid.getChildAt(0).findViewById(R.id.row_group3));

        // A new activity signed in as a different user must still show three cells, so the column
        // choice outlives both the activity and the account.
        leave(main);
        YumeMainActivity again = signIn(register(newEmail(), "Next start", "password1"));
        showPage(again, WORLD);
        grid = (ListView) page(again, WORLD).getView().findViewById(R.id.gridView1);
        assertNotNull(grid.getChildAt(0).findViewById(R.id.row_group3));
    }

    /**
     * Linear scan by exact name; an empty list gives false.
     */
    private static boolean has(java.util.List<YumeItem> items, String name) {
        for (YumeItem item : items) {
            if (item.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCategoriesMenuFiltersAndSortsTheOffers() throws Exception {
        JSONObject owner = register(newEmail(), "Varied", "password1");
        long id = System.nanoTime();
        String swap = "Swap " + id, sell = "Sell " + id, share = "Share " + id;
        // Three offers with different flags. The second gets a like from another user, so it has
        // at least one like.
        addOffer(owner, swap, "To swap", 1, 0, 1, 0, 0);
        int hot = addOffer(owner, sell, "To sell", 2, 0, 0, 0, 1).getInt("itemId");
        addOffer(owner, share, "To lend", 1, 0, 0, 1, 0);
        post(Urls.ITEM_ADD_LIKE_URL, register(newEmail(), "Fan", "password1"), "itemId", hot);
        YumeMainActivity main = signIn("Filterer");
        ListView menu = (ListView) main.findViewById(R.id.slide_categories_list);
        // The clicks use row positions of the categories menu, and the assertions fix their
        // effects. After row 1 only swap offers remain, and every offer left reports getSwap.
        shadowOf(menu).performItemClick(1);
        assertTrue(has(main.getWorldFiltered().getItems(), swap));
        assertFalse(has(main.getWorldFiltered().getItems(), sell));
        for (YumeItem item : main.getWorldFiltered().getItems()) {
            assertTrue(item.getSwap());
        }
        // After row 3, the sell offer is listed and the share offer is not.
        shadowOf(menu).performItemClick(3);
        assertTrue(has(main.getWorldFiltered().getItems(), sell));
        assertFalse(has(main.getWorldFiltered().getItems(), share));
        // After row 10, the swap offer is gone while the sell offer stays.
        shadowOf(menu).performItemClick(9 + 1);
        assertFalse(has(main.getWorldFiltered().getItems(), swap));
        assertTrue(has(main.getWorldFiltered().getItems(), sell));
        // Clicks before the sorting checks. After row 5, the first offer must equal the first of
        // the hottest list and have at least one like.
        shadowOf(menu).performItemClick(9 + 1);
        shadowOf(menu).performItemClick(1);
        shadowOf(menu).performItemClick(3);
        shadowOf(menu).performItemClick(5);
        assertEquals(main.getWorldHottest().getItems().get(0), main.getWorldFiltered().getItems().get(0));
        assertTrue(main.getWorldFiltered().getItems().get(0).getNumLikes() >= 1);
        // After row 6, the share offer, added last, must come first.
        shadowOf(menu).performItemClick(6);
        assertEquals(share, main.getWorldFiltered().getItems().get(0).getName());
    }

    @Test
    public void tappingACellOpensThatOffer() throws Exception {
        // Two offers, so the first row has at least two cells.
        JSONObject owner = register(newEmail(), "Two", "password1");
        addOffer(owner, "Left " + System.nanoTime(), "One");
        addOffer(owner, "Right " + System.nanoTime(), "Two");
        YumeMainActivity main = signIn("Tapper");
        showPage(main, WORLD);
        ListView grid = (ListView) page(main, WORLD).getView().findViewById(R.id.gridView1);
        View row = grid.getChildAt(0);
        // The second cell's text is read before clicking its group. The detail must open that
        // offer, and its name must then appear on screen.
        String second = ((TextView) row.findViewById(R.id.row_desc2)).getText().toString();
        row.findViewById(R.id.row_group2).performClick();
        settle();
        assertEquals(second, openedItem(main).getName());
        waitForText(main, second);
    }

    /**
     * Expands the search view and submits the query in one call; passing true to setQuery submits.
     */
    private static void search(YumeMainActivity main, String query) throws Exception {
        SearchView search = (SearchView) main.getSupportActionBar().findViewById(R.id.search);
        search.setIconified(false);
        search.setQuery(query, true);
        settle();
    }

    @Test
    public void searchesOffersAndOpensAResult() throws Exception {
        // The word is unique, so only the first offer can match. The loop runs once signed in and
        // once as a guest.
        String word = "kayak" + System.nanoTime();
        addOffer(register(newEmail(), "Boater", "password1"), "Red " + word, "A boat");
        addOffer(register(newEmail(), "Other", "password1"), "Green thing", "Not a boat");
        for (boolean guest : new boolean[] {false, true}) {
            final YumeMainActivity main = guest ? enterAsGuest() : signIn("Searcher");
            search(main, word);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return main.getSupportFragmentManager().findFragmentByTag("com.pelrano.yume.core.YumeSearchViewPagerFragment") != null;
                }
            });
            waitForText(main, "Red " + word);
            assertNull(findText(main.getWindow().getDecorView(), "Green thing"));
            // The click goes to the text's parent view, the cell that holds the click listener in
            // the result list.
            View cell = findText(main.getWindow().getDecorView(), "Red " + word);
            ((View) cell.getParent()).performClick();
            settle();
            assertEquals("Red " + word, openedItem(main).getName());
        }
    }

    /**
     * Row 1 of the slide menu opens the requests screen, which is then fetched by its TAG.
     */
    private static YumeRequestsFragment openRequests(YumeMainActivity main) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.slide_menu_list);
        shadowOf(menu).performItemClick(1);
        settle();
        return (YumeRequestsFragment) main.getSupportFragmentManager().findFragmentByTag(YumeRequestsFragment.TAG);
    }

    @Test
    public void aSearchThatFailsSaysSo() throws Exception {
        YumeMainActivity main = signIn("Offline Searcher");
        // With SEARCH_ITEMS_URL failing, a search must show the error toast and never add the
        // search pager.
        failing(Urls.SEARCH_ITEMS_URL);
        search(main, "anything");
        waitForToast(text(R.string.error_occured));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("com.pelrano.yume.core.YumeSearchViewPagerFragment"));
    }

    @Test
    public void searchesRequestsAndOpensTheRequestersProfile() throws Exception {
        // Two requesters match the same word. Clicking the first one's row must open the profile
        // fragment whose userId argument is the first requester's id.
        String word = "ladder" + System.nanoTime();
        JSONObject first = register(newEmail(), "First Needer", "password1");
        JSONObject second = register(newEmail(), "Second Needer", "password1");
        addRequest(first, "A " + word, "Tall");
        addRequest(second, "Another " + word, "Short");
        YumeMainActivity main = signIn("Request Searcher");
        openRequests(main);
        SearchView search = (SearchView) main.getSupportActionBar().findViewById(R.id.search);
        search.setIconified(false);
        search.setQuery(word, true);
        final TextView row = waitForText(main, "A " + word);
        ListView list = (ListView) main.findViewById(R.id.requests_listview);
        // The list position is taken from the found row view, so the click hits that request
        // whatever order the results come in.
        int position = list.getPositionForView(row);
        shadowOf(list).performItemClick(position);
        settle();
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("com.pelrano.yume.core.YumeProfileFragment");
        assertEquals(userId(first), profile.getArguments().getInt("userId"));
    }

    @Test
    public void leavingTheRequestsWhileTheyLoadIsNoCrash() throws Exception {
        // Three cases: a guest leaves before the requests task runs; a signed-in user leaves
        // before YumeRequestsFragment gets its answer; and a user leaves before the refresh of
        // list page 0 gets its answer.
        final YumeMainActivity guest = enterAsGuest();
        leaveBeforeTheTaskRuns(new Step() {
            public void run() throws Exception {
                openRequests(guest);
            }
        }, new Step() {
            public void run() {
                leave(guest);
            }
        });
        final YumeMainActivity main = signIn("Restless");
        leaveBeforeTheAnswer(YumeRequestsFragment.class, new Step() {
            public void run() throws Exception {
                openRequests(main);
            }
        }, new Step() {
            public void run() {
                leave(main);
            }
        });
        final YumeMainActivity again = signIn("Restless Again");
        openRequests(again);
        // The first request list page is taken from the pager adapter's registered fragments.
        final Fragment list = ((YumeRequestsFragment.RequestsScreenSlidePagerAdapter) ((YumeRequestsFragment)
                again.getSupportFragmentManager().findFragmentByTag(YumeRequestsFragment.TAG)).getPagerAdapter())
                .getRegisteredFragment(0);
        leaveBeforeTheAnswer(YumeRequestsListFragment.class, new Step() {
            public void run() throws Exception {
                pullToRefresh(list.getView().findViewById(R.id.swipe_container));
            }
        }, new Step() {
            public void run() {
                leave(again);
            }
        });
    }

    @Test
    public void leavingTheRequestListBeforeItsRefreshBeginsIsNoCrash() throws Exception {
        // The same check for request list page 1, once signed in and once as a guest.
        for (boolean guest : new boolean[] {false, true}) {
            final YumeMainActivity main = guest ? enterAsGuest() : signIn("Restless Refresher");
            openRequests(main);
            final Fragment list = ((YumeRequestsFragment.RequestsScreenSlidePagerAdapter) ((YumeRequestsFragment)
                    main.getSupportFragmentManager().findFragmentByTag(YumeRequestsFragment.TAG)).getPagerAdapter())
                    .getRegisteredFragment(1);
            leaveBeforeTheTaskRuns(new Step() {
                public void run() throws Exception {
                    pullToRefresh(list.getView().findViewById(R.id.swipe_container));
                }
            }, new Step() {
                public void run() {
                    leave(main);
                }
            });
        }
    }

    @Test
    public void requestsThatFailToLoadOrToBeFoundSaySo() throws Exception {
        final YumeMainActivity main = signIn("Unlucky Requester");
        // GET_REQUEST_URL is given a canned answer with code 200 through answering, and opening
        // the requests must still show the error toast.
        answering(Urls.GET_REQUEST_URL, 200);
        openRequests(main);
        waitForToast(text(R.string.error_occured));
        failing(Urls.SEARCH_REQUEST_URL);
        // Earlier toasts are cleared so the second wait cannot be satisfied by the first error
        // toast.
        org.robolectric.shadows.ShadowToast.reset();
        SearchView search = (SearchView) main.getSupportActionBar().findViewById(R.id.search);
        search.setIconified(false);
        search.setQuery("anything", true);
        waitForToast(text(R.string.error_occured));
    }

    @Test
    public void searchingRequestsThenGoingElsewhereIsNoCrash() throws Exception {
        final YumeMainActivity main = signIn("Wandering Requester");
        openRequests(main);
        // The search is started, and row 0 of the slide menu is chosen before its answer. The home
        // pager must then be present.
        leaveBeforeTheAnswer(YumeRequestsFragment.class, new Step() {
            public void run() {
                SearchView search = (SearchView) main.getSupportActionBar().findViewById(R.id.search);
                search.setIconified(false);
                search.setQuery("anything", true);
            }
        }, new Step() {
            public void run() throws Exception {
                shadowOf((ListView) main.findViewById(R.id.slide_menu_list)).performItemClick(0);
                settle();
            }
        });
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(YumeMainMenuViewPagerFragment.TAG));
    }

    @Test
    public void browsesRequestsInBothTabsAndRefreshes() throws Exception {
        // The viewer follows the needer, so the request appears in the first tab.
        JSONObject owner = register(newEmail(), "Needer", "password1");
        String mine = "Drill " + System.nanoTime();
        addRequest(owner, mine, "For a shelf");
        JSONObject viewer = register(newEmail(), "Request Viewer", "password1");
        post(Urls.FOLLOW_USER_URL, viewer, "targetUser", userId(owner));
        YumeMainActivity main = signIn(viewer);
        openRequests(main);
        waitForText(main, mine);
        ((ViewPager) main.findViewById(R.id.requests_viewpager)).setCurrentItem(1, false);
        settle();
        // Added only after switching to the second tab, so that tab's list shows it only after the
        // pull.
        String later = "Saw " + System.nanoTime();
        addRequest(owner, later, "Later");
        Fragment list = ((YumeRequestsFragment.RequestsScreenSlidePagerAdapter) ((YumeRequestsFragment)
                main.getSupportFragmentManager().findFragmentByTag(YumeRequestsFragment.TAG)).getPagerAdapter())
                .getRegisteredFragment(1);
        pullToRefresh(list.getView().findViewById(R.id.swipe_container));
        waitForText(main, later);
    }
}
