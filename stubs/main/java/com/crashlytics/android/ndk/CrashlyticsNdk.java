// Stand-in for the Crashlytics NDK kit (com.crashlytics.sdk.android:crashlytics-ndk, not on Maven
// Central): native crash capture, which has nothing to capture on the host.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
