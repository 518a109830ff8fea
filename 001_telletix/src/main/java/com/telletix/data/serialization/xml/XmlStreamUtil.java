/*
 * Moves DOM content into an XMLStreamWriter, pretty-prints a DOM document to a string, and turns
 * any text into a legal XML element name. The element writer recurses over child elements and
 * stops default namespace declarations from repeating down the tree; the other two helpers stand
 * alone.
 */
package com.telletix.data.serialization.xml;

import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers between DOM and XML stream writers.
 */
final class XmlStreamUtil {

	private XmlStreamUtil() {
	}

	/**
	 * Writes the element and its content; a namespace equal to the default namespace in scope is not repeated.
	 */
	static void writeElementToXmlStreamWriter(Element element, XMLStreamWriter writer) throws XMLStreamException {
		String namespace = element.getNamespaceURI();
		// Read before writeStartElement, so the check compares against the default namespace of
		// the parent scope.
		String inScope = writer.getNamespaceContext().getNamespaceURI(XMLConstants.DEFAULT_NS_PREFIX);
		writer.writeStartElement(element.getLocalName() != null ? element.getLocalName() : element.getTagName());
		if (namespace != null && !namespace.equals(inScope)) {
			// Binding it for this element's scope lets children in the same namespace skip their
			// own declaration; writeDefaultNamespace then emits the xmlns attribute.
			writer.setDefaultNamespace(namespace);
			writer.writeDefaultNamespace(namespace);
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			// Namespace declaration attributes are dropped, because the namespace is written above
			// from the element's own URI.
			if (!"xmlns".equals(attribute.getName()) && !"xmlns".equals(attribute.getPrefix()))
				writer.writeAttribute(attribute.getName(), attribute.getValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only element and text children are copied; comments, CDATA sections and other node
			// types are skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE)
				writeElementToXmlStreamWriter((Element) child, writer);
			else if (child.getNodeType() == Node.TEXT_NODE)
				writer.writeCharacters(child.getNodeValue());
		}
		writer.writeEndElement();
	}

	static String formatDocument(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			// On a transform failure, the exception's text is returned in place of the document.
			return e.toString();
		}
	}

	/**
	 * Makes a valid XML element name: characters that a name cannot hold are written as _xHHHH_.
	 */
	static String encodeName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A name may start with a letter or underscore; digits, '-' and '.' are allowed only
			// after the first character, so 1a becomes _x0031_a.
			boolean valid = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			if (valid)
				sb.append(c);
			else
				sb.append(String.format("_x%04X_", (int) c));
		}
		return sb.toString();
	}
}
