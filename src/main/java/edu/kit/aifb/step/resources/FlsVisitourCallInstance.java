/*
 * Exposes one call, identified by its id, as an RDF resource backed by the SOAP service reached
 * through VisiTourSoapProxy. read loads the call into a VisitourCall and flattens its fields and
 * appointments into a list of triples under baseUri, while readDescription lists the GET, PUT and
 * DELETE operations as Hydra triples. update parses an incoming graph into a fresh VisitourCall
 * through two passes of readDataFromGraph, which also groups appointment triples by node label,
 * and then either fixes a single appointment or adds and rereads the call. delete removes the call
 * with function code 3. Each method builds its own proxy and VisitourCall, so only baseUri and id
 * are shared between calls.
 */
package edu.kit.aifb.step.resources;

import de.tourenserver.www.Appointment;
import de.tourenserver.www.VisiTourSoap;
import de.tourenserver.www.VisiTourSoapProxy;

import edu.kit.aifb.step.api.SemanticStateBasedResource;
import edu.kit.aifb.step.vocabs.HTTPM;
import edu.kit.aifb.step.vocabs.HYDRA;
import edu.kit.aifb.step.vocabs.STEP;
import edu.kit.aifb.step.wrapper.Utils;
import edu.kit.aifb.step.wrapper.VisitourCall;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.NotFoundException;
import javax.xml.bind.DatatypeConverter;

import jersey.repackaged.com.google.common.collect.Lists;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.http.MethodNotSupportedException;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.DC;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.namespace.XSD;

/**
 * Representation of Calls from FLS Visitour
 */
public class FlsVisitourCallInstance implements SemanticStateBasedResource {
	
	/**
	 * Subject URI of every triple that read and readDescription emit.
	 */
	private String baseUri;
	/**
	 * Passed to each VisitourCall and to the existence check in readDataFromGraph.
	 */
	private String id;
	
	@SuppressWarnings("unused")
	protected FlsVisitourCallInstance(String baseUri){		
		this.baseUri = baseUri;
		// With only a URI given, the id defaults to "0", and every VisitourCall built later uses
		// it.
		this.id = "0";
	}
	
	public FlsVisitourCallInstance(String baseUri, String id) {
		this.baseUri = baseUri;
		this.id = id;
	}

	/**
	 * Optional fields are emitted only when their getter is non-null. City, country, street,
	 * customer, zip and fieldmanager always appear, written through String.valueOf, which turns a
	 * null into the text null.
	 */
	@Override
	public Iterable<Node[]> read() throws RemoteException {
		VisiTourSoap visitour = new VisiTourSoapProxy();
		VisitourCall call = new VisitourCall(this.id);
		call.setFunctionCode(1); // Read Call
		// The call is looked up with showCallVisitour and then sent with function code 1. Every
		// getter below is read only after both return, and a RemoteException from either
		// propagates to the caller.
		Utils.showCallVisitour(visitour, call);
		Utils.callVisitour(visitour, call);

		List<Node[]> graph = new ArrayList<Node[]>();

		Node call_resource = new Resource(this.baseUri);

		Node hasState = new Resource("http://step.aifb.kit.edu/hasState");
		// The state is written as the numeric value from getStateValue, typed xsd:string.
		Literal state = new Literal(String.valueOf(call.getStateValue()), XSD.STRING);
		graph.add(new Node[] { call_resource, hasState, state });
		
		graph.add(new Node[] { call_resource, RDF.TYPE, new Resource("http://step.aifb.kit.edu/Auftrag") });
		
		Node hasExtID = new Resource("http://step.aifb.kit.edu/extId");
		Literal extid = new Literal(call.getExtId(), XSD.STRING);
		graph.add(new Node[] { call_resource, hasExtID, extid });

		// todo add Ref
		graph.add(new Node[] { call_resource, RDFS.LABEL, new Literal(call.getExtId(), XSD.STRING) });
		// Both the ext id and the VtId become rdfs:label values, so the resource carries two
		// labels.
		graph.add(new Node[] { call_resource, RDFS.LABEL, new Literal(String.valueOf(call.getVtId()), XSD.STRING) });
		Literal date = new Literal(DatatypeConverter.printDateTime(call.getDate()), XSD.DATETIME); 
		graph.add(new Node[] { call_resource, DC.DATE, date});
		if (call.getFixedDate() != null) {
			Node date_fixed = new Resource("http://step.aifb.kit.edu/fixedDate");
			Literal dateFixed = new Literal(DatatypeConverter.printDateTime(call.getFixedDate()), XSD.DATETIME); 
			graph.add(new Node[] { call_resource, date_fixed, dateFixed });}
		
		Node time_from = new Resource("http://step.aifb.kit.edu/timeFrom");
		Literal timeFrom = new Literal(DatatypeConverter.printDateTime(call.getTimeFrom()), XSD.DATETIME); 
		graph.add(new Node[] { call_resource, time_from, timeFrom });
		
		Node time_to = new Resource("http://step.aifb.kit.edu/timeTo");
		Literal timeTo = new Literal(DatatypeConverter.printDateTime(call.getTimeTo()), XSD.DATETIME); 
		graph.add(new Node[] { call_resource, time_to, timeTo });
		
		Node date_from = new Resource("http://step.aifb.kit.edu/dateFrom");
		// The date part is combined with the hour and minute of timeFrom. A dateFrom at 00:00 with
		// a timeFrom of 08:30 prints as 08:30 on that day; if dateFrom already holds a time of
		// day, the two are added together.
		Calendar dateCalFrom = call.getDateFrom();
		// This mutates the calendar returned by getDateFrom().
		dateCalFrom.add(Calendar.HOUR_OF_DAY, call.getTimeFrom().get(Calendar.HOUR_OF_DAY));
		dateCalFrom.add(Calendar.MINUTE, call.getTimeFrom().get(Calendar.MINUTE));
		Literal dateFrom = new Literal(DatatypeConverter.printDateTime(dateCalFrom), XSD.DATETIME);  
		graph.add(new Node[] { call_resource, date_from, dateFrom });
		
		Node date_to = new Resource("http://step.aifb.kit.edu/dateTo");
		// Same combination for the end of the window: dateTo plus the hour and minute of timeTo.
		Calendar dateCalTo = call.getDateTo();
		dateCalTo.add(Calendar.HOUR_OF_DAY, call.getTimeTo().get(Calendar.HOUR_OF_DAY));
		dateCalTo.add(Calendar.MINUTE, call.getTimeTo().get(Calendar.MINUTE));
		Literal dateTo = new Literal(DatatypeConverter.printDateTime(dateCalTo), XSD.DATETIME); 
		graph.add(new Node[] { call_resource, date_to, dateTo });
		
		if (call.getDistance() != null) {
			Node distance = new Resource("http://step.aifb.kit.edu/distance");
			Literal dis = new Literal(String.valueOf(call.getDistance()), XSD.STRING);
			graph.add(new Node[] { call_resource, distance, dis });}
		
		if (call.getDuration() != null) {
			Node dura = new Resource("http://step.aifb.kit.edu/duration");
			// Duration and driving time are typed xsd:integer, while distance stays xsd:string.
			Literal duration = new Literal(String.valueOf(call.getDuration()), XSD.INTEGER); 
			graph.add(new Node[] { call_resource, dura, duration });}
		
		if (call.getArrival() != null) {
			Node arri = new Resource("http://step.aifb.kit.edu/arrival");
			Literal arrival = new Literal(DatatypeConverter.printDateTime(call.getArrival()), XSD.DATETIME); 
			graph.add(new Node[] { call_resource, arri, arrival });}
		
		if (call.getDrivingTime() != null) {
			Node time = new Resource("http://step.aifb.kit.edu/drivingTime");
			Literal drivetime = new Literal(String.valueOf(call.getDrivingTime()), XSD.INTEGER);
			graph.add(new Node[] { call_resource, time, drivetime });}
		
		Node city = new Resource("http://step.aifb.kit.edu/city");
		Literal cit = new Literal(String.valueOf(call.getCity()), XSD.STRING);
		graph.add(new Node[] { call_resource, city, cit });
		
		Node country = new Resource("http://step.aifb.kit.edu/country");
		Literal cnt = new Literal(String.valueOf(call.getCountry()), XSD.STRING);
		graph.add(new Node[] { call_resource, country, cnt });
		
		Node street = new Resource("http://step.aifb.kit.edu/street");
		Literal str = new Literal(String.valueOf(call.getStreet()), XSD.STRING);
		graph.add(new Node[] { call_resource, street, str });

		Node customer = new Resource("http://step.aifb.kit.edu/customer");
		Literal cust = new Literal(String.valueOf(call.getCustomerExtID()), XSD.STRING);
		graph.add(new Node[] { call_resource, customer, cust });
		
		Node zip = new Resource("http://step.aifb.kit.edu/zip");
		Literal zi = new Literal(String.valueOf(call.getZIP()), XSD.STRING);
		graph.add(new Node[] { call_resource, zip, zi });
		
		// Geocoding runs on the same call object after the address fields have been written out,
		// and lng and lat are read from that object afterwards.
		Utils.callGeocode(visitour,call);
		Literal lng = new Literal(String.valueOf(call.getLng()), XSD.DOUBLE);
		Literal lat = new Literal(String.valueOf(call.getLat()), XSD.DOUBLE);
		graph.add(new Node[] { call_resource, new Resource("http://example.org/lng"), lng });
		graph.add(new Node[] { call_resource, new Resource("http://example.org/lat"), lat });
		
		Node fieldmanager = new Resource("http://step.aifb.kit.edu/hasFieldmanager");
		Literal fm = new Literal(String.valueOf(call.getFieldmanager()), XSD.STRING);
		graph.add(new Node[] { call_resource, fieldmanager, fm });
		
		//a Job may have none, one or multiple fieldmanager you are allowed to contain
		if(call.getListOfAllowedFieldmanagerIDs() != null && !call.getListOfAllowedFieldmanagerIDs().isEmpty()) {
			// Adds one hasAllowedFieldmanager triple per id, in list order; a null or empty list
			// adds none.
			for(String id : call.getListOfAllowedFieldmanagerIDs()) {
				Node allowedFieldmanager = new Resource("http://step.aifb.kit.edu/hasAllowedFieldmanager");
				Literal allowedFM = new Literal(String.valueOf(id), XSD.STRING);
				graph.add(new Node[] { call_resource, allowedFieldmanager, allowedFM });		
			}
		}
		
		if(call.getAreaOfExpertiseID() != null){
			Node expertise = new Resource("http://step.aifb.kit.edu/expertise");
			Literal area = new Literal(String.valueOf(call.getAreaOfExpertiseID()), XSD.STRING);
			graph.add(new Node[] { call_resource, expertise, area });
		}
		
		//a Job may (and should) have multiple appointments 
		if (call.getAppointments() != null){
			for(Appointment appoint : call.getAppointments()) {
				// The blank node label is the appointment's hash read as unsigned, so it has no minus sign.
				BNode appointment_node = new BNode(Integer.toUnsignedString(Objects.hashCode(appoint)));
				// This rdfs:comment triple with the call result is added inside the loop. With
				// three appointments the list holds it three times, because a List keeps
				// duplicates.
				graph.add(new Node[] { call_resource, RDFS.COMMENT, new Literal(String.valueOf(call.getCallResultInt()), XSD.INT) });
				Node appointment = new Resource("http://step.aifb.kit.edu/hasAppointment");	
				graph.add(new Node[] {call_resource, appointment, appointment_node});
				graph.add(new Node[] {appointment_node, RDF.TYPE, new Resource("http://step.aifb.kit.edu/Appointment")});
				// Each appointment's blank node carries its type, field manager, detour, cost,
				// date, and its info text as hasStatus.
				graph.add(new Node[] {appointment_node, new Resource("http://step.aifb.kit.edu/hasFieldmanager"), new Literal(appoint.getFMExtID(), XSD.STRING)});
				graph.add(new Node[] {appointment_node, new Resource("http://step.aifb.kit.edu/hasDetour"), new Literal(String.valueOf(appoint.getDetour()), XSD.STRING)});
				graph.add(new Node[] {appointment_node, new Resource("http://step.aifb.kit.edu/costs"), new Literal(String.valueOf(appoint.getCost()), XSD.STRING)});
				Literal appointDate = new Literal(DatatypeConverter.printDateTime(appoint.getDate()), XSD.DATETIME);
				graph.add(new Node[] {appointment_node, DC.DATE, appointDate});
				graph.add(new Node[] {appointment_node, new Resource("http://step.aifb.kit.edu/hasStatus"), new Literal(appoint.getInfo(), XSD.STRING)});
				}}
		
		// The info text is a holder object. Only its value is written, and only when both the
		// holder and the value are non-null.
		if(call.getInfoText() != null && call.getInfoText().value != null){
			Literal infotext = new Literal(String.valueOf(call.getInfoText().value), XSD.STRING);
			graph.add(new Node[] { call_resource, RDFS.COMMENT, infotext });
		}
		
		if(call.getSequence() != null){
			Node sequence = new Resource("http://vocab.org/transit/terms/sequence");
			Literal seq = new Literal(String.valueOf(call.getSequence()), XSD.STRING);
			graph.add(new Node[] { call_resource, sequence, seq });
		}
		
		if(call.getSkills() != null){
			Node skills = new Resource("http://step.aifb.kit.edu/skills");
			Literal skill = new Literal(String.valueOf(call.getSkills()), XSD.STRING);
			graph.add(new Node[] { call_resource, skills, skill });
		}
		
		return graph;
	}

	/**
	 * Each operation is a blank node labelled with its method name. PUT declares that it expects
	 * STEP.JOB, and the status codes are given as one space-separated string.
	 */
	@Override
	public Iterable<Node[]> readDescription() {
		List<Node[]> graph = new ArrayList<Node[]>();

		Node call_resource = new Resource(this.baseUri);
		graph.add(new Node[] { call_resource, RDF.TYPE, HYDRA.Resource });

		Node get = new BNode("GET");
		graph.add(new Node[] { call_resource, HYDRA.operation, get });
		graph.add(new Node[] { get, HYDRA.method, HTTPM.GET });
		Literal getreturns = new Literal("200 404 500", XSD.STRING);
		graph.add(new Node[] { get, HYDRA.statusCodes, getreturns });
		Literal getdescription = new Literal("description", XSD.STRING);
		graph.add(new Node[] { get, HYDRA.returns, getdescription });

		Node put = new BNode("PUT");
		graph.add(new Node[] { call_resource, HYDRA.operation, put });
		graph.add(new Node[] { put, HYDRA.method, HTTPM.PUT });
		Literal putreturns = new Literal("200 404 500", XSD.STRING);
		graph.add(new Node[] { put, HYDRA.statusCodes, putreturns });
		graph.add(new Node[] { put, HYDRA.expects, STEP.JOB });

		Node delete = new BNode("DELETE");
		graph.add(new Node[] { call_resource, HYDRA.operation, delete });
		graph.add(new Node[] { delete, HYDRA.method, HTTPM.DELETE });
		Literal deletereturns = new Literal("200 404 500", XSD.STRING);
		graph.add(new Node[] { delete, HYDRA.statusCodes, deletereturns });

		return graph;
	}

	// method to create the appointment
	@Override
	public boolean update(Iterable<Node[]> nodes) throws RemoteException {
		// Parses the incoming graph into a new VisitourCall. If the state is confirmed (2), it
		// books exactly one appointment; otherwise it sends function code 0 and then 1. Every path
		// that does not throw returns true.
		if (this.id == null) // Reaching this state would be rather weird.
			throw new NotFoundException();

		VisiTourSoap visitour = new VisiTourSoapProxy();
		VisitourCall call = new VisitourCall(this.id);
		Map<String, List<Node[]>> appointments = new HashMap<>();

		// Copies the triples into a list so the graph can be walked twice below.
		List<Node[]> graph = Lists.newArrayList(nodes);
	
		// Two passes are needed because an appointment node's triples can come before the
		// hasAppointment triple that registers its label. For [_:a type Appointment] followed by
		// [call hasAppointment _:a], pass one leaves an empty list under a, and pass two adds the
		// type triple.
		readDataFromGraph(visitour, graph, call, appointments);
		readDataFromGraph(visitour, graph, call, appointments);	
	
		/*
		 * check if all necessary information are given
		 */
		try {
			// Missing input is signalled by MissingArgumentException, which is rethrown as a
			// RemoteException carrying its message.
			call.hasSufficientInformation();
		} catch (MissingArgumentException e) {
			throw new RemoteException("Necessary parameter is missing: " + e.getMessage());
		}
		//booking an appointment
		if(call.getState() == 2 && !appointments.isEmpty()){
			if(appointments.size() > 1)
				throw new RemoteException("Too many appointments detected. Please send exactly one in order to confirm the Call!");
			else if(appointments.size() == 1) {
				// The triples of the single entry go to fixAppointment, and the call is sent once,
				// skipping the add-and-read sequence below.
				call.fixAppointment(appointments.entrySet().iterator().next().getValue());
				Utils.callVisitour(visitour, call);				return true; 
			}
		}
		else if (call.getState() == 2 && appointments.isEmpty()) {
			throw new RemoteException("No appointment detected. Please send exactly one in order to confirm the Call!");
		}
		//a new call is added
		call.setFunctionCode(0);
		Utils.callVisitour(visitour, call);
		call.setFunctionCode(1);
		Utils.callVisitour(visitour, call);
		return true;
	}

	/**
	 * Extract data from Nodes and assign them to the call and fieldmanager
	 * TODO FEEDBACK ON FAILING
	 * @throws RemoteException 
	 */
	private void readDataFromGraph(VisiTourSoap visitour, Iterable<Node[]> graph, VisitourCall call, Map<String, List<Node[]>> appointments) throws RemoteException {
		// In case of a non-existing extID, throw
		// TODO check whether UNIQUE
		if (!Utils.visitourContainsCall(visitour, this.id)) {
			throw new NotFoundException("Missing Call for ExtId: " + this.id);
		}
		
		// Predicates are matched by a substring of their lowercased label rather than by exact
		// URI, so any namespace works and one predicate can trigger more than one branch. Except
		// for hasstate, the object must be a Literal to be used.
		for (Node[] triple : graph) {
			// A hasstate triple must carry recorded or confirmed. Any other object label, Literal
			// or not, aborts the whole update with a RemoteException.
			if (triple[1].getLabel().toLowerCase().contains("hasstate"))
				switch (triple[2].getLabel()) {
				case "recorded":
					call.setState(1);
					break;
				case "confirmed":
					call.setState(2);
					break;
				default:
					throw new RemoteException("Can not process relation " + triple[1].getLabel() + ". Supply one of {'recorded','confirmed'} or dismiss this triple.");
				}
			
			if (triple[1].getLabel().toLowerCase().contains("country") && triple[2] instanceof Literal) {
				call.setCountry(triple[2].getLabel());
			}
			if (triple[1].getLabel().toLowerCase().contains("zip") && triple[2] instanceof Literal) {
				call.setZIP(triple[2].getLabel());
			}
			if (triple[1].getLabel().toLowerCase().contains("city") && triple[2] instanceof Literal) {
				call.setCity(triple[2].getLabel());
			}
			if (triple[1].getLabel().toLowerCase().contains("street") && triple[2] instanceof Literal) {
				call.setStreet(triple[2].getLabel());
			}
			if (triple[1].getLabel().toLowerCase().contains("hnr") && triple[2] instanceof Literal) {
				call.setHNr(triple[2].getLabel());
			}
			
			
			if (triple[1].getLabel().toLowerCase().contains("areaofexpertiseid") && triple[2] instanceof Literal) {
				call.setAreaOfExpertiseID(triple[2].getLabel());
			}
			if (triple[1].getLabel().toLowerCase().contains("skills") && triple[2] instanceof Literal) {
				call.setSkills(triple[2].getLabel());
			}
			if (triple[1].getLabel().toLowerCase().contains("maxkm") && triple[2] instanceof Literal) {
				// maxkm and duration go through Integer.valueOf, so a non-numeric label throws
				// NumberFormatException out of update.
				call.setMaxKm(Integer.valueOf(triple[2].getLabel()));
			}
			
			if (triple[1].getLabel().toLowerCase().contains("datefrom") && triple[2] instanceof Literal) {
				// Dates and times are parsed with DatatypeConverter.parseDate, and a label it
				// cannot parse throws out of update.
				call.setDateFrom(DatatypeConverter.parseDate(triple[2].getLabel()));
			}
			if (triple[1].getLabel().toLowerCase().contains("dateto") && triple[2] instanceof Literal) {
				call.setDateTo(DatatypeConverter.parseDate(triple[2].getLabel()));
			}
			if (triple[1].getLabel().toLowerCase().contains("timefrom") && triple[2] instanceof Literal) {
				call.setTimeFrom(DatatypeConverter.parseDate(triple[2].getLabel()));
			}
			if (triple[1].getLabel().toLowerCase().contains("timeto") && triple[2] instanceof Literal) {
				call.setTimeTo(DatatypeConverter.parseDate(triple[2].getLabel()));
			}
			if (triple[1].getLabel().toLowerCase().contains("duration") && triple[2] instanceof Literal) {
				call.setDuration(Integer.valueOf(triple[2].getLabel()));
			}

			
			if (triple[1].getLabel().toLowerCase().contains("prefferedfieldmanager") && triple[2] instanceof Literal) {
				call.setPreferredFieldmanagerID(triple[2].getLabel());
			}		
			if (triple[1].getLabel().toLowerCase().contains("allowedfieldmanager") && triple[2] instanceof Literal) {
				// Allowed field manager ids accumulate through addAllowedFieldmanagerIDs. Because
				// update runs this method twice, each id is passed to it on both passes.
				call.addAllowedFieldmanagerIDs(triple[2].getLabel());
			}		
			
			// TODO: This solution is quite sketchy... the problem is that there's an appointment_uri, and then
			// an appointment_node with the appointments. This loop sees the uri before the appointment_node,
			// so we have to add this blank key, and populate the appointment list only once the node appears.
			if (triple[1].getLabel().toLowerCase().contains("hasappointment") && ! appointments.containsKey(triple[2].getLabel())) {
				// The object label becomes the key, so appointment nodes are matched against later
				// subjects by label text only.
				List<Node[]> g = new ArrayList<Node[]>();
				appointments.put(triple[2].getLabel(), g);
			}
			
			// Adds every triple whose subject is a known appointment node, once over both passes.
			if (appointments.containsKey(triple[0].getLabel())) {
				List<Node[]> g = appointments.get(triple[0].getLabel());
				if (g == null)  g = new ArrayList<Node[]> ();
				if (!g.contains(triple)) g.add(triple);
				appointments.put(triple[0].getLabel(), g);
			}
		}
	}

	@Override
	public String create(Iterable<Node[]> nodes) throws RemoteException, MissingArgumentException {
		return null; // no implementation of this method
		//TODO: is there any point in merging the update here?
	}

	/**
	 * Looks the call up first. A VtId of 0 after the lookup throws RemoteException, and true is
	 * returned only after the function code 3 request has been sent.
	 */
	@Override
	public boolean delete() throws RemoteException, MethodNotSupportedException {
		// Without an id, throw NotFound
		if (this.id == null)
			throw new NotFoundException();

		VisiTourSoap visitour = new VisiTourSoapProxy();
		VisitourCall call = new VisitourCall(this.id);
		Utils.showCallVisitour(visitour, call);
		if(call.getVtId() != 0) {
			// Don't really think there is a sane way of parsing the callresultint except from establishing a list with all possible outcomes of distance.
			// A call read with a state of 5 or more is reported as not supported, and not deleted.
			if(call.getState() >= 5)
				throw new MethodNotSupportedException("");	
			call.setFunctionCode(3); // delete
			Utils.callVisitour(visitour, call);
		}
		else
			throw new RemoteException();

		return true;
	}

	/**
	 * Returns an empty list rather than null.
	 */
	@Override
	public List<Resource> contains() {
		// node has no children
		return new ArrayList<Resource>();
	}

	@Override
	public SemanticStateBasedResource retrieve(String id) {
		// node has no children
		return null;
	}

}
