/*
 * Response body for a list of spring 2015 event awards; the list stays null until setList is
 * called, and CommonRes supplies the common response fields.
 */
package com.bravero.webser.event.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class EventSpring2015AwardListRes extends CommonRes {

	private List<EventSpring2015Award> list = null;
	
    public void setList(List<EventSpring2015Award> list) {
		this.list = list;
	}

	public List<EventSpring2015Award> getList() {
		return list;
	}
	
}
