/*
 * Fills a three-day forecast table from an array of text lines. newInstance stores the array and a
 * flag; onCreateView reads them back. When data is present, entry 8 is split into three column
 * headings and entries 0 to 7 into eight rows, each with a time range and three readings colored
 * by size. Both splits use the same word-token pattern, so the order of tokens in each line
 * decides which cell each value lands in.
 */
package uk.belbetec.ahuk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreeDayFragment extends Fragment {

    /**
     * Eleven slots by default; only indices 0 to 8 are read below.
     */
    String[] threeDay = new String [11];
    Boolean threeDayHasData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_three_day, container, false);

        // A first entry of null or "0", or a false threeDayHasData, leaves the layout's
        // placeholder texts in place.
        if (getArguments().getStringArray("threeDay")[0] != null) {
            if (!getArguments().getStringArray("threeDay")[0].equals("0")) {

                threeDay = getArguments().getStringArray("threeDay");
                threeDayHasData = getArguments().getBoolean("threeDayHasData");

                if (threeDayHasData) {
                    TextView threeDayTextView = (TextView) v.findViewById(R.id.threeDayTextView);
                    threeDayTextView.setText("");

                    TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
                    titleTextView.setText("SWPC Kp forecast");

                    TextView timeRangeTV = (TextView) v.findViewById(R.id.timeRangeTV);
                    timeRangeTV.setText("Time Range");

                    TextView date1TV = (TextView) v.findViewById(R.id.date1TV);
                    TextView date2TV = (TextView) v.findViewById(R.id.date2TV);
                    TextView date3TV = (TextView) v.findViewById(R.id.date3TV);

                    //Split title string into separate values
                    String title = threeDay[8].trim();

                    // The pattern matches runs of letters, digits and underscores, so spaces and
                    // punctuation only separate tokens.
                    Pattern pattern = Pattern.compile("\\w+");
                    Matcher matcher = pattern.matcher(title);

                    int i = 0;
                    // The title must give exactly six tokens, read as three pairs for the date
                    // headings. More than six overrun this array; fewer make a heading show null.
                    String[] splitTitle = new String[6];
                    while (matcher.find())
                    {
                        splitTitle[i] = matcher.group();
                        // Each token is logged under a tag ending in its index.
                        Log.i("splitTitle" + i, splitTitle[i]);
                        i++;
                    }

                    date1TV.setText(splitTitle[0] + " " + splitTitle[1]);
                    date2TV.setText(splitTitle[2] + " " + splitTitle[3]);
                    date3TV.setText(splitTitle[4] + " " + splitTitle[5]);


                    // Eight rows filled in reverse: row 0 takes threeDay[7] and row 7 takes
                    // threeDay[0].
                    for (int x = 0; x < 8; x++) {
                        // Views are found by generated names: row 2 uses tr2, fc21, fc22 and fc23,
                        // so the layout must define all 32 ids.
                        TextView tr = (TextView) v.findViewById(getResources().getIdentifier(String
                                .format("tr%d", x), "id", getContext().getPackageName()));
                        TextView fc1 = (TextView) v.findViewById(getResources().getIdentifier(String
                                .format("fc%d1", x), "id", getContext().getPackageName()));
                        TextView fc2 = (TextView) v.findViewById(getResources().getIdentifier(String
                                .format("fc%d2", x), "id", getContext().getPackageName()));
                        TextView fc3 = (TextView) v.findViewById(getResources().getIdentifier(String
                                .format("fc%d3", x), "id", getContext().getPackageName()));


                        //Split threeDay string into separate values
                        String fcData = threeDay[7-x].trim();

                        Pattern fcpattern = Pattern.compile("\\w+");
                        Matcher fcmatcher = fcpattern.matcher(fcData);

                        int b = 0;
                        // Each row line must give five tokens: two for the time range and three
                        // whole-number readings for parseInt. For example, "00-03UT 3 4 5" splits
                        // into 00, 03UT, 3, 4 and 5, showing 00-03UT with a green 3, a yellow 4
                        // and a red 5.
                        String[] splitFcData = new String[5];
                        while (fcmatcher.find())
                        {
                            splitFcData[b] = fcmatcher.group();
                            Log.i("splitData" + b, splitFcData[b]);
                            b++;
                        }


                        tr.setText(splitFcData[0] + "-" + splitFcData[1]);

                        // Below 4 is green, exactly 4 yellow, and 5 or above red; the same rule
                        // colors all three columns.
                        int fc1Int = Integer.parseInt(splitFcData[2]);
                        if (fc1Int < 4) {
                            fc1.setTextColor(Color.GREEN);
                        }
                        else if (fc1Int > 3 & fc1Int < 5) {
                            fc1.setTextColor(Color.YELLOW);
                        }
                        else {
                            fc1.setTextColor(Color.RED);
                        }
                        fc1.setText(splitFcData[2]);

                        int fc2Int = Integer.parseInt(splitFcData[3]);
                        if (fc2Int < 4) {
                            fc2.setTextColor(Color.GREEN);
                        }
                        else if (fc2Int > 3 & fc2Int < 5) {
                            fc2.setTextColor(Color.YELLOW);
                        }
                        else {
                            fc2.setTextColor(Color.RED);
                        }
                        fc2.setText(splitFcData[3]);

                        int fc3Int = Integer.parseInt(splitFcData[4]);
                        if (fc3Int < 4) {
                            fc3.setTextColor(Color.GREEN);
                        }
                        else if (fc3Int > 3 & fc3Int < 5) {
                            fc3.setTextColor(Color.YELLOW);
                        }
                        else {
                            fc3.setTextColor(Color.RED);
                        }
                        fc3.setText(splitFcData[4]);
                    }
                }
            }
        }
        return v;
    }

    public static ThreeDayFragment newInstance(String[] threeDay, Boolean threeDayHasData) {
        ThreeDayFragment f = new ThreeDayFragment();

        Bundle b = new Bundle();
        b.putStringArray("threeDay", threeDay);
        b.putBoolean("threeDayHasData", threeDayHasData);
        f.setArguments(b);

        return f;
    }
}
