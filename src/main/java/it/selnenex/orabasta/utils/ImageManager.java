/*
 * Keeps downloaded files in an app-private directory from Context.getDir, one file per URI, named
 * by the Uri.encode form of that URI so the whole address becomes a single filename. All four
 * methods derive the same name, so a path from getPath points at what download wrote. Each treats
 * the literal string "null" as no URI and then does nothing.
 */
package it.selnenex.orabasta.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

public class ImageManager {
	
	private static String CATTAG = "ImageManager";
	private static String DIR = "cache";
	
	/**
	 * Builds the path without checking that the file exists, and returns an empty string for
	 * "null". The uri must not be null, since equals is called on it.
	 */
	public static String getPath(Context context, String uri) {
		String s = "";
		if (uri.equals("null") == false) {
			File cache_dir = context.getDir(DIR, Context.MODE_PRIVATE);
			s = cache_dir.getAbsolutePath() + "/" + Uri.encode(uri);
		}
		return s;		
	}
	
	public static boolean fileExists(Context context, String uri) {
		boolean exists = false;
		if (uri.equals("null") == false) {
			File cache_dir = context.getDir(DIR, Context.MODE_PRIVATE);
			File f = new File(cache_dir, Uri.encode(uri));
			if (f.exists() && ! f.isDirectory()) {
				exists = true;
			}
		}
		return exists;
	}

	/**
	 * Returns true only when the file was downloaded into the cache; a failed download leaves no
	 * file behind.
	 */
	public static boolean download(Context context, String uri) {
		boolean handled = false;
		if (uri.equals("null") == false) {
			File cache_dir = context.getDir(DIR, Context.MODE_PRIVATE);
			File f = new File(cache_dir, Uri.encode(uri));
			if (f.exists()) {
				f.delete();
			}
			try {
				// Spaces are escaped only for the network request; the cache name still comes from
				// the unescaped URI, so it matches the other methods' names.
				URL u = new URL(uri.replace(" ", "%20"));
				URLConnection conn = u.openConnection();
				InputStream is = conn.getInputStream();
				FileUtils.copyInputStreamToFile(is, new File(cache_dir, Uri.encode(uri)));
				handled = true;
			} catch (Exception e) { f.delete(); }
		}
		return handled;
	}
	
	/**
	 * Returns true only if a file was there to delete.
	 */
	public static boolean delete(Context context, String uri) {
		boolean handled = false;
		if (uri.equals("null") == false) {
			File cache_dir = context.getDir(DIR, Context.MODE_PRIVATE);
			File f = new File(cache_dir, Uri.encode(uri));
			if (f.exists()) {
				f.delete();
				handled = true;
			}
		}
		return handled;
	}

}
