/*
 * String node written through quote, so the text is escaped and wrapped in double quotes;
 * indentation is ignored.
 */
package com.telletix.data.serialization.json;

import java.io.IOException;
import java.io.Writer;

public class JsonString extends JsonValue {
	private final String value;
	
	public JsonString(String value) {
		this.value = value;
	}
	
	public void writeTo(Writer writer, String indentation) throws IOException {
		writer.write(quote(value));
	}

}
