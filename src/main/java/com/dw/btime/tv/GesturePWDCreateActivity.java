/*
 * Creates a gesture password from two draws on a LockPatternView. The first accepted draw is kept
 * in firstPattern as a string and marked on the row of small tip images, and the view is cleared
 * for a second draw. A matching second draw stores the password, turns the lock on, sets the
 * unlock flags and finishes with RESULT_OK. firstPattern is the only state carried between the two
 * draws. It stays set after a mismatch, so every later draw is compared with it.
 */
package com.dw.btime.tv;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dw.btime.util.GesturePWDUtils;
import com.dw.btime.view.LockPatternView;

import java.util.List;

public class GesturePWDCreateActivity extends BaseActivity {
    private LockPatternView lockPatternView;
    /**
     * Nine tip images, one per grid cell in row-major order, filled in by highlightTipForCells.
     */
    private ImageView lockTipView0;
    private ImageView lockTipView1;
    private ImageView lockTipView2;
    private ImageView lockTipView3;
    private ImageView lockTipView4;
    private ImageView lockTipView5;
    private ImageView lockTipView6;
    private ImageView lockTipView7;
    private ImageView lockTipView8;
    private TextView tipText;

    /**
     * String form of the first accepted pattern, empty until then. Whether it is empty decides if
     * a draw is a first draw or a confirmation.
     */
    private String firstPattern;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gesture_pwd_create);

        //set title
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_lock_pwd_title);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });

        lockTipView0 = (ImageView) findViewById(R.id.iv_lock_tip_0);
        lockTipView1 = (ImageView) findViewById(R.id.iv_lock_tip_1);
        lockTipView2 = (ImageView) findViewById(R.id.iv_lock_tip_2);
        lockTipView3 = (ImageView) findViewById(R.id.iv_lock_tip_3);
        lockTipView4 = (ImageView) findViewById(R.id.iv_lock_tip_4);
        lockTipView5 = (ImageView) findViewById(R.id.iv_lock_tip_5);
        lockTipView6 = (ImageView) findViewById(R.id.iv_lock_tip_6);
        lockTipView7 = (ImageView) findViewById(R.id.iv_lock_tip_7);
        lockTipView8 = (ImageView) findViewById(R.id.iv_lock_tip_8);
        tipText = (TextView) findViewById(R.id.tv_tip);

        lockPatternView = (LockPatternView) findViewById(R.id.lock_view);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // A null pattern only resets the view.
                if (pattern == null) {
                    lockPatternView.clearPattern();
                } else {
                    // Only the first draw has a length rule: it needs at least 3 cells, so a
                    // 2-cell draw is cleared with a tip. A confirmation of any length goes
                    // straight to the string comparison.
                    if (TextUtils.isEmpty(firstPattern) && pattern.size() <= 2) {
                        lockPatternView.clearPattern();
                        CommonUI.showTipInfo(GesturePWDCreateActivity.this, R.string.str_lock_pwd_too_short);
                    } else {
                        // Patterns are compared by their GesturePWDUtils string form, not cell by
                        // cell.
                        String stringPattern = GesturePWDUtils.patternToString(pattern);
                        if (!TextUtils.isEmpty(stringPattern)) {
                            if (TextUtils.isEmpty(firstPattern)) {
                                firstPattern = stringPattern;
                                highlightTipForCells(pattern);
                                tipText.setText(R.string.str_lock_pwd_unlock_tip);
                                lockPatternView.clearPattern();
                            } else {
                                // Equal strings mean the same pattern was drawn twice. The stored
                                // password, the open flag, the unlock-show flag and unlock state 1
                                // are all set before the result is returned.
                                if (firstPattern.equals(stringPattern)) {
                                    GesturePWDUtils.setGesturePWD(stringPattern);
                                    GesturePWDUtils.setGesturePWDOpen(true);
                                    GesturePWDUtils.setGesturePWDUnlockShow(true);
                                    GesturePWDUtils.setGesturePWDUnlockState(1);

                                    CommonUI.showTipInfo(GesturePWDCreateActivity.this, R.string.str_lock_pwd_succeed);
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    // On a mismatch only the view is cleared. firstPattern and the
                                    // highlighted tips are kept, so the user redraws the
                                    // confirmation instead of starting over.
                                    lockPatternView.clearPattern();
                                    CommonUI.showTipInfo(GesturePWDCreateActivity.this, R.string.str_lock_pwd_inconformity);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }
        });
    }

    /**
     * Marks the tip image for each cell in the pattern. A cell's index is row * 3 + column; for
     * example, row 1, column 2 gives 5 and lights lockTipView5. Null cells and indexes outside 0
     * to 8 are skipped, and images are only set here, never reset.
     */
    private void highlightTipForCells(List<LockPatternView.Cell> pattern) {
        if (pattern != null) {
            for (int i = 0; i < pattern.size(); i++) {
                LockPatternView.Cell cell = pattern.get(i);
                if (cell == null) continue;

                int value = cell.getRow() * 3 + cell.getColumn();
                if (value == 0) {
                    if (lockTipView0 != null) lockTipView0.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 1) {
                    if (lockTipView1 != null) lockTipView1.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 2) {
                    if (lockTipView2 != null) lockTipView2.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 3) {
                    if (lockTipView3 != null) lockTipView3.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 4) {
                    if (lockTipView4 != null) lockTipView4.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 5) {
                    if (lockTipView5 != null) lockTipView5.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 6) {
                    if (lockTipView6 != null) lockTipView6.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 7) {
                    if (lockTipView7 != null) lockTipView7.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                } else if (value == 8) {
                    if (lockTipView8 != null) lockTipView8.setImageResource(R.drawable.ic_lock_pwd_top_tip_2);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
