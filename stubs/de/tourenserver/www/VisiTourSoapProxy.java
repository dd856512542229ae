/*
 * Stand-in for the scheduling system's SOAP client, whose server can't be had here. It keeps the calls
 * in memory, shared by every proxy of the process as they would share the one server, and proposes
 * appointments from each call's own data. It plans no tours: detours are 0, and arrival, distance,
 * driving time and sequence stay unset. Geocoding knows the postcodes of a few real places.
 */
package de.tourenserver.www;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

public class VisiTourSoapProxy implements VisiTourSoap {
	private static final Map<String, CallData> CALLS = new LinkedHashMap<String, CallData>();
	private static int lastVtId = 0;

	/** Postcode to longitude and latitude. */
	private static final Map<String, Position> PLACES = new HashMap<String, Position>();
	static {
		PLACES.put("76133", new Position(8.4037, 49.0094)); // Karlsruhe
		PLACES.put("10117", new Position(13.3889, 52.5170)); // Berlin
		PLACES.put("80331", new Position(11.5755, 48.1372)); // Munich
		PLACES.put("20095", new Position(9.9937, 53.5511)); // Hamburg
		PLACES.put("50667", new Position(6.9603, 50.9375)); // Cologne
		PLACES.put("60311", new Position(8.6821, 50.1109)); // Frankfurt
		PLACES.put("70173", new Position(9.1800, 48.7784)); // Stuttgart
	}

	@Override
	public ExecuteSQLResponseExecuteSQLResult executeSQL(String sql) throws RemoteException {
		if (!sql.equalsIgnoreCase("SELECT ID FROM vtsauftrag"))
			throw new RemoteException("Can not execute " + sql);
		try {
			MessageElement dataSet = new MessageElement("", "NewDataSet");
			for (String extId : CALLS.keySet()) {
				MessageElement id = new MessageElement("", "ID");
				id.addTextNode(extId);
				MessageElement table = new MessageElement("", "Table");
				table.addChild(id);
				dataSet.addChild(table);
			}
			MessageElement diffgram = new MessageElement("urn:schemas-microsoft-com:xml-diffgram-v1", "diffgram");
			diffgram.addChild(dataSet);
			MessageElement schema = new MessageElement("http://www.w3.org/2001/XMLSchema", "schema");
			return new ExecuteSQLResponseExecuteSQLResult(new MessageElement[] { schema, diffgram });
		} catch (SOAPException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public CallData showCall(String extId) throws RemoteException {
		if (CALLS.containsKey(extId))
			return transfer(CALLS.get(extId));
		CallData none = new CallData();
		none.extId = extId;
		return none;
	}

	@Override
	public Appointment[] callVisitour(int functionCode, CallData call, IntHolder callResult, StringHolder infoText, IntHolder vtId) throws RemoteException {
		call = transfer(call);
		CallData record = CALLS.get(call.extId);
		if (record == null && functionCode != 0)
			throw new RemoteException("No call with ExtId " + call.extId);
		Appointment[] appointments = null;
		switch (functionCode) {
		case 0:
			// saved again, the call is recorded anew and a fixed appointment is dropped
			call.vtId = record == null ? ++lastVtId : record.vtId;
			call.date = record == null ? Calendar.getInstance() : record.date;
			call.state = 1;
			call.fieldmanager = call.preferredFieldmanagerID;
			call.fixedDate = null;
			CALLS.put(call.extId, call);
			record = call;
			infoText.value = "Call recorded.";
			break;
		case 1:
			appointments = appointments(record);
			infoText.value = appointments.length + " appointment(s).";
			break;
		case 2:
			if (call.fieldmanager == null || call.fixedDate == null)
				throw new RemoteException("An appointment needs a field manager and a date.");
			record.fieldmanager = call.fieldmanager;
			record.fixedDate = call.fixedDate;
			record.state = 2;
			infoText.value = "Appointment fixed.";
			break;
		case 3:
			CALLS.remove(call.extId);
			infoText.value = "Call deleted.";
			break;
		default:
			throw new RemoteException("Unknown function code " + functionCode);
		}
		callResult.value = record.state;
		vtId.value = record.vtId;
		return appointments;
	}

	/**
	 * A confirmed call's fixed appointment; otherwise one proposal for each preferred or allowed field
	 * manager, on the days from dateFrom to dateTo in turn, at timeFrom.
	 */
	private static Appointment[] appointments(CallData call) {
		if (call.state == 2)
			return new Appointment[] { new Appointment(call.fieldmanager, 0, call.duration, call.fixedDate, call.fixedDate, 1, "fixed") };
		List<String> fieldmanagers = new ArrayList<String>();
		if (call.preferredFieldmanagerID != null)
			fieldmanagers.add(call.preferredFieldmanagerID);
		for (String id : call.allowedFieldmanagerIDs)
			if (!fieldmanagers.contains(id))
				fieldmanagers.add(id);
		long days = Math.max(0, (call.dateTo.getTimeInMillis() - call.dateFrom.getTimeInMillis()) / 86400000L) + 1;
		Appointment[] proposals = new Appointment[fieldmanagers.size()];
		for (int i = 0; i < proposals.length; i++) {
			Calendar date = (Calendar) call.dateFrom.clone();
			date.add(Calendar.DAY_OF_MONTH, (int) (i % days));
			date.set(Calendar.HOUR_OF_DAY, call.timeFrom.get(Calendar.HOUR_OF_DAY));
			date.set(Calendar.MINUTE, call.timeFrom.get(Calendar.MINUTE));
			proposals[i] = new Appointment(fieldmanagers.get(i), 0, call.duration, date, call.timeFrom, 1, "proposed");
		}
		return proposals;
	}

	@Override
	public Position[] geocode(String country, String zip, String city, String street, String hnr) {
		Position place = PLACES.get(zip);
		return place == null ? new Position[0] : new Position[] { place };
	}

	/**
	 * Copies what crosses the wire, so that the caller and the stored calls share nothing.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T transfer(T object) throws RemoteException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
