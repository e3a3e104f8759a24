/*
 * Lets a user pick a cover or avatar image from the camera or the gallery, crop it to a square,
 * and show it in an image switcher. The selection dialogs call the take methods, which start an
 * external picker with request codes 4001 to 4004. onActivityResult sends each picked image to
 * cropCoverImage or cropAvatarImage, which start CropImage with code 4005 or 4006. When the crop
 * returns, onActivityResult calls the takeCoverDone or takeAvatarDone hook, which subclasses
 * override, and loadCover or loadAvatar can then decode the written file. The three temp file
 * paths are shared state and survive recreation through the saved-instance bundle.
 */
package com.dw.btime.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageSwitcher;

import com.dw.btime.engine.Config;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.mediapicker.CropImage;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;

import java.io.File;

public class BabyInfoBaseActivity extends BaseActivity {
	protected ImageSwitcher mCoverView = null;
	protected ImageSwitcher mAvatarView = null;
	protected String mAvatar;
	protected String mCover;
	protected String mAvatarFile;
	protected String mCoverFile;
	/**
	 * Temp path that the camera writes to through EXTRA_OUTPUT; the results for 4003 and 4004 read
	 * the photo back from here, while mAvatarFile and mCoverFile hold the crop outputs.
	 */
	protected String mCaptureFile;
	
	/**
	 * Two dialog labels, take photo at index 0 and choose photo at index 1; the dialog listeners
	 * match a click by comparing this label text.
	 */
	private String[] options = null;
	
	protected int mScreenWidth;
	
	protected int mCoverWidth;
	protected int mCoverHeight;
	
	protected int mFrameWidth;
	protected int mAvatarWidth;
	protected int mAvatarHeight;
	protected int mAvatarPadding;

	protected int mUploadCoverId = 0;
	protected int mUploadAvatarId = 0;
	protected int mRequestId = 0;
	protected boolean mCancelled = false;
	/**
	 * Set to true by the camera pickers and to false by the gallery pickers, so it records the
	 * source of the latest pick.
	 */
	protected boolean mCamera = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
    	// Returns the cover display size as a pair, with the width at index 0 and the height at
    	// index 1, derived from the screen width.
    	int[] is = Common.getCoverDisplaySize(mScreenWidth, 0, 0);
    	mCoverWidth = is[0];
    	mCoverHeight = is[1];
    	// On recreation the paths come back under the same keys that onSaveInstanceState writes.
    	// On a fresh start, stale temp files are deleted so existAvatar and existCover do not
    	// report images left from an earlier session.
    	if (savedInstanceState != null) {
	        mCaptureFile = savedInstanceState.getString("capture_file");
	        mAvatarFile = savedInstanceState.getString("avatar_file");
	        mCoverFile = savedInstanceState.getString("cover_file");
		} else {
			File file = new File(Config.getCaptureTempPath(), "capture.jpg");
			if (file.exists()) {
				file.delete();
			}
			mCaptureFile = file.getAbsolutePath();
			
			file = new File(Config.getCaptureTempPath(), "avatar.jpg");
			if (file.exists()) {
				file.delete();
			}
			mAvatarFile = file.getAbsolutePath();
			
			file = new File(Config.getCaptureTempPath(), "cover.jpg");
			if (file.exists()) {
				file.delete();
			}
			mCoverFile = file.getAbsolutePath();
		}
    	
    	options = new String[2];
    	options[0] = getString(R.string.str_babyinfo_dialog_take);
    	options[1] = getString(R.string.str_babyinfo_dialog_choose);
    	
    	mFrameWidth = getResources().getDimensionPixelSize(R.dimen.avatar_frame_width);
    	// The frame width is subtracted so the decoded avatar fits inside its frame; for example,
    	// a 100px avatar_width with a 4px frame gives a 96px bitmap width.
    	mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.avatar_width) - mFrameWidth;
    	mAvatarHeight = getResources().getDimensionPixelSize(R.dimen.avatar_height) - mFrameWidth;
    	mAvatarPadding = getResources().getDimensionPixelSize(R.dimen.avatar_padding);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate, or a camera round trip that recreates
		// the activity would lose the paths.
		outState.putString("capture_file", mCaptureFile);
		outState.putString("avatar_file", mAvatarFile);
		outState.putString("cover_file", mCoverFile);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result stops the flow with no crop, and restores gestures on and
		// the ad screen off, the reverse of what was sent when the picker started.
		if (resultCode != RESULT_OK) {
			Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, true);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, false);
			return;
		}
		
		switch (requestCode) {
        // Gallery results carry the image URI in data; a null data or a failing crop launch is
        // caught so that the broadcasts are still restored.
        case 4001: {
        	try {
        		cropCoverImage(data.getData());
        	} catch (Exception e) {
        		Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, true);
        		Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, false);
        		
        	}
        	break;
        }
        case 4002: {
        	try {
        		cropAvatarImage(data.getData());
        	} catch (Exception e) {
        		Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, true);
        		Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, false);
        		
        	}
        	break;
        }
        // Camera results carry no URI, so the crop reads the photo from mCaptureFile, where the
        // capture intent was told to write.
        case 4003: {
    		cropCoverImage(Uri.fromFile(new File(mCaptureFile)));
        	break;
        }
        case 4004: {
    		cropAvatarImage(Uri.fromFile(new File(mCaptureFile)));
        	break;
        }
        // The crop has finished and written mCoverFile; the subclass hook runs first and the
        // broadcasts are restored afterwards.
        case 4005: {
        	takeCoverDone();
        	Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, true);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, false);
        	break;
        }
        case 4006: {
        	takeAvatarDone();
        	Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, true);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, false);
        	break;
        }
        }
	}
	
	/**
	 * Returns true only when a path is set and a file already exists there, for example after a
	 * crop wrote it.
	 */
	protected boolean existAvatar() {
		if (mAvatarFile != null) {
			File f = new File(mAvatarFile);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean existCover() {
		if (mCoverFile != null) {
			File f = new File(mCoverFile);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The broadcasts that turn gestures off and the ad screen on are sent only after the chooser
	 * starts without throwing. A missing app shows a tip, and a SecurityException is ignored with
	 * no broadcast.
	 */
	protected void takeCoverFromCamera() {
		mCamera = true;
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCaptureFile)));
    	try
        {
        	startActivityForResult(Intent.createChooser(captureIntent, getString(R.string.capture_photo)), 4003);
        	Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, false);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, true);
        }
        catch (ActivityNotFoundException ae)
        {
			CommonUI.showTipInfo(BabyInfoBaseActivity.this, getString(R.string.no_app));
        }
        catch(SecurityException ae){
        	
        }
	}
	
	/**
	 * Same flow as takeCoverFromCamera, but it uses request code 4004 so the result is cropped as
	 * an avatar.
	 */
	protected void takeAvatarFromCamera() {
		mCamera = true;
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCaptureFile)));
    	try
        {
        	startActivityForResult(Intent.createChooser(captureIntent, getString(R.string.capture_photo)), 4004);
        	Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, false);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, true);
        }
        catch (ActivityNotFoundException ae)
        {
			CommonUI.showTipInfo(BabyInfoBaseActivity.this, getString(R.string.no_app));
        }
        catch(SecurityException ae){
        	
        }
	}
	
	/**
	 * Offers any image MIME type through ACTION_GET_CONTENT; the chosen URI comes back under
	 * request code 4001.
	 */
	protected void takeCoverFromGallery() {
		mCamera = false;
		Intent getAlbum = new Intent();
		getAlbum.setType("image/*");
		getAlbum.setAction(Intent.ACTION_GET_CONTENT);
    	try
        {
        	startActivityForResult(Intent.createChooser(getAlbum, getString(R.string.select_photo)), 4001);
        	Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, false);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, true);
        }
        catch (ActivityNotFoundException ae)
        {
			CommonUI.showTipInfo(BabyInfoBaseActivity.this, getString(R.string.no_app));
        }
        catch(SecurityException ae){
        	
        }
	}
	
	/**
	 * Gallery pick for the avatar; the result comes back under request code 4002.
	 */
	protected void takeAvatarFromGallery() {
		mCamera = false;
		Intent getAlbum = new Intent();
		getAlbum.setType("image/*");
		getAlbum.setAction(Intent.ACTION_GET_CONTENT);
    	try
        {
        	startActivityForResult(Intent.createChooser(getAlbum, getString(R.string.select_photo)), 4002);
        	Utils.sendGestureBroadcast(BabyInfoBaseActivity.this, false);
			Utils.sendAdScreenBroadcast(BabyInfoBaseActivity.this, true);
        }
        catch (ActivityNotFoundException ae)
        {
			CommonUI.showTipInfo(BabyInfoBaseActivity.this, getString(R.string.no_app));
        }
        catch(SecurityException ae){
        	
        }
	}
    
    /**
     * Asks CropImage for a 1:1 crop scaled to 1280x1280 and written to mCoverFile; completion
     * comes back under request code 4005.
     */
    private void cropCoverImage(Uri data) {
    	Intent intent = new Intent(BabyInfoBaseActivity.this, CropImage.class);
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1280);
        intent.putExtra("outputY", 1280);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCoverFile)));
        intent.putExtra("hideGestureAndAd", true);
        try {
        	startActivityForResult(intent, 4005);
		} catch (ActivityNotFoundException e) {
    		CommonUI.showTipInfo(BabyInfoBaseActivity.this, getString(R.string.no_app));
		} catch(SecurityException e) {
        	
        }
    }
    
    /**
     * Same as cropCoverImage but scaled to 640x640, written to mAvatarFile and returned under
     * request code 4006.
     */
    private void cropAvatarImage(Uri data) {
    	Intent intent = new Intent(BabyInfoBaseActivity.this, CropImage.class);
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mAvatarFile)));
        intent.putExtra("hideGestureAndAd", true);
        try {
        	startActivityForResult(intent, 4006);
		} catch (ActivityNotFoundException e) {
    		CommonUI.showTipInfo(BabyInfoBaseActivity.this, getString(R.string.no_app));
		} catch(SecurityException e) {
        	
        }
    }
    
    /**
     * No-op hooks that onActivityResult calls after a successful crop; subclasses override them to
     * use the new file.
     */
    protected void takeCoverDone() {}
    protected void takeAvatarDone() {}
    
    /**
     * Decodes mAvatarFile to fit the avatar size, applies getCircleCornerBitmap and shows the
     * result. mAvatarView must be assigned beforehand because it starts as null; a null bitmap
     * leaves the view unchanged, and an OutOfMemoryException is only logged.
     */
    protected void loadAvatar() {
    	try {
    		Bitmap bitmap = Utils.loadFitOutBitmap(mAvatarFile, mAvatarWidth, mAvatarHeight, true);
	    	if (bitmap != null) {
	    		mAvatarView.setImageDrawable(new BitmapDrawable(getResources(), Utils.getCircleCornerBitmap(bitmap, 0)));
	    	}
    	} catch (OutOfMemoryException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Like loadAvatar but sized to the cover dimensions, with no corner processing; mCoverView
     * must be assigned first.
     */
    protected void loadCover() {
    	try {
    		Bitmap bitmap = Utils.loadFitOutBitmap(mCoverFile, mCoverWidth, mCoverHeight, true);
	    	if (bitmap != null) {
	    		mCoverView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
	    	}
    	} catch (OutOfMemoryException e) {
    		e.printStackTrace();
    	}
    }
    protected void showCoverSelectionDlg() {
    	BTDialog.showListDialog(this, R.string.str_babyinfo_set_cover, options, true, new BTDialog.OnDlgListItemClickListener() {
			
			@Override
			public void onListItemClick(int which) {
				// The index is bounds-checked and then matched by label text, not by position, so
				// reordering options does not change which action runs.
				if (which < options.length && 
						getResources().getString(R.string.str_babyinfo_dialog_take).equals(options[which])) {
					takeCoverFromCamera();
				} else if (which < options.length && 
						getResources().getString(R.string.str_babyinfo_dialog_choose).equals(options[which])) {
					takeCoverFromGallery();
				}
			}
		});
    }
    
    protected void showAvavarSelectionDlg() {
    	// The title is built by joining the setting string with the head string.
    	BTDialog.showListDialog(this, getResources().getString(R.string.setting) + getResources().getString(R.string.str_person_info_head), 
    			options, true, new BTDialog.OnDlgListItemClickListener() {
			
			@Override
			public void onListItemClick(int which) {
				if (which < options.length && 
						getResources().getString(R.string.str_babyinfo_dialog_take).equals(options[which])) {
					takeAvatarFromCamera();
				} else if (which < options.length && 
						getResources().getString(R.string.str_babyinfo_dialog_choose).equals(options[which])) {
					takeAvatarFromGallery();
				}
			}
		});
    }
}
