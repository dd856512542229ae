/*
 * Stand-in for the scheduling system's SOAP client, whose server can't be had here: the operations that
 * the wrapper calls, written from its callers. VisiTourSoapProxy implements them in memory.
 */
package de.tourenserver.www;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

public interface VisiTourSoap extends Remote {
	/**
	 * Runs a query on the system's database; the rows come back as a schema and a diffgram.
	 */
	public ExecuteSQLResponseExecuteSQLResult executeSQL(String sql) throws RemoteException;

	/**
	 * The stored record of the call with that ext id, or an empty one whose Visitour id is 0.
	 */
	public CallData showCall(String extId) throws RemoteException;

	/**
	 * Sends a call with a function code: 0 saves it, 1 reads it with its appointments, 2 fixes the
	 * appointment it carries, 3 deletes it. Answers the appointments, if any.
	 */
	public Appointment[] callVisitour(int functionCode, CallData call, IntHolder callResult, StringHolder infoText, IntHolder vtId) throws RemoteException;

	/**
	 * The places that match an address, best first.
	 */
	public Position[] geocode(String country, String zip, String city, String street, String hnr) throws RemoteException;
}
