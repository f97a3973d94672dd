/* Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException (a sign-in service that can't be had here). */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
