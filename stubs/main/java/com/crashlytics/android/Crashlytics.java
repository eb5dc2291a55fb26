// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android:crashlytics, not on
// Maven Central; its reports go to a remote service). Records what the app hands it.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {
    private static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    private static volatile String userEmail;

    public static void log(String message) {
        logs.add(message);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
