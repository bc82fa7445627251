/*
 * Shows one saved sketch full-size in its own page, looking it up by the id stored in the fragment
 * arguments. While a file task is still saving that sketch, it shows a spinner and polls until the
 * save ends. Taps go to the host activity, which must implement ImageClickListener.
 */
package com.telrarel.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.telrarel.app.filemanager.FileTaskThread;

import java.io.File;

public class ImageFragment extends Fragment {
	private ImageView imageView;
	private ProgressBar progressBar;
	private GalleryItem item;
	private ImageClickListener listener;
	private Handler handler;

	/**
	 * Each run loads again, and that load schedules the next poll itself if the save is still
	 * running.
	 */
	private Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			loadImage();
		}
	};

	/**
	 * Polls every 500 ms while isSketchBeingSaved is true, then loads the file without resizing.
	 */
	private void loadImage() {
		if (FileTaskThread.getInstance(getContext()).isSketchBeingSaved(item.getId())) {
			// retry until the file task for this sketch is done
			handler.postDelayed(reloadRunnable, 500);
			progressBar.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(null);
		} else {
			progressBar.setVisibility(View.GONE);
			com.squareup.picasso.Picasso.get().load(new File(item.getPath())).into(imageView);
		}
	}

	interface ImageClickListener {
		void onImageClicked();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView starts the polling again for a new view.
		handler.removeCallbacks(reloadRunnable);
	}

	public ImageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// The key must match the one newInstance writes.
		long id = getArguments().getLong("galley_item_id");
		item = FileTaskThread.getInstance(getContext()).getStorage().getThumbnail(id);
	}

	public static ImageFragment newInstance(long itemId) {
		Bundle args = new Bundle();
		args.putLong("galley_item_id", itemId);

		ImageFragment fragment = new ImageFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host activity that does not implement the interface makes this cast throw
		// ClassCastException on attach.
		listener = (ImageClickListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);
		imageView = view.findViewById(R.id.image_view);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is null after onDetach, so taps arriving then are ignored.
				if (listener != null) {
					listener.onImageClicked();
				}
			}
		});

		progressBar = view.findViewById(R.id.progress_bar);
		loadImage();
		return view;
	}
}
