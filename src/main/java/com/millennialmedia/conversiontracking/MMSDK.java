/*
 * Reports a conversion for a goal id with one HTTP GET that carries device and app details as
 * query parameters. trackConversion collects values into a TreeMap, so parameters are appended
 * sorted by key, then blocks until executeRequest returns. A per-goal firstLaunch_ preference is
 * sent as firstlaunch and cleared only after a 200 response, so failed reports keep sending 1. The
 * helpers use reflection and API-level checks to choose between display, firmware and id sources.
 */
package com.millennialmedia.conversiontracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.jaldelor.hookt.preferences.SharedPreferenceWrapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MMSDK {

    private static final String TAG = MMSDK.class.getName();
    /**
     * Preferences file holding one firstLaunch_<goalId> boolean per goal.
     */
    private static final String PREFS_NAME = "MillennialMediaConversionTracking";
    private static final String BASE_CONVERSION_URL = "http://cvt.mydas.mobi/handleConversion?";

    /**
     * Tracks a conversion event for a user using the associated goal ID.
     */
    public static void trackConversion(Context context, String goalId) {

        // Null or empty goal ids are logged and ignored; no request is made.
        if (TextUtils.isEmpty(goalId)) {
            Log.w(TAG, "Empty or null goal id");
            return;
        }

        // Any exception while collecting or sending is logged and swallowed, so the caller never
        // sees it and the first-launch flag stays set.
        try {
            Map<String, String> responseParameters = new TreeMap<String, String>();

            boolean firstTime = isFirstLaunch(context, goalId);
            responseParameters.put("firstlaunch", firstTime ? "1" : "0");

            responseParameters.put("density", getDensity(context));
            responseParameters.put("hpx", getDpiHeight(context));
            responseParameters.put("wpx", getDpiWidth(context));

            if (Build.MODEL != null) {
                responseParameters.put("dm", Build.MODEL);
            }

            if (Build.VERSION.RELEASE != null) {
                responseParameters.put("dv", "Android" + Build.VERSION.RELEASE);
            }

            String identifierFromDevice = getUniqueMMdid(context);
            if (identifierFromDevice != null) {
                responseParameters.put("mmdid", identifierFromDevice);
            }

            responseParameters.put("mcc", getMcc(context));
            responseParameters.put("mnc", getMnc(context));

            Locale locale = Locale.getDefault();
            if (locale != null) {

                responseParameters.put("language", locale.getLanguage());
                responseParameters.put("country", locale.getCountry());
            }

            responseParameters.put("pkid", getPkid(context));
            responseParameters.put("pknm", getPknm(context));
            responseParameters.put("manufacturer", Build.MANUFACTURER);
            responseParameters.put("firmware", getFirmware(context));

            responseParameters.put("goalId", goalId);

            StringBuilder url = new StringBuilder(BASE_CONVERSION_URL);

            if (responseParameters != null) {
                for (Map.Entry<String,String> param : responseParameters.entrySet()) {
                    // Each pair is appended as "&key=value" with only the value UTF-8 URL-encoded,
                    // so a value "Nexus 5" becomes "Nexus+5".
                    url.append(String.format("&%s=%s", param.getKey(), URLEncoder.encode(param.getValue(), "UTF-8")));
                }
            }

            boolean success = executeRequest(url.toString());

            // The flag is cleared only when this was the first report and the server answered 200.
            if (success && firstTime) {
                saveFirstLaunch(context, goalId);
            }
        } catch (Exception ae) {
            Log.e(TAG, "Error :" + ae.getMessage());
        }
    }

    private static String getDensity(Context context) {
        DisplayMetrics metrics = getMetrics(context);

        return Float.toString(metrics.density);
    }

    /**
     * Uses Build.getRadioVersion() through reflection on API 14 and up, otherwise the Build.RADIO
     * field on API 8 and up; if reflection fails or gives null, Build.DISPLAY is returned.
     */
    private static String getFirmware(Context context) {

        if (hasRadioFirmwareMethod()) {

            try {
                @SuppressWarnings("rawtypes")
                Class cls = Build.class;
                @SuppressWarnings("unchecked")
                Method method = cls.getMethod("getRadioVersion");
                String radio = (String) method.invoke(null);
                if (radio != null) {
                    return radio;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (hasRadioFirmware()) {

            try {
                Object obj = Build.class.getField("RADIO").get(null);
                if (obj != null && obj instanceof String) {
                    return (String) obj;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return Build.DISPLAY;
    }

    @SuppressWarnings("deprecation")
    private static boolean hasRadioFirmware() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    @SuppressLint("InlinedApi")
    private static boolean hasRadioFirmwareMethod() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Runs the GET on a new single-thread executor but waits on get(), so the calling thread
     * blocks for the whole request. Only status 200 returns true; other statuses, IO errors and
     * execution failures return false. The client's connection manager and the executor are shut
     * down in finally blocks.
     */
    private static boolean executeRequest(final String url) {

        boolean success = false;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final FutureTask<Boolean> async = new FutureTask<Boolean>(
                new Callable<Boolean>() {

                    @Override
                    public Boolean call() {
                        HttpClient hc = new DefaultHttpClient();
                        try {
                            HttpGet httpget = new HttpGet(url);
                            HttpResponse response = hc.execute(httpget);
                            Log.i(TAG, "Executed Url :\"" + url + "\"");
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                Log.i(TAG, String.format("Conversion tracker update successful"));
                                return true;
                            }

                            Log.w(TAG, String.format("Conversion tracker unable to complete report: %d", response.getStatusLine().getStatusCode()));
                            return false;
                        } catch (IOException ae) {
                            Log.e(TAG, String.format("Unable to track conversion. %s", ae.getMessage()));
                            return false;
                        } finally {
                            hc.getConnectionManager().shutdown();
                        }
                    }
                });
        executor.execute(async);
        try {
            success = async.get();
        } catch (Exception ae) {
            Log.e(TAG, "Error :" + ae.getMessage());
        } finally {
            executor.shutdown();
        }

        return success;
    }

    private static boolean isFirstLaunch(Context context, String goalId) {

        boolean firstTime = true;

        SharedPreferenceWrapper settings = new SharedPreferenceWrapper(PREFS_NAME, context);
        // A missing key defaults to true, so a goal never reported successfully counts as a first
        // launch.
        firstTime = settings.getBoolean("firstLaunch_" + goalId, true);

        return firstTime;
    }

    private static void saveFirstLaunch(Context context, String goalId) {

        SharedPreferenceWrapper settings = new SharedPreferenceWrapper(PREFS_NAME, context);
        SharedPreferenceWrapper.Editor editor = settings.edit();
        editor.putBoolean("firstLaunch_" + goalId, false);
        editor.apply();
    }

    private static String getPkid(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns null when the application info lookup throws.
     */
    private static String getPknm(Context context) {
        PackageManager pm = context.getPackageManager();
        String appName = null;
        try {
                appName = pm
                        .getApplicationLabel(
                                pm.getApplicationInfo(context.getPackageName(), 0)).toString();

        } catch (Exception ae) {
            Log.e(TAG, "Error: " + ae.getMessage());
        }

        return appName;
    }

    /**
     * On API 17 and up, metrics come from Display.getRealMetrics through reflection, giving the
     * full display size; if reflection fails, the resource metrics are kept.
     */
    @SuppressWarnings("deprecation")
    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        if (needsRealDisplayMethod()) {
            try {
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Method method = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
                DisplayMetrics real = new DisplayMetrics();
                method.invoke(display, real);
                metrics = real;
            } catch (Exception e) {

            }
        }

        return metrics;
    }

    /**
     * On API 13 through 16, and only for an Activity context, the hidden getRawWidth is read by
     * reflection; a null or empty result falls back to metrics. The value is a pixel count, not a
     * dpi figure.
     */
    private static String getDpiWidth(Context context) {
        if (needsRawDisplayMethod()) {
            String copy = getRawSize(context, "getRawWidth");
            return !TextUtils.isEmpty(copy) ? copy : getDpiWidthFrom(getMetrics(context));
        }

        DisplayMetrics metrics = getMetrics(context);
        return getDpiWidthFrom(metrics);
    }

    private static String getDpiHeight(Context context) {
        if (needsRawDisplayMethod()) {
            String copy = getRawSize(context, "getRawHeight");
            return !TextUtils.isEmpty(copy) ? copy : getDpiHeightFrom(getMetrics(context));
        }

        DisplayMetrics metrics = getMetrics(context);
        return getDpiHeightFrom(metrics);
    }

    @SuppressLint("InlinedApi")
    private static boolean needsRawDisplayMethod() {
        int version = android.os.Build.VERSION.SDK_INT;

        return version >= Build.VERSION_CODES.HONEYCOMB_MR2 && version <= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns the named Display method's Integer as a decimal string, or null for non-Activity
     * contexts or any reflection failure.
     */
    private static String getRawSize(Context context, String methodName) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            try {
                Method method = Display.class.getMethod(methodName);
                Integer result = (Integer) method.invoke(display);

                return String.valueOf(result.intValue());
            } catch (Exception ex) {
            }
        }

        return null;
    }

    @SuppressLint("InlinedApi")
    private static boolean needsRealDisplayMethod() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    private static String getDpiHeightFrom(DisplayMetrics metrics) {
        return Integer.toString(metrics.heightPixels);
    }

    private static String getDpiWidthFrom(DisplayMetrics metrics) {
        return Integer.toString(metrics.widthPixels);
    }

    /**
     * Creates a unique identifier that is stable across instances of the app.
     */
    private static String getUniqueMMdid(Context context) {
        // The id is "mmh_", then the uppercase hex MD5 digest of ANDROID_ID, "_", then its SHA-1
        // digest; it is null when the setting is absent or hashing throws.
        String mmdId = null;

        ContentResolver cr = context.getContentResolver();
        String str = Settings.Secure.getString(cr,
                Settings.Secure.ANDROID_ID);

        if (str == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder("mmh_");
        try {
            sb.append(byteArrayToString(MessageDigest.getInstance(
                    "MD5").digest(str.getBytes())));
            sb.append("_");
            sb.append(byteArrayToString(MessageDigest.getInstance(
                    "SHA1").digest(str.getBytes())));

            mmdId = sb.toString();
        } catch (Exception ae) {

            Log.e(TAG, "Error: " + ae.getMessage());
        }

        return mmdId;
    }

    /**
     * Two uppercase hex digits per byte, negatives taken unsigned: bytes {0x0A, -1} give "0AFF".
     */
    private static String byteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }

    private static String getMcc(Context context) {
        Configuration configuration = getConfiguration(context);
        int configValue = configuration.mcc;

        // A value of 0 means the configuration has no MCC. The network operator string starts with
        // the three-digit MCC, for example "310260" gives "310". It must be at least 5 characters
        // long, otherwise the result stays "0".
        if (configValue == 0) {
            String netValue = getNetworkOperator(context);
            if (netValue != null && netValue.length() >= 5) {
                return netValue.substring(0, 3);
            }
        }

        return String.valueOf(configuration.mcc);
    }

    /**
     * When the configured MNC is 0, it falls back to the network operator string after its first
     * three digits, so "310260" gives "260"; otherwise, or if the string is shorter than 5, the
     * configured value, possibly "0", is returned.
     */
    private static String getMnc(Context context) {
        Configuration configuration = getConfiguration(context);
        int configValue = configuration.mnc;

        if (configValue == 0) {
            String netValue = getNetworkOperator(context);
            if (netValue != null && netValue.length() >= 5) {
                return netValue.substring(3);
            }
        }

        return String.valueOf(configuration.mnc);
    }

    private static Configuration getConfiguration(Context context) {
        Resources resources = context.getResources();
        return resources.getConfiguration();
    }

    private static String getNetworkOperator(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getNetworkOperator();
    }
}
