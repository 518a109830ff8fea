/*
 * Converts a PropertyBag to and from XStream XML, writing each entry as an item element whose type
 * attribute tells readItems how to rebuild the value. Both directions recurse through nested maps,
 * so a map value is written as a nested run of items and read back as a PropertyBag. The converter
 * holds no state, so the one shared instance can serve every call.
 */
package com.telletix.data.addons;

import com.telletix.data.util.DateTimeHelper;
import com.telletix.data.util.TypeHelper;
import com.telletix.data.util.TypeUtils;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;

/**
 * Writes a {@link PropertyBag} as {@code <item key=".." type="System.Int32">5</item>} elements, so that
 * strings, numbers, booleans, UUIDs, dates, ZonedDateTimes and nested bags come back with their types.
 */
public class PropertyBagConverter implements Converter {

	private static final String Item = "item";
	private static final String Key = "key";
	private static final String Type = "type";
	private static final String NullType = "null";
	private static final String DateType = "java.util.Date";
	private static final String BagType = "PropertyBag";

	private static final PropertyBagConverter instance = new PropertyBagConverter();

	public static PropertyBagConverter getInstance() {
		return instance;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		return type == PropertyBag.class;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		writeItems((Map<?, ?>) source, writer);
	}

	private static void writeItems(Map<?, ?> map, HierarchicalStreamWriter writer) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			writer.startNode(Item);
			// Keys go through String.valueOf, so a key that is not a string comes back as a string
			// and a null key as the text "null".
			writer.addAttribute(Key, String.valueOf(entry.getKey()));
			if (value == null) {
				writer.addAttribute(Type, NullType);
			} else if (value instanceof Map) {
				writer.addAttribute(Type, BagType);
				// The nested items become children of this item element, which therefore carries
				// no text value.
				writeItems((Map<?, ?>) value, writer);
			} else if (value instanceof Date) {
				writer.addAttribute(Type, DateType);
				writer.setValue(DateConverter.getInstance().toString(value));
			} else if (value instanceof ZonedDateTime) {
				writer.addAttribute(Type, "System.DateTime");
				writer.setValue(DateTimeHelper.toIsoOffsetFormat((ZonedDateTime) value));
			} else {
				// Values whose type name TypeHelper maps to Object.class are tagged System.String
				// and written via toString, so they are read back as strings rather than their
				// original type.
				String typeName = TypeUtils.getDotNetType(value.getClass());
				boolean known = TypeHelper.getDataType(typeName) != Object.class;
				writer.addAttribute(Type, known ? typeName : "System.String");
				writer.setValue(value.toString());
			}
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return readItems(reader);
	}

	private static PropertyBag readItems(HierarchicalStreamReader reader) {
		PropertyBag bag = new PropertyBag();
		// Each moveDown is paired with the moveUp below it, so the reader is back on the parent
		// before it looks for the next sibling item.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String key = reader.getAttribute(Key);
			String type = reader.getAttribute(Type);
			Object value;
			// A nested bag is read while the reader still stands on its item element, so its
			// children are consumed before moveUp.
			if (NullType.equals(type))
				value = null;
			else if (BagType.equals(type))
				value = readItems(reader);
			else if (DateType.equals(type))
				value = DateConverter.getInstance().fromString(reader.getValue());
			else
				value = TypeHelper.changeType(reader.getValue(), TypeHelper.getDataType(type));
			bag.put(key, value);
			reader.moveUp();
		}
		return bag;
	}
}
