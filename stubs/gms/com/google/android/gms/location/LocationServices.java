// Stand-in for Google Play services' LocationServices (a host program on the phone that cannot run
// here): hands out the stand-in FusedLocationProviderClient, which reads the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
