/*
 * When the class loads, sets up logcat logging and loads the native library hdlc. On creation, it
 * builds the dependency component. It also registers a broadcast receiver for USB permission, USB
 * detach and Bluetooth state changes. Callbacks for that receiver run on a dedicated HandlerThread
 * instead of the main thread. getComponent hands the component to the rest of the app, and
 * low-memory events are reposted through NotificationCenter under OnLowMemoryNotificationName.
 */
package com.obtenor.androidcommons;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtenor.androidcommons.receiver.UsbReceiver;
import com.obtenor.androidcommons.util.LogcatAppender;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.NotificationCenter;

public class MagentaApplication extends Application {
    public static final String OnLowMemoryNotificationName = "OnLowMemoryNotificationName";

    private static final Logger logger = new Logger(MagentaApplication.class);

    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Null until onCreate runs, so getComponent called earlier returns null.
     */
    protected MagentaComponent component;

    // Initializers run first.
    static {
        // The appender is added before the library load so that the log line after it reaches
        // logcat.
        MagentaApplication.initLogger();

        System.loadLibrary("hdlc");
        logger.i("loaded hdlc library");
    }

    private static void initLogger() {
        Logger.addLogAppender(new LogcatAppender());
        logger.v("init logger complete");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        component = DaggerMagentaComponent.builder()
                .magentaModule(new MagentaModule(this))
                .build();

        // USB permission and detach events, Bluetooth on and off
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.obtenor.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        handlerThread = new HandlerThread("USBReceiver");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        registerReceiver(new UsbReceiver(), filter, null, handler);
    }

    public MagentaComponent getComponent() {
        return component;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        NotificationCenter.defaultCenter.postNotification(OnLowMemoryNotificationName, this);

    }

}
