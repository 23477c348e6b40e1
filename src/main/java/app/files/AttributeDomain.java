package app.files;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelrivo.dp.AppWindow;

/*
 * A named list of allowed values for domain attributes, as edited by DomainDialogController and
 * stored by DatabaseManager2. Choice boxes show it through toString.
 */
public class AttributeDomain {

	private int id;

	private String stringId;

	private String uniqueId;

	private int type;

	private String name;

	private AttributeDomainValue[] values = new AttributeDomainValue[0];

	public AttributeDomain() {

	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * A short id not yet used by any domain in the store.
	 */
	public static String generateStringId(DatabaseManager2 store) {
		String stringId;
		do {
			stringId = "d_" + AppWindow.randomString(6);
		} while (store.hasAttributeDomain(stringId));
		return stringId;
	}

	/**
	 * An id unique across devices, made as for an attribute.
	 */
	public static String generateUniqueId(String stringId, DatabaseManager2 store) {
		return Attribute.generateUniqueId(stringId, store);
	}

	/**
	 * The values as one text for storage: a JSON array of {"id", "value"} objects, in order.
	 */
	public static String formatValues(AttributeDomainValue[] attributeDomainValues) {
		JSONArray array = new JSONArray();
		if (attributeDomainValues != null) {
			for (AttributeDomainValue attributeDomainValue : attributeDomainValues) {
				JSONObject object = new JSONObject();
				object.put("id", attributeDomainValue.getId());
				object.put("value", attributeDomainValue.getStrValue());
				array.put(object);
			}
		}
		return array.toString();
	}

	/** The key the store keeps this domain under (DatabaseManager2.getAttributeDomain). */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStringId() {
		return stringId;
	}

	public void setStringId(String stringId) {
		this.stringId = stringId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValues(AttributeDomainValue[] values) {
		this.values = values;
	}

	public AttributeDomainValue[] getDomainValues() {
		return values;
	}

	/** The value with the given id, or null if this domain has none. */
	public AttributeDomainValue findDomainValueById(int id) {
		if (values != null) {
			for (AttributeDomainValue value : values) {
				if (value.getId() == id) {
					return value;
				}
			}
		}
		return null;
	}
}
