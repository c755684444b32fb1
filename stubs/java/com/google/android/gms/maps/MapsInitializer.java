// Stand-in for Google Maps' MapsInitializer: nothing needs loading for the plain map.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
