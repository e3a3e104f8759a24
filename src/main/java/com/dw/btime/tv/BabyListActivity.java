/*
 * Shows the user's babies inside a MainTabActivity parent, keeps the list current through BabyMgr
 * refreshes, and reacts to engine replies registered by path in onRegisterMessageReceiver. Every
 * refresh ends in the "/baby/list/get" handler, which redraws the list, toggles the host's bottom
 * bar and closes the flows that were waiting on it. Joining by invite ids runs in a fixed order:
 * addCurUser sends the ids from Config, the add-current-user reply goes to handleAddBabyResult,
 * which records the outcome and refreshes, and the next successful list reply shows the result
 * dialog. Merging two repeated babies relies on sortBabyList to locate the pair, then on start and
 * check replies that end in a refresh. On each resume a pending refresh runs and a stored update
 * notice may be shown.
 */
package com.dw.btime.tv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BabyMegerRes;
import com.bravero.webser.baby.api.BindRelativeRes;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.UpdateVersionItem;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;
import com.dw.btime.base_library.view.RefreshableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosted as a child of MainTabActivity; host calls go through getMainTab(), which is null without
 * a parent, so most of them are guarded.
 */
public class BabyListActivity extends BabyListBaseActivity implements RefreshableView.RefreshListener {

	private TitleBar titleBar;

	/**
	 * Indeterminate, cancelable progress dialog shown while an invite-based join is in flight;
	 * created once by initAddBabyDialog and reused.
	 */
	private ProgressDialog addBabyDialog;

	/**
	 * Set when a baby is created or updated while paused; onResume then runs the deferred refresh
	 * and clears it.
	 */
	private boolean refreshPending = false;
	/**
	 * Baby returned by a successful join, shown in the result dialog and cleared when its OK
	 * button is pressed.
	 */
	private BabyData pendingBaby = null;
	/**
	 * Id of the joined baby, kept so the result dialog's OK button can open it; reset to 0 after
	 * that click.
	 */
	private long addedBabyId = 0;
	/**
	 * True while a join started from a link is being handled; it gates the join handling in the
	 * list-get and add-current-user handlers.
	 */
	private boolean fromUrl;
	/**
	 * Set when the join reply carries code 7001, which this screen reports with the
	 * already-existed message.
	 */
	private boolean babyAlreadyExists = false;
	/**
	 * Arms showAddBabyResult so the result dialog appears once, on the first successful list reply
	 * after a join reply.
	 */
	private boolean addBabyPending = false;
	/**
	 * Set when a merge check reports completion, so the following list reply hides the host's wait
	 * dialog.
	 */
	private boolean mergeCheckPending = false;

	/**
	 * Invite ids sent by the current join; cleared when the matching reply arrives, so a repeated
	 * or foreign reply is ignored.
	 */
	private String invisibleIds = "";

	/**
	 * Ids of the two babies to merge as found by the last sortBabyList call; 0 means that baby was
	 * not in the list.
	 */
	private long mergeBabyIdFirst = 0;
	private long mergeBabyIdSecond = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity-count handlers check mDestroy, so it is reset here before any message can
		// arrive.
		mDestroy = false;
		if(getMainTab() != null){
			fromUrl = getMainTab().isFromURL();
		}
		final BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
		final BTEngine engine = BTEngine.singleton();
		setContentView(R.layout.babylist);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		showTitleRes(R.string.str_title_bar_title_qbb6);
		titleBar.setOnClickTitleListener(new TitleBar.OnClickTitleListener() {

			@Override
			public void onClickTitle(View v) {
				if (mListView != null) {
					mListView.setSelection(0);
				}
			}

		});

		initAddBabyDialog();

		mUpdateBar = (RefreshableView) findViewById(R.id.update_bar);
		mUpdateBar.setRefreshListener(this);

		mProgress = findViewById(R.id.progress);

		// swallow touches while the progress overlay is shown
		mProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		mTextEmpty = findViewById(R.id.text_empty);
		TextView tvEmpty = (TextView) mTextEmpty.findViewById(R.id.tv_empty_prompt);
		tvEmpty.setText(R.string.str_babylist_empty_tip);
		tvEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry from the empty prompt: switch to state 1 and request the list again.
				setState(1, false, true);
				babyMgr.refreshBabyList();
			}
		});

		mListView = (ListView) findViewById(R.id.babylist);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count header rows, so subtracting mHeadViewCount gives the
				// mBabyList index; with one header, position 1 is index 0 and the header itself
				// gives -1, which onBabyItemClick rejects.
				onBabyItemClick((ListView) parent, view, position - mHeadViewCount, id);
			}

		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showBabyOptions(position - mHeadViewCount);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		View head = getLayoutInflater().inflate(R.layout.list_empty_head, null);
		mListView.addHeaderView(head);
		// Read after addHeaderView so the count includes this header.
		mHeadViewCount = mListView.getHeaderViewsCount();
		// Stored invite ids are used only when the screen was opened from a link; they are cleared
		// in Config right after sending so a later create or new intent does not send them again.
		invisibleIds = engine.getConfig().getInvisIds();
		if (fromUrl && !TextUtils.isEmpty(invisibleIds)) {
			fromUrl = true;
			babyMgr.addCurUser(invisibleIds);
			engine.getConfig().setInvisIds("");
			showAddBabyDialog();
		} else {
			// The cached list is shown at once, or state 1 when there is none; a fresh list is
			// requested either way.
			List<BabyData> babyList = babyMgr.getBabyList();
			if (babyList != null && !babyList.isEmpty()) {
				updateBabyList(babyList, 0, false, false);
			} else {
				setState(1, false, true);
			}
			if (babyList != null && !babyList.isEmpty()) {
				// With cached data, show loading and hide the merge banner until the fresh list
				// arrives.
				displayLoading();
				if(getMainTab() != null){
					getMainTab().setMergeBabyZoneViewVisible(false);
				}
			}
			babyMgr.refreshBabyList();
		}
	}

	@Override
	protected void initEmptyViewStub() {
		// The stub can be inflated only once, so mEmpty doubles as the already-inflated flag.
		if (mEmpty == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.empty_stub);
			mEmpty = stub.inflate();
			// Alternate background when the channel value equals 1105.
			if (Utils.getChannel(this) == 1105) {
				mEmpty.setBackgroundResource(R.drawable.bg_babylist_empty_2);
			}
			TextView tvInvite = (TextView) mEmpty.findViewById(R.id.btn_invite);
			tvInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("From", "baby list");
					Flurry.logEvent("Open Accept Invite", map);
					Intent accept = new Intent(BabyListActivity.this, AcceptInvite.class);
					accept.putExtra("from_login", false);
					if (getMainTab() != null) {
						// Started through the host so the host receives the result with
						// REQUEST_CODE_ADD_BABY.
						getMainTab().startActivityForResult(accept, CommonUI.REQUEST_CODE_ADD_BABY);	
					}
				}
			});
			TextView tvAdd = (TextView) mEmpty.findViewById(R.id.btn_add);
			tvAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("From", "baby list");
					Flurry.logEvent("Open Add baby", map);
					Config config = BTEngine.singleton().getConfig();
					List relationList = config.getRelationshipList(false);
					// The create form needs the relationship list; when none is cached, fetch the
					// client config, pass its request id to the host and show a wait dialog
					// instead of opening the form.
					if (relationList == null || relationList.isEmpty()) {
						int reqId = BTEngine.singleton().getCommonMgr().refreshGetClientConfig();
						if (getMainTab() != null) {
							getMainTab().setRequestId(reqId);
						}
						showWaitDialog();
					} else {
						Intent babyInfo = new Intent(BabyListActivity.this, BabyCreateActivity.class);
						if (getMainTab() != null) {
							getMainTab().startActivityForResult(babyInfo, CommonUI.REQUEST_CODE_ADD_BABY);
						}
					}
				}
			});
		}
	}

	/**
	 * TOOL_ADD installs an add button that asks the host to show its add-baby dialog; any other
	 * value removes the right tool.
	 */
	private void updateTitleTool(int addType) {
		if (titleBar != null) {
			if (addType == TitleBar.TOOL_ADD) {
				titleBar.setRightTool(addType, false, false);
				titleBar.setOnAddListener(new TitleBar.OnAddListener() {
					@Override
					public void onAdd(View v) {
						if (getMainTab() != null) {
							getMainTab().showAddBabyDlg(false);
						}
					}
				});
			} else {
				titleBar.setRightTool(-1);
			}
		}
	}

	private void showTitleRes(int titleRes) {
		if (titleBar != null) {
			// The default title hides the add tool; any other title shows it.
			if (titleRes == R.string.str_title_bar_title_qbb6) {
				updateTitleTool(-1);
			} else {
				updateTitleTool(TitleBar.TOOL_ADD);
			}
			titleBar.setTitle(titleRes);
		}
	}

	/**
	 * Same join steps as the link branch of onCreate, for when the screen already exists; nothing
	 * happens if no invite ids are stored.
	 */
	public void addCurUser() {
		invisibleIds = BTEngine.singleton().getConfig().getInvisIds();
		if (!TextUtils.isEmpty(invisibleIds)) {
			BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
			fromUrl = true;
			babyMgr.addCurUser(invisibleIds);
			BTEngine.singleton().getConfig().setInvisIds("");
			showAddBabyDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are handled by the host; without one this returns false and leaves the event
		// unhandled.
		boolean ret = false;
		if(getMainTab() != null){
			ret = getMainTab().onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private void showBabyOptions(final int index) {
		// index is a list index with the header already removed, so the header's -1 or an index
		// past the end shows nothing; dialog item 0 is delete.
		if (mBabyList != null && index >= 0 && index < mBabyList.size()) {
			BTDialog.showListDialog(this, mBabyList.get(index).nickName,
					new String[]{getResources().getString(R.string.str_babyinfo_delete),
						getResources().getString(R.string.str_cancel)}, true,
					new BTDialog.OnDlgListItemClickListener() {
						@Override
						public void onListItemClick(final int which) {
							if (which == 0) {
								confirmDeleteBaby(index);
							}
						}
					});
		}
	}
	
	/**
	 * Confirmation removes the current user's link to the baby; the list is redrawn when the
	 * "/baby/relative/remove" reply arrives, and the logged event records whether right equals 1.
	 */
	private void confirmDeleteBaby(final int index) {
		if (mBabyList != null && index < mBabyList.size()) {
			BTDialog.showCommonDialog(this,
					getResources().getString(R.string.str_prompt),
					getResources().getString(R.string.str_babylist_delete, mBabyList.get(index).nickName),
					null,
					true,
					getResources().getString(R.string.str_ok),
					getResources().getString(R.string.str_cancel),
					new BTDialog.OnDlgClickListener() {
						@Override
						public void onPositiveClick() {
							BabyMgr mgr = BTEngine.singleton().getBabyMgr();
							long uid = BTEngine.singleton().getUserMgr().getUID();
							mgr.removeRelative(mBabyList.get(index).babyId, uid);
							Map<String, String> map = new HashMap<String, String>();
							map.put("Guardian", (mBabyList.get(index).right == 1) ? "YES" : "NO");
							Flurry.logEvent("Delete baby", map);
						}
						@Override
						public void onNegativeClick() {
						}
					});
		}
	}

	@Override
	protected void setMergeBabyOverlayIfNeed() {
		// If either merge candidate still has local activities, merging is turned off on the host;
		// otherwise the banner is shown when the host still allows merging.
		if (hasLocalActivities()) {
			if (getMainTab() != null) {
				getMainTab().setCanMerge(false);
			}
		} else {
			if (getMainTab() != null && getMainTab().canMergeBaby()) {
				getMainTab().setMergeBabyZoneViewVisible(true);
			}
		}
	}
	
	/**
	 * True when either id from the last sortBabyList call has a non-empty local activity list.
	 */
	private boolean hasLocalActivities() {
		ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
		List<Activity> localActivities1 = activityMgr.getLocalActivityList(mergeBabyIdFirst);
		List<Activity> localActivities2 = activityMgr.getLocalActivityList(mergeBabyIdSecond);
		return ((localActivities1 != null && !localActivities1.isEmpty())
				|| (localActivities2 != null && !localActivities2.isEmpty()));
	}

	@Override
	protected List<Common.BabyItem> sortBabyList(List<Common.BabyItem> babyList) {
		BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
		Config config = BTEngine.singleton().getConfig();
		List<Common.BabyItem> sortedList = new ArrayList<Common.BabyItem>();
		// Cleared first so ids from an earlier sort cannot keep babies out of this one.
		mergeBabyIdFirst = 0;
		mergeBabyIdSecond = 0;
		if (babyList != null) {
			String repeatedBabies = config.getRepeatedBabysNeed2Merge();
			if (!TextUtils.isEmpty(repeatedBabies)) {
				if (getMainTab() != null && getMainTab().canMergeBaby()) {
					// The stored string is turned into ids and the first two entries are treated
					// as the pair.
					long[] babies = babyMgr.makeBids(repeatedBabies);
					if (babies != null) {
						for (int i = 0; i < babyList.size(); i ++) {
							Common.BabyItem item = babyList.get(i);
							if (item != null) {
								if (item.babyId == babies[0]) {
									mergeBabyIdFirst = babies[0];
									sortedList.add(item);
									// Stop scanning once both candidates are found.
									if (mergeBabyIdSecond > 0) {
										break;
									}
								} else if (item.babyId == babies[1]) {
									mergeBabyIdSecond = babies[1];
									sortedList.add(item);
									if (mergeBabyIdFirst > 0) {
										break;
									}
								}
							}
						}
					}
					
					// If either candidate is absent, the stored pair is cleared and merging
					// disabled; a single found candidate stays at the top and is excluded from the
					// loops below, so it appears once.
					if ((mergeBabyIdFirst == 0) || (mergeBabyIdSecond == 0)) {
						config.setRepeatedBabysNeed2Merge(null);
						getMainTab().setCanMerge(false);
					}
				}
			}
			for (int i = 0; i < babyList.size(); i ++) {
				Common.BabyItem item = babyList.get(i);
				// Two passes: items with right 1 first, then every other item, skipping the
				// candidates already added.
				if (item != null && item.right == 1 && item.babyId != mergeBabyIdFirst && item.babyId != mergeBabyIdSecond) {
					sortedList.add(item);
				}
			}
			for (int i = 0; i < babyList.size(); i ++) {
				Common.BabyItem item = babyList.get(i);
				if (item != null && item.right != 1 && item.babyId != mergeBabyIdFirst && item.babyId != mergeBabyIdSecond) {
					sortedList.add(item);
				}
			}
		}
		return sortedList;
	}

	private void onBabyItemClick(ListView list, View v, int position, long id) {
		// Valid indexes only; the host receives the item's baby id, or 0 when the item is null.
		if (mBabyList != null && position < mBabyList.size()
				&& position >= 0) {
			long babyId = 0;
			try {
				Common.BabyItem babyItem = mBabyList.get(position);
				if(babyItem != null)
					babyId = babyItem.babyId;
			} catch (Exception e) {

			}
			if (getMainTab() != null) {
				getMainTab().onSelected(babyId);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
		mPause = false;
		// A refresh deferred while paused runs now, then the update check follows.
		if (refreshPending) {
			displayLoading();
			babyMgr.refreshBabyList();
			refreshPending = false;
		}
		
		checkAppUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, error messages are suppressed and refreshes are deferred.
		mPause = true;
	}

	@Override
	public void onRegisterMessageReceiver() {
		registerMessageReceiver("/baby/list/get", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				// Every list reply returns the screen to state 0, which onDoRefresh requires
				// before another pull refresh.
				setState(0, false, false);
				if (fromUrl) {
					dismissAddBabyDialog();
				}
				if (BaseActivity.isMessageOK(message)) {
					// Only a successful reply shows the join result; after a failure
					// addBabyPending stays set and the dialog waits for a later successful list
					// reply.
					if (fromUrl) {
						showAddBabyResult(pendingBaby, babyAlreadyExists);
					}
				} else {
					if (!mPause) {
						CommonUI.showError(BabyListActivity.this, message.arg1);
					}
				}				
				BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
				List<BabyData> list = babyMgr.getBabyList();
				// Closes the merge flow: the wait dialog stays up until the list refreshed after
				// the merge arrives.
				if (getMainTab() != null && mergeCheckPending) {
					mergeCheckPending = false;
					getMainTab().hideWaitDialog();
				}
				if (BaseActivity.isMessageOK(message)) {
					updateBabyList(list, 0, false, false);
					// The bottom bar is shown only when the list has babies; on failure the cached
					// list is redrawn with the third argument true.
					if (list == null || list.isEmpty()) {
						if(getMainTab() != null){
							getMainTab().setBottomBarVisible(false);
						}
					} else {
						if(getMainTab() != null){
							getMainTab().setBottomBarVisible(true);
						}
					}
				} else {
					updateBabyList(list, 0, true, false);
				}
			}
		});
		registerMessageReceiver("/baby/new", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
				// A new baby triggers a refresh now, or marks one for onResume if paused.
				if (BaseActivity.isMessageOK(message)) {
					if (mPause) {
						refreshPending = true;
					} else {
						babyMgr.refreshBabyList();
					}
				} else {
					if(!mPause && BaseActivity.isMessageError(message))
						CommonUI.showError(BabyListActivity.this, message.arg1);
				}
			}
		});
		registerMessageReceiver("/acti/del", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				// Updates the activity count of the baby named by the "bid" extra; skipped after
				// onDestroy.
				if(!mDestroy){
					if(BaseActivity.isMessageOK(message)) {
						Bundle data = message.getData();
						long bid = data.getLong("bid", 0);
						updateBabyActiNum(bid);
					}
				}
			}
		});
		registerMessageReceiver("/acti/new", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				if(!mDestroy){
					if(BaseActivity.isMessageOK(message)) {
						Bundle data = message.getData();
						long bid = data.getLong("bid", 0);
						updateBabyActiNum(bid);
					}
				}
			}
		});
		registerMessageReceiver("/baby/info/update", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				// Same refresh-or-defer rule as a new baby, but the error is shown even while
				// paused.
				if (BaseActivity.isMessageOK(message)) {
					BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
					if (mPause) {
						refreshPending = true;
					} else {
						babyMgr.refreshBabyList();
					}
				} else {
					CommonUI.showError(BabyListActivity.this, message.arg1);
				}
			}
		});		
		registerMessageReceiver("/baby/relative/remove", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				// Server error text is preferred over the code; the cached list is redrawn whether
				// or not the removal succeeded.
				if (!BaseActivity.isMessageOK(message)) {
					if(!mPause) {						
						if (!TextUtils.isEmpty(getErrorInfo(message))) {
							CommonUI.showError(BabyListActivity.this, getErrorInfo(message));
						} else {
							CommonUI.showError(BabyListActivity.this, message.arg1);
						}
					}
				}
				BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
				List<BabyData> list = babyMgr.getBabyList();
				updateBabyList(list, 0, false, false);
				if (list == null || list.isEmpty()) {
					if(getMainTab() != null){
						getMainTab().setBottomBarVisible(false);
					}
				}
			}
		});		
		registerMessageReceiver("/baby/relative/add/current_user", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				// Handled only during a link join and only when invite_id equals the ids sent;
				// clearing invisibleIds first makes a duplicate reply fall through.
				if (fromUrl) {
					Bundle data = message.getData();
					if (data != null) {
						String invisibleIdsRet = data.getString("invite_id");
						if (!TextUtils.isEmpty(invisibleIds) && invisibleIds.equals(invisibleIdsRet)) {
							invisibleIds = "";
							handleAddBabyResult(message);
						}
					}					
				}
			}
		});

		registerMessageReceiver("/baby/meger/start", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				// Status 0 makes the host start polling merge checks; a failed start ends the flow
				// by hiding the wait dialog and banner and calling setMergedBabyIds before showing
				// the error.
				if (BaseActivity.isMessageOK(message)) {
					BabyMegerRes res = (BabyMegerRes) message.obj;
					if (res != null && res.getStatus() == 0) {
						if (getMainTab() != null) {
							getMainTab().startCheckMergeBaby();
						}
					}
				} else {
					if (getMainTab() != null) {
						getMainTab().hideWaitDialog();
						getMainTab().setMergedBabyIds();
						getMainTab().setMergeBabyZoneViewVisible(false);
					}
					if (!TextUtils.isEmpty(getErrorInfo(message))) {
						CommonUI.showError(BabyListActivity.this, getErrorInfo(message));
					} else {
						CommonUI.showError(BabyListActivity.this, message.arg1);
					}
				}
			}
		});
		registerMessageReceiver("/baby/meger/check", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message message) {
				BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
				// Status 1 stops polling and refreshes, with mergeCheckPending set so the list
				// reply hides the wait dialog; other statuses leave polling running.
				if (BaseActivity.isMessageOK(message)) {
					BabyMegerRes res = (BabyMegerRes) message.obj;
					if (res != null && res.getStatus() == 1) {
						mergeCheckPending = true;
						getMainTab().stopCheckMergeBaby();
						getMainTab().setMergedBabyIds();
						getMainTab().setMergeBabyZoneViewVisible(false);
						babyMgr.refreshBabyList();
					}
				} else {
					if (getMainTab() != null) {
						getMainTab().hideWaitDialog();
						getMainTab().stopCheckMergeBaby();
						getMainTab().setMergedBabyIds();
						getMainTab().setMergeBabyZoneViewVisible(false);
					}
					if (!TextUtils.isEmpty(getErrorInfo(message))) {
						CommonUI.showError(BabyListActivity.this, getErrorInfo(message));
					} else {
						CommonUI.showError(BabyListActivity.this, message.arg1);
					}
				}
			}
		});
	}

	/**
	 * Copies the count stored in BabyMgr into the matching item and redraws; nothing changes when
	 * the baby or its count is null, or no item matches.
	 */
	private void updateBabyActiNum(long babyId){
		BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
		BabyData baby = babyMgr.getBaby(babyId);
		if(baby != null && baby.getActiNum() != null){
			int actiNum = baby.getActiNum();
			if(mBabyList != null){
				int size = mBabyList.size();
				for(int i= 0; i < size; i++){
					Common.BabyItem item = mBabyList.get(i);
					if(item != null && item.babyId == babyId){
						item.actiNum = actiNum;
						if(mAdapter != null){
							mAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isBabyList() {
		return true;
	}

	@Override
	public void setTitle(int titleRes) {
		showTitleRes(titleRes);
	}

	/**
	 * Records the join outcome and refreshes; the dialog is shown later by the list-get handler.
	 * Code 7001 is logged as successful and marked as already existing, while other failures are
	 * logged as failed.
	 */
	private void handleAddBabyResult(Message message) {
		BTEngine engine = BTEngine.singleton();
		addBabyPending = true;
		Map<String, String> params = new HashMap<String, String>();
		if (isMessageOK(message)) {
			BindRelativeRes res = (BindRelativeRes) message.obj;
			pendingBaby = res.getBabyData();
			babyAlreadyExists = false;
			params.put("Result", "successful");
		} else if (message.arg1 == 7001) {
			babyAlreadyExists = true;
			params.put("Result", "successful");
		} else {
			babyAlreadyExists = false;
			params.put("Result", "fail");
		}
		Flurry.logEvent("Add baby", params);
		engine.getBabyMgr().refreshBabyList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initAddBabyDialog();
		if (!addBabyDialog.isShowing()) {
			BTEngine engine = BTEngine.singleton();
			if (intent != null) {
				fromUrl = intent.getBooleanExtra("from_url", false);
			}
			invisibleIds = engine.getConfig().getInvisIds();
			if (fromUrl && !TextUtils.isEmpty(invisibleIds)) {
				fromUrl = true;
				engine.getBabyMgr().addCurUser(engine.getConfig().getInvisIds());
				engine.getConfig().setInvisIds("");
				showAddBabyDialog();
			}
		}
	}

	private void showAddBabyResult(final BabyData baby, boolean hasAdded) {
		// Three outcomes: a joined baby gives a message with its nickname and keeps its id; no
		// baby but already added gives the existed message; otherwise the failed message. Only the
		// success case passes false for showBtn.
		if (addBabyPending) {
			addBabyPending = false;
			String title = getString(R.string.str_prompt);
			String message = null;
			boolean showBtn = false;
			if (baby != null) {
				String nick = baby.getNickName();
				addedBabyId = baby.getBID();
				message = getString(R.string.str_babylist_add_baby, nick);
			} else if (baby == null && hasAdded) {
				message = getString(R.string.str_babylist_add_baby_existed);
				showBtn = true;
			} else if (baby == null && !hasAdded) {
				message = getString(R.string.str_babylist_add_baby_failed);
				showBtn = true;
			}
			BTDialog.showCommonDialog(this,
					title,
					message,
					null,
					showBtn,
					getString(R.string.str_ok),
					null,
					new BTDialog.OnDlgClickListener() {
						@Override
						public void onPositiveClick() {
							// OK opens the joined baby when one was stored, then clears the join
							// state.
							if (addedBabyId > 0) {
								if(getMainTab() != null){
									getMainTab().onSelected(addedBabyId);
								}
							} 
							addedBabyId = 0;
							pendingBaby = null;
							babyAlreadyExists = false;
						}

						@Override
						public void onNegativeClick() {

						}
					});
		}
	}

	/**
	 * The new-version flag is cleared and saved before the download dialog opens, so later resumes
	 * show it once per stored notice; when the stored version is not newer, the flag is cleared as
	 * well.
	 */
	private void checkAppUpdate(){
		Config config = BTEngine.singleton().getConfig();
		UpdateVersionItem item = config.getUpdateVersionItem();
		if(item != null){
			if(item.getLastVersionCode() > config.getVersionCode()){
				if(item.isHasNewVersion()){
					item.setHasNewVersion(false);
					BTEngine.singleton().getConfig().setUpdateVersionItem(item);
					CommonUI.showDownloadDlg(this, item.getDownloadUrl(), item.getDes(), false);
				}
			}else{
				item.setHasNewVersion(false);
				BTEngine.singleton().getConfig().setUpdateVersionItem(item);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy so the activity-count handlers stop updating the list.
		mDestroy = true;
	}

	private void initAddBabyDialog() {
		// Created once; onCreate and onNewIntent both call this before the dialog is used.
		if (addBabyDialog == null) {
			addBabyDialog = new ProgressDialog(this);
			addBabyDialog.setTitle(R.string.str_prompt);
			addBabyDialog.setMessage(getResources().getString(R.string.add_baby));
			addBabyDialog.setIndeterminate(true);
			addBabyDialog.setCancelable(true);
		}
	}

	private void showAddBabyDialog() {
		if (addBabyDialog != null && !addBabyDialog.isShowing()) {
			addBabyDialog.show();
		}
	}

	private void dismissAddBabyDialog() {
		if (addBabyDialog != null && addBabyDialog.isShowing()) {
			addBabyDialog.dismiss();
		}
	}

	@Override
	public void onDoRefresh(RefreshableView view) {
		// Pull refresh acts only in state 0 and moves to state 2 until the list reply resets it.
		if (mState == 0) {
			BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
			babyMgr.refreshBabyList();
			setState(2, true, false);
		}
	}

	/**
	 * Scrolls the list to the top and triggers a refresh when the list is idle.
	 */
	public void scrollToTopAndRefresh(){
		// Only acts in state 0, matching onDoRefresh.
		if(mState == 0){
			if(mListView != null){
				mListView.setSelection(0);
			}
			if(mUpdateBar != null){
				mUpdateBar.refresh();
			}
		}
	}
	
	/**
	 * Returns the parent cast to MainTabActivity, or null when there is no parent.
	 */
	private MainTabActivity getMainTab() {
		MainTabActivity act = null;
		if (getParent() != null) {
			act = (MainTabActivity) getParent();
		}
		return act;
	}
	
	/**
	 * Host-driven redraw; a non-empty list shows the bottom bar, but unlike the list-get handler
	 * an empty one does not hide it.
	 */
	public void updateList(List<BabyData> babyList) {
		updateBabyList(babyList, 0, false, false);
		if (babyList != null && !babyList.isEmpty() && getMainTab() != null) {
			getMainTab().setBottomBarVisible(true);
		}
	}
	
}
