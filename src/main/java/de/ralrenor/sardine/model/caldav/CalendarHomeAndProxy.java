/*
 * Gathers calendar home-set hrefs, read and write proxy hrefs and a mailto value, filling each
 * list one add call at a time with no check for null or duplicates.
 */
package de.ralrenor.sardine.model.caldav;

import java.util.ArrayList;
import java.util.List;

public class CalendarHomeAndProxy {

	private List<String> calendarHomeSet 		= new ArrayList<>();
	private List<String> calendarReadProxies 	= new ArrayList<>();
	private List<String> calendarWriteProxies	= new ArrayList<>();
	private String mailto;
	
	public void addCalendarHomeSet(String href) {
		calendarHomeSet.add(href);
	}
	
	public void addCalendarReadProxy(String href) {
		calendarReadProxies.add(href);
	}
	
	public void addCalendarWriteProxy(String href) {
		calendarWriteProxies.add(href);
	}
	
	/**
	 * Hands back the stored list itself, so caller edits change this object.
	 */
	public List<String> getCalendarHomeSet() {
		return calendarHomeSet;
	}
	
	public List<String> getCalendarReadProxies() {
		return calendarReadProxies;
	}
	
	public List<String> getCalendarWriteProxies() {
		return calendarWriteProxies;
	}

	/**
	 * Builds a new list with read proxies first, then write proxies, so editing it leaves the
	 * stored lists unchanged.
	 */
	public List<String> getCalendarProxies() {
		List<String> result = new ArrayList<>(calendarReadProxies);
		result.addAll(calendarWriteProxies);
		return result;
	}

	public void setMailto(String mailto) {
		this.mailto = mailto;
	}
	
	public String getMailto() {
		return mailto;
	}

}
