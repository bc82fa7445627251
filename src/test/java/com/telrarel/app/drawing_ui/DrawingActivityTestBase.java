/*
 * Test scaffolding that starts DrawingActivity under Robolectric and lets tests act on it and
 * check what it draws. Each test gets a fresh file task thread: the static singleton is cleared
 * before the test and after it is quit. Helpers start the activity, drain the file worker's looper
 * and the main looper after each action, tap views, render the layer view into a bitmap and find a
 * shown fragment. Subclasses call start or startNewSketch before using any other helper, since
 * activity is null until then.
 */
package com.telrarel.app.drawing_ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.telrarel.app.LayerView;
import com.telrarel.app.R;
import com.telrarel.app.filemanager.FileTaskThread;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Shared driving of DrawingActivity for the screen tests: a fresh file task thread per test, the
 * start of a 400 x 300 sketch, and running the queued work.
 */
public abstract class DrawingActivityTestBase {
    /**
     * Sketch size used by startNewSketch; canvas() renders at exactly this size, so pixel checks
     * use sketch coordinates.
     */
    protected static final int W = 400, H = 300;

    protected Application app;
    protected ActivityController<DrawingActivity> controller;
    protected DrawingActivity activity;

    @Before
    public void resetFileTasks() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static field keeps a FileTaskThread, and its queued saves, from passing
        // from one test to the next.
        ReflectionHelpers.setStaticField(FileTaskThread.class, "instance", null);
    }

    @After
    public void quitFileTasks() {
        FileTaskThread.getInstance(app).quit();
        // The thread is quit before the field is cleared, so the next test's getInstance call does
        // not reach a thread that has already stopped.
        ReflectionHelpers.setStaticField(FileTaskThread.class, "instance", null);
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        activity = controller.get();
        // Draining at once lets work the activity queued during setup, such as opening the sketch,
        // finish before the test asserts.
        finishTasks();
    }

    protected void startNewSketch() {
        start(DrawingActivity.newIntentWithSize(app, new int[]{W, H}));
    }

    /** Runs the file worker's queue, the main thread's posts and running animations. */
    protected void finishTasks() {
        // Three rounds let work that one looper posts to the other run in a later round. idleFor
        // moves the paused main looper's clock ahead by a second, so delayed posts and short
        // animations run as well.
        for (int i = 0; i < 3; i++) {
            shadowOf(FileTaskThread.getInstance(app).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    protected LayerView layerView() {
        return activity.findViewById(R.id.layers_view);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        finishTasks();
    }

    protected Bitmap canvas() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        layerView().draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns the first attached fragment of the type, which may be a subclass, and fails the test
     * when none is shown.
     */
    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
