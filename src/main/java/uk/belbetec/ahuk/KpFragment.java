/*
 * Charts eight readings per day for seven days from seven argument strings. newInstance stores the
 * strings in the arguments bundle. onCreateView parses them into the shared sevenDayLabels and
 * sevenDayValues arrays and wires three buttons. Each button calls buildGraph with a different
 * start column, so every redraw reads the same arrays. buildGraph needs those arrays filled first,
 * and the closing performClick makes the first draw after parsing.
 */
package uk.belbetec.ahuk;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.model.Bar;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class KpFragment extends Fragment {

    private BarChartView mChart;
    /**
     * Column labels: index 0 comes from day7 and index 6 from day1.
     */
    String[] sevenDayLabels;
    /**
     * Nine rows of seven columns, in the same column order as sevenDayLabels: rows 0 to 7 hold the
     * eight parsed readings per day and row 8 stays all zeros.
     */
    float[] [] sevenDayValues;
    View v;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TelephonyManager manager = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Devices with no phone radio get the tablet layout; both layouts must supply every view
        // id looked up below.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            v = inflater.inflate(R.layout.fragment_kp_tablet, container, false);
        }
        else {
            v = inflater.inflate(R.layout.fragment_kp, container, false);
        }

        mChart = (BarChartView) v.findViewById(R.id.chart3);

        final Button sevenDay = (Button) v.findViewById(R.id.btn7day);
        final Button fiveDay = (Button) v.findViewById(R.id.btn5day);
        final Button threeDay = (Button) v.findViewById(R.id.btn3day);

        Map<String, String> day = new HashMap<>();
        int q;
        for (q = 7; q > 0; q--) {
            day.put("day" + q, getArguments().getString("day" + q));
        }
        // A day1 string of "0" marks no data: the placeholder text stays, nothing is parsed and
        // the buttons get no listeners.
        if (!day.get("day1").equals("0")) {
            TextView ndaTextView = (TextView) v.findViewById(R.id.ndaTextView);
            ndaTextView.setText("");
            // The first five characters of each string become its column label.
            sevenDayLabels = new String[]{day.get("day7").substring(0, 5), day.get("day6").substring(0, 5),
                    day.get("day5").substring(0, 5), day.get("day4").substring(0, 5), day.get("day3").substring(0, 5),
                    day.get("day2").substring(0, 5), day.get("day1").substring(0, 5)};
            for (q = 7; q > 0; q--) {
                // Strips that label from the front of the string; replaceFirst treats it as a
                // regular expression pattern.
                day.put("day" + q, day.get("day" + q).replaceFirst(day.get("day" + q).substring(0, 5), ""));
            }
            for (q = 7; q > 0; q--) {
                // A leading space pads a first reading that is not negative, so each reading spans
                // exactly two characters: "2 3 4 5 4 3 2 1" becomes " 2 3 4 5 4 3 2 1", read as "
                // 2", " 3" and so on, while "-1 3 ..." already gives "-1", " 3".
                if (!day.get("day" + q).substring(0, 1).equals("-")) {
                    day.put("day" + q, " " + day.get("day" + q));
                }
            }

            int x, i, j;
            Float val;

            sevenDayValues = new float[9][7];

            for (x = 7; x > 0; x--) {
                i = 0;
                // Eight two-character slices at offsets 0, 2, … 14, so each stripped string needs
                // at least 16 characters; Float.valueOf ignores the padding space.
                for (j = 0; j <= 14; j += 2) {
                    val = Float.valueOf(day.get("day" + x).substring(j, j + 2));
                    // A reading of -1 is charted as 0.
                    if (val == -1) {
                        val = 0f;
                    }
                    // 7 - x puts day7 in column 0 and day1 in column 6, matching the labels.
                    sevenDayValues[i][7 - x] = val;
                    i++;
                }
            }
            // Row 8 is never parsed, so it adds a ninth, zero-valued set to every chart.
            for (i = 0; i < 7; i++) {
                sevenDayValues[8][i] = 0;
            }
            mChart.reset();

            sevenDay.setOnClickListener(new View.OnClickListener() {

                // sel is the first column shown; 0 shows all seven days.
                int sel = 0;

                @Override
                public void onClick(View v) {
                    // The chosen button turns yellow and the other two white before the chart is
                    // redrawn.
                    sevenDay.setTextColor(Color.YELLOW);
                    fiveDay.setTextColor(Color.WHITE);
                    threeDay.setTextColor(Color.WHITE);
                    buildGraph(sel);
                }
            });
            fiveDay.setOnClickListener(new View.OnClickListener() {

                // Starting at column 2 shows the last five days.
                int sel = 2;

                @Override
                public void onClick(View v) {
                    sevenDay.setTextColor(Color.WHITE);
                    fiveDay.setTextColor(Color.YELLOW);
                    threeDay.setTextColor(Color.WHITE);
                    buildGraph(sel);
                }
            });
            threeDay.setOnClickListener(new View.OnClickListener() {

                // Starting at column 4 shows the last three days.
                int sel = 4;

                @Override
                public void onClick(View v) {
                    sevenDay.setTextColor(Color.WHITE);
                    fiveDay.setTextColor(Color.WHITE);
                    threeDay.setTextColor(Color.YELLOW);
                    buildGraph(sel);
                }
            });
            // Draws the three-day range as the first chart and highlights its button.
            threeDay.performClick();
        }
        return v;
    }

    /**
     * Rebuilds the chart from column sel onward: for each of the nine rows it slices labels and
     * values from sel to column 6 (sel 4 gives three columns) and adds one bar set. The axis runs
     * from 0 to 9 in steps of 1.
     */
    public void buildGraph(int sel) {

        int j, i;
        mChart.reset();

        for (j = 0; j < 9; j++) {
            float[] tempFloat = Arrays.copyOfRange(sevenDayValues[j], sel, sevenDayValues[j].length);
            BarSet barSet = new BarSet(Arrays.copyOfRange(sevenDayLabels, sel, sevenDayLabels.length), tempFloat);
            barSet.setColor(Color.parseColor("#fc2a53"));
            for (i = 0; i < tempFloat.length; i++) {
                Bar bar = (Bar) barSet.getEntry(i);
                // Readings of 3 or less get one color, exactly 4 another, and anything above 4
                // keeps the set's base color.
                if (bar.getValue() <= 3) {
                    bar.setColor(Color.parseColor("#A1D949"));
                }
                else if (bar.getValue() == 4) {
                    bar.setColor(Color.parseColor("#FCD229"));
                }
            }
            mChart.addData(barSet);
        }
        mChart.setBarSpacing(Tools.fromDpToPx(5));
        mChart.setRoundCorners(Tools.fromDpToPx(2));

        mChart.setXAxis(true)
                .setYAxis(true)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(Color.parseColor("#ffffff"))
                .setAxisColor(Color.parseColor("#ffffff"));

        mChart.setAxisBorderValues(0, 9, 1);
        mChart.show();
    }

    /**
     * Stores the seven day strings under keys day1 to day7, which onCreateView reads back; day1
     * ends up in the last chart column.
     */
    public static KpFragment newInstance(String day1, String day2, String day3, String day4,
                                         String day5, String day6, String day7) {
        KpFragment f = new KpFragment();

        Bundle b = new Bundle();
        b.putString("day1", day1);
        b.putString("day2", day2);
        b.putString("day3", day3);
        b.putString("day4", day4);
        b.putString("day5", day5);
        b.putString("day6", day6);
        b.putString("day7", day7);
        f.setArguments(b);

        return f;
    }
}
