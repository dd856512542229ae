/*
 * Serves the resources over HTTP with N-Triples bodies. Every handler passes its path and an
 * Operation to answer, which resolves the path to a SemanticStateBasedResource, runs the operation
 * on it and turns the checked exceptions into status codes with an error graph. A path is the
 * empty entry point, a container "call/" or "fieldmanager/", or an id inside one. main starts the
 * JDK HTTP server with this class and NTriplesProvider.
 */
package edu.kit.aifb.step.api;

import edu.kit.aifb.step.resources.FlsVisitourCallContainer;
import edu.kit.aifb.step.resources.FlsVisitourContainer;
import edu.kit.aifb.step.resources.FlsVisitourFieldmanagerContainer;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.http.MethodNotSupportedException;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.LDP;
import org.semanticweb.yars.nx.namespace.RDFS;

/**
 * Serves the resources over HTTP: resolves the path to its resource and maps the HTTP method onto
 * SemanticStateBasedResource
 */
@Path("/")
@Produces(NTriplesProvider.N_TRIPLES)
public class ResourceApi {
	/**
	 * Group 1 picks the container and group 2 the id, which is empty for the container itself:
	 * "call/K1" gives "call" and "K1", while "call/a/b" doesn't match and resolves to 404.
	 */
	private static final Pattern CONTAINED = Pattern.compile("(call|fieldmanager)/([^/]*)");

	@Context
	private UriInfo uriInfo;

	/**
	 * Lets each HTTP handler hand its work to answer, which owns resolving and error mapping.
	 */
	private interface Operation {
		Response on(SemanticStateBasedResource resource) throws RemoteException, MissingArgumentException, MethodNotSupportedException;
	}

	@GET
	@Path("{path: .*}")
	public Response get(@PathParam("path") String path) {
		return answer(path, resource -> {
			List<Node[]> graph = new ArrayList<Node[]>();
			resource.read().forEach(graph::add);
			List<Resource> children = resource.contains();
			// The request's absolute URI is the subject of the LDP.CONTAINS triple added for each
			// child.
			Node self = new Resource(uriInfo.getAbsolutePath().toString());
			// A null list from contains means the resource has no children, and only its own
			// triples are returned.
			if (children != null)
				for (Resource child : children)
					graph.add(new Node[] { self, LDP.CONTAINS, child });
			return Response.ok(graph).build();
		});
	}

	@OPTIONS
	@Path("{path: .*}")
	public Response options(@PathParam("path") String path) {
		return answer(path, resource -> Response.ok(resource.readDescription()).build());
	}

	@POST
	@Path("{path: .*}")
	@Consumes(NTriplesProvider.N_TRIPLES)
	public Response post(@PathParam("path") String path, Iterable<Node[]> body) {
		return answer(path, resource -> {
			String location = resource.create(body);
			// A null location from create means the resource doesn't take creation, which is
			// answered as 405 rather than as an error.
			return location == null ? Response.status(Status.METHOD_NOT_ALLOWED).build() : Response.created(URI.create(location)).build();
		});
	}

	@PUT
	@Path("{path: .*}")
	@Consumes(NTriplesProvider.N_TRIPLES)
	public Response put(@PathParam("path") String path, Iterable<Node[]> body) {
		// update and delete report refusal by returning false, which gives 405.
		return answer(path, resource -> Response.status(resource.update(body) ? Status.OK : Status.METHOD_NOT_ALLOWED).build());
	}

	@DELETE
	@Path("{path: .*}")
	public Response delete(@PathParam("path") String path) {
		return answer(path, resource -> Response.status(resource.delete() ? Status.OK : Status.METHOD_NOT_ALLOWED).build());
	}

	/**
	 * The resource at the path: the entry point, a container, or what a container retrieves by id.
	 */
	private SemanticStateBasedResource resolve(String path) throws RemoteException {
		String base = uriInfo.getBaseUri().toString();
		// The empty path, the base URI itself, is the entry point.
		if (path.isEmpty())
			return new FlsVisitourContainer(base);
		Matcher contained = CONTAINED.matcher(path);
		if (!contained.matches())
			return null;
		String containerUri = base + contained.group(1) + "/";
		SemanticStateBasedResource container = contained.group(1).equals("call") ? new FlsVisitourCallContainer(containerUri)
				: new FlsVisitourFieldmanagerContainer(containerUri);
		// retrieve turns the id into the contained resource; if it throws a RemoteException,
		// answer maps it to 500.
		return contained.group(2).isEmpty() ? container : container.retrieve(contained.group(2));
	}

	private Response answer(String path, Operation operation) {
		try {
			// Resolving inside the try gives a RemoteException from retrieve the same mapping as
			// one from the operation.
			SemanticStateBasedResource resource = resolve(path);
			if (resource == null)
				throw new NotFoundException();
			return operation.on(resource);
		} catch (MissingArgumentException e) {
			return error(Status.NOT_ACCEPTABLE, e);
		} catch (IllegalArgumentException e) {
			// a taken ExtId, or a value in the wrong format
			return error(Status.CONFLICT, e);
		} catch (RemoteException e) {
			return error(Status.INTERNAL_SERVER_ERROR, e);
		} catch (MethodNotSupportedException e) {
			return error(Status.METHOD_NOT_ALLOWED, e);
		}
	}

	private static Response error(Status status, Exception e) {
		List<Node[]> error_graph = new ArrayList<Node[]>();
		// The message becomes an RDFS comment on a blank node labelled "error"; an exception
		// without a message contributes its toString instead.
		error_graph.add(new Node[] { new BNode("error"), RDFS.COMMENT, new Literal(Objects.toString(e.getMessage(), e.toString())) });
		// Setting the type directly makes NTriplesProvider write the error graph.
		return Response.status(status).entity(error_graph).type(NTriplesProvider.N_TRIPLES).build();
	}

	/**
	 * Serves the resources at the base URI given, or at http://localhost:8080/.
	 */
	public static void main(String[] args) {
		// The first argument, if given, is the base URI; the test passes a free local port this
		// way.
		URI base = URI.create(args.length > 0 ? args[0] : "http://localhost:8080/");
		// createHttpServer starts the server and returns, so main also returns while requests go
		// on being served.
		JdkHttpServerFactory.createHttpServer(base, new ResourceConfig(ResourceApi.class, NTriplesProvider.class));
		System.out.println("Serving at " + base);
	}
}
