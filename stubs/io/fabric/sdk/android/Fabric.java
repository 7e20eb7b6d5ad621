// Stand-in for Fabric: starting the kits only logs that crash reporting started; nothing is
// installed and nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(kit.getClass().getSimpleName());
        }
        Log.i(TAG, "Crash reporting started for " + context.getPackageName() + " (stand-in, nothing is reported): " + names);
    }
}
