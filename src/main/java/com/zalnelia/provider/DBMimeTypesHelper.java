/*
 * Turns a MIME filter string into an SQL WHERE fragment on the mime_type column and caches each
 * fragment by its input. parseMimeTypes builds the text with a ? placeholder for the column, and
 * getAppMimeTypesWhere substitutes the column name.
 */
package com.zalnelia.provider;

import com.zalnelia.provider.colums.ContentsColumns;
import com.zalnelia.utils.StringUtils;

import java.util.HashMap;

public class DBMimeTypesHelper {

	private static final String MIME_TYPES_DELIMITER = ";";
	private static final String MIME_TYPES_FIELD_NAME_PLACE = "?";
	private static final String MIME_TYPES_MULTI = "*";
	private static final String MIME_TYPES_MULTI_SQL = "%";
	private static HashMap<String, String> mMimeTypesUsed = new HashMap<String, String>();

	public static String getAppMimeTypesWhere(String val) {
		String where = parseMimeTypes(val);
		return StringUtils.isEmpty(where) ? null : where.replace(MIME_TYPES_FIELD_NAME_PLACE, ContentsColumns.MIME_TYPE);
	}

	// Doubles single quotes so the value stays inside its SQL literal
	private static String escape(String value) {
		return value.replace("'", "''");
	}

	private static String parseMimeTypes(String val) {

		if (StringUtils.isEmpty(val)) {
			return null;
		}

		if (StringUtils.equals("*/*", val)) {
			return null;
		}

		// The cache is a static map with no size bound, keyed by the exact raw string, so inputs
		// that differ only in spacing are stored separately.
		String result = mMimeTypesUsed.get(val);
		if (!StringUtils.isEmpty(result)) {
			return result;
		}

		result = "";
		// Each ;-separated part becomes its own condition joined with OR; parts containing * use
		// LIKE with % as the wildcard, the rest use exact equality.
		if (val.contains(MIME_TYPES_DELIMITER)) {
			String[] count = val.trim().split(MIME_TYPES_DELIMITER);
			for (String string : count) {
				if (string.contains(MIME_TYPES_MULTI)) {
					String left = string.replace(MIME_TYPES_MULTI, MIME_TYPES_MULTI_SQL);
					result += (StringUtils.isEmpty(result)?"":" OR ") + MIME_TYPES_FIELD_NAME_PLACE + " LIKE '" + escape(left.trim()) + "'";
				} else {
					result += (StringUtils.isEmpty(result)?"":" OR ") + MIME_TYPES_FIELD_NAME_PLACE + " = '" + escape(string.trim()) + "'";
				}
			}
		} else {
			if (val.contains(MIME_TYPES_MULTI)) {
				String left = val.replace(MIME_TYPES_MULTI, MIME_TYPES_MULTI_SQL);
				result = MIME_TYPES_FIELD_NAME_PLACE + " LIKE '" + escape(left.trim()) + "'";
			} else {
				result = MIME_TYPES_FIELD_NAME_PLACE + " = '" + escape(val.trim()) + "'";
			}
		}

		mMimeTypesUsed.put(val, result);
		return result;

	}
}
