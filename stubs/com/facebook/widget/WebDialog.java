/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog (a sign-in service that can't be had here): a
 * plain dialog with the request's message; Send completes the request, Cancel cancels it.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final AlertDialog dialog;

    private WebDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, unlike the SDK, whose dialog acts for the signed-in user.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(new AlertDialog.Builder(context)
                    .setTitle("Facebook")
                    .setMessage(params.getString("message"))
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            Bundle values = new Bundle();
                            // The request id is only the current time in milliseconds, not one
                            // issued by Facebook.
                            values.putString("request", Long.toString(System.currentTimeMillis()));
                            listener.onComplete(values, null);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            listener.onComplete(null, new FacebookOperationCanceledException("cancelled"));
                        }
                    })
                    .create());
        }
    }
}
