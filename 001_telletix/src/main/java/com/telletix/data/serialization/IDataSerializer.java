/*
 * Contract for turning a query, its schema and a result reader into serialized output, with
 * settable completion callbacks, one of which takes a String. Through ISerializationCallback it
 * also accepts an XMLStreamWriter to write into.
 */
package com.telletix.data.serialization;

import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.util.Action;

public interface IDataSerializer extends ISerializationCallback {
	public Class<?> getDataType();

	public Action<String> getSerializeCompleteWithResults();
	public void setSerializeCompleteWithResults(Action<String> value);
	
	public Action<?> getSerializeComplete();
	public void setSerializeComplete(Action<?> value);

	public Object serialize(IQueryExpr query, ISchema schema, IQueryResultReader reader) throws Throwable;
	public void prepareSerialize(IQueryExpr query, ISchema schema, IQueryResultReader reader);
}
