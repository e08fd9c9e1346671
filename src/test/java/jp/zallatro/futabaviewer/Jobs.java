package jp.zallatro.futabaviewer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import common.AppInitialize;
import database.DatabaseQuery;
import stubserver.Store;
import stubserver.StubServer;
import stubwatcher.WatcherProvider;

/** What the job tests share: the stand-ins, the app's first run, waiting and the screens' text. */
public final class Jobs {

    /**
     * Static helpers only; never instantiated.
     */
    private Jobs() {
    }

    /**
     * The host's part: starts the stand-in servers (once), registers the companion app's provider
     * and gives the device a connected Wi-Fi network, as a phone has.
     */
    public static Store host() throws Exception {
        Store store = StubServer.start().store;
        Robolectric.setupContentProvider(WatcherProvider.class, "jp.zallatro.futabawatcher.provider");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // This is set by reflection so that code reading getTypeName() sees "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        return store;
    }

    /** The host with an empty store, and the app's first-run setup done. */
    public static Store standIns() throws Exception {
        Store store = host();
        // The servers are shared across tests, so the store is emptied before each one starts.
        store.reset();
        // First-run setup runs after the reset, against the empty store.
        new AppInitialize(RuntimeEnvironment.getApplication()).run();
        return store;
    }

    /** Registers a board in the app as the board list does, and returns its key. */
    public static String appBoard(String strName, String strUrl) {
        DatabaseQuery dbQuery = new DatabaseQuery(RuntimeEnvironment.getApplication());
        dbQuery.insertBoardData(strName, strUrl);
        // The key is read back by URL after the insert, because insertBoardData returns nothing
        // here.
        String strKey = dbQuery.getBoardDataByUrl(strUrl).strKey;
        dbQuery.close();
        return strKey;
    }

    /** Runs the main looper and waits for background work until the condition holds (at most 20 s). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once: 20,000 ms of wall time, however often the looper runs.
        long lngEnd = System.currentTimeMillis() + 20000;
        while (true) {
            // Posted main-thread work runs before each check. waitUntil(() -> true) therefore just
            // runs the looper once.
            ShadowLooper.idleMainLooper();
            // The condition is checked before the deadline, so a condition met on the last round
            // still passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > lngEnd) throw new AssertionError("timed out waiting");
            // The 50 ms sleep gives background threads time to post their results.
            Thread.sleep(50);
        }
    }

    /** Opens the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // The intent is taken off the started-activity queue. A second call sees another intent or
        // none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Every text the screen shows, one per line. */
    public static String shown(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Views that are INVISIBLE or GONE are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each text is followed by '\n', and the tests' regexes match across those line breaks.
        // EditTexts are TextViews, so typed text counts too.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The app's settings file. */
    public static SharedPreferences prefs() {
        // This is the settings file the tests read and write by name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** The first view of the class at or under the given one, or null. */
    public static <T extends View> T find(View view, Class<T> cls) {
        return find(view, cls, v -> true);
    }

    /** The first view of the class at or under the given one that passes the test, or null. */
    public static <T extends View> T find(View view, Class<T> cls, Predicate<T> test) {
        // The search is depth-first and checks the view itself before its children.
        if (cls.isInstance(view) && test.test(cls.cast(view))) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls, test);
            if (found != null) return found;
        }
        return null;
    }
}
