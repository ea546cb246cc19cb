/* Stand-in for the maker's base library (com.branovik.base), which no registry serves. */
package com.branovik.base.util;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

}
