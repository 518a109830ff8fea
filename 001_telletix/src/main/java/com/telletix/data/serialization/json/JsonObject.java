/*
 * JSON object node that keeps members in put order through a LinkedHashMap; putting an existing
 * key replaces its value but keeps its first position. Keys are escaped by quote. As with
 * JsonArray, the indented layout is used only when indentation is non-null and
 * shouldUseMoreThanOneLine agrees.
 */
package com.telletix.data.serialization.json;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue {
    private Map<String, JsonValue> contents = new LinkedHashMap<String, JsonValue>();
    
    public JsonValue get(String key) {
    	return contents.get(key);
    }
    
    public void put(String key, JsonValue value) {
    	contents.put(key, value);
    }
	
    public void writeTo(Writer writer, String indentation) throws IOException {
    	if ( indentation != null && this.shouldUseMoreThanOneLine() )
    		writeToMultiLine(writer, indentation);
    	else
    		writeToSingleLine(writer);
    	
    }
    
    private void writeToSingleLine(Writer writer) throws IOException {
    	writer.write("{");
    	
    	boolean first = true;
    	for (Map.Entry<String, JsonValue> item : contents.entrySet()) {
    		if ( first )
    			first = false;    			
    		else
    			writer.write(",");
    		
    		writer.write(quote(item.getKey()));
    		writer.write(":");
    		
    		JsonValue value = item.getValue();
    		// put accepts a Java null value, which is written as the null literal.
    		if ( value == null )
    			writer.write("null");
    		else
    			value.writeTo(writer, null);
    	}
    	
    	writer.write("}");    	    		
    }
    
    private void writeToMultiLine(Writer writer, String indentation) throws IOException {
    	writer.write("{\n");
    	
    	final String itemIndentation = indentation + IndentationIncrement;
    	
    	boolean first = true;
    	for (Map.Entry<String, JsonValue> item : contents.entrySet()) {
    		if ( first )
    			first = false;    			
    		else
    			writer.write(",\n");
    		
			writer.write(itemIndentation);
			writer.write(quote(item.getKey()));
			writer.write(": ");

			JsonValue value = item.getValue();
    		if ( value == null )
    			writer.write("null");
    		else
    			value.writeTo(writer, null);
    	}
    	
    	writer.write("\n");
    	writer.write(indentation);
    	writer.write("}");    	
    }
    
    @Override    
    public boolean shouldUseMoreThanOneLine() {
    	// Two or more members force multi-line; a single member decides by its own value, e.g.
    	// {"a":[1,2,3,4]} is multi-line while {"a":1} is not.
    	if ( contents.size() > 1 )
    		return true;
    	
    	for (JsonValue value : contents.values()) {
    		return value.shouldUseMoreThanOneLine();
    	}
    	
    	return false;
    }

}
