package com.daltetra.httppinnedclient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is meant to replace the logging functionality without removing
 * the system logs.
 */
public final class Log {
	
	/**
	 * Bandera para activar logs.
	 */
	public static boolean DEBUG_MODE = false;

	/**
	 * Log Level Error
	 * @param message
	 *            The message you would like logged.
	 */
	public static void e(final String message) {
		// Every method here is a no-op until DEBUG_MODE is set true; it starts false and
		// BuildConfig.DEBUG does not change it.
		if (DEBUG_MODE) {
			// Prepending "" turns a null message into the text "null" rather than passing null
			// through.
			android.util.Log.e(getTag(), "" + message);
		}
	}

	/**
	 * Log Level Error
	 * @param tag
	 *            The new tag.
	 * @param message
	 *            The message for the new tag.
	 */
	public static void e(final String tag, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.e(tag, "" + message);
		}
	}

	/**
	 * Log Level Error
	 * @param object
	 *            The for which the tag will be set.
	 * @param message
	 *            The message you would like logged.
	 */
	public static void e(final Object object, final String message) {
		if (DEBUG_MODE) {
			// A null object throws NullPointerException here even though nothing would be logged
			// otherwise.
			android.util.Log.e(object.getClass().getSimpleName(), ""
					+ message);
		}
	}

	/**
	 * Log Level Warning
	 * @param message
	 *            The message you would like logged.
	 */
	public static void w(final String message) {
		if (DEBUG_MODE) {
			// No "" prefix on this path, so a null message is handed to android.util.Log
			// unchanged.
			android.util.Log.w(getTag(), message);
		}
	}

	/**
	 * Log Level Warning
	 * @param tag
	 *            The new tag.
	 * @param message
	 *            The message to for the new tag.
	 */
	public static void w(final String tag, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.w(tag, message);
		}
	}

	/**
	 * Log Level Warning
	 * @param object
	 *            The for which the tag will be set.
	 * @param message
	 *            The message you would like logged.
	 */
	public static void w(final Object object, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.w(object.getClass().getSimpleName(), message);
		}
	}

	/**
	 * Log Level Info
	 * @param message
	 *            The message you would like logged.
	 */
	public static void i(final String message) {
		if (DEBUG_MODE) {
			android.util.Log.i(getTag(), message);
		}
	}

	/**
	 * Log Level Info
	 * @param tag
	 *            The new tag.
	 * @param message
	 *            The message to for the new tag.
	 */
	public static void i(final String tag, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.i(tag, message);
		}
	}

	/**
	 * Log Level Info
	 * @param object
	 *            The for which the tag will be set.
	 * @param message
	 *            The message you would like logged.
	 */
	public static void i(final Object object, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.i(object.getClass().getSimpleName(), message);
		}
	}

	/**
	 * Log Level Debug
	 * @param message
	 *            The message you would like logged.
	 */
	public static void d(final String message) {
		if (DEBUG_MODE) {
			android.util.Log.d(getTag(), "" + message);
		}
	}

	/**
	 * Log Level Debug
	 * @param tag
	 *            The new tag.
	 * @param message
	 *            The message to for the new tag.
	 */
	public static void d(final String tag, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.d(tag, "" + message);
		}
	}

	/**
	 * Log Level Debug
	 * @param object
	 *            The for which the tag will be set.
	 * @param message
	 *            The message you would like logged.
	 */
	public static void d(final Object object, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.d(object.getClass().getSimpleName(), ""
					+ message);
		}
	}

	/**
	 * Log Level Ludicrous
	 * @param message
	 *            The message you would like logged.
	 */
	public static void wtf(final String message) {
		if (DEBUG_MODE) {
			android.util.Log.wtf(getTag(), message);
		}
	}

	/**
	 * Log Level Ludicrous
	 * @param tag
	 *            The new tag.
	 * @param message
	 *            The message for the new tag.
	 */
	public static void wtf(final String tag, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.wtf(tag, message);
		}
	}

	/**
	 * Log Level Ludicrous
	 * @param object
	 *            The for which the tag will be set.
	 * @param message
	 *            The message you would like logged.
	 */
	public static void wtf(final Object object, final String message) {
		if (DEBUG_MODE) {
			android.util.Log.wtf(object.getClass().getSimpleName(), message);
		}
	}

	/**
	 * Private constructor; this class only has static methods.
	 */
	private Log() {
		super();
	}

	/**
	 * This method takes the caller's element of the Stack Trace and compacts it
	 * down to the file name and the method calling the log.
	 * 
	 * @return Returns FileName.CallingMethod as the tag.
	 */
	private static String getTag() {
		// Index 4 assumes exactly this call depth: getStackTrace, getTag, the public log method,
		// then the caller; calling getTag through any extra layer tags the wrong frame.
		final String logString = Thread.currentThread().getStackTrace()[4]
				.toString();
		// For an element like "a.b.Foo.bar(Foo.java:12)" group 1 is "bar" and group 2 is "Foo",
		// giving the tag "Foo.bar".
		final String pattern = ".*\\.(.*?)\\((.*?)\\..*";
		Pattern r = Pattern.compile(pattern);

		// Now create matcher object.
		Matcher m = r.matcher(logString);
		// An empty tag is returned when the frame text does not match, such as native frames
		// without a file name.
		String classAndMethod = "";
		if (m.find()) {
			classAndMethod = m.group(2) + "." + m.group(1);
		}
		return classAndMethod;
	}
}
