/*
 * Describes the field manager collection and resolves ids within it. Reading returns the Hydra
 * description, which advertises GET and a POST that expects STEP.JOB. create and delete both throw
 * RemoteException, update returns false, and contains returns an empty list. retrieve builds a
 * FlsVisitourCallInstance for the given id, so members of this container are served by the call
 * resource class.
 */
package edu.kit.aifb.step.resources;

import edu.kit.aifb.step.api.SemanticStateBasedResource;
import edu.kit.aifb.step.vocabs.HTTPM;
import edu.kit.aifb.step.vocabs.HYDRA;
import edu.kit.aifb.step.vocabs.STEP;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.MissingArgumentException;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.namespace.XSD;

/**
 * Representation of Fieldmanagers from FLS Visitour
 */
public class FlsVisitourFieldmanagerContainer implements SemanticStateBasedResource {
	
	private String baseUri;

	public FlsVisitourFieldmanagerContainer(String baseUri) {
		this.baseUri = baseUri;		
	}

	@Override
	public Iterable<Node[]> read() {
		// GET returns exactly the description triples.
		return readDescription();
	}

	@Override
	public Iterable<Node[]> readDescription() {
		List<Node[]> graph = new ArrayList<Node[]>();
		
		Node base = new Resource(this.baseUri);
		
		Literal description = new Literal("the fls visitour REST web service for fieldmanagers", XSD.STRING);
		graph.add(new Node[] {base, HYDRA.description, description });
		
		graph.add(new Node[] {base, RDF.TYPE, HYDRA.Resource });
		
		Node get = new BNode("GET");
		graph.add(new Node[] {base, HYDRA.operation, get });
		graph.add(new Node[] {get, HYDRA.method, HTTPM.GET });
		// Unlike POST, GET is given no status codes in this description.
		graph.add(new Node[] {get, HYDRA.returns, new Literal("description", XSD.STRING) });
		
		Node post = new BNode("POST");
		graph.add(new Node[] {base, HYDRA.operation, post });
		graph.add(new Node[] {post, HYDRA.method, HTTPM.POST });
		graph.add(new Node[] {post, HYDRA.expects, STEP.JOB });
		graph.add(new Node[] {post, HYDRA.returns, new Literal("new location", XSD.STRING) });
		// 409 appears only among the POST codes of this container.
		graph.add(new Node[] {post, HYDRA.statusCodes, new Literal("200 404 409 500", XSD.STRING) });
		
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
		/* TODO Why is this not possible?  */
		throw new RemoteException("Can not (yet) create Fieldmanager.");
	}

	@Override
	public boolean delete() throws RemoteException {
		/* TODO Why is this not possible?  */
		throw new RemoteException("Can not (yet) delete Fieldmanager.");
	}

	@Override
	public List<Resource> contains() {
		// TODO implement with incremental retrieval
		return new ArrayList<Resource>();
	}

	@Override
	public SemanticStateBasedResource retrieve(String id) {
		// The child URI is the container URI with the id appended, so base fm/ and id 42 give
		// fm/42. The same id is what the call instance later passes to each VisitourCall.
		return new FlsVisitourCallInstance(this.baseUri + id, id);
	}

}
