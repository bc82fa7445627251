/*
 * Runs the gallery screens under Robolectric on a fixed 360 x 640 dp xhdpi screen by building the
 * real activities, clicking their views and menu items, then checking started intents, toasts,
 * dialogs and stored sketches. Each test writes its sketches as thumbnail files under the app's
 * files directory before starting the app, and setUp replaces the file task thread singleton so no
 * queued work carries over from one test to the next. Background work is awaited by polling while
 * idling the main looper. Dialogs are reached through their fragments, and the action mode through
 * reflection on the AppCompat delegate.
 */
package com.telrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.squareup.picasso.PicassoProvider;
import com.telrarel.app.drawing_ui.DrawingActivity;
import com.telrarel.app.filemanager.FileMangerService;
import com.telrarel.app.filemanager.FileTaskThread;
import com.telrarel.app.upgrade.UpgradeRollout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

/**
 * Drives the gallery screens as a user would: the start, the grid, the canvas size dialog, the
 * pager, multi-select, the rate-us card and the drawer items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric does not create content providers on its own, so Picasso's provider is set
        // up by hand under the package name followed by the provider's package.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // The file task thread is a process-wide singleton: each test starts with its own.
        Field instance = FileTaskThread.class.getDeclaredField("instance");
        instance.setAccessible(true);
        FileTaskThread old = (FileTaskThread) instance.get(null);
        if (old != null) {
            old.quit();
        }
        // Nulling the private static field drops the old thread after it has been quit, so the
        // tests below start from an empty field.
        instance.set(null, null);
    }

    /**
     * Writes an 8 x 8 transparent PNG as sketches/<id>/thumbnail.png for each id; the tests rely
     * on these folders alone to make sketches appear in the grid.
     */
    private void saveSketches(long... ids) throws Exception {
        for (long id : ids) {
            File dir = new File(app.getFilesDir(), "sketches/" + id);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "thumbnail.png"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Runs the tasks already due on the main looper, so posted work and fragment transactions take
     * effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the idle afterwards
     * lets the gallery fragment and its grid finish their posted work.
     */
    private MainActivity startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.gallery_items_recycler_view);
    }

    private static GalleryFragment gallery(MainActivity activity) {
        return (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The dialog fragment currently shown by the given manager. */
    private static AlertDialog shownDialog(FragmentManager manager) {
        // Idles first because a shown dialog fragment commits its transaction through the looper;
        // the first dialog fragment holding a live dialog is returned, and any dialog that is not
        // an AlertDialog would fail the cast.
        idle();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /** Waits for the file task thread's work to reach the main thread. */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round sleeps so the background
        // thread can work and then idles so its posted results reach the main thread, and the
        // final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void assertIntent(Intent expected, Intent actual) {
        assertNotNull(actual);
        // The component, the extra keys and each extra value are compared one by one; deepEquals
        // makes array extras, such as the int[] size, compare by content.
        assertEquals(expected.getComponent(), actual.getComponent());
        assertEquals(expected.getExtras().keySet(), actual.getExtras().keySet());
        for (String key : expected.getExtras().keySet()) {
            assertTrue(key, java.util.Objects.deepEquals(expected.getExtras().get(key), actual.getExtras().get(key)));
        }
    }

    /** Long-presses the first thumbnail and picks an item of the action mode menu. */
    private static void multiSelectAction(MainActivity activity, int itemId) throws Exception {
        grid(activity).getChildAt(0).performLongClick();
        // The action mode started by the long press is held in a private field of the AppCompat
        // delegate; getDeclaredField looks only at the delegate's own runtime class.
        Field field = activity.getDelegate().getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getDelegate());
        // Flag 0 runs the item as if tapped; the idle lets the resulting dialog, service start or
        // permission request be posted.
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void appStartsOnGalleryWithDrawer() {
        MainActivity activity = startApp();

        assertNotNull(gallery(activity));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.home).isChecked());
        // the unpaid stand-in shows ads, so the remove ads item shows
        assertTrue(navigation.getMenu().findItem(R.id.remove_ads).isVisible());
        // the toolbar's home button opens the drawer through the toggle
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Sixty frames of 16 ms give the open animation about a second; computeScroll after each
        // frame advances the drawer's settling, which no real frame loop drives here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(navigation));
    }

    @Test
    public void savedSketchesShowAsThumbnails() throws Exception {
        saveSketches(1000L, 2000L);

        MainActivity activity = startApp();

        assertEquals(2, grid(activity).getAdapter().getItemCount());
        // The adapter count checks the data, while the child count checks that both thumbnails
        // were laid out as views.
        assertEquals(2, grid(activity).getChildCount());
    }

    @Test
    public void addButtonStartsDrawingWithTypedSize() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.add_sketch_button).performClick();
        AlertDialog dialog = shownDialog(activity.getSupportFragmentManager());

        ((EditText) dialog.findViewById(R.id.width_edit_text)).setText("800");
        ((EditText) dialog.findViewById(R.id.height_edit_text)).setText("600");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The typed 800 x 600 must arrive unchanged as the size extra of the drawing intent.
        assertIntent(DrawingActivity.newIntentWithSize(app, new int[]{800, 600}),
                shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyOrTooLargeSizeShowsErrorAndStartsNothing() {
        MainActivity activity = startApp();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.add_sketch_button).performClick();
        AlertDialog dialog = shownDialog(activity.getSupportFragmentManager());
        ((EditText) dialog.findViewById(R.id.width_edit_text)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.message_for_canvas_size_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        activity.findViewById(R.id.add_sketch_button).performClick();
        dialog = shownDialog(activity.getSupportFragmentManager());
        ((EditText) dialog.findViewById(R.id.width_edit_text)).setText("100000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // a 720 x 1280 screen less 50dp allows 1.5 x 1180
        assertEquals(app.getString(R.string.message_for_too_big_canvas_size, 1770), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void tapPageAndOpenReturnsTheSketchId() throws Exception {
        saveSketches(1000L, 2000L, 3000L);
        MainActivity activity = startApp();

        // newest first: 3000, 2000, 1000
        grid(activity).getChildAt(1).performClick();
        Intent pagerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric only records the started activity, so the pager is built from that recorded
        // intent; grid position 1 must open the pager on page 1.
        GalleryPagerActivity pager = Robolectric.buildActivity(GalleryPagerActivity.class, pagerIntent).setup().get();
        ViewPager viewPager = pager.findViewById(R.id.galley_pager);
        assertEquals(1, viewPager.getCurrentItem());

        // Page 2 is the oldest sketch, so id 1000 must come back in the result.
        viewPager.setCurrentItem(2);
        pager.findViewById(R.id.open_sketch_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        Intent result = shadowOf(pager).getResultIntent();
        assertEquals(1000L, result.getLongExtra("opened_gallery_item_id", 0));

        // Handing the result back to the gallery must make it open the drawing screen on that same
        // id.
        shadowOf(activity).receiveResult(pagerIntent, Activity.RESULT_OK, result);
        assertIntent(DrawingActivity.newIntentWithItem(app, 1000L), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pagerDeleteRemovesOneSketch() throws Exception {
        saveSketches(1000L, 2000L);
        // The pager opens on 2000, so deleting the current page must leave only 1000, both in the
        // adapter and in storage.
        Intent intent = GalleryPagerActivity.createIntent(app, 2000L);
        GalleryPagerActivity pager = Robolectric.buildActivity(GalleryPagerActivity.class, intent).setup().get();

        shadowOf(pager).clickMenuItem(R.id.delete);
        shownDialog(pager.getSupportFragmentManager()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ViewPager viewPager = pager.findViewById(R.id.galley_pager);
        assertEquals(1, viewPager.getAdapter().getCount());
        FileTaskThread files = FileTaskThread.getInstance(app);
        // Storage changes on the file task thread, so the listing is polled instead of being read
        // once.
        waitUntil(() -> files.getStorage().listSketchThumbnails().size() == 1);
        assertEquals(1000L, (long) files.getStorage().listSketchThumbnails().get(0).getId());
    }

    @Test
    public void multiSelectDuplicateAndDeleteChangeTheGrid() throws Exception {
        saveSketches(1000L, 2000L);
        MainActivity activity = startApp();

        // The long press selects the first child, the newest sketch 2000, and the duplicate action
        // must only request the service with that id.
        multiSelectAction(activity, R.id.duplicate);
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(Arrays.equals(new long[]{2000L}, service.getLongArrayExtra("sketches_ids")));
        // Robolectric records started services without running them, so the service is created and
        // given the command here, with flags 0 and start id 1.
        Robolectric.buildService(FileMangerService.class, service).create().startCommand(0, 1);
        waitUntil(() -> grid(activity).getAdapter().getItemCount() == 3);

        multiSelectAction(activity, R.id.delete);
        shownDialog(activity.getSupportFragmentManager()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the one selected sketch takes the grid from three items back to two.
        assertEquals(2, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void exportWithoutPermissionAsksForIt() throws Exception {
        saveSketches(1000L);
        MainActivity activity = startApp();

        multiSelectAction(activity, R.id.export);

        // With no storage permission granted, export must request it and must not start the file
        // service yet.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rateUsCardAppearsOnlyPastThreeHours() throws Exception {
        saveSketches(1000L, 2000L);
        // Three hours is 10,800,000 ms; one millisecond short must leave just the two sketches,
        // while exactly three hours adds the card as a third item.
        app.getSharedPreferences("rate_us.xml", 0).edit().putLong("spent_time", 3 * 60 * 60 * 1000L - 1).commit();
        MainActivity activity = startApp();
        assertEquals(2, grid(activity).getAdapter().getItemCount());

        app.getSharedPreferences("rate_us.xml", 0).edit().putLong("spent_time", 3 * 60 * 60 * 1000L).commit();
        // A second start reads the stored time again.
        activity = startApp();
        RecyclerView grid = grid(activity);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The card is the third child, after the two sketches.
        TextView title = grid.getChildAt(2).findViewById(R.id.request_view);
        assertEquals(app.getString(R.string.enjoying_sketch_book), title.getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = startApp();
        NavigationView navigation = activity.findViewById(R.id.navigation);

        navigation.getMenu().performIdentifierAction(R.id.about, 0);
        idle();

        TextView version = activity.findViewById(R.id.version);
        assertEquals("1.0", version.getText().toString());
    }

    @Test
    public void pagerStopsPollingASketchBeingSavedWhenClosed() throws Exception {
        saveSketches(1000L);
        ((Set<Long>) ReflectionHelpers.getField(FileTaskThread.getInstance(app), "sketchIdsBeingSaved")).add(1000L);
        ActivityController<GalleryPagerActivity> pager = Robolectric.buildActivity(GalleryPagerActivity.class,
                GalleryPagerActivity.createIntent(app, 1000L)).setup();
        Fragment image = pager.get().getSupportFragmentManager().getFragments().get(0);
        Handler handler = ReflectionHelpers.getField(image, "handler");
        Runnable reload = ReflectionHelpers.getField(image, "reloadRunnable");
        assertTrue(handler.hasCallbacks(reload));

        // Destroying the activity must remove that pending reload, so no reload runs once the
        // fragment is gone.
        pager.destroy();
        assertFalse(handler.hasCallbacks(reload));
    }

    @Test
    public void removeAdsOnUnpaidStandInShowsTheError() {
        MainActivity activity = startApp();
        NavigationView navigation = activity.findViewById(R.id.navigation);

        navigation.getMenu().performIdentifierAction(R.id.remove_ads, 0);
        idle();

        // The remove ads item must end in the generic error toast in this test setup.
        assertEquals(app.getString(R.string.an_error_happened), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateUsCardWalksItsStatesAndNeverAsksAgain() throws Exception {
        saveSketches(1000L, 2000L, 3000L, 4000L, 5000L, 6000L, 7000L);
        app.getSharedPreferences("rate_us.xml", 0).edit().putLong("spent_time", 3 * 60 * 60 * 1000L).commit();
        // Seven sketches fill two rows of three and one more, so the card takes adapter position 6
        // ahead of the seventh sketch.
        RecyclerView grid = grid(startApp());
        // after two full rows of three
        View card = grid.findViewHolderForAdapterPosition(6).itemView;
        TextView title = card.findViewById(R.id.request_view);

        // Yes turns the card into the rating request, no there turns it into the feedback request,
        // and a second no dismisses it.
        card.findViewById(R.id.positive_button).performClick();
        assertEquals(app.getString(R.string.give_us_5_star_rating), title.getText().toString());
        card.findViewById(R.id.negative_button).performClick();
        assertEquals(app.getString(R.string.give_us_some_feedback), title.getText().toString());
        card.findViewById(R.id.negative_button).performClick();
        idle();

        // Once dismissed, the card stays gone both now and after a fresh start, leaving the seven
        // sketches.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals(7, grid(startApp()).getAdapter().getItemCount());
    }

    @Test
    public void upgradePromptStaysBehindItsExpiredDate() {
        MainActivity activity = startApp();
        // No upgrade dialog may be shown when the app starts.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("upgrade_dialog"));

        // the last rollout stage takes every install, and a stored draw is kept
        assertTrue(UpgradeRollout.isIncludedInUpgrade());
        // A stored false must win over the rollout stage.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("included_in_upgrade_4", false).commit();
        assertFalse(UpgradeRollout.isIncludedInUpgrade());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-port-mdpi")
    public void tabletDefaultAndSquareSizesTakeTheLongSideAsWidth() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.add_sketch_button).performClick();
        // The default size puts the long side 960 first and the short side second, 600 less 50 dp,
        // which is 50 px at mdpi, so 550.
        shownDialog(activity.getSupportFragmentManager()).findViewById(R.id.default_size).performClick();
        // a portrait tablet of 600 x 960 less 50dp
        assertIntent(DrawingActivity.newIntentWithSize(app, new int[]{960, 550}),
                shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.add_sketch_button).performClick();
        shownDialog(activity.getSupportFragmentManager()).findViewById(R.id.square).performClick();
        // Square uses that shorter side, 550, for both dimensions.
        assertIntent(DrawingActivity.newIntentWithSize(app, new int[]{550, 550}),
                shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exportDenialOffersTheSettingsAndExportsOnReturnWithPermission() throws Exception {
        saveSketches(1000L);
        GalleryPagerActivity pager = Robolectric.buildActivity(GalleryPagerActivity.class,
                GalleryPagerActivity.createIntent(app, 1000L)).setup().get();
        shadowOf(pager).clickMenuItem(R.id.export_as_image);
        // Request code 10 and a denial are passed in directly, since no permission dialog is
        // answered in the test.
        pager.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        ViewGroup coordinator = pager.findViewById(R.id.coordinator_layout);
        // The snackbar is the last child added to the coordinator, and its first child holds the
        // action button.
        ViewGroup snackbar = (ViewGroup) coordinator.getChildAt(coordinator.getChildCount() - 1);
        ((SnackbarContentLayout) snackbar.getChildAt(0)).getActionView().performClick();
        ShadowActivity.IntentForResult settings = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission now granted, coming back from settings must start the export even
        // though the result is RESULT_CANCELED.
        shadowOf(pager).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Arrays.equals(new long[]{1000L}, shadowOf(app).getNextStartedService().getLongArrayExtra("sketches_ids")));
    }
}
