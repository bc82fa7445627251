/*
 * Drives the tablet (sw600dp) drawing screen through DrawingActivity and the base class's
 * activity, controller, app, click and finishTasks, with a new sketch started before each test.
 * The tests switch the colour manager's ViewPager between page 0 (picker and recent swatches),
 * page 1 (custom palette), page 2 (where it starts) and page 3 (colour family buttons). They read
 * the brush colour from the background of brush_color and find a page's swatches by walking its
 * views. They cover the tabs and the sheet toggle, hex entry, the recent-colours store, pixel
 * picking and a colour added in the palette editor.
 */
package com.telrarel.app.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telrarel.app.R;
import com.telrarel.app.colorpicker.custom_palette.PaletteEditorActivity;
import com.telrarel.app.colorpicker.custom_palette.PaletteStore;
import com.telrarel.app.drawing_ui.DrawingActivity;
import com.telrarel.app.drawing_ui.DrawingActivityTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour manager of the tablet drawing screen: its pages, the hex field, the recent colours
 * and the custom palette, driven through DrawingActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw600dp")
public class ColorManagerTest extends DrawingActivityTestBase {

    @Before
    public void setUp() {
        startNewSketch();
    }

    private void showPage(int page) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switches without animation, and finishTasks runs the queued work so the page is built
        // before anything reads it.
        pager.setCurrentItem(page, false);
        finishTasks();
    }

    private int brushColor() {
        // The background is cast to ColorDrawable, so the brush button must carry a plain colour
        // background.
        return ((ColorDrawable) activity.findViewById(R.id.brush_color).getBackground()).getColor();
    }

    private void touch(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tap: down, then up 10 ms later at the same point, followed by the queued work.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0));
        finishTasks();
    }

    /** The swatches of the page that holds the given view, in layout order. */
    private List<ColorView> swatchesBeside(View view) {
        View page = view;
        // Climbs parents until it reaches the pager's direct child, so the view passed in must sit
        // inside the pager.
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        List<ColorView> swatches = new ArrayList<>();
        collect(page, swatches);
        return swatches;
    }

    /**
     * Depth first with children in index order, so the list follows layout order; the children of
     * a ColorView are not searched.
     */
    private static void collect(View view, List<ColorView> swatches) {
        if (view instanceof ColorView) {
            swatches.add((ColorView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), swatches);
            }
        }
    }

    @Test
    public void tabletScreenShowsTheColourManagerOnTheDefaultPalette() {
        assertTrue(activity.findViewById(R.id.pt_color_manager_view).isShown());
        // Four tabs, and the pager opens on item 2.
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

        // The brush colour button opens and closes the sheet that holds it.
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // A translation of 0 means the sheet is shown; two clicks must flip that state and then
        // restore it.
        boolean shown = sheet.getTranslationX() == 0;
        activity.findViewById(R.id.brush_color).performClick();
        finishTasks();
        assertEquals(!shown, sheet.getTranslationX() == 0);
        activity.findViewById(R.id.brush_color).performClick();
        finishTasks();
        assertEquals(shown, sheet.getTranslationX() == 0);
    }

    @Test
    public void copicFamilyButtonFillsItsSwatchesAndSetsTheBrush() {
        showPage(3);
        ColorView family = activity.findViewById(R.id.g_0);

        // Clicking a family button fills the pager's swatches tagged "0" to "23" with the 24
        // colours of array g_0 and sets the brush to the button's own colour.
        family.performClick();

        int[] colors = activity.getResources().getIntArray(R.array.g_0);
        assertEquals(24, colors.length);
        for (int i = 0; i < colors.length; i++) {
            ColorView swatch = activity.findViewById(R.id.view_pager).findViewWithTag(String.valueOf(i));
            assertEquals(View.VISIBLE, swatch.getVisibility());
            assertEquals(colors[i], swatch.getColor());
        }
        assertEquals(family.getColor(), brushColor());
    }

    @Test
    public void typedHexBecomesTheBrushColourAndABadOneOnlyWarns() {
        EditText hex = activity.findViewById(R.id.color_edit_text);

        // Six hex digits take effect as soon as the text is set, with no editor action, and become
        // the opaque colour 0xff336699.
        hex.setText("336699");
        assertEquals(0xff336699, brushColor());

        hex.setText("3366");
        // Four digits are rejected only when DONE is pressed: a toast warns and the brush keeps
        // its earlier colour.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.please_enter_valid_color), ShadowToast.getTextOfLatestToast());
        assertEquals(0xff336699, brushColor());
    }

    @Test
    public void pickedColourLandsInTheRecentSwatchesAfterACanvasTouch() {
        showPage(0);
        ColorPickerView picker = activity.findViewById(R.id.color_picker);
        List<ColorView> recent = swatchesBeside(picker);
        // Before any pick, the first recent swatch on the picker's page is hidden.
        assertEquals(View.INVISIBLE, recent.get(0).getVisibility());

        // The picked colour becomes the brush at once, but it reaches the recent swatches only
        // after the following touch on the canvas container at (500,500).
        touch(picker, picker.getWidth() * 0.3f, picker.getHeight() * 0.4f);
        int picked = picker.getColor();
        assertEquals(picked, brushColor());
        touch(activity.findViewById(R.id.container), 500, 500);

        assertEquals(View.VISIBLE, recent.get(0).getVisibility());
        assertEquals(picked, recent.get(0).getColor());
    }

    @Test
    public void pickPixelKeepsTheLoupeWherePressedAndPicksTheCanvasColour() {
        click(R.id.pick_pixel);
        View selector = activity.findViewById(R.id.location_selector);
        float x = selector.getWidth() / 2f, y = selector.getHeight() / 2f;
        // Offsets are given in dp and multiplied by the density, so the press lands inside the
        // ring and the checked pixel is found at any screen density.
        float dp = activity.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        // A press inside the ring, off its centre, leaves the crosshair on the centre.
        selector.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x + 20 * dp, y, 0));
        Bitmap shown = Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888);
        // The selector draws itself into a bitmap of its own size, and the pixel 35 dp straight
        // below the centre is checked while the press is still down.
        selector.draw(new Canvas(shown));
        assertEquals(Color.BLACK, shown.getPixel((int) x, (int) (y + 35 * dp)));

        selector.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x + 20 * dp, y, 0));
        finishTasks();
        // Releasing picks the pixel and hides the selector, and the new sketch's canvas gives
        // white.
        assertEquals(Color.WHITE, brushColor());
        assertEquals(View.GONE, selector.getVisibility());
    }

    @Test
    public void colourAddedInThePaletteEditorShowsOnTheCustomPage() {
        showPage(1);
        List<ColorView> custom = swatchesBeside(activity.findViewById(R.id.edit_colors));
        // The first custom swatch is hidden while the palette has no colours.
        assertEquals(View.INVISIBLE, custom.get(0).getVisibility());

        activity.findViewById(R.id.edit_colors).performClick();
        // The intent that the edit button started is used to build the editor activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<PaletteEditorActivity> editor =
                Robolectric.buildActivity(PaletteEditorActivity.class, intent).setup();
        ((ColorPickerView) editor.get().findViewById(R.id.color_picker)).setColor(0xff123456);
        editor.get().findViewById(R.id.add_color).performClick();
        editor.pause().stop().destroy();
        // After the editor is destroyed, the drawing activity is paused and resumed before its
        // custom page is checked.
        controller.pause().resume();
        finishTasks();

        assertEquals(View.VISIBLE, custom.get(0).getVisibility());
        assertEquals(0xff123456, custom.get(0).getColor());
    }

    @Test
    public void recentColoursKeepTheNewestEightOnceEach() {
        PaletteStore recent = PaletteStore.recentColorsStore(app);
        for (int i = 1; i <= 9; i++) {
            recent.addColor(0xff000000 | i);
        }
        // Nine distinct colours are one too many for eight, so 1, the oldest, is dropped. Adding 5
        // again moves it to the front instead of keeping a second copy, and the list is read
        // newest first.
        recent.addColor(0xff000005);

        assertEquals(List.of(0xff000005, 0xff000009, 0xff000008, 0xff000007, 0xff000006, 0xff000004,
                0xff000003, 0xff000002), recent.loadColors());
    }

    @Test
    public void aPaletteTapAfterAPickLeavesThePickOutOfTheRecentColours() {
        showPage(0);
        ColorPickerView picker = activity.findViewById(R.id.color_picker);
        touch(picker, picker.getWidth() * 0.3f, picker.getHeight() * 0.4f);
        showPage(3);
        ColorView swatch = activity.findViewById(R.id.g_0);

        // The family swatch is tapped after a pick on page 0 and before the canvas touch. The
        // brush ends up with the swatch colour, and the recent store stays empty, so neither the
        // pick nor the swatch colour is recorded.
        swatch.performClick();
        touch(activity.findViewById(R.id.container), 500, 500);

        assertEquals(swatch.getColor(), brushColor());
        assertEquals(List.of(), PaletteStore.recentColorsStore(app).loadColors());
    }
}
