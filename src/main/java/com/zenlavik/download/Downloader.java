package com.zenlavik.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

/**
 * Observers are notified with no argument on every status change.
 */
public class Downloader extends Observable
{
	public static final int DOWNLOADING = 0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	public static final String [] STATUSES = {"Downloading", "Paused", "Complete", "Cancelled", "Error"};
	
	private final OnDownloaded dd;
	private final URL url;	
	private final boolean streaming;
	private final int size;
	private int downloaded;
	private int status;
	private String errorMsg;
	private Throwable errorExp;
	
	private ByteArrayOutputStream bout;
	/**
	 * Static, so one array serves every instance.
	 */
	private static final byte[] BUFFER = new byte[8092];	
	public static final int MAX_ONE_TIME_READ_SIZE = BUFFER.length;
	
	public Downloader(OnDownloaded dd, URL url, boolean streaming){
		this.dd = dd;
		this.url = url;
		this.streaming = streaming;
		size = -1;
		downloaded = 0;
		status = DOWNLOADING;
	}
	
	public String getUrl(){
		return url.toString();
	}
	
	public int getSize(){
		return size;
	}
	
	public int getDownloaded(){
		return downloaded;
	}
	
	public int getProgress(){
		// Units of 1/10000: 4046 downloaded of 8092 gives 5000. Long arithmetic keeps
		// 10000*downloaded from overflowing int.
		return (int)(10000L*downloaded/size);
	}
	
	public int getStatus(){
		return status;
	}
	
	public void pause(){
		status = PAUSED;
		stateChanged();
	}

	public void resume(){
		status = DOWNLOADING;
		stateChanged();
		// download() opens a new connection and reads from the start of the stream.
		download();
	}
	
	public void cancel(){
		status = CANCELLED;
		stateChanged();
	}
	
	private void error(String msg, Throwable t){
		errorMsg = msg;
		errorExp = t;
		status = ERROR;
		if(t==null) Log.e("Downloader", "error="+errorMsg); else t.printStackTrace();
		stateChanged();		
	}
	
	public String getErrorMessage(){
		return errorMsg;
	}
	
	public Throwable getErrorException(){
		return errorExp;
	}
	
	public void download(){
		BufferedInputStream input = null;
		try{
			URLConnection urlConn = url.openConnection();			
			input = new BufferedInputStream(urlConn.getInputStream(), BUFFER.length);			
			if(!streaming) bout = new ByteArrayOutputStream(BUFFER.length);
			int read, i = 0;
			// Only CANCELLED ends the loop early; PAUSED does not. Chunks are passed on only when
			// the buffer is full.
			while(status!=CANCELLED && (read=input.read(BUFFER, i, BUFFER.length-i))!=-1){
				i+=read;
				if(streaming){
					if(i==BUFFER.length){
						dd.dataDownloaded(BUFFER, i);
						downloaded+=i;
						i = 0;
					}
				}else{
					if(i==BUFFER.length){
						bout.write(BUFFER, 0, i);
						downloaded+=i;
						i = 0;
					}
				}
			}
			// Flushes the last partial chunk, which can be zero bytes long.
			if(streaming){
				dd.dataDownloaded(BUFFER, i);
				downloaded+=i;				
			}else{
				bout.write(BUFFER, 0, i);
				downloaded+=i;
			}
			input.close();
			status = COMPLETE;
			stateChanged();
		}catch(Exception e){
			error("Exception", e);
		}finally{
			if(input!=null){
				try {
					input.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	private void stateChanged(){
		setChanged();
		notifyObservers();
	}

	/**
	 * Null in streaming mode or before download() has run.
	 */
	public byte[] getData(){
		return bout==null?null:bout.toByteArray();
	}
}
