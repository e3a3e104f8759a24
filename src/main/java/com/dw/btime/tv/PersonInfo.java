/*
 * Shows a user's profile (avatar, name, gender, birthday, location, signature) and lets it be
 * edited only when the shown uid is the signed-in user's. onCreate binds cached UserData and
 * always requests a fresh profile, whose "/user/profile/get" message rebinds the rows. Edits stay
 * in the edited* fields until back: saveAndFinish compares them with userData and, if any differ,
 * saveProfile writes and sends them. Avatars go through loadAvatar2, which shows a cached local
 * file or starts an ImageLoader request answered in onAvatarLoaded under the loadState guard; the
 * full-screen overlay reuses that path with big set.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ErrorCode;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.engine.UserMgr;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.util.provinces.ProvinceUtils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.LargeView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lint is silenced because birthday text is formatted with SimpleDateFormat built from a resource
 * pattern and the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class PersonInfo extends BabyInfoBaseActivity implements View.OnClickListener, LargeView.Listener {

    /**
     * Request type sent to PersonInfoInput and read back from its result, so one request code
     * serves both the name and the signature editor.
     */
    public static final int EDIT_NAME           = 0;
    public static final int EDIT_SIGN           = 1;
	private View progressView;
    private View largeAvatarLayout;
    /**
     * Full-screen viewer inside largeAvatarLayout; it is started by showLargeImage, stopped when
     * the hide animation ends and recycled in onDestroy.
     */
    private LargeView     largeView;
    private ProgressBar   downloadProgress;
    private ImageView headImage;
    private ImageView headArrow;
    private ImageView nameArrow;
    private ImageView genderArrow;
    private ImageView birthArrow;
    private ImageView locArrow;
    private ImageView signArrow;
    private TextView headTitle;
    private TextView genderTitle;
    private TextView nameTitle;
    private TextView birthTitle;
    private TextView locTitle;
    private TextView signTitle;
    private TextView nameText;
    private TextView genderText;
    private TextView birthText;
    private TextView locText;
    private TextView signText;
    private View uploadPrompt;
    /**
     * Uid from the "uid" extra, -1 when absent; it selects whose profile is fetched and is
     * compared with the signed-in uid to set isSelf.
     */
    private long personUid;
    private UserData userData;
    /**
     * True between onPause and onResume; upload failure tips are only shown while it is false.
     */
    private boolean paused = false;
    // 1: loading, 2: loaded, 3: failed
    private int loadState = 0;
    /**
     * Pending ImageLoader request; the OnLoadedListener object itself is used as the handle passed
     * to loadCancel.
     */
    private Object      loadRequest = null;
    /**
     * JSON of the FileData returned by a successful avatar upload, in the same format loadAvatar2
     * parses in its non-URL branch.
     */
    private String      uploadedAvatar;
    private boolean     avatarUploaded = false;
    /**
     * Pending edits not yet sent: null or empty strings and a zero birthday mean the field was not
     * touched, except editedSign, where only null means untouched so an empty signature can be
     * saved.
     */
    private String      editedName = null;
    private String      editedGender = null;
    private long        editedBirthday = 0;
    private String      editedLocation = null;
    private String      editedSign = null;
    private boolean     isSelf = false;
    private boolean     fromForumUser = false;
    private boolean     fromRelativeAssist = false;
    /**
     * Local path of the small avatar last resolved by loadAvatar2; showLargeAvatar shows it at
     * once while the big version loads.
     */
    private String      avatarFilePath;
    private Animation showAnimation;
    private Animation hideAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Both ids default to -1; bid is only used to look up relative data when the screen is
        // opened from the relative assistant.
        personUid = getIntent().getLongExtra("uid", -1);
        long babyUid = getIntent().getLongExtra("bid", -1);
        fromForumUser = getIntent().getBooleanExtra("from_forum_user", false);
        fromRelativeAssist = getIntent().getBooleanExtra("from_relative_assist", false);
        // Relative-assistant data comes from the baby manager, every other case from UserMgr, but
        // the profile reply handler below always rereads from UserMgr.
        if (fromRelativeAssist) {
            if (personUid == BTEngine.singleton().getUserMgr().getUID()) {
                isSelf = true;
            } else {
                isSelf = false;
            }
            userData = BTEngine.singleton().getBabyMgr().getRelaRecUserData(babyUid, personUid);
        } else {
            if (personUid == BTEngine.singleton().getUserMgr().getUID()) {
                isSelf = true;
                userData = BTEngine.singleton().getUserMgr().getMyUserData();
            } else {
                isSelf = false;
                userData = BTEngine.singleton().getUserMgr().getUserDataByUID(personUid);
            }
        }
        setContentView(R.layout.person_info);
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_settings_person_info);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                saveAndFinish();
            }
        });
        progressView = findViewById(R.id.progress);
        largeAvatarLayout = findViewById(R.id.fl_avatar_large);
        largeAvatarLayout.setOnClickListener(this);
        // With nothing to show, the overlay stays unclickable until the profile reply enables it.
        if (userData == null) {
            largeAvatarLayout.setEnabled(false);
        }
        largeView = (LargeView) findViewById(R.id.large_view);
        largeView.setListener(this);
        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        View vPersonHead = findViewById(R.id.person_head);
        headImage = (ImageView) findViewById(R.id.iv_person_head);
        headImage.setOnClickListener(this);
        // Editable rows only get click listeners for the signed-in user; the avatar image is
        // always clickable so others can still open the large view.
        if (isSelf) {
            vPersonHead.setOnClickListener(this);
        }
        View vPersonName = findViewById(R.id.person_name);
        if (isSelf) {
            vPersonName.setOnClickListener(this);
        }
        View vPersonGender = findViewById(R.id.person_gender);
        if (isSelf) {
            vPersonGender.setOnClickListener(this);
        }
        int leftPadding = getResources().getDimensionPixelSize(R.dimen.person_info_left_padding);
        int rightPadding = getResources().getDimensionPixelSize(R.dimen.person_info_rihgt_padding);
        vPersonGender.setPadding(leftPadding, 0, rightPadding, 0);
        View vPersonBirth = findViewById(R.id.person_birth);
        if (isSelf) {
            vPersonBirth.setOnClickListener(this);
        }
        View vPersonLoc = findViewById(R.id.person_loc);
        if (isSelf) {
            vPersonLoc.setOnClickListener(this);
        }
        View vPersonSign = findViewById(R.id.person_sign);
        if (isSelf) {
            vPersonSign.setOnClickListener(this);
        }
        nameText = (TextView) findViewById(R.id.iv_person_name);
        genderText = (TextView) findViewById(R.id.iv_person_gender);
        birthText = (TextView) findViewById(R.id.iv_person_birth);
        locText = (TextView) findViewById(R.id.iv_person_loc);
        signText = (TextView) findViewById(R.id.iv_person_sign);
        headArrow = (ImageView) findViewById(R.id.iv_person_head_arrow);
        nameArrow = (ImageView) findViewById(R.id.iv_person_name_arrow);
        genderArrow = (ImageView) findViewById(R.id.iv_person_gender_arrow);
        birthArrow = (ImageView) findViewById(R.id.iv_person_birth_arrow);
        locArrow = (ImageView) findViewById(R.id.iv_person_loc_arrow);
        signArrow = (ImageView) findViewById(R.id.iv_person_sign_arrow);
        headTitle = (TextView) findViewById(R.id.tv_person_head_title);
        nameTitle = (TextView) findViewById(R.id.tv_person_name_title);
        genderTitle = (TextView) findViewById(R.id.tv_person_gender_title);
        birthTitle = (TextView) findViewById(R.id.tv_person_birth_title);
        locTitle = (TextView) findViewById(R.id.tv_person_loc_title);
        signTitle = (TextView) findViewById(R.id.tv_person_sign_title);
        uploadPrompt = findViewById(R.id.upload_prompt);
        TextView promptInfo = (TextView)findViewById(R.id.tv_favorite_state);
        promptInfo.setText(R.string.str_person_info_uploading);
        // Other users' rows get hidden arrows and the disabled title colour to show they are
        // read-only.
        if (!isSelf) {
            setArrowsVisible(false);
            setTextColorsEnabled(false);
        }
        // Cached data is shown at once and the spinner hidden; without it the spinner stays until
        // the profile reply arrives.
        if (userData != null) {
            bindUserData(userData);
            if (userData.getUID() != null) {
                loadAvatar2(userData.getAvatar(), userData.getUID(), false);
            }
            showProgress(false);
        } else {
            showProgress(true);
        }
        // Always requested, even when cached data was bound, so the rows are refreshed with server
        // data.
        BTEngine.singleton().getUserMgr().getProfile(personUid);

        showAnimation =
                AnimationUtils.loadAnimation(this, R.anim.avatar_animation_right_in);
        hideAnimation =
                AnimationUtils.loadAnimation(this, R.anim.avatar_animation_right_out);
        // Stopping the viewer waits for the slide-out to end so the image stays visible while it
        // animates away.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (largeView != null) {
                    largeView.stop();
                }
            }
        });
	}

	/**
	 * Changes visibility only when it differs from the requested state; INVISIBLE counts as
	 * hidden, and hiding always ends in GONE.
	 */
	private void showProgress(boolean enabled) {
        if (progressView != null) {
            if (enabled) {
                if (progressView.getVisibility() == View.GONE ||
                        progressView.getVisibility() == View.INVISIBLE) {
                    progressView.setVisibility(View.VISIBLE);
                }
			}else{
                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
	}

    private void showDownloadProgress(boolean enabled) {
        if (downloadProgress != null) {
            if (enabled) {
                if (downloadProgress.getVisibility() == View.GONE ||
                        downloadProgress.getVisibility() == View.INVISIBLE) {
                    downloadProgress.setVisibility(View.VISIBLE);
                }
            }else{
                if (downloadProgress.getVisibility() == View.VISIBLE) {
                    downloadProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills every row from data, showing the "not set" tip for empty values. Gender codes are "f",
     * "m" and "n"; any other non-empty code is shown as is.
     */
    private void bindUserData(UserData data) {
        if (data != null) {
            String str = data.getScreenName();
            String tip = getResources().getString(R.string.str_account_info_nick_null);
            if (TextUtils.isEmpty(str)) {
                str = tip;
            }
            nameText.setText(str);
            str = data.getGender();
            if (TextUtils.isEmpty(str)) {
                str = tip;
            } else if ("f".equals(str)) {
                str = getResources().getString(R.string.str_woman);
            } else if ("m".equals(str)) {
                str = getResources().getString(R.string.str_man);
            } else if ("n".equals(str)) {
                str = tip;
            }
            genderText.setText(str);
            // The pattern comes from the data_format_3 string resource, the same one the birthday
            // dialog uses for edited dates.
            if (data.getBirthday() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.data_format_3));
                str = sdf.format(data.getBirthday());
            } else {
                str = tip;
            }
            birthText.setText(str);
            // The free-text location wins; only when it is empty are the numeric province and city
            // ids turned into names.
            if (TextUtils.isEmpty(data.getLocation())) {
                int provinceId = -1;
                int cityId = -1;
                if (!TextUtils.isEmpty(data.getProvince())) {
                    provinceId = Integer.valueOf(data.getProvince());
                }
                if (!TextUtils.isEmpty(data.getCity())) {
                    cityId = Integer.valueOf(data.getCity());
                }
                // Unset ids stay -1, so the tip is used only when neither id is present.
                if (provinceId < 0 && cityId < 0) {
                    str = tip;
                } else {
                    // provinces.xml is read on each call and the province and city names are
                    // joined with one space, for example province P and city C give "P C", the
                    // format saveProfile splits again.
                    InputStream inputStream = null;
                    try {
                        inputStream = getResources().getAssets().open("provinces.xml");
                        String[] strings = ProvinceUtils.getProvinceStringById(inputStream, provinceId, cityId);
                        if (strings != null) {
                            if (!TextUtils.isEmpty(strings[0])) {
                                str = strings[0];
                            }
                            if (!TextUtils.isEmpty(strings[1])) {
                                if (!TextUtils.isEmpty(str)) {
                                    str += " ";
                                    str += strings[1];
                                } else {
                                    str = strings[1];
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } else {
                str = data.getLocation();
            }
            locText.setText(str);
            str = data.getDes();
            if (TextUtils.isEmpty(str)) {
                str = tip;
            }
            signText.setText(str);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the row layout unchanged when arrows are hidden.
     */
    private void setArrowsVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.INVISIBLE;
        if (vis >= 0) {
            if (headArrow != null) headArrow.setVisibility(vis);
            if (nameArrow != null) nameArrow.setVisibility(vis);
            if (genderArrow != null) genderArrow.setVisibility(vis);
            if (birthArrow != null) birthArrow.setVisibility(vis);
            if (locArrow != null) locArrow.setVisibility(vis);
            if (signArrow != null) signArrow.setVisibility(vis);
        }
    }

    /**
     * Only the row titles change colour; the value texts keep their own.
     */
    private void setTextColorsEnabled(boolean enabled) {
        int enableColor;
        if (enabled) {
            enableColor = getResources().getColor(R.color.textcolor_person_info_enable);
        } else {
            enableColor = getResources().getColor(R.color.textcolor_person_info_unenable);
        }
        if (headTitle != null) headTitle.setTextColor(enableColor);
        if (nameTitle != null) nameTitle.setTextColor(enableColor);
        if (genderTitle != null) genderTitle.setTextColor(enableColor);
        if (birthTitle != null) birthTitle.setTextColor(enableColor);
        if (locTitle != null) locTitle.setTextColor(enableColor);
        if (signTitle != null) signTitle.setTextColor(enableColor);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onRegisterMessageReceiver() {
        // Handler for the getProfile call made in onCreate; it enables the overlay even on failure
        // because userData may already be set from the cache.
        registerMessageReceiver("/user/profile/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                showProgress(false);
                if (largeAvatarLayout != null) {
                    largeAvatarLayout.setEnabled(true);
                }
                // The reply is only a status; the new profile is reread from UserMgr on the UI
                // thread, and a null result leaves the current rows as they are.
                if (BaseActivity.isMessageOK(msg)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserData user;
                            if (personUid == BTEngine.singleton().getUserMgr().getUID()) {
                                user = BTEngine.singleton().getUserMgr().getMyUserData();
                            } else {
                                user = BTEngine.singleton().getUserMgr().getUserDataByUID(personUid);
                            }
                            if (user != null) {
                                userData = user;
                                bindUserData(user);
                                // The small avatar is reloaded because the server avatar may
                                // differ from the cached one.
                                loadAvatar2(userData.getAvatar(), personUid, false);
                            }
                        }
                    });
                } else {
                    // msg.arg1 carries the error code shown to the user.
                    CommonUI.showError(PersonInfo.this, msg.arg1);
                }
            }
        });
	}

    /**
     * Runs for both the title bar back button and the back key; edits are only sent here, so any
     * other way of leaving the screen drops them.
     */
    private void saveAndFinish() {
        boolean profileChanged = hasProfileChanges(userData, uploadedAvatar,
                editedName, editedGender, editedBirthday, editedLocation, editedSign);
        if (profileChanged) {
            saveProfile();
            if (fromForumUser) {
                setResult(RESULT_OK);
            }
        }
        // RESULT_OK also follows an upload whose FileData JSON equals the stored avatar, since
        // avatarUploaded is set on any successful upload.
        if (avatarUploaded || profileChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first closes the large avatar overlay; only a second back saves and finishes.
        // Returning false lets the key reach the default handling too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (largeAvatarLayout != null && largeAvatarLayout.getVisibility() == View.VISIBLE) {
                hideLargeAvatar();
            } else {
                saveAndFinish();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Frees the viewer's images once the activity is gone.
        super.onDestroy();
        if (largeView != null) {
            largeView.recycle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
    public void startScroll() {
    }

	@Override
	public void onClick(View v) {
		// person_head, name, gender, birth, location and sign only have listeners when isSelf, so
		// these cases are reached only for the signed-in user.
		switch (v.getId()) {
            case R.id.person_head:
                showAvavarSelectionDlg();
                break;
            // An existing avatar opens the large view for anyone; without one, only the owner is
            // sent to the avatar picker.
            case R.id.iv_person_head:
                if (userData != null && !TextUtils.isEmpty(userData.getAvatar())) {
                    showLargeAvatar();
                } else if (isSelf) {
                    showAvavarSelectionDlg();
                }
                break;
            case R.id.person_name:
                // A pending edit is preferred over the stored value so reopening the editor shows
                // what the user last typed.
                String name = null;
                if (!TextUtils.isEmpty(editedName)) {
                    name = editedName;
                } else {
                    if (userData != null) {
                        name = userData.getScreenName();
                    }
                }
                Intent intent = new Intent(PersonInfo.this, PersonInfoInput.class);
                intent.putExtra("edit_person_info_type", EDIT_NAME);
                intent.putExtra("last_edit_person_info", name);
                startActivityForResult(intent, CommonUI.REQUEST_CODE_PERSON_INFO_INPUT);
                break;
            case R.id.person_gender:
                String gender = null;
                if (!TextUtils.isEmpty(editedGender)) {
                    gender = editedGender;
                } else {
                    gender = userData.getGender();
                }
                showGenderDialog(gender);
                break;
            // editedBirthday of 0 means no edit, so the stored birthday is used; 0 is passed when
            // neither exists and the dialog opens on today.
            case R.id.person_birth:
                long birtday = 0;
                if (editedBirthday > 0) {
                    birtday = editedBirthday;
                } else {
                    if (userData.getBirthday() != null) {
                        birtday = userData.getBirthday().getTime();
                    }
                }
                showBirthdayDialog(birtday);
                break;
            case R.id.person_loc:
                // The chosen "province city" string comes back in onActivityResult as the
                // "select_location" extra.
                startActivityForResult(new Intent(PersonInfo.this, ChooseProvince.class), CommonUI.REQUEST_CODE_CHOOSE_PROVINCE);
                break;
            case R.id.person_sign:
                String sign = null;
                // Null rather than empty is checked so an empty signature the user saved is shown
                // again instead of the stored one.
                if (editedSign != null) {
                    sign = editedSign;
                } else {
                    sign = userData.getDes();
                }
                intent = new Intent(PersonInfo.this, PersonInfoInput.class);
                intent.putExtra("edit_person_info_type", EDIT_SIGN);
                intent.putExtra("last_edit_person_info", sign);
                startActivityForResult(intent, CommonUI.REQUEST_CODE_PERSON_INFO_INPUT);
                break;
            // Tapping the dimmed overlay around the large image closes it.
            case R.id.fl_avatar_large:
                hideLargeAvatar();
                break;
        }
	}

    /**
     * Index 0 is man and 1 is woman; any code other than "m" or "f" passes -1 to the dialog.
     */
    private void showGenderDialog(String gender) {
        int index = -1;
        String manStr = getResources().getString(R.string.str_man);
        String womanStr = getResources().getString(R.string.str_woman);
        String str[] = {manStr, womanStr};
        if (!TextUtils.isEmpty(gender)) {
            if (gender.equals("m")) {
                index = 0;
            } else if (gender.equals("f")) {
                index = 1;
            }
        }
        BTDialog.showSingleChoiceDialog(this, R.string.str_person_info_gender, str, index, true, new BTDialog.OnDlgListItemClickListener() {
            @Override
            public void onListItemClick(int position) {
                // The chosen label is mapped back to its code by comparing it with the two
                // resource strings; the row text changes now but nothing is saved until back.
                if (position >= 0 && position < str.length) {
                    String selectedString = str[position];
                    if (manStr.equals(selectedString)) {
                        editedGender = "m";
                    } else if (womanStr.equals(selectedString)) {
                        editedGender = "f";
                    }
                    if (genderText != null) {
                        genderText.setText(selectedString);
                    }
                }
            }
        });
    }

    /**
     * The picker opens on the given millis, or today when time is 0 or less.
     */
    private void showBirthdayDialog(long time) {
        final Calendar c = Calendar.getInstance();
        if (time > 0) {
            c.setTime(new Date(time));
        } else {
            c.setTime(new Date());
        }
        BTDialog.showDatePickerDialog(this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                0,
                new BTDialog.OnDlgDatePickerListener() {
                    @Override
                    public void onDateSeted(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, monthOfYear, dayOfMonth);
                        Date date = c.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.data_format_3));
                        String str = sdf.format(date);
                        editedBirthday = date.getTime();
                        if (birthText != null) {
                            birthText.setText(str);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled editors leave all pending edits unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CommonUI.REQUEST_CODE_PERSON_INFO_INPUT:
                if (data != null) {
                    int type = data.getIntExtra("edit_person_info_type", -1);
                    String content = data.getStringExtra("last_edit_person_info");
                    // The type echoed back by PersonInfoInput decides which field the text belongs
                    // to; an unknown type is ignored.
                    if (type == EDIT_NAME) {
                        editedName = content;
                        if (nameText != null) {
                            nameText.setText(editedName);
                        }
                    } else if (type == EDIT_SIGN){
                        editedSign = content;
                        if (signText != null) {
                            signText.setText(editedSign);
                        }
                    }
                }
                break;
            case CommonUI.REQUEST_CODE_CHOOSE_PROVINCE:
                if (data != null) {
                    // editedLocation is stored even when empty, but then the row text is left as
                    // is and hasProfileChanges and saveProfile ignore it.
                    editedLocation = data.getStringExtra("select_location");
                    if (!TextUtils.isEmpty(editedLocation)) {
                        if (locText != null) {
                            locText.setText(editedLocation);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called once the base activity has produced mAvatarFile; the upload starts first and the
     * prompt is shown while it runs.
     */
    @Override
    protected void takeAvatarDone() {
        UserMgr.FileUploadListener listener = new UserMgr.FileUploadListener() {
            @Override
            public void onFileUpload(final int code, int progress, final FileData fileData) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setUploadPromptVisible(false);
                        if (ErrorCode.isOK(code)) {
                            if (fileData != null) {
                                // The uploaded avatar is only kept as JSON and shown locally; it
                                // reaches the server in saveProfile when the screen is closed.
                                avatarUploaded = true;
                                uploadedAvatar = GsonUtil.createGson().toJson(fileData);
                                loadAvatar2(uploadedAvatar, userData.getUID(), false);
                            } else {
                                if (!paused) CommonUI.showTipInfo(PersonInfo.this, R.string.str_person_info_uploading_falied);
                            }
                        } else {
                            if (!paused) CommonUI.showTipInfo(PersonInfo.this, R.string.str_person_info_uploading_falied);
                        }
                    }
                });
            }
        };
        BTEngine.singleton().getUserMgr().uploadHead(mAvatarFile, listener);
        setUploadPromptVisible(true);
    }

    /**
     * Fades the "uploading" prompt in or out, doing nothing when it is already in the requested
     * state; hiding uses INVISIBLE.
     */
    private void setUploadPromptVisible(boolean visible) {
        if (uploadPrompt != null) {
            if (visible) {
                if (uploadPrompt.getVisibility() == View.INVISIBLE ||
                        uploadPrompt.getVisibility() == View.GONE) {
                    uploadPrompt.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(PersonInfo.this, android.R.anim.fade_in);
                    uploadPrompt.startAnimation(anim);
                }
            } else {
                if (uploadPrompt.getVisibility() == View.VISIBLE) {
                    uploadPrompt.setVisibility(View.INVISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(PersonInfo.this, android.R.anim.fade_out);
                    uploadPrompt.startAnimation(anim);
                }
            }
        }
    }

    /**
     * src is either an http URL or FileData JSON; big chooses the overlay viewer over the head
     * image. A local file is shown at once, otherwise an ImageLoader request is started and
     * loadState set to 1. An empty src goes straight to the default head image.
     */
    private void loadAvatar2(String src, long uid, boolean big) {
        if (!TextUtils.isEmpty(src)) {
            String url = null;
            String filePath = null;
            String fileName2 = null;
            int fileSize = 0;
            long fid = 0;
            int size = getResources().getDimensionPixelSize(R.dimen.settings_person_head_width);
            // Cached avatars live under the SNS file directory, which is created when missing.
            File root = new File(Config.getSnsFilePath());
            if (!root.exists()) {
                root.mkdirs();
            }
            Gson gson = null;
            // For a URL the cache name is the MD5 of uid followed by src, for example uid 42 and
            // URL U give md5("42" + U) + ".jpg"; if MD5 is unavailable the name falls back to uid
            // + ".jpg".
            if (src.contains("http")) {
                String avatarName = null;
                try {
                    MD5Digest digest = new MD5Digest();
                    final String md5checksum = digest.md5crypt(uid + src);
                    avatarName = md5checksum;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                url = src;
                if (TextUtils.isEmpty(avatarName)) {
                    filePath = Config.getSnsFilePath() + File.separator + uid + ".jpg";
                } else {
                    filePath = Config.getSnsFilePath() + File.separator + avatarName + ".jpg";
                }
            } else {
                gson = GsonUtil.createGson();
                FileData fileData = null;
                try {
                    // Unparsable JSON leaves fileData null and the method returns without changing
                    // the image or loadState.
                    fileData = gson.fromJson(src, FileData.class);
                } catch (Exception e) {
                }
                if (fileData == null) {
                    return;
                }
                if (fileData.getFid() != null) {
                    fid = fileData.getFid();
                }
                // Returns {url, local path, size tag, …}; when the tag is "larger", index 4 is a
                // second file name and index 5 its size as a decimal string, both passed on to the
                // loader. Big asks for 640 by 640, small passes 0 by 0.
                String[] strings = null;
                if (big) {
                    strings = ImageUrlUtil.getFitinImageUrl(fileData, 640, 640, true);
                } else {
                    strings = ImageUrlUtil.getFitinImageUrl(fileData, 0, 0, true);
                }
                if (strings != null) {
                    url = strings[0];
                    filePath = strings[1];
                    if (strings[2] != null && "larger".equals(strings[2])) {
                        fileName2 = strings[4];
                        fileSize = Integer.parseInt(strings[5]);
                    }
                }
            }
            if (!TextUtils.isEmpty(filePath)) {
                // Only the small path is remembered, so showLargeAvatar always has the head image
                // file to show before the big one arrives.
                if (!big) {
                    avatarFilePath = filePath;
                }
                File file = new File(filePath);
                if (file != null && file.exists()) {
                    showDownloadProgress(false);
                    // A cached file makes any pending download obsolete, so it is cancelled;
                    // loadState is left at 1.
                    if (loadState == 1) {
                        BTEngine.singleton().getImageLoader().loadCancel(loadRequest);
                        loadRequest = null;
                    }
                    try {
                        if (big) {
                            showLargeImage(filePath);
                        } else {
                            if (headImage != null) {
                                // Decodes to fit the head width in both dimensions; a null result
                                // falls back to the default picture for the stored gender, the
                                // male one when gender is unknown.
                                Bitmap bmp = Utils.loadFitOutBitmap(filePath, size, size, true);
                                if (bmp != null) {
                                    headImage.setImageBitmap(bmp);
                                } else {
                                    if (userData != null) {
                                        String gender = userData.getGender();
                                        if (!TextUtils.isEmpty(gender)) {
                                            if ("m".equals(gender)) {
                                                headImage.setImageResource(R.drawable.ic_relative_default_m);
                                            } else {
                                                headImage.setImageResource(R.drawable.ic_relative_default_f);
                                            }
                                        } else {
                                            headImage.setImageResource(R.drawable.ic_relative_default_m);
                                        }
                                    } else {
                                        headImage.setImageResource(R.drawable.ic_relative_default_m);
                                    }
                                }
                            }
                        }
                    } catch (OutOfMemoryException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!TextUtils.isEmpty(filePath)) {
                        final boolean isBig = big;
                        if (big) {
                            showDownloadProgress(true);
                        }
                        // The loader result is posted to the UI thread and handed to
                        // onAvatarLoaded with the big flag captured here.
                        ImageLoader.OnLoadedListener listener = new ImageLoader.OnLoadedListener() {
                            @Override
                            public void onLoad(Object fileObject, final String fileName, final int result, final Bitmap bitmap) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        onAvatarLoaded(result, fileName, bitmap, isBig);
                                    }
                                });
                            }
                            @Override
                            public void onProgress(String url, int progress, int total) {
                            }
                        };
                        loadRequest = listener;
                        BTEngine.singleton().getImageLoader().getBitmapFitOut(filePath, url,
                                fileName2, fileSize, fid, listener, loadRequest);
                        // Set after the request starts; onAvatarLoaded only acts while it is still
                        // 1.
                        loadState = 1;
                    }
                }
            }
        } else {
            // Forces the guard open so onAvatarLoaded shows the default picture and sets state 3.
            loadState = 1;
            onAvatarLoaded(0, null, null, false);
        }
    }

    /**
     * Results are dropped unless a load is pending (state 1), so a late callback after another
     * result has settled the state cannot overwrite the image. Big loads use the downloaded file
     * name, small loads the bitmap; failures end in state 3.
     */
    private void onAvatarLoaded(int result, String fileName, Bitmap bmp, boolean big) {
        if (loadState == 1) {
            loadRequest = null;
            if (big) {
                if (!TextUtils.isEmpty(fileName)) {
                    showLargeImage(fileName);
                    loadState = 2;
                } else {
                    loadState = 3;
                }
                showDownloadProgress(false);
            } else {
                if (bmp != null) {
                    if (headImage != null) {
                        headImage.setImageBitmap(bmp);
                    }
                    loadState = 2;
                } else {
                    // Default picture by stored gender: "m" or empty gives the male image, any
                    // other non-empty code the female one.
                    if (headImage != null) {
                        if (userData != null) {
                            String gender = userData.getGender();
                            if (!TextUtils.isEmpty(gender)) {
                                if ("m".equals(gender)) {
                                    headImage.setImageResource(R.drawable.ic_relative_default_m);
                                } else {
                                    headImage.setImageResource(R.drawable.ic_relative_default_f);
                                }
                            } else {
                                headImage.setImageResource(R.drawable.ic_relative_default_m);
                            }
                        } else {
                            headImage.setImageResource(R.drawable.ic_relative_default_m);
                        }
                    }
                    loadState = 3;
                }
            }
        }
    }

    /**
     * Returns true at the first pending edit that differs from data, checked in order avatar,
     * name, gender, birthday, location, signature; null data always gives false. Empty strings and
     * a zero birthday count as no edit, but an empty signature counts, for example editedSign2 ""
     * against a stored "hello" returns true.
     */
    private boolean hasProfileChanges(UserData data,
                                                String uploadedAvatar3,
                                               String editedName2,
                                               String editedGender2,
                                               long editedBirthday2,
                                               String editedLocation2,
                                               String editedSign2) {
        boolean ret = false;
        if (data != null) {
            if (!TextUtils.isEmpty(uploadedAvatar3)) {
                if (!uploadedAvatar3.equals(data.getAvatar())) {
                    ret = true;
                }
            }
            if (!ret) {
                if (!TextUtils.isEmpty(editedName2)) {
                    if (!editedName2.equals(data.getScreenName())) {
                        ret = true;
                    }
                }
            }
            if (!ret) {
                if (!TextUtils.isEmpty(editedGender2)) {
                    if (!editedGender2.equals(data.getGender())) {
                        ret = true;
                    }
                }
            }
            if (!ret) {
                // With no stored birthday any positive edit is a change; otherwise the millis must
                // differ.
                if (data.getBirthday() != null) {
                    if (editedBirthday2 > 0) {
                        if (editedBirthday2 != data.getBirthday().getTime()) {
                            ret = true;
                        }
                    }
                } else {
                    if (editedBirthday2 > 0) {
                        ret = true;
                    }
                }
            }
            if (!ret) {
                if (!TextUtils.isEmpty(editedLocation2)) {
                    if (!editedLocation2.equals(data.getLocation())) {
                        ret = true;
                    }
                }
            }
            if (!ret) {
                if (editedSign2 != null) {
                    if (!editedSign2.equals(data.getDes())) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    private void saveProfile() {
        // Assigning userData means the setters below change the object this activity holds; the
        // freshly built UserData is not used.
        UserData mUserData = new UserData();
        mUserData = userData;
        if (!TextUtils.isEmpty(uploadedAvatar)) {
            mUserData.setAvatar(uploadedAvatar);
        }
        if (!TextUtils.isEmpty(editedGender)) {
            mUserData.setGender(editedGender);
        }
        if (!TextUtils.isEmpty(editedName)) {
            mUserData.setScreenName(editedName);
        }
        if (!TextUtils.isEmpty(editedLocation)) {
            // The location is split on spaces into province and city names and mapped back to ids
            // through provinces.xml, the reverse of bindUserData; for example "P C" gives province
            // P and city C. When lookup fails the ids stay as they were but the text is still
            // saved.
            String[] strings = editedLocation.split(" ");
            if (strings != null) {
                InputStream inputStream = null;
                try {
                    String strProvince = strings.length > 0 ? strings[0] : "";
                    String strCity = strings.length > 1 ? strings[1] : "";
                    inputStream = getResources().getAssets().open("provinces.xml");
                    int[] proviceIds = ProvinceUtils.getProvinceIdByString(inputStream, strProvince, strCity);
                    if (proviceIds != null) {
                        mUserData.setProvince(String.valueOf(proviceIds[0]));
                        mUserData.setCity(String.valueOf(proviceIds[1]));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            mUserData.setLocation(editedLocation);
        }
        if (editedSign != null) {
            mUserData.setDes(editedSign);
        }
        if (editedBirthday > 0) {
            mUserData.setBirthday(new Date(editedBirthday));
        }
        // The edited data is kept as temporary user data in Config before the update request is
        // sent.
        BTEngine.singleton().getConfig().setTempUserData(mUserData);
        BTEngine.singleton().getUserMgr().updateProFile(mUserData, true, false);
    }

    /**
     * The overlay opens with the small cached avatar, then the big version is loaded; a pending
     * upload wins over the stored avatar, and uid 0 is used when it is unknown.
     */
    private void showLargeAvatar() {
        if (largeAvatarLayout != null) {
            showLargeImage(avatarFilePath);
            largeAvatarLayout.setVisibility(View.VISIBLE);
            largeAvatarLayout.startAnimation(showAnimation);
            String src = "";
            if (!TextUtils.isEmpty(uploadedAvatar)) {
                src = uploadedAvatar;
            } else if (userData != null) {
                src = userData.getAvatar();
            }
            // An empty src loads the default head image instead of a big picture, since
            // loadAvatar2 ignores big in that case.
            loadAvatar2(src, (userData != null && userData.getUID() != null) ? userData.getUID() : 0, true);
        }
    }

    /**
     * The viewer is given a one-item list and restarted; an empty path leaves the current image
     * shown.
     */
    private void showLargeImage(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            if (largeView != null) {
                List<String> photos = new ArrayList<String>();
                photos.add(filePath);
                largeView.setLocalFiles(photos);
                largeView.start();
            }
        }
    }

    /**
     * The layout is set GONE before the slide-out starts; the animation end listener then stops
     * the viewer.
     */
    private void hideLargeAvatar() {
        if (largeAvatarLayout != null) {
            largeAvatarLayout.setVisibility(View.GONE);
            largeAvatarLayout.startAnimation(hideAnimation);
        }
    }

    @Override
    public void onProgress(String fileName, int current, int progress) {
    }

    @Override
    public void onLoad(String fileName) {
    }

    @Override
    public void onPhotoChanged(int page) {
    }

    /**
     * A tap anywhere in the viewer, on the photo or not, closes the overlay.
     */
    @Override
    public void onClick(int page, boolean onPhoto) {
        hideLargeAvatar();
    }

    @Override
    public void onLayoutComplete(boolean finish) {
    }
}
