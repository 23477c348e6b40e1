package app.toolkit;

import com.pelrivo.dp.AppWindow;

public class StringArrays {
	/**
	 * Example: ("a", "b") has its parentheses, newlines and quotes removed, then splits into [a,
	 * b]. Blank input, or text that is only commas after stripping, returns null.
	 */
	public static String[] parseStringArray(String arrayString) {
		if( !AppWindow.isBlank(arrayString) ) {
			arrayString = arrayString.replace("(", "");
			arrayString = arrayString.replace(")", "");
			arrayString = arrayString.replace("\n", "");
			arrayString = arrayString.replace("\"", "");
			
			String []arrayStringSplit = arrayString.split(",");
			if( arrayStringSplit.length > 0 ) {
				for(int i=0;i<arrayStringSplit.length;++i) {
					arrayStringSplit[i] = arrayStringSplit[i].trim();
					if( arrayStringSplit[i].startsWith("\\U") || arrayStringSplit[i].startsWith("\\u") ) {
						String unicodeString = decodeUnicodeEscape(arrayStringSplit[i]);
						if(unicodeString != null) {
							arrayStringSplit[i] = unicodeString;
						}
					}
				}
				return arrayStringSplit;
			}
			
		}
		return null;
	}
	
	private static String decodeUnicodeEscape(String string) {
		string = string.toLowerCase();
		string = string.replace("\\", "");
		String []arr = string.split("u");
		String text = "";
	    for(int i = 1; i < arr.length; i++){
	      int hexVal;
	      try {
	        hexVal = Integer.parseInt(arr[i], 16);
	      } catch (NumberFormatException e) {
	        return null;
	      }
	      text += (char)hexVal;
	    }
	    return text;
	}
}
