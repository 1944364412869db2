// Stand-in for Google Play services' Priority constants (a host program on the phone that cannot run
// here).
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
