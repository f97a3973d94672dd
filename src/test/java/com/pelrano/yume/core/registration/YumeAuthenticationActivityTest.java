package com.pelrano.yume.core.registration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import com.pelrano.yume.R;
import com.pelrano.yume.YumeTestCase;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeMainMenuViewPagerFragment;

import org.junit.Test;

public class YumeAuthenticationActivityTest extends YumeTestCase {

    @Test
    public void guestEntersTheMainScreen() throws Exception {
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.login_fragment_no_register_btn);
        YumeMainActivity main = next(auth, YumeMainActivity.class);
        settle();
        assertFalse(main.isRegistered());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(YumeMainMenuViewPagerFragment.TAG));
    }
}
