/*
 * Mirrors XML output onto a second StAX writer. Each write method sends its event first to the
 * wrapped main writer and then to a log writer built from a file path, an output stream or a
 * character writer, so both outputs receive the same sequence of elements, attributes and text.
 * Read-only calls such as getPrefix, getNamespaceContext and getProperty are answered by the main
 * writer alone. Callers use it exactly like the main writer: XmlSerializer, for example, passes it
 * to a response serializer to capture the emitted XML in a StringWriter.
 */
package com.telletix.data.serialization.xml;

import com.telletix.data.util.ArgumentCheck;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Provides XMLStreamWriter that writes XML to main XMLStreamWriter
 * and also logs same content to a separate log output (file, stream or writer)
 * use it for debugging/trace purposes only
 *
 */
class XmlWriterWithLog implements XMLStreamWriter {
	/**
	 * Created here from XMLOutputFactory over the log target, so this class owns it, and close
	 * shuts only this writer.
	 */
	private XMLStreamWriter loggingWriter;
	/**
	 * Supplied by the caller, who keeps ownership; it is never closed here.
	 */
	private XMLStreamWriter internalWriter;

	/**
	 * Opens the file with append set to false, so an existing file at that path is overwritten. A
	 * path that cannot be opened throws FileNotFoundException before any writer exists.
	 */
	public XmlWriterWithLog(XMLStreamWriter internalWriter, String logxmlPath) throws XMLStreamException, FactoryConfigurationError, FileNotFoundException
	{
		this(internalWriter, new FileOutputStream(logxmlPath, false));
	}
	
	public XmlWriterWithLog(XMLStreamWriter internalWriter, OutputStream outputStram) throws XMLStreamException, FactoryConfigurationError, FileNotFoundException
	{
		// Only the main writer is checked; the log target is handed to the factory as given.
		ArgumentCheck.notNull(internalWriter, "internalWriter");

		this.internalWriter = internalWriter;
		this.loggingWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(outputStram);
	}

	/**
	 * Used with an in-memory Writer when the written XML must be read back as a string afterwards.
	 */
	public XmlWriterWithLog(XMLStreamWriter internalWriter, Writer out) throws XMLStreamException, FactoryConfigurationError
	{
		ArgumentCheck.notNull(internalWriter, "internalWriter");

		this.internalWriter = internalWriter;
		this.loggingWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
	}

	/**
	 * Every write goes to the main writer first, so if it throws, the log never records an event
	 * that the main output rejected.
	 */
	public void writeStartElement(String localName) throws XMLStreamException
	{
		internalWriter.writeStartElement(localName);
		loggingWriter.writeStartElement(localName);
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
	{
		internalWriter.writeStartElement(namespaceURI, localName);
		loggingWriter.writeStartElement(namespaceURI, localName);
	}

	/**
	 * Arguments follow the StAX order prefix, localName, namespaceURI and are passed through
	 * unchanged.
	 */
	public void writeStartElement(String prefix, String localName, String namespaceURI)  throws XMLStreamException
	{
		internalWriter.writeStartElement(prefix, localName, namespaceURI);
		loggingWriter.writeStartElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String namespaceURI, String localName)  throws XMLStreamException
	{
		internalWriter.writeEmptyElement(namespaceURI, localName);
		loggingWriter.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI)  throws XMLStreamException
	{
		internalWriter.writeEmptyElement(prefix, localName, namespaceURI);
		loggingWriter.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String localName)  throws XMLStreamException
	{
		internalWriter.writeEmptyElement(localName);
		loggingWriter.writeEmptyElement(localName);
	}

	public void writeEndElement()  throws XMLStreamException
	{
		internalWriter.writeEndElement();
		loggingWriter.writeEndElement();
	}

	/**
	 * Under StAX, ending the document closes any still-open start elements in each writer.
	 */
	public void writeEndDocument()  throws XMLStreamException
	{
		internalWriter.writeEndDocument();
		loggingWriter.writeEndDocument();
	}

	/**
	 * Only the log writer is closed; the main writer stays open for its owner to finish and close.
	 */
	public void close()  throws XMLStreamException
	{
		loggingWriter.close();
	}

	/**
	 * Flushes both writers, pushing any buffered log output to its target.
	 */
	public void flush()  throws XMLStreamException
	{
		internalWriter.flush();
		loggingWriter.flush();

	}

	public void writeAttribute(String localName, String value)  throws XMLStreamException
	{
		internalWriter.writeAttribute(localName, value);
		loggingWriter.writeAttribute(localName, value);
	}

	public void writeAttribute(String prefix, String namespaceURI, String localName, String value)  throws XMLStreamException
	{
		internalWriter.writeAttribute(prefix, namespaceURI, localName, value);
		loggingWriter.writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName, String value)  throws XMLStreamException
	{
		internalWriter.writeAttribute(namespaceURI, localName, value);
		loggingWriter.writeAttribute(namespaceURI, localName, value);
	}

	/**
	 * Namespace declarations go to both writers so that later prefixed names resolve the same way
	 * in each.
	 */
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
	{
		internalWriter.writeNamespace(prefix, namespaceURI);
		loggingWriter.writeNamespace(prefix, namespaceURI);
	}

	public void writeDefaultNamespace(String namespaceURI)  throws XMLStreamException
	{
		internalWriter.writeDefaultNamespace(namespaceURI);
		loggingWriter.writeDefaultNamespace(namespaceURI);
	}

	public void writeComment(String data)  throws XMLStreamException
	{
		internalWriter.writeComment(data);
		loggingWriter.writeComment(data);
	}

	public void writeProcessingInstruction(String target)  throws XMLStreamException
	{
		internalWriter.writeProcessingInstruction(target);
		loggingWriter.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data)  throws XMLStreamException
	{
		internalWriter.writeProcessingInstruction(target, data);
		loggingWriter.writeProcessingInstruction(target, data);
	}

	public void writeCData(String data) throws XMLStreamException
	{
		internalWriter.writeCData(data);
		loggingWriter.writeCData(data);
	}

	public void writeDTD(String dtd)  throws XMLStreamException
	{
		internalWriter.writeDTD(dtd);
		loggingWriter.writeDTD(dtd);
	}

	public void writeEntityRef(String name)  throws XMLStreamException{
		internalWriter.writeEntityRef(name);
		loggingWriter.writeEntityRef(name);
	}

	public void writeStartDocument()  throws XMLStreamException
	{
		internalWriter.writeStartDocument();
		loggingWriter.writeStartDocument();
	}

	public void writeStartDocument(String version)  throws XMLStreamException
	{
		internalWriter.writeStartDocument(version);
		loggingWriter.writeStartDocument(version);
	}

	public void writeStartDocument(String encoding, String version)  throws XMLStreamException
	{
		internalWriter.writeStartDocument(encoding, version);
		loggingWriter.writeStartDocument(encoding, version);
	}

	/**
	 * Each writer escapes the text itself, so characters such as < and & come out escaped in both
	 * outputs.
	 */
	public void writeCharacters(String text)  throws XMLStreamException
	{
		internalWriter.writeCharacters(text);	
		loggingWriter.writeCharacters(text);
	}

	public void writeCharacters(char[] text, int start, int len)  throws XMLStreamException
	{
		internalWriter.writeCharacters(text, start, len);
		loggingWriter.writeCharacters(text, start, len);
	}

	/**
	 * Answered from the main writer only; the log writer's namespace state is not consulted.
	 */
	public String getPrefix(String uri)  throws XMLStreamException{
		return internalWriter.getPrefix(uri);
	}

	/**
	 * Prefix bindings are set on both writers to keep their namespace state matched.
	 */
	public void setPrefix(String prefix, String uri)  throws XMLStreamException
	{
		internalWriter.setPrefix(prefix, uri);
		loggingWriter.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri)  throws XMLStreamException
	{
		internalWriter.setDefaultNamespace(uri);
		loggingWriter.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context)  throws XMLStreamException
	{
		internalWriter.setNamespaceContext(context);
		loggingWriter.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext() {
		return internalWriter.getNamespaceContext();
	}

	/**
	 * Properties are read from the main writer; the log writer's own properties are not exposed.
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		return internalWriter.getProperty(name);
	}

}
