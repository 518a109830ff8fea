/*
 * Converts objects to XML and back with XStream, registering the same date and property-bag
 * converters in both directions. Each call builds a fresh XStream instance, so no configuration is
 * shared between calls. Reading limits the classes the XML may instantiate to a whitelist, and
 * both directions wrap any failure in a RuntimeException.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.DateConverter;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.addons.PropertyBagConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class Serializer {

	/**
	 * Serializing and Deserializing XML Object 
	 */
	public static class XMLSerializer {
		/**
		 * The clazz argument is not consulted, so the XML follows the object's runtime class; null
		 * input is rejected before any work.
		 */
		public static <T> String objectToXml(Class<T> clazz, Object object){

			if(object == null)
				throw new ArgumentNullException("Object is null");
			try {

				//Convert object to XML
				XStream xstream = new XStream();
				xstream.autodetectAnnotations(true);
				//Register DateConverter and PropertyBagConverter
				xstream.registerConverter(DateConverter.getInstance());
				xstream.registerConverter(PropertyBagConverter.getInstance());
				return xstream.toXML(object);
			} catch (Exception e) {
				throw new RuntimeException("Exception in Marshalling the the Object to XML String !.", e);
			}
		}

		public static <T> T xmlToObject(Class<T> clazz, String xml){	

			if(xml == null || xml.isEmpty())
				throw new ArgumentNullException("XML string is null");

			try {

				//Convert XML to object
				XStream xstream = new XStream();
				xstream.processAnnotations(PropertyBag.class);
				//Restrict the types that may be created from the XML
				xstream.addPermission(NoTypePermission.NONE);
				xstream.addPermission(NullPermission.NULL);
				xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
				xstream.addPermission(ArrayTypePermission.ARRAYS);
				xstream.allowTypes(new Class[] { String.class, Date.class, UUID.class, PropertyBag.class });
				xstream.allowTypeHierarchy(Collection.class);
				xstream.allowTypeHierarchy(Map.class);
				// Besides the requested class and its subtypes, anything under the package tree
				// matched by the wildcard below is admitted.
				xstream.allowTypeHierarchy(clazz);
				xstream.allowTypesByWildcard(new String[] { "com.telletix.**" });
				//Register DateConverter and PropertyBagConverter
				xstream.registerConverter(DateConverter.getInstance());
				xstream.registerConverter(PropertyBagConverter.getInstance());
				Object object = xstream.fromXML(xml);
				// A ClassCastException from a differently typed document is caught below and
				// rethrown as the RuntimeException.
				return clazz.cast(object);
			} catch (Exception e) {
				throw new RuntimeException("Exception in UnMarshalling the XML String to Object!.", e);
			}
		}
	}
}
