// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android, not on Maven Central), which
// starts the crash-reporting kits. Records the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile List<Object> kits = Collections.emptyList();

    public static void with(Context context, Object... kits) {
        Fabric.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }
}
