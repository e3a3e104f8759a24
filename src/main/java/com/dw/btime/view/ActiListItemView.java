/*
 * Builds one row of an activity timeline from an inflated layout and fills it from an
 * ActiListItem. The constructor looks up the child views, wires their taps to optional listeners
 * that receive the row's actId, and fills the static color spans and day-text size that all rows
 * share. setInfo sets actId and position and rebuilds the photo sizes, audio, quick-like counts,
 * comment rows and upload state, so a listener reports the item last passed to it. onFontChange
 * resizes the text views when the large-font setting changes, and the remaining helpers report
 * screen positions of the praise icon and comment rows.
 */
package com.dw.btime.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.tv.R;
import com.dw.btime.tv.SmileyParser;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;

import java.util.Calendar;

public class ActiListItemView extends LinearLayout {
	/**
	 * Id of the item last passed to setInfo, 0 before that; every click listener below reports
	 * this value.
	 */
	public long actId = 0;
	/**
	 * Shared through the static fontAdjust: enabled gates the measuring in the constructor, while
	 * applied and textSize record a day-text size that fits, so later rows reuse it.
	 */
	public static class FontAdjust {
		public boolean enabled = true;
		public boolean applied = false;
		public float textSize;
	}
	public static FontAdjust fontAdjust = new FontAdjust();
	
	/**
	 * Both methods are reached from this row's reupload and delete buttons and get the row's
	 * current actId.
	 */
	public interface OnReuploadListener {
		public void onReupload(long actId);
		public void onDelete(long actId);
	}
	
	/**
	 * Called when the praise icon is tapped, with the position and actId that setInfo stored.
	 */
	public interface OnShowOperListener {
		public void onShow(int position, long actId);
	}
	
	/**
	 * audioName and audioPath are null when the item has no audio, or when a remote file yielded
	 * no URLs.
	 */
	public interface OnAudioPlayListener {
		public void onAudioPlay(long actId, String audioName, String audioPath);
	}

	public ImageView playButton;
	public ImageView secretTipIcon;
	/**
	 * Passed to the secret-tip listener with actId; it stays 0 unless a caller assigns it.
	 */
	public int secretTipType = 0;

	public TextView firstTimeView;
	public TextView ownerText;
	public TextView locationText;
	public TextView cuteText;
	public TextView loveText;
	public TextView embText;
	public TextView risusText;
	/**
	 * Filled again by every constructor, so all rows share the spans of the row built last; index
	 * 0 is the comment-owner color.
	 */
	public static ForegroundColorSpan[] ownerColorSpans = new ForegroundColorSpan[2];
	/**
	 * Five spans for getHWText, alternating the name color at 0, 2 and 4 with the growth-graph
	 * line color at 1 and 3.
	 */
	public static ForegroundColorSpan[] hwSpans = new ForegroundColorSpan[5];

	public OnReuploadListener reuploadListener;
	public OnPhotoClickListener photoClickListener;
	public OnShowOperListener showOperListener;
	public OnAudioPlayListener audioPlayListener;
	public OnSecretTipClickListener secretTipListener;

	public View calendarZone;
	public TextView dateDayText;
	public TextView festivalText;
	public ImageView praiseIcon;
	public TextView deleteButton;
	public TextView reuploadButton;
	public View photoAudioZone;
	public View photoZone;
	public ActiImageView photo;
	public ProgressBar audioProgress;
	public AudioPlayerView audioPlayerView;

	public View heightWeightZone;
	public TextView heightWeightText;
	public TextView heightWeightComparison;
	/**
	 * List position given to setInfo and reported by the praise listener.
	 */
	public int position;
    /**
     * Reset by setInfo; for a local file both hold its path, for a remote file the first and
     * second URLs from ImageUrlUtil.getFileUrl.
     */
    public String audioName, audioPath;
    public EllipsizingTextView description;
    public TextView viewAllButton;
    public View likeCommentZone;
    public View quickLikeZone;
	public View cuteZone;
	public View loveZone;
	public View embZone;
	public View risusZone;

	public ActiListItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this row itself, which is why later lookups use
		// root and this interchangeably.
		View root = inflater.inflate(R.layout.timeline_item, this, true);

		photoAudioZone = root.findViewById(R.id.photo_audio_zone);
		photoZone = photoAudioZone.findViewById(R.id.photo_zone);
		photoZone.findViewById(R.id.audio_zone);
		audioProgress = (ProgressBar) photoZone.findViewById(R.id.audio_progress);
		photo = (ActiImageView) photoZone.findViewById(R.id.act_photo);
		ImageView nullPhoto = (ImageView) photoZone.findViewById(R.id.act_view_null);
		playButton = (ImageView) photoZone.findViewById(R.id.btn_play);
		TextView photoCountText = (TextView) photoZone.findViewById(R.id.photo_num);
		audioPlayerView = (AudioPlayerView) photoAudioZone.findViewById(R.id.act_audio);
		audioPlayerView.setIsActivity(true);
		// Listeners are optional: a tap with no listener set does nothing.
		audioPlayerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(audioPlayListener != null) {
					audioPlayListener.onAudioPlay(actId, audioName, audioPath);
				}
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(photoClickListener != null) {
					photoClickListener.onPlayVideo(actId);
				}
			}
		});
		firstTimeView = (TextView) root.findViewById(R.id.first_time_zone);

		heightWeightZone = root.findViewById(R.id.height_weight);
		heightWeightText = (TextView) heightWeightZone.findViewById(R.id.tv_hw);
		heightWeightComparison = (TextView) heightWeightZone.findViewById(R.id.hw_comparison);

		description = (EllipsizingTextView) root.findViewById(R.id.act_description);
		// The view-all button follows the description: labeled full text while the text is cut,
		// kept while it reads pick up, hidden otherwise.
		description.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
			@Override
			public void ellipsizeStateChanged(boolean ellipsized) {
				if (ellipsized) {
					viewAllButton.setText(R.string.full_text);
					viewAllButton.setVisibility(VISIBLE);
				} else if (viewAllButton.getText().toString().equalsIgnoreCase(getContext().getString(R.string.pick_up))) {
					viewAllButton.setVisibility(VISIBLE);
				} else {
					viewAllButton.setVisibility(GONE);
				}

			}
		});

		View ownZone = root.findViewById(R.id.own_zone);
		ownerText = (TextView) root.findViewById(R.id.act_owner);
		praiseIcon = (ImageView) root.findViewById(R.id.act_praise);
		locationText = (TextView) root.findViewById(R.id.act_location);

		View uploadZone = root.findViewById(R.id.upload_zone);
		ImageView doneImage = (ImageView) root.findViewById(R.id.iv_upload_done);
		ProgressBar uploadProgress = (ProgressBar) root.findViewById(R.id.upload_pro);
		uploadStateText = (TextView) root.findViewById(R.id.tv_upload_state);
		deleteButton = (TextView) root.findViewById(R.id.tv_delete);
		reuploadButton = (TextView) root.findViewById(R.id.tv_reupload);
		reuploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reuploadListener != null) {
					reuploadListener.onReupload(actId);
				}
			}
		});
		// Delete goes to the same listener as reupload; one null listener disables both buttons.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reuploadListener != null) {
					reuploadListener.onDelete(actId);
				}
			}
		});

		// Looked up through this rather than root; both are the same view since the layout was
		// attached to this row.
		ImageView commentDivider = (ImageView) findViewById(R.id.iv_comment_divider);
		likeCommentZone = findViewById(R.id.act_like_comment_zone);
		LinearLayout commentZone = (LinearLayout) likeCommentZone.findViewById(R.id.act_comment_zone);

		quickLikeZone = likeCommentZone.findViewById(R.id.act_quick_like_zone);
		cuteZone = quickLikeZone.findViewById(R.id.view_cute);
		cuteText = (TextView) cuteZone.findViewById(R.id.tv_cute);
		ImageView cuteIcon = (ImageView) cuteZone.findViewById(R.id.iv_cute);
		loveZone = quickLikeZone.findViewById(R.id.view_love);
		loveText = (TextView) loveZone.findViewById(R.id.tv_love);
		ImageView loveIcon = (ImageView) loveZone.findViewById(R.id.iv_love);
		embZone = quickLikeZone.findViewById(R.id.view_emb);
		embText = (TextView) embZone.findViewById(R.id.tv_emb);
		ImageView embIcon = (ImageView) embZone.findViewById(R.id.iv_emb);
		risusZone = quickLikeZone.findViewById(R.id.view_risus);
		risusText = (TextView) risusZone.findViewById(R.id.tv_risus);
		ImageView risusIcon = (ImageView) risusZone.findViewById(R.id.iv_risus);

		calendarZone = root.findViewById(R.id.calendar);
		TextView dateMonthText = (TextView) calendarZone.findViewById(R.id.date_month);
		dateDayText = (TextView) calendarZone.findViewById(R.id.date_day);
		TextView dateCurrentText = (TextView) calendarZone.findViewById(R.id.date_current);
		festivalText = (TextView) calendarZone.findViewById(R.id.acti_festival);

		// Shrink the day text once so that two digits fit into the calendar cell
		if (fontAdjust.enabled) {
			TextPaint paint = dateDayText.getPaint();
			float size = paint.measureText("99");
			float maxSize = context.getResources().getDimensionPixelSize(R.dimen.tl_date_day_width);
			// When "99" measures exactly the cell width, the loop does not run and the current
			// size is recorded as is.
			if (size >= maxSize) {
				float textSize = paint.getTextSize();
				// Steps down one pixel at a time: if "99" measures 40 at size 30 and the cell is
				// 36, sizes 29, 28 and so on are tried until the width is 36 or less.
				while (size > maxSize && textSize > 1) {
					textSize -= 1;
					paint.setTextSize(textSize);
					size = paint.measureText("99");
				}
				// The loop can stop at size 1 still too wide; then nothing is recorded and this
				// row alone keeps the last size tried.
				if (size <= maxSize) {
					fontAdjust.applied = true;
					fontAdjust.textSize = textSize;
				}
			}
		}

		// Applies a size recorded by this or an earlier row, so rows built with enabled false
		// still use it.
		if (fontAdjust.applied) {
			TextPaint paint = dateDayText.getPaint();
			paint.setTextSize(fontAdjust.textSize);
		}

		secretTipIcon = (ImageView) root.findViewById(R.id.secret_tip);
		secretTipIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (secretTipListener != null) {
					secretTipListener.onSecretTipClick(actId, secretTipType);
				}
			}
		});

		locationIcon = context.getResources().getDrawable(R.drawable.ic_activity_location);
		ownerColorSpans[0] = new ForegroundColorSpan(getResources().getColor(R.color.text_color_comment_owner));
		ownerColorSpans[1] = new ForegroundColorSpan(getResources().getColor(R.color.textColor_babylist_item_name));

		hwSpans[0] = new ForegroundColorSpan(getResources().getColor(R.color.textColor_babylist_item_name));
		hwSpans[1] = new ForegroundColorSpan(getResources().getColor(R.color.growthgraph_line_scolor));
		hwSpans[2] = new ForegroundColorSpan(getResources().getColor(R.color.textColor_babylist_item_name));
		hwSpans[3] = new ForegroundColorSpan(getResources().getColor(R.color.growthgraph_line_scolor));
		hwSpans[4] = new ForegroundColorSpan(getResources().getColor(R.color.textColor_babylist_item_name));

		photo.setListener(new ActiImageView.OnThumbClickListener() {
			@Override
			public void onThumbClick(int n) {
				if(photoClickListener != null) {
					photoClickListener.onPhotoClick(actId, n);
				}
			}
		});

		praiseIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(showOperListener != null) {
					showOperListener.onShow(position, actId);
				}
			}
		});

		festivalText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the festival text and the time view flip the shared show-days setting and
				// broadcast the change; the row changes no text itself here.
				boolean isActShowDays = BTEngine.singleton().getConfig().isActShowDays();
				BTEngine.singleton().getConfig().setIsActShowDays(!isActShowDays);
				getContext().sendBroadcast(new Intent("action_is_act_time_change"));
			}
		});

		View timePre = calendarZone.findViewById(R.id.acti_time);
		timePre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isActShowDays = BTEngine.singleton().getConfig().isActShowDays();
				BTEngine.singleton().getConfig().setIsActShowDays(!isActShowDays);
				getContext().sendBroadcast(new Intent("action_is_act_time_change"));
			}
		});

		viewAllButton = (TextView) findViewById(R.id.act_view_all);
		viewAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visible label tells the state: full text means collapsed, so it expands to
				// Integer.MAX_VALUE lines; otherwise it collapses to 5, the limit setInfo also
				// applies.
				if (viewAllButton.getText().toString().equalsIgnoreCase(getContext().getString(R.string.full_text))) {
					viewAllButton.setText(R.string.pick_up);
					description.setMaxLines(Integer.MAX_VALUE);
				} else {
					viewAllButton.setText(R.string.full_text);
					description.setMaxLines(5);
				}
			}
		});
		// Runs last because it needs every text view found above; on a new row largeFontApplied is
		// false, so it acts only when large font is on.
		onFontChange();
	}

	/**
	 * Compares the large-font setting with the one last applied to this row and passes the
	 * fourteen text views to Utils.updateTextSizeAfterFontChange only when they differ, so
	 * repeated calls do nothing.
	 */
	public void onFontChange() {
		Config config = BTEngine.singleton().getConfig();
		if (largeFontApplied == config.isLargeFont()) {
			return;
		}
		largeFontApplied = config.isLargeFont();
		Utils.updateTextSizeAfterFontChange(ownerText);
		Utils.updateTextSizeAfterFontChange(description);
		Utils.updateTextSizeAfterFontChange(firstTimeView);
		Utils.updateTextSizeAfterFontChange(heightWeightText);
		Utils.updateTextSizeAfterFontChange(heightWeightComparison);
		Utils.updateTextSizeAfterFontChange(locationText);
		Utils.updateTextSizeAfterFontChange(cuteText);
		Utils.updateTextSizeAfterFontChange(loveText);
		Utils.updateTextSizeAfterFontChange(embText);
		Utils.updateTextSizeAfterFontChange(risusText);
		Utils.updateTextSizeAfterFontChange(uploadStateText);
		Utils.updateTextSizeAfterFontChange(reuploadButton);
		Utils.updateTextSizeAfterFontChange(deleteButton);
		Utils.updateTextSizeAfterFontChange(viewAllButton);
	}

	/**
	 * Declared after the constructor, but Java runs field initializers before the constructor
	 * body, so it is already false when onFontChange first runs.
	 */
	public boolean largeFontApplied = false;

	public Drawable locationIcon;

	/**
	 * Shows the post: its day, text and owner, its photos (the first only beside audio) or video
	 * or audio, its quick likes and comments, and in the upload record or while it is local its
	 * upload state. The photos fill the screen width less the margins.
	 */
	public void setInfo(ActiListItem item, int screenWidth, int leftMargin, int rightMargin,
			int photoSpace, int position, boolean uploadRecord) {
		actId = item.actId;
		this.position = position;
		// A missing time leaves the day blank instead of showing a stale day from a reused row.
		if (item.time != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(item.time);
			dateDayText.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		} else {
			dateDayText.setText("");
		}
		festivalText.setText(item.festival);
		// A null or empty description hides both text and button; otherwise the button label and
		// the 5-line limit are reset, since a reused row may still be expanded from its last item.
		if (TextUtils.isEmpty(item.des)) {
			description.setVisibility(GONE);
			viewAllButton.setVisibility(GONE);
		} else {
			description.setVisibility(VISIBLE);
			viewAllButton.setText(R.string.full_text);
			description.setMaxLines(5);
			description.setText(SmileyParser.getInstance().addSmileySpans(getContext(), item.des, false));
		}
		ownerText.setText(item.ownerName);

		// With a 1080 screen and margins of 30 and 30, width is 1020 and a single photo or video
		// gets 1020 by 765, four by three.
		int width = screenWidth - leftMargin - rightMargin;
		int singleHeight = width * 3 / 4;
		int count;
		if (item.video != null) {
			count = 1;
			item.video.displayWidth = width;
			item.video.displayHeight = singleHeight;
		} else {
			// Photos are capped at ActiImageView.MAX_PHOTOS, and at one when the item has audio.
			count = item.photoList == null ? 0 : Math.min(item.photoList.size(), ActiImageView.MAX_PHOTOS);
			if (hasAudio(item)) {
				count = Math.min(count, 1);
			}
			// One photo takes the full width; several become square cells of three columns with
			// two gaps, so width 1020 and photoSpace 15 give (1020 - 30) / 3 = 330.
			int cell = count == 1 ? width : (width - photoSpace * 2) / 3;
			for (int i = 0; i < count; i++) {
				// photoList is not null here, because a null list leaves count at 0 and the loop
				// never runs.
				ActiListItem.ItemPhoto ip = item.photoList.get(i);
				ip.displayWidth = cell;
				ip.displayHeight = count == 1 ? singleHeight : cell;
			}
		}
		photo.setPhotoCount(count, width, singleHeight, photoSpace);
		photoZone.setVisibility(count > 0 ? VISIBLE : GONE);
		playButton.setVisibility(item.video != null ? VISIBLE : GONE);

		audioName = null;
		audioPath = null;
		// localAudio decides the cast: LocalFileData for a local file, FileData otherwise; a
		// mismatch throws ClassCastException.
		if (item.audioData != null) {
			int duration = 0;
			if (item.localAudio) {
				LocalFileData data = (LocalFileData) item.audioData;
				audioPath = data.getFilePath();
				audioName = audioPath;
				if (data.getDuration() != null) {
					duration = data.getDuration();
				}
			} else {
				FileData data = (FileData) item.audioData;
				String[] urls = ImageUrlUtil.getFileUrl(data);
				if (urls != null) {
					audioName = urls[0];
					audioPath = urls[1];
				}
				if (data.getDuration() != null) {
					duration = data.getDuration();
				}
			}
			// Integer division by 1000, so a duration of 2500 gives 2 and anything under 1000
			// gives 0.
			audioPlayerView.setDuration(duration / 1000);
		}
		audioPlayerView.setVisibility(hasAudio(item) ? VISIBLE : GONE);

		// Counts likes by type into slots 1 to 4; null entries and types of 0, below 0 or 5 and up
		// are skipped, so two likes of type 2 give loveText 2.
		int[] likes = new int[5];
		if (item.likeList != null) {
			for (ActiListItem.QuickLikeItem like : item.likeList) {
				if (like != null && like.likeType > 0 && like.likeType < likes.length) {
					likes[like.likeType]++;
				}
			}
		}
		setLikeCount(cuteZone, cuteText, likes[1]);
		setLikeCount(loveZone, loveText, likes[2]);
		setLikeCount(embZone, embText, likes[3]);
		setLikeCount(risusZone, risusText, likes[4]);
		// The like zone shows when any of the four counts is above zero.
		boolean hasLikes = likes[1] + likes[2] + likes[3] + likes[4] > 0;
		quickLikeZone.setVisibility(hasLikes ? VISIBLE : GONE);

		// Comment rows are rebuilt each time, so a reused row drops the previous item's comments.
		LinearLayout commentZone = (LinearLayout) likeCommentZone.findViewById(R.id.act_comment_zone);
		commentZone.removeAllViews();
		boolean hasComments = item.commentList != null && !item.commentList.isEmpty();
		if (hasComments) {
			for (ActiListItem.ActCommentItem comment : item.commentList) {
				if (comment == null) {
					continue;
				}
				TextView text = new TextView(getContext());
				SpannableStringBuilder line = new SpannableStringBuilder();
				String owner = comment.ownerName != null ? comment.ownerName : "";
				line.append(owner).append(": ");
				// Only the owner name is colored; the ": " and the comment text keep the default
				// color.
				line.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_comment_owner)),
						0, owner.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (comment.text != null) {
					line.append(comment.text);
				}
				text.setText(line);
				// findViewWithTag compares tags with equals, so getScrollToY finds this row only
				// when cid boxes to a Long of the same value.
				text.setTag(comment.cid);
				commentZone.addView(text);
			}
		}
		commentZone.setVisibility(hasComments ? VISIBLE : GONE);
		likeCommentZone.setVisibility(hasLikes || hasComments ? VISIBLE : GONE);

		View uploadZone = findViewById(R.id.upload_zone);
		// A positive actState counts as local, not yet on the server; FAILED shows reupload and
		// delete and hides the spinner, and the zone shows for any local item or for every item in
		// the upload record.
		boolean local = item.actState > 0;
		uploadZone.setVisibility(uploadRecord || local ? VISIBLE : GONE);
		boolean failed = item.actState == ActivityMgr.LocalObjectStatus.FAILED;
		reuploadButton.setVisibility(failed ? VISIBLE : GONE);
		deleteButton.setVisibility(failed ? VISIBLE : GONE);
		findViewById(R.id.iv_upload_done).setVisibility(local ? GONE : VISIBLE);
		findViewById(R.id.upload_pro).setVisibility(local && !failed ? VISIBLE : GONE);
		// Three labels: failed in the failure color, uploading for other local items, done for the
		// rest, both of those in gray.
		if (failed) {
			uploadStateText.setText(R.string.str_upload_failed);
			uploadStateText.setTextColor(getResources().getColor(R.color.text_color_upload_failed));
		} else if (local) {
			uploadStateText.setText(R.string.uploading);
			uploadStateText.setTextColor(getResources().getColor(R.color.text_color_upload_gray));
		} else {
			uploadStateText.setText(R.string.str_upload_done);
			uploadStateText.setTextColor(getResources().getColor(R.color.text_color_upload_gray));
		}
	}

	/** The bottom, on screen, of the comment's row; the bottom of the post without that row. */
	public int getScrollToY(long cid) {
		// cid is boxed to a Long and matched against the tags that setInfo put on each comment
		// row.
		View row = likeCommentZone.findViewWithTag(cid);
		View view = row != null ? row : this;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// location[1] is the view's top on screen, so adding its height gives its bottom.
		return location[1] + view.getHeight();
	}

	/**
	 * The count is written even when it is zero and the zone is hidden.
	 */
	private static void setLikeCount(View zone, TextView text, int count) {
		zone.setVisibility(count > 0 ? VISIBLE : GONE);
		text.setText(String.valueOf(count));
	}

	/**
	 * Index n selects which photo slot of the ActiImageView gets the bitmap; nothing happens if
	 * photo is null.
	 */
	public void setImage(Bitmap bitmap, int n) {
		if (photo != null) {
			photo.setImage(bitmap, n);
		}
	}

	public static boolean hasAudio(ActiListItem item) {
		return item != null && item.audioData != null;
	}

	/**
	 * True only for an item with audio and a null or empty photo list; unlike setInfo it does not
	 * check for video.
	 */
	public static boolean needShowAudioZone(ActiListItem item) {
		if(item != null && (item.photoList == null || item.photoList.isEmpty())) {
			if(item.audioData != null) {
				return true;
			}
		}
		return false;
	}

	public void setOnReuploadListener(OnReuploadListener listener) {
		reuploadListener = listener;
	}

	public void setOnShowOperListener(OnShowOperListener listener) {
		showOperListener = listener;
	}

	public long getActId() {
		return actId;
	}

	public void setAudioProgress(int progress) {
		audioProgress.setProgress(progress);
	}

	public AudioPlayerView getAudioPlayerView() {
		return audioPlayerView;
	}

	public void setOnAudioPlayListener(OnAudioPlayListener audioPlayListener) {
		this.audioPlayListener = audioPlayListener;
	}

	/**
	 * Builds tip + data1 + data2 [+ data3] [+ data4], coloring each part with hwSpans in order, so
	 * the colors alternate. Five parts are colored when data3 or data4 is present, otherwise three. For tip
	 * "Height " and data1 "75cm", part 1 spans 7 to 11. hwSpans is filled by the constructor, so
	 * at least one item view must exist before this is called.
	 */
	public static CharSequence getHWText(String tip, String data1,
										  String data2, String data3, String data4) {
		int sdots = 0;
		if (!TextUtils.isEmpty(data3) || !TextUtils.isEmpty(data4))
			sdots = 5;
		else {
			sdots = 3;
		}
		int[] s = new int[sdots];
		int[] e = new int[sdots];

		// A null tip throws NullPointerException here, while a null data1 or data2 is appended as
		// the text null.
		StringBuilder builder = new StringBuilder(tip);
		s[0] = 0;
		e[0] = builder.length();

		s[1] = builder.length();
		builder.append(data1);
		e[1] = builder.length();

		s[2] = builder.length();
		builder.append(data2);
		e[2] = builder.length();

		// When only one of data3 and data4 is given, the other's start and end stay 0, so its span
		// is empty at the start of the text.
		if (!TextUtils.isEmpty(data3)) {
			s[3] = builder.length();
			builder.append(data3);
			e[3] = builder.length();
		}

		if (!TextUtils.isEmpty(data4)) {
			s[4] = builder.length();
			builder.append(data4);
			e[4] = builder.length();
		}

		SpannableString spanString = new SpannableString(builder.toString());
		// SPAN_INCLUSIVE_INCLUSIVE lets each color extend over text later inserted at either edge
		// of its part.
		for (int i = 0; i < sdots; i++) {
			spanString.setSpan(hwSpans[i], s[i], e[i],
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return spanString;
	}

	public TextView uploadStateText;

	/**
	 * Returns 0, 0 when praiseIcon is null, since the array is left untouched.
	 */
	public int[] getPraiseLocation() {
		int[] location = new int[2];
		if (null != praiseIcon) {
			praiseIcon.getLocationOnScreen(location);
		}
		return location;
	}

	/**
	 * Uses the drawable's intrinsic height, not the view's measured height; 0 when there is no
	 * icon or drawable.
	 */
	public int getPraiseHeight() {
		if(null != praiseIcon && null != praiseIcon.getDrawable()) {
			return praiseIcon.getDrawable().getIntrinsicHeight();
		}
		return 0;
	}
	
	public int getPosition() {
		return position;
	}

	/**
	 * Grows the icon's on-screen bounds by 25 dp at the top, left and bottom and 20 dp at the
	 * right; at density 2 an icon at 100, 200 sized 40 by 40 gives left 50, top 150, right 180,
	 * bottom 290.
	 */
	public Rect getPraiseRect() {
		Rect rect = new Rect();
		if (null != praiseIcon) {
			int[] location = new int[2];
			praiseIcon.getLocationOnScreen(location);
			rect.top = location[1]
					- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					25, getResources().getDisplayMetrics());
			rect.left = location[0]
					- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					25, getResources().getDisplayMetrics());
			rect.bottom = location[1] + praiseIcon.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					25, getResources().getDisplayMetrics());
			rect.right = location[0] + praiseIcon.getMeasuredWidth() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					20, getResources().getDisplayMetrics());
		}
		// An empty Rect is returned when praiseIcon is null.
		return rect;
	}

	public void setOnCommentClickListener(OnCommentClickListener commentClickListener) {
	}

	public interface OnCommentClickListener {
		public void onCommentClick(long actId, long cid, boolean isReply);
		public void onLongCommentClick(long actId, long cid);
	}

	public interface OnPhotoClickListener {
		public void onPhotoClick(long actId, int position);
		public void onPlayVideo(long actId);
	}

	public void setOnPhotoClickListener(OnPhotoClickListener listener) {
		photoClickListener = listener;
	}

	public void setOnSecretTipClickListener(OnSecretTipClickListener listener) {
		secretTipListener = listener;
	}

	public interface OnSecretTipClickListener {
		public void onSecretTipClick(long actId, int secretType);
	}

	/**
	 * Replaces the state text with a percentage, so progress 42 adds " , 42%"; the next setInfo
	 * resets it to the plain label.
	 */
	public void setProgress(int progress) {
		uploadStateText.setText(getResources().getString(R.string.uploading) + " , "
				+ progress + "%");
		uploadStateText.setTextColor(getResources().getColor(
				R.color.text_color_upload_gray));
	}
}
