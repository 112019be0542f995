/*
 * Base for the Robolectric tests: before each test it copies the stub data file and image into a
 * fresh temporary folder and starts a SkywatchServer over that copy, and stops it afterwards.
 * Subclasses call start() to launch MainActivity through SkywatchLauncher, then drive it with the
 * helpers here, which pick tabs and menu items, idle the main looper so posted work runs, and look
 * up pages, dialogs and recorded snackbar texts. Tests change the served data with sample(),
 * first() and write(), and device state with prefs() and phoneType().
 */
package uk.belbetec.ahuk;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import skywatch.SkywatchLauncher;
import skywatch.SkywatchServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the device would, with the Skywatch data server replacement serving a
 * data file that each test may rewrite.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    SkywatchServer server;
    Path data;
    MainActivity activity;
    final List<String> snackbars = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // The data file lives in the per-test folder so write() can change it without touching the
        // stub; ovation.png is copied beside it.
        data = folder.getRoot().toPath().resolve("androiddata.json");
        Files.copy(Paths.get("stubs/server/data/androiddata.json"), data);
        Files.copy(Paths.get("stubs/server/data/ovation.png"), data.resolveSibling("ovation.png"));
        // The server is built over the copy, and useAsProxy runs before any test calls start().
        server = new SkywatchServer(data);
        server.useAsProxy();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the untouched stub rather than the served copy, so each call gives a fresh document to
     * edit.
     */
    static JSONObject sample() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/androiddata.json")), StandardCharsets.UTF_8));
    }

    /**
     * Throws JSONException if the key is absent or its array is empty.
     */
    static JSONObject first(JSONObject document, String key) throws Exception {
        return document.getJSONArray(key).getJSONObject(0);
    }

    /**
     * Overwrites the served copy; tests then refresh to make the app read it.
     */
    void write(JSONObject document) throws Exception {
        Files.write(data, document.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The same preferences file the app reads, so values put here before start() take effect at
     * launch.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("uk.belbetec.ahuk", Context.MODE_PRIVATE);
    }

    static void phoneType(int type) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(type);
    }

    MainActivity start() throws Exception {
        // Each snackbar text the launcher reports is appended to snackbars.
        activity = SkywatchLauncher.launch(snackbars::add);
        return activity;
    }

    void waitForRefresh() throws Exception {
        SkywatchLauncher.waitForRefresh(activity);
    }

    void selectTab(int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idling the main looper runs the work the tab change posted, so the page's view exists
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void refreshThis(int tab) throws Exception {
        selectTab(tab);
        activity.findViewById(R.id.action_refresh_this).performClick();
        waitForRefresh();
    }

    void refreshAll() throws Exception {
        activity.findViewById(R.id.action_refresh_all).performClick();
        waitForRefresh();
    }

    /** Picks an options menu item and returns the dialog fragment that it shows under tag. */
    DialogFragment menu(int item, String tag) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the item showed no fragment under that tag, e.g. when it asked for
        // permissions instead.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments whose view is created count, so pages not yet built are skipped.
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    TextView text(Class<? extends Fragment> type, int id) {
        return (TextView) page(type).getView().findViewById(id);
    }

    /** The last snackbar message shown. */
    String snackbar() {
        // Null when no snackbar was recorded.
        return snackbars.isEmpty() ? null : snackbars.get(snackbars.size() - 1);
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // AppCompat alert dialogs hold their title in alertTitle, so this works only for those.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
