/*
 * Base of the JSON node tree: each node writes itself to a Writer, and containers use
 * shouldUseMoreThanOneLine to choose a layout. jsonFromObject maps Java values to nodes, and quote
 * builds escaped string literals for keys and strings.
 */
package com.telletix.data.serialization.json;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.telletix.data.query.DBNull;
import com.telletix.data.serialization.SerializationException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public abstract class JsonValue {
	
	/**
	 * Added to the current indentation for each level of a multi-line array or object.
	 */
	protected static final String IndentationIncrement = "    ";
	
	public abstract void writeTo(Writer writer, String indentation) throws IOException;
	
	public boolean shouldUseMoreThanOneLine() {
		return false;
	}
	
	/**
	 * Checks null and DBNull.Value first, then String, Number, Boolean, Date, Iterable and
	 * Object[], recursing into elements; e.g. a List of 1 and null becomes [1,null]. Maps and
	 * primitive arrays fall to the string case.
	 */
	public static JsonValue jsonFromObject(Object value) {
		final JsonValue newValue;
		if (value == null || value == DBNull.Value) {
			newValue = new JsonNull();
		} else {
			if ( value instanceof String ) {
				newValue = new JsonString((String)value);
			} else if ( value instanceof Number ) {
				newValue = new JsonNumber((Number)value);
			} else if ( value instanceof Boolean ) {
				newValue = new JsonBoolean((Boolean)value);
			} else if ( value instanceof Date) {
				newValue = new JsonDate((Date)value);
			} else if ( value instanceof Iterable<?> ) {
				JsonArray array = new JsonArray();
				for (Object item : (Iterable<?>)value)
					array.add(jsonFromObject(item));
				
				newValue = array;
			} else if ( value instanceof Object[]) {
				JsonArray array = new JsonArray();
				Object[] objArray = (Object[])value;
				for (int i = 0; i < objArray.length; ++i)
					array.add(jsonFromObject(objArray[i]));
				
				newValue = array;				
			} else {
				// treat everything else as a string literal
				newValue = new JsonString(value.toString());
			}
		}
		
		return newValue;		
	}

	/**
	 * Jackson's JsonStringEncoder escapes quotes, backslashes and control characters, e.g. a"b
	 * becomes "a\"b". The IOException that Writer.write declares is wrapped in
	 * SerializationException.
	 */
	protected String quote(String key) {
		StringWriter writer = new StringWriter();
		
		try {
			writer.write("\"");
			writer.write(JsonStringEncoder.getInstance().quoteAsString(key));
			writer.write("\"");
		} catch (IOException e) {
			throw new SerializationException(e);
		}
		
		return writer.toString();
	}	
	
	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		
		try {
			writeTo(writer, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return writer.toString();
	}
}
