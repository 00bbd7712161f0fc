/*
 * Static helpers for an Android app: typed reads and writes of String, int and boolean values in
 * one private preferences file named by TAG, opening a URI with a view intent, checking for a
 * connected network, and a hex MD5 of a string. Every method is static and keeps no state of its
 * own, so calls can come in any order.
 */
package asia.remix.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.security.MessageDigest;

/**
 * 汎用処理
*/
public class Utility {
	/**
	 * Also the preferences file name, so all getPref and setPref overloads share one file and one
	 * key space.
	 */
	static final String TAG = "Utility";

	static public String getPref(Context context, String Key, String sDefault) {
		SharedPreferences  prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// Returns sDefault when Key is absent; reading a key that was stored under another type
		// throws ClassCastException.
		return prefs.getString(Key, sDefault);
	}

	static public void setPref(Context context, String Key, String sCur) {
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Key, sCur);
		// commit() writes synchronously on the calling thread, so the value is on disk when this
		// returns.
		editor.commit();
	}

	static public int getPref(Context context, String Key, int iDefault) {
		SharedPreferences  prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return prefs.getInt(Key, iDefault);
	}

	static public void setPref(Context context, String Key, int iCur) {
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Key, iCur);
		editor.commit();
	}

	static public boolean getPref(Context context, String Key, boolean bDefault) {
		SharedPreferences  prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return prefs.getBoolean(Key, bDefault);
	}

	static public void setPref(Context context, String Key, boolean bCur) {
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Key, bCur);
		editor.commit();
	}

	// インテント起動
	static public void intentActionView(Activity activity, String sUri) {
	    Uri uri = Uri.parse(sUri);
	    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
	    // Throws ActivityNotFoundException if no installed app handles the URI.
	    activity.startActivity(intent);
	}

	// ネットワークに接続されているか
	static public boolean isActiveNetwork(Context context) {
		// Get Network status
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();        
		if(info == null) {
		    return false; // 接続されていない時
		}        
		return info.isConnected();
	}

	// MD5ハッシュ化
	static public String md5(String msg) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			md.update(msg.getBytes());
			byte[] hash = md.digest();
			StringBuffer md5 = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Masking with 0xff stops sign extension: byte -1 becomes 255 and prints as ff,
				// giving 32 lower-case hex digits in all.
				md5.append(String.format("%02x", 0xff & hash[i]));
			}
			return md5.toString();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return "";
	}

}
