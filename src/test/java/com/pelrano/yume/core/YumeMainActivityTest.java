/*
 * Robolectric tests of the main screen against the test server. An offer published by another
 * account must appear at home for both a signed-in user and a guest. Each slide-menu row must open
 * its own fragment without adding to the back stack. The last row must sign out, clear the stored
 * access token and finish the main activity.
 */
package com.pelrano.yume.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.items.YumeRequestsFragment;
import com.pelrano.yume.utils.Utils;

import org.junit.Test;

public class YumeMainActivityTest extends YumeTestCase {

    @Test
    public void aSignedInUserSeesTheServersOffersAtHome() throws Exception {
        // The nanoTime suffix gives the offer a unique name, so waitUntilInWorld matches this
        // offer and not one left by another test.
        String name = "Lamp " + System.nanoTime();
        addOffer(register(newEmail(), "Owner", "password1"), name, "A desk lamp #lamp");
        YumeMainActivity main = signIn("Home Viewer");
        waitUntilInWorld(main, name);
        assertEquals(R.id.fragment_container, main.getSupportFragmentManager()
                .findFragmentByTag(YumeMainMenuViewPagerFragment.TAG).getId());
    }

    @Test
    public void aGuestSeesTheServersOffersAtHome() throws Exception {
        String name = "Chair " + System.nanoTime();
        addOffer(register(newEmail(), "Owner", "password1"), name, "A chair #chair");
        waitUntilInWorld(enterAsGuest(), name);
    }

    @Test
    public void theSlideMenuOpensEachOfItsScreens() throws Exception {
        YumeMainActivity main = signIn("Menu User");
        ListView menu = (ListView) main.findViewById(R.id.slide_menu_list);
        // Position i in this array is the tag expected after clicking menu row i, so reordering
        // the menu means reordering these tags.
        String[] tags = {YumeMainMenuViewPagerFragment.TAG, YumeRequestsFragment.TAG,
                "com.pelrano.yume.core.YumeProfileFragment", "com.pelrano.yume.core.YumeFriendsFragment",
                YumeProfileListFragment.TAG, "com.pelrano.yume.core.YumeSettingsFragment"};
        for (int row = 0; row < tags.length; row++) {
            shadowOf(menu).performItemClick(row);
            settle();
            assertNotNull(tags[row], main.getSupportFragmentManager().findFragmentByTag(tags[row]));
            // Screens opened from the menu replace each other rather than stacking, so the back
            // stack stays at zero after every row.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        YumeMainActivity main = signIn("Leaving User");
        ListView menu = (ListView) main.findViewById(R.id.slide_menu_list);
        shadowOf(menu).performItemClick(menu.getAdapter().getCount() - 1);
        YumeAuthenticationActivity auth = next(main, YumeAuthenticationActivity.class);
        assertTrue(main.isFinishing());
        // Logout must remove the token from SESSION, so a fresh start shows the login button
        // instead of signing straight back in.
        assertNull(auth.getSharedPreferences(Utils.SESSION, 0).getString(Utils.ACCESS_TOKEN, null));
        YumeAuthenticationActivity again = startApp();
        settle();
        assertTrue(again.findViewById(R.id.login_fragment_btn).isShown());
    }
}
