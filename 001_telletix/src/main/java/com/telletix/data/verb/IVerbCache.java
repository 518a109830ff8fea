package com.telletix.data.verb;

/**
 * The verbs of an endpoint and the methods that serve them.
 */
public interface IVerbCache {
	VerbExecutorContext getVerbContext(String entity, String verb);

	/** The parameter types of the method that serves the verb. */
	Class<?>[] getParameters(String entity, String verb);
}
