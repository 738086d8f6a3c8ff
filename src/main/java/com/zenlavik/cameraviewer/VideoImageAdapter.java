/*
 * Backs a gallery list of camera videos with one shared list of ImageRef entries and binds each
 * entry to a recycled row that shows its name, date, duration, resolution and download or play
 * icons. setup must run first, because getView needs the activity and inflater it stores, and add
 * drops items until it has run. Each row fetches its thumbnail through loadImage, which starts an
 * ImageLoaderTask and cancels the row's previous one. Icon clicks either queue a single download
 * through the activity's download calls or play the video, from a downloaded local file or
 * streamed over RTSP from the device. Because the list is static, every adapter instance and the
 * static delete work on the same entries.
 */
package com.zenlavik.cameraviewer;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.cameraviewer.GalleryActivity.VideoItemView;
import com.zenlavik.config.Config;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.JsonProtocol.ImageRef;
import com.zenlavik.util.ImageLoaderTask;
import com.zenlavik.util.ImageLoaderTask.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.vlc.gui.video.MediaPlayerActivity;

public class VideoImageAdapter extends BaseAdapter
{
	/**
	 * Static and shared by all instances. The synchronizedList wrapper guards single calls only,
	 * so compound steps such as size-then-get lock on the list itself, as most methods here do.
	 */
	private static final List<ImageRef> imgList = Collections.synchronizedList(new ArrayList<ImageRef>());
    /**
     * Set only by setup; getView inflates new rows with it.
     */
    private LayoutInflater inflater;
    private int width;
    private int height;
    private File cacheDir;
    private GalleryActivity act;

    /**
     * Returns the live shared list itself, so callers see later changes and must lock on it while
     * iterating.
     */
    public List<ImageRef> getImageList()
    {
        return imgList;
    }
    
    /**
     * Moves every element of items into the shared list and then empties items, so the caller's
     * list is consumed. Each add locks on its own, so entries from other threads may interleave,
     * and no notifyDataSetChanged is sent here.
     */
    public void addItem(final List<ImageRef> items)
    {
        for (ImageRef item : items)
            imgList.add(item);
        items.clear();
    }

    public void clear()
    {
        synchronized (imgList)
        {
            imgList.clear();
        }
    }
    
    /**
     * Static so it can be called without an adapter. Removal goes by ImageRef equals and drops
     * only the first match.
     */
    public static void delete(ImageRef ir)
    {
        synchronized (imgList)
        {
            imgList.remove(ir);
        }
    }
    
    /**
     * Stores the activity and inflater that getView and add depend on; until this runs, add
     * ignores items.
     */
    public void setup(GalleryActivity act, File cacheDir, int width, int height)
    {
        synchronized (imgList)
        {
            this.act = act;
            this.cacheDir = cacheDir;
            this.width = width;
            this.height = height;

            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public int getCount()
    {
        synchronized (imgList)
        {
            return imgList.size();
        }
    }

    public Object getItem(int position)
    {
        synchronized (imgList)
        {
            // A position at or past the end gives null instead of throwing, which covers a list
            // shrunk by another thread between getCount and this call.
            return position >= imgList.size() ? null : imgList.get(position);
        }
    }

    /**
     * The id is the position, so ids shift whenever an entry before the row is added or removed.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Override getView to reuse(recycle) the already created views and bitmaps.
     * Also gives you control of image each list item contains.
     */
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // The whole bind holds the list lock, so the entry read at position cannot change while
        // the row is filled.
        synchronized (imgList)
        {
            boolean valid = true;

            RelativeLayout layout;
            VideoItemView holder;

            String key = null;
            ImageRef ir = null;
            
            // Example: with 5 entries, position 5 or above leaves valid false and key null.
            if (imgList.size() <= position)
                valid = false;
            else
            {
                ir = imgList.get(position);
                key = ir.getFileName();
            }

            // A new row is inflated without a parent, and its child views are cached in a
            // VideoItemView tag so recycled rows skip findViewById.
            if (convertView == null)
            {
                layout = (RelativeLayout)inflater.inflate(R.layout.item_video, null);

                holder = new VideoItemView();
                holder.img = (ImageView)layout.findViewById(R.id.item_image);
                holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.selected = (ImageView)layout.findViewById(R.id.item_selected);
                holder.downloaded = (ImageView)layout.findViewById(R.id.item_downloaded);
                holder.download = (ImageView)layout.findViewById(R.id.item_download);
                
                // small and big file.
                holder.downloadedSmall = (ImageView)layout.findViewById(R.id.item_downloaded_small);
                holder.downloadSmall = (ImageView)layout.findViewById(R.id.item_download_small);
                holder.downloadedBig = (ImageView)layout.findViewById(R.id.item_downloaded_big);
                holder.downloadBig = (ImageView)layout.findViewById(R.id.item_download_big);
                
                holder.itemName = (TextView)layout.findViewById(R.id.item_name);
                holder.itemDate = (TextView)layout.findViewById(R.id.item_date);
                holder.itemDuration = (TextView)layout.findViewById(R.id.item_duration);
                holder.itemResolution = (TextView)layout.findViewById(R.id.item_resolution);
                holder.resolution = (ImageView)layout.findViewById(R.id.item_resolution_icon);
                layout.setTag(holder);
            }
            else
            {
                layout = (RelativeLayout)convertView;
                holder = (VideoItemView)layout.getTag();

                // A recycled row for a position past the end of the list, or for an item with no
                // key, is returned without binding (item_video has no video marker to hide). A
                // row that holds no key yet is bound below.
                if (!valid || holder == null || key == null)
                {
                    if (holder.video != null)
                        holder.video.setVisibility(View.GONE);
                    return layout;
                }

                // The same file is already bound to this row, so only the selection state is
                // refreshed and the thumbnail and listeners are kept.
                if (key.equals(holder.key))
                {
                    act.updateSelectionStatus(layout, position, holder);
                    return layout;
                }

                // The row is being rebound to a different file, so its pending thumbnail load is
                // cancelled before it can paint the old image into the reused row.
                if (holder.loader != null)
                {
                    holder.loader.cancel(true);
                    holder.loader = null;
                }
            }
 
            // A new row for a position past the end of the list is returned empty.
            if (!valid)
                return layout;

            // The key lets a later getView recognise an already bound row, and loadImage reads
            // holder.ir.
            holder.key = key;
            holder.ir = ir;

            // Set the title of an item
            if (ir.getFileName() != null)
            	holder.itemName.setText(ir.getFileName());
            
            if (ir.getModifiedTime() != null)
            	holder.itemDate.setText(ir.getModifiedTime());
            
            if (ir.getDuration() != null)
            	holder.itemDuration.setText(ir.getDuration());
            
            if (ir.getResolution() != null)
            	holder.itemResolution.setText(ir.getResolution());
            
            // With resolution selection, the single download icon is hidden and separate markers
            // follow the entry: downloadedBig shows for getIsDownloaded, downloadedSmall for
            // getIsSmallDownloaded, and downloadSmall for getHasSmallVideo. downloadBig keeps its
            // current visibility.
            if (Config.VIDEO_RESOLUTION_SELECT_SUPPORT)
            {
                holder.download.setVisibility(View.GONE);
                
                holder.downloadedBig.setVisibility(ir.getIsDownloaded() ? View.VISIBLE : View.GONE);
                holder.downloadedSmall.setVisibility(ir.getIsSmallDownloaded() ? View.VISIBLE : View.GONE);
                holder.downloadSmall.setVisibility(ir.getHasSmallVideo() ? View.VISIBLE : View.GONE);
            }
            else
            {
            	// Without resolution selection, only the single downloaded marker follows the
            	// entry, and the small and big download icons are hidden.
            	holder.downloaded.setVisibility(ir.getIsDownloaded() ? View.VISIBLE : View.GONE);
            	holder.downloadSmall.setVisibility(View.GONE);
            	holder.downloadBig.setVisibility(View.GONE);        		
            }
            
            act.updateSelectionStatus(layout, position, holder);
 
			if (valid)
			{
				 // The click handlers act on the ImageRef bound here, even if the list has changed
				 // by the time of the click.
				 final ImageRef item = ir;
				 holder.download.setOnClickListener(new OnClickListener(){
					
		            @Override
		            public void onClick(View v)
		            {
		    			// A download is refused while the protocol reports anything other than
		    			// DOWNLOAD_IDLE, and also when free space is below the item's size.
		    			// Otherwise the item alone is queued and the progress bar is shown before
		    			// the transfer starts.
		    			if (act.json.getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE)
		    				Toast.makeText(act, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();

		                else if (!act.isEnoughFreeSpace(item.getSize()))
		                    act.showInfoButton(R.string.dialog_not_enough_space);
		                
		                else
		                {
		                	// setupDownload runs before downloadNext so that the queue already
		                	// holds this item when the transfer begins.
		                	act.setupDownload(new ImageRef [] {item});
		                	act.showProgressBar(R.string.dialog_downloading_single);
		                	act.downloadNext();
		                	act.updateDownloadProgress();
		                }
		            }
		        });
				 
				 // Handle small video file
				 holder.downloadSmall.setOnClickListener(new OnClickListener()
				 {
		            @Override
		            public void onClick(View v) 
		            {		        		
		        		// Load pre-define download LIST
		        		Resources res = act.getResources();
		                // Options come from a string array resource. Choice 0 downloads the small
		                // file and choice 1 plays it; any further entries do nothing.
		                String[] downloadStrArray = res.getStringArray(R.array.small_video_download_list);
		                	
		                // Convert the LIST to CharSequence.
		                CharSequence[] items = new CharSequence[downloadStrArray.length];
		                
		                for (int i = 0; i < items.length; i++)
		                	items[i] = downloadStrArray[i];
		                	
		                Builder builder = new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		                	
	                	// Set Titile of the dialog
		                builder.setTitle(item.getFileName());
		                
		                // Display LIST on dialog
		                builder.setItems(items, new DialogInterface.OnClickListener() 
		                {
		                   public void onClick(DialogInterface dialog, int pos) 
		                   { 
		                	  dialog.dismiss();
		                	  
		                	  switch(pos)
		                	  {
		                	  case 0:
		                		  // prevent different size of video downloading concurrently.
		                		  if (act.json.getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE)
		                			  Toast.makeText(act, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
		                		  else
		                  		  {      
		                			  // The small-file menu passes 0 to setDownloadSize and the
		                			  // big-file menu passes 1, each before setupDownload queues
		                			  // the item.
		                			  act.json.setDownloadSize(0);
		                			  act.setupDownload(new ImageRef[] {item});
		                			  act.showProgressBar(R.string.dialog_downloading_single);
		                			  act.downloadNext();
		                        	  act.updateDownloadProgress();
		                  		  }
		                          break;
		                          
		                	  case 1:
		                		  // Plays the small file: locally if it is already downloaded,
		                		  // otherwise by streaming.
		                		  videoPlayback(true, item);
                                  
		                		  break;
		                	  }
		                		  
		                   }
		                });
		                
		                builder.show();		
		            }		        	
		        });
				 
				 // Handle big video file
				 holder.downloadBig.setOnClickListener(new OnClickListener()
				 {
		            @Override
		            public void onClick(View v) {
		        		
		        		// Load pre-define download LIST
		        		Resources res = act.getResources();
		                // Only choice 0 of this menu acts; it starts the big-file download.
		                String[] downloadStrArray = res.getStringArray(R.array.big_video_download_list);
		                	
		                // Convert the LIST to CharSequence.
		                CharSequence[] items = new CharSequence[downloadStrArray.length];
		                
		                for (int i = 0; i < items.length; i++)
		                	items[i] = downloadStrArray[i];
		                	
		                Builder builder = new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		                	
	                	// Set Titile of the dialog
		                builder.setTitle(item.getFileName());
		                
		                // Display LIST on dialog
		                builder.setItems(items, new DialogInterface.OnClickListener() 
		                {
		                   public void onClick(DialogInterface dialog, int pos) 
		                   { 
		                	  dialog.dismiss();
		                	  
		                	  switch(pos)
		                	  {
		                	  case 0:
		                		  // prevent different size of video downloading concurrently.
		                		  if (act.json.getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE)
		                			  Toast.makeText(act, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
		                		  else
		                  		  {
		                    		  // For the two listed resolutions, the item is still queued,
		                    		  // but only setShowDownloadMsg is called. The progress bar
		                    		  // and downloadNext are skipped.
		                    		  act.json.setDownloadSize(1);
		                    		  act.setupDownload(new ImageRef[] {item});  

		                    		  // These resolutions only show a download message instead of starting the download.
		                    		  if (item.getResolution() != null && (item.getResolution().contains("2560x1080") || item.getResolution().contains("2304x1296")))
                                          act.setShowDownloadMsg(true);
		                    		  
		                    		  else
                                      {
		                        		  act.showProgressBar(R.string.dialog_downloading_single);
		                        		  act.downloadNext();
			                        	  act.updateDownloadProgress();
                                      }
		                  		  }
		                          break;
		                          
		                	  }
		                		  		                		  
		                   }
		                });
		                
		                builder.show();
		            }
		        	
		        });
				 
				// Handle small video file
				holder.downloadedSmall.setOnClickListener(new OnClickListener()
				 {
		            @Override
		            public void onClick(View v) 
		            {
		            	// A tap on the downloaded-small marker plays the small file, and the
		            	// downloaded-big marker plays the full file.
		            	videoPlayback(true, item);
		            }
				 });
				 
				 // Handle big video file
				 holder.downloadedBig.setOnClickListener(new OnClickListener()
				 {
		            @Override
		            public void onClick(View v) 
		            {
		            	videoPlayback(false, item);
		            }
				 });
				 
		         // Folder entries get the folder drawable, have every download and play icon and
		         // video detail hidden, and call updateSelectAllBtn(false). Other entries load a
		         // thumbnail and show the three detail views again, because a recycled folder row
		         // left them hidden.
		         int type = ir.getType();
                 if (type == JsonProtocol.IMAGEREF_TYPE_FOLDER)
                 {
                	 holder.img.setImageResource(R.drawable.folder);
                	 holder.download.setVisibility(View.GONE);
                     holder.downloaded.setVisibility(View.GONE);
                     holder.downloadSmall.setVisibility(View.GONE);
                     holder.downloadedSmall.setVisibility(View.GONE);
                     holder.downloadBig.setVisibility(View.GONE);
                     holder.downloadedBig.setVisibility(View.GONE);                     
                     holder.itemDuration.setVisibility(View.GONE);
                     holder.itemResolution.setVisibility(View.GONE);
                     holder.resolution.setVisibility(View.GONE);
                     
                 	  act.updateSelectAllBtn(false);
                 }
                 else
                 {  
                	 loadImage(act, position, holder);    
                	 
                     holder.itemDuration.setVisibility(View.VISIBLE);
                     holder.itemResolution.setVisibility(View.VISIBLE);
                	 holder.resolution.setVisibility(View.VISIBLE);
                 }
                 
                 // Records which position this row is now bound to.
                 holder.idx = position;
                 
			}
            
            return layout;
        }
    }

    /**
     * Cancels the row's running loader, then builds options for a cached camera thumbnail of
     * holder.ir, capped at 256. The cache file is the source, the DCIM file the secondary, and the
     * cache file's date is included. getView calls this only after holder.ir has been set.
     */
    static void loadImage(final GalleryActivity act, final int position, final VideoItemView holder)
    {
        if (holder.loader != null)
        {
            holder.loader.cancel(true);
            holder.loader = null;
        }

        final Options options = new Options(3);
        options.id = position;
        options.cache = true;
        options.cameraImageRef = holder.ir;
        options.cameraThumbnail = true;
        options.maxSize = 256;
        options.cameraAct = act;
        options.cameraListener = act;
        options.json = act.json;

        options.srcFile = CameraViewerApplication.getCacheSourceFile(holder.ir, true);
        options.cameraSecFile = CameraViewerApplication.getDcimSourceFile(holder.ir, false);

        options.date = CameraViewerApplication.getCacheDate(options.srcFile);
        options.nativeAlloc = true;

        final ImageLoaderTask loader = new ImageLoaderTask(holder.img, options, holder);
        // The loader is kept both as the image view's tag and on the holder, and the holder
        // reference is what getView cancels on rebind.
        holder.img.setTag(loader);
        holder.loader = loader;
        
        // Under Java's dangling-else rule, the else belongs to the inner if. When shouldExecute is
        // false, nothing runs and no message appears; when space is short, the info button is
        // shown and the loader never executes.
        if (loader.shouldExecute())
        	 if (!loader.hasEnoughSpace())
        		 act.showInfoButton(R.string.dialog_not_enough_space);
        	 else
        		 loader.execute();
    	
        // Recorded whether or not the loader was started.
        holder.srcFile = options.srcFile;
    }
    
	/**
	 * The insert and notifyDataSetChanged are posted to the UI thread, where the list is drawn.
	 * The lock covers only the posting, not the later add. With act null, meaning setup has not
	 * run, the item is dropped.
	 */
	public void add(final ImageRef ir)
	{
        synchronized (imgList)
        {
            if (act != null)
            {
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imgList.add(ir);
                        notifyDataSetChanged();
                    }
                });
            }
        }
	}

	/**
	 * Removes the first entry whose file name is contained in fileName. For example, fileName
	 * "/DCIM/A001.MP4" matches an entry named "A001.MP4". The scan runs outside the lock, and only
	 * the removal holds it. The "remove end" log is reached only when nothing matched, and no
	 * notifyDataSetChanged is sent.
	 */
	public void remove(final String fileName)
	{
		if (imgList != null)
			for (int i = 0; i < imgList.size(); i ++)
			{
				ImageRef ir = imgList.get(i);
				if (fileName.contains(ir.getFileName()))
				{
					synchronized (imgList)
			        {
		                imgList.remove(ir);
		                Log.e(getClass().getSimpleName(), "VideoImageAdapter, remove item = " + ir.getFileName());
			        }
					return;
				}			
			}
		
	    Log.e(getClass().getSimpleName(), "VideoImageAdapter, remove end ");									
	}
	
	/**
	 * Removes the first entry equal to ir under the list lock, without notifying the view.
	 */
	public void remove(ImageRef ir)
	{
        synchronized (imgList)
        {
        	imgList.remove(ir);
        }
	}
	
	/**
	 * indexOf uses equals, so the new ir object, with its current flags, takes the place of the
	 * stored entry that equals it.
	 */
	public void update(final ImageRef ir)
	{
        synchronized (imgList)
        {
        	// Replaces the entry equal to ir; an entry already removed stays removed.
        	int idx = imgList.indexOf(ir);    
        	if (idx >= 0)
        		imgList.set(idx, ir);
        }
	}
	
	/**
	 * Sets the last element to itself, so the contents stay the same; with an empty list, get(-1)
	 * throws.
	 */
	public void update()
	{
        synchronized (imgList)
        {
        	int idx = imgList.size() - 1;    
        	ImageRef ir = imgList.get(idx);
        	imgList.set(idx, ir);
        }
	}

	private void videoPlayback(boolean smallfile, ImageRef ir)
	{
		File srcFile;
		
 		// Asking for the full file when it is not downloaded, or for the small file when the small
 		// copy is not downloaded, falls through to streaming.
 		if (!smallfile && ir.getIsDownloaded())
 		{
			// Playback is refused with a toast for these two resolutions.
			if (ir.getResolution() != null && (ir.getResolution().contains("2560x1080") || ir.getResolution().contains("2304x1296"))) // Playback not supported for these resolutions
				Toast.makeText(act, R.string.gallery_cannot_view_video, Toast.LENGTH_SHORT).show();
			else
			{
				srcFile = CameraViewerApplication.getDcimSourceFile(ir, false, false);
				String path = "file://" + srcFile.getAbsolutePath();
	
    			Intent intent = new Intent (Intent.ACTION_VIEW,
    					Uri.parse(path));
    			intent.setDataAndType(Uri.parse(path), "video/mp4"); 
    			act.startActivity(intent);
    			
    			CameraViewerApplication.getInstance().setProperStop(false);
        		CameraViewerApplication.getInstance().setVideoPreviewMode(true);
			}
 		} 
 		else if (smallfile && ir.getIsSmallDownloaded())
 		{
 			srcFile = CameraViewerApplication.getDcimSourceFile(ir, false, true);
 			String path = "file://" + srcFile.getAbsolutePath();

        	Intent intent = new Intent (Intent.ACTION_VIEW,
        			Uri.parse(path));
        	intent.setDataAndType(Uri.parse(path), "video/mp4"); 
        	act.startActivity(intent);
        	
    		CameraViewerApplication.getInstance().setProperStop(false);
    		CameraViewerApplication.getInstance().setVideoPreviewMode(true);
 		}
		else 
		{
                			 
			// The enable_iomx preference is written false before the stream starts.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
			SharedPreferences.Editor editor = pref.edit();  	                	
        		
			editor.putBoolean("enable_iomx", false);
			// commit writes synchronously, so the value is stored before MediaPlayerActivity
			// starts.
			editor.commit();
			String path;
                			 
			if (ir.getHasSmallVideo() && smallfile) // Small file
				path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getSmallVideoName();
			else
				path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getFileName();
					
    		CameraViewerApplication.getInstance().setProperStop(false);
    		CameraViewerApplication.getInstance().setVideoPreviewMode(true);
			// The stream URL and the entry's modified time are passed to the player activity.
			MediaPlayerActivity.start(act, path, ir.getModifiedTime(), false, true);
		}
	}

}
