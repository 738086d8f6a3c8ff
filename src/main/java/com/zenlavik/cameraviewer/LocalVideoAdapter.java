/*
 * Lists the device's external videos as square grid cells, drawing each cell's thumbnail in the
 * background. The constructor queries the MediaStore video table once and keeps that cursor, and
 * getView later moves it to each requested row to read the video id. Each cell keeps a
 * GalleryActivity.VideoItemView holder in its tag. When a cell is reused, its pending
 * ImageLoaderTask is cancelled before a new one is attached. The activity's updateSelectionStatus
 * draws whether the cell is selected.
 */
package com.zenlavik.cameraviewer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.util.ImageLoaderTask;

/**
 * Grid adapter with one cell per row of the external MediaStore video table. Cells are square,
 * thumbnailSize on each side.
 */
public class LocalVideoAdapter extends BaseAdapter {

	private GalleryActivity act;
	private int thumbnailSize;
	private LayoutInflater inflater;
	/**
	 * Shared by every getView call, which repositions it, so it must be used from one thread only.
	 */
	private Cursor imagecursor;
	private int count, imgId;

	public LocalVideoAdapter(GalleryActivity act, int thumbnailSize) {
		this.act = act;
		this.thumbnailSize = thumbnailSize;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String[] projection = { "*" };
		imagecursor = act.managedQuery(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, null);
		imagecursor.moveToLast();

		// The row count comes from the last row's position: with 5 videos moveToLast lands on
		// position 4, giving 5.
		count = imagecursor.getPosition() + 1;

		// The id column index is resolved once here and reused for every cell; a table without _ID
		// throws at construction.
		imgId = imagecursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
		imagecursor.getCount();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The position is both item and id, so callers map a position back to the cursor row
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.item_video, null);
		GalleryActivity.VideoItemView data = null;
		if (convertView == null) {
			rl = (RelativeLayout) inflater.inflate(R.layout.item_video, null);
			data = new GalleryActivity.VideoItemView();
			data.img = (ImageView) rl.findViewById(R.id.item_image);
			data.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			data.selected = (ImageView) rl.findViewById(R.id.item_selected);
			data.itemName = (TextView) rl.findViewById(R.id.item_name);
			data.itemDate = (TextView) rl.findViewById(R.id.item_date);
			data.itemDuration = (TextView) rl.findViewById(R.id.item_duration);
			rl.setTag(data);
		} else {
			rl = (RelativeLayout) convertView;
			data = (GalleryActivity.VideoItemView) rl.getTag();
			// Cancelling the old task keeps a slow load for the cell's previous position from
			// painting over this one.
			if (data.loader != null) {
				data.loader.cancel(true);
				data.loader = null;
			}
		}
		rl.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize,
				thumbnailSize));
		// Clears the previous thumbnail so a reused cell shows nothing until the new load
		// finishes.
		data.img.setImageBitmap(null);
		act.updateSelectionStatus(rl, position, data); // check selection status
		ImageLoaderTask.Options options = new ImageLoaderTask.Options(0);
		options.contentResolver = act.getContentResolver();
		// The cursor is shared, so it is moved to this row right before its id is read; positions
		// run from 0 to count-1.
		imagecursor.moveToPosition(position);
		options.id = imagecursor.getInt(imgId);
		options.postAniId = R.anim.fade_in;
		options.thumbnailType = MediaStore.Video.Thumbnails.MINI_KIND;
		options.minSize = thumbnailSize;
		options.preAniId = R.anim.fade_out;
		options.cache = true;
		ImageLoaderTask loader = new ImageLoaderTask(data.img, options);
		data.loader = loader;
		// Records which position the cell now shows, alongside the loader that fills it.
		data.idx = position;
		data.itemName.setText("Test");
		data.itemDate.setText("2013-07-17");
		data.itemDuration.setText("50s");
		if (loader.shouldExecute()) {
			loader.execute();
		}
		return rl;
	}
}
