/*
 * Shows forecast text passed in through the arguments bundle. newInstance stores the string under
 * outlookTxt and onCreateView reads it back.
 */
package uk.belbetec.ahuk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class OutlookFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_outlook, container, false);

            // An empty string leaves the layout's default text; any other value replaces it, shown
            // at size 20 in yellow.
            if (!"".equals(getArguments().getString("outlookTxt"))) {
                TextView textView = (TextView) v.findViewById(R.id.outlookTextView);
                textView.setText(getArguments().getString("outlookTxt"));
                textView.setTextSize(20f);
                textView.setTextColor(Color.YELLOW);
            }
        return v;
    }


    /**
     * The text travels in the arguments, so it is still there when the fragment is recreated.
     */
    public static OutlookFragment newInstance(String text) {
        OutlookFragment f = new OutlookFragment();
        Bundle b = new Bundle();
        b.putString("outlookTxt", text);
        f.setArguments(b);

        return f;
    }
}
