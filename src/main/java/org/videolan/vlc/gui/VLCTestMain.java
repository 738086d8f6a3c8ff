/*
 * Entry test screen for LibVLC: onCreate wires a Start button that hands the source field text to
 * the audio service controller on a new thread and a Settings button that opens VLCTestActivity,
 * then checks that LibVLC can be created. On failure an error screen starts and this one finishes;
 * otherwise each resume binds the audio service.
 */
package org.videolan.vlc.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlavik.cameraviewer.R;

import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;

public class VLCTestMain extends Activity
{
	private EditText m_editSource = null;
	private Button m_btnStart = null;
	private Button m_btnSetting = null;

	//==========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.vlctestmain);

        m_editSource = (EditText)findViewById(R.id.edit_source);

        m_btnStart = (Button)findViewById(R.id.btn_start);
        m_btnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
            	openMRL();
            }
        });

		m_btnSetting = (Button)findViewById(R.id.btn_setting);
		m_btnSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intentNext = new Intent(getApplicationContext(), VLCTestActivity.class);
				startActivity(intentNext);  
			}
		});

        try 
        {
			// The returned instance is unused; the call serves to surface a LibVlcException early.
			LibVLC.getInstance();
		} 
        catch (LibVlcException e) 
        {
			e.printStackTrace();
			
			Intent i = new Intent(this, CompatErrorActivity.class);
			i.putExtra("runtimeError", true);
			i.putExtra("message", "LibVLC failed to initialize (LibVlcException)");
			startActivity(i);
			finish();
			// super.onCreate must still run before the early return, since Android throws if an
			// activity's onCreate skips it.
			super.onCreate(savedInstanceState);
			return;
		}
        
        super.onCreate(savedInstanceState);
    }
    
    //====================================================================================
    @Override
    protected void onResume() 
    {
    	// Binding happens on every resume, so returning from the settings screen binds again.
    	AudioServiceController.getInstance().bindAudioService(this);
    	super.onResume();
    }
    
    //====================================================================================
    private void openMRL()
    {
    	new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				String s = m_editSource.getText().toString();
				// The text goes to append as typed, on the new thread, so the UI thread does not
				// wait on the controller.
				AudioServiceController.getInstance().append(s);
			}
		}).start();
    }
}
