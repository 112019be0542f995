/*
 * Runs a guide screen in which four buttons switch a shared title, image and body text between the
 * Kp, Bz, proton density and wind speed topics. The selected button is drawn yellow and the other
 * three white, with Kp highlighted at start. Each click handler resets all four colours itself.
 * Adding a topic therefore means adding a button and a handler, and adding its colour reset to
 * every existing handler.
 */
package uk.belbetec.ahuk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fragment for guide section
 */

public class GuideFragment extends Fragment {
    /**
     * The buttons are held as fields because every click handler recolours all four, not just its
     * own.
     */
    Button kpGuide;
    Button wsGuide;
    Button bzGuide;
    Button pdGuide;
    TextView textView;
    TextView titleTextView;
    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guide, container, false);
        kpGuide = (Button) v.findViewById(R.id.kpButton);
        bzGuide = (Button) v.findViewById(R.id.bzButton);
        pdGuide = (Button) v.findViewById(R.id.pdButton);
        wsGuide = (Button) v.findViewById(R.id.wsButton);

        // Only the highlight is set at start; this class sets no image, title or body text until a
        // button is clicked.
        kpGuide.setTextColor(Color.YELLOW);

        textView = (TextView) v.findViewById(R.id.boobsTextView);
        titleTextView = (TextView) v.findViewById(R.id.boobsTitleTextView);

        imageView = (ImageView) v.findViewById(R.id.boobsImageView);

        kpGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler makes its own button the only yellow one, then swaps in that
                // topic's drawable, title and string resource in the same order.
                System.gc();
                kpGuide.setTextColor(Color.YELLOW);
                bzGuide.setTextColor(Color.WHITE);
                pdGuide.setTextColor(Color.WHITE);
                wsGuide.setTextColor(Color.WHITE);
                imageView.setImageResource(R.drawable.kphelp);
                titleTextView.setText("Kp");
                // The body text comes from a string resource rather than a literal, unlike the
                // title set on the line above.
                textView.setText(getString(R.string.kpGuideText));
            }
        });

        bzGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();
                kpGuide.setTextColor(Color.WHITE);
                bzGuide.setTextColor(Color.YELLOW);
                pdGuide.setTextColor(Color.WHITE);
                wsGuide.setTextColor(Color.WHITE);
                imageView.setImageResource(R.drawable.bzhelp);
                titleTextView.setText("Bz");
                textView.setText(getString(R.string.bzGuideText));
            }
        });
        pdGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();
                kpGuide.setTextColor(Color.WHITE);
                bzGuide.setTextColor(Color.WHITE);
                pdGuide.setTextColor(Color.YELLOW);
                wsGuide.setTextColor(Color.WHITE);
                imageView.setImageResource(R.drawable.pdhelp);
                titleTextView.setText("Proton Density");
                textView.setText(getString(R.string.pdGuideText));
            }
        });
        wsGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();
                kpGuide.setTextColor(Color.WHITE);
                bzGuide.setTextColor(Color.WHITE);
                pdGuide.setTextColor(Color.WHITE);
                wsGuide.setTextColor(Color.YELLOW);
                imageView.setImageResource(R.drawable.wshelp);
                titleTextView.setText("Windspeed");
                textView.setText(getString(R.string.wsGuideText));
            }
        });

        return v;
    }

    public static GuideFragment newInstance(String text) {
        GuideFragment f = new GuideFragment();
        Bundle b = new Bundle();
        b.putString("boobsText", text);
        f.setArguments(b);

        return f;
    }
}
