/*
 * Writes a boolean JSON value as the bare literal true or false, with no indentation.
 */
package com.telletix.data.serialization.json;

import java.io.IOException;
import java.io.Writer;

public class JsonBoolean extends JsonValue {
	private final boolean value;

	public JsonBoolean(boolean value) {
		this.value = value;
	}

	public void writeTo(Writer writer, String indentation) throws IOException {
		writer.write(value ? "true" : "false");
	}

}
