/*
 * Shows a full-screen TV login landing page. It has a carousel of four invite pictures that
 * advances itself every 4000 ms, a caption image kept in step with the carousel, and an
 * invite-code button that opens AcceptInvite. Every layout size and margin is a dimension resource
 * passed through ScaleUtils.scale after ScaleUtils.scaleInit has run. A successful invite screen
 * result starts the baby list with the entered code and closes this page. Replies on the "/auth"
 * channel dismiss the progress dialog, reset the inherited request state, and either log a launch
 * event or show an error.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.ScaleUtils;
import com.dw.btime.view.tv.TvViewPager;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 登陆首页
 */

public class LoginActivity extends LoginBaseActivity {

    /**
     * Unregistered and cleared in onDestroy when it is non-null.
     */
    private BTMessageLooper.OnMessageListener messageListener;

    /**
     * Only four views exist. Every carousel position maps onto one of them by position modulo the
     * list size.
     */
    private List<ImageView> inviteImages;

    private TvViewPager inviteViewPager;
    private ImageView inviteLeftImage;//左侧分享文字
    private int pageIndex = 0;
    private boolean fromUrl = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs before any ScaleUtils.scale call in this class, so all the scaled sizes below use
        // this setup.
        ScaleUtils.scaleInit(this, 1280, 720, 320);
        fromUrl = getIntent().getBooleanExtra("from_url", false);
        setContentView(R.layout.login);
        ImageView inputInviteCode = (ImageView) findViewById(R.id.iv_input_invite_code);
        // The layout's own LinearLayout params are changed in place and set back, so the view lays
        // out again with the scaled values.
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) inputInviteCode
                .getLayoutParams();
        lp2.width = ScaleUtils.scale((int) getResources().getDimension(R.dimen.iv_code_width));
        lp2.height = ScaleUtils.scale((int) getResources().getDimension(R.dimen.iv_code_height));
        lp2.leftMargin = ScaleUtils.scale((int) getResources().getDimension(R.dimen.iv_code_lMargin));
        lp2.rightMargin = ScaleUtils.scale((int) getResources().getDimension(R.dimen.iv_code_rMargin));
        lp2.topMargin = ScaleUtils.scale((int) getResources().getDimension(R.dimen.iv_code_tMargin));
        inputInviteCode.setLayoutParams(lp2);
        ImageView top_logo = (ImageView) findViewById(R.id.iv_invite_code_title);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) top_logo.getLayoutParams();
        lp.width = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_logo_width));
        lp.height = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_logo_height));
        lp.rightMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_logo_rMargin));
        lp.leftMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_logo_lMargin));
        top_logo.setLayoutParams(lp);

        ImageView bottom_text = (ImageView) findViewById(R.id.Rbottom_text_iv);
        LinearLayout.LayoutParams lp_bottom_text = (LinearLayout.LayoutParams) bottom_text.getLayoutParams();
        lp_bottom_text.width = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_text_width));
        lp_bottom_text.height = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_text_height));
        lp_bottom_text.leftMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_text_lMargin));
        bottom_text.setLayoutParams(lp_bottom_text);

        ImageView bottom_code = (ImageView) findViewById(R.id.Rbottom_code_iv);
        LinearLayout.LayoutParams lp_bottom_code = (LinearLayout.LayoutParams) bottom_code.getLayoutParams();
        lp_bottom_code.width = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_code_width));
        lp_bottom_code.height = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_code_height));
        lp_bottom_code.rightMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_code_rMargin));
        lp_bottom_code.leftMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_code_lMargin));
        lp_bottom_code.bottomMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.iv_bottom_code_bMargin));
        bottom_code.setLayoutParams(lp_bottom_code);

        inputInviteCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInviteAccept();
            }
        });
        initInviteImages();
        // Starts the auto-scroll chain; the first advance happens 4000 ms after creation.
        autoScrollHandler.sendEmptyMessageDelayed(1, 4000);
    }

    /**
     * The pager starts at page 0, so the first automatic step goes to page 1.
     */
    private final int startPage = 1;

    private int nextPage = startPage;
    /**
     * Each message with what 1 shows nextPage, increments it, and posts itself again after 4000
     * ms. The chain runs until onDestroy removes pending messages. Example: after three ticks
     * pages 1, 2 and 3 have been shown, and the fourth tick shows page 4, which is image 0.
     */
    private Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    inviteViewPager.setCurrentItem(nextPage++);
                    autoScrollHandler.sendEmptyMessageDelayed(1, 4000);
                    break;
                default:
                    break;
            }
        }
    };

    private void startInviteAccept() {
        Intent intent = new Intent(LoginActivity.this,
                AcceptInvite.class);
        this.startActivityForResult(intent, 0);
    }

    private void initInviteImages() {
        // Image and caption arrays are index-aligned: carousel image i pairs with caption
        // textIds[i].
        int[] urls = new int[]{R.drawable.ic_tv_invite_1, R.drawable.ic_tv_invite_2, R.drawable.ic_tv_invite_3, R
                .drawable.ic_tv_invite_4};
        final int[] textIds = new int[]{R.drawable.ic_tv_invite_txt_1, R.drawable.ic_tv_invite_txt_2, R.drawable
                .ic_tv_invite_txt_3, R.drawable.ic_tv_invite_txt_4};
        inviteImages = new ArrayList<ImageView>();
        for (int i = 0; i < urls.length; i++) {
            ImageView image = new ImageView(this);
            image.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(urls[i]);
            // This FIT_CENTER call is the scale type that takes effect, replacing the
            // CENTER_INSIDE set above.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            inviteImages.add(image);
        }
        inviteViewPager = (TvViewPager) findViewById(R.id.tv_viewpager_invite);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) inviteViewPager
                .getLayoutParams();
        lp1.height = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.tv_left_viewpager_height));
        lp1.width = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.tv_left_viewpager_width));
        lp1.leftMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.tv_left_viewpager_lbMargin));
        lp1.topMargin = ScaleUtils.scale((int) this.getResources().getDimension(R.dimen.tv_left_viewpager_tMargin));
        inviteLeftImage = (ImageView) findViewById(R.id.iv_invite_left);

        LinearLayout.LayoutParams lp_invite_text = (LinearLayout.LayoutParams) inviteLeftImage
                .getLayoutParams();
        lp_invite_text.width = ScaleUtils
                .scale((int) this.getResources()
                        .getDimension(R.dimen.iv_la_invite_text_width));
        lp_invite_text.height = ScaleUtils
                .scale((int) this.getResources()
                        .getDimension(R.dimen.iv_la_invite_text_height));
        lp_invite_text.rightMargin = ScaleUtils
                .scale((int) this.getResources()
                        .getDimension(R.dimen.iv_la_invite_text_rMargin));
        lp_invite_text.leftMargin = ScaleUtils
                .scale((int) this.getResources()
                        .getDimension(R.dimen.iv_la_invite_text_lMargin));
        lp_invite_text.bottomMargin = ScaleUtils
                .scale((int) this.getResources()
                        .getDimension(R.dimen.iv_la_invite_text_bMargin));
        inviteLeftImage.setLayoutParams(lp_invite_text);
        // The caption and the pager take neither focus nor clicks; D-pad input is handled in
        // onKeyDown instead.
        inviteLeftImage.setFocusable(false);
        inviteLeftImage.setClickable(false);
        inviteLeftImage.setImageResource(textIds[0]);
        LoginActivity.InviteImagePagerAdapter adapter = new LoginActivity.InviteImagePagerAdapter();
        inviteViewPager.setFocusable(false);
        inviteViewPager.setClickable(false);
        inviteViewPager.setAdapter(adapter);

        inviteViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // The modulo maps the unbounded page number onto the four captions; for example,
                // page 6 shows caption 2.
                inviteLeftImage.setImageResource(textIds[pos % textIds.length]);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    class InviteImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The huge count lets the carousel keep moving forward; positions wrap onto the four
            // images by modulo.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Removes the shared image for the position's slot. Another position can map to the same
         * view, so this detaches whatever that view currently shows.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(inviteImages.get(position %
                    inviteImages.size()));
        }

        /**
         * Adds the image for position modulo four. With so few views, one can still be attached
         * for another position, and addView then throws. The exception is swallowed and the same
         * view is still returned as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPager) container).addView(inviteImages.get(position %
                        inviteImages.size()));
            } catch (Exception e) {
                //if inviteImage has parent
            }
            return inviteImages.get(position %
                    inviteImages.size());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the invite screen started by startInviteAccept, is handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                String index = null;
                if (data != null) {
                    index = data.getStringExtra("invitecode");
                }
                Intent intent = new Intent(this, TVBabyListActivity_.class);
                // "invitecode" and "from_login" are added only for a non-empty code; otherwise the
                // baby list starts with neither extra.
                if (!TextUtils.isEmpty(index)) {
                    intent.putExtra("invitecode", index);
                    intent.putExtra("from_login", true);
                }
                startActivity(intent);
                // Finishing removes this landing page, so going back from the baby list does not
                // return here.
                finish();
            }
        }

    }

    @Override
    public void onRegisterMessageReceiver() {
        // Each "/auth" message is routed to handleAuthMessage.
        registerMessageReceiver("/auth", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(final Message msg) {
                handleAuthMessage(msg);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (messageListener != null) {
            unregisterMessageReceiver(messageListener);
            messageListener = null;
        }
        super.onDestroy();
        // Dialog 257 is the progress dialog built in onCreateDialog; any other id falls to the
        // base class.
        removeDialog(256);
        removeDialog(257);
        // Drops the pending scroll message so the handler stops reposting itself and touching the
        // pager after destroy.
        autoScrollHandler.removeMessages(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The progress dialog is cancelable. Cancelling it resets mState and marks the
            // inherited request as cancelled.
            case 257: {
                final ProgressDialog dlgProgress = new ProgressDialog(this);
                dialog = dlgProgress;
                dlgProgress.setMessage(getString(R.string.loadinfo));
                dlgProgress.setIndeterminate(true);
                dlgProgress.setCancelable(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissProgressDialog();
                        mState = 0;
                        // handleAuthMessage checks this flag, so a reply arriving after a cancel
                        // takes the error branch.
                        mAuthRequest.cancelled = true;
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void dismissProgressDialog() {
        // dismissDialog throws when dialog 257 was never shown. Catching it lets callers dismiss
        // unconditionally.
        try {
            dismissDialog(257);
        } catch (Exception e) {
            //Might not be on top
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            // Right or down on the D-pad opens the invite screen and consumes the key; other keys
            // go to the base class.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                startInviteAccept();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Always clears the progress dialog and resets mState and the request type, whatever the
     * outcome. Only a reply that passes isMessageOK on a request that was not cancelled logs the
     * "Launcher with login" event. Everything else shows an error built from msg.arg1.
     */
    private void handleAuthMessage(Message msg) {
        dismissProgressDialog();
        mState = 0;
        mAuthRequest.type = 0;
        if (isMessageOK(msg) && !mAuthRequest.cancelled) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("From", "login");
            Flurry.logEvent("Launcher with login", args);
        } else {
            CommonUI.showError(this, msg.arg1);
        }
    }

}
