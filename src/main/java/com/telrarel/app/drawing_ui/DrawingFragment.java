/*
 * Hosts the drawing editor: it creates or loads a LayerDocument, shows it in a LayerView with a
 * DrawingFacade for the brushes, and mirrors the document's layers in a reversed RecyclerView
 * list. onCreate picks one of three start paths. A new blank sketch or an imported image is built
 * at once, while a saved or temporary sketch arrives later through a FileTaskThread callback.
 * setUpUI then joins the document to the views once both exist. Undoable edits reach History
 * through undoListener. Dialogs reply by request code in onActivityResult or onDialogResult, and
 * onPause writes a temporary copy unless finishSketch ran first.
 */
package com.telrarel.app.drawing_ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.telrarel.app.AppUtils;
import com.telrarel.app.BitmapLayer;
import com.telrarel.app.BrushPreview;
import com.telrarel.app.Layer;
import com.telrarel.app.ColorLayer;
import com.telrarel.app.FontPickerDialog;
import com.telrarel.app.History;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.LayerItemView;
import com.telrarel.app.LayerManager;
import com.telrarel.app.LayerView;
import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.LayerWindow;
import com.telrarel.app.MessageDialogFragment;
import com.telrarel.app.Page;
import com.telrarel.app.PleaseWaitDialogFragment;
import com.telrarel.app.R;
import com.telrarel.app.RateUsTracker;
import com.telrarel.app.SketchLayer;
import com.telrarel.app.TextInputDialogFragment;
import com.telrarel.app.TextLayer;
import com.telrarel.app.TransformableLayer;
import com.telrarel.app.lowmemory.LowMemoryDialogFragment;
import com.telrarel.app.colorpicker.ColorManagerView;
import com.telrarel.app.colorpicker.ColorPickerDialog;
import com.telrarel.app.drawing_ui.gradient.ColorGradientEditor;
import com.telrarel.app.drawing_ui.gradient.GradientEditor;
import com.telrarel.app.drawing_ui.gradient.ShaderGradientEditor;
import com.telrarel.app.drawing_ui.layer_editing.ImageLayerEditor;
import com.telrarel.app.drawing_ui.layer_editing.LayerEditor;
import com.telrarel.app.drawing_ui.layer_editing.SketchLayerEditor;
import com.telrarel.app.drawing_ui.layer_editing.TextLayerEditor;
import com.telrarel.app.drawing_ui.layer_editing.ShapeCurveLayerEditor;
import com.telrarel.app.analytics.DrawingFinishTracker;
import com.telrarel.app.analytics.LayerEditTracker;
import com.telrarel.app.drawingtools.DrawingFacade;
import com.telrarel.app.filemanager.FileMangerService;
import com.telrarel.app.filemanager.FileTaskThread;
import com.telrarel.app.memory.HistoryStack;
import com.telrarel.app.shapelayers.OutlinedShape;
import com.telrarel.app.shapelayers.ResizableCurveShape;
import com.telrarel.app.shapelayers.ResizableShape;
import com.telrarel.app.views.PixelSelectorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The three interfaces are served by onLayoutChange, which is registered on the bottom sheet, by
 * onDialogResult for live color picks, and by the overridden getDocument, isMemoryLow and
 * mergeLayers.
 */
public class DrawingFragment extends Fragment
        implements View.OnLayoutChangeListener, ColorPickerDialog.ResultListener, LowMemoryDialogFragment.LowMemoryHost {

    private static final String TAG = "DrawingFragment";
    /**
     * Saved-state flag: onSaveInstanceState always writes true under this key, and onCreate
     * finishes the activity when it finds it.
     */
    private static final String BUNDLE_KEY = "key";
    /**
     * Argument keys written by newInstance and read by onCreate to choose between the image,
     * saved-id and new-sketch paths.
     */
    private static final String IMAGE_URI_KEY = "image_uri";
    private static final String SKETCH_ID_KEY = "sketch_id";
    private static final String SKETCH_DIMENSIONS_KEY = "sketch_dimension";
    private static final String PLEASE_WAIT_DIALOG_TAG = "please_wit_dialog";
    private static final String NEW_TEXT_DIALOG_TAG = "DrawingFragment";
    /**
     * Extra keys read from the result intents of the dialogs in onActivityResult; each must match
     * the key the dialog writes.
     */
    private static final String TEXT_DIALOG_RESULT = "com.example.sketchbook.TextDialog.text";
    private static final String PICK_COLOR_FROM_SCREEN_RESULT = "pick_color_from_screen";
    private static final String OLD_COLOR_RESULT = "old_color";
    private static final String SELECTED_COLOR_RESULT = "selected_color";
    private static final String SELECTED_SHAPE = "selected_shape";
    private static final String SELECTED_CURVE = "selected_curve";
    private static final String CHOSEN_OPTION_KEY = "chosen_option_key";
    private static final String OPTION_KEY = "selected_option";
    private static final String SELECTED_FONT_FAMILY_KEY = "selected_font_family_key";
    private static final String SELECTED_FONT_STYLE_KEY = "selected_font_style_key";

    /**
     * Request codes route each dialog, activity or permission reply to its branch in
     * onActivityResult, onDialogResult or onRequestPermissionsResult, so every value must stay
     * distinct.
     */
    private static final int READ_PERMISSION_REQUEST_CODE = 10;
    private static final int TEXT_DIALOG_REQUEST_CODE = 100;
    private static final int PICK_BACKGROUND_COLOR_REQUEST_CODE = 101;
    private static final int PHOTO_REQUEST_CODE = 102;
    private static final int SAVE_OR_DISCARD_SKETCH_REQUEST_CODE = 103;
    private static final int ADD_SHAPE_REQUEST_CODE = 104;
    private static final int IMAGE_IMPORT_OPTION_CODE = 105;
    private static final int TAKE_PHOTO_REQUEST_CODE = 106;
    private static final int MORE_OPTIONS_DIALOG_REQUEST_CODE = 107;
    private static final int READ_PERMISSION_RETRY_REQUEST_CODE = 108;
    private static final int PICK_BRUSH_COLOR_REQUEST_CODE = 109;
    private static final int TEXT_DIALOG_ON_ACTION_MODE_REQUEST_CODE = 110;
    private static final int FONTS_PICKER_REQUEST_CODE = 111;
    private static final int SHADER_COLOR_SELECT_REQUEST = 112;
    private static final int TEXT_COLOR_SELECT_REQUEST = 113;
    private static final int SHAPE_COLOR_SELECT_REQUEST = 114;
    private static final int ACTION_CONFIRMATION_REQUEST_CODE = 115;

    /**
     * Values of CHOSEN_OPTION_KEY from the image import dialog; a missing extra reads as
     * INVALID_OPTION and reaches the exception branch.
     */
    private static final int INVALID_OPTION = -1;
    private static final int LOAD_FROM_GALLERY_OPTION = 0;
    private static final int TAKE_PHOTO_OPTION = 1;

    /**
     * Values of OPTION_KEY from the more-options dialog; a missing extra defaults to zoom-to-fit.
     */
    private static final int DIALOG_ZOOM_TO_FIT = 0;
    private static final int DIALOG_ADD_TEXT = 1;
    private static final int DIALOG_PICK_IMAGE = 2;
    private static final int DIALOG_ADD_SHAPE = 3;

    /**
     * Tool ids passed to the tool controller's setToolId. The button-to-id pairs are set in
     * onCreateView, and isTouchBlocked compares the current id against ERASER, BUCKET and
     * NON_MASKING_SELECTION.
     */
    private static final int SOFT_BRUSH = 0;
    private static final int HARD_BRUSH = 1;
    private static final int CALLIGRAPHY_PEN = 2;
    private static final int MARKER = 3;
    private static final int NON_PRESSURE_SENSITIVE_ATLAS = 4;
    private static final int PRESSURE_SENSITIVE_ATLAS = 5;
    private static final int AIRBRUSH = 6;
    private static final int ERASER = 100;
    private static final int INK = 101;
    private static final int DRY_PEN = 102;
    private static final int BUCKET = 1000;
    private static final int NON_MASKING_SELECTION = 1001;

    private ImageButton hideBarsButton;
    private ImageButton showBarsButton;
    private BrushPreview mBrushPreview;
    private ImageView pencilTool;
    private ImageView crayonTool;
    private ImageView penTool;
    private ImageView bucketTool;
    private ImageView calligraphyTool;
    private ImageView markerTool;
    private ImageView selectionTool;
    private ImageView eraserTool;
    private ImageView brush0Tool;
    private ImageView brush1Tool;
    private ImageView brush2Tool;
    private ImageView brush3Tool;
    private AppCompatSeekBar brushSizeSeekBar;
    private AppCompatSeekBar brushOpacitySeekBar;
    private DrawingFacade drawingTools;
    private ViewGroup layersBar;
    private RecyclerView layersRecyclerView;
    private LayerAdapter layerAdapter;
    private LayerWindow layerWindow;
    private View editButton;
    private View clearButton;
    private View deleteButton;
    private View duplicateButton;
    private AppCompatSeekBar opacitySeekBar;
    private TextView opacityPercentage;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private History undoManager;
    /**
     * Host for every layer and for the LayerManager: each undoable action lands here and is pushed
     * onto the undo stack, after which undo is enabled and redo disabled.
     */
    private History.HistoryListener undoListener = new History.HistoryListener() {
        @Override
        public void onEntry(History.HistoryEntry entry) {
            undoManager.push(entry);
            setUndoEnabled(true);
            setRedoEnabled(false);
        }
    };
    private View mergeButton;
    /**
     * Set on the root color layer by registerLayerListeners so the brush preview redraws whenever
     * the background color changes.
     */
    private ColorLayer.ColorListener previewRefreshListener = new ColorLayer.ColorListener() {
        @Override
        public void onColorChanged(int color) {
            mBrushPreview.invalidate();
        }
    };
    private ColorManagerView colorManager;
    private PixelSelectorView pixelSelector;
    private ImageView brushColorButton;
    private boolean isTablet;
    private boolean isRightToLeft;
    private ViewGroup paintToolBar;
    private ViewGroup actionBar;
    private ViewGroup topViewContainer0;
    private ViewGroup topViewContainer1;
    private LayerViewContainer layerViewContainer;
    private GradientEditor fillController;
    private ColorGradientEditor panelController;
    /**
     * Cleared by finishSketch so the onPause that follows finishing writes no temporary copy.
     */
    private boolean shouldSaveOnPause = true;

    /**
     * Opens the image source choice, guarded by the memory check. Without read permission it only
     * requests it; the reply goes to onRequestPermissionsResult, which on a grant takes no further
     * step, so the picker opens on the next call.
     */
    private void pickImage() {

        runUnlessMemoryLow(() -> {

            int permissionCheck = ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_PERMISSION_REQUEST_CODE);
            } else {

                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A camera app is present only when resolveActivity finds a handler; then the user
                // chooses gallery or camera, otherwise the gallery opens directly.
                if (takePhotoIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    ImageImportOptionDialog dialog = ImageImportOptionDialog.newInstance();
                    dialog.setTargetFragment(this, IMAGE_IMPORT_OPTION_CODE);
                    dialog.show(getFragmentManager(), null);
                } else {
                    openGallery();
                }
            }
        });
    }

    /**
     * The chosen shape comes back under ADD_SHAPE_REQUEST_CODE and is built in onActivityResult.
     */
    private void openShapePicker() {
        ShapePickerDialog dialog = ShapePickerDialog.newInstance();
        dialog.setTargetFragment(DrawingFragment.this, ADD_SHAPE_REQUEST_CODE);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Starts with empty text; a non-empty reply under TEXT_DIALOG_REQUEST_CODE becomes a new
     * TextLayer.
     */
    private void openTextDialog() {
        TextInputDialogFragment dialog = TextInputDialogFragment.newInstance("");
        dialog.setTargetFragment(DrawingFragment.this, TEXT_DIALOG_REQUEST_CODE);
        dialog.show(getFragmentManager(), NEW_TEXT_DIALOG_TAG);
    }

    /**
     * The layers bar is shown exactly when its translationX is 0, so any other offset means it is
     * hidden and should animate in.
     */
    private void toggleLayersBar() {
        animateLayersBar(layersBar.getTranslationX() != 0);
    }

    /**
     * Pairs with snapshotState in showLayerOptions: the state taken when the window opened is
     * committed only if it changed, so selectedLayer must still be set here.
     */
    private void hideLayerWindow() {
        layerWindow.setVisibility(View.GONE);
        selectedLayer.commitStateIfChanged();
    }

    /**
     * Used when the selection tool touches a BitmapLayer: the image layer is swapped for a
     * SketchLayer holding the same pixels, and both halves are grouped into one HistoryStack so a
     * single undo reverts the swap.
     */
    private void addLayerWithUndo() {

        HistoryStack entries = new HistoryStack();
        Layer origLayer = layerView.getLayers().getSelectedLayer();
        // Detaching first yields the entry that can restore the original layer; it is also handed
        // to addLayerAction as the reconstruct entry for the new layer.
        History.HistoryEntry origEntry = layerView.detachLayer(origLayer);
        entries.push(origEntry);

        SketchLayer newLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        History.HistoryEntry entry = addLayerAction(newLayer, origEntry);
        entries.push(entry);

        // Pixels are copied after the new layer is in place, drawing the detached layer onto it
        // without scaling.
        newLayer.compositeLayerUnscaled(origLayer);

        // One push for the whole group, so the undo button reverts detach and add together.
        undoManager.push(entries);

        setUndoEnabled(true);
        setRedoEnabled(false);
    }

    /**
     * Creates an empty temporary JPEG file for the camera app to write the photo into.
     *
     * @return the created file
     * @throws IOException
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // File.createTempFile inserts its own unique digits between prefix and suffix, so two
        // photos taken within the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir returns null when shared storage is unavailable; createTempFile then
        // falls back to the default temporary directory.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Hidden position of the bottom sheet, which still leaves the paint toolbar strip visible.
     * Tablet example: sheet 400 px wide and toolbar 80 px gives translationX -320 left-to-right or
     * +320 right-to-left. On phones the sheet moves up only by the toolbar height, against
     * -sheetHeight when fully shown.
     */
    private ObjectAnimator bottomSheetHideAnimator() {
        if (isTablet) {
            if (isRightToLeft) {
                return ObjectAnimator.ofFloat(bottomSheet, "TranslationX",
                        bottomSheet.getWidth() - paintToolBar.getWidth());
            } else {
                return ObjectAnimator.ofFloat(bottomSheet, "TranslationX",
                        -(bottomSheet.getWidth() - paintToolBar.getWidth()));
            }
        } else {
            return ObjectAnimator.ofFloat(bottomSheet, "TranslationY", -paintToolBar.getHeight());
        }
    }

    /**
     * Slides the layers bar out by its own width, to the right for left-to-right layouts and to
     * the left for right-to-left; layersBarShowAnimator returns it to 0.
     */
    private ObjectAnimator layersBarHideAnimator() {
        if (isRightToLeft) {
            return ObjectAnimator.ofFloat(layersBar, "TranslationX", -layersBar.getWidth());
        } else {
            return ObjectAnimator.ofFloat(layersBar, "TranslationX", layersBar.getWidth());
        }
    }

    /**
     * CATEGORY_OPENABLE limits results to content that can be opened as a stream, which getBitmap
     * needs; the pick comes back under PHOTO_REQUEST_CODE.
     */
    private void openGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickPhotoIntent.setType("image/*");
        startActivityForResult(pickPhotoIntent, PHOTO_REQUEST_CODE);
    }

    /**
     * Compares exactly with the targets of bottomSheetShowAnimator, so mid-animation or at the
     * toolbar-only position it reports false.
     */
    private boolean isBottomSheetShown() {
        if (isTablet) {
            return bottomSheet.getTranslationX() == 0;
        } else {
            // Phone example: a 600 px sheet is shown only at translationY -600; at -80, the
            // toolbar-only position for an 80 px toolbar, it counts as hidden.
            return bottomSheet.getTranslationY() == -bottomSheet.getHeight();
        }
    }

    /**
     * Added only when the bars are hidden, so the floating show button appears after the bars have
     * left the screen.
     */
    private final Animator.AnimatorListener showBarsListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            showBarsButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Attached to every sheet and layers-bar animation so the toggle icon always matches the
     * sheet's final position, with mirrored arrows on right-to-left tablets and expand icons on
     * phones.
     */
    private final AnimatorListenerAdapter arrowUpdateListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            if (!isBottomSheetShown()) {
                if (isTablet) {
                    if (isRightToLeft) {
                        showHideBottomSheetButton.setImageResource(R.drawable.ic_left_arrow_blue_36dp);
                    } else {
                        showHideBottomSheetButton.setImageResource(R.drawable.ic_right_arrow_blue_36dp);
                    }
                } else {
                    showHideBottomSheetButton.setImageResource(R.drawable.ic_expand_more_photo_36dp);
                }
            } else {
                if (isTablet) {
                    if (isRightToLeft) {
                        showHideBottomSheetButton.setImageResource(R.drawable.ic_right_arrow_blue_36dp);
                    } else {
                        showHideBottomSheetButton.setImageResource(R.drawable.ic_left_arrow_blue_36dp);
                    }
                } else {
                    showHideBottomSheetButton.setImageResource(R.drawable.ic_expand_less_photo_36dp);
                }
            }
        }
    };
    /**
     * Non-null after selection mode has been entered once; handleBackPressed checks isFinished
     * rather than null.
     */
    private SelectionToolView selectionPanel;
    /**
     * The layer editor currently open, or null; its finish listener in openLayerOptions sets it
     * back to null.
     */
    private LayerEditor activeToolPanel;
    /**
     * onLayoutChange animates the sheet in once when this is true and clears it.
     */
    private boolean needsBottomSheetUpdate = false;
    private ImageButton showHideBottomSheetButton;
    /**
     * Layer opacity slider for the layer window. Progress maps to alpha as (progress + 10) / 100,
     * so 0 gives 0.10 and 45 gives 0.55; showLayerOptions applies the inverse alpha * 100 - 10.
     */
    private AppCompatSeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress also fires this listener, so it must tolerate no layer being chosen and
            // a view not yet bound.
            if (selectedLayer == null || opacityPercentage == null) return;
            selectedLayer.setAlpha((progress + 10) / 100f);
            opacityPercentage.setText(getString(R.string.percentage, (int) (selectedLayer.getAlpha() * 100)));
        }

        // While dragging, every panel and the window's own chrome are hidden and the background
        // made transparent, leaving only the slider over the canvas so the opacity change can be
        // judged.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            setPanelsVisibility(View.INVISIBLE);
            increaseButton.setVisibility(View.INVISIBLE);
            decreaseButton.setVisibility(View.INVISIBLE);
            layerWindowButtonsContainer.setVisibility(View.INVISIBLE);
            opacityPercentage.setVisibility(View.INVISIBLE);
            opacityTextView.setVisibility(View.INVISIBLE);
            windowLayerLine.setVisibility(View.INVISIBLE);
            layerWindowRoot.setBackgroundResource(R.color.transparent);
        }

        // Restores exactly what onStartTrackingTouch hid, including the white window background.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            setPanelsVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            layerWindowButtonsContainer.setVisibility(View.VISIBLE);
            opacityPercentage.setVisibility(View.VISIBLE);
            opacityTextView.setVisibility(View.VISIBLE);
            windowLayerLine.setVisibility(View.VISIBLE);
            layerWindowRoot.setBackgroundResource(R.color.white);
        }
    };
    private View layerWindowRoot;
    private View opacityTextView;
    private View layerWindowButtonsContainer;
    private View windowLayerLine;
    private LayerDocument sketch;
    private ViewGroup bottomSheet;
    private LayerView layerView;
    private SketchLayer.ApplyListener fillModeListener;
    private SketchLayer.SelectionListener selectionModeListener;
    /**
     * Remembered before the background picker or a layer editor takes the selection, and restored
     * when they finish.
     */
    private Layer previousSelectedLayer;
    /**
     * Camera output file, created just before the camera starts and read back when
     * TAKE_PHOTO_REQUEST_CODE returns.
     */
    private File tempImageFile;
    private View increaseButton;
    private View decreaseButton;
    /**
     * The layer whose options window is open; set in showLayerOptions and cleared after each
     * window action.
     */
    private TransformableLayer selectedLayer;
    private LayerEditTracker layerEditTracker;

    /**
     * Called from onResume() and from the load callback, whichever comes later does the work. It returns
     * early while drawingTools is null (load not finished) or when the layer view already holds
     * layers.
     */
    private void setUpUI() {

        Crashlytics.log("at the start of setUpUI()");

        // drawingTools is set only once the document exists, so on the loading path the first call
        // returns here and the load callback repeats it.
        if (drawingTools == null) return;

        // the UI was already set up
        if (layerView.getLayers().getLayers().size() != 0) return;

        Crashlytics.log("setUpUI: initializing mBrushSizeSeekBar");

        // Fresh defaults on each setup: black soft brush at stroke scale 0.2, which the size bar
        // shows as 20.
        drawingTools.getToolController().setColor(Color.BLACK);
        brushColorButton.setBackgroundColor(Color.BLACK);
        drawingTools.getToolController().setToolId(SOFT_BRUSH);
        drawingTools.getToolController().setStrokeScale(0.2f);
        mBrushPreview.setDrawingTools(drawingTools.getToolController());
        brushSizeSeekBar.setProgress((int) (drawingTools.getToolController().getStrokeScale() * 100f));
        // Inverse of the opacity bar's (progress + 10) / 100 mapping: opacity 1.0 shows as 90, and
        // 0.5 as 40.
        brushOpacitySeekBar.setProgress((int) (drawingTools.getToolController().getStrokeOpacity() * 100f - 10f));

        // The container needs the document size before the layers are attached so it can lay out
        // and scale the layer view.
        layerViewContainer.setChildDimension(sketch.getWidth(), sketch.getHeight());
        layerView.setDrawingFacade(drawingTools);
        layerView.setLayers(sketch.getLayers());

        List<Layer> layers = layerView.getLayers().getLayers();
        // The last list entry is the top layer, which the reversed list shows first, so drawing
        // starts on the topmost layer.
        layerView.getLayers().setSelectedLayer(layers.get(layers.size() - 1));

        // The adapter's list is the one later written back to the document by onPause and
        // finishSketch, so its order is the saved order.
        layerAdapter = new LayerAdapter(layers);
        layerAdapter.layers.get(layerAdapter.layers.size() - 1).setSelected(true);
        layersRecyclerView.setAdapter(layerAdapter);

        mBrushPreview.invalidate();

        Crashlytics.log("at the end of setUpUI()");
    }

    /**
     * Opens the background picker at the root layer's current color. The root layer is selected
     * and marked dirty so live picks from onDialogResult can preview, and onActivityResult later
     * keeps or reverts them and restores the previous selection.
     */
    private void openBackgroundColorPicker() {

        ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                layerView.getLayers().getRootLayer().getColor(), true);
        dialog.setTargetFragment(DrawingFragment.this, PICK_BACKGROUND_COLOR_REQUEST_CODE);

        previousSelectedLayer = layerView.getLayers().getSelectedLayer();
        selectLayer(layerView.getLayers().getRootLayer());
        layerView.getLayers().getRootLayer().markDirty();

        dialog.show(getFragmentManager(), null);
    }

    /**
     * Fits the whole sketch into the container; when it is already at that scale the same action
     * returns to scale 1.
     */
    private void zoomToFit() {

        LayerViewContainer container = layerViewContainer;

        float w = container.getWidth();
        float h = container.getHeight();
        float sw = sketch.getWidth();
        float sh = sketch.getHeight();
        float scale;
        // Example with container 1000x800: sketch 2000x1000 is larger both ways, so scale =
        // min(0.8, 0.5) = 0.5.
        if (sw > w && sh > h) {

            scale = Math.min(h / sh, w / sw);

        } else if (sw > w && sh < h) {

            // Only wider: sketch 2000x600 fits the width, 1000 / 2000 = 0.5.
            scale = w / sw;

        } else if (sw < w && sh > h) {

            // Only taller: sketch 800x1600 fits the height, 800 / 1600 = 0.5.
            scale = h / sh;

        } else {

            // Remaining cases, including a smaller sketch or an equal side: sketch 500x400 gives
            // min(2, 2) = 2, enlarging it to fill the container.
            scale = Math.min(w / sw, h / sh);
        }

        // Tapping again at the fitted scale toggles back to the native scale.
        if (container.isAtScale(scale)) {

            container.animateToScale(1f);

        } else {

            container.animateToScale(scale);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d(TAG, "onDestroy");
        Crashlytics.log("onDestroy()");

        // drawingTools is still null when a sketch load never completed.
        if (drawingTools != null) {

            drawingTools.release();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        Crashlytics.log("onPause()");

        // Tracking stops here and restarts in onResume.
        RateUsTracker.stopTracking(getContext(), this);
        layerEditTracker.logLayerEditing();
        // The tracker exists only between onResume() and onPause(). Code reached in between must allow for
        // null.
        layerEditTracker = null;

        // Both are null until the document is loaded and setUpUI has run; then there is nothing to
        // save.
        if (layerAdapter != null && sketch != null) {

            // The adapter list carries the order the user arranged, including drags, so it is
            // written back before saving.
            sketch.setLayers(layerAdapter.layers);

            if (shouldSaveOnPause) {
                // The temporary copy is discarded again by onResume or by the next activity
                // result; the keep-alive service is started alongside the save.
                FileTaskThread.getInstance(getContext()).saveTempSketch(sketch);
                FileMangerService.startKeepingAlive(getContext());
            }
        }
    }

    /**
     * Recreates the tracker, completes setup if the document is ready, and discards the temporary
     * copy saved by the last onPause(), since the live document is back in memory.
     */
    @Override
    public void onResume() {

        super.onResume();
        Crashlytics.log("at the start of onResume()");
        Log.d(TAG, "onResume()");

        RateUsTracker.startTracking(this);

        // A new tracker per resume, logged and dropped in onPause.
        layerEditTracker = new LayerEditTracker();

        setUpUI();

        // The tablet layout shows the color manager directly, so its palettes are reloaded on
        // every resume.
        if (isTablet) {

            colorManager.loadCustomPalette();
            colorManager.loadRecentPalette();
        }

        // sketch is still null while a load is pending; there is then no temporary copy of it to
        // discard.
        if (sketch != null) {

            FileTaskThread.getInstance(getContext()).discardTempSketch(sketch);
        }

        Crashlytics.log("at the end of onResume()");
    }

    @Override
    public void onStop() {

        super.onStop();
        Crashlytics.log("onStop()");
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The flag makes a layout pass trigger the show animation once rather than on every layout
        // of the sheet.
        if (needsBottomSheetUpdate) {
            animateBottomSheet(true);
            needsBottomSheetUpdate = false;
        }
    }

    /**
     * Back closes the innermost open tool first: fill editor, selection panel (applying the
     * selection), gradient panel, layer editor, layer window; only when none is open does it ask
     * whether to save. The gradient panel is checked before the layer editor because it is opened
     * on top of it.
     */
    public boolean handleBackPressed() {

        if (fillController != null && !fillController.isClosed()) {
            fillController.close(true);

        } else if (selectionPanel != null && !selectionPanel.isFinished()) {
            selectionPanel.finish(SelectionToolView.OPTION_APPLY);

        } else if (panelController != null && !panelController.isClosed()) {
            panelController.close(true);

        } else if (activeToolPanel != null && !activeToolPanel.isFinished()) {

            activeToolPanel.finish(true);

        } else if (layerWindow.getVisibility() == View.VISIBLE) {
            hideLayerWindow();
        } else {

            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    getString(R.string.message_save_sketch_or_not),
                    getString(R.string.save),
                    getString(R.string.discard));
            dialog.setTargetFragment(DrawingFragment.this, SAVE_OR_DISCARD_SKETCH_REQUEST_CODE);
            dialog.show(getFragmentManager(), "tag");
        }
        // Always consumes the press, so the activity never handles back itself.
        return true;
    }

    /**
     * Hiding these three leaves only the canvas and any editor panel in the top containers.
     */
    private void setPanelsVisibility(int visibility) {
        layersBar.setVisibility(visibility);
        actionBar.setVisibility(visibility);
        bottomSheet.setVisibility(visibility);
    }

    private void setBrushColor(int color) {

        // The color manager can report a color before the document has loaded, when there is no
        // tool controller yet.
        if (drawingTools == null) return;

        brushColorButton.setBackgroundColor(color);
        drawingTools.getToolController().setColor(color);
        mBrushPreview.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The flag is written in onSaveInstanceState(Bundle), so any instance restored from saved state closes its
        // activity.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean(BUNDLE_KEY, false)) {

            // a recreated fragment closes the activity instead of restoring its state
            super.onCreate(null);
            getActivity().finish();
            return;
        }

        super.onCreate(savedInstanceState);
        Crashlytics.log("onCreate()");

        // No options menu; all actions come from buttons and dialogs.
        setHasOptionsMenu(false);

        // Created before any path below, since undoListener pushes into it as soon as layers get
        // their host.
        undoManager = new History();

        // An id of 0 means none was given; on the loading path that selects the last temporary
        // sketch.
        long sketchId = getArguments().getLong(SKETCH_ID_KEY, 0);
        int[] sketchDimens = getArguments().getIntArray(SKETCH_DIMENSIONS_KEY);

        // Dimensions take priority over an image URI and an id: when present, an empty document of
        // that size is created under the given id.
        if (sketchDimens != null) {

            // the sketch is new
            if (FileTaskThread
                    .getInstance(getContext())
                    .hasPendingSaves()) {
                Crashlytics.logException(new Exception("Loading a sketch while there is a temp sketch"));
            }

            sketch = new LayerDocument(sketchId);
            sketch.setSize(sketchDimens[0], sketchDimens[1]);

            drawingTools = new DrawingFacade(getContext(),
                    sketch.getWidth(),
                    sketch.getHeight());

            // Starts with no user layers; setUpUI still expects the document's layer list to have
            // a last entry to select.
            sketch.initLayers(new Layer[0]);
            registerLayerListeners();

            Crashlytics.log("creating a new sketch");

        } else if (getArguments().getParcelable(IMAGE_URI_KEY) != null) {

            Crashlytics.log("Creating a sketch from an image");

            try {
                // Reads the whole image at full resolution before any resizing.
                Bitmap importedBitmap = MediaStore.Images.Media
                        .getBitmap(getContext().getContentResolver(),
                                (Uri) getArguments().getParcelable(IMAGE_URI_KEY));

                // get the maximum width and the maximum height of the screen in pixels
                Point displaySize = new Point();
                // getRealSize includes the system bars, so the screen bound is the full display.
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(displaySize);
                float screenWidth = displaySize.x;
                float screenHeight = displaySize.y;
                float bitmapWidth = importedBitmap.getWidth();
                float bitmapHeight = importedBitmap.getHeight();

                // set the ratio to 1 to avoid unnecessarily resizing the image.
                float ratio = 1;

                // Both sides too large: fit the height, then fall back to the width if still too
                // wide. Example: screen 1080x1920 and bitmap 3000x4000 gives 1920/4000 = 0.48,
                // width 1440 > 1080, so ratio = 1080/3000 = 0.36 and the result is 1080x1440.
                if (bitmapWidth > screenWidth && bitmapHeight > screenHeight) {

                    ratio = screenHeight / bitmapHeight;
                    int desiredwidth = (int) (importedBitmap.getWidth() * ratio);
                    if (desiredwidth > screenWidth)
                        ratio = screenWidth / bitmapWidth;

                } else if (bitmapWidth > screenWidth && bitmapHeight < screenHeight) {
                    // Only the width exceeds the screen, so the width sets the ratio; a side
                    // exactly equal to the screen falls through with ratio 1.
                    ratio = screenWidth / bitmapWidth;
                } else if (bitmapWidth < screenWidth && bitmapHeight > screenHeight) {
                    ratio = screenHeight / bitmapHeight;
                }

                // A ratio of 1 means the image already fits, so no copy is made.
                if (ratio != 1) {

                    importedBitmap = AppUtils.resizeBitmap(importedBitmap,
                            (int) (importedBitmap.getWidth() * ratio),
                            (int) (importedBitmap.getHeight() * ratio));
                }

                // The current time in milliseconds serves as the new document's id.
                sketch = new LayerDocument(System.currentTimeMillis());

                // using the same sizing strategy exhibited above
                if (bitmapWidth < screenWidth &&
                        bitmapHeight < screenHeight) {

                    // A smaller image keeps its pixels, but the document is enlarged to the screen
                    // by the same height-then-width rule. Example: 540x960 on a 1080x1920 screen
                    // gives ratio 2, width 1080 is not over 1080, so the document is 1080x1920.
                    ratio = screenHeight / bitmapHeight;
                    int desiredwidth = (int) (importedBitmap.getWidth() * ratio);
                    if (desiredwidth > screenWidth)
                        ratio = screenWidth / bitmapWidth;
                    sketch.setSize(
                            (int) (importedBitmap.getWidth() * ratio),
                            (int) (importedBitmap.getHeight() * ratio));
                } else {
                    // Otherwise the document takes the size of the image after any downscale
                    // above.
                    sketch.setSize(importedBitmap.getWidth(), importedBitmap.getHeight());
                }

                // The facade is sized to the final document, so it is created only after setSize.
                drawingTools = new DrawingFacade(getContext(),
                        sketch.getWidth(),
                        sketch.getHeight());

                BitmapLayer backgroundLayer =
                        new BitmapLayer(sketch.getWidth(), sketch.getHeight());

                backgroundLayer.setBitmap(importedBitmap);
                // The layer needs the undo host before its first edit.
                backgroundLayer.setHost(undoListener);

                if (bitmapWidth < screenWidth &&
                        bitmapHeight < screenHeight) {

                    // Same condition as the enlargement above: the small bitmap is drawn at the
                    // ratio that filled the screen and centered, instead of being resampled.
                    backgroundLayer.setContentScale(ratio);
                    backgroundLayer.centerInBounds();
                }

                // The imported image becomes the only user layer.
                sketch.initLayers(new Layer[]{backgroundLayer});
                registerLayerListeners();

                // Diagnostics only: reports a bitmap still larger than the screen after resizing.
                if (importedBitmap.getWidth() > screenWidth ||
                        importedBitmap.getHeight() > screenHeight)
                    Crashlytics.logException(new Exception("In creating a sketch: sw = " +
                            screenWidth + ", sh = " + screenHeight + ", bw = " +
                            importedBitmap.getWidth() + ", bh = " + importedBitmap.getHeight()));

                // Reports when the displayed image overshoots the screen on either side, or
                // touches neither screen edge.
                float scaledWidth = importedBitmap.getWidth() * backgroundLayer.getContentScale();
                float scaledHeight = importedBitmap.getHeight() * backgroundLayer.getContentScale();
                if (!(scaledHeight <= screenHeight) || !(scaledWidth <= screenWidth)
                        || scaledHeight != screenHeight && scaledWidth != screenWidth) {
                    Crashlytics.log("scaledWidth = " + scaledWidth);
                    Crashlytics.log("scaledHeight = " + scaledHeight);
                    Crashlytics.log("screenWidth = " + screenWidth);
                    Crashlytics.log("screenHeight = " + screenHeight);
                    Crashlytics.logException(new Exception("While creating a sketch: " +
                            "displayed ImageLayer is larger than the screen."));
                }
            } catch (IOException e) {

                Log.e(TAG, "onCreate: failed to load an image", e);
                Toast.makeText(getContext(), R.string.failed_to_load_image, Toast.LENGTH_LONG).show();
                // Without an image there is nothing to edit, so the activity closes and onCreate
                // returns before the mode listeners are set up.
                getActivity().finish();
                Crashlytics.logException(e);
                return;
            }
        } else {

            Crashlytics.log("Loading a sketch");
            // The wait dialog stays up until the load callback dismisses it by its tag.
            PleaseWaitDialogFragment.newInstance().show(
                    getFragmentManager(), PLEASE_WAIT_DIALOG_TAG);
            // Delivered by FileTaskThread after onCreate has returned. Its parameter shadows the
            // field, hence the explicit DrawingFragment.this.sketch.
            FileTaskThread.LoadCallback callback = new FileTaskThread.LoadCallback() {
                @Override
                public void onSketchLoaded(LayerDocument sketch) {

                    // A missing document, or a null from getFragmentManager(), closes the activity instead of
                    // leaving an empty canvas.
                    if (sketch == null || getFragmentManager() == null) {
                        Crashlytics.logException(new Exception());
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                        return;
                    }
                    DrawingFragment.this.sketch = sketch;
                    drawingTools = new DrawingFacade(getContext(),
                            DrawingFragment.this.sketch.getWidth(),
                            DrawingFragment.this.sketch.getHeight());

                    // Layers loaded from storage get their host and mode listeners here; setUpUI
                    // then does the view setup unless onResume is still to come.
                    registerLayerListeners();
                    setUpUI();

                    // A missing wait dialog makes findFragmentByTag return null and the cast call
                    // throws; that case is logged instead of crashing.
                    try {
                        ((androidx.fragment.app.DialogFragment) getFragmentManager()
                                .findFragmentByTag(PLEASE_WAIT_DIALOG_TAG)).dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            };

            // A real id loads that sketch; id 0 falls back to the last temporary sketch.
            if (sketchId != 0) {

                if (FileTaskThread.getInstance(getContext()).hasPendingSaves()) {
                    Crashlytics.logException(new Exception("Loading a sketch while there is a temp sketch"));
                }

                // the sketch is not new
                FileTaskThread.getInstance(getContext())
                        .loadSketch(sketchId, callback);
            } else {
                // the user has a temporary sketch saved
                FileTaskThread.getInstance(getContext())
                        .loadLastTempSketch(callback);
            }
        }

        // Entered by a SketchLayer when a fill is applied: panels hide, the fill shader resets to
        // the plain brush color, and a gradient editor opens in the first top container.
        fillModeListener = () -> {

            Crashlytics.log("onFillModeEnter");

            if (!(layerView.getLayers().getSelectedLayer() instanceof SketchLayer)) {
                Crashlytics.logException(new Exception("Entering FillMode while the selected layer is not a SketchLayer"));
            }

            setPanelsVisibility(View.INVISIBLE);
            int color = drawingTools.getToolController().getColor();
            // A null shader with the current color gives a solid fill until the editor sets a
            // gradient.
            drawingTools.getToolController().setFillShader(null, color);

            fillController = new ShaderGradientEditor(
                    topViewContainer0,
                    layerViewContainer,
                    color,
                    drawingTools,
                    shaderColor -> {
                        // The picker reports colors live through onDialogResult, which forwards
                        // them to fillController while it is non-null.
                        ColorPickerDialog dialog =
                                ColorPickerDialog.newInstance(shaderColor, false);
                        dialog.setTargetFragment(DrawingFragment.this, SHADER_COLOR_SELECT_REQUEST);
                        dialog.show(getFragmentManager(), null);
                    }, apply -> {
                // On close the fill is applied or dropped according to apply, and fillController
                // is cleared so back presses no longer route to it.
                setPanelsVisibility(View.VISIBLE);
                ((SketchLayer) layerView.getLayers().getSelectedLayer()).applySelection(apply);
                fillController = null;
            });
        };

        // OPTION_APPLY hides the selection, OPTION_ERASE erases it, OPTION_CUT cuts it into a new
        // layer with one undo step, and anything else copies it into a new layer.
        selectionModeListener = () -> {

            setPanelsVisibility(View.INVISIBLE);

            // The first callback switches the selected SketchLayer between normal and inverted
            // selection.
            selectionPanel = new SelectionToolView(topViewContainer0,
                    inverted -> {

                        SketchLayer layer = (SketchLayer) layerView.getLayers().getSelectedLayer();
                        layer.setEraseMode(inverted);

                    }, option -> {

                setPanelsVisibility(View.VISIBLE);

                SketchLayer layer = (SketchLayer) layerView.getLayers().getSelectedLayer();

                // Applying keeps the pixels and just hides the selection outline.
                if (option == SelectionToolView.OPTION_APPLY) {

                    layer.hideSelection();

                } else if (option == SelectionToolView.OPTION_ERASE) {

                    layer.deleteSelectedPath();

                } else {

                    // option 1 cuts the selection, any other option copies it into a new layer
                    Runnable runnable = () -> {
                        HistoryStack entries = null;
                        Bitmap bitmap;
                        int[] location = new int[2];

                        // A cut records the layer's state before removing pixels, so undo can
                        // bring them back.
                        if (option == SelectionToolView.OPTION_CUT) {

                            entries = new HistoryStack();
                            History.HistoryEntry entry = layer.captureSelection();
                            entries.push(entry);

                            // location receives the top-left of the extracted pixels, used to
                            // place the new layer at the same spot.
                            bitmap = layer.cutSelection(location);

                        } else {

                            bitmap = layer.extractSelection(location);
                        }

                        // The selection overlay is hidden on both paths after the pixels are taken.
                        layer.hideSelection();

                        // No bitmap means no new layer; the source layer is left with its
                        // selection hidden.
                        if (bitmap != null) {

                            BitmapLayer newLayer = new BitmapLayer(sketch.getWidth(), sketch.getHeight());
                            // The new layer copies the source's opacity and color adjustments so
                            // the moved pixels look the same as before.
                            newLayer.setAlpha(layer.getAlpha());
                            newLayer.setHueRotation(layer.getHueRotation());
                            newLayer.setSaturation(layer.getSaturation());
                            newLayer.setBrightness(layer.getBrightness());
                            newLayer.setContrast(layer.getContrast());
                            newLayer.setWarmth(layer.getWarmth());

                            newLayer.setBitmap(bitmap);
                            newLayer.setHost(undoListener);

                            newLayer.setTranslationAt(location[0], location[1]);

                            // A cut groups the capture and the new layer into one undo step; a
                            // copy is added through addLayer alone.
                            if (option == SelectionToolView.OPTION_CUT) {

                                History.HistoryEntry entry = layerView.addLayerWithState(
                                        newLayer, null, true);
                                entries.push(entry);
                                undoManager.push(entries);

                                setUndoEnabled(true);
                                setRedoEnabled(false);
                            } else {
                                layerView.addLayer(newLayer, true);
                            }
                        }
                    };

                    // When the low-memory dialog is shown the runnable never runs. The selection is
                    // still hidden here, as on every other path.
                    if (!runUnlessMemoryLow(runnable)) {
                        layer.hideSelection();
                    }
                }
            });
        };
    }

    /**
     * Host and both mode listeners are set before addLayer, since onLayerAdded selects the layer
     * immediately; the flag is passed to addLayer unchanged.
     */
    private void addNewSketchLayer(boolean shouldScrollTop) {

        SketchLayer sketchLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        sketchLayer.setHost(undoListener);
        sketchLayer.setApplyListener(fillModeListener);
        sketchLayer.setSelectionListener(selectionModeListener);
        layerView.addLayer(sketchLayer, shouldScrollTop);
    }

    /**
     * The flag is cleared first so the onPause() that follows finishing does not also write a temporary
     * copy. Saving writes the adapter's order; discarding deletes the id's temporary files.
     */
    private void finishSketch(boolean shouldSave) {

        shouldSaveOnPause = false;
        // Tracking uses the adapter list, the same order that is saved.
        DrawingFinishTracker.trackDrawingFinish(layerAdapter.layers, shouldSave);

        if (shouldSave) {

            sketch.setLayers(layerAdapter.layers);
            FileTaskThread.getInstance(getContext()).saveSketch(sketch);
            FileMangerService.startKeepingAlive(getContext());

        } else {

            FileTaskThread.getInstance(getContext())
                    .deleteTempFiles(sketch.getId());
        }

        Activity activity = getActivity();

        // getActivity returns null once the fragment is detached.
        if (activity != null) {

            activity.finish();
        }
    }

    /**
     * Skips work when the state is unchanged; otherwise it swaps between the active and the
     * inactive icon.
     */
    private void setRedoEnabled(boolean value) {
        if (value == redoButton.isEnabled()) return;
        redoButton.setEnabled(value);
        if (value) {
            redoButton.setImageResource(R.drawable.ic_redo_36dp);
        } else {
            redoButton.setImageResource(R.drawable.ic_redo_inactive_36dp);
        }
    }

    /**
     * Same pattern as setRedoEnabled; onCreateView calls it with false at startup so the button
     * starts disabled.
     */
    private void setUndoEnabled(boolean value) {
        if (value == undoButton.isEnabled()) return;
        undoButton.setEnabled(value);
        if (value) {
            undoButton.setImageResource(R.drawable.ic_undo_36dp);
        } else {
            undoButton.setImageResource(R.drawable.ic_undo_inactive_36dp);
        }
    }

    /**
     * Full-screen toggle for the bars. Showing restores the action bar and the toolbar-only sheet
     * position but leaves the layers bar hidden; hiding moves the sheet fully away, lifts the
     * action bar and hides the layers bar.
     */
    private void animateBars(boolean shouldAnimateIn) {

        AnimatorSet set = new AnimatorSet();
        set.addListener(arrowUpdateListener);

        if (shouldAnimateIn) {

            // The floating show button goes away at once; showBarsListener brings it back only
            // after a hide animation.
            showBarsButton.setVisibility(View.GONE);

            ObjectAnimator bottomSheetAnimator = bottomSheetHideAnimator();

            set.play(bottomSheetAnimator)
                    .with(ObjectAnimator.ofFloat(actionBar, "TranslationY", 0));

        } else {

            // Tablets move the sheet sideways by its whole width, past the toolbar-only offset;
            // phones use translationY 0.
            ObjectAnimator bottomSheetAnimator;
            if (isRightToLeft) {

                if (isTablet) {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet, "TranslationX", bottomSheet.getWidth());
                } else {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet, "TranslationY", 0);
                }
            } else {
                if (isTablet) {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet, "TranslationX", -bottomSheet.getWidth());
                } else {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet, "TranslationY", 0);
                }
            }

            set.play(bottomSheetAnimator)
                    .with(ObjectAnimator.ofFloat(actionBar, "TranslationY", -actionBar.getHeight()))
                    .with(layersBarHideAnimator()); // hide the layersBar immediately

            // Only this branch reveals the show button, once the bars are gone.
            set.addListener(showBarsListener);
        }

        set.start();
    }

    /**
     * @param shouldAnimateIn true if the sheet should be shown, false if it should be hidden
     */
    private void animateBottomSheet(boolean shouldAnimateIn) {

        // Shows or hides the sheet; the arrow icon updates when the animation ends.
        AnimatorSet set = new AnimatorSet();

        if (shouldAnimateIn) {

            if (isTablet) {
                set.play(bottomSheetShowAnimator());
            } else {
                // On phones the layers bar slides out first and the sheet shows after it;
                // animateLayersBar does the reverse.
                set.play(bottomSheetShowAnimator())
                        .after(layersBarHideAnimator());
            }
        } else {
            set.play(bottomSheetHideAnimator());
        }

        set.addListener(arrowUpdateListener);
        set.start();
    }

    private ObjectAnimator bottomSheetShowAnimator() {
        if (isTablet) {
            return ObjectAnimator.ofFloat(bottomSheet, "TranslationX", 0);
        } else {
            return ObjectAnimator.ofFloat(bottomSheet, "TranslationY", -bottomSheet.getHeight());
        }
    }

    /**
     * @param shouldAnimateIn true if the layers bar should shown, false if it should be hidden
     */
    private void animateLayersBar(boolean shouldAnimateIn) {

        // Shows or hides the layers bar; on phones showing it first hides the sheet, mirroring
        // animateBottomSheet.
        AnimatorSet set = new AnimatorSet();
        set.addListener(arrowUpdateListener);

        if (shouldAnimateIn) {

            if (isTablet) {

                set.play(layersBarShowAnimator());
            } else {
                set.play(bottomSheetHideAnimator())
                        .before(layersBarShowAnimator());
            }
        } else {

            set.play(layersBarHideAnimator());
        }

        set.start();
    }

    private ObjectAnimator layersBarShowAnimator() {
        return ObjectAnimator.ofFloat(layersBar, "TranslationX", 0);
    }

    /**
     * Marks the state as saved. The check at the top of onCreate(Bundle) reads it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(BUNDLE_KEY, true);
    }

    /**
     * Any of the three arguments may be null or 0. onCreate(Bundle) decides the path from which ones are
     * present.
     */
    public static Fragment newInstance(Parcelable uri, long sketchId, int[] sketchDimen) {

        // onCreate checks dimensions first, then the URI, then the id, so passing dimensions wins
        // over a URI.
        Fragment result = new DrawingFragment();
        Bundle b = new Bundle();
        b.putParcelable(IMAGE_URI_KEY, uri);
        b.putLong(SKETCH_ID_KEY, sketchId);
        b.putIntArray(SKETCH_DIMENSIONS_KEY, sketchDimen);
        result.setArguments(b);
        return result;
    }

    /**
     * Returns null while a sketch is still loading.
     */
    @Override
    public LayerDocument getDocument() {
        return sketch;
    }

    /**
     * Low-memory test: true only when both the heap in use (minus the undo history's bytes) and
     * the document's own bytes exceed 65% of the maximum heap. Example: a 256 MB max heap gives
     * about 166 MB; 200 MB in use minus 20 MB of undo leaves 180 MB, so the result is true only
     * if the sketch also holds more than 166 MB.
     */
    @Override
    public boolean isMemoryLow() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        final double maxUsagePercentage = .65;
        long available = (long) (maxMemory * maxUsagePercentage);
        // Heap in use is total minus free; the undo history's bytes are then excluded from it.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        usedMemory -= undoManager.getByteCount();
        return usedMemory > available && sketch.getTotalBytes() > available;
    }

    /**
     * Opens the editor matching the layer's type in the first top container. Panels hide while it
     * is open, and its finish listener restores them, keeps or reverts the edits, reselects the
     * earlier layer and clears activeToolPanel.
     */
    private void openLayerOptions(Layer layerToEdit) {

        // Every layer reached here is cast to TransformableLayer, including those that match none
        // of the editor types below.
        TransformableLayer layer = (TransformableLayer) layerToEdit;

        previousSelectedLayer = layerView.getLayers().getSelectedLayer();
        selectLayer(layerToEdit);

        // A hidden layer is made visible so its edits can be seen.
        if (!layerToEdit.isEnabled()) {

            layerView.toggleVisibility(layerToEdit);
        }

        // Dirty marks the start of an edit that clearDirty later applies or reverts according to
        // shouldApply.
        layerToEdit.markDirty();

        setPanelsVisibility(View.INVISIBLE);
        LayerEditor.OnFinishListener listener =
                (shouldApply, finishedLayer, state) -> {
                    setPanelsVisibility(View.VISIBLE);
                    finishedLayer.clearDirty(shouldApply);
                    selectLayer(previousSelectedLayer);
                    activeToolPanel = null;
                };

        // The instanceof chain stops at the first match, so a type fitting several checks gets the
        // earliest editor.
        if (layer instanceof BitmapLayer) {

            activeToolPanel = ImageLayerEditor.create(
                    layer,
                    topViewContainer0,
                    listener);

        } else if (layer instanceof SketchLayer) {

            activeToolPanel = SketchLayerEditor.create(
                    layer,
                    topViewContainer0,
                    listener);

        } else if (layer instanceof TextLayer) {

            activeToolPanel = TextLayerEditor.create(
                    layer,
                    topViewContainer0,
                    listener,
                    view -> {
                        // Edits the current text; the reply under
                        // TEXT_DIALOG_ON_ACTION_MODE_REQUEST_CODE updates or removes the layer.
                        TextLayer textLayer = (TextLayer) activeToolPanel.getLayer();
                        TextInputDialogFragment dialog =
                                TextInputDialogFragment.newInstance(textLayer.getText());
                        dialog.setTargetFragment(DrawingFragment.this, TEXT_DIALOG_ON_ACTION_MODE_REQUEST_CODE);
                        dialog.show(getFragmentManager(), NEW_TEXT_DIALOG_TAG);
                    },
                    view -> {
                        // for changing the font of the text layer
                        TextLayer textLayer = (TextLayer) activeToolPanel.getLayer();
                        // Opens with the layer's current font; the reply under
                        // FONTS_PICKER_REQUEST_CODE is passed to the editor.
                        FontPickerDialog dialog = FontPickerDialog.withFontSettings(
                                textLayer.getFontFamily(),
                                textLayer.getFontStyle());

                        dialog.setTargetFragment(DrawingFragment.this, FONTS_PICKER_REQUEST_CODE);
                        dialog.show(getFragmentManager(), null);
                    },
                    view -> {
                        // for changing the gradient color of the text layer
                        TextLayer textLayer = (TextLayer) activeToolPanel.getLayer();

                        // The gradient editor goes into the second top container, above the layer
                        // editor, with a fixed starting color. Its color button opens a picker at
                        // white whose live picks reach onDialogResult as TEXT_COLOR_SELECT_REQUEST
                        // while panelController is set.
                        this.panelController = new ColorGradientEditor(
                                this.topViewContainer1,
                                layerViewContainer, 0xff121212,
                                textLayer,
                                shaderColor -> {
                                    ColorPickerDialog dialog =
                                            ColorPickerDialog.newInstance(Color.WHITE, false);
                                    dialog.setTargetFragment(DrawingFragment.this, TEXT_COLOR_SELECT_REQUEST);
                                    dialog.show(getFragmentManager(), null);
                                }, apply -> {

                            this.panelController = null;
                        });
                    });
        } else if (layerToEdit instanceof OutlinedShape) {

            // Shapes and curves share one editor, whose color button opens the same gradient
            // editor with SHAPE_COLOR_SELECT_REQUEST.
            activeToolPanel = ShapeCurveLayerEditor.create(
                    topViewContainer0, (OutlinedShape) layerToEdit, listener,
                    view -> {

                        OutlinedShape shape = (OutlinedShape) activeToolPanel.getLayer();

                        panelController = new ColorGradientEditor(
                                this.topViewContainer1,
                                layerViewContainer,
                                0xff121212,
                                shape,
                                shaderColor -> {
                                    ColorPickerDialog dialog = ColorPickerDialog.newInstance(Color.WHITE, false);
                                    dialog.setTargetFragment(DrawingFragment.this, SHAPE_COLOR_SELECT_REQUEST);
                                    dialog.show(getFragmentManager(), null);
                                },

                                apply -> panelController = null);
                    }
            );
        } else {

            // Any other layer type gets no editor; the panels stay hidden and activeToolPanel
            // keeps its previous value.
            Crashlytics.logException(new Exception());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Tablet means the is_phone resource is false; together with the direction flag it drives
        // every animation offset and icon choice.
        isTablet = !getResources().getBoolean(R.bool.is_phone);
        isRightToLeft = getResources().getBoolean(R.bool.is_right_to_left);

        View root = inflater.inflate(R.layout.fragment_drawing, container, false);
        pixelSelector = root.findViewById(R.id.location_selector);

        topViewContainer0 = root.findViewById(R.id.top_view_container_0);
        topViewContainer1 = root.findViewById(R.id.top_view_container_1);
        layerViewContainer = root.findViewById(R.id.container);
        // A touch on the canvas on tablets ends color editing and saves a pending color to the
        // palette; on phones it closes the open sheet, or else the open layers bar.
        layerViewContainer.setOnTouchStartListener(() -> {

            if (isTablet) {
                AppUtils.hideKeyboard(getContext(), layerViewContainer);
                colorManager.clearEditFocus();
                colorManager.saveColorToPalette();
                colorManager.clearPendingColor();
                colorManager.loadRecentPalette();
            } else {
                if (isBottomSheetShown()) {
                    animateBottomSheet(false);
                } else if (layersBar.getTranslationX() == 0) {
                    toggleLayersBar();
                }
            }
        });

        layerView = root.findViewById(R.id.layers_view);
        layerView.setLayerViewListener(new LayerView.LayerViewListener() {

            // Looks only above the selected layer for an enabled SketchLayer. If the selected
            // layer is not in the list, indexOf gives -1 and the search starts at index 0; null
            // means none was found.
            private SketchLayer findNextSketchLayer() {
                List<Layer> layers = layerView.getLayers().getLayers();
                int i = layers.indexOf(layerView.getLayers().getSelectedLayer()) + 1;

                for (; i < layers.size(); i++) {

                    if (layers.get(i) instanceof SketchLayer &&
                            layers.get(i).isEnabled()) {

                        return (SketchLayer) layers.get(i);
                    }
                }

                return null;
            }

            // Editing moves to the next drawable layer above, or adds a new sketch layer when
            // there is none.
            @Override
            public void onLayerEdit() {

                SketchLayer sketchLayer = findNextSketchLayer();

                if (sketchLayer != null) {

                    selectLayer(sketchLayer);
                } else {
                    // add a new layer above the selected layer
                    addNewSketchLayer(false);
                }
            }

            // Decides whether a touch on the canvas is dropped; returning false lets the stroke
            // reach the newly chosen layer.
            @Override
            public boolean isTouchBlocked() {

                int selectedTool = drawingTools.getToolController().getToolId();

                // The selection tool works only on a BitmapLayer, which is first turned into a
                // sketch layer with one undo step; any other layer type blocks the touch with a
                // message.
                if (selectedTool == NON_MASKING_SELECTION) {

                    if (layerView.getLayers().getSelectedLayer() instanceof BitmapLayer) {

                        addLayerWithUndo();
                    } else {

                        Toast.makeText(getContext(), R.string.selection_tool_error_message, Toast.LENGTH_LONG).show();
                        return true;
                    }

                } else if (selectedTool == ERASER || selectedTool == BUCKET) {

                    // Eraser and bucket have nothing to act on here, so the touch is blocked with
                    // a tool-specific message.
                    String message;
                    if (selectedTool == BUCKET) {
                        message = DrawingFragment.this.getString(R.string.fill_tool_error_message);
                    } else {
                        // selected tool is the eraser
                        message = DrawingFragment.this.getString(R.string.eraser_error_message);
                    }
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    return true;

                } else {

                    // Other tools draw on the next sketch layer above, or on a new one.
                    SketchLayer sketchLayer = findNextSketchLayer();

                    if (sketchLayer != null) {

                        selectLayer(sketchLayer);
                    } else {
                        // add a new layer above the selected layer
                        addNewSketchLayer(false);
                    }
                }
                return false;
            }
        });

        // The manager reports its own structural changes, such as add, remove and move, through
        // the same undo host.
        layerView.getLayers().setHost(undoListener);

        // Keeps the adapter list in step with the LayerManager and moves the selection to the
        // affected layer.
        layerView.getLayers().setListener(new LayerManager.LayerListener() {

            @Override
            public void onLayerAdded(Layer layer, int index, boolean shouldOpenMenu) {

                layerAdapter.layers.add(index, layer);
                layerAdapter.notifyItemInserted(index);
                selectLayer(layer);
                // With the reversed layout the last position is at the top, so the list scrolls to
                // the newest top layer.
                layersRecyclerView.scrollToPosition(layerAdapter.getItemCount() - 1);

                // Text, image and shape layers added with the flag go straight into their editor;
                // sketch layers never do.
                if (shouldOpenMenu && !(layer instanceof SketchLayer)) {
                    openLayerOptions(layer);
                }
            }

            @Override
            public void onLayerRemoved(Layer layer) {

                int originIndex = layerAdapter.layers.indexOf(layer);
                layerAdapter.layers.remove(originIndex);

                int newIndex;
                // Selects the neighbor that takes the removed layer's place, or the new last one.
                // Example: with 4 layers, removing index 3 selects index 2, and removing index 1
                // selects the new index 1.
                if (originIndex == layerAdapter.layers.size()) {
                    newIndex = originIndex - 1;
                } else {
                    newIndex = originIndex;
                }

                layerAdapter.notifyItemRemoved(originIndex);
                selectLayer(layerAdapter.layers.get(newIndex));
            }

            // Moves reported by the manager are applied to the adapter list.
            @Override
            public void onLayerMoved(int from, int to) {
                layerAdapter.moveLayer(from, to);
            }

            // Only the row's icon needs rebinding after a visibility toggle.
            @Override
            public void onLayerVisibilityChanged(Layer layer) {
                layerAdapter.notifyItemChanged(layerAdapter.layers.indexOf(layer));
            }
        });


        actionBar = root.findViewById(R.id.action_bar);
        View doneButton = root.findViewById(R.id.done);
        // Done saves and closes without asking.
        doneButton.setOnClickListener(v -> finishSketch(true));

        undoButton = root.findViewById(R.id.undo);
        // The owner of the entry applies it and returns the inverse entry, which goes onto the
        // redo stack. The button is disabled whenever the undo stack is empty, so popUndo is never
        // reached with nothing to pop.
        undoButton.setOnClickListener(v -> {
                    History.HistoryEntry entry = undoManager.popUndo();
                    History.HistoryEntry redoEntry = entry.getOwner().applyEntry(entry);
                    undoManager.pushRedo(redoEntry);
                    setUndoEnabled(!undoManager.isUndoEmpty());
                    setRedoEnabled(true);
                }
        );

        // nothing to undo or redo at the start
        setUndoEnabled(false);

        redoButton = root.findViewById(R.id.redo);
        // Mirror of undo: the owner applies the redo entry and returns the entry that undoes it
        // again.
        redoButton.setOnClickListener(v -> {

            History.HistoryEntry redoEntry = undoManager.popRedo();
            History.HistoryEntry undoEntry = redoEntry.getOwner().applyEntry(redoEntry);
            undoManager.pushUndo(undoEntry);

            setRedoEnabled(!undoManager.isRedoEmpty());
            setUndoEnabled(true);
        });
        // The early return in setRedoEnabled needs the button to start in a known state, so it is
        // set disabled here.
        setRedoEnabled(false);

        View layersButton = root.findViewById(R.id.hide_show_layers);
        layersButton.setOnClickListener(v -> toggleLayersBar());

        // Tablet layouts have direct buttons for these actions; phones reach the same actions
        // through the more-options dialog and onActivityResult.
        if (isTablet) {

            View addImageButton = root.findViewById(R.id.add_image);
            addImageButton.setOnClickListener(v -> pickImage());

            View addShapeButton = root.findViewById(R.id.add_shape);
            addShapeButton.setOnClickListener(v -> openShapePicker());

            View addTextButton = root.findViewById(R.id.add_text);
            addTextButton.setOnClickListener(v -> openTextDialog());

            View zoomOutButton = root.findViewById(R.id.zoom_out);
            zoomOutButton.setOnClickListener(v -> zoomToFit());
        } else {

            View menuButton = root.findViewById(R.id.menu);
            menuButton.setOnClickListener(v -> {

                MoreOptionsDialog dialog = MoreOptionsDialog.newInstance();
                dialog.setTargetFragment(DrawingFragment.this, MORE_OPTIONS_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            });
        }

        // Hiding the bars is undone by the floating show button.
        hideBarsButton = root.findViewById(R.id.hide_bars);
        hideBarsButton.setOnClickListener(v -> animateBars(false));

        showBarsButton = root.findViewById(R.id.show_bars);
        showBarsButton.setOnClickListener(v -> animateBars(true));

        ImageButton addLayerButton = root.findViewById(R.id.add_layer_button);
        // New layers are added under the memory check and scroll the list to the top.
        addLayerButton.setOnClickListener(v -> runUnlessMemoryLow(() -> addNewSketchLayer(true)));

        showHideBottomSheetButton = root.findViewById(R.id.show_hide_bottom_sheet);

        // The default icon suits left-to-right; right-to-left tablets start with the mirrored
        // arrow.
        if (isTablet && isRightToLeft) {
            showHideBottomSheetButton.setImageResource(R.drawable.ic_right_arrow_blue_36dp);
        }
        showHideBottomSheetButton.setOnClickListener(v -> animateBottomSheet(!isBottomSheetShown()));

        //region Init Paint tool bar

        paintToolBar = root.findViewById(R.id.paint_tool_bar);

        View colorPickerView = root.findViewById(R.id.pt_color_manager_view);
        // The color manager view exists only in some layouts, so everything depending on it is
        // skipped when the lookup returns null.
        if (colorPickerView != null) {

            colorManager = new ColorManagerView(colorPickerView, false, Color.BLACK);
            colorManager.setColorChangedListener(this::setBrushColor);
            colorManager.clearSwatchSelection();
        }

        View pickPixelButton = root.findViewById(R.id.pick_pixel);
        if (pickPixelButton != null) {

            pickPixelButton.setOnClickListener(view -> {

                int color = drawingTools.getToolController().getColor();
                pickPixelColor(color, pixelColor -> {
                    // OR-ing in 0xff000000 sets the alpha byte to full, so a picked pixel always
                    // gives an opaque brush color.
                    setBrushColor(0xff000000 | pixelColor);
                    colorManager.loadRecentPalette();
                });
            });
        }


        bottomSheet = root.findViewById(R.id.bottom_sheet);
        // Lets onLayoutChange react once the sheet has been laid out.
        bottomSheet.addOnLayoutChangeListener(this);

        brushColorButton = root.findViewById(R.id.brush_color);
        // Phones open a brush color dialog; on tablets the sheet itself holds the color manager,
        // so the button toggles the sheet.
        brushColorButton.setOnClickListener(v -> {

            if (!isTablet) {

                ColorPickerDialog dialog = ColorPickerDialog.newInstanceForBrush(
                        drawingTools.getToolController().getColor());

                dialog.setTargetFragment(DrawingFragment.this, PICK_BRUSH_COLOR_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            } else {

                animateBottomSheet(!isBottomSheetShown());
            }
        });

        // Each tool button follows one pattern: ignore the tap while the facade is busy, set the
        // tool id, then highlight the button through selectBrushButton.
        bucketTool = root.findViewById(R.id.pt_bucket);
        bucketTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(BUCKET);
            selectBrushButton(bucketTool);
        });

        selectionTool = root.findViewById(R.id.pt_selection);
        selectionTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(NON_MASKING_SELECTION);
            selectBrushButton(selectionTool);
        });

        eraserTool = root.findViewById(R.id.pt_eraser);
        eraserTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(ERASER);
            selectBrushButton(eraserTool);
        });

        pencilTool = root.findViewById(R.id.pt_pencil);
        pencilTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(SOFT_BRUSH);
            selectBrushButton(pencilTool);
        });

        crayonTool = root.findViewById(R.id.pt_crayon);
        crayonTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(HARD_BRUSH);
            selectBrushButton(crayonTool);
        });

        calligraphyTool = root.findViewById(R.id.pt_calligraphy);
        calligraphyTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(CALLIGRAPHY_PEN);
            selectBrushButton(calligraphyTool);
        });

        brush0Tool = root.findViewById(R.id.pt_brush_0);
        brush0Tool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(MARKER);
            selectBrushButton(brush0Tool);
        });

        brush1Tool = root.findViewById(R.id.pt_brush_1);
        brush1Tool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(NON_PRESSURE_SENSITIVE_ATLAS);
            selectBrushButton(brush1Tool);
        });

        penTool = root.findViewById(R.id.pt_pen);
        penTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(DRY_PEN);
            selectBrushButton(penTool);
        });

        markerTool = root.findViewById(R.id.pt_marker);
        markerTool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(INK);
            selectBrushButton(markerTool);
        });

        brush2Tool = root.findViewById(R.id.pt_brush_2);
        brush2Tool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(PRESSURE_SENSITIVE_ATLAS);
            selectBrushButton(brush2Tool);
        });

        brush3Tool = root.findViewById(R.id.pt_brush_3);
        brush3Tool.setOnClickListener(v -> {

            if (drawingTools.isBusy()) return;
            drawingTools.getToolController().setToolId(AIRBRUSH);
            selectBrushButton(brush3Tool);
        });

        brushSizeSeekBar = root.findViewById(R.id.brush_size_and_tolerance_seekbar);
        // Stroke scale is progress / 100, so 20 gives 0.2, the default set in setUpUI.
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (mBrushPreview == null || drawingTools == null) return;
                drawingTools.getToolController().setStrokeScale(progress / 100f);
                mBrushPreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        brushOpacitySeekBar = root.findViewById(R.id.brush_opacity_seekbar);
        // Stroke opacity is (progress + 10) / 100, so the lowest brush opacity is 0.10 and 90
        // gives full opacity.
        brushOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (mBrushPreview == null || drawingTools == null) return;
                drawingTools.getToolController().setStrokeOpacity((progress + 10) / 100f);
                mBrushPreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Assigned after the slider listeners exist; the listeners test it for null because they
        // can fire before it is set.
        mBrushPreview = root.findViewById(R.id.brush_size_view);

        //endregion

        //region Init layers bar

        pencilTool.setBackgroundResource(R.color.brush_selected_background);
        // Highlighted at start to match SOFT_BRUSH, the tool setUpUI selects.
        pencilTool.setSelected(true);

        layersBar = root.findViewById(R.id.layers_bar);
        layersRecyclerView = root.findViewById(R.id.layers_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        // Reversed layout draws index 0 at the bottom, so the list shows layers in stacking order
        // with the top layer first.
        manager.setReverseLayout(true);
        layersRecyclerView.setLayoutManager(manager);

        //endregion

        layerWindow = root.findViewById(R.id.layer_window);
        // Touching outside the window commits any state change and ends the window session.
        layerWindow.setOnOutsideChildTouchListener(
                () -> {
                    hideLayerWindow();
                    selectedLayer = null;
                });

        layerWindowRoot = root.findViewById(R.id.layer_window_root);

        editButton = root.findViewById(R.id.edit);
        // The window is closed without the commit in hideLayerWindow; the layer is recorded for
        // tracking before its editor opens.
        editButton.setOnClickListener(v -> {

            layerWindow.setVisibility(View.GONE);

            // The tracker exists only while resumed, as noted in onPause.
            layerEditTracker.recordLayer(selectedLayer);
            openLayerOptions(selectedLayer);
            selectedLayer = null;
        });

        mergeButton = root.findViewById(R.id.merge);
        // Merges the window's layer into the one directly below into a new sketch layer. The merge
        // button is shown only at list index 2 or higher, so the layer below is never at index 0.
        mergeButton.setOnClickListener(v -> {

            layerWindow.setVisibility(View.GONE);

            TransformableLayer layer = selectedLayer;

            List<Layer> layers = layerView.getLayers().getLayers();
            int selectedIndex = layers.indexOf(layer);
            Layer underLayer = layers.get(selectedIndex - 1);

            boolean containsSketchLayer = false;

            // The memory check is applied only when neither layer is a SketchLayer; otherwise the
            // merge runs at once.
            if (layer instanceof SketchLayer ||
                    underLayer instanceof SketchLayer) {

                containsSketchLayer = true;
            }

            Runnable runnable = () -> {
                SketchLayer sketchLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
                sketchLayer.setApplyListener(fillModeListener);
                sketchLayer.setSelectionListener(selectionModeListener);
                sketchLayer.setHost(undoListener);
                layerView.mergeDown(selectedLayer, sketchLayer);
            };

            if (!containsSketchLayer) {

                runUnlessMemoryLow(runnable);
            } else {

                runnable.run();
            }

            selectedLayer = null;
        });

        clearButton = root.findViewById(R.id.clear);
        // Clear is offered only for non-blank sketch layers, as set in showLayerOptions.
        clearButton.setOnClickListener(v -> {

            layerWindow.setVisibility(View.GONE);

            selectedLayer.clear();
            selectedLayer = null;
        });

        deleteButton = root.findViewById(R.id.delete);
        // Removal goes through layerView, whose manager then reports onLayerRemoved to update the
        // list.
        deleteButton.setOnClickListener(v -> {

            layerWindow.setVisibility(View.GONE);

            layerView.removeLayer(selectedLayer);
            selectedLayer = null;
        });

        duplicateButton = root.findViewById(R.id.duplicate);
        // Copies get the undo host and, for sketch layers, the mode listeners, then are added
        // without opening an editor.
        duplicateButton.setOnClickListener(v -> {

            layerWindow.setVisibility(View.GONE);

            Runnable runnable = () -> {

                Layer copy = selectedLayer.copy();
                copy.setHost(undoListener);
                if (copy instanceof SketchLayer) {

                    SketchLayer layer = (SketchLayer) copy;
                    layer.setApplyListener(fillModeListener);
                    layer.setSelectionListener(selectionModeListener);
                }

                layerView.addLayer(copy, false);
            };

            // Only Page layers are duplicated under the memory check; other types are copied
            // immediately.
            if (selectedLayer instanceof Page) {
                runUnlessMemoryLow(runnable);
            } else {
                runnable.run();
            }

            selectedLayer = null;
        });

        opacitySeekBar = root.findViewById(R.id.opacity_seekbar);
        opacitySeekBar.setOnSeekBarChangeListener(opacityChangeListener);
        opacityPercentage = root.findViewById(R.id.opacity_percentage);
        opacityTextView = root.findViewById(R.id.opacity_text_view);
        layerWindowButtonsContainer = root.findViewById(R.id.layer_window_buttons_container);
        windowLayerLine = root.findViewById(R.id.window_layer_line);

        increaseButton = root.findViewById(R.id.increase);
        // One step per tap; the change passes through opacityChangeListener like a drag.
        increaseButton.setOnClickListener(v -> opacitySeekBar.incrementProgressBy(1));

        decreaseButton = root.findViewById(R.id.decrease);
        decreaseButton.setOnClickListener(v -> opacitySeekBar.incrementProgressBy(-1));

        // Vertical drags reorder layers and swipes are off. Rows move live in the adapter during
        // the drag, and a single move from the start to the final position is sent to layerView
        // when the drag ends.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback
                (ItemTouchHelper.UP
                | ItemTouchHelper.DOWN, 0) {

            // Start position of the current drag; -1 between drags.
            int from = -1;

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                if (viewHolder == null) {
                    return;
                }

                // Selection fires again as the drag goes on; only the first call records the
                // start.
                if (from == -1) {

                    from = viewHolder.getAdapterPosition();
                    Log.d(TAG, "Initialize from = " + from);

                    viewHolder.itemView.setBackgroundColor(0xFFE0E0E0);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Only the adapter moves here; layerView gets the whole move once, in clearView.
                layerAdapter.moveLayer(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            // The background ColorLayer row cannot be dragged.
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // the background color layer can't be dragged
                if (((LayerViewHolder) viewHolder).layer instanceof ColorLayer)
                    return 0;
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            // Nothing can be dropped onto the background row, so it stays at its place in the
            // stack.
            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                if (((LayerViewHolder) target).layer instanceof ColorLayer)
                    return false;
                return true;
            }

            // A clearView without a recorded start ends a gesture that never dragged, so nothing
            // is moved.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                super.clearView(recyclerView, viewHolder);

                if (from == -1) {
                    return;
                }

                // Drops the drag highlight, then reapplies the selected-row background.
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                ((LayerViewHolder) viewHolder).updateBackgroundColor();
                // Example: dragging a row from position 3 to 1 sends moveLayer(3, 1) once,
                // whatever the intermediate steps were.
                layerView.moveLayer(from, viewHolder.getAdapterPosition());
                from = -1;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        }).attachToRecyclerView(layersRecyclerView);

        return root;
    }

    /**
     * Wires the new layer like any sketch layer and returns its entry without recording it, so the
     * caller can group it with other entries.
     */
    private History.HistoryEntry addLayerAction(SketchLayer newLayer, History.HistoryEntry reconstructEntry) {

        newLayer.setHost(undoListener);
        newLayer.setApplyListener(fillModeListener);
        newLayer.setSelectionListener(selectionModeListener);
        return layerView.addLayerWithState(newLayer, reconstructEntry, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(requestCode = "
                + requestCode
                + ", resultCode="
                + resultCode
                + ", intent)");
        // Any returning result follows a pause that may have written a temporary copy, so it is
        // discarded here, as in onResume.
        FileTaskThread.getInstance(getContext()).discardTempSketch(sketch);

        switch (requestCode) {
            case TEXT_DIALOG_REQUEST_CODE: {

                String input = data.getStringExtra(TEXT_DIALOG_RESULT);

                // An empty string adds no layer.
                if (input.equals("")) {
                    return;
                }

                TextLayer textLayer = new TextLayer(sketch.getWidth(), sketch.getHeight());
                textLayer.setText(input);
                textLayer.setHost(undoListener);

                // Added with the flag set, so onLayerAdded opens the text editor at once.
                layerView.addLayer(textLayer, true);
                break;
            }

            case PICK_BRUSH_COLOR_REQUEST_CODE: {
                if (Activity.RESULT_OK != resultCode) return;
                // Picking from screen hides the bars and starts the pixel selector seeded with the
                // old color; the picked color is made opaque.
                if (data.getBooleanExtra(PICK_COLOR_FROM_SCREEN_RESULT, false)) {

                    int old = data.getIntExtra(OLD_COLOR_RESULT, Color.WHITE);

                    pickPixelColor(old, pixelColor -> setBrushColor(0xff000000 | pixelColor));
                    return;
                }

                int retrievedColor = data.getIntExtra(SELECTED_COLOR_RESULT, Color.WHITE);
                setBrushColor(retrievedColor);
                break;
            }
            case PICK_BACKGROUND_COLOR_REQUEST_CODE: {

                // The root layer was marked dirty in openBackgroundColorPicker; every branch here
                // clears that mark and restores the previous selection.
                ColorLayer colorLayer = layerView.getLayers().getRootLayer();

                // A cancel reverts the live preview written by onDialogResult.
                if (Activity.RESULT_OK != resultCode) {

                    colorLayer.clearDirty(false);
                    selectLayer(previousSelectedLayer);
                    return;
                }

                // A screen pick finishes asynchronously, so the color is applied inside the
                // listener.
                if (data.getBooleanExtra(PICK_COLOR_FROM_SCREEN_RESULT, false)) {

                    int old = data.getIntExtra(OLD_COLOR_RESULT, Color.WHITE);

                    pickPixelColor(old, pixelColor -> {
                        colorLayer.setColor(pixelColor);
                        colorLayer.clearDirty(true);
                        selectLayer(previousSelectedLayer);
                    });
                    return;
                }

                // White is used when the result carries no color.
                int retrievedColor = data.getIntExtra(SELECTED_COLOR_RESULT, Color.WHITE);
                colorLayer.setColor(retrievedColor);
                colorLayer.clearDirty(true);
                selectLayer(previousSelectedLayer);

                if (isTablet) {

                    colorManager.loadCustomPalette();
                    colorManager.loadRecentPalette();
                }

                break;
            }
            case PHOTO_REQUEST_CODE: {

                if (Activity.RESULT_OK != resultCode) return;

                Bitmap bitmap;

                // The user picked an image
                try {

                    // getBitmap reads the whole image; insertBitmapLayer then scales it to the
                    // document.
                    bitmap = MediaStore.Images.Media
                            .getBitmap(getContext().getContentResolver(), data.getData());
                    insertBitmapLayer(bitmap);
                } catch (IOException e) {

                    Log.e(TAG, "onActivityResult: failed to load an image", e);
                    Toast.makeText(getContext(), R.string.failed_to_load_image, Toast.LENGTH_LONG).show();
                    Crashlytics.logException(e);
                    return;
                }

                break;
            }
            case SAVE_OR_DISCARD_SKETCH_REQUEST_CODE: {
                boolean shouldSave;
                // Only an OK result saves; any other result code, including a cancel, finishes
                // without saving.
                if (Activity.RESULT_OK == resultCode) {
                    shouldSave = true;
                } else {
                    shouldSave = false;
                }

                finishSketch(shouldSave);
                break;
            }
            case READ_PERMISSION_RETRY_REQUEST_CODE: {

                // Confirming the explanation sends the user to the app's settings page to grant
                // storage access there.
                if (Activity.RESULT_OK == resultCode) {
                    AppUtils.openAppSettings(this);
                }
                break;
            }
            case MORE_OPTIONS_DIALOG_REQUEST_CODE: {
                if (resultCode != Activity.RESULT_OK) return;

                // A missing option defaults to zoom-to-fit.
                switch (data.getIntExtra(OPTION_KEY, DIALOG_ZOOM_TO_FIT)) {
                    case DIALOG_ZOOM_TO_FIT: {
                        zoomToFit();
                        break;
                    }
                    case DIALOG_ADD_TEXT: {

                        openTextDialog();
                        break;
                    }
                    case DIALOG_PICK_IMAGE: {

                        pickImage();
                        break;
                    }
                    case DIALOG_ADD_SHAPE: {

                        openShapePicker();
                        break;
                    }
                }
                break;
            }
            case ADD_SHAPE_REQUEST_CODE: {

                if (resultCode != Activity.RESULT_OK) return;

                float sketchWidth;
                float sketchHeight;
                float translateX, translateY;

                // When zoomed in, the new shape goes into the visible area rather than the whole
                // document; the offset is the container translation divided by the scale.
                if (layerViewContainer.getScaleFactor() > 1) {
                    sketchWidth = layerViewContainer.getShownWidth();
                    sketchHeight = layerViewContainer.getShownHeight();
                    // Example: scale 2 and translation (-400, -300) give an offset of (200, 150)
                    // in document units.
                    translateX = -layerViewContainer.getTranslation()[0] / layerViewContainer.getScaleFactor();
                    translateY = -layerViewContainer.getTranslation()[1] / layerViewContainer.getScaleFactor();
                } else {
                    sketchWidth = sketch.getWidth();
                    sketchHeight = sketch.getHeight();
                    translateX = translateY = 0;
                }

                OutlinedShape layer;

                // A shape index of -1 means a curve was chosen instead.
                if (data.getIntExtra(SELECTED_SHAPE, -1) != -1) {

                    ResizableShape resizableShape = new ResizableShape(sketch.getWidth(), sketch.getHeight());
                    layer = resizableShape;

                    int shapeType = data.getIntExtra(SELECTED_SHAPE, 0);
                    resizableShape.setShapeType(shapeType);

                    // The shape spans half the visible width and height.
                    float width = sketchWidth / 2;
                    float height = sketchHeight / 2;
                    resizableShape.setSize(width, height);

                    // center the shape
                    float deltaX = (sketchWidth - width) / 2;
                    float deltaY = (sketchHeight - height) / 2;
                    // Example: visible area 1000x800 gives a 500x400 shape at (250, 200) plus the
                    // offset.
                    layer.setTranslation(deltaX + translateX, deltaY + translateY);
                } else {

                    ResizableCurveShape shape = new ResizableCurveShape(sketch.getWidth(), sketch.getHeight());
                    layer = shape;
                    // The curve spans the visible area, with 4 as the count when the extra is
                    // missing.
                    shape.initPoints(data.getIntExtra(
                            SELECTED_CURVE,
                            4),
                            sketchWidth,
                            sketchHeight);
                    layer.setTranslation(translateX, translateY);
                }

                layer.setHost(undoListener);
                layerView.addLayer(layer, true);
                break;
            }
            case IMAGE_IMPORT_OPTION_CODE: {
                // No result code check here; only a missing option reaches the exception branch.
                int option = data.getIntExtra(CHOSEN_OPTION_KEY,
                        INVALID_OPTION);

                if (option == LOAD_FROM_GALLERY_OPTION) {
                    openGallery();
                } else if (option == TAKE_PHOTO_OPTION) {

                    try {
                        // The camera writes straight into a file this app owns, reached through a
                        // FileProvider content URI.
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Create the File where the photo should go

                        tempImageFile = createImageFile();
                        // The authority must equal the one the provider declares, built here as
                        // the package name plus a fixed suffix.
                        Uri photoURI = FileProvider.getUriForFile(
                                getContext(),
                                getContext().getApplicationContext().getPackageName()
                                        + ".com.telrarel.app.provider",
                                tempImageFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
                    } catch (IOException e) {
                        // If the file cannot be created, the camera is not started and the user is
                        // told.
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.an_error_happened, Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any other value, including the INVALID_OPTION default, ends in this
                    // exception.
                    throw new RuntimeException("Unknown option");
                }

                break;
            }
            case TAKE_PHOTO_REQUEST_CODE: {

                if (Activity.RESULT_OK != resultCode) break;

                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and
                // insertBitmapLayer then shows an error.
                insertBitmapLayer(BitmapFactory.decodeFile(tempImageFile.getPath()));

                break;
            }
            case TEXT_DIALOG_ON_ACTION_MODE_REQUEST_CODE: {

                // Reached only while a text layer editor is open, since that editor launched the
                // dialog.
                TextLayerEditor textLayerEditor = (TextLayerEditor) activeToolPanel;
                String input = data.getStringExtra(TEXT_DIALOG_RESULT);

                // Clearing the text deletes the layer: the editor finishes without applying and
                // the layer is then removed.
                if (input.length() == 0) {

                    // The layer is taken before finish, while the editor still holds it.
                    TransformableLayer editedTextLayer = textLayerEditor.getLayer();
                    textLayerEditor.finish(false);
                    // remove the text layer
                    layerView.removeLayer(editedTextLayer);
                } else {

                    textLayerEditor.setText(input);
                }

                break;
            }
            case FONTS_PICKER_REQUEST_CODE: {

                // A missing style extra falls back to Typeface.NORMAL.
                if (Activity.RESULT_OK != resultCode) break;

                ((TextLayerEditor) activeToolPanel)
                        .setTextStyle(
                                data.getStringExtra(SELECTED_FONT_FAMILY_KEY),
                                data.getIntExtra(SELECTED_FONT_STYLE_KEY,
                                        Typeface.NORMAL));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the explanation when the first result is not a grant and shouldShowRequestPermissionRationale(...) is false for the read
     * permission. Confirming that message opens the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The explanation shows only on a denial for which shouldShowRequestPermissionRationale
        // returns false.
        if (!(grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            MessageDialogFragment dialog = MessageDialogFragment
                    .newInstance(getString(R.string.message_for_storage_read_permissions),
                            null, null);
            dialog.setTargetFragment(this, READ_PERMISSION_RETRY_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Live feedback while a color picker is open. The background and fill colors apply at once,
     * and the text and shape gradient colors apply only while panelController exists.
     */
    @Override
    public void onDialogResult(int requestCode, int color) {

        // The color is previewed on the root layer; onActivityResult later keeps it or reverts it.
        if (requestCode == PICK_BACKGROUND_COLOR_REQUEST_CODE) {

            layerView.getLayers().getRootLayer().setColor(color);
        } else if (requestCode == SHADER_COLOR_SELECT_REQUEST) {
            if (fillController != null) fillController.setColor(color);
        }

        // Without an open gradient editor the text and shape picks have no target.
        if (panelController == null) return;

        if (requestCode == TEXT_COLOR_SELECT_REQUEST) {
            panelController.setColor(color);
        } else if (requestCode == SHAPE_COLOR_SELECT_REQUEST) {
            panelController.setColor(color);
        }
    }

    /**
     * Only one layer is selected at a time: every selected row is cleared and refreshed first,
     * then the new layer is marked in the list and in the manager.
     */
    private void selectLayer(Layer layer) {

        Log.d(TAG, "setLayerSelected()");
        // Each cleared row is refreshed so its background changes.
        for (Layer l : layerAdapter.layers) {

            if (l.isSelected()) {

                l.setSelected(false);
                layerAdapter.notifyItemChanged(layerAdapter.layers.indexOf(l));
            }
        }

        // The manager's selection decides which layer receives strokes.
        layer.setSelected(true);
        layerView.getLayers().setSelectedLayer(layer);
        layerAdapter.notifyItemChanged(layerAdapter.layers.indexOf(layer));
    }

    /**
     * Highlights one tool button and sets the size and opacity bars for it.
     */
    private void selectBrushButton(ImageView imageView) {

        // Selection and bucket ignore size and opacity, so both bars are disabled for them.
        brushSizeSeekBar.setEnabled(imageView != selectionTool && imageView != bucketTool);
        brushOpacitySeekBar.setEnabled(imageView != selectionTool && imageView != bucketTool);
        // Tapping the tool that is already selected toggles the sheet instead.
        if (imageView.isSelected()) {
            animateBottomSheet(!isBottomSheetShown());
        }

        // Every tool button is reset before the chosen one is highlighted, so exactly one stays
        // selected.
        bucketTool.setBackgroundResource(R.color.brush_unselected_background);
        bucketTool.setSelected(false);

        selectionTool.setBackgroundResource(R.color.brush_unselected_background);
        selectionTool.setSelected(false);

        eraserTool.setBackgroundResource(R.color.brush_unselected_background);
        eraserTool.setSelected(false);

        pencilTool.setBackgroundResource(R.color.brush_unselected_background);
        pencilTool.setSelected(false);

        crayonTool.setBackgroundResource(R.color.brush_unselected_background);
        crayonTool.setSelected(false);

        penTool.setBackgroundResource(R.color.brush_unselected_background);
        penTool.setSelected(false);

        markerTool.setBackgroundResource(R.color.brush_unselected_background);
        markerTool.setSelected(false);


        calligraphyTool.setBackgroundResource(R.color.brush_unselected_background);
        calligraphyTool.setSelected(false);

        brush0Tool.setBackgroundResource(R.color.brush_unselected_background);
        brush0Tool.setSelected(false);

        brush1Tool.setBackgroundResource(R.color.brush_unselected_background);
        brush1Tool.setSelected(false);

        brush2Tool.setBackgroundResource(R.color.brush_unselected_background);
        brush2Tool.setSelected(false);

        brush3Tool.setBackgroundResource(R.color.brush_unselected_background);
        brush3Tool.setSelected(false);

        imageView.setBackgroundResource(R.color.brush_selected_background);
        imageView.setSelected(true);

        // Other tools reload the bars from the controller so they show the active tool's settings.
        if (!(imageView == bucketTool || imageView == selectionTool)) {

            // these tools don't use the size and opacity settings
            brushSizeSeekBar.setProgress((int) (drawingTools.getToolController().getStrokeScale() * 100f));
            brushOpacitySeekBar.setProgress((int) (drawingTools.getToolController().getStrokeOpacity() * 100f - 10f));
        }
        mBrushPreview.invalidate();
    }

    /**
     * Clears the sheet and the layers bar off the canvas before the pixel selector starts, so the
     * whole drawing can be tapped.
     */
    private void pickPixelColor(int initialValue, PixelSelectorView.ColorPickListener listener) {

        AnimatorSet set = new AnimatorSet();
        set.play(bottomSheetHideAnimator())
                .with(layersBarHideAnimator());

        set.addListener(arrowUpdateListener);
        set.start();
        // The listener receives the picked color; initialValue is the color the selector starts
        // from.
        pixelSelector.startColorPick(listener, initialValue);
    }

    /**
     * Every layer in the document gets the undo host, and sketch layers also get the fill and
     * selection listeners; the root layer's listener refreshes the brush preview.
     */
    private void registerLayerListeners() {

        sketch.getRootLayer().setListener(previewRefreshListener);

        for (Layer layer : sketch.getLayers()) {
            layer.setHost(undoListener);

            if (layer instanceof SketchLayer) {

                SketchLayer sketchLayer = (SketchLayer) layer;
                sketchLayer.setApplyListener(fillModeListener);
                sketchLayer.setSelectionListener(selectionModeListener);
            }
        }
    }

    /**
     * Adds an image as a new layer: the image is shrunk to the document when too large, then
     * scaled to fit the visible area and centered there.
     */
    private void insertBitmapLayer(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(getContext(), R.string.error_while_adding_image, Toast.LENGTH_LONG).show();
            return;
        }
        BitmapLayer newLayer = new BitmapLayer(sketch.getWidth(), sketch.getHeight());

        float sketchWidth = sketch.getWidth();
        float sketchHeight = sketch.getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float ratio = 1;

        // Example with document 1080x1920 and bitmap 4000x3000: both sides are too large, so ratio
        // = min(0.64, 0.27) = 0.27, about 1080x810.
        if (bitmapWidth > sketchWidth && bitmapHeight > sketchHeight) {

            ratio = Math.min(sketchHeight / bitmapHeight, sketchWidth / bitmapWidth);

        } else if (bitmapWidth > sketchWidth && bitmapHeight < sketchHeight) {

            ratio = sketchWidth / bitmapWidth;
        } else if (bitmapWidth < sketchWidth && bitmapHeight > sketchHeight) {

            ratio = sketchHeight / bitmapHeight;
        }

        // Resampled only when shrinking; smaller images keep their pixels.
        if (ratio != 1) {

            bitmap = AppUtils.resizeBitmap(bitmap,
                    (int) (bitmap.getWidth() * ratio),
                    (int) (bitmap.getHeight() * ratio));
        }

        newLayer.setBitmap(bitmap);

        float displayedBitmapHeight = bitmap.getHeight();
        float displayedBitmapWidth = bitmap.getWidth();
        float sketchDisplayWidth;
        float sketchDisplayHeight;
        float translateX, translateY;

        // When zoomed in, the image fits the visible region at its offset; otherwise it fits the
        // whole document.
        if (layerViewContainer.getScaleFactor() > 1) {

            if (layerViewContainer.getWidth() == 0 || layerViewContainer.getHeight() == 0)
                Crashlytics.logException(new RuntimeException("What is this :( ??? the height of layer view contaienr is 0!!!!"));

            sketchDisplayWidth = layerViewContainer.getShownWidth();
            sketchDisplayHeight = layerViewContainer.getShownHeight();
            translateX = -layerViewContainer.getTranslation()[0] / layerViewContainer.getScaleFactor();
            translateY = -layerViewContainer.getTranslation()[1] / layerViewContainer.getScaleFactor();

        } else {
            sketchDisplayWidth = sketch.getWidth();
            sketchDisplayHeight = sketch.getHeight();
            translateX = translateY = 0;
        }

        // Example continued, unzoomed: min(1080/1080, 1920/810) = 1, so the 1080x810 image shows
        // at scale 1; a 540x405 image would get scale 2.
        ratio = Math.min(sketchDisplayWidth / displayedBitmapWidth,
                sketchDisplayHeight / displayedBitmapHeight);
        newLayer.setContentScale(ratio);
        // Centering is within the visible rectangle, starting at the offset computed above.
        newLayer.centerInBounds(translateX, translateY, sketchDisplayWidth, sketchDisplayHeight);
        newLayer.setHost(undoListener);

        layerView.addLayer(newLayer, true);

        // Diagnostics only: report an image still larger than the document or shown beyond it.
        if (bitmap.getWidth() > sketchWidth || bitmap.getHeight() > sketchHeight)
            Crashlytics.logException(new Exception("sw = " + sketchWidth + ", sh = " + sketchHeight + ", bw = " + bitmap.getWidth() + ", bh = " + bitmap.getHeight()));

        float scaledWidth = bitmap.getWidth() * newLayer.getContentScale();
        float scaledHeight = bitmap.getHeight() * newLayer.getContentScale();
        if (!(scaledHeight <= sketchHeight) || !(scaledWidth <= sketchWidth)) {
            Crashlytics.log("scaledWidth = " + scaledWidth);
            Crashlytics.log("scaledHeight = " + scaledHeight);
            Crashlytics.log("sketchWidth = " + sketchWidth);
            Crashlytics.log("sketchHeight = " + sketchHeight);
            Crashlytics.logException(new Exception("Displayed ImageLayer is larger than the sketch"));
        }
    }

    /**
     * Runs the action right away unless memory is running low, in which case the low memory
     * dialog is shown instead.
     *
     * @param action the runnable to run
     * @return {@code true} if the action was run, {@code false} if the low memory dialog was shown
     */
    private boolean runUnlessMemoryLow(Runnable action) {

        // The action runs only when isMemoryLow() is false. Otherwise it is dropped and the
        // low-memory dialog is shown, so callers that must finish some state on every path check
        // the return value.
        if (!isMemoryLow()) {

            action.run();
            return true;
        }

        LowMemoryDialogFragment lowMemoryDialog
                = LowMemoryDialogFragment.newInstance();
        lowMemoryDialog.setTargetFragment(DrawingFragment.this, ACTION_CONFIRMATION_REQUEST_CODE);
        lowMemoryDialog.show(getFragmentManager(), null);
        return false;
    }

    /**
     * Builds the target sketch layer, wired like every sketch layer, then lets layerView merge the
     * given layers into it.
     */
    @Override
    public void mergeLayers(List<Layer> layers) {

        SketchLayer sketchLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        sketchLayer.setApplyListener(fillModeListener);
        sketchLayer.setSelectionListener(selectionModeListener);
        sketchLayer.setHost(undoListener);

        layerView.mergeLayers(layers, sketchLayer);
    }

    /**
     * Adapter over the layer list, with index 0 as the bottom layer; its list is the one saved by
     * onPause and finishSketch.
     */
    private class LayerAdapter extends RecyclerView.Adapter<LayerViewHolder> {

        private List<Layer> layers;

        LayerAdapter(List<Layer> layers) {
            this.layers = layers;
        }

        @Override
        public void onBindViewHolder(LayerViewHolder holder, int position) {

            holder.bindLayer(layers.get(position));
        }

        /**
         * Unbinding on recycle lets the thumbnail drop its layer.
         */
        @Override
        public void onViewRecycled(LayerViewHolder holder) {
            super.onViewRecycled(holder);
            holder.bindLayer(null);
        }

        /**
         * Thumbnails share the document's aspect ratio. Example: a 96 px width and a 1080x1920
         * sketch give scale 0.0889 and height 170.
         */
        @Override
        public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            int thumbnailWidth = DrawingFragment.this.getResources().getDimensionPixelSize(R.dimen.layers_item_image);

            double scale = (double) thumbnailWidth / sketch.getWidth();
            int thumbnailHeight = (int) (sketch.getHeight() * scale);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);

            View root = LayoutInflater.from(DrawingFragment.this.getContext()).inflate(R.layout.layer_item, parent, false);
            root
                    .findViewById(R.id.layer_thumbnail)
                    .setLayoutParams(layoutParams);

            return new LayerViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }

        /**
         * Remove then insert keeps the other layers in order. Example: moving 1 to 3 in [a, b, c,
         * d] gives [a, c, d, b].
         */
        void moveLayer(int fromPosition, int toPosition) {

            Log.d(TAG, "Move layer in layer manager from " + fromPosition + " to " + toPosition);

            layers.add(toPosition, layers.remove(fromPosition));

            layerAdapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * One row per layer: tapping the thumbnail selects the layer, opens its window when already
     * selected, or opens the background picker for the color layer; the visibility button toggles
     * through layerView.
     */
    private class LayerViewHolder extends RecyclerView.ViewHolder {

        private LayerItemView thumbnail;
        private ImageButton visibilityButton;
        private ImageButton windowButton;
        private LinearLayout rowContainer;
        /**
         * Null while the holder is recycled.
         */
        private Layer layer;

        private LayerViewHolder(View itemView) {

            super(itemView);

            rowContainer = (LinearLayout) itemView;
            thumbnail = itemView.findViewById(R.id.layer_thumbnail);
            thumbnail.setOnClickListener(v -> {

                // The background row has no options window; tapping it edits the color.
                if (layer instanceof ColorLayer) {

                    if (layerEditTracker != null) {
                        layerEditTracker.recordLayer(layer);
                    }

                    openBackgroundColorPicker();
                } else {

                    // A first tap selects the layer; a second tap on the selected row opens its
                    // window.
                    if (layer.isSelected()) {
                        showLayerOptions(v);
                    } else {
                        selectLayer(layer);
                    }
                }

            });

            visibilityButton = itemView.findViewById(R.id.visibility);
            // Visibility changes go through layerView; the row refreshes through
            // onLayerVisibilityChanged.
            visibilityButton.setOnClickListener(v -> layerView.toggleVisibility(layer));

            windowButton = itemView.findViewById(R.id.window);
            windowButton.setOnClickListener(this::showLayerOptions);
        }

        /**
         * Opens the layer window for this row's layer, anchored at the tapped view.
         */
        private void showLayerOptions(View anchor) {

            selectedLayer = (TransformableLayer) layer;
            // The snapshot lets hideLayerWindow commit only if the window changed something.
            selectedLayer.snapshotState();

            // Edit is hidden for blank sketch layers, and Clear is shown only for non-blank ones.
            editButton.setVisibility((layer instanceof SketchLayer && ((SketchLayer) layer).isBlank()) ?
                    View.GONE : View.VISIBLE);
            clearButton.setVisibility((layer instanceof SketchLayer && !((SketchLayer) layer).isBlank()) ?
                    View.VISIBLE : View.GONE);

            // Index 2 or higher keeps the background at index 0 out of merges.
            mergeButton.setVisibility(layerAdapter.layers.indexOf(layer) >= 2 ?
                    View.VISIBLE : View.GONE);
            // selectedLayer is already set, so the listener fired by this call writes the same
            // alpha back. Example: alpha 0.55 gives progress 45, and (45 + 10) / 100 = 0.55.
            opacitySeekBar.setProgress((int) (((TransformableLayer) layer).getAlpha() * 100 - 10));

            opacityPercentage.setText(DrawingFragment.this.getString
                    (R.string.percentage, (int) (((TransformableLayer) layer).getAlpha() * 100)));
            layerWindow.setAnchorView(anchor);
            layerWindow.setVisibility(View.VISIBLE);
        }

        /**
         * Selected rows get a gray background, others are transparent; also called after a drag to
         * restore it.
         */
        private void updateBackgroundColor() {
            if (layer.isSelected()) {
                rowContainer.setBackgroundResource(R.color.gray100);
            } else {
                rowContainer.setBackgroundResource(R.color.transparent);
            }
        }

        /**
         * A null layer only clears the thumbnail; everything else needs a layer.
         */
        private void bindLayer(Layer layer) {

            this.layer = layer;
            thumbnail.setLayer(layer);

            if (layer == null) return;

            updateBackgroundColor();

            // The background row shows neither the window nor the visibility button, and both are
            // disabled.
            if (layer instanceof ColorLayer) {

                windowButton.setEnabled(false);
                visibilityButton.setEnabled(false);

                windowButton.setVisibility(View.INVISIBLE);
                visibilityButton.setVisibility(View.INVISIBLE);
            } else {

                if (this.layer.isEnabled()) {
                    visibilityButton.setImageResource(R.drawable.ic_visibility_24dp);
                } else {
                    visibilityButton.setImageResource(R.drawable.ic_visivility_off_24dp);
                }

                windowButton.setEnabled(true);
                visibilityButton.setEnabled(true);

                windowButton.setVisibility(View.VISIBLE);
                visibilityButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
