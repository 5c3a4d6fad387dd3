/*
 * Computes screen geometry for camera scanning. getDisplayOrientation combines the display
 * rotation with the orientation of camera 0. getDisplaySize uses that angle to swap width and
 * height. getRequestedOrientation turns the current configuration into an ActivityInfo orientation
 * constant. Each method uses the ApplicationUtils SDK flags to avoid APIs missing on older levels.
 */
package com.dralenia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ScannerUtils {
	  /**
	   * Display size fetching that works for all supported versions.
	   */
	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// An angle of 90 or 270 means camera and display axes are crossed. For example, a back
		// camera mounted at 90 on an unrotated screen gives 90, so 1080x1920 is reported as
		// 1920x1080.
		boolean reverseDimension = getDisplayOrientation(wm) % 180 != 0;
		if (ApplicationUtils.IS_HONEYCOMB_MR2) {
			display.getSize(size);
			if (reverseDimension) {
				int temp = size.x;
				size.x = size.y;
				size.y = temp;
			}
		} else {
			int width = display.getWidth();
			int height = display.getHeight();
			if (!reverseDimension) {
				size.set(width, height);
			} else {
				size.set(height, width);
			}
		}
		return size;
	}

	/**
	 * Maps the current configuration and display rotation to a requested screen orientation.
	 */
	@SuppressLint("InlinedApi")
	public static int getRequestedOrientation(Configuration configuration, WindowManager windowManager) {
		int orientation = configuration.orientation;
		int displayOrientation = windowManager.getDefaultDisplay().getRotation();
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
					// In portrait, a rotation of 90 or 180 maps to reverse portrait. Before API 9
					// the reverse constants are not used and plain portrait is returned.
					return (displayOrientation == Surface.ROTATION_90 || displayOrientation == Surface.ROTATION_180)
					? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			case Configuration.ORIENTATION_LANDSCAPE:
				if (ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
					// In landscape, a rotation of 0 or 90 maps to landscape and any other rotation
					// maps to reverse landscape.
					return (displayOrientation == Surface.ROTATION_0 || displayOrientation == Surface.ROTATION_90)
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			default:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Return the orientation of the display in relation to the camera orientation.
	 */
	public static int getDisplayOrientation(WindowManager windowManager) {
		int rotation = windowManager.getDefaultDisplay().getRotation();
		int degrees = 0;

		try {
			switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			}

			// This default of the rotation plus 90 is returned as is only below API 9, where
			// camera info is not read.
			int result = degrees + 90;

			if (ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Only camera id 0 is inspected. An exception here, for example when no camera
				// exists, makes the method return 0.
				Camera.getCameraInfo(0, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// For example, a front camera at 270 with the display at 90 gives (270 + 90) %
					// 360 = 0, which mirrors to 0.
					result = (info.orientation + degrees) % 360;
					result = (360 - result) % 360;  // compensate the mirror
				} else {  // back-facing
					// For example, a back camera at 90 with the display at 270 gives (90 - 270 +
					// 360) % 360 = 180.
					result = (info.orientation - degrees + 360) % 360;
				}
			}

			return result;
		} catch (Exception e) {
			return 0;
		}
	}

}
