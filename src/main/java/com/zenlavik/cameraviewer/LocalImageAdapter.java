/*
 * Adapter that fills a grid with thumbnails of the images in the external MediaStore. The
 * constructor queries every image row once. getView moves the cursor to the row for a position,
 * reads its _ID and starts an ImageLoaderTask for that image's mini thumbnail. Each position is
 * both the item and its id. GalleryActivity.updateSelectionStatus marks selected cells, and a
 * reused cell's pending loader is cancelled before it is refilled.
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

import com.zenlavik.util.ImageLoaderTask;

public class LocalImageAdapter extends BaseAdapter {
    
    private GalleryActivity act;
    private LayoutInflater inflater;
    private int thumbnailSize;
    
    private Cursor imagecursor;
    private int count;
    private int imgId;

    public LocalImageAdapter(GalleryActivity act, int thumbnailSize) {
        this.act = act;
        this.thumbnailSize = thumbnailSize;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String[] projection = new String[] { "*" };
        // No selection or sort order is given, so every image row is returned in the provider's
        // default order.
        imagecursor = act.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        imagecursor.moveToLast();
        // This first count is replaced by getCount two lines below. For an empty cursor,
        // moveToLast fails, the position is -1 and both counts are 0.
        count = imagecursor.getPosition() + 1;
        imgId = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        count = imagecursor.getCount();

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.item_gallery, null);
        GalleryActivity.ThumbnailData data;
        // If the convertView isn't null, grab its ThumbnailData instance;
        // otherwise inflate the one for the positioned ListItem.
        if (convertView == null) {
            rl = (RelativeLayout) inflater.inflate(R.layout.item_gallery, null);
            data = new GalleryActivity.ThumbnailData();
            data.img = (ImageView) rl.findViewById(R.id.gallery_image);
            data.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            data.selected = (ImageView) rl.findViewById(R.id.gallery_selected);

            rl.setTag(data);
        } else {
            rl = (RelativeLayout) convertView;
            data = (GalleryActivity.ThumbnailData) rl.getTag();
            // Cancelling the old loader keeps a slow thumbnail for a former position from landing
            // in this reused cell.
            if (data.loader != null) {
                data.loader.cancel(true);
                data.loader = null;
            }
        }

        // Every cell is a square with sides of thumbnailSize, which also serves as the loader's
        // minimum size.
        rl.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));

        data.img.setImageBitmap(null);

        act.updateSelectionStatus(rl, position, data);

        ImageLoaderTask.Options options = new ImageLoaderTask.Options(0);
        options.contentResolver = act.getContentResolver();
        // The cursor is positioned on every call because getView can be asked for positions in any
        // order.
        imagecursor.moveToPosition(position);
        options.id = imagecursor.getInt(imgId);
        options.postAniId = R.anim.fade_in;
        options.thumbnailType = MediaStore.Images.Thumbnails.MINI_KIND;
        options.minSize = thumbnailSize;
        options.preAniId = R.anim.fade_out;
        options.cache = true;
        ImageLoaderTask loader = new ImageLoaderTask(data.img, options);
        data.loader = loader;
        // Records which position the cell now shows, alongside its loader.
        data.idx = position;

        if (loader.shouldExecute()) {
            loader.execute();
        }

        return rl;
    }

}
