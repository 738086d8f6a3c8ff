/*
 * Settings screen for LibVLC output: each of four buttons sets a mode (plain playback, saving to
 * the file named in the file field, or forwarding over HTTP or RTP to the port in the port field),
 * restarts LibVLC and closes the screen. The two text fields are shared by the handlers, and every
 * handler sets the mode before calling restart.
 */
package org.videolan.vlc.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlavik.cameraviewer.R;

import org.videolan.vlc.LibVLC;

public class VLCTestActivity extends Activity
{
	private Button m_btnPlay = null;
	private Button m_btnPlayAndSaveLocal = null;
	private Button m_btnPlayAndFWDViaHTTP = null;
	private Button m_btnPlayAndFWDViaRTP = null;

	private EditText m_editPort = null;
	private EditText m_editFile = null;

	//==========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
            // The layout must be set before any findViewById call, or the lookups return null and
            // the setOnClickListener calls below would throw.
            setContentView(R.layout.vlctest);

            m_editFile = (EditText)findViewById(R.id.edit_file);

            m_editPort = (EditText)findViewById(R.id.edit_port);

            m_btnPlay = (Button)findViewById(R.id.btn_play);
            m_btnPlay.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View arg0)
                    {
                            // Normal mode takes no arguments, so this button ignores both text
                            // fields.
                            LibVLC.setModeNormal();
                            LibVLC.restart();
                            // finish closes this screen and returns to whichever screen started
                            // it.
                            finish();
                    }
            });

            m_btnPlayAndSaveLocal = (Button)findViewById(R.id.btn_play_and_save);
            m_btnPlayAndSaveLocal.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View arg0)
                    {
                            // The file field text is passed as typed, with no check that it names
                            // anything.
                            LibVLC.setModeSaveLocal(m_editFile.getText().toString());
                            LibVLC.restart();
                            finish();
                    }
            });

            m_btnPlayAndFWDViaHTTP = (Button)findViewById(R.id.btn_play_and_fwd_http);
            m_btnPlayAndFWDViaHTTP.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View arg0)
                    {
                            // A port field that is empty or not a number leaves the mode as it is
                            // and the screen open. HTTP forwarding passes no file name.
                            int port;
                            try {
                                    // parseInt does not trim, so "8080" gives 8080, while " 8080"
                                    // or a value above 2147483647 throws and the click is ignored.
                                    port = Integer.parseInt(m_editPort.getText().toString());
                            } catch (NumberFormatException e) {
                                    return;
                            }
                            LibVLC.setModeForward("http", port, null);
                            LibVLC.restart();
                            finish();
                    }
            });

            m_btnPlayAndFWDViaRTP = (Button)findViewById(R.id.btn_play_and_fwd_rtp);
            m_btnPlayAndFWDViaRTP.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View arg0)
                    {
                            // RTP forwarding uses the port and the file field text. A port that is
                            // not a number is refused in the same way.
                            int port;
                            try {
                                    port = Integer.parseInt(m_editPort.getText().toString());
                            } catch (NumberFormatException e) {
                                    return;
                            }
                            // Unlike HTTP, the file field text goes in as the third argument, read
                            // at click time rather than when the screen was built.
                            LibVLC.setModeForward("rtp", port, m_editFile.getText().toString());
                            LibVLC.restart();
                            finish();
                    }
            });
            
            // The superclass onCreate runs only after all views and listeners are wired; the
            // handlers themselves run later, on clicks.
            super.onCreate(savedInstanceState);
    }
}
