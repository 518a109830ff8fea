package com.telletix.data.util;

import java.util.LinkedHashMap;

/**
 * Key property names and values of one level of a {@link SwisUri}.
 */
public class SwisUriFilter extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
