/*
 * Checks the disturbances screen Storningar and the AllStorning list it opens, against the
 * gateway's disturbance data. Rendering is native, so icons are compared pixel by pixel and
 * screenshots are saved. tapGroup clicks a group row at its on-screen index and lets the looper
 * apply the change. The last test traces the two-pass sort of AllDeviations.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mtr.se.reskoll.view.models.AllDeviations;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics gives the BitmapDrawables real pixels, which sameAs needs for its comparisons.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorningarTest extends AppTest {

    /** True when the image shows the pixels of that drawable. */
    private static boolean shows(ImageView image, int drawable) {
        // Compares pixel data through Bitmap.sameAs; both drawables must be BitmapDrawables or the
        // casts throw.
        Drawable want = image.getContext().getDrawable(drawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(((BitmapDrawable) want).getBitmap());
    }

    /** Taps a group's row as a user would. */
    private static void tapGroup(ExpandableListView lv, int group) {
        // Lets the list lay out so the group's row exists as a child.
        waitFor(() -> true);
        // The flat position counts the children of expanded groups above; with group 0 expanded
        // holding two children, group 3 sits at flat position 5.
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // getChildAt indexes only visible rows, so the first visible position is subtracted.
        lv.performItemClick(lv.getChildAt(flat - lv.getFirstVisiblePosition()), flat, group);
        // Runs the looper again so the expand or collapse takes effect.
        waitFor(() -> true);
    }

    /**
     * Returns the TextView itself, so callers read getText.
     */
    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void listsTrafficTypesWithStatusIconsAndExpandsToEvents() throws Exception {
        Storningar s = start(Storningar.class, null);
        ExpandableListView lv = (ExpandableListView) s.findViewById(R.id.devlist);
        waitFor(() -> lv.getExpandableListAdapter() != null);
        // The loading placeholder is hidden once the data is shown.
        assertEquals(View.GONE, s.findViewById(R.id.dummyview).getVisibility());
        ExpandableListAdapter a = lv.getExpandableListAdapter();

        // The gateway's order: metro (worst code 3), train (4), tram (none), bus (2)
        String[] names = {"Tunnelbana", "Pendeltåg", "Spårvagn", "Buss"};
        int[] icons = {R.drawable.icon_parent_triangle_clock_icon2x, R.drawable.icon_parent_closed_icon2x,
                R.drawable.icon_parent_checkmark_icon2x, R.drawable.icon_parent_clock_icon2x};
        assertEquals(4, a.getGroupCount());
        for (int g = 0; g < 4; g++) {
            View row = a.getGroupView(g, false, null, lv);
            assertEquals(names[g], text(row, R.id.devListHeader).getText().toString());
            // The group name is the assertion message, so a failure names the row.
            assertTrue(names[g], shows((ImageView) row.findViewById(R.id.dev_parent_image), icons[g]));
        }
        // The tram group has no events.
        assertEquals(0, a.getChildrenCount(2));

        tapGroup(lv, 0);
        assertTrue(lv.isGroupExpanded(0));
        // Metro, now expanded, holds three events, and child 1 is the Gröna linjen one.
        assertEquals(3, a.getChildrenCount(0));
        View child = a.getChildView(0, 1, false, null, lv);
        assertEquals("Gröna linjen 17", text(child, R.id.devListTitle).getText().toString());
        assertTrue(text(child, R.id.devListItem).getText().toString().startsWith("Banarbete mellan Hjortvik"));
        assertTrue(shows((ImageView) child.findViewById(R.id.dev_child_image), R.drawable.icon_child_triangle_clock_icon2x));
        screenshot(s.getWindow().getDecorView(), "storn_list");
    }

    @Test
    public void infoIconOpensIconLegend() throws Exception {
        Storningar s = start(Storningar.class, null);
        click(s.findViewById(R.id.info_image));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter legend = ((ListView) dialog.findViewById(R.id.dev_info_list)).getAdapter();
        String[] texts = s.getResources().getStringArray(R.array.disturbance_icon_desc);
        // The legend has six rows, one for each icon description, and row 5 pairs the last text
        // with the triangle-closed icon.
        assertEquals(6, legend.getCount());
        View row = legend.getView(5, null, null);
        assertEquals(texts[5], text(row, R.id.dev_text).getText().toString());
        assertTrue(shows((ImageView) row.findViewById(R.id.dev_image), R.drawable.icon_parent_triangle_closed_icon2x));
        screenshot(dialog.getWindow().getDecorView(), "storn_legend");

        // The negative button closes the legend.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void footerOpensAllStorningSortedOneGroupOpen() throws Exception {
        Storningar s = start(Storningar.class, null);
        // The footer view exists only after the list has loaded.
        waitFor(() -> s.findViewById(R.id.all_storn) != null);
        click(s.findViewById(R.id.all_storn));
        Intent next = nextStarted(s);
        assertEquals(AllStorning.class.getName(), next.getComponent().getClassName());

        // AllStorning is started with the very intent that Storningar produced.
        AllStorning all = start(AllStorning.class, next);
        ExpandableListView lv = (ExpandableListView) all.findViewById(R.id.all_storn_list);
        waitFor(() -> lv.getExpandableListAdapter() != null);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        // metro by sortOrder then priority, then bus sorted, tram (none), train
        List<String> titles = new ArrayList<String>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            titles.add(text(a.getGroupView(g, false, null, lv), R.id.allStornTitle).getText().toString());
        }
        assertEquals(Arrays.asList("Röda linjen 13, 14", "Gröna linjen 17", "Blå linjen 10", "Buss 51", "Buss 72",
                "Pendeltåg 41"), titles);
        // Group 5 is the last group, Pendeltåg 41.
        View group = a.getGroupView(5, false, null, lv);
        assertEquals("Inställda avgångar mot Lilla Mon", text(group, R.id.allStornSubTitle).getText().toString());
        assertEquals("2026-12-17 08:05", text(group, R.id.allStornDate).getText().toString());

        tapGroup(lv, 0);
        tapGroup(lv, 3);
        // After tapping groups 0 and 3, group 0 is closed and group 3 is open.
        assertFalse(lv.isGroupExpanded(0));
        assertTrue(lv.isGroupExpanded(3));
        assertEquals(1, a.getChildrenCount(3));
        // Each child view is itself a TextView.
        assertTrue(((TextView) a.getChildView(3, 0, true, null, lv)).getText().toString().startsWith("Bussarna leds om"));
        screenshot(all.getWindow().getDecorView(), "storn_all");
    }

    @Test
    public void comparatorsOrderBySortOrderThenPriority() {
        // AllStorning sorts by priority, then (stably) by sortOrder
        List<AllDeviations> list = new ArrayList<AllDeviations>();
        // Each pair is {priority, sortOrder}.
        int[][] prioOrder = {{3, 2}, {2, 1}, {1, 2}, {5, 1}};
        for (int[] po : prioOrder) {
            AllDeviations ad = new AllDeviations();
            ad.priority = po[0];
            ad.sortOrder = po[1];
            list.add(ad);
        }
        // The priority pass orders them (1,2), (2,1), (3,2), (5,1); the stable sortOrder pass then
        // keeps that order within each sortOrder, giving priorities 2, 5 for sortOrder 1 and then
        // 1, 3 for sortOrder 2.
        Collections.sort(list, AllDeviations.PRIORITY_SORT);
        Collections.sort(list, AllDeviations.ORDER_SORT);
        int[] expectedPrio = {2, 5, 1, 3};
        for (int i = 0; i < 4; i++) {
            assertEquals(expectedPrio[i], list.get(i).priority);
        }
    }
}
