package com.telletix.data.query;

import com.telletix.data.query.expressions.FunctionInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Functions that the information service itself serves.
 */
public class BuiltInFunction {

	public static Map<String, FunctionInfo> getFunctions() {
		return new TreeMap<String, FunctionInfo>(String.CASE_INSENSITIVE_ORDER);
	}
}
