/*
 * Checks manifest entries, resources and assets the way the app's code uses them, under
 * Robolectric with a plain Application. Each test reads one kind of resource through the normal
 * Android API and compares it with literal expected values. Renaming a string, path, drawable kind
 * or asset therefore means changing the matching expectation here.
 */
package com.obtenor.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest, resources and assets as the app's code reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileProviderServesExternalStorageUnderTheStringAuthority() {
        // as ViewUtils.getOpenFileIntent / getShareSheetIntent build the content URI
        String authority = context.getString(R.string.file_provider_authority);
        File exported = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        // The external storage root is expected to be published under the path name "external",
        // with the rest of the file path appended unchanged.
        assertEquals("content://" + authority + "/external/Movies/clip.mp4",
                FileProvider.getUriForFile(context, authority, exported).toString());
    }

    @Test
    public void launcherAndUsbReceiverAreDeclared() throws Exception {
        PackageManager pm = context.getPackageManager();
        // Resolves the manifest's launcher entry, which must be the splash screen activity.
        Intent launcher = pm.getLaunchIntentForPackage(context.getPackageName());
        assertEquals("com.obtenor.selene.ui.splash.SplashScreenActivity", launcher.getComponent().getClassName());
        ActivityInfo usb = pm.getActivityInfo(new ComponentName(context,
                "com.obtenor.androidcommons.receiver.UsbReceiverActivity"), PackageManager.GET_META_DATA);
        // getInt returns 0 when the key is absent, so a non-zero value shows the USB attach
        // meta-data entry is declared.
        assertTrue(usb.metaData.getInt("android.hardware.usb.action.USB_DEVICE_ATTACHED") != 0);
    }

    @Test
    public void formatStringsTakeTheArgumentsTheirCallersPass() {
        // Each call passes the argument types its caller uses. Floats are shown with one decimal
        // place here.
        assertEquals("1.5 GB of 64.0 GB used", context.getString(R.string.storage_detail, 1.5f, 64f));
        assertEquals("2.5 GB", context.getString(R.string.gigabytes, 2.5));
        // A long argument must fit the integer format of this string.
        assertEquals("12 MB", context.getString(R.string.megabytes, 12L));
        assertEquals("Updating 40%", context.getString(R.string.updating, 40));
        assertEquals("80%", context.getString(R.string.charge_percent, 80));
        assertEquals("3 seconds", context.getString(R.string.photo_timer_text, 3));
        assertEquals("On camera (3)", context.getString(R.string.on_rylo_number, 3));
    }

    @Test
    public void drawablesHaveTheKindsTheCodeCasts() {
        // RyloRemoteDialog starts it as a frame animation; TimelineKeyframeSection decodes a bitmap
        assertTrue(context.getDrawable(R.drawable.oledicon_batterycharging) instanceof AnimationDrawable);
        // decodeResource returns null when the resource is not a bitmap, for example a vector or
        // XML drawable.
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.range_pattern));
    }

    @Test
    public void clipsOpenAsUncompressedAssetsAndFirmwareZipHoldsTheImage() throws Exception {
        for (String clip : new String[] {"nux_stabilize.mp4", "nux_look.mp4", "nux_direct.mp4",
                "rylo_360_sample.mp4", "rylo_360_58_sample.mp4", "rylo_180_sample.mp4"}) {
            // openFd works only on assets stored uncompressed, so a compressed clip would throw
            // here instead of returning a length.
            assertTrue(clip, context.getAssets().openFd(clip).getLength() > 0);
        }
        try (ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(R.raw.fw_update))) {
            ZipEntry entry = zip.getNextEntry();
            // The image must be the first entry in the archive. An empty archive makes
            // getNextEntry return null and fails the test here.
            assertEquals("FWUpdate.bin", entry.getName());
        }
    }
}
