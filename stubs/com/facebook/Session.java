/*
 * Stand-in for the Facebook Android SDK 3.x Session (a sign-in service that can't be had here).
 * No account is signed in on this device unless a test or a run calls signInDeviceAccount: then a
 * session opens with that account, otherwise every login fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session activeSession;
    private static GraphUser deviceAccount;

    private boolean opened;
    private final List<String> permissions = new ArrayList<String>();
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public Session(Context context) {
    }

    /** The account the device's Facebook login answers with; null signs it out. */
    public static void signInDeviceAccount(final String id, final String name, final String email) {
        deviceAccount = id == null ? null : new GraphUser() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public Object getProperty(String property) {
                return "email".equals(property) ? email : null;
            }
        };
    }

    static GraphUser getDeviceAccount() {
        return deviceAccount;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored and no login screen is ever shown, unlike the SDK, which shows one
     * only when it is true.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        session.callback = callback;
        setActiveSession(session);
        if (deviceAccount != null) {
            session.opened = true;
            session.permissions.add("public_profile");
            session.report(SessionState.OPENED, null);
        } else {
            session.report(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookException("No Facebook account on this device"));
        }
        return session;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isPermissionGranted(String permission) {
        return opened && permissions.contains(permission);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        if (opened) {
            permissions.addAll(request.permissions);
            report(SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    /**
     * Always false here, since no login screen runs; in the SDK this call finishes a login and
     * reports whether it handled the result.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        opened = false;
        permissions.clear();
        if (activeSession == this) {
            activeSession = null;
        }
    }

    /** Calls back later on the main thread, as the SDK does after its login screen. */
    private void report(final SessionState state, final Exception exception) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.call(Session.this, state, exception);
            }
        });
    }
}
