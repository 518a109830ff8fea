/*
 * Ordered JSON array node backed by an ArrayList, filled with add and written by writeTo. A null
 * indentation, or a false shouldUseMoreThanOneLine, takes the compact path, where items also get
 * null indentation, so everything below stays on one line. Otherwise each item goes on its own
 * line, prefixed by one more IndentationIncrement, and receives that deeper indentation to lay out
 * its own children.
 */
package com.telletix.data.serialization.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class JsonArray extends JsonValue {
    private List<JsonValue> contents = new ArrayList<JsonValue>();
    
    public void add(JsonValue obj) {    	
    	contents.add(obj);
    }
    
    public int size() {
    	return contents.size();
    }
    
    public JsonValue get(int index) {
    	return contents.get(index);
    }
	
    public void writeTo(Writer writer, String indentation) throws IOException {
    	if ( indentation != null && this.shouldUseMoreThanOneLine() )
    		writeToMultiLine(writer, indentation);
    	else
    		writeToSingleLine(writer);
    	
    }
    
    private void writeToSingleLine(Writer writer) throws IOException {
    	writer.write("[");
    	
    	boolean first = true;
    	for (JsonValue item : contents) {
    		if ( first )
    			first = false;    			
    		else
    			writer.write(",");
    		
    		item.writeTo(writer, null);
    	}
    	
    	writer.write("]");    	    		
    }
    
    private void writeToMultiLine(Writer writer, String indentation) throws IOException {
    	writer.write("[\n");
    	
    	final String itemIndentation = indentation + IndentationIncrement;
    	
    	boolean first = true;
    	for (JsonValue item : contents) {
    		if ( first )
    			first = false;    			
    		else
    			writer.write(",\n");
    		
			writer.write(itemIndentation);
    		item.writeTo(writer, itemIndentation);
    	}
    	
    	writer.write("\n");
    	writer.write(indentation);
    	writer.write("]");    	
    }
    
    @Override    
    public boolean shouldUseMoreThanOneLine() {
    	// More than three items, or any multi-line item, forces multi-line; e.g. [1,2,3] stays
    	// compact, while four numbers or one nested four-item array break over lines.
    	if ( this.size() > 3 )
    		return true;
    	
    	for (JsonValue value : contents) {
    		if ( value.shouldUseMoreThanOneLine() )
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Copies references to items fromRow through toRow inclusive into a new array, clamping at the
     * end; e.g. trim(2, 10) on five items keeps items 2 to 4, and a fromRow past the end gives an
     * empty array.
     */
    public JsonArray trim(int fromRow, int toRow) {
    	JsonArray newArray = new JsonArray();
    	
    	for (int index = fromRow; index <= toRow && index < contents.size(); index++) {
    		newArray.contents.add(contents.get(index));
    	}
    	
    	return newArray;
    }

}
