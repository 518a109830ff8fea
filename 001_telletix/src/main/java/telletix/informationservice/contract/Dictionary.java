package telletix.informationservice.contract;

import java.util.ArrayList;
import java.util.List;

/**
 * Property bag of an OnIndication call: items of key, .NET type name and value.
 */
public class Dictionary {

	private final List<Item> item = new ArrayList<Item>();

	public List<Item> getItem() {
		return item;
	}

	public static class Item {
		private String key;
		private String type;
		private Object value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
