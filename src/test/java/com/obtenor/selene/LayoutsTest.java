/*
 * Inflates the app's layout resources in a themed context and compares their view trees. ids walks
 * an inflated tree depth first and records the class of the first view found for each id.
 * assertHolds then requires every id in an inner layout to appear in the outer one with the same
 * view class. The layout list is read from src/main/res/layout relative to the working directory,
 * so that test needs the module root as its working directory.
 */
package com.obtenor.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layouts inflate, and each layout the code sets holds the ids its synthetic layout declares. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {
    /**
     * Wrapped in AppTheme so theme attributes the layouts refer to resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Inflated into a parent, as the code does with the merge layouts (and ignored by the others). */
    private ViewGroup inflate(String name, ViewGroup parent) {
        // getIdentifier returns 0 when no layout has that name, which the assertion turns into a
        // failure naming it.
        int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
        assertTrue(name, id != 0);
        // Attaching to the parent lets merge layouts inflate at all. The inflated views then sit
        // under the parent that is returned.
        LayoutInflater.from(context).inflate(id, parent, true);
        return parent;
    }

    private static void collectIds(View view, Map<Integer, Class<?>> out) {
        if (view.getId() != View.NO_ID) {
            // putIfAbsent keeps the first view found in depth-first order when an id occurs more
            // than once.
            out.putIfAbsent(view.getId(), view.getClass());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIds(group.getChildAt(i), out);
            }
        }
    }

    private Map<Integer, Class<?>> ids(String name) {
        Map<Integer, Class<?>> out = new HashMap<>();
        collectIds(inflate(name, new RelativeLayout(context)), out);
        return out;
    }

    private void assertHolds(String outer, String inner) {
        Map<Integer, Class<?>> outerIds = ids(outer);
        for (Map.Entry<Integer, Class<?>> e : ids(inner).entrySet()) {
            String id = context.getResources().getResourceEntryName(e.getKey());
            // A missing id gives null from outerIds, and a different view class fails too. The
            // message names the outer layout and the id's resource name.
            assertEquals(outer + " / " + id, e.getValue(), outerIds.get(e.getKey()));
        }
    }

    private static void assertSwitchersCanSwitch(View view) {
        if (view instanceof TextSwitcher) {
            ((TextSwitcher) view).setText("x");
            assertEquals("x", ((TextView) ((TextSwitcher) view).getCurrentView()).getText().toString());
        }
        if (view instanceof ImageSwitcher) {
            ((ImageSwitcher) view).setImageResource(R.drawable.wiggle);
        }
        if (view instanceof ViewSwitcher) {
            // TextSwitcher and ImageSwitcher are also ViewSwitchers, so this two-child check
            // applies to them as well.
            assertEquals(2, ((ViewSwitcher) view).getChildCount());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertSwitchersCanSwitch(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void everyLayoutInflatesAndItsSwitchersSwitch() {
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        // Pins the number of layout files, so adding or removing one means updating this count.
        assertEquals(47, files.length);
        for (String file : files) {
            ViewGroup parent = inflate(file.replace(".xml", ""), new LinearLayout(context));
            // Every layout must add at least one view, except these two files.
            assertTrue(file, parent.getChildCount() > 0 || file.equals("empty.xml") || file.equals("activity_black.xml"));
            assertSwitchersCanSwitch(parent);
        }
    }

    @Test
    public void layoutsSetByTheCodeHoldTheIdsOfTheirSyntheticLayouts() {
        assertHolds("activity_editor_photo", "activity_editor");
        assertHolds("activity_editor_video", "activity_editor");
        assertHolds("activity_editor_video", "video_editor_activity");
        assertHolds("list_item_thumbnail", "library_thumbnail_cell");
        assertHolds("fragment_library_saved", "fragment_library");
        assertHolds("fragment_library_onrylo", "fragment_library");
    }

    @Test
    public void toolMenusSitInTheRelativeLayoutOfTheirAnchors() {
        for (String editor : new String[] {"activity_editor_photo", "activity_editor_video"}) {
            // The layout's own root view, inside the RelativeLayout it was inflated into.
            ViewGroup root = (ViewGroup) inflate(editor, new RelativeLayout(context)).getChildAt(0);
            View timeline = root.findViewById(R.id.timeline);
            for (int menu : new int[] {R.id.crop_tool_menu, R.id.edit_tools_top_menu, R.id.state_modal_label}) {
                // The menus carry RelativeLayout params, so their direct parent must be a
                // RelativeLayout.
                assertTrue(editor, root.findViewById(menu).getLayoutParams() instanceof RelativeLayout.LayoutParams);
            }
            // The crop tool menu has the same parent as the timeline, so both are laid out by the
            // same RelativeLayout.
            assertEquals(editor, timeline.getParent(), root.findViewById(R.id.crop_tool_menu).getParent());
        }
    }
}
