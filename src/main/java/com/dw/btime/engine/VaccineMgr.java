/*
 * Keeps a local table of each baby's vaccine items in step with the server. Reads go straight to
 * VaccineDaoEx, while refresh, add, update and remove send a request through mRPCClient and, in
 * onResponse, apply the same change locally only when status is 0. Each request method returns the
 * value from runGet or runPost, or 0 when it sends nothing.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.vaccine.api.BabyVaccineItem;
import com.bravero.webser.vaccine.api.BabyVaccineListRes;
import com.dw.btime.engine.dao.BabyDao;
import com.dw.btime.engine.dao.VaccineDaoEx;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VaccineMgr extends BaseMgr {
	private BTMessageLooper.OnMessageListener vaccListReceiver = new BTMessageLooper.OnMessageListener() {
		@Override
		public void onMessage(final Message msg) {
		}
	};

	/**
	 * Registers for "refresh_vacc_list" at construction. release() is where it is unregistered.
	 */
	VaccineMgr() {
		super("RPC-VaccineMgr");
		BTEngine.singleton().getMessageLooper()
				.registerReceiver("refresh_vacc_list",
						vaccListReceiver);
	}

	@Override
	void init(Context ctx) {
		super.init(ctx);
	}

	@Override
	void release() {
		super.release();
		// The null check makes a second release harmless: the receiver is unregistered once and
		// then dropped.
		if (vaccListReceiver != null) {
			BTEngine.singleton().getMessageLooper()
					.unregisterReceiver(vaccListReceiver);
			vaccListReceiver = null;
		}
	}

	/**
	 * Reads only the local table, so it shows server data only after refreshVaccineListByBid has
	 * completed.
	 */
	public List<BabyVaccineItem> getVaccineListByBid(long bid) {
		return VaccineDaoEx.Instance().queryVaccListByBid(bid, null);
	}

	public int refreshVaccineListByBid(final long bid, final boolean callback) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("bid", bid);
		CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int id, int status, Object data) {
				if (status == 0) {
					BabyVaccineListRes res = (BabyVaccineListRes) data;
					// The baby's rows are deleted and replaced by the server list, so local items
					// absent from the reply are lost; a null reply leaves the table unchanged.
					if (res != null) {
						VaccineDaoEx.Instance().delete(bid);
						VaccineDaoEx.Instance().insertList(res.getList());
                    }
				}
			}
			@Override
			public void afterResponse(int id, int status, Object data, Bundle params) {
				// On success the baby's vaccTime, if set, is copied into Config. The
				// vacc_call_back and bid keys are put into params for every status, failures
				// included.
				if(status == 0){
					BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
					if(baby != null){
						Config config = BTEngine.singleton().getConfig();
						if(baby.getVaccTime() != null){
							config.updateVaccTimeByBID(bid,baby.getVaccTime().getTime());
						}
					}
				}
				params.putBoolean("vacc_call_back", callback);
				params.putLong("bid", bid);
			}
		};
		return mRPCClient.runGet("/vaccine/baby/data/get", params, BabyVaccineListRes.class, listener, null);
	}

	public int addVaccinesByBid(final long bid, final List<BabyVaccineItem> items) {
		int r = 0;
		// Null or empty items send nothing and return 0.
		if (items != null && !items.isEmpty()) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("bid", bid);
			CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
				@Override
				public void onResponse(int id, int status, Object data) {
					if (status == 0) {
						BabyVaccineListRes res = (BabyVaccineListRes) data;
						if (res != null) {
							VaccineDaoEx.Instance().insertList(res.getList());
                        }
						BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
						if(baby != null){
							// A baby with no vaccTime gets one set and saved through BabyDao, so
							// later null checks see it set; an existing value is kept.
							if(baby.getVaccTime() == null){
								baby.setVaccTime(new Date(1));
								BabyDao.Instance().update(baby);
							}
						}
					}
				}
				@Override
				public void afterResponse(int id, int status, Object data, Bundle params) {

				}
			};
			r = mRPCClient.runPost("/vaccine/baby/item/add", params, items, BabyVaccineListRes.class, listener);
		}
		return r;
	}

	public int updateVaccinesByBid(long bid, final List<BabyVaccineItem> items) {
		int r = 0;
		if (items != null && !items.isEmpty()) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("bid", bid);
			CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
				@Override
				public void onResponse(int id, int status, Object data) {
					if (status == 0) {
						// The reply is a CommonRes, so local rows are updated from the items the
						// caller sent, not from server data.
						for (int i = 0; i < items.size(); i++) {
							BabyVaccineItem item = items.get(i);
							if(item != null){
								long updated = VaccineDaoEx.Instance().updateVaccine(item);
								if(updated <= 0){
								}
							}
						}
					}
				}
				@Override
				public void afterResponse(int id, int status, Object data, Bundle params) {

				}
			};
			r = mRPCClient.runPost("/vaccine/baby/item/update",params, items, CommonRes.class, listener);
		}
		return r;
	}

	/**
	 * A null item sends nothing and returns 0; otherwise the local row is deleted only after the
	 * server reports success.
	 */
	public int removeVaccineByBid(final BabyVaccineItem item){
		int r = 0;
		if(item == null){
		}
		else{
			HashMap<String, Object> params = new HashMap<>();
			params.put("bid", item.getBid());
			params.put("id", item.getId());
			CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
				@Override
				public void onResponse(int id, int status, Object data) {
					if (status == 0) {
						VaccineDaoEx.Instance().deleteVaccine(item);
                    }
				}
				@Override
				public void afterResponse(int id, int status, Object data, Bundle params) {

				}
			};
			r = mRPCClient.runPost("/vaccine/baby/item/remove",params, item, CommonRes.class, listener);
		}
		return r;
	}
	
	/**
	 * Local only: clears the whole vaccine table with no server request.
	 */
	public void deleteAll() {
		VaccineDaoEx.Instance().deleteAll();
	}
	
	/**
	 * Local only: drops one baby's rows, which refreshVaccineListByBid can fill again from the
	 * server.
	 */
	public void deleteVaccByBid(long bid) {
		VaccineDaoEx.Instance().delete(bid);
	}
}
