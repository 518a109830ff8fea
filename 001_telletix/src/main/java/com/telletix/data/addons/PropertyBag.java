package com.telletix.data.addons;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of an indication or an instance.
 */
@XStreamAlias("propertyBag")
public class PropertyBag extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public PropertyBag() {
	}

	public PropertyBag(Map<String, Object> values) {
		super(values);
	}
}
