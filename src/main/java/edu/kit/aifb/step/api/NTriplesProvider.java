/*
 * Converts HTTP bodies of the N-Triples media type to and from graphs held as Iterable<Node[]>,
 * with one Node array per triple. Jersey chooses it through the annotations and the isReadable and
 * isWriteable checks. Reading parses the whole body into a list, and writing serializes each
 * triple as one UTF-8 line.
 */
package edu.kit.aifb.step.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.parser.NxParser;

/**
 * Reads and writes graphs of triples as N-Triples
 */
@Consumes(NTriplesProvider.N_TRIPLES)
@Produces(NTriplesProvider.N_TRIPLES)
public class NTriplesProvider implements MessageBodyReader<Iterable<Node[]>>, MessageBodyWriter<Iterable<Node[]>> {
	public static final String N_TRIPLES = "application/n-triples";

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Only parameters declared exactly as Iterable match, as the resource methods' body
		// parameters are; a List parameter would find no reader here.
		return type == Iterable.class;
	}

	@Override
	public Iterable<Node[]> readFrom(Class<Iterable<Node[]>> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
		// kept in a list, as the resources may walk the input more than once
		List<Node[]> graph = new ArrayList<Node[]>();
		// The parser consumes the whole stream before returning, so an empty body gives an empty
		// list.
		new NxParser(entityStream).forEach(graph::add);
		return graph;
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Unlike reading, any Iterable subtype is accepted, which covers the ArrayList graphs that
		// the resources put into responses.
		return Iterable.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(Iterable<Node[]> graph, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells the runtime that the length is not known before writing.
		return -1;
	}

	@Override
	public void writeTo(Iterable<Node[]> graph, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
		for (Node[] triple : graph)
			writer.write(Nodes.toString(triple) + "\n");
		// Flushes the buffered writer without closing it, leaving the entity stream to the
		// runtime.
		writer.flush();
	}
}
