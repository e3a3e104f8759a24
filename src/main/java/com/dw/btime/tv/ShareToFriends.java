/*
 * Lets the user edit and send a post about one stored activity through the engine's shareToSina,
 * add_t or shareToQzone call, chosen by the share_type extra. onCreate looks up the activity,
 * shows a thumbnail, and fills the text box with default share text. When there are several
 * images, the thumbnail is fetched asynchronously into downloadedImagePath. The title bar's share
 * button works out which image path, image URL and activity URL to send, then calls shareContent.
 * shareContent trims the text and starts the SDK call behind a progress dialog. handleShareResult
 * closes that dialog and then finishes, clears stored auth info for certain codes, or shows the
 * error.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.util.List;

public class ShareToFriends extends BaseActivity {

	/**
	 * Looked up from the bid and actId extras. onCreate finishes at once when it is not found, so
	 * every later use can rely on it being non-null.
	 */
	private Activity act = null;
	private EditText shareTextEdit;
	private EditText titleEdit;
	private ImageView thumbView;
	private ImageView playButton;
	private View qqZoneTitleView;
	private Handler handler = new Handler();
	private String imagePath;
	private String imageUrl;
	/**
	 * Set by the download listener. When non-empty, onShare sends it in preference to imagePath,
	 * and a successful share deletes the file.
	 */
	private String downloadedImagePath;
	/**
	 * Counts type 1 items for a video or type 0 items otherwise, and is taken only when imagePath
	 * is set. Without an image path it stays 0, which feeds into isAudio.
	 */
	private int imageCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		long actId = intent.getLongExtra("actId", 0);
		long bid = intent.getLongExtra("bid", 0);
		String actDes = intent.getStringExtra("act_des");
		imagePath = intent.getStringExtra("image_file_path");
		imageUrl = intent.getStringExtra("image_file_url");
		final boolean fromPhotoPlay = intent.getBooleanExtra("from_photo_view", false);
		// Defaults to -1 when the extra is absent. shareContent branches only on 0, 2 and 3, and
		// type 3 also shows the QQ Zone title field.
		final int shareType = intent.getIntExtra("share_type", -1);

		act = BTEngine.singleton().getActivityMgr().findActivity(bid, actId);
		if (act == null) {
			finish();
			return;
		}

		setContentView(R.layout.share_to_friends);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.str_title_bar_title_share);
		titleBar.setLeftTool(TitleBar.TOOL_BACK);
		titleBar.setOnBackListener(new TitleBar.OnBackListener() {
			@Override
			public void onBack(View v) {
				confirmExit();
			}
		});

		List<ActivityItem> items = act.getItemList();
		final boolean isVideo = null != Utils.getActiItem(items, 1);
		boolean hasAudio = null != Utils.getActiItem(items, 2);
		View thumbLayout = findViewById(R.id.ll_thumb);
		thumbView = (ImageView) findViewById(R.id.iv_thumb);
		playButton = (ImageView) findViewById(R.id.btn_play);
		if (TextUtils.isEmpty(imagePath)) {
			thumbLayout.setVisibility(View.GONE);
		} else {
			if (isVideo) {
				imageCount =  Utils.getActiItemCount(items, 1);
			} else {
				imageCount =  Utils.getActiItemCount(items, 0);
			}
			// With more than one image and not coming from the photo viewer, the thumbnail comes
			// from Utils.downloadImage. The progress dialog is shown right after the request and
			// closed in the listener. The bitmap is set through handler.post so the view is
			// touched on the main thread.
			if (imageCount > 1 && !fromPhotoPlay) {
				Utils.downloadImage(act, new AgencySNS.onPuzzleImageListener() {
					@Override
					public void onPuzzle(String imagePath, final Bitmap bitmap) {
						dismissProgressDialog();
						downloadedImagePath = imagePath;
						if (bitmap != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									thumbView.setImageBitmap(bitmap);
									thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								}
							});
						}
					}
				});
				showProgressDialog();
			} else {
				// Single-image or photo-viewer case: the local file is shown cropped, with the
				// play button only for videos. An OutOfMemoryException just leaves the thumbnail
				// empty.
				try {
					thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					thumbView.setImageBitmap(Utils.loadBitmap(imagePath));
					if (isVideo) {
						setPlayButtonVisible(true);
					} else {
						setPlayButtonVisible(false);
					}
				} catch (OutOfMemoryException e) {
					e.printStackTrace();
				}
			}
			thumbLayout.setVisibility(View.VISIBLE);
		}
		qqZoneTitleView = findViewById(R.id.qqzone_title);
		titleEdit = (EditText) findViewById(R.id.et_title);
		if (shareType == 3) {
			qqZoneTitleView.setVisibility(View.VISIBLE);
		} else {
			qqZoneTitleView.setVisibility(View.GONE);
		}
		// Both dividers copy the title row's visibility, so they appear only for share type 3.
		findViewById(R.id.qqzone_top_divider).setVisibility(qqZoneTitleView.getVisibility());
		findViewById(R.id.qqzone_bottom_divider).setVisibility(qqZoneTitleView.getVisibility());
		shareTextEdit = (EditText) findViewById(R.id.et_share);
		// Default text is filled in only when not coming from the photo viewer. If smiley span
		// parsing throws StringIndexOutOfBoundsException, the plain text is used instead.
		if (!fromPhotoPlay) {
			String defaultShareText = Utils.getShareSnsText(this, act, actDes, bid);
			shareTextEdit.setLines(4);
			try {
				shareTextEdit.setText(SmileyParser.getInstance().addSmileySpans(this, defaultShareText, false));
			} catch (StringIndexOutOfBoundsException e) {
				shareTextEdit.setText(defaultShareText);
			} catch (Exception e) {
			}
		}

		// True only for an activity with audio items, no video, and an imageCount of 0 or less.
		// Because imageCount stays 0 when no imagePath was given, an activity with audio that is
		// shared without an image path counts as audio.
		final boolean isAudio = !isVideo && imageCount <= 0 && hasAudio;
		titleBar.setRightTool(TitleBar.TOOL_SHARE);
		titleBar.setOnShareListener(new TitleBar.OnShareListener() {
			@Override
			public void onShare(View v) {
				String shareText = shareTextEdit.getText().toString().trim();
				String title = titleEdit.getText().toString().trim();
				// Refuses to share only when both the trimmed text and the local image path are
				// empty.
				if (TextUtils.isEmpty(shareText) && TextUtils.isEmpty(imagePath)) {
					CommonUI.showTipInfo(ShareToFriends.this, R.string.error_add_new_no_des);
				} else {
					List<ActivityItem> items = act.getItemList();
					ActivityItem imageItem = Utils.getActiItem(items, 0);
					ActivityItem videoItem = Utils.getActiItem(items, 1);
					// With no image, video or audio items, the local image and its URL are sent
					// with no activity URL and an empty thumbnail URL.
					if (videoItem == null && imageItem == null && Utils.getActiItem(items, 2) == null) {
						shareContent(title, shareText, imagePath, imageUrl, null, "", shareType, isVideo, isAudio);
					} else {
						// Thumbnail URL taken as the first 256x256 fit URL from the video item's
						// file data, or from the image item's when there is no video. It stays
						// empty when the data is missing or parses to null.
						String imageUrl = "";
						if (videoItem != null) {
							if (!TextUtils.isEmpty(videoItem.getData())) {
								FileData fileData = GsonUtil.createGson().fromJson(videoItem.getData(), FileData.class);
								if (fileData != null) {
									String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, 256, 256,
											true);
									if (urls != null) {
										imageUrl = urls[0];
									}
								}
							}
						} else if(imageItem != null){
							if (!TextUtils.isEmpty(imageItem.getData())) {
								FileData fileData = GsonUtil.createGson().fromJson(imageItem.getData(), FileData.class);
								if (fileData != null) {
									String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, 256, 256,
											true);
									if (urls != null) {
										imageUrl = urls[0];
									}
								}
							}
						}
						// From here the text is never empty, so shareContent always builds a
						// message for types 0 and 2.
						if (TextUtils.isEmpty(shareText)) {
							shareText = getString(R.string.str_share_sina_title_1);
						}
						// How the image is chosen: a downloaded image takes priority. From the
						// photo viewer, an image is sent without the activity URL while a video
						// keeps it. Otherwise the local image goes with the activity URL.
						if (!TextUtils.isEmpty(downloadedImagePath)) {
							shareContent(title, shareText, downloadedImagePath, null, Utils.getActiUrl(act), imageUrl, shareType, isVideo, isAudio);
						} else {
							if (fromPhotoPlay) {
								if (isVideo) {
									shareContent(title, shareText, imagePath, ShareToFriends.this.imageUrl, Utils.getActiUrl(act), imageUrl, shareType, isVideo, isAudio);
								} else {
									shareContent(title, shareText, imagePath, ShareToFriends.this.imageUrl, null, imageUrl, shareType, isVideo, isAudio);
								}
							} else {
								shareContent(title, shareText, imagePath, ShareToFriends.this.imageUrl, Utils.getActiUrl(act), imageUrl, shareType, isVideo, isAudio);
							}
						}
					}
				}
			}
		});

	}

	/**
	 * Changes visibility only when it differs from the target, treating INVISIBLE and GONE both as
	 * hidden. A null button is ignored.
	 */
	private void setPlayButtonVisible(boolean isVisible) {
		if (playButton != null) {
			if (isVisible) {
				if (playButton.getVisibility() == View.INVISIBLE || playButton.getVisibility() == View.GONE) {
					playButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (playButton.getVisibility() == View.VISIBLE) {
					playButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 256: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissProgressDialog();
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 256: {
			dialog.setCancelable(false);
			break;
		}
		default:
			break;
		}
	}

	private void dismissProgressDialog() {
		try {
			dismissDialog(256);
		} catch (IllegalArgumentException e) {
			// ignore it
		}
	}

	/**
	 * Any exception from showDialog is swallowed, so the share or download still proceeds without
	 * the dialog.
	 */
	private void showProgressDialog() {
		try {
			showDialog(256);
		} catch (Exception e) {
			// ignore it
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through confirmExit, the same as the title bar's back. The method returns
		// false for every key without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
		}
		return false;
	}

	private void shareContent(String title, String shareText, String imagePath, String imageUrl, String actUrl, String actImageUrl, int shareToTypeId, boolean isVideo, boolean isAudio) {
		showProgressDialog();

		// postfix is the activity URL itself, or the URL wrapped in the video or audio share
		// string. It stays empty when actUrl is empty.
		boolean sinaUrlFlag = !TextUtils.isEmpty(actUrl);
		String postfix = "";
		if (sinaUrlFlag) {
			if (isVideo) {
				postfix = getResources().getString(R.string.str_share_video, actUrl);
			} else if (isAudio) {
				postfix = getResources().getString(R.string.str_share_audio, actUrl);
			} else {
				postfix = actUrl;
			}
		}
		final int shareType = shareToTypeId;

		if (shareToTypeId == 0) {
			String text = null;
			if (!TextUtils.isEmpty(shareText)) {
				if (sinaUrlFlag) {
					text = shareText + " " + postfix;
				} else {
					text = shareText;
				}
				// Text of 140 or more characters is cut so the result is exactly 140. For example,
				// a 150-character text with a 20-character postfix gives postfixLen 21, so 116
				// characters, then "... ", then the postfix. Without a URL, 137 characters plus
				// "..." are kept.
				if (text.length() >= 140) {
					int postfixLen = text.length() - shareText.length();
					if (sinaUrlFlag) {
						text = shareText.substring(0, 140 - postfixLen - 3) + "... " + postfix;
					} else {
						text = shareText.substring(0, 140 - postfixLen - 3) + "...";
					}
				}
			}
			// Each SDK callback is moved to the UI thread before handleShareResult touches the
			// dialog and views.
			BTEngine.singleton().getAgencySNS().shareToSina(this, text, imagePath, imageUrl, new AgencySNS.OnSinaShareListener() {
				@Override
				public void onShare(final int resultCode) {
					ShareToFriends.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleShareResult(resultCode, null, shareType);
						}
					});
				}
			});
		} else if (shareToTypeId == 2) {
			// Same 140-character trimming as the type 0 branch, then sent with add_t. add_t also
			// reports a message, which is used as the failure tip.
			String text = null;
			if (!TextUtils.isEmpty(shareText)) {
				if (sinaUrlFlag) {
					text = shareText + " " + postfix;
				} else {
					text = shareText;
				}
				if (text.length() >= 140) {
					int postfixLen = text.length() - shareText.length();
					if (sinaUrlFlag) {
						text = shareText.substring(0, 140 - postfixLen - 3) + "... " + postfix;
					} else {
						text = shareText.substring(0, 140 - postfixLen - 3) + "...";
					}
				}
			}

			BTEngine.singleton().getAgencySNS().add_t(text, imagePath, isVideo, new AgencySNS.OnQQShareListener() {
				@Override
				public void onShare(final int resultCode, final String message) {
					ShareToFriends.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleShareResult(resultCode, message, shareType);
						}
					});
				}
			}, 0);
		} else if (shareToTypeId == 3) {
			// A missing actUrl, as in the photo-viewer image case, falls back to the activity URL.
			// The picture sent is the activity photo URL, not imagePath.
			if (TextUtils.isEmpty(actUrl)) {
				actUrl = Utils.getActiUrl(act);
			}
			BTEngine.singleton().getAgencySNS().shareToQzone(ShareToFriends.this, title, actUrl, shareText, Utils.getActPhotoUrl(act), new AgencySNS.OnQQShareListener() {
					@Override
					public void onShare(final int resultCode, final String message) {
						ShareToFriends.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleShareResult(resultCode, message, shareType);
							}
						});
					}
				}, false);
		}
	}

	/**
	 * Result 0 hides the keyboard, deletes any downloaded image and closes the screen. For types 2
	 * and 3, codes 100014 and 100015 clear the stored QQ auth info; for type 0, codes 21315 and
	 * 21327 clear the Sina auth info; both cases show the overdue tip. Any other result shows the
	 * returned message, or a generic failure string when there is none.
	 */
	private void handleShareResult(int result, String message, int shareType) {
		dismissProgressDialog();
		if (result == 0) {
			CommonUI.showTipInfo(this, R.string.str_share_succeed);
			hideSoftInput(shareTextEdit);
			Utils.deleteFile(downloadedImagePath);
			finish();
		} else if ((shareType == 3 || shareType == 2) &&
				(result == 100014 || result == 100015)) {
			BTEngine.singleton().getConfig().setQQAuthInfo(null);
			CommonUI.showTipInfo(this, R.string.str_share_settings_overdue_tip);
		} else if (shareType == 0 && (result == 21315 || result == 21327)) {
			BTEngine.singleton().getConfig().setSinaAuthInfo(null);
			CommonUI.showTipInfo(this, R.string.str_share_settings_overdue_tip);
		} else {
			if (TextUtils.isEmpty(message)) {
				CommonUI.showTipInfo(this, R.string.str_share_failed);
			} else {
				CommonUI.showTipInfo(this, message);
			}
		}
	}

	/**
	 * The screen counts as modified when the trimmed text is non-empty or a local image path was
	 * passed. In that case a confirmation dialog comes before finish; otherwise the screen closes
	 * directly.
	 */
	private void confirmExit() {
		boolean isModify = false;
		if (!TextUtils.isEmpty(shareTextEdit.getText().toString().trim())) {
			isModify = true;
		}

		if (!isModify && !TextUtils.isEmpty(imagePath)) {
			isModify = true;
		}

		if (isModify) {
			BTDialog.showCommonDialog(ShareToFriends.this, R.string.str_prompt, R.string.str_share_back_prompt, null, true, R.string.str_ok, R.string.str_cancel, new BTDialog.OnDlgClickListener() {
				@Override
				public void onPositiveClick() {
					hideSoftInput(shareTextEdit);
					finish();
				}

				@Override
				public void onNegativeClick() {

				}
			});
		} else {
			hideSoftInput(shareTextEdit);
			finish();
		}
	}

	/**
	 * Uses the edit text's window token to hide its keyboard. HIDE_NOT_ALWAYS leaves a keyboard
	 * that was shown with SHOW_FORCED open.
	 */
	private void hideSoftInput(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
