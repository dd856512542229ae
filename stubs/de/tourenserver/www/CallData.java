/*
 * Stand-in for the scheduling system's SOAP client: a call as the system stores it, with the fields
 * that the wrapper reads and sends.
 */
package de.tourenserver.www;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String extId;
	/** The system's own id of the call; 0 when it holds none. */
	public int vtId;
	/** 1 recorded, 2 confirmed; 0 when unknown. */
	public int state;
	public String country, zip, city, street, hnr, areaOfExpertiseID, skills, customerExtID;
	public Integer maxKm, duration, distance, drivingTime, sequence;
	/** The day the call was recorded. */
	public Calendar date;
	public Calendar dateFrom, dateTo, timeFrom, timeTo, fixedDate, arrival;
	public String preferredFieldmanagerID;
	/** The field manager assigned to the call: the preferred one, or the one of the fixed appointment. */
	public String fieldmanager;
	public List<String> allowedFieldmanagerIDs = new ArrayList<String>();
}
