package edu.kit.aifb.step.vocabs;

import org.semanticweb.yars.nx.Resource;

/**
 * The STEP vocabulary, the namespace of the wrapper's own terms
 */
public class STEP {
	/**
	 * Terms are NS plus the local name; JOB maps to the term Job.
	 */
	public static final String NS = "http://step.aifb.kit.edu/";

	public static final Resource FieldManager = new Resource(NS + "FieldManager");
	public static final Resource JOB = new Resource(NS + "Job");
}
