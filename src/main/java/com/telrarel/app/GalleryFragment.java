/*
 * Shows the saved sketches as a three-column grid of thumbnails read through the FileTaskThread
 * storage. It reloads the grid whenever a file task reports a change while the fragment is
 * resumed. A null list entry stands for an optional rate-us card. A long press starts a
 * multi-select action mode for share, delete, duplicate and export. Dialogs and activities started
 * here come back through onActivityResult by request code: 10 for the pager, 12 for the canvas
 * size, 13 for delete confirmation and 14 for the upgrade prompt, with 100 used for the storage
 * permission.
 */
package com.telrarel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrarel.app.drawing_ui.DrawingActivity;
import com.telrarel.app.extras.BundleBuilder;
import com.telrarel.app.filemanager.FileMangerService;
import com.telrarel.app.filemanager.FileTaskThread;
import com.telrarel.app.filemanager.SketchFileManager;
import com.telrarel.app.upgrade.UpgradeChecker;
import com.telrarel.app.upgrade.UpgradeDialogFragment;
import com.telrarel.app.views.AdVisibilityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {

	/**
	 * Both callbacks rebuild the whole list rather than patching single rows. The listener is
	 * registered only between onResume and onPause.
	 */
	private final FileTaskThread.TaskListener fileChangeListener = new FileTaskThread.TaskListener() {
		@Override
		public void onSketchChanged() {
			refreshGallery();
		}

		@Override
		public void onSketchDuplicated() {
			refreshGallery();
		}
	};
	/**
	 * Shared by every thumbnail holder for its save-polling retries; onDestroy drops all of them
	 * at once.
	 */
	private Handler handler = new Handler();
	private CoordinatorLayout coordinatorLayout;
	private RecyclerView galleryRecyclerView;
	private GalleryAdapter galleryAdapter;
	private MultiSelector selectionManager;
	private ModalMultiSelectorCallback actionModeCallback;
	private SketchFileManager galleryStore;
	private AdVisibilityController adController;

	public GalleryFragment() {
	}

	public static Fragment newInstance() {
		return new GalleryFragment();
	}

	private void showUpgradeDialog() {
		UpgradeDialogFragment dialog = UpgradeDialogFragment.newInstance();
		dialog.setTargetFragment(this, 14);
		dialog.show(getParentFragmentManager(), "upgrade_dialog");
	}

	/**
	 * Creates the adapter lazily on the first call, which onCreateView makes after the layout
	 * manager is set. Later calls query the storage again and redraw every row.
	 */
	private void refreshGallery() {
		if (galleryAdapter == null) {
			galleryAdapter = new GalleryAdapter();
			galleryRecyclerView.setAdapter(galleryAdapter);
		} else {
			galleryAdapter.reloadItems();
			galleryAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// adController is created in onCreateView, so this relies on the view having been created.
		adController.pause();
		// Passing null removes every pending callback and message, so no holder retry fires after
		// the fragment is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// This removal pairs with the addListener call in onResume(), so FileTaskThread does not hold
		// this fragment's listener outside that pair.
		FileTaskThread.getInstance(getContext()).removeListener(fileChangeListener);
		RateUsTracker.stopTracking(getContext(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		FileTaskThread.getInstance(getContext()).addListener(fileChangeListener);
		RateUsTracker.startTracking(this);
		// While saves are still pending, the drawing screen opens instead of the gallery, so the
		// refresh, the ad update and the upgrade check are all skipped on this resume.
		if (FileTaskThread.getInstance(getContext()).hasPendingSaves()) {
			Intent intent = DrawingActivity.newIntent(getContext());
			startActivity(intent);
		} else {
			refreshGallery();
			adController.updateVisibility();
			if (UpgradeChecker.shouldShowUpgrade()) {
				// Looking up the dialog tag keeps a second upgrade dialog from stacking when
				// onResume runs again while one is still showing.
				boolean isUpgradeDialogVisible = getParentFragmentManager().findFragmentByTag("upgrade_dialog") != null;
				if (!isUpgradeDialogVisible) {
					showUpgradeDialog();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = inflater.inflate(R.layout.fragment_gallery, container, false);
		AdView adView = (AdView) view.findViewById(R.id.adView);
		adController = new AdVisibilityController(adView);
		coordinatorLayout = view.findViewById(R.id.coordinator_layout);

		FloatingActionButton addSketchButton = view.findViewById(R.id.add_sketch_button);
		addSketchButton.setOnClickListener(clickedView -> {
			CanvasSizeDialog dialog = CanvasSizeDialog.newInstance();
			// Request code 12 returns the chosen width and height to onActivityResult.
			dialog.setTargetFragment(this, 12);
			dialog.show(getParentFragmentManager(), null);
		});

		galleryRecyclerView = view.findViewById(R.id.gallery_items_recycler_view);
		// The three columns must match the span of 3 used for the rate-us row and the thumbnail
		// size of screen width divided by 3.
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// the rate-us row spans the whole grid width
				int type = galleryAdapter.getItemViewType(position);
				if (type == 1) {
					return 3;
				} else {
					return 1;
				}
			}
		});
		galleryRecyclerView.setLayoutManager(layoutManager);
		// This sets galleryAdapter before any layout pass, which the span lookup above needs.
		refreshGallery();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The storage is shared through the FileTaskThread singleton, so this list and the file
		// tasks see the same store.
		galleryStore = FileTaskThread.getInstance(getContext()).getStorage();
		selectionManager = new MultiSelector();
		actionModeCallback = new ModalMultiSelectorCallback(selectionManager) {
			@Override
			public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
				ArrayList<GalleryItem> items = new ArrayList<>();
				// Selected positions are indices into the adapter's current list, which are mapped
				// back to items before the list can change.
				for (Integer position : selectionManager.getSelectedPositions()) {
					items.add(GalleryFragment.this.galleryAdapter.items.get(position));
				}
				switch (item.getItemId()) {
					case R.id.share:
						Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType("image/png");
						ArrayList<Uri> uris = new ArrayList<>(items.size());
						for (GalleryItem galleryItem : items) {
							// Each URI names the sketch's thumbnail file under a FileProvider
							// authority of the package name plus a fixed suffix; the
							// read-permission flag lets the receiving app open them.
							Uri uri = FileProvider.getUriForFile(GalleryFragment.this.getContext(),
									GalleryFragment.this.getContext().getApplicationContext().getPackageName() + ".com.telrarel.app.provider",
									new File(galleryStore.getThumbnailPath(galleryItem.getId())));
							uris.add(uri);
						}
						shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						shareIntent.putExtra(Intent.EXTRA_TEXT, GalleryFragment.this.getContext().getString(R.string.created_by));
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						GalleryFragment.this.startActivity(shareIntent);
						break;
					case R.id.delete:
						// Nothing is deleted here; the removal happens in onActivityResult under
						// request code 13 once the dialog confirms.
						DeleteConfirmDialog dialog = DeleteConfirmDialog.withItems(items);
						dialog.setTargetFragment(GalleryFragment.this, 13);
						dialog.show(GalleryFragment.this.getParentFragmentManager(), null);
						break;
					case R.id.duplicate:
						long[] galleryItemIds = new long[items.size()];
						for (int i = 0; i < items.size(); i++) {
							galleryItemIds[i] = items.get(i).getId();
						}
						FileMangerService.startDuplicate(GalleryFragment.this.getContext(), galleryItemIds);
						break;
					case R.id.export:
						// Without the storage permission, this branch only requests it. The action
						// mode ends below, so after a grant the user must select the items again
						// to export.
						if (androidx.core.content.ContextCompat.checkSelfPermission(GalleryFragment.this.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							GalleryFragment.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
						} else {
							long[] sketchIds = new long[items.size()];
							for (int i = 0; i < items.size(); i++) {
								sketchIds[i] = items.get(i).getId();
							}
							FileMangerService.startExport(GalleryFragment.this.getContext(), sketchIds);
						}
						break;
				}
				// These steps run after every action. mode.finish leads to onDestroyActionMode,
				// which clears the selection and redraws the grid.
				selectionManager.setSelectable(false);
				mode.finish();
				return false;
			}

			@Override
			public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
				super.onCreateActionMode(mode, menu);
				mode.getMenuInflater().inflate(R.menu.gallery_action_mode_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
				super.onDestroyActionMode(mode);
				selectionManager.clearSelections();
				galleryAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
				return true;
			}
		};

		setHasOptionsMenu(true);
	}

	private void openDrawingWithSize(int w, int h) {
		int[] resolution = {w, h};
		Intent intent = DrawingActivity.newIntentWithSize(getContext(), resolution);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The settings snackbar appears only when the permission was denied and the system will no
		// longer show a rationale, so the settings screen is the only way left to grant it.
		if (requestCode == 100 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.message_for_storage_write_permissions, Snackbar.LENGTH_LONG);
			snackbar.setAction(R.string.ok, clickedView -> AppUtils.openAppSettingsForResult(this, 11));
			snackbar.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			// 0 is the default when the extra is absent, so a successful result without an id is
			// treated as an error.
			long itemId = data.getLongExtra("opened_gallery_item_id", 0L);
			if (itemId == 0L) {
				throw new RuntimeException();
			}
			startActivity(DrawingActivity.newIntentWithItem(getContext(), itemId));
		} else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			// Missing extras arrive as -1 for either size.
			openDrawingWithSize(data.getIntExtra("width", -1), data.getIntExtra("height", -1));
		} else if (requestCode == 13) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			ArrayList<Parcelable> deletedItems = data.getParcelableArrayListExtra("gallery_items");
			// Each confirmed item is removed from storage through the file thread. It is also
			// removed from the adapter list with a per-row removal notice, so each later lookup
			// sees the already shortened list.
			for (Parcelable parcelable : deletedItems) {
				GalleryItem deletedItem = (GalleryItem) parcelable;
				FileTaskThread.getInstance(getContext()).removeSketch(deletedItem.getId());
				int position = galleryAdapter.items.indexOf(deletedItem);
				galleryAdapter.items.remove(position);
				galleryAdapter.notifyItemRemoved(position);
			}
		} else if (requestCode == 14) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			String response = UpgradeDialogFragment.getUserResponse(data);
			// The response is recorded before any navigation so that UpgradeChecker can decide on
			// later prompts. Only "ok" opens the store listing.
			UpgradeChecker.recordPrompt(response);
			BundleBuilder builder = new BundleBuilder();
			builder.putString("response", response);
			Bundle eventBundle = builder.build();
			FirebaseAnalytics.getInstance(getContext()).logEvent("UpgradeDialog", eventBundle);
			if ("ok".equals(response)) {
				AppUtils.openPlayStore(getContext(), "com.drawing.sketch");
			}
		}
	}

	/**
	 * A thumbnail cell that binds one GalleryItem, toggles its overlay from the shared
	 * MultiSelector and polls until a pending save of its sketch finishes.
	 */
	private class GalleryItemHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
		private int thumbSize;
		private ImageView imageView;
		private View selectedOverlay;
		private ProgressBar progressBar;
		private GalleryItem item;

		/**
		 * One runnable per holder, so that removeCallbacks cancels only this cell's pending retry.
		 * It rebinds whatever item the holder holds when it runs.
		 */
		private Runnable reloadRunnable = new Runnable() {
			@Override
			public void run() {
				bind(item);
			}
		};

		private void updateSelection() {
			// Selection is keyed by the item's current position in the adapter list, with 0 as the
			// id argument.
			boolean grayed = selectionManager.isSelected(galleryAdapter.items.indexOf(item), 0L);
			if (grayed) {
				selectedOverlay.setVisibility(View.VISIBLE);
			} else {
				selectedOverlay.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			// tapSelection handles the tap when selection mode is on; otherwise the tap opens the
			// pager, whose result comes back as request code 10.
			if (!selectionManager.tapSelection(this)) {
				Intent intent = GalleryPagerActivity.createIntent(GalleryFragment.this.getContext(), item.getId());
				GalleryFragment.this.startActivityForResult(intent, 10);
			}
			updateSelection();
		}

		@Override
		public boolean onLongClick(View view) {
			// A long press starts the action mode only once. Returning true consumes the press so
			// that no click follows.
			if (!selectionManager.isSelectable()) {
				((androidx.appcompat.app.AppCompatActivity) GalleryFragment.this.getActivity()).startSupportActionMode(actionModeCallback);
				selectionManager.setSelectable(true);
				selectionManager.setSelected(this, true);
				updateSelection();
			}
			return true;
		}

		private GalleryItemHolder(View itemView) {
			super(itemView, selectionManager);
			itemView.setClickable(true);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			imageView = itemView.findViewById(R.id.image_view);
			progressBar = itemView.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.GONE);
			selectedOverlay = itemView.findViewById(R.id.selected_sticker);
			setSelectionModeBackgroundDrawable(GalleryFragment.this.getResources().getDrawable(R.drawable.bg_unselected_gallery_item, null));
			setDefaultModeBackgroundDrawable(GalleryFragment.this.getResources().getDrawable(R.drawable.bg_unselected_gallery_item, null));
			Display display = GalleryFragment.this.getActivity().getWindowManager().getDefaultDisplay();
			Point outSize = new Point();
			display.getSize(outSize);
			// In pixels, a 1080-wide screen gives 360, so Picasso decodes each thumbnail at 360 by
			// 360 with a center crop, which fits one of three columns.
			this.thumbSize = outSize.x / 3;
		}

		private void bind(GalleryItem galleryItem) {
			item = galleryItem;
			if (FileTaskThread.getInstance(GalleryFragment.this.getContext()).isSketchBeingSaved(galleryItem.getId())) {
				// retry until the file task for this sketch is done
				handler.removeCallbacks(reloadRunnable);
				handler.postDelayed(reloadRunnable, 500);
				progressBar.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(null);
			} else {
				progressBar.setVisibility(View.GONE);
				// Bind can also run later from the handler, so it stops here when getContext() returns
				// null.
				if (GalleryFragment.this.getContext() == null) {
					return;
				}
				com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.get().load(new File(galleryItem.getPath()));
				request.resize(thumbSize, thumbSize);
				request.centerCrop();
				request.into(imageView);
				// The overlay is refreshed after every successful bind because recycled holders
				// keep the overlay state of their previous item.
				updateSelection();
			}
		}
	}

	/**
	 * List-backed adapter with two view types: 0 for a sketch and 1 for the null rate-us entry.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter {
		private List<GalleryItem> items;

		GalleryAdapter() {
			reloadItems();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
				LayoutInflater layoutInflater = LayoutInflater.from(GalleryFragment.this.getContext());
				View view = layoutInflater.inflate(R.layout.galley_item, parent, false);
				return new GalleryItemHolder(view);
			} else {
				LayoutInflater layoutInflater = LayoutInflater.from(GalleryFragment.this.getContext());
				View view = layoutInflater.inflate(R.layout.rate_us_view, parent, false);
				return new RateUsHolder(view);
			}

		}

		void reloadItems() {
			items = galleryStore.listSketchThumbnails();
			if (RateUsTracker.shouldAsk(GalleryFragment.this.getContext())) {
				// a null entry stands for the rate-us row
				if (items.size() >= 6) {
					items.add(6, null);
				} else {
					items.add(items.size(), null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			// The rate-us holder sets up its texts and buttons in its constructor, so binding does
			// nothing for it.
			if (type == 1) {
				return;
			}

			GalleryItemHolder galleryItemHolder = (GalleryItemHolder) holder;
			galleryItemHolder.bind(items.get(position));
		}

		@Override
		public int getItemViewType(int position) {
			GalleryItem item = items.get(position);
			if (item == null) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * A three-state prompt whose current state is read back from the title text. Each button press
	 * either moves to another state or removes the card, and each press logs an analytics event.
	 */
	private class RateUsHolder extends RecyclerView.ViewHolder {
		private TextView titleView;
		private ImageView imageView;
		private Button negativeButton;
		private Button positiveButton;

		private void showFeedbackState() {
			titleView.setText(R.string.give_us_some_feedback);
			negativeButton.setText(R.string.never_ask_again);
			positiveButton.setText(R.string.ok_sure);
			imageView.setImageResource(R.drawable.ic_feedback_blue_48dp);
		}

		private void removeRatePrompt() {
			List<GalleryItem> items = galleryAdapter.items;
			// The position is read before the removal because the removal notice needs the card's
			// old index. remove(null) drops the first null entry.
			int position = items.indexOf(null);
			items.remove(null);
			galleryAdapter.notifyItemRemoved(position);
		}

		private RateUsHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.request_view);
			titleView.setText(R.string.enjoying_sketch_book);
			imageView = itemView.findViewById(R.id.image_view);
			imageView.setImageResource(R.drawable.ic_satisfied_face_blue_48dp);
			negativeButton = itemView.findViewById(R.id.negative_button);
			negativeButton.setText(R.string.not_really);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle eventBundle = new Bundle();
					// Negative button: the enjoyment question goes to the feedback request, and
					// the rating request also falls back to it. In the feedback state the prompt
					// is marked as asked and removed for good.
					if (titleView.getText().equals(v.getContext().getResources().getString(R.string.enjoying_sketch_book))) {
						showFeedbackState();
						eventBundle.putString("taken_action", "Not really");
						FirebaseAnalytics.getInstance(v.getContext()).logEvent("enjoying_SB", eventBundle);
					} else if (titleView.getText().equals(v.getContext().getResources().getString(R.string.give_us_some_feedback))) {
						RateUsTracker.markAsked(v.getContext());
						removeRatePrompt();
						eventBundle.putString("taken_action", "Never ask again");
						FirebaseAnalytics.getInstance(v.getContext()).logEvent("give_us_some_feedback", eventBundle);
					} else if (titleView.getText().equals(v.getContext().getResources().getString(R.string.give_us_5_star_rating))) {
						showFeedbackState();
						eventBundle.putString("taken_action", "No");
						FirebaseAnalytics.getInstance(v.getContext()).logEvent("give_us_5_star_rating", eventBundle);
					} else {
						// Reached only if the title holds none of the three known strings.
						throw new RuntimeException("Undefined user request");
					}
				}
			});
			positiveButton = itemView.findViewById(R.id.positive_button);
			positiveButton.setText(R.string.yes_);
			positiveButton.setOnClickListener(view -> {
				Bundle eventBundle = new Bundle();
				// Positive button: the enjoyment question leads to the rating request. The
				// feedback and rating states mark the prompt as asked, open email or the rating
				// page, and then remove the card.
				if (titleView.getText().equals(view.getContext().getResources().getString(R.string.enjoying_sketch_book))) {
					titleView.setText(R.string.give_us_5_star_rating);
					negativeButton.setText(R.string.no);
					positiveButton.setText(R.string.ok_sure);
					imageView.setImageResource(R.drawable.ic_5_star_blue_48dp);
					eventBundle.putString("taken_action", "Yes");
					FirebaseAnalytics.getInstance(view.getContext()).logEvent("enjoying_SB", eventBundle);
				} else if (titleView.getText().equals(view.getContext().getResources().getString(R.string.give_us_some_feedback))) {
					RateUsTracker.markAsked(view.getContext());
					AppUtils.sendEmail(view.getContext(), view.getResources().getString(R.string.sketchbook_feedback), "");
					removeRatePrompt();
					eventBundle.putString("taken_action", "OK, sure");
					FirebaseAnalytics.getInstance(view.getContext()).logEvent("give_us_some_feedback", eventBundle);
				} else if (titleView.getText().equals(view.getContext().getResources().getString(R.string.give_us_5_star_rating))) {
					RateUsTracker.markAsked(view.getContext());
					AppUtils.rateApp(view.getContext());
					removeRatePrompt();
					eventBundle.putString("taken_action", "OK, sure");
					FirebaseAnalytics.getInstance(view.getContext()).logEvent("give_us_5_star_rating", eventBundle);
				} else {
					throw new RuntimeException("Undefined user request");
				}
			});
		}
	}
}
