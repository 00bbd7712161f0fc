/*
 * Reports whether shared external storage is mounted with read and write access.
 */
package asia.remix.library;

import android.os.Environment;

/**
 * 外部ストレージ処理
 */
public class Storage {

	// 外部ストレージに書き込めるか
	static public boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
