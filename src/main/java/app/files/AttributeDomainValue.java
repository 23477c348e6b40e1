package app.files;

/*
 * One allowed value of an AttributeDomain: a numeric id, unique within its domain, and the text
 * shown for it. Lists and choice boxes show it through toString.
 */
public class AttributeDomainValue {

	private int id;

	private String strValue;

	public AttributeDomainValue() {

	}

	@Override
	public String toString() {
		return strValue;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}
}
