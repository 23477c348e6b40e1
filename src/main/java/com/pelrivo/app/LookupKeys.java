package com.pelrivo.app;

public interface LookupKeys {

	public static final String lookupKey70 = DP.getString(70);
	public static final String lookupKey71 = DP.getString(71);
	public static final String lookupKey72 = DP.getString(72);
	public static final String lookupKey73 = DP.getString(73);
	public static final String lookupKey74 = DP.getString(74);
	public static final String lookupKey75 = DP.getString(75);
	public static final String lookupKey76 = DP.getString(76);
	public static final String lookupKey77 = DP.getString(77);
	public static final String lookupKey78 = DP.getString(78);
	public static final String lookupKey79 = DP.getString(79);
	public static final String lookupKey80 = DP.getString(80);
	public static final String lookupKey81 = DP.getString(81);
	public static final String lookupKey82 = DP.getString(82);
	public static final String lookupKey83 = DP.getString(83);
}
