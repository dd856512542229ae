/*
 * Holds one request to the scheduling system: the CallData that Utils sends and fills, the
 * function code choosing what the system does with it, and what comes back (result code, info
 * text, appointments and geocoded position). Most setters and getters pass straight through to
 * CallData fields. hasSufficientInformation checks the data before it is saved, and fixAppointment
 * prepares code 2 from a request's triples.
 */
package edu.kit.aifb.step.wrapper;

import de.tourenserver.www.Appointment;
import de.tourenserver.www.CallData;

import java.util.Calendar;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.rpc.holders.StringHolder;

import org.apache.commons.cli.MissingArgumentException;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.namespace.DC;

/**
 * One call to the scheduling system: the call's data, the function to perform on it, and the results
 */
public class VisitourCall {
	/** The call's data as the system stores it; Utils sends and fills it. */
	CallData data = new CallData();
	/** 0 save, 1 read with appointments, 2 fix an appointment, 3 delete */
	int functionCode;
	/**
	 * Copied from the callResult holder after each callVisitour.
	 */
	int callResultInt;
	/**
	 * A holder, because the system writes the info text into it in place.
	 */
	StringHolder infoText = new StringHolder();
	Appointment[] appointments;
	/**
	 * These stay null until callGeocode finds a match, so a null value means no match or no
	 * geocoding yet.
	 */
	Double lng;
	Double lat;

	/**
	 * Only the ext id is set; every other field keeps CallData's default.
	 */
	public VisitourCall(String extId) {
		data.extId = extId;
	}

	/**
	 * Returns true, or throws naming the first of the required fields that is missing.
	 */
	public boolean hasSufficientInformation() throws MissingArgumentException {
		// Pairs of a name for the message and the value to check. Their order decides which
		// missing field is reported: with no city and no street, the exception says "Missing
		// city".
		Object[][] required = { { "extId", data.extId }, { "country", data.country }, { "ZIP", data.zip }, { "city", data.city },
				{ "street", data.street }, { "dateFrom", data.dateFrom }, { "dateTo", data.dateTo }, { "timeFrom", data.timeFrom },
				{ "timeTo", data.timeTo }, { "duration", data.duration } };
		// An empty string counts as missing just like null; Integer and Calendar values can only
		// fail the null check.
		for (Object[] field : required)
			if (field[1] == null || "".equals(field[1]))
				throw new MissingArgumentException("Missing " + field[0]);
		return true;
	}

	/**
	 * Takes the field manager and the date of the one appointment to book from its triples.
	 */
	public void fixAppointment(List<Node[]> appointment) {
		// Every triple is inspected regardless of its subject, so a matching predicate anywhere in
		// the body counts.
		for (Node[] triple : appointment) {
			// Matching is on the lowercased predicate label containing "hasfieldmanager", so case
			// and namespace don't matter; a later matching triple overwrites an earlier one.
			if (triple[1].getLabel().toLowerCase().contains("hasfieldmanager") && triple[2] instanceof Literal)
				data.fieldmanager = triple[2].getLabel();
			// the first date is the appointment's own; a created call's answer adds its time after it
			if (triple[1].equals(DC.DATE) && triple[2] instanceof Literal && data.fixedDate == null)
				data.fixedDate = DatatypeConverter.parseDateTime(triple[2].getLabel());
		}
		// Code 2 is set even when no triple matched, and the fields then keep their previous
		// values.
		functionCode = 2;
	}

	public void addAllowedFieldmanagerIDs(String id) {
		// Keeps the list free of duplicates: adding "FM2" twice leaves one entry.
		if (!data.allowedFieldmanagerIDs.contains(id))
			data.allowedFieldmanagerIDs.add(id);
	}

	/**
	 * Returns the CallData's own list, so changing it changes what is sent.
	 */
	public List<String> getListOfAllowedFieldmanagerIDs() { return data.allowedFieldmanagerIDs; }

	public void setFunctionCode(int functionCode) { this.functionCode = functionCode; }

	public int getCallResultInt() { return callResultInt; }

	public StringHolder getInfoText() { return infoText; }

	public Appointment[] getAppointments() { return appointments; }

	public Double getLng() { return lng; }

	public Double getLat() { return lat; }

	public int getVtId() { return data.vtId; }

	/** 1 recorded, 2 confirmed; 0 when unset */
	public int getState() { return data.state; }

	public int getStateValue() { return data.state; }

	public void setState(int state) { data.state = state; }

	public String getExtId() { return data.extId; }

	public void setExtId(String extId) { data.extId = extId; }

	public String getCountry() { return data.country; }

	public void setCountry(String country) { data.country = country; }

	public String getZIP() { return data.zip; }

	public void setZIP(String zip) { data.zip = zip; }

	public String getCity() { return data.city; }

	public void setCity(String city) { data.city = city; }

	public String getStreet() { return data.street; }

	public void setStreet(String street) { data.street = street; }

	public void setHNr(String hnr) { data.hnr = hnr; }

	public String getAreaOfExpertiseID() { return data.areaOfExpertiseID; }

	public void setAreaOfExpertiseID(String areaOfExpertiseID) { data.areaOfExpertiseID = areaOfExpertiseID; }

	public String getSkills() { return data.skills; }

	public void setSkills(String skills) { data.skills = skills; }

	public void setMaxKm(Integer maxKm) { data.maxKm = maxKm; }

	public Integer getDuration() { return data.duration; }

	public void setDuration(Integer duration) { data.duration = duration; }

	public Calendar getDateFrom() { return data.dateFrom; }

	public void setDateFrom(Calendar dateFrom) { data.dateFrom = dateFrom; }

	public Calendar getDateTo() { return data.dateTo; }

	public void setDateTo(Calendar dateTo) { data.dateTo = dateTo; }

	public Calendar getTimeFrom() { return data.timeFrom; }

	public void setTimeFrom(Calendar timeFrom) { data.timeFrom = timeFrom; }

	public Calendar getTimeTo() { return data.timeTo; }

	public void setTimeTo(Calendar timeTo) { data.timeTo = timeTo; }

	public void setPreferredFieldmanagerID(String preferredFieldmanagerID) { data.preferredFieldmanagerID = preferredFieldmanagerID; }

	public String getFieldmanager() { return data.fieldmanager; }

	public Calendar getDate() { return data.date; }

	public Calendar getFixedDate() { return data.fixedDate; }

	public String getCustomerExtID() { return data.customerExtID; }

	public Calendar getArrival() { return data.arrival; }

	public Integer getDistance() { return data.distance; }

	public Integer getDrivingTime() { return data.drivingTime; }

	public Integer getSequence() { return data.sequence; }
}
