/*
 * Defines the operations an API resource must offer: reading its state and its description as
 * arrays of RDF nodes, creating, updating and deleting, looking up a child by external ID and
 * listing contained resources. Most of them declare RemoteException, which callers must handle.
 */
package edu.kit.aifb.step.api;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.http.MethodNotSupportedException;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;

/**
 * Interface to assure containment of all required methods needed by the API
 */
public interface SemanticStateBasedResource {
	public Iterable<Node[]> read () throws  RemoteException;
	
	public Iterable<Node[]> readDescription ();
	
	public boolean update (Iterable<Node[]> n) throws RemoteException;
	
	public String create (Iterable<Node[]> n) throws RemoteException, MissingArgumentException;
	
	public boolean delete () throws RemoteException, MethodNotSupportedException;		
	
	public SemanticStateBasedResource retrieve (String extId) throws RemoteException;
	
	public List<Resource> contains () throws  RemoteException;
}
