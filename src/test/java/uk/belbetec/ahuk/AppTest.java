package uk.belbetec.ahuk;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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

    @Before
    public void serve() throws Exception {
        data = folder.getRoot().toPath().resolve("androiddata.json");
        Files.copy(Paths.get("stubs/server/data/androiddata.json"), data);
        Files.copy(Paths.get("stubs/server/data/ovation.png"), data.resolveSibling("ovation.png"));
        server = new SkywatchServer(data);
        server.useAsProxy();
    }

    @After
    public void stop() {
        server.stop();
    }

    static JSONObject sample() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/androiddata.json")), StandardCharsets.UTF_8));
    }

    static JSONObject first(JSONObject document, String key) throws Exception {
        return document.getJSONArray(key).getJSONObject(0);
    }

    void write(JSONObject document) throws Exception {
        Files.write(data, document.toString().getBytes(StandardCharsets.UTF_8));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("uk.belbetec.ahuk", Context.MODE_PRIVATE);
    }

    static void phoneType(int type) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(type);
    }

    MainActivity start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRefresh();
        return activity;
    }

    /** Runs the main looper until the progress bar is hidden, as each refresh ends. */
    void waitForRefresh() throws Exception {
        View progress = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void selectTab(int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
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
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    TextView text(Class<? extends Fragment> type, int id) {
        return (TextView) page(type).getView().findViewById(id);
    }

    String snackbar() {
        TextView found = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return found == null ? null : found.getText().toString();
    }

    private static TextView find(View view, int id) {
        TextView found = null;
        if (view.getId() == id) {
            found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView child = find(((ViewGroup) view).getChildAt(i), id);
                found = child == null ? found : child;
            }
        }
        return found;
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
