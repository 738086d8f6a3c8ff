/*
 * Backs the gallery grid with one static synchronized list of ImageRef entries that every adapter
 * instance shares and that static callers also reach through getImageList and delete. setup must
 * run first, since it supplies the activity, inflater and cell size. getView binds a new or
 * recycled cell to the entry at a position: folders get an icon and a name, and other entries get
 * a transparent placeholder while loadImage starts a thumbnail ImageLoaderTask. Only add posts a
 * change notification to the grid; addItem, remove, clear and update change the list silently.
 */
package com.zenlavik.cameraviewer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.util.ImageLoaderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter between the camera's image list and GalleryActivity.
 * 
 * It holds a shared list of ImageRef entries describing the camera's files
 * and starts the thumbnail loaders for the gallery grid.
 *
 */
public class CameraImageAdapter extends BaseAdapter {
	
	/**
	 * Set only by setup; getView uses inflater and act, so it fails if setup has not run.
	 */
	private LayoutInflater inflater;
	private GalleryActivity act;
	/**
	 * Width and height are applied to every bound cell through AbsListView.LayoutParams.
	 */
	private int width;
	private int height;
	private File cacheDir;
	
	/**
	 * The wrapper guards single calls, while the compound steps below lock on the list itself.
	 */
	private static final List<JsonProtocol.ImageRef> imgList = Collections.synchronizedList(new ArrayList<JsonProtocol.ImageRef>());
	
	/**
	 * Returns the live shared list, not a copy, so iterating it needs a lock on the list, as with
	 * any Collections.synchronizedList.
	 */
	public static List<JsonProtocol.ImageRef> getImageList() {
		return imgList;
	}
	
	/**
	 * Appends entries one at a time, so other threads may interleave, then clears the caller's
	 * list. No grid notification is sent.
	 */
	public void addItem(List<JsonProtocol.ImageRef> items) {
		for (JsonProtocol.ImageRef item : items) {
			imgList.add(item);
		}
		items.clear();
	}	

	public void clear() {
		synchronized (imgList) {
			imgList.clear();
		}
	}

	/**
	 * Removes only the first equal entry, and does nothing if none matches.
	 */
	public static void delete(JsonProtocol.ImageRef ir) {
		synchronized (imgList) {
			imgList.remove(ir);
		}
	}

	/**
	 * Until this runs, act is null, so add skips notifying.
	 */
	public void setup(GalleryActivity act, File cacheDir, int width, int height) {
		synchronized (imgList) {
			this.act = act;
			this.cacheDir = cacheDir;
			this.width = width;
			this.height = height;
			this.inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	public int getCount() {
		synchronized (imgList) {
			return imgList.size();
		}
	}

	/**
	 * Returns null instead of throwing for a position past the end, since the shared list can
	 * shrink between getCount and this call.
	 */
	public Object getItem(int position) {
		synchronized (imgList) {
			if (position >= imgList.size()) {
				return null;
			}
			return imgList.get(position);
		}
	}

	/**
	 * The id is just the position, so ids shift when earlier entries are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the list lock for the whole bind. For example, a cell showing a.jpg that is asked for
	 * a position holding b.jpg cancels its loader and is rebound; asked again for a.jpg, it only
	 * refreshes its selection marks.
	 */
	public View getView(int position, View v, ViewGroup parent) {
		JsonProtocol.ImageRef ir = null;

		synchronized (imgList) {
			String key = null;
			boolean valid = true;

			if (imgList.size() <= position) {
				valid = false;
			} else {
				ir = imgList.get(position);
				key = ir.getFileName();
			}

			GalleryActivity.ThumbnailData holder;
			RelativeLayout rl;
			// A new cell stores its child views in a ThumbnailData tag, so recycled cells skip
			// findViewById.
			if (v == null) {
				rl = (RelativeLayout) inflater.inflate(R.layout.item_gallery, null);
				holder = new GalleryActivity.ThumbnailData();
				holder.img = (ImageView) rl.findViewById(R.id.gallery_image);
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.selected = (ImageView) rl.findViewById(R.id.gallery_selected);
				holder.video = (ImageView) rl.findViewById(R.id.gallery_video);
				holder.downloaded = (ImageView) rl.findViewById(R.id.gallery_downloaded);
				holder.itemName = (TextView) rl.findViewById(R.id.item_name);
				rl.setTag(holder);
			} else {
				rl = (RelativeLayout) v;
				holder = (GalleryActivity.ThumbnailData) rl.getTag();
				// A recycled view for a position past the end or an item with no key only has its
				// video marker hidden and is returned otherwise unchanged. A view that holds no
				// key yet is bound below.
				if (!valid || holder == null || key == null) {
					holder.video.setVisibility(View.GONE);
					return rl;
				}
				if (key.equals(holder.key)) {
					act.updateSelectionStatus(rl, position, holder);
					return rl;
				} else {
					// The cell now shows another file, so the old file's loader is cancelled
					// before rebinding.
					if (holder.loader != null) {
						holder.loader.cancel(true);
						holder.loader = null;
					}
				}
			}
			// A new cell past the end reaches here with a null key and entry and is returned
			// unbound.
			holder.key = key;
			holder.ir = ir;

			if (valid) {
				act.updateSelectionStatus(rl, position, holder);
				rl.setLayoutParams(new AbsListView.LayoutParams(width, height));
				int type = ir.getType();
				// Folders show an icon instead of a thumbnail and call updateSelectAllBtn with
				// false; a null name leaves itemName as it was.
				if (type == JsonProtocol.IMAGEREF_TYPE_FOLDER) {
					holder.img.setImageResource(R.drawable.folder);
					if (ir.getFileName() != null) {
						holder.itemName.setVisibility(View.VISIBLE);
						holder.itemName.setText(ir.getFileName());
					}
					act.updateSelectAllBtn(false);
				} else {
					holder.img.setImageResource(R.drawable.transparent);
					holder.itemName.setVisibility(View.GONE);
					loadImage(act, position, holder);
				}
				holder.idx = position;
			}
			return rl;
		}
	}

	/**
	 * Package-visible and static, so callers other than getView can restart a cell's thumbnail
	 * load.
	 */
	static void loadImage(GalleryActivity act, int position, GalleryActivity.ThumbnailData holder) {
		// A cell holds at most one loader, so any earlier one is cancelled first.
		if (holder.loader != null) {
			holder.loader.cancel(true);
			holder.loader = null;
		}
		ImageLoaderTask.Options options = new ImageLoaderTask.Options(3);
		options.id = position;
		options.cache = true;
		options.cameraImageRef = holder.ir;
		options.cameraThumbnail = true;
		options.maxSize = 256;
		options.cameraAct = act;
		options.cameraListener = act;
		options.json = act.json;
		// Source is the entry's cache file and secondary is its DCIM file; the cache file's date
		// is also passed.
		options.srcFile = CameraViewerApplication.getCacheSourceFile(holder.ir, true);
		options.cameraSecFile = CameraViewerApplication.getDcimSourceFile(holder.ir, false);
		
		options.date = CameraViewerApplication.getCacheDate(options.srcFile);
		options.nativeAlloc = true;
		ImageLoaderTask loader = new ImageLoaderTask(holder.img, options, holder);
		// The loader is kept both as the image view's tag and in the holder.
		holder.img.setTag(loader);
		holder.loader = loader;
		// The task runs only if shouldExecute allows it and there is enough space. Without space,
		// the activity shows the not-enough-space message and the loader stays in the holder
		// unstarted.
		if (loader.shouldExecute()) {
			if (loader.hasEnoughSpace()) 
				loader.execute();
			else {
				act.showInfoButton(R.string.dialog_not_enough_space);
			}
			
		}
		// srcFile is recorded whether or not the task ran.
		holder.srcFile = options.srcFile;
	}

	/**
	 * Appends outside the lock, then posts notifyDataSetChanged to the UI thread, where adapter
	 * changes must be reported.
	 */
	public void add(final JsonProtocol.ImageRef ir) {
		imgList.add(ir);
		synchronized (imgList) {
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
						Log.e(getClass().getSimpleName(), "CameraImageAdapter, notifyDataSetChanged: " + ir.getFileName());
					};
				});
			}
		}
	}

	/**
	 * Same as the static delete, and likewise sends no notification.
	 */
	public void remove(JsonProtocol.ImageRef ir) {
		synchronized (imgList) {
			imgList.remove(ir);
		}
	}
	
	public void update(JsonProtocol.ImageRef ir) {
		synchronized (imgList) {
			// Replaces the entry equal to ir at the same position; an entry already removed
			// stays removed.
			int idx = imgList.indexOf(ir);
			if (idx >= 0)
				imgList.set(idx, ir);
		}
	}
}
