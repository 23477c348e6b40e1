package app.toolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Orders counted keys by their counts, the highest first (popularity order).
 */
public class CountUtils {

	// A map in iteration order of descending value; equal values keep the input map's order.
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(entries, (a, b) -> b.getValue().compareTo(a.getValue()));
		Map<K, V> sorted = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}
}
