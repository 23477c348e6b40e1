package app.files;

import java.time.LocalDate;
import java.util.Date;

import com.pelrivo.dp.AppWindow;

import app.toolkit.DateConverter;

/*
 * A user-defined attribute that items can carry, as edited by AttributeDialogController and
 * stored by DatabaseManager2. attributeType is the kind chosen in the dialog: 0 text, 1 number,
 * 2 date, 3 boolean, 4 domain (a value picked from an AttributeDomain). The default value is
 * kept as the text the dialog saves: a number as its decimal string, a date as epoch
 * milliseconds, a boolean as "true"/"false", a domain value as its id.
 */
public class Attribute {

	private int id;

	private String stringId;

	private String uniqueId;

	private int type;

	private String name;

	private int attributeType;

	private boolean mandatory;

	private boolean useDefaultValue;

	private String defaultValue;

	public Attribute() {

	}

	/**
	 * A short id not yet used by any attribute in the store.
	 */
	public static String generateStringId(DatabaseManager2 store) {
		String stringId;
		do {
			stringId = "a_" + AppWindow.randomString(6);
		} while (store.hasAttribute(stringId));
		return stringId;
	}

	/**
	 * An id unique across devices: the string id, the store's device id and a random part.
	 */
	public static String generateUniqueId(String stringId, DatabaseManager2 store) {
		return stringId + "_d_" + store.getDeviceId() + "_u_" + AppWindow.randomString(6);
	}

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

	public int getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(int attributeType) {
		this.attributeType = attributeType;
	}

	/**
	 * The kind of value an item stores for this attribute: 0 string, 1 int, 2 date, 3 boolean. A
	 * domain attribute stores the id of the chosen domain value, so it is an int.
	 */
	public int getValueType() {
		if (attributeType == 4) {
			return 1;
		}
		return attributeType;
	}

	public boolean isMandatoryValue() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}

	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getTextDefaultValue() {
		return defaultValue;
	}

	/** The default as a number, or 0 if it is not one. */
	public int getNumberDefaultValue() {
		try {
			return Integer.parseInt(defaultValue.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The default date (stored as epoch milliseconds), or null if there is none. */
	public LocalDate getDateDefaultValue() {
		try {
			return DateConverter.toLocalDate(new Date(Long.parseLong(defaultValue.trim())));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isBooleanDefaultValue() {
		return Boolean.parseBoolean(defaultValue);
	}

	/** The id of the default domain value, or 0 (no value) if there is none. */
	public int getDomainDefaultValue() {
		return getNumberDefaultValue();
	}

	/** The id of the AttributeDomain a domain attribute takes its values from: its type. */
	public int getSelectedDomain() {
		return type;
	}
}
