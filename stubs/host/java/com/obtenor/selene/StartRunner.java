// Stand-in for the phone and its user: the start command. Robolectric creates the Application from
// the manifest; this launches the launcher activity, follows the activities the app starts, acts
// where a user would (swipes the onboarding cards, types an email, grants what the permission
// screen asks for, as the system dialog would) and saves a PNG of each screen under target/start/.
// Run: mvn -B -o test -Dtest=StartRunner [-Dselene.library=<folder with clips>] [-Dselene.clips=<n>]
package com.obtenor.selene;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.obtenor.selene.engine.CameraClips;
import com.obtenor.selene.util.RyloDirectoryUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartRunner {
    /** Options: system property → what it sets up before the launcher starts. Stand-ins add theirs here. */
    static final Map<String, Consumer<String>> OPTIONS = new LinkedHashMap<>();

    static {
        OPTIONS.put("selene.library", StartRunner::useLibrary);
        OPTIONS.put("selene.clips", StartRunner::recordClips);
        OPTIONS.put("selene.camera", folder -> com.obtenor.selene.stubs.camera.StandInCamera.attach(RuntimeEnvironment.getApplication(), new File(folder)));
    }

    private static final File OUT = new File("target/start");
    /** The phone's display: a frame each 16 ms of the clock. */
    public static void display() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }
    private static final String EMAIL = "user@example.com";
    private int shots;

    /** RyloDirectoryUtils' library is <external storage>/Selene/Library: make that the given folder. */
    static void useLibrary(String folder) {
        try {
            Path storage = Files.createTempDirectory("storage");
            Path link = Files.createDirectories(storage.resolve("Selene")).resolve("Library");
            Files.createSymbolicLink(link, Paths.get(folder).toAbsolutePath());
            ShadowEnvironment.setExternalStorageDirectory(storage);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in camera clips put into the library first, for a run with no clips at hand. */
    static void recordClips(String count) {
        try {
            for (int i = 0; i < Integer.parseInt(count); i++) {
                CameraClips.record(new File(RyloDirectoryUtils.Companion.getRawSavedLibraryLocation()), UUID.randomUUID());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        OPTIONS.forEach((name, option) -> {
            if (System.getProperty(name) != null) {
                option.accept(System.getProperty(name));
            }
        });
        OUT.mkdirs();
        display();
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            Activity activity = controller.get();
            settle(500);
            shoot(activity, "");
            act(activity);
            next = startedBy(activity);
            if (next == null) {
                System.out.println("StartRunner: stopped at " + activity.getClass().getSimpleName()
                        + "; screens in " + OUT.getAbsolutePath());
            }
        }
    }

    /** What a user does on each screen. */
    private void act(Activity activity) throws Exception {
        switch (activity.getClass().getSimpleName()) {
            case "NuxActivity":
                onboard((FragmentActivity) activity);
                break;
            case "PermissionActivity":
                ShadowActivity screen = shadowOf(activity);
                for (ShadowActivity.PermissionsRequest asked, answered = null; !activity.isFinishing()
                        && (asked = screen.getLastRequestedPermission()) != null && asked != answered; answered = asked) {
                    answerPermissions(activity, true);
                    settle(100);
                }
                break;
            case "MainActivity":
                settle(3000);
                shoot(activity, "library");
                break;
            default:
                break;
        }
    }

    /** The system permission dialog's answer to the activity's last request, delivered as the system does. */
    public static String[] answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, data));
        return asked.requestedPermissions;
    }

    /** Each card: its own gesture where it asks for one, then a swipe up; the last card takes an email. */
    private void onboard(FragmentActivity activity) throws Exception {
        for (int card = 0; card < 6 && !activity.isFinishing(); card++) {
            Fragment top = topCard(activity);
            View view = top.getView();
            composite(view);
            settle(3000);
            shoot(activity, top.getClass().getSimpleName());
            switch (top.getClass().getSimpleName()) {
                case "NuxStabilizeFragment":
                    view.findViewById(R.id.nux_stabilize_button).performClick();
                    break;
                case "NuxLookFragment":
                    view.findViewById(R.id.nux_look_button).performClick();
                    break;
                case "NuxDirectFragment":
                    longPress(activity, view.findViewById(R.id.direct_video));
                    break;
                case "NuxAccountFragment":
                    EditText email = view.findViewById(R.id.email_input);
                    for (char c : EMAIL.toCharArray()) {
                        email.append(String.valueOf(c));
                    }
                    settle(100);
                    shoot(activity, "email");
                    email.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    settle(100);
                    return;
                default:
                    break;
            }
            settle(1000);
            swipeUp(activity);
            settle(1500);
        }
    }

    /** The phone's compositor: each TextureView shown gets its SurfaceTexture, as on first draw. */
    public static void composite(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                composite(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    public static Fragment topCard(FragmentActivity activity) {
        List<Fragment> cards = activity.getSupportFragmentManager().getFragments();
        Fragment top = null;
        for (Fragment f : cards) {
            if (f.isVisible()) {
                top = f;
            }
        }
        return top;
    }

    public static void swipeUp(Activity activity) {
        View root = activity.getWindow().getDecorView();
        float x = root.getWidth() / 2f;
        float from = root.getHeight() * 0.8f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, from);
        for (int i = 1; i <= 10; i++) {
            touch(activity, down, MotionEvent.ACTION_MOVE, x, from - i * root.getHeight() * 0.05f);
            settle(10);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, from - root.getHeight() * 0.5f);
    }

    public static void longPress(Activity activity, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        settle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the main looper and the app's worker threads run for the given time. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The next activity the app started (the system's permission dialog aside). */
    public static Intent startedBy(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null
                || (next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    private void shoot(Activity activity, String part) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String name = String.format("%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), part.isEmpty() ? "" : "-" + part);
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
