package com.pelrano.yume.utils;

import android.support.v4.app.Fragment;

/**
 * Abstraction of every single {@link Fragment} contained inside the
 * {@link com.pelrano.yume.core.YumeMainActivity}.
 */
public abstract class YumeFragment extends Fragment {

    /**
     * Used to update {@link Fragment}'s UI.
     */
    public abstract void updateUI();

    /**
     * Updates the icon showing the current number of unseen notifications.
     *
     * @param badge {@link String} containing the current number of unseen notifications.
     */
    public abstract void showNotificationBadge(String badge);

}
