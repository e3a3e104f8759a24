/*
 * Shows up to nine photo thumbnails in a three-row grid, followed by an "add" tile in the first
 * free slot. Callers set maxPhotoCount and a listener, then call setFiles or setEventFiles. Each
 * of these records fileCount, starts the bitmap loads on background threads or through the engine
 * ImageLoader, and shows or hides rows and slots through setTableState. Every loader passes its
 * bitmap to postThumb, which queues a message on the view's Handler; handleMessage then calls
 * setThumbImage for that slot. Taps and touches map each ImageView to a 1-based slot and route it
 * to the listener, and unInit stops later results and callbacks.
 */
package com.dw.btime.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

public class NewActThumbView extends TableLayout implements View.OnClickListener , View.OnTouchListener {
	/**
	 * setTableState treats row2 as holding thumb4 to thumb7 and row3 as holding thumb8; row1 holds
	 * thumb0 to thumb3.
	 */
	private TableRow row1;
	private TableRow row2;
	private TableRow row3;
	
	private ImageView thumb0;
	private ImageView thumb1;
	private ImageView thumb2;
	private ImageView thumb3;
	private ImageView thumb4;
	private ImageView thumb5;
	private ImageView thumb6;
	private ImageView thumb7;	
	private ImageView thumb8;
	
	/**
	 * Size of the list from the last setFiles or setEventFiles call. Slots below it show photos,
	 * and the slot at this index is the add tile when one is shown.
	 */
	private int fileCount = 0;
	/**
	 * An add tile is shown after the photos only when the photo count is below this value. With
	 * the default 0, counts 1 to 8 get no add tile, but an empty list still shows the add tile in
	 * thumb0.
	 */
	private int maxPhotoCount = 0;

	/**
	 * The boolean from onAddTouch becomes the result of onTouch. Returning true consumes the
	 * touch, so Android does not go on to deliver the click that would call onAdd.
	 */
	public static interface OnThumbClickListener {
		boolean onAddTouch();
		void onAdd();
		void onThumbClick(int index);
	}
	
	private OnThumbClickListener listener;	
	
	public NewActThumbView(Context context) {
		super(context);
	}
	
	public NewActThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	/**
	 * setTableState reads this when setFiles runs, so it must be set before the files are given or
	 * the add tile is laid out with the old limit.
	 */
	public void setMaxPhotoCount(int count) {
		maxPhotoCount = count;
	}
	
	public void setListener(OnThumbClickListener listen) {
		listener = listen;
	}
	
	/**
	 * Every id must exist in the inflated layout; a missing one leaves a null field and the
	 * following setOnClickListener call fails.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		row1 = (TableRow) findViewById(R.id.row1);
		row2 = (TableRow) findViewById(R.id.row2);
		row3 = (TableRow) findViewById(R.id.row3);

		thumb0 = (ImageView) findViewById(R.id.iv_thumb_0);
		thumb0.setOnClickListener(this);
		thumb0.setOnTouchListener(this);
		thumb1 = (ImageView) findViewById(R.id.iv_thumb_1);
		thumb1.setOnClickListener(this);
		thumb1.setOnTouchListener(this);
		thumb2 = (ImageView) findViewById(R.id.iv_thumb_2);
		thumb2.setOnClickListener(this);
		thumb2.setOnTouchListener(this);
		thumb3 = (ImageView) findViewById(R.id.iv_thumb_3);
		thumb3.setOnClickListener(this);
		thumb3.setOnTouchListener(this);
		thumb4 = (ImageView) findViewById(R.id.iv_thumb_4);
		thumb4.setOnClickListener(this);
		thumb4.setOnTouchListener(this);
		thumb5 = (ImageView) findViewById(R.id.iv_thumb_5);
		thumb5.setOnClickListener(this);
		thumb5.setOnTouchListener(this);
		thumb6 = (ImageView) findViewById(R.id.iv_thumb_6);
		thumb6.setOnClickListener(this);
		thumb6.setOnTouchListener(this);
		thumb7 = (ImageView) findViewById(R.id.iv_thumb_7);
		thumb7.setOnClickListener(this);
		thumb7.setOnTouchListener(this);
		thumb8 = (ImageView) findViewById(R.id.iv_thumb_8);
		thumb8.setOnClickListener(this);
		thumb8.setOnTouchListener(this);
	}
	
	/**
	 * Reads the field into a local first, so an unInit that nulls handler between the check and
	 * the send cannot cause a null dereference. After unInit the bitmap is simply dropped. Message
	 * code 0 matches handleMessage and removeMessages(0).
	 */
	private void postThumb(Bitmap bmp, int index){
		Handler h = handler;
		if(h != null){
			Message msg = h.obtainMessage(0);
			msg.obj = bmp;
			msg.arg1 = index;
			h.sendMessage(msg);
		}
	}

	/**
	 * clearThumbAt runs with the old count, before fileCount changes. Example: with 2 files,
	 * thumb2 held the add icon; given 3 files, thumb2 is painted with the placeholder so the icon
	 * does not linger until its bitmap arrives.
	 */
	public void setFiles(List<String> files) {
		clearThumbAt(fileCount);
		if (files != null) {
			fileCount = files.size();
		} else {
			fileCount = 0;
		}
		int w = getResources().getDimensionPixelSize(R.dimen.addnew_thumb_width);
		int h = getResources().getDimensionPixelSize(R.dimen.addnew_thumb_height);
		// Loading is asynchronous, so setTableState lays out the grid before any bitmap arrives;
		// the images land later through the handler.
		loadLocalThumbs(files , w , h);
		setTableState(fileCount);
	}
	
	/**
	 * Each entry is either an existing local path, or a string that must equal the path or URL
	 * computed for one of the photos.
	 */
	public void setFiles(List<ActiListItem.ItemPhoto> photos, List<String> files) {
		clearThumbAt(fileCount);
		if (files != null) {
			fileCount = files.size();
		} else {
			fileCount = 0;
		}
		int w = getResources().getDimensionPixelSize(R.dimen.addnew_thumb_width);
		int h = getResources().getDimensionPixelSize(R.dimen.addnew_thumb_height);
		loadFiles(files , photos , w , h);
		setTableState(fileCount);
	}
	
	/**
	 * Each entry is either FileData JSON or a local file path; the parse below only chooses the
	 * branch.
	 */
	public void setEventFiles(List<String> files) {
		clearThumbAt(fileCount);
		if (files != null) {
			fileCount = files.size();
		} else {
			fileCount = 0;
		}
		int w = getResources().getDimensionPixelSize(R.dimen.addnew_thumb_width);
		int h = getResources().getDimensionPixelSize(R.dimen.addnew_thumb_height);
		
		if (files != null) {
			Gson gson = GsonUtil.createGson();
			FileData fileData;
			for(int i = 0; i < files.size(); i++){
				String gsonStr = files.get(i);
				// Empty entries start no load but still count in fileCount, so that slot keeps
				// whatever image it last had.
				if(!TextUtils.isEmpty(gsonStr)){
					fileData = null;
					try {
						fileData = gson.fromJson(gsonStr, FileData.class);
					} catch (Exception e) {
						fileData = null;
					}
					
					// entries that are not FileData json are treated as local paths
					if(fileData == null){
						loadLocalThumb(gsonStr , w , h , i);
					}else{
						// The JSON is parsed again inside loadFileDataThumb; only the string is
						// passed on.
						loadFileDataThumb(gsonStr , w , h , i);
					}
				}
			}
		}
		
		setTableState(fileCount);
	}	
	
	@Override
	public void onClick(View v) {
		// 1-based slot; a slot past the file count is the "add" button
		int index = 0;
		if(v.equals(thumb0)){
			index = 1;
		}else if(v.equals(thumb1)){
			index = 2;
		}else if(v.equals(thumb2)){
			index = 3;
		}else if(v.equals(thumb3)){
			index = 4;
		}else if(v.equals(thumb4)){
			index = 5;
		}else if(v.equals(thumb5)){
			index = 6;
		}else if(v.equals(thumb6)){
			index = 7;
		}else if(v.equals(thumb7)){
			index = 8;
		}else if(v.equals(thumb8)){
			index = 9;
		}
		
		// Example: with fileCount 2, thumb2 maps to 3, which is greater than 2, so onAdd runs.
		// thumb1 maps to 2, so onThumbClick(1) runs with the 0-based position.
		if(index > fileCount){
			if (listener != null) {
				listener.onAdd();
			}			
		}else{
			if (listener != null) {
				listener.onThumbClick(index - 1);
			}							
		}
		
	}
	
	/**
	 * Uses the same slot mapping as onClick, but only touches on slots past fileCount reach the
	 * listener. Touches on photo slots return false, so normal click handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int index = 0;
		if(v.equals(thumb0)){
			index = 1;
		}else if(v.equals(thumb1)){
			index = 2;
		}else if(v.equals(thumb2)){
			index = 3;
		}else if(v.equals(thumb3)){
			index = 4;
		}else if(v.equals(thumb4)){
			index = 5;
		}else if(v.equals(thumb5)){
			index = 6;
		}else if(v.equals(thumb6)){
			index = 7;
		}else if(v.equals(thumb7)){
			index = 8;
		}else if(v.equals(thumb8)){
			index = 9;
		}
		
		if(index > fileCount){
			if (listener != null) {
				return listener.onAddTouch();
			}			
		}
		return false;
	}
	
	/**
	 * A string naming an existing file loads by its list position i. Any other string goes to
	 * loadPhotoThumb, where the slot comes from the matching entry's position in photos, not from
	 * i.
	 */
	private void loadFiles(List<String> files , List<ActiListItem.ItemPhoto> photos , int w , int h) {
		if (files != null) {
			for(int i = 0; i < files.size(); i++){
				String file = files.get(i);
				boolean isLocal = isLocalFile(file);
				if(isLocal){
					loadLocalThumb(file, w, h, i);
				}else{
					loadPhotoThumb(photos, file, w, h);
				}
			}
		}
	}
	
	/**
	 * True only for a non-empty string that names a file existing on disk; URLs and JSON strings
	 * give false.
	 */
	private boolean isLocalFile(String file){
		boolean isLocal = false;
		if(!TextUtils.isEmpty(file)){
			File f = new File(file);
			if(f.exists()){
				isLocal = true;
			}
		}
		return isLocal;
	}
	
	/**
	 * Parses the FileData and asks ImageUrlUtil for a fit-in URL set. Elements 0 and 1 become url
	 * and slarger. Only when element 2 is "larger" do elements 4 and 5 supply larger and its pixel
	 * size, which otherwise stay null and 0.
	 */
	private void loadFileDataThumb(String gsonStr , int w , int h , int index){
		if(!TextUtils.isEmpty(gsonStr)){
			Gson gson = GsonUtil.createGson();
			ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
			FileData fData = null;
			try {
				fData = gson.fromJson(gsonStr, FileData.class);
			} catch (Exception e) {
				fData = null;				
			}
			if(fData != null){
				// A missing fid is passed to the loader as 0.
				long fid = fData.getFid() != null ? fData.getFid() : 0;
				String[] result = ImageUrlUtil.getFitinImageUrl(fData, w, h, true);
				String url = null, larger = null, slarger = null;
				int sizePx = 0;
				if(result != null){
					url = result[0];
					slarger = result[1];
					String type = result[2];
					if("larger".equals(type)){
						larger = result[4];
						sizePx = Integer.parseInt(result[5]);
					}
				}
				if(!TextUtils.isEmpty(slarger)){
					// A non-null return is posted at once. The listener posts whatever bitmap the
					// loader delivers later, so either path can fill the slot.
					Bitmap resultb = imageLoader.getBitmapFitIn(slarger, url, larger, sizePx, fid, new ImageLoader.OnLoadedListener() {
						
						@Override
						public void onLoad(Object cookie, String url, int sampleSize, Bitmap bitmap) {
							postThumb(bitmap, index);
						}
						
						@Override
						public void onProgress(String url, int sofar, int total) {}
					}, null);
					if(resultb != null){
						postThumb(resultb, index);
					}
				}else{
					// A null bitmap makes setThumbImage paint the placeholder drawable, so
					// unusable data still clears the slot.
					postThumb(null, index);
				}
			}else{
				postThumb(null, index);
			}
		}
	}
	
	/**
	 * Scans the whole photos list on each call and loads only the entry whose computed slarger
	 * equals pPath, posting to that entry's position. Parsed fileData is cached on the item, so
	 * later scans skip the JSON step. Entries that fail to parse post a placeholder at their
	 * position on every scan, whether they match or not.
	 */
	private void loadPhotoThumb(List<ActiListItem.ItemPhoto> photos, final String pPath, int w, int h) {
		if (!TextUtils.isEmpty(pPath) && photos != null) {
			Gson gson = GsonUtil.createGson();
			String slarger = null;
			ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
							
			ActiListItem.ItemPhoto p = null;
			for (int index = 0; index < photos.size(); index++) {
				p = photos.get(index);
				if (p != null) {
					if(p.fileData == null){
						try {
						    // The local flag picks the JSON target type; a parse failure leaves
						    // fileData null and takes the placeholder branch below.
						    if(p.local)
						        p.fileData = gson.fromJson(p.gsonData, LocalFileData.class);
						    else
						        p.fileData = gson.fromJson(p.gsonData, FileData.class);
						} catch(Exception e) {
						    p.fileData = null;
						}
					}
					
					if(p.fileData != null){
					    // Final copy of the position so the anonymous listener can post to the
					    // same slot later.
					    final int i = index;
					    
						long fid = 0;
						String url = null;
						String larger = null;
						int sizePx = 0;
						FileData fData = null;
						LocalFileData lfData = null;
						// For local items the file path itself is the key compared with pPath.
						// Remote items use element 1 of the fit-in URL set instead.
						if(p.local){
						    lfData = (LocalFileData)p.fileData;
						    slarger = lfData.getFilePath();
						}else{
							fData = (FileData)p.fileData;
							fid = fData.getFid() != null ? fData.getFid() : 0;
							String[] result = ImageUrlUtil.getFitinImageUrl(fData, w, h, true);
							if(result != null){
								url = result[0];
								slarger = result[1];
								String type = result[2];
								if("larger".equals(type)){
									larger = result[4];
									sizePx = Integer.parseInt(result[5]);
								}
							}														
						}
						
						if(pPath.equals(slarger)){								
							if(!TextUtils.isEmpty(slarger)){
								ImageLoader.OnLoadedListener listener = new ImageLoader.OnLoadedListener() {
									
									@Override
									public void onLoad(Object cookie, String url, int sampleSize, Bitmap bitmap) {
										postThumb(bitmap, i);
									}
									
									@Override
									public void onProgress(String url, int sofar, int total) {}
								};
								
								Bitmap resultb = null;
								if(p.local){
								    // Local items are decoded to the requested w and h with the
								    // extra flag set. Remote items use the larger URL and size
								    // found above. Both pass the item's loadTag through.
								    resultb = imageLoader.getBitmapFitIn(slarger, url, w, h, fid, listener, true, p.loadTag);
								}else{
								    resultb = imageLoader.getBitmapFitIn(slarger, url, larger, sizePx, fid, listener, p.loadTag);
								}
								if(resultb != null){
									postThumb(resultb, i);
								}
							}else{
								postThumb(null, i);
							}
						}
					}else{
					    postThumb(null, index);
					}
				}
			}
		}
	}
	
	/**
	 * Decodes all paths in order on a single background thread, using the list position as the
	 * slot. A null decode posts nothing, so that slot keeps its previous image.
	 * OutOfMemoryException is caught per file, so the later files still load.
	 */
	private void loadLocalThumbs(final List<String> files , final int w , final int h) {
		new Thread() {
			public void run() {
				if (files != null) {
					for(int i = 0; i < files.size(); i++){
						String path = files.get(i);
						try {
							Bitmap bitmap = Utils.loadFitOutBitmap(path, w, h, true);
							if(bitmap != null){
								postThumb(bitmap, i);
							}
						} catch (OutOfMemoryException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Starts one thread per call; callers looping over many files therefore run many decodes at
	 * once, and their results can arrive in any order.
	 */
	private void loadLocalThumb(final String path , final int w , final int h , final int index) {
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = Utils.loadFitOutBitmap(path, w, h, true);
					if (bitmap != null) {
						postThumb(bitmap, index);
					}
				} catch (OutOfMemoryException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Shows the first count slots and, while count is below maxPhotoCount, turns the next slot
	 * into the add tile. Example: count 4 with max 9 shows row1 fully and row2 with only thumb4 as
	 * the add tile; with max 4 row2 is hidden. Count 0 always shows the add tile, count 9 never
	 * does, and other counts change nothing.
	 */
	private void setTableState(int count) {
		if (count == 0) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.GONE);
			row3.setVisibility(View.GONE);
			
			thumb0.setImageResource(R.drawable.btn_add_new_add_photo);
			thumb0.setVisibility(View.VISIBLE);

			thumb1.setVisibility(View.GONE);

			thumb2.setVisibility(View.GONE);

			thumb3.setVisibility(View.GONE);
		} else if (count == 1) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.GONE);
			row3.setVisibility(View.GONE);
			
			thumb0.setVisibility(View.VISIBLE);
			
			if(maxPhotoCount > count){
				thumb1.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb1.setVisibility(View.VISIBLE);
			}else{
				thumb1.setVisibility(View.GONE);
			}
			
			thumb2.setVisibility(View.GONE);

			thumb3.setVisibility(View.GONE);
		} else if (count == 2) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.GONE);
			row3.setVisibility(View.GONE);
			
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			
			if(maxPhotoCount > count){
				thumb2.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb2.setVisibility(View.VISIBLE);
			}else{
				thumb2.setVisibility(View.GONE);
			}
			
			thumb3.setVisibility(View.GONE);
		} else if (count == 3) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.GONE);
			row3.setVisibility(View.GONE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			if(maxPhotoCount > count){
				thumb3.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb3.setVisibility(View.VISIBLE);
			}else{
				thumb3.setVisibility(View.GONE);
			}			
		} else if (count == 4) {
			row1.setVisibility(View.VISIBLE);
			row3.setVisibility(View.GONE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			thumb3.setVisibility(View.VISIBLE);
			
			if(maxPhotoCount > count){
				row2.setVisibility(View.VISIBLE);
				thumb4.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb4.setVisibility(View.VISIBLE);

				thumb5.setVisibility(View.GONE);
				
				thumb6.setVisibility(View.GONE);
				thumb7.setVisibility(View.GONE);
			}else{
				row2.setVisibility(View.GONE);
			}			
		} else if (count == 5) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.GONE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			thumb3.setVisibility(View.VISIBLE);
			thumb4.setVisibility(View.VISIBLE);
			
			if(maxPhotoCount > count){
				thumb5.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb5.setVisibility(View.VISIBLE);
			}else{
				thumb5.setVisibility(View.GONE);
			}			
			thumb6.setVisibility(View.GONE);
			thumb7.setVisibility(View.GONE);
		} else if (count == 6) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.GONE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			thumb3.setVisibility(View.VISIBLE);
			thumb4.setVisibility(View.VISIBLE);
			thumb5.setVisibility(View.VISIBLE);
			if(maxPhotoCount > count){
				thumb6.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb6.setVisibility(View.VISIBLE);
			}else{
				thumb6.setVisibility(View.GONE);
			}			
			thumb7.setVisibility(View.GONE);
		} else if (count == 7) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.GONE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			thumb3.setVisibility(View.VISIBLE);
			thumb4.setVisibility(View.VISIBLE);
			thumb5.setVisibility(View.VISIBLE);
			thumb6.setVisibility(View.VISIBLE);
			if(maxPhotoCount > count){
				thumb7.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb7.setVisibility(View.VISIBLE);
			}else{
				thumb7.setVisibility(View.GONE);
			}			
		} else if (count == 8) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			thumb3.setVisibility(View.VISIBLE);
			thumb4.setVisibility(View.VISIBLE);
			thumb5.setVisibility(View.VISIBLE);
			thumb6.setVisibility(View.VISIBLE);
			thumb7.setVisibility(View.VISIBLE);
			if(maxPhotoCount > count){
				row3.setVisibility(View.VISIBLE);
				thumb8.setImageResource(R.drawable.btn_add_new_add_photo);
				thumb8.setVisibility(View.VISIBLE);
			}else{
				row3.setVisibility(View.GONE);
			}			
		} else if (count == 9) {
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);
			row3.setVisibility(View.VISIBLE);
			thumb0.setVisibility(View.VISIBLE);
			thumb1.setVisibility(View.VISIBLE);
			thumb2.setVisibility(View.VISIBLE);
			thumb3.setVisibility(View.VISIBLE);
			thumb4.setVisibility(View.VISIBLE);
			thumb5.setVisibility(View.VISIBLE);
			thumb6.setVisibility(View.VISIBLE);
			thumb7.setVisibility(View.VISIBLE);
			thumb8.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Paints the placeholder into the one slot at index count; values outside 0 to 8 do nothing.
	 * The null checks let this run before inflation has set the fields.
	 */
	private void clearThumbAt(int count) {
		if (count == 0) {
			if (thumb0 != null) {
				thumb0.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 1) {
			if (thumb1 != null) {
				thumb1.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 2) {
			if (thumb2 != null) {
				thumb2.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 3) {
			if (thumb3 != null) {
				thumb3.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 4) {
			if (thumb4 != null) {
				thumb4.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 5) {
			if (thumb5 != null) {
				thumb5.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 6) {
			if (thumb6 != null) {
				thumb6.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 7) {
			if (thumb7 != null) {
				thumb7.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		} else if (count == 8) {
			if (thumb8 != null) {
				thumb8.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}
	}
	
	/**
	 * Runs on the handler's thread. A null bitmap paints the same placeholder drawable used by
	 * clearThumbAt, and an index outside 0 to 8 is ignored.
	 */
	private void setThumbImage(Bitmap bitmap, int index){
		if(index == 0){
			if (bitmap != null) {
				thumb0.setImageBitmap(bitmap);
			} else {
				thumb0.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 1){
			if (bitmap != null) {
				thumb1.setImageBitmap(bitmap);
			} else {
				thumb1.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 2){
			if (bitmap != null) {
				thumb2.setImageBitmap(bitmap);
			} else {
				thumb2.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 3){
			if (bitmap != null) {
				thumb3.setImageBitmap(bitmap);
			} else {
				thumb3.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 4){
			if (bitmap != null) {
				thumb4.setImageBitmap(bitmap);
			} else {
				thumb4.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 5){
			if (bitmap != null) {
				thumb5.setImageBitmap(bitmap);
			} else {
				thumb5.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 6){
			if (bitmap != null) {
				thumb6.setImageBitmap(bitmap);
			} else {
				thumb6.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 7){
			if (bitmap != null) {
				thumb7.setImageBitmap(bitmap);
			} else {
				thumb7.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}else if(index == 8){
			if (bitmap != null) {
				thumb8.setImageBitmap(bitmap);
			} else {
				thumb8.setImageDrawable(new ColorDrawable(0xfff0f0f0));
			}
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view, so every
	 * setThumbImage call runs there. Each message carries the bitmap in obj and the 0-based slot
	 * in arg1.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bitmap bitmap = (Bitmap) msg.obj;
				int index = msg.arg1; 
				setThumbImage(bitmap, index);
				break;
			}
		}
	};
	
	/**
	 * Removes queued thumbnails and nulls the handler, so bitmaps posted later by running threads
	 * or loader callbacks are dropped in postThumb. Nulling the listener makes taps do nothing.
	 * Nothing recreates the handler, so later setFiles calls still load but never display.
	 */
	public void unInit() {
		if (handler != null) {
			handler.removeMessages(0);
			handler = null;
		}
		
		listener = null;
	}
}
