/*
 * Tests the emergency menu item: the fail dialog on a device with no phone radio, the permission
 * request and its repeat with a toast, sending the alert with the GPS location to a chosen
 * contact, and refusing to send with no contact chosen. Contacts is registered as the contacts
 * provider so the dialog lists two fixed entries, and the refresh preference is set to "off"
 * before each test.
 */
package uk.belbetec.ahuk;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmergencyTest extends AppTest {

    /** The phone's contacts, as the contacts provider gives them. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Building the cursor from the requested projection gives it whatever columns the
            // caller asks for, filling the first two; selection and sort order are ignored, so
            // Alice is always row 0 and Bob row 1.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Alice", "07700900001"});
            cursor.addRow(new Object[]{"Bob", "07700900002"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void offline() {
        // Written before start() so the app reads "off" at launch.
        prefs().edit().putString("refresh", "off").commit();
    }

    private DialogFragment openWithContacts() throws Exception {
        // The provider must be registered under the contacts authority before start() so the
        // dialog's query reaches it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        start();
        // Permissions are granted after launch but before the menu tap, so the item opens
        // EmergencyFragment instead of asking for them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        return menu(R.id.emergency, "Boobs");
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static String toast() {
        // Reads the message from the app's custom toast layout, which holds it in toastText.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void noPhoneRadioShowsTheFailDialog() throws Exception {
        // With no phone radio the item shows EmergencyFailFragment, even though no permissions are
        // granted here.
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        start();
        assertTrue(menu(R.id.emergency, "Boobs") instanceof EmergencyFailFragment);
    }

    @Test
    public void phoneWithoutContactsPermissionAsksForIt() throws Exception {
        start();
        // With no permissions granted the tap shows no dialog and requests both contacts and SMS.
        assertNull(menu(R.id.emergency, "Boobs"));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(first.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)));

        // refused once: the next tap says why and asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        assertNull(menu(R.id.emergency, "Boobs"));
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Allow Contacts and SMS to send an emergency alert", toast());
    }

    @Test
    public void sendsTheAlertWithTheLocationToTheChosenContact() throws Exception {
        // A GPS fix is set, so lastLocation uses it without falling back to the network provider.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(57.14774);
        location.setLongitude(-2.09480);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        DialogFragment emergency = openWithContacts();
        assertTrue(emergency instanceof EmergencyFragment);

        ListView contacts = (ListView) emergency.getView().findViewById(R.id.contactList);
        // Both rows from Contacts appear.
        assertEquals(2, contacts.getAdapter().getCount());
        // Position 1 is Bob, so the text goes to 07700900002.
        contacts.performItemClick(null, 1, 1);
        emergency.getView().findViewById(R.id.sendButton).performClick();
        // Idling runs work posted by the send click, including the dismissal, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("07700900002", sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().startsWith("Emergency alert: I need help."));
        // The coordinates are formatted to five places, so 57.14774 and -2.0948 appear as
        // "57.14774, -2.09480".
        assertTrue(sent.getText(), sent.getText().contains("57.14774, -2.09480"));
        assertTrue(toast().contains("Bob"));
        // Sending dismisses the dialog, so no fragment remains under the tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Boobs"));
    }

    @Test
    public void sendingWithNoContactChosenSendsNothing() throws Exception {
        DialogFragment emergency = openWithContacts();
        // Clears any message recorded earlier so the null check below sees only this click.
        sms().clearLastSentTextMessageParams();
        emergency.getView().findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("Choose a contact to alert", toast());
        // The dialog stays open after the refused send.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Boobs"));
    }
}
