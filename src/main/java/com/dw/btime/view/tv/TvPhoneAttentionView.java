/*
 * Overlay view that switches between an animated loading image and a text message. The constructor
 * inflates the layout into this view, finds both children and prepares the refresh animation.
 * startAnim hides the text and runs the animation on the image. showText sets and shows the text,
 * then stops and hides the image.
 */
package com.dw.btime.view.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.R;

public class TvPhoneAttentionView extends RelativeLayout{
	
	private RelativeLayout contentView = null;
	private LoadingImageView loadingImage;
	private TextView textView;
	private Animation animation;
	public TvPhoneAttentionView(Context context) {
		super(context);
		// contentView is still null in a new instance, so the layout is always inflated with this
		// view as its parent.
		if (contentView == null) {
            contentView = (RelativeLayout) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.tv_phone_attention_view, this);
        }
		loadingImage = (LoadingImageView)contentView.findViewById(R.id.loadingImage);
		textView = (TextView)contentView.findViewById(R.id.text);
		initAnimation();
	}
	
	private void initAnimation(){
		animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_refresh);
        // A linear interpolator keeps the animation's rate constant across its whole duration.
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
	}
	
	/**
	 * The null checks cover a layout lacking either child; showText and hideLoadingImage assume
	 * both exist.
	 */
	public void startAnim(){
		if(textView != null)
			textView.setVisibility(View.GONE);
		if(loadingImage != null){
			loadingImage.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(animation);
		}
	}
	
	private void hideLoadingImage(){
		// The animation is cleared before hiding so it does not keep running on the gone view.
		loadingImage.clearAnimation();
		loadingImage.setVisibility(View.GONE);
	}
	
	public void showText(String text){
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
		hideLoadingImage();
	}
}
