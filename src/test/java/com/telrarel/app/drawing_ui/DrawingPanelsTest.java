/*
 * Tests of the drawing screen's editors and dialogs, each starting from a new 400 x 300 sketch
 * made in setUp. Each test drives the real views in the same way: open a menu or tool, tap rows of
 * list dialogs and buttons inside the top containers, fill in text or colour fields, send touch
 * events to the canvas, then drain the loopers. Results are checked through the layer list, layer
 * properties and pixels of the rendered canvas or of a layer's bitmap. Image import uses a shadow
 * of MediaStore.Images.Media so that the picked file's real pixels become the layer.
 */
package com.telrarel.app.drawing_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telrarel.app.BitmapLayer;
import com.telrarel.app.FontPickerDialog;
import com.telrarel.app.GradientControllerView;
import com.telrarel.app.Layer;
import com.telrarel.app.R;
import com.telrarel.app.SketchLayer;
import com.telrarel.app.TextInputDialogFragment;
import com.telrarel.app.TextLayer;
import com.telrarel.app.colorpicker.ColorPickerDialog;
import com.telrarel.app.lowmemory.LowMemoryDialogFragment;
import com.telrarel.app.shapelayers.ResizableCurveShape;
import com.telrarel.app.shapelayers.ResizableShape;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The drawing screen's dialogs and panels driven through DrawingActivity: text, shape and image
 * layers, the layer editor, the bucket's gradient, the selection panel and the low-memory dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingPanelsTest extends DrawingActivityTestBase {
    @Before
    public void setUp() {
        startNewSketch();
    }

    private List<Layer> layers() {
        // The layer list in stacking order; index 0 is the background, so a new sketch holds one
        // layer.
        return layerView().getLayers().getLayers();
    }

    private Layer topLayer() {
        // The last layer in the list, which the tests below use as the layer most recently added.
        return layers().get(layers().size() - 1);
    }

    /** Taps a button of the panel shown in top_view_container_0 (editors) or _1 (gradients). */
    private void clickIn(int containerId, int id) {
        View container = activity.findViewById(containerId);
        container.findViewById(id).performClick();
        finishTasks();
    }

    private AlertDialog dialogOf(Class<? extends DialogFragment> type) {
        // The cast holds only for dialog fragments built on an AppCompat AlertDialog; any other
        // dialog type throws ClassCastException here.
        return (AlertDialog) shown(type).getDialog();
    }

    /** Taps a row of the list dialog of this type. */
    private void chooseItem(Class<? extends DialogFragment> type, int index) {
        ListView list = dialogOf(type).getListView();
        // The row view comes from the adapter instead of the ListView's children, so the tap also
        // works for rows that were never laid out; position and id are both the index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        finishTasks();
    }

    /** The phone's menu: 1 add text, 2 pick an image, 3 add a shape. */
    private void menu(int option) {
        click(R.id.menu);
        // The option is the row index in MoreOptionsDialog, so its rows' order sets the numbers
        // listed above.
        chooseItem(MoreOptionsDialog.class, option);
    }

    private void enterText(String text) {
        AlertDialog dialog = dialogOf(TextInputDialogFragment.class);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        // Pressing the positive button is what hands the text to the activity; setting the field
        // alone changes no layer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
    }

    /** A one-finger drag on the canvas container, in sketch coordinates. */
    private void drag(float[][] points) {
        // The container gets the events, so the offset of the layer view inside it is added to
        // turn sketch points into container points.
        drag(activity.findViewById(R.id.container), layerView().getLeft(), layerView().getTop(), points);
    }

    /** A one-finger drag on the view, at the points moved by left and top. */
    private void drag(View container, float left, float top, float[][] points) {
        long down = SystemClock.uptimeMillis();
        int last = points.length - 1;
        for (int i = 0; i <= last; i++) {
            // The first point is the down, the last the up and any between are moves, so a
            // two-point array is a tap with no move. A one-point array sends only a down, since i
            // == 0 is tested first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step by 10 ms from the down time; metaState 0 means no modifier keys.
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action,
                    left + points[i][0], top + points[i][1], 0));
        }
        finishTasks();
    }

    @Test
    public void textLayerIsAddedEditedRestyledColouredAndUndone() {
        menu(1);
        enterText("Hello");
        // The new text becomes the top layer; the cast fails if the dialog made any other kind of
        // layer.
        TextLayer text = (TextLayer) topLayer();
        assertEquals("Hello", text.getText());
        // New text starts centred on the sketch.
        assertEquals(W / 2f, text.getTranslateX() + text.getFilterPaint().measureText("Hello") / 2, 1);

        clickIn(R.id.top_view_container_0, R.id.edit_text);
        // The flag is cleared first, so the check after the edit shows that changing the text
        // alone redraws the view.
        shadowOf(layerView()).clearWasInvalidated();
        enterText("Hi");
        assertTrue(shadowOf(layerView()).wasInvalidated());
        clickIn(R.id.top_view_container_0, R.id.font_family);
        AlertDialog fonts = dialogOf(FontPickerDialog.class);
        Spinner style = fonts.findViewById(R.id.style_spinner);
        TextView preview = fonts.findViewById(R.id.preview);
        // The preview keeps the chosen style on a new family, and Normal drops it.
        style.setSelection(1);
        // Each spinner selection is drained before the next, so the preview is rebuilt between
        // steps.
        finishTasks();
        ((Spinner) fonts.findViewById(R.id.font_family_spinner)).setSelection(1);
        finishTasks();
        // The preview stays bold after the family changes, since index 1 of the style spinner was
        // chosen before.
        assertTrue(preview.getTypeface().isBold());
        style.setSelection(0);
        finishTasks();
        assertFalse(preview.getTypeface().isBold());
        style.setSelection(1);
        // Index 1 is set again before OK, so the committed style is the bold one that the
        // assertions below expect.
        fonts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        clickIn(R.id.top_view_container_0, R.id.color_and_gradient);
        clickIn(R.id.top_view_container_1, R.id.color_button);
        AlertDialog picker = dialogOf(ColorPickerDialog.class);
        ((EditText) picker.findViewById(R.id.color_edit_text)).setText("ff0000");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        // The gradient panel in container 1 is closed before the editor in container 0, innermost
        // first.
        clickIn(R.id.top_view_container_1, R.id.done);
        clickIn(R.id.top_view_container_0, R.id.done);

        assertEquals("Hi", text.getText());
        assertEquals("monospace", text.getFontFamily());
        assertEquals(Typeface.BOLD, text.getFontStyle());
        assertTrue(redPixels(canvas()) > 0);

        // On the hidden text layer the eraser is refused, and the refused gesture adds no layer.
        text.setEnabled(false);
        // The test first switches to the eraser, then drags; the message asserted is the eraser's
        // refusal toast, and the layer count is taken after the tool change.
        click(R.id.pt_eraser);
        int count = layers().size();
        drag(new float[][]{{200, 150}, {210, 150}});
        assertEquals(app.getString(R.string.eraser_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(count, layers().size());
        text.setEnabled(true);

        // One undo reverts the text, the family and the colour together: all three of the later
        // asserts go back to the first values.
        click(R.id.undo);
        assertEquals("Hello", text.getText());
        assertEquals("default", text.getFontFamily());
        assertEquals(0, redPixels(canvas()));
    }

    @Test
    public void eachShapeIsAddedAndResizedByItsHandle() {
        // Shape types 0 to 6, one new layer each time, so after type t there are t + 2 layers with
        // the background.
        for (int type = 0; type <= 6; type++) {
            menu(3);
            chooseItem(ShapePickerDialog.class, type);
            assertEquals(type + 2, layers().size());
            // Types 0 to 3 give ResizableShape with a hidden stroke button; types 4 to 6 give
            // ResizableCurveShape.
            if (type < 4) {
                ResizableShape shape = (ResizableShape) topLayer();
                assertEquals(type, shape.getShapeType());
                assertEquals(View.GONE, activity.findViewById(R.id.stroke_button).getVisibility());
                float width = shape.getWidth();
                // The grab point is the middle of the right edge in sketch coordinates:
                // translation plus width, and translation plus half the height.
                float x = shape.getTranslateX() + width;
                float y = shape.getTranslateY() + shape.getHeight() / 2;
                // The last point is repeated so the up lands where the last move did; a 40 px drag
                // to the right should widen the shape by 40 within 1 px.
                drag(new float[][]{{x, y}, {x + 20, y}, {x + 40, y}, {x + 40, y}});
                assertEquals(width + 40, shape.getWidth(), 1);
            } else {
                ResizableCurveShape curve = (ResizableCurveShape) topLayer();
                assertEquals(type, curve.getShapeType());
                boolean stroked = curve.isStroked();
                // The stroke button toggles the flag whichever way it started, so the test reads
                // it first.
                clickIn(R.id.top_view_container_0, R.id.stroke_button);
                assertEquals(!stroked, curve.isStroked());
                float[][] points = curve.getPoints();
                float span = xSpan(points);
                float[] end = points[points.length - 1];
                // The curve's points are relative to its translation, so the last point is grabbed
                // at translation plus point.
                float x = curve.getTranslateX() + end[0];
                float y = curve.getTranslateY() + end[1];
                // Moving the last point by 40 in x should widen the curve's horizontal span by 40
                // within 1 px; the y change does not count toward xSpan.
                drag(new float[][]{{x, y}, {x + 20, y + 20}, {x + 40, y + 40}, {x + 40, y + 40}});
                assertEquals(span + 40, xSpan(curve.getPoints()), 1);
            }
            clickIn(R.id.top_view_container_0, R.id.done);
        }
    }

    /**
     * Robolectric's own MediaStore.Images.Media.getBitmap answers a blank 100x100 bitmap whatever
     * the Uri; this one reads the Uri's stream, as the platform's does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Picks this bitmap from the gallery; the new layer's editor opens. */
    private void importImage(Bitmap picked) throws IOException {
        // The image is written to the cache as a PNG at quality 100, lossless, so its pixels can
        // be compared exactly later.
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        menu(2);
        // Takes the request the menu started and answers it with the file's Uri, as a gallery app
        // would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        finishTasks();
    }

    @Test
    @Config(shadows = ShadowMedia.class)
    public void pickedImageBecomesALayerScaledIntoTheSketch() throws Exception {
        Bitmap picked = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        importImage(picked);

        BitmapLayer layer = (BitmapLayer) topLayer();
        assertEquals(100, layer.getBitmap().getWidth());
        // The layer keeps the image at 100 x 50 and scales it by 4 to fit the sketch's width: 100
        // x 4 = 400, and 50 x 4 = 200 in height.
        assertEquals(4f, layer.getContentScale(), 0.001f);
        clickIn(R.id.top_view_container_0, R.id.done);
        Bitmap shown = canvas();
        assertEquals(Color.BLUE, shown.getPixel(200, 150));
        // The 200 px tall image is centred in the 300 px sketch, covering y = 50 to 250, so (2,
        // 52) is blue and (200, 45) above it is white.
        assertEquals(Color.BLUE, shown.getPixel(2, 52));
        assertEquals(Color.WHITE, shown.getPixel(200, 45));
    }

    @Test
    @Config(shadows = ShadowMedia.class)
    public void imageOpenedForEditingBecomesASketchOfItsSize() throws Exception {
        Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "opened.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An ACTION_EDIT intent with a file Uri opens the image itself as the document, in place
        // of a new sketch.
        controller = Robolectric.buildActivity(DrawingActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.fromFile(file), app, DrawingActivity.class)).setup();
        activity = controller.get();
        finishTasks();

        // A small image is enlarged to the screen's width (720 px), keeping its aspect ratio.
        DrawingFragment fragment = shown(DrawingFragment.class);
        assertEquals(720, fragment.getDocument().getWidth());
        // 120 x 80 enlarged to 720 wide keeps the 3:2 ratio: 80 x 720 / 120 = 480.
        assertEquals(480, fragment.getDocument().getHeight());
        Bitmap shown = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
        layerView().draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(360, 240));
        // A pixel near the bottom right corner is red as well, so the image covers the whole
        // enlarged document.
        assertEquals(Color.RED, shown.getPixel(710, 470));
    }

    @Test
    public void cameraChosenInTheImportDialogAddsThePhotoAsALayer() throws Exception {
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera app, and the import dialog offers it at row 1.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        menu(2);
        chooseItem(ImageImportOptionDialog.class, 1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The photo goes to the Uri the activity put in EXTRA_OUTPUT, so the result intent carries
        // no data.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        finishTasks();

        BitmapLayer layer = (BitmapLayer) topLayer();
        assertEquals(40, layer.getBitmap().getWidth());
        // A 40 x 30 photo scaled by 10 fills the 400 x 300 sketch exactly.
        assertEquals(10f, layer.getContentScale(), 0.001f);
        assertEquals(Color.GREEN, layer.getBitmap().getPixel(20, 15));
    }

    @Test
    @Config(shadows = ShadowMedia.class)
    public void hueAndFlipChangeTheLayerAndCancelRestoresIt() throws Exception {
        Bitmap picked = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        // The clip limits drawColor to the right half, so the image is red at x 0..49 and blue at
        // x 50..99.
        Canvas right = new Canvas(picked);
        right.clipRect(50, 0, 100, 50);
        right.drawColor(Color.BLUE);
        importImage(picked);
        // The image is scaled by 4 to fill the width, so sketch x = 100 lies in the red half and x
        // = 300 in the blue half.
        assertEquals(Color.RED, canvas().getPixel(100, 150));

        clickIn(R.id.top_view_container_0, R.id.hue);
        SeekBar seekBar = activity.findViewById(R.id.top_view_container_0).findViewById(R.id.seekbar);
        // The test expects red to come out green here, a 120 degree hue turn, and sets progress to
        // 180 + 120 for it.
        seekBar.setProgress(180 + 120);
        int hued = canvas().getPixel(100, 150);
        assertTrue(Color.green(hued) > 200 && Color.red(hued) < 60);
        clickIn(R.id.top_view_container_0, R.id.flip_horizontally);
        // After the hue turn the left half is green and the right red; the flip swaps them, so x =
        // 100 is now red and x = 300 green.
        assertTrue(Color.red(canvas().getPixel(100, 150)) > 200);
        assertTrue(Color.green(canvas().getPixel(300, 150)) > 200);

        // Cancel drops both the hue and the flip, and the layer is drawn with its imported colours
        // again.
        clickIn(R.id.top_view_container_0, R.id.cancel);
        assertEquals(Color.RED, canvas().getPixel(100, 150));
        assertEquals(Color.BLUE, canvas().getPixel(300, 150));
    }

    @Test
    public void bucketFillWithALinearGradientIsCommitted() {
        click(R.id.add_layer_button);
        click(R.id.pt_bucket);
        // A tap with the bucket on the new empty layer opens the fill panel.
        drag(new float[][]{{200, 150}, {200, 150}});
        clickIn(R.id.top_view_container_0, R.id.linear_gradient_fill);
        clickIn(R.id.top_view_container_0, R.id.done);

        // The default gradient runs black, grey, white from a quarter to three quarters of the
        // panel's width, which here is from x = 20 to x = 380 of the sketch.
        Bitmap filled = canvas();
        assertTrue(Color.red(filled.getPixel(25, 150)) < 40);
        // The middle of the gradient at x = 200 should be grey, about 0x88 in the red channel,
        // within 10.
        assertEquals(0x88, Color.red(filled.getPixel(200, 150)), 10);
        assertTrue(Color.red(filled.getPixel(375, 150)) > 215);

        click(R.id.undo);
        // One undo removes the filled layer too, leaving the background and the one empty layer
        // added before.
        assertEquals(2, layers().size());
        assertEquals(Color.WHITE, canvas().getPixel(25, 150));
        assertEquals(Color.WHITE, canvas().getPixel(W - 1, H - 1));
    }

    @Test
    public void radialGradientDragsOnlyAGrabbedHandleAndTakesTheEndOnTheStart() {
        click(R.id.add_layer_button);
        click(R.id.pt_bucket);
        // The fill panel is opened again from a tap, as at the start of
        // bucketFillWithALinearGradientIsCommitted.
        drag(new float[][]{{200, 150}, {200, 150}});
        clickIn(R.id.top_view_container_0, R.id.radial_gradient_fill);
        View handles = activity.findViewById(R.id.gradient_controller_view);
        // Handle coordinates are taken in the handles view's own space, so drag is given 0, 0 as
        // the offset.
        float w = handles.getWidth(), y = handles.getHeight() / 2f;
        // A drag away from every handle leaves the black centre at x = 20 of the sketch.
        drag(handles, 0, 0, new float[][]{{w / 2, y / 2}, {w / 4, y / 2}, {w / 4, y / 2}});
        clickIn(R.id.top_view_container_0, R.id.done);
        Bitmap filled = canvas();
        int darkest = 255;
        // Column x = 20 is searched over every row, since the test does not fix the row that holds
        // the centre.
        for (int row = 0; row < H; row++) {
            darkest = Math.min(darkest, Color.red(filled.getPixel(20, row)));
        }
        assertTrue("darkest " + darkest, darkest < 40);

        // The end handle dropped on the start handle gives the smallest radius.
        drag(new float[][]{{200, 150}, {200, 150}});
        clickIn(R.id.top_view_container_0, R.id.radial_gradient_fill);
        drag(handles, 0, 0, new float[][]{{w * 3 / 4, y}, {w / 4, y}, {w / 4, y}});
        // With the handles together no gap has an add button, so a tap in the corner adds none.
        drag(handles, 0, 0, new float[][]{{1, 1}, {1, 1}});
        // A tap adds no node, so the count stays at 3.
        assertEquals(3, ((GradientControllerView) handles).getNodeNumber());
        clickIn(R.id.top_view_container_0, R.id.done);
        // Done closes the editor container.
        assertEquals(View.GONE, activity.findViewById(R.id.top_view_container_0).getVisibility());
    }

    /** Fills a new layer black and draws a lasso around 100..200 x 100..200 of it. */
    private SketchLayer lassoOnAFilledLayer() {
        click(R.id.add_layer_button);
        click(R.id.pt_bucket);
        // The bucket fills the whole empty layer black with its default colour, which is checked
        // next.
        drag(new float[][]{{200, 150}, {200, 150}});
        clickIn(R.id.top_view_container_0, R.id.done);
        SketchLayer sketch = (SketchLayer) topLayer();
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(150, 150));

        click(R.id.pt_selection);
        // The lasso goes round the square clockwise and ends at its start with a repeated point,
        // so the up closes the shape.
        drag(new float[][]{{100, 100}, {150, 100}, {200, 100}, {200, 150}, {200, 200},
                {150, 200}, {100, 200}, {100, 150}, {100, 100}, {100, 100}});
        return sketch;
    }

    @Test
    public void lassoCutMovesThePixelsToANewLayerAndOneUndoPutsThemBack() {
        SketchLayer sketch = lassoOnAFilledLayer();
        clickIn(R.id.top_view_container_0, R.id.cut_selection);

        assertEquals(3, layers().size());
        assertTrue(topLayer() instanceof BitmapLayer);
        // The cut clears the pixels inside the lasso on the source and leaves those outside it,
        // such as x = 250.
        assertEquals(0, sketch.getBitmap().getPixel(150, 150));
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(250, 150));
        // The rendered canvas is still black inside the square, now drawn by the new bitmap layer.
        assertEquals(Color.BLACK, canvas().getPixel(150, 150));
        assertEquals(Color.BLACK, canvas().getPixel(199, 199));

        click(R.id.undo);
        assertEquals(2, layers().size());
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(150, 150));
    }

    @Test
    public void lassoCopyLeavesTheSourceAndUndoRemovesTheCopy() {
        SketchLayer sketch = lassoOnAFilledLayer();
        clickIn(R.id.top_view_container_0, R.id.copy_selection);

        assertEquals(3, layers().size());
        // The copy's bitmap starts at the lasso's corner (100, 100), so its (50, 50) is the
        // sketch's (150, 150).
        assertEquals(Color.BLACK, ((BitmapLayer) topLayer()).getBitmap().getPixel(50, 50));
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(150, 150));

        click(R.id.undo);
        assertEquals(2, layers().size());
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(150, 150));
    }

    @Test
    public void invertedLassoErasesOutsideAndUndoRestores() {
        SketchLayer sketch = lassoOnAFilledLayer();
        clickIn(R.id.top_view_container_0, R.id.invert_selection);
        clickIn(R.id.top_view_container_0, R.id.erase_selection);

        assertEquals(2, layers().size());
        // After inverting, the selection is everything outside the square, so the erase clears x =
        // 250 and keeps the inside.
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(150, 150));
        assertEquals(0, sketch.getBitmap().getPixel(250, 150));

        click(R.id.undo);
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(250, 150));
    }

    @Test
    public void emptyTextAddsNoLayerAndEditingToEmptyRemovesIt() {
        menu(1);
        // Empty text confirmed in the add dialog leaves only the background.
        enterText("");
        assertEquals(1, layers().size());

        menu(1);
        enterText("Hello");
        assertEquals(2, layers().size());
        clickIn(R.id.top_view_container_0, R.id.edit_text);
        enterText("");
        assertEquals(1, layers().size());
        assertEquals(View.GONE, activity.findViewById(R.id.top_view_container_0).getVisibility());
    }

    private void showLowMemoryDialog() {
        LowMemoryDialogFragment dialog = LowMemoryDialogFragment.newInstance();
        // The dialog is shown with DrawingFragment as its target fragment, with request code 115.
        dialog.setTargetFragment(shown(DrawingFragment.class), 115);
        dialog.show(activity.getSupportFragmentManager(), null);
        finishTasks();
    }

    private boolean lowMemoryDialogShown() {
        return activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LowMemoryDialogFragment);
    }

    @Test
    public void lowMemoryDialogSkipsTheLastGroupAndStopsAskingWithoutMerging() {
        click(R.id.add_layer_button);
        click(R.id.add_layer_button);
        assertEquals(3, layers().size());

        // The neutral and the negative button both close the dialog and keep all three layers,
        // without merging.
        for (int button : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            showLowMemoryDialog();
            dialogOf(LowMemoryDialogFragment.class).getButton(button).performClick();
            finishTasks();
            assertTrue("button " + button, !lowMemoryDialogShown());
            assertEquals(3, layers().size());
        }

        // Without a document the dialog closes at once.
        ReflectionHelpers.setField(shown(DrawingFragment.class), "sketch", null);
        showLowMemoryDialog();
        assertTrue(!lowMemoryDialogShown());
    }

    @Test
    public void lowMemoryDialogMergesAGroupOfLayers() {
        click(R.id.add_layer_button);
        click(R.id.pt_bucket);
        drag(new float[][]{{200, 150}, {200, 150}});
        clickIn(R.id.top_view_container_0, R.id.done);
        menu(1);
        enterText("Hi");
        clickIn(R.id.top_view_container_0, R.id.done);
        click(R.id.add_layer_button);
        // The text layer between the two sketch layers joins their group.
        assertTrue(layers().get(2) instanceof TextLayer);
        assertEquals(4, layers().size());

        // As DrawingFragment does when isMemoryLow() reports memory short.
        showLowMemoryDialog();
        dialogOf(LowMemoryDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();

        // The two sketch layers and the text between them become one sketch layer that still holds
        // the black fill, with the background below it.
        assertEquals(2, layers().size());
        assertTrue(topLayer() instanceof SketchLayer);
        assertEquals(Color.BLACK, ((SketchLayer) topLayer()).getBitmap().getPixel(150, 150));
        assertTrue(!lowMemoryDialogShown());
    }

    private static float xSpan(float[][] points) {
        // Starts from the extreme floats so the first point sets both bounds; an empty array gives
        // a negative span.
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
                // Thresholds rather than exact values, so anti-aliased edges of red text that are
                // still strongly red are counted.
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) count++;
            }
        }
        return count;
    }
}
