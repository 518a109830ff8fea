/*
 * Package-private hook that writes serialized output through a supplied XMLStreamWriter.
 */
package com.telletix.data.serialization;

import javax.xml.stream.XMLStreamWriter;

interface ISerializationCallback {
	public void onSerialize(XMLStreamWriter writer) throws Throwable;
}
