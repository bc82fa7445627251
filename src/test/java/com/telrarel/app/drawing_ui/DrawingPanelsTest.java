package com.telrarel.app.drawing_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telrarel.app.FontPickerDialog;
import com.telrarel.app.Layer;
import com.telrarel.app.LayerView;
import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.R;
import com.telrarel.app.TextInputDialogFragment;
import com.telrarel.app.TextLayer;
import com.telrarel.app.colorpicker.ColorPickerDialog;
import com.telrarel.app.shapelayers.ResizableCurveShape;
import com.telrarel.app.shapelayers.ResizableShape;
import com.telrarel.app.filemanager.FileTaskThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The drawing screen's dialogs and panels driven through DrawingActivity: text, shape and image
 * layers, the layer editor, the bucket's gradient, the selection panel and the low-memory dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingPanelsTest {
    private static final int W = 400, H = 300;

    private Application app;
    private ActivityController<DrawingActivity> controller;
    private DrawingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(FileTaskThread.class, "instance", null);
        controller = Robolectric.buildActivity(DrawingActivity.class,
                DrawingActivity.newIntentWithSize(app, new int[]{W, H})).setup();
        activity = controller.get();
        finishTasks();
    }

    @After
    public void tearDown() {
        FileTaskThread.getInstance(app).quit();
        ReflectionHelpers.setStaticField(FileTaskThread.class, "instance", null);
    }

    private void finishTasks() {
        for (int i = 0; i < 3; i++) {
            shadowOf(FileTaskThread.getInstance(app).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private LayerView layerView() {
        return activity.findViewById(R.id.layers_view);
    }

    private List<Layer> layers() {
        return layerView().getLayers().getLayers();
    }

    private Layer topLayer() {
        return layers().get(layers().size() - 1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        finishTasks();
    }

    /** Taps a button of the panel shown in top_view_container_0 (editors) or _1 (gradients). */
    private void clickIn(int containerId, int id) {
        View container = activity.findViewById(containerId);
        container.findViewById(id).performClick();
        finishTasks();
    }

    private Bitmap canvas() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        layerView().draw(new Canvas(bitmap));
        return bitmap;
    }

    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private AlertDialog dialogOf(Class<? extends DialogFragment> type) {
        return (AlertDialog) shown(type).getDialog();
    }

    /** Taps a row of the list dialog of this type. */
    private void chooseItem(Class<? extends DialogFragment> type, int index) {
        ListView list = dialogOf(type).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        finishTasks();
    }

    /** The phone's menu: 1 add text, 2 pick an image, 3 add a shape. */
    private void menu(int option) {
        click(R.id.menu);
        chooseItem(MoreOptionsDialog.class, option);
    }

    private void enterText(String text) {
        AlertDialog dialog = dialogOf(TextInputDialogFragment.class);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
    }

    /** A one-finger drag on the canvas container, in sketch coordinates. */
    private void drag(float[][] points) {
        LayerViewContainer container = activity.findViewById(R.id.container);
        float left = layerView().getLeft();
        float top = layerView().getTop();
        long down = SystemClock.uptimeMillis();
        int last = points.length - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action,
                    left + points[i][0], top + points[i][1], 0));
        }
        finishTasks();
    }

    @Test
    public void textLayerIsAddedEditedRestyledColouredAndUndone() {
        menu(1);
        enterText("Hello");
        TextLayer text = (TextLayer) topLayer();
        assertEquals("Hello", text.getText());

        clickIn(R.id.top_view_container_0, R.id.edit_text);
        enterText("Hi");
        clickIn(R.id.top_view_container_0, R.id.font_family);
        AlertDialog fonts = dialogOf(FontPickerDialog.class);
        ((Spinner) fonts.findViewById(R.id.font_family_spinner)).setSelection(1);
        ((Spinner) fonts.findViewById(R.id.style_spinner)).setSelection(1);
        fonts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        clickIn(R.id.top_view_container_0, R.id.color_and_gradient);
        clickIn(R.id.top_view_container_1, R.id.color_button);
        AlertDialog picker = dialogOf(ColorPickerDialog.class);
        ((EditText) picker.findViewById(R.id.color_edit_text)).setText("ff0000");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        clickIn(R.id.top_view_container_1, R.id.done);
        clickIn(R.id.top_view_container_0, R.id.done);

        assertEquals("Hi", text.getText());
        assertEquals("monospace", text.getFontFamily());
        assertEquals(Typeface.BOLD, text.getFontStyle());
        assertTrue(redPixels(canvas()) > 0);

        click(R.id.undo);
        assertEquals("Hello", text.getText());
        assertEquals("default", text.getFontFamily());
        assertEquals(0, redPixels(canvas()));
    }

    @Test
    public void eachShapeIsAddedAndResizedByItsHandle() {
        for (int type = 0; type <= 6; type++) {
            menu(3);
            chooseItem(ShapePickerDialog.class, type);
            assertEquals(type + 2, layers().size());
            if (type < 4) {
                ResizableShape shape = (ResizableShape) topLayer();
                assertEquals(type, shape.getShapeType());
                float width = shape.getWidth();
                float x = shape.getTranslateX() + width;
                float y = shape.getTranslateY() + shape.getHeight() / 2;
                drag(new float[][]{{x, y}, {x + 20, y}, {x + 40, y}, {x + 40, y}});
                assertEquals(width + 40, shape.getWidth(), 1);
            } else {
                ResizableCurveShape curve = (ResizableCurveShape) topLayer();
                assertEquals(type, curve.getShapeType());
                float[][] points = curve.getPoints();
                float span = xSpan(points);
                float[] end = points[points.length - 1];
                float x = curve.getTranslateX() + end[0];
                float y = curve.getTranslateY() + end[1];
                drag(new float[][]{{x, y}, {x + 20, y + 20}, {x + 40, y + 40}, {x + 40, y + 40}});
                assertEquals(span + 40, xSpan(curve.getPoints()), 1);
            }
            clickIn(R.id.top_view_container_0, R.id.done);
        }
    }

    private static float xSpan(float[][] points) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float[] p : points) {
            min = Math.min(min, p[0]);
            max = Math.max(max, p[0]);
        }
        return max - min;
    }

    private static int redPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) count++;
            }
        }
        return count;
    }
}
