package com.zenlavik.cameraviewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.foundation.ExtendedActivity;

/**
 * Full-size view of one photo on the camera. The extra "com.zenlavik.ctrl.image" names it as
 * folder + file (for example "/tmp/fuse_d/DCIM/100MEDIA/a.jpg"); the photo is fetched whole
 * through the camera protocol and shown. While it is open the application reports a full image,
 * so the gallery does not trim the cache under it.
 */
public class ImageViewActivity extends ExtendedActivity {

	public static final String EXTRA_IMAGE = "com.zenlavik.ctrl.image";

	private ImageView image;
	private JsonProtocol.ImageRef ir;

	@Override
	protected int getContentLayout() {
		return R.layout.act_image_view;
	}

	@Override
	protected int getActionbarTitle() {
		return R.string.gallery_photo_list_title;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		app.setFullImage(true);
		String path = getIntent().getStringExtra(EXTRA_IMAGE);
		int cut = path.lastIndexOf('/') + 1;
		ir = new JsonProtocol.ImageRef();
		ir.setSrcFolder(path.substring(0, cut));
		ir.setFileName(path.substring(cut));
		ir.setType(JsonProtocol.IMAGEREF_TYPE_PHOTO);
	}

	@Override
	public void onInitOrientationUI(Configuration newConfig) {
		image = (ImageView) findViewById(R.id.full_image);
		setActionBarTittle(ir.getFileName());
		showProgressDialog(R.string.gallery_loading);
		app.getJsonProtocol().retrieveFile(this, this, this, ir,
				CameraViewerApplication.getCacheSourceFile(ir, false), false, false, true, 60000);
	}

	@Override
	public void onProgressed(int type, int id, int progress) {
	}

	@Override
	public void onSucceeded(int type, int id, Object result) {
		if (id == ProtocolTask.ID_GET_IMAGE) {
			dismissDialog(DIALOG_PROGRESS);
			byte[] data = (byte[]) result;
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null) {
				showInfoButton(R.string.image_view_failed);
			} else {
				image.setImageBitmap(bm);
			}
		}
	}

	@Override
	public void onFailed(int type, int id, String failure) {
		if (id == ProtocolTask.ID_GET_IMAGE) {
			dismissDialog(DIALOG_PROGRESS);
			showInfoButton(R.string.image_view_failed);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.setFullImage(false);
	}
}
