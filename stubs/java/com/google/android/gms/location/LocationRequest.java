// Stand-in for Google Play services' LocationRequest: the wanted location updates (only passed along here).
package com.google.android.gms.location;

public class LocationRequest {
}
