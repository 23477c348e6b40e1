/*
 * Separators and a text value used by the tag id list helpers in TagUtils.
 */
package app.files;

import com.pelrivo.app.DP;

public interface TagConstants {
	String commaSeparator = DP.passThrough(",");
	String resourceText = DP.getString(330);
	String semicolonSeparator = DP.passThrough(";");
}
