package com.jaldelor.hookt.config;

import android.content.Context;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.serverapi.ServerAPIConfig;

/**
 * Build configuration of the older generation: the API v2 server, the poll (tube) host and the
 * image manager, and the debug switches. The build type follows {@link Config#API_SERVER}.
 */
public class airGConfig {

	public static class Constants {
		public static enum BuildType { Production, Stage }
	}

	/** API v2 server; requests go to "/2/..." below it. */
	public static final String SERVER_PROTOCOL = "http";
	public static final String SERVER_HOST = "testenv.example";
	public static final int SERVER_PORT = 7000;

	/** Poll host: "/2/tubes/{tube}" is long-polled there. */
	public static final String TUBE_PROTOCOL = "http";
	public static final String TUBE_HOST = "testenv.example";
	public static final int TUBE_PORT = 7000;

	/**
	 * Image manager. Its host name comes from the server; image paths start with IMGMGR_SUBPATH,
	 * e.g. "/im/profile/{id}/{w}/{h}/{id}.jpg".
	 */
	public static final String IMGMGR_PROTOCOL = "http";
	public static final int IMGMGR_PORT = 80;
	public static final String IMGMGR_SUBPATH = "/im";

	/** Name of the app's folder at the root of external storage. */
	private static final String SDCARD_STORAGE_DIR = "hookt";

	private airGConfig() {}

	/** Production when the build talks to the production server, Stage for any other server. */
	public static Constants.BuildType getBuildType() {
		return (Config.API_SERVER == ServerAPIConfig.Server.Production)
				? Constants.BuildType.Production : Constants.BuildType.Stage;
	}

	/** Debug checks and logs are on in every build that is not a production build. */
	public static boolean Debug() {
		return getBuildType() != Constants.BuildType.Production;
	}

	/** The debug log file on external storage is written only in debug builds. */
	public static boolean DebugToFile() {
		return Debug();
	}

	/** Errors are logged, never thrown, in every build type. */
	public static boolean crashOnErrors() {
		return false;
	}

	/** Invite links carry the A/B test tokens only in production builds. */
	public static boolean abTesting() {
		return getBuildType() == Constants.BuildType.Production;
	}

	/** The installed versionName, "" when unknown. */
	public static String getVersionName(final Context context) {
		return Device.getInstalledVersionName(context);
	}

	/** The air games page, served by the API v2 server; the caller appends the query. */
	public static String getAirGamesUrl() {
		return SERVER_PROTOCOL + "://" + SERVER_HOST + ":" + SERVER_PORT + "/agames/";
	}

	public static String getSDCardStorageDir() {
		return SDCARD_STORAGE_DIR;
	}
}
