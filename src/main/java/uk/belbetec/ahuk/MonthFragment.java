/*
 * Shows 27 dated readings passed in as a string array. newInstance stores the array and a flag in
 * the arguments. When data is present, onCreateView writes each entry into a pair of text views
 * found by generated id names, coloring each reading by its size.
 */
package uk.belbetec.ahuk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class MonthFragment extends Fragment {

    /**
     * Starts as 27 empty slots and is replaced by the argument array when data is present.
     */
    String[] month = new String [27];
    Boolean monthHasData;
    ListView listview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_month, container, false);

        // A first entry of null or "0" means no data, so the layout's placeholder text stays.
        if (getArguments().getStringArray("month")[0] != null) {
            if (!getArguments().getStringArray("month")[0].equals("0")) {

                month = getArguments().getStringArray("month");
                monthHasData = getArguments().getBoolean("monthHasData");

                TextView monthTextView = (TextView) v.findViewById(R.id.monthTextView);
                // The placeholder is cleared even when monthHasData is false; in that case no rows
                // are filled.
                monthTextView.setText("");

                if (monthHasData) {
                    int i;

                    for (i = 0; i < 27; i++) {
                        // Rows are found by name, dateTV0 to dateTV26 and kpTV0 to kpTV26, so the
                        // layout must define all 54 ids.
                        TextView dtv = (TextView) v.findViewById(getResources().getIdentifier(String
                                .format("dateTV%d", i), "id", getContext().getPackageName()));
                        TextView ktv = (TextView) v.findViewById(getResources().getIdentifier(String
                                .format("kpTV%d", i), "id", getContext().getPackageName()));

                        // Entries show in reverse, so row 0 takes month[26]. Each entry needs at
                        // least four space-separated fields: the first three are shown in reverse
                        // order and the fourth is the reading. For example, "a b c 5" shows "c b
                        // a" with a red 5.
                        String[] split = month[26 - i].split(" ");
                        dtv.setText(split[2] + " " + split[1] + " " + split[0]);
                        int kpInt = Integer.parseInt(split[3].trim());
                        // Readings below 4 are green, exactly 4 yellow, and 5 or above red.
                        if (kpInt < 4) {
                            ktv.setTextColor(Color.GREEN);
                        }
                        else if (kpInt > 3 & kpInt < 5) {
                            ktv.setTextColor(Color.YELLOW);
                        }
                        else {
                            ktv.setTextColor(Color.RED);
                        }
                        ktv.setText(split[3]);
                    }
                }
            }
        }
        return v;
    }

    public static MonthFragment newInstance(String[] month, Boolean monthHasData) {

        MonthFragment f = new MonthFragment();

        Bundle b = new Bundle();
        b.putStringArray("month", month);
        b.putBoolean("monthHasData", monthHasData);
        f.setArguments(b);

        return f;
    }
}
