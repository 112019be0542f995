/*
 * Runs a dialog with two checkboxes backed by SharedPreferences strings. onCreateView loads each
 * stored value, treating a missing key as on. The dismiss button writes both values back and
 * subscribes to or unsubscribes from the Firebase news topic to match the second box.
 */
package uk.belbetec.ahuk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.firebase.messaging.FirebaseMessaging;

public class SettingsFragment extends DialogFragment{

    CheckBox refreshCheckBox, receiveMessagesCheckBox;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        refreshCheckBox = (CheckBox) rootView.findViewById(R.id.refreshCheckBox);
        receiveMessagesCheckBox = (CheckBox) rootView.findViewById(R.id.receiveMessagesCheckBox);

        // Hides the dialog title; window features must be requested before the dialog's content is
        // set, so this runs while the view is built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("uk.belbetec.ahuk", Context.MODE_PRIVATE);

        // Both keys default to "on", and any stored value other than "on" leaves the box
        // unchecked.
        String refresh = sharedPreferences.getString("refresh", "on");
        String receiveMessages = sharedPreferences.getString("receiveMessages", "on");

        if (refresh.equals("on")) {
            refreshCheckBox.setChecked(true);
        }
        else {
            refreshCheckBox.setChecked(false);
        }

        if (receiveMessages.equals("on")) {
            receiveMessagesCheckBox.setChecked(true);
        }
        else {
            receiveMessagesCheckBox.setChecked(false);
        }

        Button dismiss = (Button) rootView.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences change only in this handler, so closing the dialog any other way
                // keeps the old settings.
                if (refreshCheckBox.isChecked()) {
                    sharedPreferences.edit().putString("refresh", "on").apply();
                }
                else {
                    sharedPreferences.edit().putString("refresh", "off").apply();
                }
                if (receiveMessagesCheckBox.isChecked()) {
                    sharedPreferences.edit().putString("receiveMessages", "on").apply();
                    // The topic call is sent on every dismiss and follows the box's current state,
                    // whether or not it changed.
                    FirebaseMessaging.getInstance().subscribeToTopic("news");
                }
                else {
                    sharedPreferences.edit().putString("receiveMessages", "off").apply();
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
                }
                dismiss();
            }
        });
        return rootView;
    }
}
