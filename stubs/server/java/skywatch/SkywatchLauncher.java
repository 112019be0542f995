// Starts Skywatch Forecast as a user would see it. Robolectric stands in for the Android device:
// this launcher serves a data file with SkywatchServer, points the JVM's HTTP proxy at it, starts
// MainActivity from its launcher intent, waits for the start-up refresh, then selects each tab in
// turn, writes a PNG of the window to target/skywatch-tab<N>.png and prints the tab's visible text.
// Arguments: the data file to serve, and "true" for a device with no phone radio (tablet layouts).
package skywatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import uk.belbetec.ahuk.MainActivity;
import uk.belbetec.ahuk.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SkywatchLauncher {

    public static void main(String[] args) {
        System.setProperty("skywatch.data", args.length > 0 ? args[0] : "stubs/server/data/androiddata.json");
        System.setProperty("skywatch.tablet", args.length > 1 ? args[1] : "false");
        Result result = new JUnitCore().run(SkywatchLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SkywatchServer server = new SkywatchServer(Paths.get(System.getProperty("skywatch.data")));
        server.useAsProxy();
        if (Boolean.parseBoolean(System.getProperty("skywatch.tablet"))) {
            TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        }
        Activity activity = launch(message -> System.out.println("Snackbar: " + message));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Started");
        printText(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printText(dialog.getWindow().getDecorView());
        }
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = "target/skywatch-tab" + tab + ".png";
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Tab " + tab + ": " + tabs.getTabAt(tab).getText() + " (" + png + ")");
            printText(root);
        }
        server.stop();
    }

    /**
     * Starts MainActivity from its launcher intent and waits for its start-up refresh. As on a
     * device, the download ends after the window is shown, so the app's tasks are held until then.
     * Each snackbar message is handed to snackbars as it is shown.
     */
    public static MainActivity launch(final Consumer<String> snackbars) throws InterruptedException {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = (TextView) child.findViewById(android.support.design.R.id.snackbar_text);
                if (text != null) {
                    snackbars.accept(text.getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitForRefresh(activity);
        return activity;
    }

    /** Runs the main looper until the progress bar is hidden, as each refresh ends. */
    public static void waitForRefresh(Activity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printText(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && view.getAlpha() > 0 && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}
