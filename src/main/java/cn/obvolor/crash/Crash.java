/*
 * Becomes the process-wide default uncaught exception handler. For each crash it appends a
 * timestamp, the thread name and the stack trace to name-crash.log in a folder under external
 * storage, then passes the exception on. The folder path is built from dir at crash time, so
 * setDir has to be called before any crash can be logged.
 */
package cn.obvolor.crash;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 未捕获异常：把时间与堆栈写入SDCard上 dir/name-crash.log，再交给原来的处理者
 */
public class Crash implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "Crash";

	private String dir;
	private String name;
	private Thread.UncaughtExceptionHandler previousHandler;

	// SDCard根目录下的相对路径
	public void setDir(String dir) {
		this.dir = dir;
	}

	public void init(Context context, String name) {
		this.name = name;
		// The earlier handler is kept so that its behaviour still follows once the log is written.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		// The file is opened in append mode, so successive crashes accumulate in one file;
		// try-with-resources closes it even if printing fails.
		try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, name + "-crash.log"), true))) {
			writer.println(new Date() + " thread " + thread.getName());
			ex.printStackTrace(writer);
		} catch (IOException e) {
			Log.e(TAG, "写崩溃日志失败 " + e);
		}
		// With no earlier handler the trace goes to standard error instead, except for
		// ThreadDeath, which the JVM's default handling also leaves silent.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else if (!(ex instanceof ThreadDeath)) {
			ex.printStackTrace();
		}
	}
}
