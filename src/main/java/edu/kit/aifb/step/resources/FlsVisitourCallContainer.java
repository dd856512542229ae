/*
 * Exposes a JAX-RS container, rooted at a base URI, that describes itself in Hydra terms, lists
 * existing calls and turns posted RDF into new calls on a remote SOAP scheduling service. Incoming
 * triples are matched by predicate label onto a VisitourCall, which is sent twice through
 * Utils.callVisitour, with function code 0 and then 1. The appointments it then holds are rendered
 * as triples. The normalized base URI is the only state, and it prefixes the container, call and
 * appointment URIs. Single calls are served by FlsVisitourCallInstance objects that retrieve
 * builds, while update and delete return false.
 */
package edu.kit.aifb.step.resources;

import de.tourenserver.www.Appointment;
import de.tourenserver.www.ExecuteSQLResponseExecuteSQLResult;
import de.tourenserver.www.VisiTourSoap;
import de.tourenserver.www.VisiTourSoapProxy;

import edu.kit.aifb.step.api.SemanticStateBasedResource;
import edu.kit.aifb.step.vocabs.HTTPM;
import edu.kit.aifb.step.vocabs.HYDRA;
import edu.kit.aifb.step.vocabs.STEP;
import edu.kit.aifb.step.wrapper.Utils;
import edu.kit.aifb.step.wrapper.VisitourCall;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import org.apache.axis.message.MessageElement;
import org.apache.commons.cli.MissingArgumentException;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.DC;
import org.semanticweb.yars.nx.namespace.LDP;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.namespace.XSD;

/**
 * This class describes the behavior of the container opening the api for working with visitour calls
 */
@Path("/")
public class FlsVisitourCallContainer implements SemanticStateBasedResource {
	/**
	 * Guaranteed by the constructor to end with a slash, so appending an ID such as "42" yields a
	 * child URI directly under the container.
	 */
	private String baseUri;
	
	/**
	 * Ensures that the stored base URI ends with a trailing slash
	 * @param baseUri the base path of the wrapper
	 */
	public FlsVisitourCallContainer(String baseUri) {
		// Appends the slash only when it is missing, so "/api" becomes "/api/" while "/api/" is
		// kept as is. A null argument fails here with NullPointerException.
		if(baseUri.endsWith("/"))
			this.baseUri = baseUri;
		else
			this.baseUri = baseUri + "/";
	}
	
	@Override
	public Iterable<Node[]> read() {
		// GET on the container returns its description rather than a listing of calls; contains()
		// supplies that listing separately.
		return readDescription();
	}

	@Override
	public Iterable<Node[]> readDescription() {
		// Builds a fresh list on each call, and each entry is one subject-predicate-object triple.
		List<Node[]> graph = new ArrayList<Node[]>();
		
		// Base description
		Node base = new Resource(baseUri);
		// The container node is typed as a Hydra Resource and carries a human-readable
		// description.
		graph.add(new Node[]{base,HYDRA.description, new Literal ("the fls visitour REST web service",XSD.STRING)});
		graph.add(new Node[]{base,RDF.TYPE, HYDRA.Resource});
		
		// Describe contained resources
		Node call = new Resource(baseUri + "{extId}");
		// The "{extId}" suffix is a URI template for the members, not a real resource. It is typed
		// as a STEP job, the same class the POST operation expects.
		graph.add(new Node[]{base,LDP.CONTAINS,call});
		graph.add(new Node[]{call, RDF.TYPE, STEP.JOB});
		
		// Get
		Node get = new BNode("GET");
		// Operations hang off blank nodes labelled by their HTTP method, and the two distinct
		// labels keep the GET and POST descriptions apart.
		graph.add(new Node[]{base,HYDRA.operation,get});
		graph.add(new Node[]{get,HYDRA.method,HTTPM.GET});
		graph.add(new Node[]{get,HYDRA.returns,new Literal("description",XSD.STRING)});
		
		// Post
		Node post = new BNode("POST");
		graph.add(new Node[]{base,HYDRA.operation,post});
		graph.add(new Node[]{post,HYDRA.method,HTTPM.POST});
		graph.add(new Node[]{post,HYDRA.expects,STEP.JOB});
		graph.add(new Node[]{post,HYDRA.returns,new Literal("new location",XSD.STRING)});
		// The status codes are advertised as one space-separated string literal, not as separate
		// values.
		graph.add(new Node[]{post,HYDRA.statusCodes, new Literal("200 404 409 500", XSD.STRING)});
		
		// Extras
		graph.add(new Node[]{base,RDF.TYPE, new Resource("http://www.fastleansmart.com/en/products/fls-visitour/")});
		
		return graph;
	}

	@Override
	public String create(Iterable<Node[]> input) throws RemoteException, MissingArgumentException {
		//get instance of visitour client
		VisiTourSoap visitour = new VisiTourSoapProxy();
		// Starts with an empty external ID, and the triples below fill in the fields.
		VisitourCall callObject = new VisitourCall("");

		//parse input
		for (Node[] node : input) {
			// Each triple is tested against every key. The lowercased predicate label only has to
			// contain the key somewhere, namespace included, and the object must be a Literal, so
			// other objects are ignored. A later triple for the same key replaces the earlier
			// value. The ID is checked against the service before use, and a taken ID ends the
			// whole request with IllegalArgumentException.
			if (node[1].getLabel().toLowerCase().contains("extid") && node[2] instanceof Literal) {
				String extId = node[2].getLabel();
				if (Utils.visitourContainsCall(visitour, extId)) {
					throw new IllegalArgumentException("The ExtId is already taken.");
				}
				callObject.setExtId(extId);
			}
			  
			if (node[1].getLabel().toLowerCase().contains("country") && node[2] instanceof Literal) {
				callObject.setCountry(node[2].getLabel());
			}
			  
			if (node[1].getLabel().toLowerCase().contains("zip") && node[2] instanceof Literal) {
				callObject.setZIP(node[2].getLabel());
			}
			 
			 if (node[1].getLabel().toLowerCase().contains("city") && node[2] instanceof Literal) {
				 callObject.setCity(node[2].getLabel());
			 }
			  
			 if (node[1].getLabel().toLowerCase().contains("street") && node[2] instanceof Literal) {
				 callObject.setStreet(node[2].getLabel());
			 }
			  
			 if (node[1].getLabel().toLowerCase().contains("hnr") && node[2] instanceof Literal) {
				 callObject.setHNr(node[2].getLabel());
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("areaofexpertiseid") && node[2] instanceof Literal) {
				 callObject.setAreaOfExpertiseID(node[2].getLabel());
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("maxkm") && node[2] instanceof Literal) {
				 // Integer.valueOf throws NumberFormatException, a subclass of
				 // IllegalArgumentException, for non-numeric text such as "5km".
				 callObject.setMaxKm(Integer.valueOf(node[2].getLabel()));
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("datefrom") && node[2] instanceof Literal) {
				 // DatatypeConverter.parseDate expects the XML Schema date lexical form and throws
				 // IllegalArgumentException for any other text.
				 callObject.setDateFrom(DatatypeConverter.parseDate(node[2].getLabel()));
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("dateto") && node[2] instanceof Literal) {
				 callObject.setDateTo(DatatypeConverter.parseDate(node[2].getLabel()));
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("timefrom") && node[2] instanceof Literal) {
				 // Times also go through parseDate, so they must be given in that date form and
				 // not as a bare time of day.
				 callObject.setTimeFrom(DatatypeConverter.parseDate(node[2].getLabel()));
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("timeto") && node[2] instanceof Literal) {
				 callObject.setTimeTo(DatatypeConverter.parseDate(node[2].getLabel()));
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("duration") && node[2] instanceof Literal) {
				 callObject.setDuration(Integer.valueOf(node[2].getLabel()));
			 }
			 
			 // The key is matched in exactly this spelling, so a predicate spelled with
			 // "preferred" does not contain it.
			 if (node[1].getLabel().toLowerCase().contains("prefferedfieldmanager") && node[2] instanceof Literal) {
				 callObject.setPreferredFieldmanagerID(node[2].getLabel());
			 }
			 
			 if (node[1].getLabel().toLowerCase().contains("allowedfieldmanager") && node[2] instanceof Literal) {
				 // Uses an add method instead of a setter, so every matching triple is passed on
				 // and several allowed field managers can be given.
				 callObject.addAllowedFieldmanagerIDs(node[2].getLabel());
			 }
		}
		// check that the call carries all required information
		callObject.hasSufficientInformation();
		
		// perform call to visitour
		callObject.setFunctionCode(0);
		// The same call object is sent twice, first with function code 0 and then with code 1. The
		// appointments and the call result are read from it only after the second send.
		Utils.callVisitour(visitour, callObject);
		callObject.setFunctionCode(1);
		Utils.callVisitour(visitour, callObject);
		
		// parse response for client
		List<Node[]> graph = new ArrayList<>();    	
    	// The response graph starts as a copy of the posted triples, and the appointment triples
    	// are appended after them.
    	input.forEach(node -> graph.add(node));
  
    	Node base = new Resource(baseUri);
    	  
    	if (callObject.getAppointments() != null) {
    		for (Appointment appointment : callObject.getAppointments()) {
    			// Appointment URIs are built from the field manager's external ID, so two
    			// appointments for the same field manager share one node.
    			Node appointment_node = new Resource(baseUri + appointment.getFMExtID());
    			
    			// The call result integer is attached to the container node inside the loop, once
    			// per appointment, as an untyped literal.
    			graph.add(new Node[]{base, new Resource("http://step.aifb.kit.edu/hasCallState"), new Literal(String.valueOf(callObject.getCallResultInt()))});
    			
    			graph.add(new Node[]{base, new Resource("http://step.aifb.kit.edu/hasAppointment"), appointment_node});
    			
    			// fieldmanager and the appointment for him
    			graph.add(new Node[]{appointment_node, RDF.TYPE, new Resource("http://step.aifb.kit.edu/Appointment")});
    			graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasFieldmanager"), new Literal(appointment.getFMExtID(), XSD.STRING)});
    			graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasDetour"), new Literal(String.valueOf(appointment.getDetour()), XSD.STRING)});
    			graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/costs"), new Literal(String.valueOf(appointment.getCost()), XSD.STRING)});
    			
    			// The date and the time are both printed as xsd:dateTime and attached with the
    			// same DC date predicate.
    			Literal date = new Literal(DatatypeConverter.printDateTime(appointment.getDate()), XSD.DATETIME);
    			graph.add(new Node[]{appointment_node, DC.DATE, date});
    			
    			Literal time = new Literal(DatatypeConverter.printDateTime(appointment.getTime()), XSD.DATETIME);
    			graph.add(new Node[]{appointment_node, DC.DATE, time});
    			
    			//get the status of this appointment
    			if (appointment.getStatus() != 1) {
    				// some problem
    				graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasStatus"), new Literal(appointment.getInfo(), XSD.STRING)});	
    			} else {
    				// A status of 1 is reported as "ok"; any other status carries the service's
    				// info text instead.
    				graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasStatus"), new Literal("ok", XSD.STRING)});
    			}
    		}
    	}
			
		// The new call's URI is the base URI plus the external ID, so base "/api/" and ID "42"
		// give "/api/42".
		return baseUri +  callObject.getExtId();
	}

	/**
	 * Returns false and changes nothing.
	 */
	@Override
	public boolean update(Iterable<Node[]> n) {
		// we don't use this method
		return false;
	}

	/**
	 * Returns false without contacting the service.
	 */
	@Override
	public boolean delete() {
		// deleting all contents is not supported
		return false;
	}

	/**
	 * Builds the instance for baseUri + extId without asking the service whether that call exists.
	 */
	@Override
	public SemanticStateBasedResource retrieve(String extId) { 
		return new FlsVisitourCallInstance(baseUri + extId, extId);
	}

	@Override
	public List<Resource> contains() throws RemoteException {
		// Queries the ID column of every row in the vtsauftrag table through the service's SQL
		// operation.
		VisiTourSoap visitour = new VisiTourSoapProxy();
		
		// retrieve the IDs of all calls and return a resource for each of them
		ExecuteSQLResponseExecuteSQLResult calls = visitour.executeSQL("SELECT ID FROM vtsauftrag");
		
		List<Resource> contains = new ArrayList<Resource>();
		
		
		// Reads the result elements from index 1 on. For each one it walks the nested data sets,
		// tables and columns, and any column whose text contains "<ID>" becomes a member URI.
		for (int i=1; i < calls.get_any().length; i++) {
		    try {
		    	//the return value of the executeSQL request is nested xml
			    System.out.println(calls.get_any()[i].getAsString());
			    List<MessageElement> dataSets = calls.get_any()[i].getChildren();
			    for (MessageElement dataSet:dataSets){
			    	List<MessageElement> tables = dataSet.getChildren();
			    	for (MessageElement table:tables){
			    		List<MessageElement> columns = table.getChildren();
			    		for (MessageElement child:columns){
			    		if(child.getAsString().contains("<ID>")){
			    			// The column text must begin with "<ID>". For example, "<ID>42</ID>"
			    			// has its last "<" at index 6, so substring(4, 6) yields "42" and the
			    			// URI is baseUri + "42".
			    			int lastIndex=child.getAsString().lastIndexOf("<");
			    			// strip the surrounding <ID> tags
			    			contains.add(new Resource(baseUri + child.getAsString().substring(4, lastIndex)));
			    			}	
			    		}
			    	}
			    }
		    	
		   }catch (Exception e) {
		    	// A failure in one element is printed and skipped, so the remaining elements are
		    	// still listed.
		    	e.printStackTrace();
			}
		}
		
		// The list is empty when the query yields no ID columns.
		return contains;
	}
	
	/**
	 * Parses input and calls the service the same way create does, but reports the outcome as a
	 * JAX-RS response instead of an exception. It answers 409 with the existing URI as Location
	 * for a taken ID, and 406 when required information is missing or values are malformed. It
	 * answers 500 with an RDF error graph when the service call fails, and 201 with the new URI on
	 * success.
	 */
	private Response createNewApiCallInstance(Iterable<Node[]> input) throws URISyntaxException {
		//get instance of visitour client
		VisiTourSoap visitour = new VisiTourSoapProxy();
		VisitourCall callObject = new VisitourCall("");

		//parse input
		try {
			for (Node[] node : input) {
				if (node[1].getLabel().toLowerCase().contains("extid") && node[2] instanceof Literal) {
					String extId = node[2].getLabel();
					if (Utils.visitourContainsCall(visitour, extId)) {
						// Returns before any later triple is read, with Location pointing at the
						// existing call.
						return Response.status(Response.Status.CONFLICT).location(new URI(baseUri + extId)).build();
					}
					callObject.setExtId(extId);
				}
				  
				if (node[1].getLabel().toLowerCase().contains("country") && node[2] instanceof Literal) {
					callObject.setCountry(node[2].getLabel());
				}
				  
				if (node[1].getLabel().toLowerCase().contains("zip") && node[2] instanceof Literal) {
					callObject.setZIP(node[2].getLabel());
				}
				 
				 if (node[1].getLabel().toLowerCase().contains("city") && node[2] instanceof Literal) {
					 callObject.setCity(node[2].getLabel());
				 }
				  
				 if (node[1].getLabel().toLowerCase().contains("street") && node[2] instanceof Literal) {
					 callObject.setStreet(node[2].getLabel());
				 }
				  
				 if (node[1].getLabel().toLowerCase().contains("hnr") && node[2] instanceof Literal) {
					 callObject.setHNr(node[2].getLabel());
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("areaofexpertiseid") && node[2] instanceof Literal) {
					 callObject.setAreaOfExpertiseID(node[2].getLabel());
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("maxkm") && node[2] instanceof Literal) {
					 callObject.setMaxKm(Integer.valueOf(node[2].getLabel()));
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("datefrom") && node[2] instanceof Literal) {
					 callObject.setDateFrom(DatatypeConverter.parseDate(node[2].getLabel()));
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("dateto") && node[2] instanceof Literal) {
					 callObject.setDateTo(DatatypeConverter.parseDate(node[2].getLabel()));
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("timefrom") && node[2] instanceof Literal) {
					 callObject.setTimeFrom(DatatypeConverter.parseDate(node[2].getLabel()));
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("timeto") && node[2] instanceof Literal) {
					 callObject.setTimeTo(DatatypeConverter.parseDate(node[2].getLabel()));
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("duration") && node[2] instanceof Literal) {
					 callObject.setDuration(Integer.valueOf(node[2].getLabel()));
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("prefferedfieldmanager") && node[2] instanceof Literal) {
					 callObject.setPreferredFieldmanagerID(node[2].getLabel());
				 }
				 
				 if (node[1].getLabel().toLowerCase().contains("allowedfieldmanager") && node[2] instanceof Literal) {
					 callObject.addAllowedFieldmanagerIDs(node[2].getLabel());
				 }
			}
			
			// check that the call carries all required information
			if (!callObject.hasSufficientInformation()) {
				// Rejects with 406 and an empty body before anything is sent to the service.
				return Response.status(Response.Status.NOT_ACCEPTABLE).build();
			}
			
			// perform call to visitour
			callObject.setFunctionCode(0);
			// As in create, code 0 is sent first and code 1 second on the same object.
			Utils.callVisitour(visitour, callObject);
			callObject.setFunctionCode(1);
			Utils.callVisitour(visitour, callObject);
			
			// parse response for client
			List<Node[]> graph = new ArrayList<>();    	
	    	input.forEach(node -> graph.add(node));
	  
	    	Node base = new Resource(baseUri);
	    	  
	    	if (callObject.getAppointments() != null) {
	    		for (Appointment appointment : callObject.getAppointments()) {
	    			Node appointment_node = new Resource(baseUri + appointment.getFMExtID());
	    			
	    			graph.add(new Node[]{base, new Resource("http://step.aifb.kit.edu/hasCallState"), new Literal(String.valueOf(callObject.getCallResultInt()))});
	    			
	    			graph.add(new Node[]{base, new Resource("http://step.aifb.kit.edu/hasAppointment"), appointment_node});
	    			
	    			// fieldmanager and the appointment for him
	    			graph.add(new Node[]{appointment_node, RDF.TYPE, new Resource("http://step.aifb.kit.edu/Appointment")});
	    			graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasFieldmanager"), new Literal(appointment.getFMExtID(), XSD.STRING)});
	    			graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasDetour"), new Literal(String.valueOf(appointment.getDetour()), XSD.STRING)});
	    			graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/costs"), new Literal(String.valueOf(appointment.getCost()), XSD.STRING)});
	    			
	    			Literal date = new Literal(DatatypeConverter.printDateTime(appointment.getDate()), XSD.DATETIME);
	    			graph.add(new Node[]{appointment_node, DC.DATE, date});
	    			
	    			Literal time = new Literal(DatatypeConverter.printDateTime(appointment.getTime()), XSD.DATETIME);
	    			graph.add(new Node[]{appointment_node, DC.DATE, time});
	    			
	    			//get the status of this appointment
	    			if (appointment.getStatus() != 1) {
	    				// some problem
	    				graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasStatus"), new Literal(appointment.getInfo(), XSD.STRING)});	
	    			} else {
	    				graph.add(new Node[]{appointment_node, new Resource("http://step.aifb.kit.edu/hasStatus"), new Literal("ok", XSD.STRING)});
	    			}
	    		}
	    	}
		} catch (RemoteException e) {
			List<Node[]> error_graph = new ArrayList<>();
			// The info text that the service left on the call object is preferred over the
			// exception message, and both paths answer 500.
			if (callObject.getInfoText() != null && callObject.getInfoText().value != null) {
				error_graph.add(new Node[]{new BNode("error"), RDFS.COMMENT, new Literal(callObject.getInfoText().value)});
				return Response.serverError().entity(new GenericEntity<Iterable<Node[]>>(error_graph) {}).build();
			}
			error_graph.add(new Node[]{new BNode("error"), RDFS.COMMENT, new Literal(e.getMessage())});
			return Response.serverError().entity(new GenericEntity<Iterable<Node[]>>(error_graph) {}).build();
		} catch (MissingArgumentException e) {
			List<Node[]> error_graph = new ArrayList<>();
			// With info text present the answer is 500; with only the exception message it is 406.
			if (callObject.getInfoText() != null && callObject.getInfoText().value != null) {
				error_graph.add(new Node[]{new BNode("error"), RDFS.COMMENT, new Literal(callObject.getInfoText().value)});
				return Response.serverError().entity(new GenericEntity<Iterable<Node[]>>(error_graph) {}).build();
			}
			error_graph.add(new Node[]{new BNode("error"), RDFS.COMMENT, new Literal(e.getMessage())});
			return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new GenericEntity<Iterable<Node[]>>(error_graph) {}).build();
		} catch (IllegalArgumentException e) {
			List<Node[]> error_graph = new ArrayList<>();
			// Catches the NumberFormatException from Integer.valueOf and the parse errors from
			// DatatypeConverter, since both are IllegalArgumentExceptions. It answers with a fixed
			// hint instead of the exception text.
			error_graph.add(new Node[]{new BNode("error"), RDFS.COMMENT, new Literal("Please supply data in the correct format!")});
			return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new GenericEntity<Iterable<Node[]>>(error_graph) {}).build();
		}
		
		// Reached only when parsing and both service calls succeed, and answers 201 Created with
		// Location baseUri + extId.
		return Response.created(new URI(baseUri + callObject.getExtId())).build();
	}
}
