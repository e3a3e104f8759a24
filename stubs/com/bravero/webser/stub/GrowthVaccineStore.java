// Stand-in for the app's API server: the babies' growth records and vaccine states, in memory.
package com.bravero.webser.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.vaccine.api.BabyVaccineItem;

/**
 * Records of the babies a user is bound to (StubStore.RC_NOT_RELATIVE otherwise). A growth
 * change sets the baby's height and weight to those of its newest record; a vaccine change sets
 * the baby's vaccTime, which tells the app its vaccine list changed.
 */
public class GrowthVaccineStore {

	static final int RC_NO_RECORD = 7010;

	private final StubStore store;
	private final Map<Long, List<GrowthData>> growths = new HashMap<Long, List<GrowthData>>();
	private final Map<Long, List<BabyVaccineItem>> vaccines = new HashMap<Long, List<BabyVaccineItem>>();
	private long lastId;

	public GrowthVaccineStore(StubStore store) {
		this.store = store;
	}

	/** Newest first, at most count, only those recorded before end (ms) when end is given. */
	public synchronized List<GrowthData> getGrowths(long uid, long bid, Long end, int count) {
		store.getBabyOf(uid, bid);
		List<GrowthData> list = new ArrayList<GrowthData>();
		for (GrowthData g : growthsOf(bid)) {
			if (list.size() < count && (end == null || g.getRecordTime().getTime() < end))
				list.add(g);
		}
		return list;
	}

	public synchronized GrowthData addGrowth(long uid, GrowthData data) {
		BabyData baby = store.getBabyOf(uid, data.getBid());
		data.setId(++lastId);
		growthsOf(data.getBid()).add(data);
		updateSize(baby);
		return data;
	}

	public synchronized GrowthData updateGrowth(long uid, GrowthData data) {
		BabyData baby = store.getBabyOf(uid, data.getBid());
		GrowthData old = findGrowth(data.getBid(), data.getId());
		old.setHeight(data.getHeight());
		old.setWeight(data.getWeight());
		old.setRecordTime(data.getRecordTime());
		updateSize(baby);
		return old;
	}

	public synchronized GrowthData removeGrowth(long uid, long bid, long id) {
		BabyData baby = store.getBabyOf(uid, bid);
		GrowthData old = findGrowth(bid, id);
		growthsOf(bid).remove(old);
		updateSize(baby);
		return old;
	}

	public synchronized List<BabyVaccineItem> getVaccines(long uid, long bid) {
		store.getBabyOf(uid, bid);
		return new ArrayList<BabyVaccineItem>(vaccinesOf(bid));
	}

	/** A record of a catalog vaccine the baby already has replaces it, keeping its id. */
	public synchronized List<BabyVaccineItem> addVaccines(long uid, long bid, List<BabyVaccineItem> items) {
		BabyData baby = store.getBabyOf(uid, bid);
		List<BabyVaccineItem> added = new ArrayList<BabyVaccineItem>();
		for (BabyVaccineItem item : items) {
			BabyVaccineItem old = null;
			for (BabyVaccineItem v : vaccinesOf(bid)) {
				if (item.getVaccId() != null && item.getVaccId().equals(v.getVaccId()))
					old = v;
			}
			if (old != null) {
				vaccinesOf(bid).remove(old);
				item.setId(old.getId());
			} else {
				item.setId(++lastId);
			}
			item.setBid(bid);
			vaccinesOf(bid).add(item);
			added.add(item);
		}
		baby.setVaccTime(new Date());
		return added;
	}

	public synchronized void updateVaccines(long uid, long bid, List<BabyVaccineItem> items) {
		BabyData baby = store.getBabyOf(uid, bid);
		for (BabyVaccineItem item : items) {
			BabyVaccineItem old = findVaccine(bid, item.getId());
			old.setStatus(item.getStatus());
			old.setVaccDate(item.getVaccDate());
			old.setVaccInfo(item.getVaccInfo());
			if (item.getVaccId() != null)
				old.setVaccId(item.getVaccId());
		}
		baby.setVaccTime(new Date());
	}

	public synchronized void removeVaccine(long uid, long bid, long id) {
		BabyData baby = store.getBabyOf(uid, bid);
		vaccinesOf(bid).remove(findVaccine(bid, id));
		baby.setVaccTime(new Date());
	}

	private GrowthData findGrowth(long bid, Long id) {
		for (GrowthData g : growthsOf(bid)) {
			if (g.getId().equals(id))
				return g;
		}
		throw new RcException(RC_NO_RECORD);
	}

	private BabyVaccineItem findVaccine(long bid, Long id) {
		for (BabyVaccineItem v : vaccinesOf(bid)) {
			if (v.getId().equals(id))
				return v;
		}
		throw new RcException(RC_NO_RECORD);
	}

	/** Kept newest first. */
	private List<GrowthData> growthsOf(long bid) {
		List<GrowthData> list = growths.get(bid);
		if (list == null) {
			list = new ArrayList<GrowthData>();
			growths.put(bid, list);
		}
		Collections.sort(list, new Comparator<GrowthData>() {
			@Override
			public int compare(GrowthData a, GrowthData b) {
				return b.getRecordTime().compareTo(a.getRecordTime());
			}
		});
		return list;
	}

	private List<BabyVaccineItem> vaccinesOf(long bid) {
		List<BabyVaccineItem> list = vaccines.get(bid);
		if (list == null) {
			list = new ArrayList<BabyVaccineItem>();
			vaccines.put(bid, list);
		}
		return list;
	}

	/** The baby's height and weight are those of its newest record that has them. */
	private void updateSize(BabyData baby) {
		Integer height = null;
		Integer weight = null;
		for (Iterator<GrowthData> it = growthsOf(baby.getBID()).iterator(); it.hasNext() && (height == null || weight == null);) {
			GrowthData g = it.next();
			if (height == null && g.getHeight() != null && g.getHeight() > 0)
				height = g.getHeight();
			if (weight == null && g.getWeight() != null && g.getWeight() > 0)
				weight = g.getWeight();
		}
		baby.setHeight(height);
		baby.setWeight(weight);
	}
}
