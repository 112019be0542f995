/*
 * Shows a forecast heading built from three argument strings: a timestamp reformatted for display,
 * a details line, and a status coloured by level. A null or empty timestamp makes it return the
 * inflated layout unchanged, so the fragment can be created before any forecast has loaded.
 */
package uk.belbetec.ahuk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment for displaying forecast heading (timestamp, status color, and details)
 */

public class ForecastFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forecast, container, false);

        if (getArguments().getString("timestamp") == null ||
                getArguments().getString("timestamp").isEmpty()) {
            return v; //No forecast data loaded yet
        }

        //Obtaining timestamp from the arguments
        TextView timestampTextView = (TextView) v.findViewById(R.id.timestampTextView);
        // Expects a date and a time separated by a space, with a hyphenated year-month-day date
        // and a colon-separated time. The output puts day/month/year on one line and hours:minutes
        // on the next, dropping any seconds.
        String[] split = getArguments().getString("timestamp").split(" ");
        String dateStamp = split[0];
        String timeStamp = split[1];
        String[] dsSplit = dateStamp.split("-");
        String[] tsSplit = timeStamp.split(":");
        timestampTextView.setText(dsSplit[2] + "/" + dsSplit[1] + "/" + dsSplit[0] + "\n" + tsSplit[0] + ":" + tsSplit[1]);
        timestampTextView.setTextColor(Color.YELLOW);

        TextView detailsTextView = (TextView) v.findViewById(R.id.detailsTextView);
        detailsTextView.setText(getArguments().getString("details"));
        detailsTextView.setTextColor(Color.YELLOW);

        TextView statusTextView = (TextView) v.findViewById(R.id.statusTextView);
        statusTextView.setText(getArguments().getString("status"));

        //Green/Amber/Red
        switch(getArguments().getString("status")) {
            case ("Green"):
                statusTextView.setTextColor(Color.GREEN);
                break;
            case ("Amber"):
                statusTextView.setTextColor(Color.rgb(254,181,10));
                break;
            case ("Red"):
                statusTextView.setTextColor(Color.RED);
                break;
            default:
                statusTextView.setText("No data loaded");
        }

        return v;
    }

    /**
     * These keys must match the ones read in onCreateView.
     */
    public static ForecastFragment newInstance(String status, String details, String timestamp) {
        ForecastFragment f = new ForecastFragment();
        Bundle b = new Bundle();

        b.putString("timestamp", timestamp);
        b.putString("status", status);
        b.putString("details", details);
        f.setArguments(b);

        return f;
    }
}
