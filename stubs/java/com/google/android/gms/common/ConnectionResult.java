// Stand-in for Google Play services' ConnectionResult: the result codes of a connection or availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
