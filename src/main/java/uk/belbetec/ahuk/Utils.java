/*
 * Holds two static helpers: one shows a short, centered toast with a custom image-and-text layout,
 * and the other tests whether a string parses as an int.
 */
package uk.belbetec.ahuk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Utils
{
    /**
     * context must be an Activity, since it is cast to one for its inflater and for the
     * custom_toast root view; image is a drawable resource id passed to setImageResource.
     */
    public static void customToast(Context context, int image, String message)
    {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) ((Activity)context).findViewById(R.id.toast_layout_root));

        ImageView selectedImage = (ImageView) layout.findViewById(R.id.toastImage);
        selectedImage.setImageResource(image);
        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText(message);

        Toast t = new Toast(context);
        t.setDuration(Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.setView(layout);
        t.show();
    }

    /**
     * @param s The string to test.
     * @return whether a string is an integer or not.
     */
    public static boolean isInteger(String s)
    {
        // Any string that parseInt rejects gives false, including null, decimals and numbers
        // outside int range: "-42" is true, while "2147483648" and "4.0" are false.
        boolean isValidInteger = false;
        try
        {
            Integer.parseInt(s);
            isValidInteger = true;
        }
        catch (final NumberFormatException | NullPointerException ignored) {}
        return isValidInteger;
    }
}
