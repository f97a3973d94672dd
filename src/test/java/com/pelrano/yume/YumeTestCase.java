/*
 * Base class for the app's Robolectric tests: helpers start activities through ActivityControllers
 * kept in running, drive their lifecycle, wait by idling the main looper, and call the server
 * directly to make accounts and listings. Static state is shared by every test in the JVM: the
 * server, the route proxies set by failing and answering, the crash record and the activity map. A
 * route set in one test holds until the next @Before resets the default ProxySelector. Activities
 * must come from startApp, next or recreate for awayAndBack, leave and recreate to find their
 * controller.
 */
package com.pelrano.yume;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.server.YumeServer;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.crypto.CryptoUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app under Robolectric against the replacement server, started once on a free port of
 * 127.0.0.1 and given to the app as its server setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class YumeTestCase {

    protected static YumeServer server;
    /**
     * Feeds newEmail so addresses made within one run never repeat.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    static {
        try {
            server = new YumeServer(0);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failed start is rethrown
            // unchecked; the class then fails to load and every test of its subclasses fails.
            throw new IllegalStateException(e);
        }
        System.setProperty("yume.server", server.url());
    }

    @Before
    public void grantDevicePermissions() {
        // Granted up front so the app's permission checks pass without runtime dialogs, which
        // nothing here would answer.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        Session.signInDeviceAccount(null, null, null);
        // Each test runs in a new app: no screen of it is in the foreground yet.
        YumeMainActivity.isInForeground = false;
        YumeAuthenticationActivity.isInForeground = false;
        // External storage is marked mounted and Downloads created so code that writes there finds
        // the directory.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // Restores direct connections, undoing any failing or answering route a previous test left
        // in place.
        java.net.ProxySelector.setDefault(NETWORK);
    }

    private static final java.net.ProxySelector NETWORK = java.net.ProxySelector.getDefault();

    /** From now on in this test, the app's requests to the route fail as on a dropped connection; null ends that. */
    protected static void failing(String route) {
        through(route, new java.net.InetSocketAddress("127.0.0.1", 1));
    }

    /**
     * Created on first use and kept for the whole JVM; status and answered are read by its handler
     * thread, hence volatile and atomic.
     */
    private static com.sun.net.httpserver.HttpServer answers;
    private static volatile int status;
    private static final AtomicInteger answered = new AtomicInteger();

    /**
     * From now on in this test, the server answers the app's requests to the route with that status code
     * alone; {@link #answered()} counts them.
     */
    protected static void answering(String route, int statusCode) throws Exception {
        if (answers == null) {
            // Port 0 takes any free port; its real address is handed to through below.
            answers = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            // Because the app reaches this server as an HTTP proxy, every routed request arrives
            // here whatever its original host, and the "/" context catches them all.
            answers.createContext("/", new com.sun.net.httpserver.HttpHandler() {
                public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                    // The request body is consumed before replying so a POST is taken whole before
                    // the answer goes back.
                    exchange.getRequestBody().readAllBytes();
                    answered.incrementAndGet();
                    // The HTTP status is always 200; the chosen code travels in the JSON body, so
                    // answering("x", 500) makes the app read {"statusCode":500}.
                    byte[] answer = ("{\"statusCode\":" + status + "}").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, answer.length);
                    exchange.getResponseBody().write(answer);
                    exchange.close();
                }
            });
            answers.start();
        }
        // Status and counter are set before the route is switched, so no routed request can see
        // the old values.
        status = statusCode;
        answered.set(0);
        through(route, answers.getAddress());
    }

    /** How many of the requests were answered since the last call of {@link #answering}. */
    protected static int answered() {
        return answered.get();
    }

    /** The app's requests to the route go through the proxy at that address. */
    private static void through(final String route, final java.net.InetSocketAddress proxy) {
        // Only URIs whose path ends in "/" plus the route go through the proxy: route "login"
        // catches "/api/login" but not "/api/relogin"; a query string is not part of the path and
        // so never matters.
        java.net.ProxySelector.setDefault(route == null ? NETWORK : new java.net.ProxySelector() {
            public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                return java.util.Collections.singletonList(!uri.getPath().endsWith("/" + route) ? java.net.Proxy.NO_PROXY
                        : new java.net.Proxy(java.net.Proxy.Type.HTTP, proxy));
            }

            // Left empty: a failing proxy connection surfaces to the app as the request's own
            // exception.
            public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
            }
        });
    }

    /** A step of a test. */
    protected interface Step {
        void run() throws Exception;
    }

    /**
     * The user does the step, then leaves while a request that the step made from the given class
     * (or a class inside it) waits for the server's answer; the answer comes once the user has left.
     */
    protected static void leaveBeforeTheAnswer(Class<?> sender, Step step, Step leaving) throws Exception {
        // The handler is swapped in before the step so a background crash during the request is
        // recorded too.
        Thread.UncaughtExceptionHandler handler = recordCrashes();
        // The step and the leaving run while this thread holds the lock on server; only once it is
        // released is the request waited out.
        synchronized (server) {
            step.run();
            // Polls every 10 ms for up to 15 s until a thread is inside RestfulClient on behalf of
            // sender; a step that sends nothing fails with "no request sent".
            long end = System.currentTimeMillis() + 15000;
            while (!sending(sender)) {
                assertTrue("no request sent", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            leaving.run();
        }
        // After the lock is released, waits until no such request is left in flight, then lets the
        // main thread deliver its results to the already-left activity.
        while (sending(sender)) {
            Thread.sleep(10);
        }
        settle();
        noCrash(handler);
    }

    /** The user taps the view, then leaves the activity before the answer to the request that the tap sent. */
    protected static void tapAndLeave(Class<?> sender, final Activity activity, final View view) throws Exception {
        leaveBeforeTheAnswer(sender, new Step() {
            public void run() {
                view.performClick();
            }
        }, new Step() {
            public void run() {
                leave(activity);
            }
        });
    }

    /**
     * The user does the step, then leaves before the app's background work for it begins (the app's
     * background tasks run one at a time, and another one is still running); that work runs once the user has left.
     */
    protected static void leaveBeforeTheTaskRuns(Step step, Step leaving) throws Exception {
        Thread.UncaughtExceptionHandler handler = recordCrashes();
        // busy holds the first task so the step's background work queues behind it; done is
        // counted down by a task queued after that work.
        final java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time in submission order, so while this task
        // blocks, any task the step executes cannot start.
        new android.os.AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... nothing) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        step.run();
        leaving.run();
        // Released only after leaving, so the app's task starts with its activity already gone.
        busy.countDown();
        // This last task can run only after every task queued before it has finished, so its
        // countdown marks the end of the app's work.
        new android.os.AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... nothing) {
                done.countDown();
                return null;
            }
        }.execute();
        // If the app's work blocks or never ends, the test fails here after 15 s instead of
        // hanging.
        assertTrue("the background work did not end", done.await(15, java.util.concurrent.TimeUnit.SECONDS));
        settle();
        noCrash(handler);
    }

    /**
     * Written by the dying thread and read by the test thread, hence volatile; cleared at each
     * recordCrashes.
     */
    private static volatile Throwable crash;

    /** From now on, a background thread that dies of an exception is recorded: on a device, the app would crash. */
    private static Thread.UncaughtExceptionHandler recordCrashes() {
        crash = null;
        // Returned so noCrash can put it back; only threads without their own handler reach the
        // default one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crash = e;
            }
        });
        return before;
    }

    private static void noCrash(Thread.UncaughtExceptionHandler before) {
        // The previous handler is restored before the check, so it is back in place even when the
        // assertion is thrown.
        Thread.setDefaultUncaughtExceptionHandler(before);
        if (crash != null) {
            throw new AssertionError("the app crashed in the background", crash);
        }
    }

    /**
     * True when some thread's stack shows sender calling into RestfulClient: frames run from
     * innermost outward, so a RestfulClient frame is met first and a sender frame further out then
     * confirms the caller.
     */
    private static boolean sending(Class<?> sender) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean request = false;
            for (StackTraceElement frame : stack) {
                request |= frame.getClassName().equals(RestfulClient.class.getName());
                // Nested and anonymous classes count as sender: for sender X, frames of X or X$1
                // match, while a class named XY does not because the "$" is required.
                if (request && (frame.getClassName().equals(sender.getName()) || frame.getClassName().startsWith(sender.getName() + "$"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A fresh email address for each account a test makes. */
    protected static String newEmail() {
        // The nano time keeps addresses distinct even when two runs reach the same counter value.
        return "user" + counter.incrementAndGet() + "." + System.nanoTime() + "@example.org";
    }

    /** Lets the main thread and the app's background work run until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round advances the simulated main-thread clock by 20 ms, running what falls
            // due, before testing the condition, so even an already true condition first flushes
            // pending main-thread work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The real 10 ms sleep gives background threads time to progress; the 15 s deadline is
            // wall-clock, not simulated.
            Thread.sleep(10);
        }
    }

    /**
     * Thirty rounds of 20 ms simulated time and 10 ms real sleep: about 600 ms of main-thread
     * clock and at least 300 ms real.
     */
    protected static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Ties each live activity to the controller that drives its lifecycle; entries are removed on
     * leave and rekeyed on recreate.
     */
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> running =
            new java.util.HashMap<Activity, ActivityController<? extends Activity>>();

    private static <T extends Activity> T run(ActivityController<T> controller) {
        // setup takes the activity through create, start, postCreate, resume and visible, so it
        // returns resumed and laid out.
        T activity = controller.setup().get();
        running.put(activity, controller);
        return activity;
    }

    /** The user goes to another app and comes back: the activity pauses and resumes. */
    protected static void awayAndBack(Activity activity) {
        // Requires an activity still in running; otherwise get returns null and the call fails.
        running.get(activity).pause().resume();
    }

    /** The user leaves the activity: it pauses, stops and is destroyed. */
    protected static void leave(Activity activity) {
        // Removing first means a second leave of the same activity fails, which is why next checks
        // containsKey before leaving.
        running.remove(activity).pause().stop().destroy();
    }

    /** The system recreates the activity, as when the device turns or the app comes back after the system ended it. */
    protected static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) running.remove(activity);
        // The controller stays the same but drives a new instance, so the map is rekeyed to it;
        // callers must continue with the returned activity.
        T again = controller.recreate().get();
        running.put(again, controller);
        return again;
    }

    protected static YumeAuthenticationActivity startApp() {
        return run(Robolectric.buildActivity(YumeAuthenticationActivity.class));
    }

    /** Runs the activity that the given one started, as the system would, ending the given one if it finished. */
    protected static <T extends Activity> T next(final Activity from, final Class<T> type) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent started;
                // Started intents that are implicit or for another class are consumed and dropped,
                // so earlier unrelated starts do not block the match.
                while ((started = shadowOf(from).peekNextStartedActivity()) != null
                        && (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()))) {
                    shadowOf(from).getNextStartedActivity();
                }
                return started != null;
            }
        });
        // The matching intent is taken off the queue here, and the new activity is built from it
        // so its extras reach the target.
        Intent started = shadowOf(from).getNextStartedActivity();
        // A started activity that finished itself is taken through pause, stop and destroy, as the
        // system would once the new one is in front.
        if (from.isFinishing() && running.containsKey(from)) {
            leave(from);
        }
        return run(Robolectric.buildActivity(type, started));
    }

    /**
     * Sets the text in one go, as a paste would, not key by key.
     */
    protected static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    protected static String toast() {
        // Only the most recent toast is visible; null when none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks a view of the dialog shown last. */
    protected static void clickInDialog(int id) throws Exception {
        // Settling first lets a dialog whose showing was posted to the main thread appear before
        // it is looked up.
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        dialog.findViewById(id).performClick();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // On failure the message names the resource entry, such as "not shown:
        // user_login_fragment_next".
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
    }

    /** The password hash the app sends for an email and password. */
    protected static String hash(String email, String password) {
        // "$2a$10$" selects bcrypt version 2a with cost 10, and the first 22 characters of
        // encryptPassword(email) become the salt, so one email and password always give the same
        // hash for the server to compare.
        return BCrypt.hashpw(CryptoUtils.getBase64(password),
                "$2a$10$" + CryptoUtils.encryptPassword(email).substring(0, 22));
    }

    /** A new account, signed in on this device: the app opens its main screen with it. */
    protected static YumeMainActivity signIn(String name) throws Exception {
        // Every such account uses the password "password1" and a fresh email; the server's reply
        // serves as the session.
        return signIn(register(newEmail(), name, "password1"));
    }

    /** Posts to the server as the account of the session, as the app does; answers the reply. */
    protected static JSONObject post(String path, JSONObject session, Object... keysAndValues) throws Exception {
        JSONObject holder = new JSONObject();
        holder.put("token", session.getString("token"));
        holder.put("userId", session.getJSONObject("user").getInt("userId"));
        // Arguments come as key, value pairs, e.g. "name", "Lamp", "price", "5 €"; a pair whose
        // key is "token" or "userId" replaces the session's value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            holder.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(RestfulClient.postToUrl(Utils.SERVER_URL + path, holder));
    }

    protected static int userId(JSONObject session) throws Exception {
        return session.getJSONObject("user").getInt("userId");
    }

    /** Signs the account of the session in on this device: the app opens its main screen with it. */
    protected static YumeMainActivity signIn(JSONObject session) throws Exception {
        // commit writes synchronously, so the token is stored before startApp begins reading
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SESSION, 0).edit()
                .putString(Utils.ACCESS_TOKEN, session.getString("token")).commit();
        return loaded(next(startApp(), YumeMainActivity.class));
    }

    /** Waits until the main screen has loaded its first lists. */
    private static YumeMainActivity loaded(final YumeMainActivity main) throws Exception {
        settle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The overlay going GONE is taken as the sign that the first lists have arrived.
                return main.findViewById(R.id.progress_overlay).getVisibility() == View.GONE;
            }
        });
        return main;
    }

    /** Logs in with the login form shown on the start screen: the app opens its main screen. */
    protected static YumeMainActivity logIn(YumeAuthenticationActivity auth, String email, String password) throws Exception {
        type(auth, R.id.user_login_fragment_email, email);
        type(auth, R.id.user_login_fragment_password, password);
        click(auth, R.id.user_login_fragment_next);
        // Unlike signIn, this does not wait for the main screen's lists to load.
        return next(auth, YumeMainActivity.class);
    }

    /** Enters the app as a guest. */
    protected static YumeMainActivity enterAsGuest() throws Exception {
        // The stored token is removed so the app starts without a session and shows its start
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SESSION, 0).edit()
                .remove(Utils.ACCESS_TOKEN).commit();
        YumeAuthenticationActivity auth = startApp();
        click(auth, R.id.login_fragment_no_register_btn);
        return loaded(next(auth, YumeMainActivity.class));
    }

    /** A small JPEG picture, as the app sends it (base 64). */
    protected static String picture(int color) {
        // A 64 by 64 block of one colour keeps the upload small while its colour stays checkable
        // with waitForPicture.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return Utils.getBase64fromBitmap(bitmap);
    }

    /** Publishes an offer on the server as the account of the given session; answers the offer. */
    protected static JSONObject addOffer(JSONObject session, String name, String description) throws Exception {
        // Defaults to category 1, network 0 and swap only, which makes the price "0".
        return addOffer(session, name, description, 1, 0, 1, 0, 0);
    }

    protected static JSONObject addOffer(JSONObject session, String name, String description, int category,
            int network, int swap, int share, int sell) throws Exception {
        // The price becomes "5 €" whenever the offer is for sale or share, e.g. sell 1 or share 1;
        // otherwise it is "0".
        return post(Urls.ADD_ITEM_URL, session, "name", name, "description", description, "category", category,
                "netWork", network, "swap", swap, "share", share, "sell", sell, "price", sell + share > 0 ? "5 €" : "0",
                "itemImg1", picture(android.graphics.Color.BLUE)).getJSONObject("item");
    }

    /** Publishes a request on the server as the account of the given session. */
    protected static JSONObject addRequest(JSONObject session, String name, String description) throws Exception {
        return post(Urls.ADD_REQUEST_URL, session, "name", name, "description", description, "category", 1,
                "netWork", 0, "swap", 0, "share", 0, "buy", 1).getJSONObject("request");
    }

    /** The shown text view whose text is the given one, or null. */
    protected static android.widget.TextView findText(View view, String text) {
        // The view itself is checked before its children, so the first match in depth-first child
        // order wins; the text must match exactly and the view must be shown.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())
                && view.isShown()) {
            return (android.widget.TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until a text view with the text shows in the activity. */
    protected static android.widget.TextView waitForText(final Activity activity, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return findText(activity.getWindow().getDecorView(), text) != null;
            }
        });
        // Searches again to hand back the view; no looper runs between the two searches, so it
        // finds the same one.
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** Waits until the grid's list holds an offer of that name (the grid shows its rows as they scroll in). */
    protected static void waitUntilInWorld(final YumeMainActivity main, final String name) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Reads the filtered list rather than the views, since a row not yet scrolled in
                // has no view to find.
                for (com.pelrano.yume.model.YumeItem item : main.getWorldFiltered().getItems()) {
                    if (item.getName().equals(name)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Searches offers from the home screen and opens the one with that name; answers the detail screen. */
    protected static com.pelrano.yume.items.YumeItemFragmentV3 openOffer(final YumeMainActivity main, final String name)
            throws Exception {
        android.widget.SearchView search = (android.widget.SearchView) main.getSupportActionBar().findViewById(R.id.search);
        // Expanding the search view first lets setQuery with submit true fire a search as the
        // user's Enter would.
        search.setIconified(false);
        search.setQuery(name, true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                android.support.v4.app.Fragment results = main.getSupportFragmentManager()
                        .findFragmentByTag("com.pelrano.yume.core.YumeSearchViewPagerFragment");
                return results != null && results.getView() != null && findText(results.getView(), name) != null;
            }
        });
        ((View) findText(main.getSupportFragmentManager().findFragmentByTag(
                "com.pelrano.yume.core.YumeSearchViewPagerFragment").getView(), name).getParent()).performClick();
        return detail(main, name);
    }

    /** Opens the profile of the publisher of the offer with that name, from the offer's detail. */
    protected static com.pelrano.yume.core.YumeProfileFragment profileOf(YumeMainActivity main, String offer, String name)
            throws Exception {
        // Tapping the detail's top bar opens the publisher's profile; settling before and after
        // waiting for the name lets the profile fragment finish its transaction before it is
        // checked.
        openOffer(main, offer).getView().findViewById(R.id.topBar).performClick();
        settle();
        waitForText(main, name);
        settle();
        return shown(main, "com.pelrano.yume.core.YumeProfileFragment");
    }

    /** Waits until the detail screen shows the offer or request of that name. */
    protected static com.pelrano.yume.items.YumeItemFragmentV3 detail(final YumeMainActivity main, final String name)
            throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                android.support.v4.app.Fragment f = main.getSupportFragmentManager()
                        .findFragmentByTag("com.pelrano.yume.items.YumeItemFragmentV3");
                // The fragment, its view and the item name must all be in place; a detail still
                // showing another item's name keeps the wait going.
                return f != null && f.getView() != null
                        && name.equals(((android.widget.TextView) f.getView().findViewById(R.id.item_name)).getText().toString());
            }
        });
        // Settles once more so work started as the detail appeared, such as picture loading, gets
        // to run before the caller inspects it.
        settle();
        return (com.pelrano.yume.items.YumeItemFragmentV3) main.getSupportFragmentManager()
                .findFragmentByTag("com.pelrano.yume.items.YumeItemFragmentV3");
    }

    protected static <T extends android.support.v4.app.Fragment> T shown(YumeMainActivity main, String tag) {
        android.support.v4.app.Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Requires the fragment to be added and visible, not merely present in the manager; the
        // cast is unchecked, so T must match the fragment's class.
        assertTrue("not shown: " + tag, fragment != null && fragment.isVisible());
        return (T) fragment;
    }

    protected static void waitForToast(final String expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Compares only the latest toast, so a toast already replaced by a newer one is
                // never matched.
                return expected.equals(toast());
            }
        });
    }

    /** A JPEG picture file on the device, as a gallery or another app hands it on. */
    protected static android.net.Uri pictureFile(String name, int color) throws Exception {
        // Written into the app's cache directory at 400 by 300 pixels and JPEG quality 90, then
        // handed out as a file: URI.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return android.net.Uri.fromFile(file);
    }

    /** Waits until the app starts an activity for a result; answers that request (plain starts are passed over). */
    protected static org.robolectric.shadows.ShadowActivity.IntentForResult waitForResultRequest(final Activity from)
            throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Plain starts carry a negative request code and are dropped; the wanted entry is
                // only peeked, so it stays queued for answer to take.
                while (shadowOf(from).peekNextStartedActivityForResult() != null
                        && shadowOf(from).peekNextStartedActivityForResult().requestCode < 0) {
                    shadowOf(from).getNextStartedActivityForResult();
                }
                return shadowOf(from).peekNextStartedActivityForResult() != null;
            }
        });
        return shadowOf(from).peekNextStartedActivityForResult();
    }

    /** Answers the activity the app started for a result as the system would: running it, or with the given data. */
    protected static void answer(Activity from, Intent data) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = waitForResultRequest(from);
        // Taking the request off the queue keeps the next waitForResultRequest from answering it
        // again.
        shadowOf(from).getNextStartedActivityForResult();
        if (data != null) {
            shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, data);
        } else {
            // Without data, the requested activity is built and set up from the intent, whose
            // component must name a class, and its own result code and result intent are passed
            // back.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName()), request.intent).setup();
            shadowOf(from).receiveResult(request.intent, shadowOf(controller.get()).getResultCode(),
                    shadowOf(controller.get()).getResultIntent());
        }
        settle();
    }

    /**
     * Waits until the image view shows a picture of about that colour at its centre (JPEG shifts colours a little). The app's image
     * loader fetches a picture when the view is first drawn, so the view is drawn as a screen would.
     */
    protected static void waitForPicture(final android.widget.ImageView view, final int color) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The view must already have a size: createBitmap refuses zero width or height.
                Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new android.graphics.Canvas(shown));
                int pixel = shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
                // Each channel may differ by up to 39; for expected blue (0, 0, 255) a centre
                // pixel of (10, 5, 230) passes.
                return Math.abs(android.graphics.Color.red(pixel) - android.graphics.Color.red(color)) < 40
                        && Math.abs(android.graphics.Color.green(pixel) - android.graphics.Color.green(color)) < 40
                        && Math.abs(android.graphics.Color.blue(pixel) - android.graphics.Color.blue(color)) < 40;
            }
        });
    }

    /** Registers an account on the server, as the registration form does; answers the server's reply. */
    protected static JSONObject register(String email, String name, String password, Object... more) throws Exception {
        JSONObject holder = new JSONObject();
        holder.put("email", email);
        // The password is sent hashed the same way logIn's form would send it, so an account made
        // here can later log in through the form.
        holder.put("pass", hash(email, password));
        holder.put("name", name);
        holder.put("country", 1);
        // Extra key, value pairs are added after the fixed fields and replace any of them with the
        // same key.
        for (int i = 0; i < more.length; i += 2) {
            holder.put((String) more[i], more[i + 1]);
        }
        return new JSONObject(RestfulClient.postToUrl(Utils.SERVER_URL + Urls.REGISTER_USER_BY_EMAIL, holder));
    }
}
