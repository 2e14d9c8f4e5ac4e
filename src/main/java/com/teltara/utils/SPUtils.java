/*
 * Reads and writes the default SharedPreferences, choosing the int or string methods by the
 * runtime type of the value or the default. Anything that is not an Integer is stored as its
 * String.valueOf text, so a value must be read back with a default of the same kind it was written
 * with.
 */
package com.teltara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences工具，按默认值或存入值的类型读写
 */
public class SPUtils {

	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		// commit writes synchronously, so a get that follows sees the value.
		editor.commit();
	}

	public static Object get(Context context, String key, Object defaultValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		}
		return sp.getString(key, String.valueOf(defaultValue));
	}
}
