/*
 * Displays a bitmap passed in through the arguments bundle as a Parcelable. newInstance stores it
 * under ovalBitmap and onCreateView hands it to the TouchImageView with id img.
 */
package uk.belbetec.ahuk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;

public class OvalFragment extends Fragment{

    private DecimalFormat df;
    private TouchImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_oval, container, false);

        // The key must match the one newInstance uses; the bitmap arrives inside the Bundle rather
        // than being loaded here.
        Bitmap ovalImage = getArguments().getParcelable("ovalBitmap");
        df = new DecimalFormat("#.##");
        image = (TouchImageView) v.findViewById(R.id.img);
        image.setImageBitmap(ovalImage);

        return v;
    }


    public static OvalFragment newInstance(Bitmap image) {

        OvalFragment f = new OvalFragment();
        Bundle b = new Bundle();
        b.putParcelable("ovalBitmap", image);
        f.setArguments(b);

        return f;
    }
}
