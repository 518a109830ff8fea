/*
 * Writes the number's toString text unquoted and ignores indentation; the value must be non-null
 * for writeTo to succeed.
 */
package com.telletix.data.serialization.json;

import java.io.IOException;
import java.io.Writer;

public class JsonNumber extends JsonValue {
	private final Number value;
	
	public JsonNumber(Number value) {
		this.value = value;
	}
	
	public void writeTo(Writer writer, String indentation) throws IOException {
		writer.write(value.toString());
	}

}
