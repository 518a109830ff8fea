/*
 * Enumerates the output formats a serializer can be asked for.
 */
package com.telletix.data.serialization;

public enum SerializationFormat {
	XmlAuto,
	XmlRaw,
	Json
}
