/*
 * Full-screen pager that shows stored sketch thumbnails one per page, starting on the sketch whose
 * id came in the launching intent. onCreate loads sketches from file storage. A file task
 * listener, registered only between onResume and onPause, reloads the list. Pager positions index
 * straight into that list, so every action on the current page reads
 * sketches.get(pager.getCurrentItem()). Menu items duplicate, delete, share or export the current
 * sketch, with export gated on the storage write permission. The open button returns the current
 * id to the caller.
 */
package com.telrarel.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telrarel.app.filemanager.FileMangerService;
import com.telrarel.app.filemanager.FileTaskThread;
import com.telrarel.app.filemanager.SketchFileManager;

import java.io.File;
import java.util.List;

public class GalleryPagerActivity extends AppCompatActivity implements ImageFragment.ImageClickListener, OnActivityResultListener{
    private List<GalleryItem> sketches;
    private androidx.viewpager.widget.ViewPager pager;
    private SketchFileManager sketchStore;
    private FloatingActionButton openButton;

    /**
     * Both callbacks reload the whole list and make the adapter rebuild its pages; pager is null
     * only before onCreate assigns it.
     */
    private FileTaskThread.TaskListener fileListener = new FileTaskThread.TaskListener() {
        @Override
        public void onSketchChanged() {
            sketches = sketchStore.listSketchThumbnails();
            if(pager != null){
                pager.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onSketchDuplicated() {
            sketches = sketchStore.listSketchThumbnails();
            if(pager != null){
                pager.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * Exports the current page's sketch as a one-element id array; callers check the write
     * permission first.
     */
    private void exportImage(){
        FileMangerService.startExport(this,new long[]{sketches.get(pager.getCurrentItem()).getId()});
    }

    private void hideSystemUi(){
        View decorView = getWindow().getDecorView();
// Hide the status and navigation bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Bars count as visible whenever the fullscreen flag is off, which is the state showSystemUi
     * and onWindowFocusChanged set.
     */
    private boolean isUiVisible(){
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
            return true;
        }else {
            return false;
        }

    }

    /**
     * The sketch leaves the in-memory list first, so the adapter count has dropped before
     * notifyDataSetChanged; the stored copy is removed by id through the file task thread.
     * Removing the last sketch closes the activity with RESULT_CANCELED.
     */
    private void deleteCurrentSketch() {
        FileTaskThread.getInstance(this).removeSketch(sketches.remove(pager.getCurrentItem()).getId());
        pager.getAdapter().notifyDataSetChanged();
        if(sketches.size() == 0){
            setResult(RESULT_CANCELED,new Intent());
            finish();
        }
    }
    private void showSystemUi(){
        View decorView = getWindow().getDecorView();
// Show the status and navigation bars, keeping the fullscreen layout.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onImageClicked() {
        // Hides the bars and slides the open button down by d_300, or shows them and puts it back
        // at 0. Hiding uses a relative move, so it depends on hide and show alternating.
        if(isUiVisible()){
            hideSystemUi();
            openButton.animate().translationYBy(getResources().getDimension(R.dimen.d_300)).start();
        }
        else{
            showSystemUi();
            openButton.animate().translationY(0).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the return from the app settings screen the Snackbar opens; the permission
        // is checked again because the user may not have granted it there.
        if(requestCode == 100){
            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                exportImage();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_pager);
        // The list must be loaded before setAdapter, since getCount reads sketches.
        sketchStore = FileTaskThread.getInstance(this).getStorage();
        sketches = sketchStore.listSketchThumbnails();
        pager = findViewById(R.id.galley_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return sketches.size();
            }

            @Override
            public Fragment getItem(int position) {
                return ImageFragment.newInstance(sketches.get(position).getId());
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE: pages are recreated after the data changes
                return POSITION_NONE;
            }
        });
        // 0 is the default for a missing extra and is treated as an error, so an id of 0 cannot be
        // opened here.
        long sketchId = getIntent().getLongExtra("galley_item_name_key",0);
        if(sketchId == 0){
            throw new RuntimeException("You should have provided a sketch id to this fragment");
        }
        // Every matching index moves the pager; with no match it stays on page 0.
        for(int i = 0; i < sketches.size(); i++){
            if(sketches.get(i).getId() == sketchId)
                pager.setCurrentItem(i);
        }
        openButton = findViewById(R.id.open_sketch_button);
        // Returns the current page's sketch id to the caller under opened_gallery_item_id.
        openButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("opened_gallery_item_id", sketches.get(pager.getCurrentItem()).getId());
            setResult(RESULT_OK,intent);
            finish();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_pager_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.duplicate:
                FileMangerService.startDuplicate(this,new long[]{sketches.get(pager.getCurrentItem()).getId()});
                break;
            case R.id.delete:
                // Deletion waits for this dialog; its answer comes back through onDeleteConfirmed
                // with request code 101.
                DeleteConfirmDialog.withRequestCode(101).show(getSupportFragmentManager(), null);
                break;
            case R.id.share: {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                // The thumbnail file is shared through the FileProvider authority built from the
                // package name; FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
                File image = new File(sketchStore.getThumbnailPath(sketches.get(pager.getCurrentItem()).getId()));

                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.telrarel.app.provider", image);

                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.created_by));
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);
                break;
            }


            case R.id.export_as_image:
            case R.id.export_as_image2:
                // Both export items share this path. Without permission it requests it with code
                // 10, and export resumes in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE},
                            10);
                }
                else{
                    exportImage();
                }
                break;

        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so file callbacks only refresh the pager while the
        // activity is in the foreground.
        FileTaskThread.getInstance(this).removeListener(fileListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, since the request names one permission. If it is
        // denied and no rationale will be shown, the Snackbar offers the settings screen with code
        // 100, handled in onActivityResult.
        if (requestCode == 10) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-try save
                exportImage();
            } else {
                // Permission is denied by the user
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        WRITE_EXTERNAL_STORAGE)) {
                    // No rationale will be shown: offer to open the app settings instead

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_layout),
                            R.string.message_for_storage_write_permissions, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.ok, view -> AppUtils.openAppSettingsForResult(this, 100));
                    snackbar.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileTaskThread.getInstance(this).addListener(fileListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus the bars are shown again with the same stable fullscreen layout that
        // showSystemUi uses.
        if(hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
    }

    /**
     * Builds the intent onCreate expects; sketchId must be nonzero or onCreate throws.
     */
    static Intent createIntent(Context context, long sketchId) {

        Intent intent = new Intent(context, GalleryPagerActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra("galley_item_name_key", sketchId);
        return intent;
    }

    @Override
    public void onDeleteConfirmed(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result for delete request code 101 removes the current sketch.
        if(requestCode == 101){
            if(resultCode == RESULT_OK)
                deleteCurrentSketch();
        }
    }
}
