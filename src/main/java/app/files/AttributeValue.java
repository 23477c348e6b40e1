package app.files;

import com.pelrivo.app.DateValue;

/*
 * The value an item holds for one Attribute, named by the attribute's id. Which of the typed
 * values is meaningful follows the attribute's value type: 0 string, 1 int, 2 date, 3 boolean.
 */
public class AttributeValue {

	private int attributeId;

	private String stringValue;

	private int intValue;

	private DateValue dateValue;

	private boolean booleanValue;

	public int getAttributeId() {
		return attributeId;
	}

	public String getStringValue() {
		return stringValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public DateValue getDateValue() {
		return dateValue;
	}

	public boolean getBooleanValue() {
		return booleanValue;
	}
}
