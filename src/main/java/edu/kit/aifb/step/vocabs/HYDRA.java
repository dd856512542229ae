/*
 * Defines the Hydra Core terms as Resource constants for the resources to describe their
 * operations with, as the OPTIONS answers do.
 */
package edu.kit.aifb.step.vocabs;

import org.semanticweb.yars.nx.Resource;

/**
 * The Hydra Core vocabulary, with the terms the resources describe their operations with
 */
public class HYDRA {
	/**
	 * Every term below is NS with its local name appended, so changing NS moves all of them.
	 */
	public static final String NS = "http://www.w3.org/ns/hydra/core#";

	public static final Resource Resource = new Resource(NS + "Resource");
	public static final Resource description = new Resource(NS + "description");
	public static final Resource operation = new Resource(NS + "operation");
	public static final Resource method = new Resource(NS + "method");
	public static final Resource statusCodes = new Resource(NS + "statusCodes");
	public static final Resource returns = new Resource(NS + "returns");
	public static final Resource expects = new Resource(NS + "expects");
}
