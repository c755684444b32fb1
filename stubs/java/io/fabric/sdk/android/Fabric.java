// Stand-in for Fabric: no crash-report service is reached here, so the kits are only accepted.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
