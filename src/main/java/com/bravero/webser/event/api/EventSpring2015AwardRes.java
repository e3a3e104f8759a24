/*
 * Response body for a single spring 2015 event award; the award stays null until setAward is
 * called.
 */
package com.bravero.webser.event.api;

import com.bravero.webser.commons.api.CommonRes;

public class EventSpring2015AwardRes extends CommonRes {
	private EventSpring2015Award award = null;

	public EventSpring2015Award getAward() {
		return award;
	}

	public void setAward(EventSpring2015Award award) {
		this.award = award;
	}
}
