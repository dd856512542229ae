/*
 * Serves the root entry resource of the service. Reading it returns its own Hydra description,
 * which links the call and fieldmanager containers as children under baseUri and advertises GET as
 * the only operation. Write operations are refused by returning false or null instead of throwing.
 */
package edu.kit.aifb.step.resources;

import edu.kit.aifb.step.api.SemanticStateBasedResource;
import edu.kit.aifb.step.vocabs.HTTPM;
import edu.kit.aifb.step.vocabs.HYDRA;
import edu.kit.aifb.step.vocabs.STEP;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;

import org.apache.commons.cli.MissingArgumentException;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.LDP;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.namespace.XSD;

/**
 * Entry Point
 */
@Path("/")
public class FlsVisitourContainer implements SemanticStateBasedResource {
	
	private String baseUri;
	
	public FlsVisitourContainer(String baseUri) {
		this.baseUri = baseUri;
	}

	@Override
	public Iterable<Node[]> read() {
		// GET on the root returns exactly the description triples.
		return readDescription();
	}

	@Override
	public Iterable<Node[]> readDescription() {
		List<Node[]> graph = new ArrayList<Node[]>();
		Node base = new Resource(this.baseUri);
		
		Literal description = new Literal("the fls visitour REST web service", XSD.STRING);
		graph.add(new Node[] {base, HYDRA.description, description });
		
		graph.add(new Node[] {base, RDF.TYPE, HYDRA.Resource });
		
		Node get = new BNode("GET");
		graph.add(new Node[] {base, HYDRA.operation, get });
		graph.add(new Node[] {get, HYDRA.method, HTTPM.GET });
		graph.add(new Node[] {get, HYDRA.statusCodes, new Literal("200 404 500", XSD.STRING) });
		graph.add(new Node[] {get, HYDRA.returns, new Literal("description", XSD.STRING) });
		
		// Child URIs are formed by appending to baseUri, so baseUri needs a trailing slash: a base
		// ending in api/ yields api/call/ and api/fieldmanager/.
		Node callApi = new Resource(this.baseUri+"call/");
		graph.add(new Node[] {base,  LDP.CONTAINS, callApi});	
		graph.add(new Node[] {callApi, RDF.TYPE, HYDRA.Resource});
		
		Node fm = new Resource(this.baseUri+"fieldmanager/");
		graph.add(new Node[] {base,  LDP.CONTAINS, fm});	
		// The fieldmanager child is typed STEP.FieldManager, while the call child is typed only as
		// a Hydra resource.
		graph.add(new Node[] {fm, RDF.TYPE, STEP.FieldManager});

		graph.add(new Node[] {base,  RDFS.SEEALSO, new Resource("http://www.fastleansmart.com/en/products/fls-visitour/")});
		
		return graph;
	}

	@Override
	public boolean update(Iterable<Node[]> nodes) {
		// node has no children
		return false;
	}

	@Override
	public String create(Iterable<Node[]> nodes) throws RemoteException, MissingArgumentException {
		// node has no children
		return null;
	}

	@Override
	public boolean delete() {
		// dont support deleting the World Container
		return false;
	}

	/**
	 * Returns null, whereas the call instance and fieldmanager container return an empty list.
	 */
	@Override
	public List<Resource> contains() {
		// Return not all children here... print children that are requested in readDescription(): (call) and (fieldmanager) container
		return null;
	}

	@Override
	public SemanticStateBasedResource retrieve(String id) {
		// node has no children
		return null;
	}

}
