/*
 * Builds a title-less about dialog with three interactive parts: a tappable mail link, a footer
 * that shows the stored notification token when long-pressed, and a button that closes the dialog.
 * The token is read once from shared preferences when the view is created, and the long-press
 * listener captures that value. The token dialog and its copy action therefore both use that
 * snapshot rather than rereading preferences.
 */
package uk.belbetec.ahuk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * This DialogFragment shows the about screen with a support link; a long press on the footer
 * shows the notification token.
 */

public class AboutFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // Window features must be requested before the dialog content is set, which is why this
        // runs here in onCreateView before the returned view is attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Removes Dialog Titlebar

        TextView feedback = (TextView) rootView.findViewById(R.id.email);
        // Html.fromHtml turns the anchor into a link span, and the movement method set on the next
        // line is what makes that span respond to taps.
        feedback.setText(Html.fromHtml("<a href=\"mailto:support@mail.example\">Email Support</a>"));
        feedback.setMovementMethod(LinkMovementMethod.getInstance());

        // The token is read from this file name and the "token" key, so
        // wherever it is written must use the same ones.
        SharedPreferences settings = getContext().getSharedPreferences("uk.belbetec.ahuk", Context.MODE_PRIVATE);
        // When no token has been saved yet, the default literal "empty" is what the token dialog
        // shows and what COPY puts on the clipboard.
        final String token = settings.getString("token","empty");

        TextView logo = (TextView) rootView.findViewById(R.id.footer);
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle("Notification Token");
                alertDialog.setMessage(token);
                alertDialog.setIcon(R.mipmap.ic_launcher);

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CLOSE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Copies the token as plain text labelled "Token"; like every AlertDialog button,
                // it also closes the dialog after the click.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "COPY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Token", token);

                                clipboard.setPrimaryClip(clip);
                            }
                        });

                alertDialog.show();

                // Returning false reports the long press to the view as not consumed.
                return false;
            }
        });

        Button dismiss = (Button) rootView.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this DialogFragment itself, not the token dialog opened by the long
                // press.
                dismiss();
            }
        });

        return rootView;
    }
}
