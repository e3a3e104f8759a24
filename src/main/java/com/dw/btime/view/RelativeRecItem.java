/*
 * Holds one relative recommendation for list display, copied from a RelativeRecommend. It keeps
 * the ids, status and type, the recommender's nickname, the raw data string parsed into a
 * Relative, and the recommended user's avatar and screen name looked up through the baby manager.
 * The constructor and update run the same steps, so update refreshes an existing item in place.
 */
package com.dw.btime.view;

import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.baby.api.RelativeRecommend;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.util.GsonUtil;
import com.google.gson.Gson;

import java.util.Date;

public class RelativeRecItem extends Common.Item{
	public Object imageLoaderTag = null;
	public long bid;
	public long recUid;
	public int status;
	public int recType;
	public String recNickName;
	public Date addTime;
	public String data;
	public Relative relative;
	public String avatar;
	public String screenName;
	public int state;

	public RelativeRecItem(RelativeRecommend relativeRec, int t) {
		super(t);
		if (relativeRec != null) {
			// Boxed fields are copied only when non-null, so a missing value stays 0 here and
			// keeps its previous value in update. The nickname, add time and data are overwritten
			// even when null.
			if (relativeRec.getBid() != null)
				this.bid = relativeRec.getBid();
			if (relativeRec.getStatus() != null){
				status = relativeRec.getStatus();
			}
			if(relativeRec.getRecUid()!=null)
				this.recUid = relativeRec.getRecUid();
			if(relativeRec.getType()!=null){
				recType = relativeRec.getType();
			}
			this.recNickName = relativeRec.getRecNickName();
			this.addTime = relativeRec.getAddTime();
			this.data = relativeRec.getData();
			// A parse failure is swallowed, leaving relative null here or unchanged in update.
			try {
				Gson gson = GsonUtil.createGson();
				relative = gson.fromJson(relativeRec.getData(), Relative.class);
			}catch (Exception e){}
			
			// Must follow the bid and recUid assignments, since the lookup keys on them. Avatar
			// and screen name keep their previous values when no user data is found.
			UserData userData = BTEngine.singleton().getBabyMgr().getRelaRecUserData(bid, recUid);
			if(userData!=null){
				this.avatar = userData.getAvatar();
				this.screenName = userData.getScreenName();
			}
		}
	}
	
	public void update(RelativeRecommend relativeRec) {
		if (relativeRec != null) {
			if (relativeRec.getBid() != null)
				this.bid = relativeRec.getBid();
			if (relativeRec.getStatus() != null){
				status = relativeRec.getStatus();
			}
			if(relativeRec.getRecUid()!=null)
				this.recUid = relativeRec.getRecUid();
			if(relativeRec.getType()!=null){
				recType = relativeRec.getType();
			}
			this.recNickName = relativeRec.getRecNickName();
			this.addTime = relativeRec.getAddTime();
			this.data = relativeRec.getData();
			try {
				Gson gson = GsonUtil.createGson();
				relative = gson.fromJson(relativeRec.getData(), Relative.class);
			}catch (Exception e){}
			
			UserData userData = BTEngine.singleton().getBabyMgr().getRelaRecUserData(bid, recUid);
			if(userData!=null){
				this.avatar = userData.getAvatar();
				this.screenName = userData.getScreenName();
			}
		}
	}
}
