package edu.kit.aifb.step.wrapper;

import de.tourenserver.www.Position;
import de.tourenserver.www.VisiTourSoap;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.IntHolder;

/**
 * The requests to the scheduling system, made with a VisitourCall
 */
public class Utils {

	/**
	 * Whether the system holds a call with that ext id.
	 */
	public static boolean visitourContainsCall(VisiTourSoap visitour, String extId) throws RemoteException {
		// An unknown ext id gives a record whose Visitour id is 0, not an exception.
		return visitour.showCall(extId).vtId != 0;
	}

	/**
	 * Fills the call from the system's record of it; for an unknown ext id the Visitour id stays 0.
	 */
	public static void showCallVisitour(VisiTourSoap visitour, VisitourCall call) throws RemoteException {
		call.data = visitour.showCall(call.getExtId());
	}

	/**
	 * Sends the call with its function code and fills in the result code, info text, Visitour id and
	 * appointments.
	 */
	public static void callVisitour(VisiTourSoap visitour, VisitourCall call) throws RemoteException {
		IntHolder callResult = new IntHolder();
		IntHolder vtId = new IntHolder();
		// The holders are out parameters, read only after the call returns. The Visitour id is
		// written back into data so later requests carry it.
		call.appointments = visitour.callVisitour(call.functionCode, call.data, callResult, call.infoText, vtId);
		call.callResultInt = callResult.value;
		call.data.vtId = vtId.value;
	}

	/**
	 * Sets longitude and latitude of the call's address from the first match.
	 */
	public static void callGeocode(VisiTourSoap visitour, VisitourCall call) throws RemoteException {
		Position[] matches = visitour.geocode(call.data.country, call.data.zip, call.data.city, call.data.street, call.data.hnr);
		// With no match, lng and lat keep their previous values, which are null for a new call.
		if (matches.length > 0) {
			call.lng = matches[0].getLng();
			call.lat = matches[0].getLat();
		}
	}
}
