/*
 * Decides at launch whether to sign in with a token kept in shared preferences or to show the
 * login fragment, and also signs in by email, by registration or through Facebook. Every path
 * builds a JSON body and hands it to signIn, which posts it off the main thread, stores the
 * returned token and opens YumeMainActivity with the user and categories before finishing this
 * activity. Fragments in auth_container call the public methods here for the progress overlay,
 * navigation and the countries list, which is loaded once from the device or the server.
 * onActivityResult must pass results on to the Facebook session, or its login never completes.
 */
package com.pelrano.yume.core.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.model.YumeCountriesManager;
import com.pelrano.yume.model.YumeCountry;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.crypto.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

import java.util.List;
import java.util.Locale;

/**
 * The app's start: signs a user in with the stored token, or shows the login screen, and then
 * opens the main screen with the user the server returned.
 */
public class YumeAuthenticationActivity extends FragmentActivity {

    /**
     * Set true in onResume and false in onPause; volatile so that a read from another thread sees
     * the latest value.
     */
    public static volatile boolean isInForeground = false;

    /**
     * The overlay view that covers the screen while a request runs; its wheel child carries the
     * rotation.
     */
    private View progress;
    private Animation rotation;
    /**
     * Null until the background load started by getCountriesManager finishes.
     */
    private YumeCountriesManager countriesManager;

    /**
     * Shows a dialog built by a fragment.
     */
    public static class YumeDialogFragment extends YumeMainActivity.YumeDialogFragment {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);
        progress = findViewById(R.id.progress_overlay);
        rotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
        rotation.setRepeatCount(Animation.INFINITE);
        // On recreation (for example after rotation) the fragment manager restores the shown
        // fragment itself, so authenticating again here would post a second sign-in.
        if (savedInstanceState == null) {
            // A stored token skips the login screen; signIn removes the token when the server
            // refuses it.
            String token = getSharedPreferences(Utils.SESSION, MODE_PRIVATE).getString(Utils.ACCESS_TOKEN, null);
            if (token != null) {
                authenticateByToken(token);
            } else {
                showLogin();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen returns its result here, and the session opened in
        // openFbSession only completes once it receives this result.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void showLogin() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_container, new YumeLoginFragmentV2()).commit();
    }

    /**
     * The tag names the back-stack entry, so Back pops the fragment with the pop animations;
     * getCountriesManager finds the registration fragment by this tag.
     */
    public void pushFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.push_in_right, R.anim.push_out_left, R.anim.pop_in_left, R.anim.pop_out_right)
                .replace(R.id.auth_container, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * The rotation repeats infinitely, so the wheel keeps spinning until hideProgress clears it.
     */
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
        progress.findViewById(R.id.progress_overlay_wheel).startAnimation(rotation);
    }

    public void hideProgress() {
        progress.findViewById(R.id.progress_overlay_wheel).clearAnimation();
        progress.setVisibility(View.GONE);
    }

    /* ----------------------------------------------------------------- countries */

    /**
     * The countries saved on the device, else the server's (then saved). Blocking: for background
     * threads.
     */
    public static YumeCountriesManager loadCountries(Context context) {
        // Reads the list saved on the device first; the network is used only when that list is
        // empty.
        YumeCountriesManager manager = new YumeCountriesManager();
        manager.loadCountries(context);
        if (manager.getCountries().isEmpty()) {
            String result = RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_ALL_COUNTRIES_URL);
            try {
                JSONObject json = new JSONObject(result);
                // Any status other than OK leaves the list empty and saves nothing, so the next
                // call tries the server again.
                if (json.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
                    List<YumeCountry> countries = new Gson().fromJson(json.getJSONArray("countries").toString(),
                            new TypeToken<List<YumeCountry>>() {}.getType());
                    manager.setCountries(countries);
                    // Saved so later calls find the countries on the device and skip the request.
                    manager.saveCountries(context);
                }
            } catch (Exception e) {
                // No countries this time: the list stays empty.
            }
        }
        return manager;
    }

    /**
     * The countries for the registration form; null until they are loaded, and then the form's
     * spinner is filled.
     */
    public YumeCountriesManager getCountriesManager() {
        // The first call returns null and starts the load; callers must cope with null and rely on
        // onPostExecute to refresh the spinner.
        if (countriesManager == null) {
            new AsyncTask<Void, Void, YumeCountriesManager>() {
                @Override
                protected YumeCountriesManager doInBackground(Void... params) {
                    return loadCountries(YumeAuthenticationActivity.this);
                }

                @Override
                protected void onPostExecute(YumeCountriesManager manager) {
                    countriesManager = manager;
                    // The tag must match the one given to pushFragment when the registration
                    // fragment is shown, or the spinner is never filled.
                    Fragment registration = getSupportFragmentManager().findFragmentByTag(
                            "com.pelrano.yume.core.registration.YumeUserRegistrationFragment");
                    // getView is null when the fragment exists but its views are not created or
                    // are destroyed; the spinner is then skipped, and it can read countriesManager
                    // once its view exists.
                    if (registration != null && registration.getView() != null) {
                        ((YumeUserRegistrationFragment) registration).updateCountriesSpinner();
                    }
                }
            }.execute();
        }
        return countriesManager;
    }

    /* ----------------------------------------------------------------- signing in */

    public void processUserLogin(String email, String password) {
        // A BCrypt salt string: version 2a, cost 10 (2^10 rounds) and 22 salt characters taken
        // from CryptoUtils.encryptPassword(email). The salt comes from the email, so the same
        // email and password give the same hash as long as encryptPassword is deterministic. Its
        // result must be at least 22 characters long, or substring throws.
        String salt = "$2a$10$" + CryptoUtils.encryptPassword(email).substring(0, 22);
        JSONObject holder = new JSONObject();
        try {
            holder.put("email", email);
            // The password is Base64-encoded by CryptoUtils.getBase64 before hashing, so only the
            // BCrypt hash is sent.
            holder.put("pass", BCrypt.hashpw(CryptoUtils.getBase64(password), salt));
            holder.put("installation", Utils.getDeviceId(this));
            holder.put("language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            // A body that cannot be built sends nothing and shows nothing.
            return;
        }
        signIn(Urls.AUTH_BY_EMAIL_URL, holder);
    }

    public void processUserRegistration(JSONObject holder) {
        signIn(Urls.REGISTER_USER_BY_EMAIL, holder);
    }

    private void authenticateByToken(String token) {
        JSONObject holder = new JSONObject();
        try {
            holder.put("token", token);
            holder.put("installation", Utils.getDeviceId(this));
        } catch (JSONException e) {
            return;
        }
        signIn(Urls.AUTH_BY_TOKEN_URL, holder);
    }

    public void openFbSession() {
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // This callback can run more than once for one session; only an opened session
                // goes on to the profile request.
                if (session.isOpened()) {
                    // Both the profile and email permissions are needed, because
                    // signInWithFacebook sends the email too.
                    if (session.isPermissionGranted(Utils.FB_PROFILE) && session.isPermissionGranted(Utils.FB_EMAIL)) {
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null) {
                                    signInWithFacebook(user);
                                } else {
                                    Toast.makeText(YumeAuthenticationActivity.this, R.string.facebook_login_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).executeAsync();
                    } else {
                        // Asks for the missing read permissions; the session's next state change
                        // calls this callback again.
                        session.requestNewReadPermissions(new Session.NewPermissionsRequest(
                                YumeAuthenticationActivity.this, Utils.FB_READ_PERMISSIONS));
                    }
                } else if (exception != null) {
                    Toast.makeText(YumeAuthenticationActivity.this, R.string.facebook_login_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void signInWithFacebook(GraphUser user) {
        JSONObject holder = new JSONObject();
        try {
            holder.put("facebookId", user.getId());
            holder.put("name", user.getName());
            // The email comes from the Graph user's properties by key and can be absent if
            // Facebook did not return it.
            holder.put("email", user.getProperty(Utils.FB_EMAIL));
            holder.put("installation", Utils.getDeviceId(this));
            holder.put("language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            return;
        }
        // Facebook users go to the registration endpoint; the server's answer goes through the
        // same signIn handling as the other sign-ins.
        signIn(Urls.REGISTER_USER_URL, holder);
    }

    public void startLoadingNoRegistered() {
        Intent intent = mainIntent();
        // The main screen opens without a user, marked by NO_REGISTERED; finish keeps Back from
        // returning here.
        intent.putExtra(Utils.NO_REGISTERED, true);
        startActivity(intent);
        finish();
    }

    /** The main screen's intent, handing on what another app shared with this one, or a push's tap. */
    private Intent mainIntent() {
        Intent intent = new Intent(this, YumeMainActivity.class);
        // The push flag is forwarded and defaults to false when this launch did not come from a
        // push.
        intent.putExtra(Utils.FROM_PUSH, getIntent().getBooleanExtra(Utils.FROM_PUSH, false));
        // The prefix test matches both ACTION_SEND and ACTION_SEND_MULTIPLE, whose action string
        // begins with ACTION_SEND's. All extras are copied so the shared content reaches the main
        // screen.
        if (getIntent().getAction() != null && getIntent().getAction().startsWith(Intent.ACTION_SEND)) {
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent());
        }
        return intent;
    }

    /**
     * Posts the sign-in to the server; with its answer the main screen opens, or the refusal is
     * told. A refused token shows the login screen.
     */
    private void signIn(final String path, final JSONObject holder) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String doInBackground(Void... params) {
                return RestfulClient.postToUrl(Utils.SERVER_URL + path, holder);
            }

            @Override
            protected void onPostExecute(String result) {
                // The activity may have finished while the request ran; its views and preferences
                // are then left alone.
                if (isFinishing()) {
                    return;
                }
                hideProgress();
                // RESPONSE_NULL stands for no usable answer: a null result, bad JSON or a missing
                // key all end with this status.
                int status = ServerResponse.RESPONSE_NULL;
                try {
                    JSONObject json = new JSONObject(result);
                    status = json.getInt("statusCode");
                    if (status == ServerResponse.RESPONSE_OK) {
                        // commit writes synchronously, so the token is stored before the main
                        // screen starts.
                        getSharedPreferences(Utils.SESSION, MODE_PRIVATE).edit()
                                .putString(Utils.ACCESS_TOKEN, json.getString("token")).commit();
                        Intent intent = mainIntent();
                        // An OK status whose user, token or categories are missing throws into the
                        // catch and is treated as no answer.
                        intent.putExtra(Utils.USER, new Gson().fromJson(json.getJSONObject("user").toString(), YumeUser.class));
                        intent.putExtra(Utils.CATEGORIES, json.getJSONArray("categories").toString());
                        startActivity(intent);
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    status = ServerResponse.RESPONSE_NULL;
                }
                // A failed token sign-in never shows a toast; it falls back to the login screen.
                if (path.equals(Urls.AUTH_BY_TOKEN_URL)) {
                    // The token is removed only when the server actually answered (for example
                    // with WRONG_LOGIN); with no answer, such as when offline, it is kept so the
                    // next launch tries again.
                    if (status != ServerResponse.RESPONSE_NULL) {
                        getSharedPreferences(Utils.SESSION, MODE_PRIVATE).edit().remove(Utils.ACCESS_TOKEN).commit();
                    }
                    showLogin();
                } else {
                    // Wrong login and an existing email get their own messages; every other
                    // status, including no answer, shows the generic error.
                    Toast.makeText(YumeAuthenticationActivity.this, status == ServerResponse.RESPONSE_WRONG_LOGIN
                            ? R.string.wrong_login : status == ServerResponse.RESPONSE_EMAIL_EXISTS
                            ? R.string.email_exists : R.string.error_occured, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
