/*
 * Static helpers build one-entry parameter maps and read text properties from Jackson JSON nodes;
 * getSingleStringResultFromJson reads only the first result node through getStringProperty.
 */
package com.telletix.informationservice.simpleclient;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for {@link Swis} and accessory classes
 */
public final class SwisClientUtils {
	public static Map<String, Object> singleParamMap(String name, Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(name, value);
		return params;
	}

	public static String getSingleStringResultFromJson(List<JsonNode> queryResult, String propertyName) {

		// An empty list gives null, while a null list would throw.
		if (!queryResult.isEmpty()) {
			return getStringProperty(queryResult.get(0), propertyName);
		}
		return null;
	}

	public static String getStringProperty(JsonNode node, String propertyName) {

		if (node != null && node.isObject()) {
			JsonNode valueNode = node.get(propertyName);
			// Missing keys, non-object nodes and non-text values such as numbers or JSON null all
			// yield null rather than a converted string.
			if (valueNode != null && valueNode.isTextual()) {
				return valueNode.textValue();
			}
		}
		return null;
	}

	/**
	 * Blocks instantiation, since every member is static.
	 */
	private SwisClientUtils() {
	}
}
