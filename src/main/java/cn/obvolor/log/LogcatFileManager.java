/*
 * Process-wide singleton that appends timestamped log lines to name.log under external storage.
 * setLogDir must come before start. start closes any open file and opens the new one in append
 * mode. write drops lines silently while no file is open, and stop closes the file. Every method
 * synchronizes on the instance, which also protects the SimpleDateFormat, a class that is not
 * thread-safe.
 */
package cn.obvolor.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志文件：SDCard上 logDir/name.log，追加写入CustomLog的每一行
 */
public class LogcatFileManager {

	private static final String TAG = "LogcatFileManager";
	private static final LogcatFileManager INSTANCE = new LogcatFileManager();

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private String logDir;
	private Writer writer;

	public static LogcatFileManager getInstance() {
		return INSTANCE;
	}

	// SDCard根目录下的相对路径
	public synchronized void setLogDir(String dir) {
		logDir = dir;
	}

	public synchronized void start(String name) {
		stop();
		File folder = new File(Environment.getExternalStorageDirectory(), logDir);
		folder.mkdirs();
		try {
			writer = new FileWriter(new File(folder, name + ".log"), true);
		} catch (IOException e) {
			Log.e(TAG, "打开日志文件失败 " + e);
		}
	}

	public synchronized void stop() {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "关闭日志文件失败 " + e);
		}
		writer = null;
	}

	synchronized void write(String level, String tag, String msg) {
		if (writer == null) {
			return;
		}
		try {
			// Flushed after every line so the file is current even if the process dies right
			// afterwards.
			writer.write(timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
			writer.flush();
		} catch (IOException e) {
			Log.e(TAG, "写日志文件失败 " + e);
		}
	}
}
