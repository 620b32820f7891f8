/*
 * Contract for objects that turn themselves into a ContentValues row.
 */
package com.jaldelor.hookt.model;

import android.content.ContentValues;

public interface ToContentValues {
	ContentValues toContentValues();
}
