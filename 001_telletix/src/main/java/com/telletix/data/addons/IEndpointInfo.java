package com.telletix.data.addons;

import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.verb.IVerbCache;

/**
 * The schema and verbs of an endpoint.
 */
public interface IEndpointInfo {
	ISchema getSchema();

	IVerbCache getVerbs();
}
