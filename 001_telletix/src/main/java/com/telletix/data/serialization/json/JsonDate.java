/*
 * JSON node for a Date, written by a Jackson ObjectMapper shared by all instances; indentation is
 * ignored.
 */
package com.telletix.data.serialization.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class JsonDate extends JsonValue {

	static ObjectMapper mapper;
	
	static {
		mapper = new ObjectMapper();
		// With timestamps off, Jackson writes the date as a quoted text string rather than as
		// epoch milliseconds.
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
	}
	
	private final Date value;
	
	public JsonDate(Date value) {
		this.value = value;
	}
	
	@Override
	public void writeTo(Writer writer, String indentation) throws IOException {
		writer.write(mapper.writeValueAsString(value));
	}

}
