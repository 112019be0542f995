/*
 * Checks how the app fills its pages from the served data and how each refresh path updates them.
 * Each test starts from the sample() JSON, edits it through first(...) and write(), then calls
 * start() or a refresh and reads text, colours, chart sets or the image back from the fragments.
 * Data meant for the start-up refresh is written before start(). Data meant for a later refresh is
 * written after it, so the assertions can tell the two loads apart. Snackbar text confirms which
 * refresh ran.
 */
package uk.belbetec.ahuk;

import android.Manifest;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.chart.model.ChartSet;
import com.db.chart.view.BarChartView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RefreshTest extends AppTest {

    /**
     * The Kp chart's bar colours, checked below: in the 7-day data, readings 1 to 3 and 2 are
     * GREEN, 4 is YELLOW and 5 is RED.
     */
    private static final int GREEN = Color.parseColor("#A1D949");
    private static final int YELLOW = Color.parseColor("#FCD229");
    private static final int RED = Color.parseColor("#fc2a53");

    private String shown(Class<? extends android.support.v4.app.Fragment> type, int id) {
        return text(type, id).getText().toString();
    }

    /**
     * Resolves the view id from its name at run time with getIdentifier, which returns 0 for an
     * unknown name instead of failing to compile.
     */
    private int colour(Class<? extends android.support.v4.app.Fragment> type, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return text(type, id).getCurrentTextColor();
    }

    @Test
    public void autoRefreshAtStartFillsEveryTab() throws Exception {
        // Taken before start() so the details and outlook text can be compared with what was
        // served.
        JSONObject sample = sample();
        start();
        assertEquals("All Data Refreshed", snackbar());

        assertEquals("Amber", shown(ForecastFragment.class, R.id.statusTextView));
        // Amber is checked against an exact RGB value, not a Color constant.
        assertEquals(Color.rgb(254, 181, 10), text(ForecastFragment.class, R.id.statusTextView).getCurrentTextColor());
        assertEquals(first(sample, "forecast").getString("details"), shown(ForecastFragment.class, R.id.detailsTextView));
        // The timestamp puts the date and the time on separate lines.
        assertEquals("17/12/2026\n21:30", shown(ForecastFragment.class, R.id.timestampTextView));

        // A negative Bz reads "South". Later tests show that 3.1 reads "North" and that an
        // out-of-range 150 reads "0 Neutral".
        assertEquals("Bz: -6.4 South", shown(DataFragment.class, R.id.bzTextView));
        assertEquals("Proton Density: 8.2 p/cc", shown(DataFragment.class, R.id.pdTextView));
        assertEquals("", shown(DataFragment.class, R.id.kpFailTextView));

        assertEquals(first(sample, "data").getString("outlook"), shown(OutlookFragment.class, R.id.outlookTextView));
        // Only passes once the Ovation image has been downloaded and decoded into the view.
        assertEquals(160, ((TouchImageView) page(OvalFragment.class).getView().findViewById(R.id.img)).getDrawable().getIntrinsicWidth());

        assertEquals("", shown(KpFragment.class, R.id.ndaTextView));
        BarChartView chart = (BarChartView) page(KpFragment.class).getView().findViewById(R.id.chart3);
        // The Kp chart opens in its 3-day view, so its first set holds 3 entries.
        assertEquals(3, chart.getData().get(0).size());
        text(KpFragment.class, R.id.btn7day).performClick();
        // The selected range button turns yellow and the others go back to white.
        assertEquals(Color.YELLOW, ((Button) text(KpFragment.class, R.id.btn7day)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((Button) text(KpFragment.class, R.id.btn3day)).getCurrentTextColor());
        assertEquals(9, chart.getData().size());
        ChartSet fourthReadings = chart.getData().get(3);
        assertEquals("12/11", fourthReadings.getLabel(0));
        float[] values = new float[7];
        int[] colours = new int[7];
        for (int i = 0; i < 7; i++) {
            values[i] = fourthReadings.getValue(i);
            colours[i] = fourthReadings.getEntry(i).getColor();
        }
        // The fourth set's entries match the GREEN, YELLOW and RED rule given at the colour
        // constants.
        assertTrue(Arrays.equals(new float[]{1, 2, 3, 1, 5, 2, 4}, values));
        assertTrue(Arrays.equals(new int[]{GREEN, GREEN, GREEN, GREEN, RED, GREEN, YELLOW}, colours));
        assertEquals(0f, chart.getData().get(5).getValue(6), 0f);
        text(KpFragment.class, R.id.btn5day).performClick();
        // Switching to 5 days gives 5 entries per set.
        assertEquals(5, chart.getData().get(0).size());

        assertEquals("Dec 18", shown(ThreeDayFragment.class, R.id.date1TV));
        assertEquals("Dec 20", shown(ThreeDayFragment.class, R.id.date3TV));
        // The eight time-range rows run from tr0 "00-03UT" to tr7 "21-00UT".
        assertEquals("00-03UT", shown(ThreeDayFragment.class, R.id.tr0));
        assertEquals("21-00UT", shown(ThreeDayFragment.class, R.id.tr7));
        assertEquals("5", shown(ThreeDayFragment.class, R.id.fc13));
        // This page uses the plain Color constants, not the chart's palette.
        assertEquals(Color.GREEN, colour(ThreeDayFragment.class, "fc01"));
        assertEquals(Color.YELLOW, colour(ThreeDayFragment.class, "fc03"));
        assertEquals(Color.RED, colour(ThreeDayFragment.class, "fc13"));

        assertEquals("", shown(MonthFragment.class, R.id.monthTextView));
        // The 27 rows dateTV0 to dateTV26 cover 18 Dec 2026 to 13 Jan 2027: 14 days in December
        // plus 13 in January make 27.
        assertEquals("18 Dec 2026", shown(MonthFragment.class, R.id.dateTV0));
        assertEquals("13 Jan 2027", shown(MonthFragment.class, R.id.dateTV26));
        assertEquals("6", shown(MonthFragment.class, R.id.kpTV10));
        assertEquals(Color.RED, colour(MonthFragment.class, "kpTV10"));
        assertEquals(Color.YELLOW, colour(MonthFragment.class, "kpTV3"));
        assertEquals(Color.GREEN, colour(MonthFragment.class, "kpTV0"));
    }

    @Test
    public void refreshAllPicksUpChangedData() throws Exception {
        start();
        // Written after start(), so only refreshAll() can make the Red status and the bz of 3.1
        // appear.
        JSONObject changed = sample();
        first(changed, "forecast").put("status", "Red");
        first(changed, "data").put("bz", "3.1");
        write(changed);
        refreshAll();

        assertEquals("All Data Refreshed", snackbar());
        assertEquals(Color.RED, text(ForecastFragment.class, R.id.statusTextView).getCurrentTextColor());
        assertEquals("Bz: 3.1 North", shown(DataFragment.class, R.id.bzTextView));
    }

    @Test
    public void screenStaysFreeWhileTheOvationImageDownloads() throws Exception {
        start();
        // asked is released when the image request arrives, and release lets the handler answer.
        // Together they hold the download open while the test checks that the UI still runs.
        Semaphore asked = new Semaphore(0);
        Semaphore release = new Semaphore(0);
        // Port 0 lets the system pick a free port, which is then put into ovaladdr.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            asked.release();
            try {
                // The 5-second cap stops a failed test from leaving the handler blocked for good.
                release.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] png = Files.readAllBytes(data.resolveSibling("ovation.png"));
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        JSONObject changed = sample();
        first(changed, "imageaddrs").put("ovaladdr", "http://127.0.0.1:" + images.getAddress().getPort() + "/ovation.png");
        write(changed);

        // refresh all, then refresh this on the Ovation tab
        for (int id : new int[]{9, 3}) {
            snackbars.clear();
            if (id == 3) {
                selectTab(3);
            }
            activity.findViewById(id == 9 ? R.id.action_refresh_all : R.id.action_refresh_this).performClick();
            // Idling the main looper while polling lets the refresh start its download, so the
            // request can arrive.
            while (!asked.tryAcquire(20, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // No snackbar may appear while the image is still held, because the refresh can't have
            // finished yet.
            assertTrue("the main thread waited for the image", snackbars.isEmpty());
            release.release();
            waitForRefresh();
            assertEquals(id == 9 ? "All Data Refreshed" : "Ovation Image Refreshed", snackbar());
            assertNotNull(((TouchImageView) page(OvalFragment.class).getView().findViewById(R.id.img)).getDrawable());
        }
        images.stop(0);
    }

    @Test
    public void refreshThisPageFetchesOnlyThatPage() throws Exception {
        start();
        String outlook = shown(OutlookFragment.class, R.id.outlookTextView);
        JSONObject changed = sample();
        first(changed, "forecast").put("status", "Green");
        first(changed, "data").put("outlook", "Quiet");
        write(changed);

        // Only the forecast page is fetched, so the outlook set to "Quiet" must not appear yet.
        refreshThis(0);
        assertEquals("Forecast Refreshed", snackbar());
        assertEquals(Color.GREEN, text(ForecastFragment.class, R.id.statusTextView).getCurrentTextColor());
        assertEquals(outlook, shown(OutlookFragment.class, R.id.outlookTextView));

        // The list is indexed by tab number. Entry 0 is null because tab 0 was checked above, and
        // tab 7 refreshes nothing.
        List<String> messages = Arrays.asList(null, "SWPC Data Refreshed", "SWPC Forecast Refreshed",
                "Ovation Image Refreshed", "Kp Historic Data Refreshed", "3 Day Forecast Data Refreshed",
                "27 Day Forecast Data Refreshed", "Nothing Refreshed");
        for (int tab = 1; tab < 8; tab++) {
            refreshThis(tab);
            assertEquals(messages.get(tab), snackbar());
        }
        // Only now does "Quiet" show, because tabs 1 and 2 fetch the data section.
        assertEquals("Quiet", shown(OutlookFragment.class, R.id.outlookTextView));
        assertEquals("00-03UT", shown(ThreeDayFragment.class, R.id.tr0));
        assertEquals("18 Dec 2026", shown(MonthFragment.class, R.id.dateTV0));
    }

    @Test
    public void unreachableServerShowsConnectionProblem() throws Exception {
        // Stopping the server before start() makes the start-up refresh fail.
        server.stop();
        start();
        assertEquals("Connection Problem", dialogTitle());
    }

    @Test
    public void noPhoneRadioGetsTabletLayoutsAndAsksForStorage() throws Exception {
        // With no phone radio, the data page's root is a LinearLayout and the Kp page is laid out
        // horizontally. The permission request asks for storage but not coarse location.
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        start();
        assertTrue(page(DataFragment.class).getView() instanceof LinearLayout);
        assertEquals("Bz: -6.4 South", shown(DataFragment.class, R.id.bzTextView));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) page(KpFragment.class).getView()).getOrientation());
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(asked.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void pinchZoomsTheOvationMap() throws Exception {
        start();
        selectTab(3);
        TouchImageView map = (TouchImageView) page(OvalFragment.class).getView().findViewById(R.id.img);
        assertNotNull(map.getDrawable());
        float before = scale(map);

        long t = SystemClock.uptimeMillis();
        // Finger 0 lands alone at x 200. The second finger then joins with a spread of 40, putting
        // the fingers at 160 and 240, 80 pixels apart.
        map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, 1, 0));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger going down.
        map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 40));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 10 ms apart, widen the spread to 240, which puts the fingers 480 pixels
            // apart, six times the starting gap.
            map.dispatchTouchEvent(pinch(t + step * 10, MotionEvent.ACTION_MOVE, 2, 40 + step * 20));
        }
        map.dispatchTouchEvent(pinch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 240));
        map.dispatchTouchEvent(pinch(t + 130, MotionEvent.ACTION_UP, 1, 240));

        // The scale must grow by more than half, well below the sixfold widening of the fingers.
        assertTrue(scale(map) > before * 1.5f);
    }

    private static float scale(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Reads only the horizontal scale from the view's image matrix.
        return values[Matrix.MSCALE_X];
    }

    /** A touch event of one or two fingers, spread apart by spread pixels about the centre. */
    private static MotionEvent pinch(long time, int action, int fingers, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of x 200 by spread and finger 1 sits right of it. With one finger
            // and a spread of 0 the touch is at x 200.
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time and event time are both time. The meta state, button state, device, edge
        // flags, source and flags are all 0, and the x and y precision are both 1.
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void outOfRangeValuesUnknownStatusAndOldKpFailure() throws Exception {
        JSONObject odd = sample();
        // bz 150 reads "0 Neutral", pd -2 reads 0 and ws 1200 is passed on as "0". A 30-hour-old
        // Kp failure shows "No live Kp data".
        first(odd, "data").put("bz", "150").put("pd", "-2").put("ws", "1200").put("kp", "0.00ZKp data is 30 hours old");
        // An unknown status such as Purple gives "No data loaded".
        first(odd, "forecast").put("status", "Purple");
        write(odd);
        start();

        assertEquals("Bz: 0 Neutral", shown(DataFragment.class, R.id.bzTextView));
        assertEquals("Proton Density: 0 p/cc", shown(DataFragment.class, R.id.pdTextView));
        assertEquals("0", page(DataFragment.class).getArguments().getString("ws"));
        assertEquals("No live Kp data", shown(DataFragment.class, R.id.kpFailTextView));
        assertEquals("No data loaded", shown(ForecastFragment.class, R.id.statusTextView));
    }

    @Test
    public void recentKpFailureIsShownAsSent() throws Exception {
        JSONObject failed = sample();
        first(failed, "data").put("kp", "0.00ZKp data is 24 hours old");
        write(failed);
        start();

        // At 24 hours the text after the Z is shown as it was sent.
        assertEquals("Kp data is 24 hours old", shown(DataFragment.class, R.id.kpFailTextView));
    }
}
