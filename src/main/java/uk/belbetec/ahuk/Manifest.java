/*
 * Declares the app's messaging permission name as a string constant.
 */
package uk.belbetec.ahuk;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "uk.belbetec.ahuk.permission.C2D_MESSAGE";
    }
}
