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
	private int size;
	private int downloaded;
	private volatile int status;
	private String errorMsg;
	private Throwable errorExp;
	
	private ByteArrayOutputStream bout;
	/**
	 * One array per instance, so downloads on separate threads do not share it.
	 */
	private final byte[] BUFFER = new byte[MAX_ONE_TIME_READ_SIZE];	
	public static final int MAX_ONE_TIME_READ_SIZE = 8092;
	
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
		// Units of 1/10000 of the size the connection reported, 0 while that size is unknown:
		// 4046 downloaded of 8092 gives 5000. Long arithmetic keeps 10000*downloaded from
		// overflowing int.
		return size<=0 ? 0 : (int)(10000L*downloaded/size);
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
		// download() opens a new connection for the bytes after those already downloaded.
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
			// A resume asks only for the bytes after those already downloaded.
			if(downloaded>0) urlConn.setRequestProperty("Range", "bytes="+downloaded+"-");
			else size = urlConn.getContentLength();
			input = new BufferedInputStream(urlConn.getInputStream(), BUFFER.length);			
			if(!streaming && bout==null) bout = new ByteArrayOutputStream(BUFFER.length);
			int read, i = 0;
			// PAUSED and CANCELLED end the loop early. Chunks are passed on only when the buffer
			// is full.
			while(status==DOWNLOADING && (read=input.read(BUFFER, i, BUFFER.length-i))!=-1){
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
			// A pause or cancel keeps its status.
			if(status==DOWNLOADING){
				status = COMPLETE;
				stateChanged();
			}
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
