/*
 * Renders live space-weather readings that arrive as strings in the arguments bundle built by
 * newInstance: wind speed on a speedometer, proton density and Bz as single-bar charts, and Kp on
 * a gauge. onCreateView picks a layout by device type, parses each value, and scales chart fonts
 * by screen density. Kp is animated only when the arguments say data exists and the failure string
 * is exactly "ok". In that case a short countdown timer holds the gauge at zero and then sets the
 * scaled Kp.
 */
package uk.belbetec.ahuk;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.model.Bar;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;
import com.db.chart.view.animation.Animation;

/**
 * This Fragment contains the Live space weather data.
 * Wind Speed is shown on a speedometer, Proton Density and Bz as bar charts and Kp on a custom gauge.
 */

public class DataFragment extends Fragment {

    View v;
    /**
     * Display density, for example 2.0 on a density-2 screen; only the exact values 2, 3 and 4
     * change chart font sizes below.
     */
    Float screensize;
    private BarChartView pdGauge;
    private BarChartView bzGauge;
    private GaugeView kpGauge;
    private TextView kpFailTextView;
    private TextView pdTextView;
    private TextView bzTextView;
    private SpeedometerGauge windSpeedometer;

    float bzValueF= 0;
    float pdValueF= 0;
    /**
     * Kept as a field because the timer callbacks read it after onCreateView has returned.
     */
    private int Kp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        TelephonyManager manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Devices that report no phone radio get the tablet layout, so both layouts must contain
        // every view id looked up below.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

            v = inflater.inflate(R.layout.fragment_data_tablet, container, false);

        } else {
            v = inflater.inflate(R.layout.fragment_data, container, false);
        }

        /////////////////////////////////////////////////////////////////////
        //Finding Screen Density to scale graphics appropriately across heights
        screensize = getResources().getDisplayMetrics().density;
        Log.i("Screensize", screensize.toString());
        /////////////////////////////////////////////////////////////////////

        /////////////////////////////////////////////////////////////////////
        //WindSpeed
        String wsString = getArguments().getString("ws");
        double wsDouble = Double.parseDouble(wsString);
        // Rounded to whole units for the speedometer, so "412.6" becomes 413.
        int Ws = (int) Math.round(wsDouble);

        windSpeedometer = (SpeedometerGauge) v.findViewById(R.id.windSpeedometer);

        // Add a label converter
        windSpeedometer.setMaxSpeed(9);
        windSpeedometer.setLabelConverter(new SpeedometerGauge.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                // Tick labels are shown as whole numbers.
                return String.valueOf((int) Math.round(progress));
            }
        });

        // configure SpeedometerGauge major ticks
        windSpeedometer.setMaxSpeed(900);
        windSpeedometer.setMajorTickStep(100);
        // 10 minor ticks per major tick
        windSpeedometer.setMinorTicks(10);

        // Add colored ranges
        windSpeedometer.addColoredRange(0, 300, Color.GREEN);
        windSpeedometer.addColoredRange(300, 450, Color.YELLOW);
        windSpeedometer.addColoredRange(450, 900, Color.RED);

        //Set Speed 0 to max Ws for 1000.00ms
        windSpeedometer.setSpeed(Ws, 1000, 300);
        windSpeedometer.setUnitsTextSize(34);
        windSpeedometer.setUnitsText("Windspeed Km/s");

        //////////////////////////////////////////////////////////////////////////////////////////
        //Kp
        String kpString = getArguments().getString("kp");
        String kpFailString = getArguments().getString("kpFail");

        kpFailTextView = (TextView) v.findViewById(R.id.kpFailTextView);

        Boolean hasData = getArguments().getBoolean("hasData");
        // When hasData is false, neither the Kp text nor the gauge is touched, so both keep
        // whatever state the layout gives them.
        if (hasData) {
            if (!"ok".equals(kpFailString)) {
                //Show the failure message only if its fourth word is at most 24
                String[] kpfSplit = kpFailString.split(" ");
                // Requires the failure string to have at least four space-separated words with an
                // integer as the fourth. For "a b c 12" the value 12 is at most 24, so the string
                // itself is shown; a value of 30 would show "No live Kp data" instead.
                int kpfInt = Integer.parseInt(kpfSplit[3].trim());
                if (kpfInt <= 24) {
                    kpFailTextView.setText(kpFailString);
                } else {
                    kpFailTextView.setText("No live Kp data");
                }
            } else { // Kp data exists proceed to load data
                kpFailTextView.setText("");
                double kpDouble = Double.parseDouble(kpString);

                // Kp is held in tenths for the gauge: 4.33 times 10 is 43.3, which rounds to 43.
                Kp = (int) Math.round(kpDouble * 10);

                Log.i("Kp-------------", String.valueOf(Kp));

                kpGauge = (GaugeView) v.findViewById(R.id.gauge_view);
                // kpGauge and Kp are assigned just above because the timer callbacks dereference
                // them, so the timer must not start before those assignments.
                mTimer.start();
            }
        }
        ///////////////////////////////////////////////////////
        //Pd
        pdTextView = (TextView) v.findViewById(R.id.pdTextView);
        pdTextView.setText("Proton Density: " + getArguments().getString("pd") + " p/cc");
        String pdValueFString = getArguments().getString("pd");
        pdValueF = Float.parseFloat(pdValueFString);

        pdGauge = (BarChartView) v.findViewById(R.id.pdGauge);
        pdGauge.reset();

        BarSet pdBarSet = new BarSet();

        Float pdDispVal = pdValueF; //Display Value used to cap height to 20

        // Only the bar height is capped, not its label: a reading of 25.3 draws a bar of height 20
        // labelled "Pd: 25.3".
        if (pdDispVal > 20) {
            pdDispVal = 20f;
        }
        pdBarSet.addBar("Pd: " + pdValueF, pdDispVal);

        Bar pdBar = (Bar) pdBarSet.getEntry(0);

        int pdCol[] = {Color.parseColor("#A1D949"),Color.parseColor("#ff0000")};
        float pdVals[] = {0, 20};
        // The gradient stops span 0 to 20, matching the axis range set further down.
        pdBar.setGradientColor(pdCol, pdVals);
        pdGauge.addData(pdBarSet);
        pdGauge.setRoundCorners(Tools.fromDpToPx(4));

        pdGauge.setXAxis(false)
                .setYAxis(true)
                .setXLabels(AxisController.LabelPosition.NONE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(Color.parseColor("#BFC2C9"))
                .setAxisColor(Color.parseColor("#BFC2C9"));

        //Scaling graphics
        if (screensize.floatValue() == 2.0f) {
            pdGauge.setFontSize(20);
        } else if (screensize.floatValue() == 3.0f) {
            pdGauge.setFontSize(30);
        } else if (screensize.floatValue() == 4.0f) {
             pdGauge.setFontSize(40);
         }

        pdGauge.setAxisBorderValues(0,20,2);
        pdGauge.show(new Animation());
        ////////////////////////////////////////////////////////////////////
        //Bz

        bzTextView = (TextView) v.findViewById(R.id.bzTextView);
        String bzValueFString = getArguments().getString("bz");
        // A missing Bz is treated as zero, which gives the "Neutral" text and the non-negative
        // colours.
        if (bzValueFString == null) {
            bzValueFString = "0";
        }

        bzValueF = Float.parseFloat(bzValueFString);
        if (bzValueF > 0) {
            bzTextView.setText("Bz: " + bzValueFString + " North");
        } else if (bzValueF == 0) {
            bzTextView.setText("Bz: " + bzValueFString + " Neutral");
        } else {
            bzTextView.setText("Bz: " + bzValueFString + " South");
        }
        bzGauge = (BarChartView) v.findViewById(R.id.bzGauge);
        bzGauge.reset();

        BarSet bzBarSet = new BarSet();

        Float bzDispVal = bzValueF; //Display Value used to cap height to 16
        // The bar is clamped to the -16 to 16 axis set below, while the label keeps the real
        // value: -20 draws as -16 but reads "Bz:-20.0".
        if (bzDispVal > 16) {
            bzDispVal = 16f;
        }
            if (bzDispVal < -16) {
            bzDispVal = -16f;
        }

        bzBarSet.addBar("Bz:" + bzValueF, bzDispVal);
        Bar bzBar = (Bar) bzBarSet.getEntry(0);

        int bzCol [];
        //Negative Bz
        if (bzValueF < 0) {
            bzCol = new int[]{Color.parseColor("#A1D949"),Color.parseColor("#FCD229")};
        } else {
            bzCol = new int[]{Color.parseColor("#A1D949"),Color.parseColor("#0335FF")};
        }
        float bzVals[] = {0, 16};

        bzBar.setGradientColor(bzCol, bzVals);
        bzGauge.addData(bzBarSet);
        bzGauge.setRoundCorners(Tools.fromDpToPx(4));

        bzGauge.setXAxis(false)
                .setYAxis(true)
                .setXLabels(AxisController.LabelPosition.NONE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(Color.parseColor("#BFC2C9"))
                .setAxisColor(Color.parseColor("#BFC2C9"));

        //Scaling graphics
        if (screensize.floatValue() == 2.0f) {
            bzGauge.setFontSize(20);
        } else if (screensize.floatValue() == 3.0f) {
            bzGauge.setFontSize(30);
        } else if (screensize.floatValue() == 4.0f) {
            bzGauge.setFontSize(40);
        }

        bzGauge.setAxisBorderValues(-16,16,2);
        bzGauge.show(new Animation());
        ///////////////////////////////////////////////////////////////////

        return v;
    }

    /**
     * Runs for one second with a tick every half second. Each tick resets the gauge to zero, and
     * onFinish sets the target to Kp, so the gauge moves up from zero. As a field initializer, it
     * gives each fragment instance its own timer.
     */
    private CountDownTimer mTimer = new CountDownTimer( 1000, 500 ) {

        @Override
        public void onTick(long millisUntilFinished) {
            kpGauge.setTargetValue(0);
        }

        @Override
        public void onFinish() {
            kpGauge.setTargetValue(Kp);
        }

    };

    /**
     * Stores every reading in the arguments bundle under the keys that onCreateView reads. ws and
     * pd must be parseable numbers, because onCreateView parses them directly, whereas a null bz
     * is replaced by zero.
     */
    public static DataFragment newInstance(String date, String time, String bz,String ws, String pd, String kp,String kpFail, Boolean hasData) {
        DataFragment f = new DataFragment();
        Bundle b = new Bundle();
        b.putString("date",date);
        b.putString("time",time);//Unused
        b.putString("bz", bz);
        b.putString("ws", ws);
        b.putString("pd", pd);
        b.putString("kp", kp);
        b.putString("kpFail", kpFail);
        b.putBoolean("hasData", hasData);
        f.setArguments(b);

        return f;
    }
}
