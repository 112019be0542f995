/*
 * Tests MainActivity with the refresh preference set to "off": the first launch (title, tabs, a
 * dialog titled "Auto Refresh Disabled", empty status, Firebase token saving and topic
 * subscription, and the permission request), the settings dialog saving only through its button,
 * the About footer's token dialog and copy, and the guide page's Bz button. Each test starts the
 * activity through the AppTest helpers and checks views, preferences, the Firebase instances and
 * the clipboard.
 */
package uk.belbetec.ahuk;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Before
    public void noAutoRefresh() {
        // Written before start() so the app reads "off" at launch.
        prefs().edit().putString("refresh", "off").commit();
    }

    @Test
    public void startWithoutAutoRefreshSubscribesAndAsksPermissions() throws Exception {
        start();
        Thread.sleep(300);
        waitForRefresh();

        assertEquals("Skywatch Forecast", activity.getSupportActionBar().getTitle());
        // Eight tabs, numbered 0 to 7 by selectTab.
        assertEquals(8, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Auto Refresh Disabled", dialogTitle());
        assertEquals("", text(ForecastFragment.class, R.id.statusTextView).getText().toString());
        assertTrue(text(KpFragment.class, R.id.ndaTextView).getText().toString().startsWith("No historic Kp data"));

        // The launch stores the Firebase token in preferences and subscribes to the "news" topic.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString("token", null));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        // containsAll lets the request ask for more permissions than the three checked.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void settingsAreSavedOnlyByTheButton() throws Exception {
        start();
        DialogFragment settings = menu(R.id.action_settings, "Settings Fragment");
        CheckBox refresh = (CheckBox) settings.getView().findViewById(R.id.refreshCheckBox);
        CheckBox messages = (CheckBox) settings.getView().findViewById(R.id.receiveMessagesCheckBox);
        // Refresh shows unchecked because the preference is "off"; messages shows checked with no
        // saved preference.
        assertFalse(refresh.isChecked());
        assertTrue(messages.isChecked());

        messages.setChecked(false);
        // Closing the dialog without its button must leave preferences alone; the "on" default
        // below passes whether the key is absent or stored as "on".
        settings.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on", prefs().getString("receiveMessages", "on"));

        settings = menu(R.id.action_settings, "Settings Fragment");
        ((CheckBox) settings.getView().findViewById(R.id.receiveMessagesCheckBox)).setChecked(false);
        // The dismiss button saves both boxes, and turning messages off also unsubscribes from
        // "news".
        settings.getView().findViewById(R.id.dismiss).performClick();
        assertEquals("off", prefs().getString("refresh", null));
        assertEquals("off", prefs().getString("receiveMessages", null));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
    }

    @Test
    public void aboutFooterShowsAndCopiesTheToken() throws Exception {
        start();
        DialogFragment about = menu(R.id.action_about, "About Fragment");
        // A long press on the footer opens a dialog titled "Notification Token" with the stored
        // token as its message.
        about.getView().findViewById(R.id.footer).performLongClick();

        AlertDialog tokenDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notification Token", dialogTitle());
        String token = prefs().getString("token", null);
        assertEquals(token, ((TextView) tokenDialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button copies the token to the clipboard.
        tokenDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void guideBzButtonShowsTheBzGuide() throws Exception {
        start();
        // Tab 7 is the last of the eight, the guide page.
        selectTab(7);
        page(GuideFragment.class).getView().findViewById(R.id.bzButton).performClick();

        assertEquals("Bz", text(GuideFragment.class, R.id.boobsTitleTextView).getText().toString());
        assertEquals(activity.getString(R.string.bzGuideText), text(GuideFragment.class, R.id.boobsTextView).getText().toString());
        for (int id : new int[]{R.id.kpButton, R.id.bzButton, R.id.pdButton, R.id.wsButton}) {
            // Only the selected topic's button turns yellow; the other three stay white.
            assertEquals(id == R.id.bzButton ? Color.YELLOW : Color.WHITE, ((Button) text(GuideFragment.class, id)).getCurrentTextColor());
        }
    }
}
