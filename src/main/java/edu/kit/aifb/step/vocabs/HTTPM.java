package edu.kit.aifb.step.vocabs;

import org.semanticweb.yars.nx.Resource;

/**
 * The HTTP methods, as named by the W3C HTTP vocabulary
 */
public class HTTPM {
	/**
	 * Each term is NS followed by the method name, so GET ends in #GET.
	 */
	public static final String NS = "http://www.w3.org/2011/http-methods#";

	public static final Resource GET = new Resource(NS + "GET");
	public static final Resource POST = new Resource(NS + "POST");
	public static final Resource PUT = new Resource(NS + "PUT");
	public static final Resource DELETE = new Resource(NS + "DELETE");
}
