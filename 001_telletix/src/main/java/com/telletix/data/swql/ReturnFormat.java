package com.telletix.data.swql;

/**
 * Result shape asked by RETURN ... AUTO|RAW.
 */
public enum ReturnFormat {
	Auto,
	Raw
}
