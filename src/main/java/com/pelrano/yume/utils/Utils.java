/*
 * Gathers the app's shared configuration and stateless helpers. These cover server addresses,
 * permission lists, numeric ids for menu options, fragments, filters and request codes, and
 * preference and intent-extra names. The static methods handle connectivity, device identity,
 * image encoding, private file and picture-path access, email and registration checks, distance
 * text and date formatting. No method keeps state of its own: the registration helpers read the
 * SESSION preferences, and the foreground check reads a static flag on the main activity.
 * getRegistrationId relies on getAppVersion, and getFormattedDate parses the timestamp pattern
 * that setDeviceCreationDate writes.
 */
package com.pelrano.yume.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Utils {
    /* Servers */
    static final String DEV_URL = "http://192.168.1.2";
    static final String PRE_URL = "http://203.0.113.11";
    static final String PRO_URL = "https://203.0.113.10";
    /* The server in use: the system property yume.server when set, else PRO_URL */
    public static final String CURRENT_URL = System.getProperty("yume.server", PRO_URL);
    /**
     * Built once when the class loads, from CURRENT_URL plus "/index.php/". Setting yume.server
     * after Utils is loaded does not change it. Because it ends with a slash, callers append route
     * names directly.
     */
    public static final String SERVER_URL = CURRENT_URL + "/index.php/";
    /**
     * Unlike SERVER_URL this has no trailing slash, so callers must add the separator before a
     * file name.
     */
    public static final String PROFILE_IMG_URL = CURRENT_URL + "/assets/yumeprofileImg";
    /* URL to the Facebook profile picture */
    public static final String PROFILE_FB_URL =
            "https://graph.facebook.com/%s/picture?width=150&height=150";
    /* Facebook permissions */
    public static final String FB_PROFILE = "public_profile";
    public static final String FB_EMAIL = "email";
    public static final String FB_PUBLISH = "publish_actions";
    public static final String FB_LOCATION = "user_location";
    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException. FB_PUBLISH is deliberately left out of this read list.
     */
    public static final List<String> FB_READ_PERMISSIONS =
            Arrays.asList(FB_PROFILE, FB_EMAIL, FB_LOCATION);
    /* Zooz request codes */
    public final static int ZOOZ_ACTIVITY_ID = 100;
    /* Broadcast */
    public final static String BROADCAST_ACTION = "com.pelrano.yume.utils.gcm.BROADCAST";
    /* Shared Preferences */
    public static final String SESSION = "com.pelrano.SESSION";
    /**
     * These names are SharedPreferences file names; getRegistrationId, for example, opens the
     * SESSION file.
     */
    public static final String SAVED_DATA = "com.pelrano.SAVED_DATA";
    public static final String NOTIFICATIONS = "com.pelrano.NOTIFICATIONS";
    public static final String UNREAD_NOTIFICATIONS = "com.pelrano.UNREAD_NOTIFICATIONS";
    /* Menu Options */
    public final static int HOME_ID = 0;
    public final static int REQUESTS_ID = 1;
    public final static int FRIENDS_ID = 2;
    public final static int REQUEST_FORM_ID = 3;
    public final static int SETTINGS_ID = 4;
    public final static int PROFILE_ID = 5;
    /**
     * Menu ids skip 6, so code that indexes an array by these values needs a slot it never uses.
     */
    public final static int COUNTER_ID = 7;
    public final static int BOOKMARKS_ID = 8;
    public final static int LOGOUT_ID = 9;
    /* Fragments IDs */
    public final static int SETTINGS_FRAGMENT_ID = 0;
    public final static int PROFILE_FRAGMENT_ID = 1;
    public final static int MAIN_GRID_FRAGMENT_ID = 2;
    public final static int REQUEST_FORM_FRAGMENT_ID = 3;
    public final static int FRIENDS_FRAGMENT_ID = 4;
    public final static int REQUESTS_FRAGMENT_ID = 5;
    public final static int FRIEND_PROFILE_FRAGMENT_ID = 6;
    public final static int ITEM_FRAGMENT_ID = 7;
    public final static int PROFILE_COMMENTS_FRAGMENT_ID = 8;
    public final static int YUMERS_LIST_FRAGMENT_ID = 9;
    public final static int CHAT_FRAGMENT_ID = 10;
    public final static int SEARCH_FRAGMENT_ID = 11;
    public final static int NOTIF_FRAGMENT_ID = 12;
    public final static int COUNTRIES_FRAGMENT_ID = 13;
    public final static int PROFILE_EDIT_FRAGMENT_ID = 14;
    public final static int NOTIFS_SETTING_FRAGMENT_ID = 15;
    public final static int ITEM_COMMENTS_FRAGMENT_ID = 16;
    public final static int ITEM_LIKES_FRAGMENT_ID = 17;
    /* Actions */
    public static final String SELECTED_SLIDE_MENU_OPTION = "SLIDE_MENU_OPTION";
    /* Intent keys */
    public static final String EXTRA_MESSAGE = "message";
    public static final String CHAT_COMMENTS = "com.pelrano.CHAT_COMMENTS";
    public static final String SHOW_REQUESTS = "showRequests";
    public static final String ITEM_ID = "item_id";
    public static final String IS_REQUEST = "isRequest";
    public static final String EDITING = "EDITING";
    public static final String NO_REGISTERED = "no_registered";
    public static final String FROM_PUSH = "FROM_PUSH";
    /* Intent filters */
    public static final String FROM_FORM = "from_form";
    /* Zooz */
    public static final String ZOOZ_APP_KEY = "YOUR_ZOOZ_APP_KEY";
    public static final String ZOOZ_FINISH_ACTION = "FINISH_ZOOZ";
    public static final String ZOOZ_INTENT_ACTION = "ZOOZ_ACTION";
    /* GCM */
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String IS_FIRST_TIME = "firstTime";
    public static final String TERMS_ACCEPTED = "termsAccepted";
    public static final String PROPERTY_REG_ID = "registration_id";
    /* Sort filters */
    public final static int RANDOM_FILTER = 100;
    public final static int SHARE_FILTER = 0;
    public final static int SWAP_FILTER = 1;
    public final static int BUY_SELL_FILTER = 2;
    public final static int HOTTEST_FILTER = 4;
    public final static int RECENT_FILTER = 5;
    public final static int PROXIMITY_FILTER = 6;
    /* Extras sorting filters */
    public final static int MY_NET = 0;
    public final static int WORLD = 1;
    /* Types */
    public final static int OFFER = 0;
    public final static int NEED = 1;
    /* Followers */
    public final static int FOLLOWING = 0;
    public final static int FOLLOWERS = 1;
    /* Profile */
    public static final String USER_PROFILE = "user_profile";
    public static final String USER_BACKUP = "saved_user";
    public static final String USER = "user";
    public static final String NETS_ITEMS = "nets_items";
    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String CATEGORIES = "categories";
    public static final String ITEM = "item";
    public static final String NET = "net";
    public static final String BOOKMARKS = "bookmarks";
    /* Other constants */
    public static final int SLIDE_MENU_VELOCITY = 350;
    public static final int NEAREST_RESTAURANT_COUNT = 20;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String POSITION = "position";
    public static final String USER_ID = "userId";
    public static final int SCROLL_PAGE_LIMIT = 50;
    public static final int MAX_STORED_NOTIFICATIONS = 50;
    public static final int MIN_PASSW_CHAR_COUNT = 6;
    public static final String PUSH_RECEIVED = "PUSH_RECEIVED";
    public static final String PUSH_PROCESSED = "PUSH_PROCESSED";

    /**
     * Callback to receive selection action from Slide Menu.
     */
    public static interface OnSlideMenuOptionSelectListener {

        /**
         * Receives one of the menu option ids above.
         */
        public void onSlideMenuOptionSelected(int option);

    }

    /**
     * Simple method to check out whether there is internet connection or not.
     *
     * @param context
     * @return true if internet connection available, false otherwise.
     */
    public static boolean isOnline(Context context) {
        // Reads the system connectivity service through the given context, so context must not be
        // null.
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active. isConnected also rules out a
        // network that is still connecting, so either case gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Generates a unique ID for the device.
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        // Combines the telephony ids with the secure Android id into one UUID that stays the same
        // across calls as long as those ids do not change.
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null id into the text "null", so hashCode always has a
        // string to work on.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The high 64 bits are the Android id's hash sign-extended to long. The low 64 bits hold
        // the device id's hash shifted into the upper 32 bits, ORed with the SIM serial's hash.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUuid.toString();
    }

    /**
     * Transforms a Bitmap into a base 64 string representation.
     *
     * @param bitmap Image to be transformed into a base 64 representation.
     * @return Returns a string representing a base 64 JPEG image representation of the bitmap.
     */
    public static String getBase64fromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses at JPEG quality 75, trading some detail for a shorter string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        // Base64.DEFAULT inserts line breaks into long output, so the receiver must accept wrapped
        // base64.
        String base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        try {
            // Closing a ByteArrayOutputStream has no effect, so the exception it declares can be
            // ignored.
            bos.close();
        } catch (IOException e) {
        }
        return base64;
    }

    /**
     * Checks whether the external storage is mounted and can be written.
     *
     * @return Boolean condition on whether the file can be written or not.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts as writable; a read-only mount gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Function to find out if an the application at the other end of the form intent is
     * available.
     *
     * @param context Application context.
     * @param intent  Intent of the other application.
     * @return Returns true if the intent target is available, false otherwise.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the query to activities declaring the default category, the
        // ones an implicit startActivity can resolve. A true result therefore means the intent can
        // be launched.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.isEmpty() == false;
    }

    /**
     * Validates an email address format.
     *
     * @param email Mail string to be validated.
     * @return True whether the mail is valid, false otherwise.
     */
    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Context context) {
        // Returns an empty string both when no id is stored and when the stored id was saved under
        // a different app version. Callers must then register again and store the new id together
        // with PROPERTY_APP_VERSION.
        final SharedPreferences mPrefs = context.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
        String registrationId = mPrefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = mPrefs.getInt(PROPERTY_APP_VERSION,
                    Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            // Flag 0 asks for the basic package info only, which is enough to read versionCode.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so this exception is turned into an
            // unchecked one instead of being returned as a value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Calculates distance between two {@link Location} objects.
     *
     * @param context
     * @param location1
     * @param location2
     * @return
     */
    public static String processDistanceBetween(Context context, Location location1, Location location2) {
        // distanceTo gives metres as a float, and the cast truncates, so 999.9 m becomes 999.
        int distance = (int) location1.distanceTo(location2);
        String processedDistance;
        if (distance >= 1000) {
            // Integer division truncates, so 1999 m is shown as 1 km and 2000 m as 2 km; anything
            // under 1000 stays in metres.
            distance = distance / 1000;
            processedDistance = String.format(context.getString(R.string.user_list_item_distance_kilometers), distance);
        } else {
            processedDistance = String.format(context.getString(R.string.user_list_item_distance_meters), distance);
        }
        return processedDistance;
    }


    /**
     * Rounds numbers with hundredths to the upper value.
     *
     * @param x fractional number
     * @return rounded x
     */
    public static float roundToNext01(float x) {
        // From the float's own decimal digits: in binary, 0.07 is a little above seven hundredths
        return new java.math.BigDecimal(Float.toString(x)).setScale(2, java.math.RoundingMode.CEILING).floatValue();
    }


    /**
     * The file of a picture's URI: the path of a file URI, or for a content URI (a picture picked
     * from the gallery) the file that the media store keeps, when it tells it.
     */
    public static String getPicturePath(Context context, Uri uri) {
        // Only content URIs are looked up in the media store. File and other URIs fall straight
        // through to getPath.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // If the DATA column is empty or the row is missing, the code falls through to
                    // getPath. For a content URI that is the URI's path, not a file on disk.
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Runs in finally, so the cursor is closed even when the path is returned
                    // early.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }

    /**
     * Writes a String to file.
     *
     * @param context
     * @param data
     */
    public static void writeToFile(Context context, String file, String data) {
        try {
            // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(data);
            } finally {
                // Closing flushes the writer, so the data reaches the file only here.
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            // Failures are only logged, so callers cannot tell whether the write succeeded.
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads a String from a file.
     *
     * @param context
     * @return
     */
    public static String readFromFile(Context context, String file) {
        // Stays empty when the file is missing or unreadable, so an empty result can mean either
        // no file or an empty file.
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(file);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    // readLine strips line terminators, so a file holding "a\nb" reads back as
                    // "ab".
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                } finally {
                    inputStream.close();
                }
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("Exception", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("Exception", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Gives the device's current local time in the same "yyyy-MM-dd HH:mm:ss" pattern that
     * getFormattedDate parses.
     */
    public static String setDeviceCreationDate() {
        // get creation date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar c = Calendar.getInstance(Locale.getDefault());
        return sdf.format(c.getTime());
    }

    /**
     * Converts a creation time stamped by the server's clock into device time, then formats it.
     * creationDateStr must not be null, because it is compared before anything else.
     */
    public static String getFormattedDate(String serverDateStr, String creationDateStr) {
        String formattedDate;
        // The all-zero timestamp marks a missing date, and it gives an empty string.
        if (creationDateStr.equals("0000-00-00 00:00:00")) {
            formattedDate = "";
        } else {
            // Without a server time the creation date is ignored, and the device's current time is
            // shown instead.
            if (serverDateStr == null) {
                SimpleDateFormat sdf = new SimpleDateFormat("H:mm, d MMM yyyy", Locale.getDefault());
                Calendar c = Calendar.getInstance(Locale.getDefault());
                formattedDate = sdf.format(c.getTime());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date serverDate;
                try {
                    Calendar c = Calendar.getInstance(Locale.getDefault());
                    serverDate = sdf.parse(serverDateStr);
                    // This is the device clock minus the server clock at the moment of the reply.
                    // For example, if the server reads 10:00:00 and the device reads 10:05:00, the
                    // difference is five minutes.
                    long diffServer = c.getTime().getTime() - serverDate.getTime();
                    serverDate = sdf.parse(creationDateStr);
                    // Continuing that example, a creation time of 09:30:00 moves to 09:35:00 and
                    // is shown as "9:35" followed by the day, month and year.
                    long finalTime = serverDate.getTime() + diffServer;
                    serverDate.setTime(finalTime);
                    sdf = new SimpleDateFormat("H:mm, d MMM yyyy", Locale.getDefault());
                    formattedDate = sdf.format(serverDate);
                } catch (ParseException e) {
                    // A timestamp that does not fit the pattern gives an empty string rather than
                    // an exception.
                    formattedDate = "";
                    e.printStackTrace();
                }
            }
        }
        return formattedDate;
    }

    /**
     * Check whether the application has a showing activity that can receive the push.
     *
     * @return <code>true</code> if the app is in foreground, <code>false</code> otherwise.
     */
    public static boolean isMainActivityAvailable() {
        // Reads a static flag that the main activity keeps, so the result reflects whatever that
        // activity last set.
        return YumeMainActivity.isInForeground;
    }
}
