package com.jaldelor.android.ui;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
	public final static String APPLICATION_ID = "com.jaldelor.android.ui";
	public final static String BUILD_TYPE = "debug";
	public final static String FLAVOR = "";
	public final static int VERSION_CODE = 10300;
	public final static String VERSION_NAME = "1.03.00";
}
