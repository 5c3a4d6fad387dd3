/*
 * Static helpers for an Android app: SDK-level checks, package and version lookup, resource-id
 * lookup by reflection, bitmap loading, JPEG encoding and scaling, diagnostic logging, Bluetooth
 * and NFC checks, dp conversion and a digit check. The class keeps no mutable state. Its methods
 * are independent, except that the resource-id form of getByteStreamFromDrawable decodes through
 * getBitmapFromDrawable. Several methods catch failures, print them and return null or -1 instead
 * of throwing.
 */
package com.dralenia.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dralenia.demo.lockiot.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;

public class ApplicationUtils {

	private static final String LOG_TAG = "ApplicationUtils";
	/**
	 * containsNumber looks up each character of its input here, and any character not found makes
	 * the check fail.
	 */
	private static final String NUMBERS_CHARS = "0123456789";
	/**
	 * Used by getVersionName as version name followed by build code, so "1.2" with code 7 becomes
	 * "1.2 (b7)".
	 */
	private static final String VERSION_TOKEN = "%s (b%s)";

	/**
	 * These flags are computed once, when the class loads, from the running SDK level.
	 * ScannerUtils reads IS_HONEYCOMB_MR2 and IS_GINGERBREAD_OR_NEWER to choose between API paths.
	 */
	public static final boolean IS_JELLY_BEAN_OR_NEWER = Build.VERSION.SDK_INT >= 16;
	public static final boolean IS_HONEYCOMB_MR2 = Build.VERSION.SDK_INT >= 13;
	public static final boolean IS_HONEYCOMB_MR1 = Build.VERSION.SDK_INT >= 12;
	public static final boolean IS_HONEYCOMB_OR_NEWER = Build.VERSION.SDK_INT >= 11;
	public static final boolean IS_GINGERBREAD_OR_NEWER = Build.VERSION.SDK_INT >= 9;
	public static final boolean IS_FROYO_OR_NEWER = Build.VERSION.SDK_INT >= 8;

	public static boolean isSdk8() {
		if(Build.VERSION.SDK_INT >= 8) {
			Log.d(LOG_TAG, "isSdk8");
			return true;
		}
		return false;
	}

	/**
	 * True when the running level is at least sdkVersion. For example, isSdk(21) on level 23
	 * returns true and logs "isSdk21". Nothing is logged on false.
	 */
	public static boolean isSdk(int sdkVersion) {
		if(Build.VERSION.SDK_INT >= sdkVersion) {
			Log.d(LOG_TAG, "isSdk" + sdkVersion);
			return true;
		}
		return false;
	}

	public static boolean isSdk11() {
		if(Build.VERSION.SDK_INT >= 11) {
			Log.d(LOG_TAG, "isSdk11");
			return true;
		}
		return false;
	}

	public static boolean isSdk14() {
		if(Build.VERSION.SDK_INT >= 14) {
			Log.d(LOG_TAG, "isSdk14");
			return true;
		}
		return false;
	}

	public static boolean isSdk17() {
		if(Build.VERSION.SDK_INT >= 17) {
			Log.d(LOG_TAG, "isSdk17");
			return true;
		}
		return false;
	}

	/**
	 * The same ">=" test as isSdk, fixed at level 23. The log line is written only when the result
	 * is true.
	 */
	public static boolean isAndroidM() {
		if(Build.VERSION.SDK_INT >= 23) {
			Log.d(LOG_TAG, "isAndroidM(23)");
			return true;
		}
		return false;
	}

	public static boolean isAndroidN() {
		if(Build.VERSION.SDK_INT >= 24) {
			Log.d(LOG_TAG, "isAndroidN(24)");
			return true;
		}
		return false;
	}

	public static boolean hasMarket(Context ctx) {
		PackageManager packageManager = ctx.getPackageManager();
		boolean hasMarket = false;
		try {
			// getPackageInfo throws NameNotFoundException when this package is not installed, so
			// reaching the next line proves it exists.
			packageManager.getPackageInfo("com.android.vending", 0);
			hasMarket = true;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return hasMarket;
	}

	/**
	 * Returns the versionCode of the app's own package, or -1 when the lookup throws.
	 */
	public static int getVersionCode(Context ctx) {
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public static String getVersionName(Context ctx) {
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return String.format(VERSION_TOKEN, pinfo.versionName, pinfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the int value of a field named by value from class c, such as a generated resource
	 * class, and returns -1 when the field is missing or unreadable. For a static field,
	 * Field.getInt ignores its object argument.
	 */
	public static int getResId(String value, Context context, Class<?> c) {
		try {
			Field id = c.getDeclaredField(value);
			return id.getInt(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static Bitmap getBitmapFromAssets(AssetManager assets, String fileName) {
		Bitmap bitmap = null;
		try {
			// Opens the named file under the app's assets. decodeStream returns null for data it
			// cannot decode, and that null is returned as is. An IOException is logged and also
			// gives null.
			InputStream is = assets.open(fileName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException on reading bitmap(" + fileName + ") from assets");
			e.printStackTrace();
		}
		return bitmap;
	}

	public static byte[] getByteStreamFromDrawable(Context context, int resId) {
		byte[] byteStream = null;
		try {
			// Decodes the resource, wraps it in a BitmapDrawable, takes the bitmap back out and
			// compresses it as JPEG at quality 100. Any failure, including a null bitmap from a
			// resource that is not an image, is caught and gives null.
			BitmapDrawable bmp = new BitmapDrawable(context.getResources(),getBitmapFromDrawable(context, resId));
			Bitmap bm = bmp.getBitmap(); 
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteStream = stream.toByteArray();
		} catch (Exception e) {
			Log.e(LOG_TAG, "IOException on reading byte stream(resource id:" + resId + ") from drawable");
			e.printStackTrace();
		}
		return byteStream;
	}

	public static byte[] getByteStreamFromDrawable(Context context, Bitmap bitmap){
		byte[] byteStream = null;    	
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// This is the same JPEG step, at quality 100, applied to an existing bitmap. JPEG
			// keeps no transparency. A null bitmap throws inside the try, so the method returns
			// null.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteStream = stream.toByteArray();
		} catch (Exception e) {
			Log.e(LOG_TAG, "IOException on convert byte stream from bitmap");
			e.printStackTrace();
		}
		return byteStream;
	}

	public static Bitmap getBitmapFromDrawable(Context context, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		return bitmap;
	}

	public static Drawable getDrawableFromResource(Context context, int resId) {
		Resources res = context.getResources();
		return res.getDrawable(resId);
	}

	public static Bitmap getBitmapFromBuffer(byte[] byteStream) {
		// byteStream must not be null, because its length is read. Undecodable bytes make
		// decodeByteArray return null.
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteStream, 0,
				byteStream.length);
		return bitmap;
	}

	public static Bitmap resizeBitmap(Bitmap src, int newWidth, int newHeight) {
		// Scales to the exact size given, ignoring aspect ratio. The true flag turns on filtering
		// while scaling.
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(src, newWidth,
				newHeight, true);
		return resizeBitmap;
	}

	public static Bitmap resizeBitmapScaled(Bitmap src, double scaleWidth,double scaleHeight) {
		// Each factor multiplies the source dimension and the result is truncated toward zero. For
		// example, a 200x101 bitmap with factors 0.5 and 0.5 becomes 100x50.
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(src,
				(int) (src.getWidth() * scaleWidth),
				(int) (src.getHeight() * scaleHeight), true);
		return resizeBitmap;
	}
	
	/**
	 * Logs the app version, display size, rotation, density, build fields, heap figures and CPU
	 * architecture at debug level. A NameNotFoundException from the package lookup is passed to
	 * the caller.
	 */
	public static void printInfoDisplay(Activity context) throws PackageManager.NameNotFoundException {
		PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        String version = info.versionName;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int density  = outMetrics.densityDpi;
        Log.d(LOG_TAG, "Version " + version + ", display " + display.getWidth() + "x" + display.getHeight() +", display orientation " + display.getOrientation() + ", screen density " + density);		

        Log.d(LOG_TAG, String.format(" ** BUILD VERSION SDK: %s", Build.VERSION.SDK_INT) );
        Log.d(LOG_TAG, String.format(" ** BUILD BRAND: %s", Build.BRAND) );
        Log.d(LOG_TAG, String.format(" ** BUILD MANUFACTURER: %s", Build.MANUFACTURER) );
        Log.d(LOG_TAG, String.format(" ** BUILD MODEL: %s", Build.MODEL) );
        Log.d(LOG_TAG, String.format(" ** BUILD PRODUCT: %s", Build.PRODUCT) );
        // The three Runtime figures are byte counts for this process's Java heap.
        Log.d(LOG_TAG, String.format(" ** TOTAL MEMORY: %s", Runtime.getRuntime().totalMemory()) );
        Log.d(LOG_TAG, String.format(" **   MAX MEMORY: %s", Runtime.getRuntime().maxMemory()) );
        Log.d(LOG_TAG, String.format(" **  FREE MEMORY: %s", Runtime.getRuntime().freeMemory()) );

        Log.d(LOG_TAG, String.format(" **         ARCH: %s", System.getProperty("os.arch")));
	}
	
	public static void printActivityInfo(Activity activity) {
		// Each line uses the activity's simple class name as its log tag and is logged at verbose
		// level.
		Log.v(activity.getClass().getSimpleName(), " ** Activity: " + activity);
		Log.v(activity.getClass().getSimpleName(), " ** Calling Activity: " + activity.getCallingActivity());
		Log.v(activity.getClass().getSimpleName(), " ** Calling Package: " + activity.getCallingPackage());
		Log.v(activity.getClass().getSimpleName(), " ** Intent Component: " + activity.getIntent().getComponent());
		Log.v(activity.getClass().getSimpleName(), " ** Intent Action: " + activity.getIntent().getAction());
		Log.v(activity.getClass().getSimpleName(), " ** Intent Flags: " + activity.getIntent().getFlags());
	}
	
	public static final boolean isBluetoothAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Reports only whether the device has a Bluetooth adapter, not whether it is switched on.
		return adapter != null;
	}
	
	public static final boolean isNFCAvailable(Context context) {
		NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		// Unlike the Bluetooth check, this one also requires the NFC adapter to be enabled.
		return adapter != null && adapter.isEnabled();
	}
	
    public static int dpToPx(int dp, Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal dpi over the 160 dpi baseline. For example, 10 dp at an xdpi of
        // 320 gives round(10 * 2.0) = 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
        return px;
    }
    
    public static String getName(Context context) {
		// A model name that already begins with the manufacturer, such as manufacturer "Acme" and
		// model "Acme X1", is returned alone. Otherwise both are passed to the string resource as
		// MessageFormat arguments 0 and 1.
		return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL :
                MessageFormat.format(context.getString(R.string.skeleton_app_name),
                		Build.MANUFACTURER, Build.MODEL);
	}
	
	/**
	 * True only when every character is a digit 0-9. For example, "123" gives true, "a1" stops at
	 * i = 0 with false, and null gives false. An empty string gives true because the loop never
	 * runs. Progress is printed to standard output.
	 */
	public static boolean containsNumber(String str) {
		System.out.println("containsNumber: str = "+str);
		if(str != null) {
			for(int i = 0; i < str.length(); i++) {
				if(NUMBERS_CHARS.indexOf(str.charAt(i))==-1) {
					System.out.println("containsNumber: i = "+i);
					return false;
				}
			}
		} else return false;
		System.out.println("containsNumber: return true");
		return true;
	}
}
