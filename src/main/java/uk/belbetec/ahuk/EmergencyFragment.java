/*
 * Lets the user text one phone contact a preset alert followed by the device's last known
 * location. On creation it reads every contact phone entry, sorted by display name, into parallel
 * names and numbers lists and shows them as a single-choice list. Tapping a row records its
 * position, and the send button uses that position to pick the number, appends lastLocation() to
 * the message, sends it through SmsManager, shows a toast and closes the dialog. With no row
 * chosen the send button only shows a toast.
 */
package uk.belbetec.ahuk;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This DialogFragment sends an emergency alert by SMS, with the last known location, to a contact
 * chosen from the phone's contacts.
 */

public class EmergencyFragment extends DialogFragment {

    /**
     * Parallel lists filled in cursor order, so index i in names, numbers and the adapter's rows
     * all refer to the same entry; a contact with several numbers gives several entries.
     */
    List<String> names = new ArrayList<>();
    List<String> numbers = new ArrayList<>();
    /**
     * Position of the tapped row, or -1 until one is tapped; the send button refuses to send while
     * it is negative.
     */
    int chosen = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Removes Dialog Titlebar

        final EditText message = (EditText) rootView.findViewById(R.id.messageEditText);
        message.setText("Emergency alert: I need help.");

        //Contacts that have a number
        List<String> rows = new ArrayList<>();
        // Columns are requested as name then number, which is why the loop reads index 0 as the
        // name and 1 as the number. A null cursor leaves both lists empty and the list shows no
        // rows.
        Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
                numbers.add(cursor.getString(1));
                // Row text is the name and number on two lines, e.g. "Bob\n07700900002".
                rows.add(cursor.getString(0) + "\n" + cursor.getString(1));
            }
            cursor.close();
        }

        ListView contactList = (ListView) rootView.findViewById(R.id.contactList);
        contactList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, rows));
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list position equals the index into names and numbers because the adapter was
                // built from rows in the same order.
                chosen = position;
            }
        });

        Button send = (Button) rootView.findViewById(R.id.sendButton);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chosen < 0) {
                    Utils.customToast(getActivity(), R.mipmap.ic_launcher, "Choose a contact to alert");
                    return;
                }
                SmsManager.getDefault().sendTextMessage(numbers.get(chosen), null,
                        message.getText() + " My location: " + lastLocation(), null, null);
                Utils.customToast(getActivity(), R.mipmap.ic_launcher, "Emergency alert sent to " + names.get(chosen));
                dismiss();
            }
        });

        Button dismiss = (Button) rootView.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * The last known latitude and longitude from GPS, else from the network, else "unknown".
     */
    String lastLocation() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Without location permission getLastKnownLocation throws SecurityException, which is
        // logged and ends in "unknown" so the alert is still sent.
        try {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                // Locale.UK fixes a decimal point and five places, so 57.147741 prints as
                // "57.14774" whatever the device locale.
                return String.format(Locale.UK, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return "unknown";
    }
}
