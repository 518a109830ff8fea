/*
 * Accepts a SOAP 1.1 envelope as raw bytes, reads the query text and the key, value and type of
 * each parameter item with namespace-independent lookups, runs the query through
 * IInformationService, and streams XmlSerializer output inside an Envelope, Body, QueryXmlResponse
 * and QueryXmlResult wrapper. The two endpoints differ only in the XML format appended when the
 * query names none. Any Throwable becomes a SOAP Fault with status 500 carrying the escaped
 * exception message.
 */
package com.telletix.informationservice.service;

import com.telletix.data.addons.IEndpointInfo;
import com.telletix.data.addons.IInformationService;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.serialization.xml.XmlSerializer;
import com.telletix.data.serialization.xml.XmlSerializerNames;
import com.telletix.data.util.TypeHelper;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP 1.1 QueryXml: v3/OrionBasic answers RETURN XML RAW, OrionBasic RETURN XML AUTO.
 */
@RestController
public class SoapServiceController {
	private static Logger log = LoggerFactory.getLogger(SoapServiceController.class);

	private static final String SoapNamespace = "http://schemas.xmlsoap.org/soap/envelope/";

	@Autowired
	private IInformationService informationService;

	@Autowired
	private IEndpointInfo endpointInfo;

	@RequestMapping(value = "/v3/OrionBasic", method = RequestMethod.POST)
	public ResponseEntity<String> queryXmlRaw(@RequestBody byte[] envelope) {
		return queryXml(envelope, "RAW");
	}

	@RequestMapping(value = "/OrionBasic", method = RequestMethod.POST)
	public ResponseEntity<String> queryXmlAuto(@RequestBody byte[] envelope) {
		return queryXml(envelope, "AUTO");
	}

	private ResponseEntity<String> queryXml(byte[] envelope, String format) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A request containing a DOCTYPE declaration fails to parse and ends in the fault
			// response.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope));
			// The "*" namespace matches the query element in any namespace; without one, item(0)
			// is null and the resulting exception becomes a fault.
			String query = request.getElementsByTagNameNS("*", "query").item(0).getTextContent();
			Map<String, Object> parameters = new HashMap<String, Object>();
			// Items are found anywhere in the envelope in document order, so a repeated key keeps
			// the last value.
			NodeList items = request.getElementsByTagNameNS("*", "item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				// The type text picks the data type that the value text is converted to before it
				// becomes a query parameter.
				parameters.put(childText(item, "key"),
					TypeHelper.changeType(childText(item, "value"), TypeHelper.getDataType(childText(item, "type"))));
			}
			// The check ignores case, so a query already ending in "return xml raw" keeps its
			// format, while "SELECT Name FROM Metadata.Entity" posted to /OrionBasic gains "
			// RETURN XML AUTO".
			if (!query.toLowerCase().contains("return xml "))
				query += " RETURN XML " + format;

			IQueryResultReader reader = informationService.query(query, parameters);
			StringWriter body = new StringWriter();
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(body);
			try {
				XmlSerializer serializer = new XmlSerializer();
				// prepareSerialize must run before onSerialize, which writes the result inside the
				// wrapper opened below.
				serializer.prepareSerialize(reader.getQuery(), endpointInfo.getSchema(), reader);
				writer.writeStartElement("s", "Envelope", SoapNamespace);
				writer.writeNamespace("s", SoapNamespace);
				writer.writeStartElement("s", "Body", SoapNamespace);
				// Binding the default namespace before writing QueryXmlResponse puts it and its
				// children in the IS20 namespace; writeDefaultNamespace then emits the xmlns
				// declaration.
				writer.setDefaultNamespace(XmlSerializerNames.IS20Namespace);
				writer.writeStartElement("QueryXmlResponse");
				writer.writeDefaultNamespace(XmlSerializerNames.IS20Namespace);
				writer.writeStartElement("QueryXmlResult");
				serializer.onSerialize(writer);
				// Ends every element still open, from QueryXmlResult back to Envelope.
				writer.writeEndDocument();
				writer.close();
			} finally {
				// The reader is closed even when serialization throws, before the fault response
				// is built.
				reader.close();
			}
			return ResponseEntity.ok().contentType(MediaType.TEXT_XML).body(body.toString());
		} catch (Throwable e) {
			log.debug("QueryXml failed", e);
			// String.valueOf turns a null message into the text "null" rather than failing while
			// the fault is built.
			String fault = "<s:Envelope xmlns:s=\"" + SoapNamespace + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>"
				+ StringEscapeUtils.escapeXml(String.valueOf(e.getMessage())) + "</faultstring></s:Fault></s:Body></s:Envelope>";
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).contentType(MediaType.TEXT_XML).body(fault);
		}
	}

	/**
	 * Searches all descendants, not only direct children, and returns the first match in document
	 * order or null when there is none.
	 */
	private static String childText(Element parent, String name) {
		NodeList children = parent.getElementsByTagNameNS("*", name);
		return children.getLength() == 0 ? null : children.item(0).getTextContent();
	}
}
