/*
 * Orders row maps by their "displayName" entry, case-insensitively, with maps lacking a name
 * sorting first. Two maps that both lack a name compare as equal.
 */
package com.jaldelor.hookt;

import java.util.Comparator;
import java.util.HashMap;

public class HooktContactComparator implements Comparator<HashMap<String, Object>>{

		@Override
		public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			int result = -1;
			String displayName1 = (String)object1.get("displayName");
			String displayName2 = (String)object2.get("displayName");
			
			if (displayName1 == null && displayName2 == null) {
				result = 0;
			} else {
				if (displayName1 == null) {
					result = -1;
				} else if (displayName2 == null) {
					result = 1;
				} else {
					result = displayName1.compareToIgnoreCase(displayName2);
				}
			}
			return result;
		}
	}
