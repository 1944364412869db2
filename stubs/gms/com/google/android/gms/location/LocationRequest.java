// Stand-in for Google Play services' LocationRequest (a host program on the phone that cannot run
// here): the interval and minimum distance that FusedLocationProviderClient passes on.
package com.google.android.gms.location;

public final class LocationRequest {

    final long intervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public static final class Builder {

        private final long intervalMillis;
        private float minUpdateDistanceMeters;

        /** Fixes come from the GPS provider whatever the priority. */
        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        /** The GPS provider takes the request's interval alone. */
        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
