/*
 * JSON null literal, produced by jsonFromObject for null and DBNull.Value; indentation is ignored.
 */
package com.telletix.data.serialization.json;

import java.io.IOException;
import java.io.Writer;

public class JsonNull extends JsonValue {

	@Override
	public void writeTo(Writer writer, String indentation) throws IOException {
		writer.write("null");
	}

}
