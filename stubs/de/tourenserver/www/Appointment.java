/*
 * Stand-in for the scheduling system's SOAP client: an appointment that the system proposes or has
 * fixed for a call.
 */
package de.tourenserver.www;

import java.util.Calendar;

public class Appointment {
	private String FMExtID;
	private int detour;
	private int cost;
	private Calendar date;
	private Calendar time;
	private int status;
	private String info;

	public Appointment(String FMExtID, int detour, int cost, Calendar date, Calendar time, int status, String info) {
		this.FMExtID = FMExtID;
		this.detour = detour;
		this.cost = cost;
		this.date = date;
		this.time = time;
		this.status = status;
		this.info = info;
	}

	public String getFMExtID() {
		return FMExtID;
	}

	/** Extra driving in minutes. */
	public int getDetour() {
		return detour;
	}

	/** Working minutes. */
	public int getCost() {
		return cost;
	}

	public Calendar getDate() {
		return date;
	}

	public Calendar getTime() {
		return time;
	}

	/** 1 when the appointment can be kept; otherwise the info tells why not. */
	public int getStatus() {
		return status;
	}

	public String getInfo() {
		return info;
	}
}
