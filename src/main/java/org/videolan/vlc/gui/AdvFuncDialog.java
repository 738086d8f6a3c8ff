package org.videolan.vlc.gui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.zenlavik.cameraviewer.R;

import org.videolan.vlc.LibVLC;

/**
 * The player's output modes, offered on the camera screen: play only, play and save the stream to a
 * file, or play and forward it over HTTP or RTP. A choice restarts the renderer in that mode and
 * plays the current stream again.
 */
public class AdvFuncDialog implements View.OnClickListener {

	private final Dialog dialog;
	private final EditText editFile, editPort;

	public AdvFuncDialog(Activity activity) {
		dialog = new Dialog(activity);
		dialog.setTitle(R.string.adv_func_title);
		dialog.setContentView(R.layout.vlctest);
		editFile = (EditText) dialog.findViewById(R.id.edit_file);
		editPort = (EditText) dialog.findViewById(R.id.edit_port);
		dialog.findViewById(R.id.btn_play).setOnClickListener(this);
		dialog.findViewById(R.id.btn_play_and_save).setOnClickListener(this);
		dialog.findViewById(R.id.btn_play_and_fwd_http).setOnClickListener(this);
		dialog.findViewById(R.id.btn_play_and_fwd_rtp).setOnClickListener(this);
	}

	public void show() {
		dialog.show();
	}

	public void destroyAdvFuncDialog() {
		if (dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_play) {
			LibVLC.setModeNormal();
		} else if (id == R.id.btn_play_and_save) {
			LibVLC.setModeSaveLocal(editFile.getText().toString());
		} else {
			int port;
			try {
				port = Integer.parseInt(editPort.getText().toString());
			} catch (NumberFormatException e) {
				editPort.setError(editPort.getContext().getString(R.string.vlc_port_invalid));
				return;
			}
			if (id == R.id.btn_play_and_fwd_http)
				LibVLC.setModeForward("http", port, null);
			else
				LibVLC.setModeForward("rtp", port, editFile.getText().toString());
		}
		LibVLC.restart();
		LibVLC lib = LibVLC.getExistingInstance();
		if (lib != null)
			lib.play();
		dialog.dismiss();
	}
}
