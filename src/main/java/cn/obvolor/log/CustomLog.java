/*
 * Each level method writes to logcat first, then passes the same line to the LogcatFileManager
 * singleton. That singleton drops the line while no log file is open.
 */
package cn.obvolor.log;

import android.util.Log;

/**
 * 日志：输出到logcat，同时写入LogcatFileManager打开的日志文件
 */
public class CustomLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		LogcatFileManager.getInstance().write("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		LogcatFileManager.getInstance().write("I", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		LogcatFileManager.getInstance().write("E", tag, msg);
	}
}
