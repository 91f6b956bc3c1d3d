/*
 * Sends log calls to logcat, to a file or to both, according to a mode kept in static state. Every
 * level method goes through one synchronized dispatcher. Console output is split so each logcat
 * call holds at most 4000 characters. File output is timestamped and posted to a handler that
 * appends it to puzzle.log. init must run before file output, because it stores the Application
 * and creates that handler.
 */
package com.dravorio.sdk.utils;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Log 打印通用类，可选择打印到 Console 还是 file
 */
public class Logger {

    /**
     * Default tag for the single-argument level methods, and the tag for the handler's own logcat
     * messages.
     */
    private static final String TAG = "puzzle";

    /**
     * 仅 logcat
     */
    private final static int PRINT_CONSOLE = 1;
    /**
     * 仅 file
     */
    private final static int PRINT_FILE = 2;
    /**
     * logcat 和 file 同时打印
     */
    private final static int PRINT_BOTH = 3;

    /**
     * 日期时间格式
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * Null until init; printFile dereferences it, so file or both mode must not be used before
     * init.
     */
    private static FileLogHandler logHandler;
    private static Application mApplication;

    // 默认输出到控制台
    private static int PRINT_TYPE = PRINT_CONSOLE;
    // 为 0 时不输出 d 级别日志
    private static int sdk_env = 1;

    /**
     * 设置 log 采集模式，console、file、both
     * @param print 模式
     */
    public static void setLogMode(int print) {
        // No range check: values other than 1, 2 and 3 reach the default branch of log, and every
        // message is dropped.
        PRINT_TYPE = print;
    }

    /**
     * 获取Log当前的输出场景
     * @return 输出场景
     */
    public static int getLogMode(){
        return PRINT_TYPE;
    }

    public static void setEnv(int env){
        // Only the value 0 matters: it suppresses d-level output, while i, w and e are unaffected.
        sdk_env = env;
    }

    /**
     * Log.i 输出，默认 TAG
     * 若 console 模式，输出到 logcat，若 file 模式，输出到文件
     * @param msg 输出信息
     */
    public static void i(String msg) {
        i(TAG, msg);
    }

    /**
     * Log.i 输出，自定义 TAG
     * 若 console 模式，输出到 logcat，若 file 模式，输出到文件
     * @param msg 输出信息
     */
    public static void i(String tag, String msg) {
        log('I', tag, msg);
    }

    /**
     * Log.d 输出，默认 TAG
     * 若 console 模式，输出到 logcat，若 file 模式，输出到文件
     * @param msg 输出信息
     */
    public static void d(String msg) {
        d(TAG, msg);
    }

    /**
     * Log.d 输出，自定义 TAG
     * 若 console 模式，输出到 logcat，若 file 模式，输出到文件
     * @param msg 输出信息
     */
    public static void d(String tag, String msg) {
        if (sdk_env == 0){
            return;
        }
        log('D', tag, msg);
    }

    /**
     * Log.w 输出，附加当前执行的 文件名、代码行数、函数名
     * @param msg 输出信息
     */
    public static void w(String msg) {
        log('W', TAG, getFileLineMethod() + msg);
    }

    /**
     * Log.w 输出，附加当前执行的 文件名、代码行数、函数名
     * @param msg 输出信息
     */
    public static void w(String tag, String msg) {
        log('W', tag, getFileLineMethod() + msg);
    }

    /**
     * Log.e 输出，附加当前执行的 文件名、代码行数、函数名
     * @param msg 输出信息
     */
    public static void e(String msg) {
        log('E', TAG, getFileLineMethod() + msg);
    }

    /**
     * Log.e 输出，附加当前执行的 文件名、代码行数、函数名
     * @param msg 输出信息
     */
    public static void e(String tag, String msg) {
        log('E', tag, getFileLineMethod() + msg);
    }

    /**
     * Synchronized so concurrent callers do not interleave and the shared SimpleDateFormat, which
     * is not thread-safe, is used by one thread at a time.
     */
    private static synchronized void log(char type, String tag, String msg) {
        switch (PRINT_TYPE) {
            case PRINT_CONSOLE:
                printConsole(type, tag, msg);
                break;
            case PRINT_FILE:
                // Each file line carries a yy-MM-dd HH:mm:ss timestamp, the level letter and the
                // tag, formatted on the caller's thread before posting.
                printFile(TIME_FORMAT.format(System.currentTimeMillis()) + ": " + type + "/" + tag + ": " + msg);
                break;
            case PRINT_BOTH:
                printConsole(type, tag, msg);
                printFile(TIME_FORMAT.format(System.currentTimeMillis()) + ": " + type + "/" + tag + ": " + msg);
                break;
            default:
                break;
        }
    }

    /**
     * Logcat 打印日志
     */
    private static void printConsole(char type, String tag, String msg) {
        // Null messages are dropped for logcat only; the file line built in log turns them into
        // the text null.
        if (msg == null) {
            return;
        }
        // 当日志位数大于 4000 分批输出，logcat 最长 4000
        if (msg.length() > 4000) {
            // Example: a 9000-character message gives i = 0 and 4000, each taking 4000 characters,
            // then i = 8000, which takes the last 1000 through substring(i).
            for (int i = 0; i < msg.length(); i += 4000) {
                if (i + 4000 < msg.length()) {
                    logLevel(type, tag, msg.substring(i, i + 4000));
                } else {
                    logLevel(type, tag, msg.substring(i));
                }
            }
        } else {
            logLevel(type, tag, msg);
        }
    }

    private static void logLevel(char type, String tag, String msg) {
        // Maps the level letter to the matching android.util.Log call; an unknown letter is logged
        // at verbose.
        switch (type) {
            case 'D':
                Log.d(tag, msg);
                break;
            case 'E':
                Log.e(tag, msg);
                break;
            case 'V':
                Log.v(tag, msg);
            case 'I':
                Log.i(tag, msg);
                break;
            case 'W':
                Log.w(tag, msg);
                break;
            default:
                Log.v(tag, msg);
                break;
        }
    }

    /**
     * 文件打印日志
     */
    private static void printFile(String log) {
        // Posts the line instead of writing it, so disk I/O runs on the handler's Looper thread,
        // not on the thread that logged.
        Message message = logHandler.obtainMessage();
        message.obj = log;
        logHandler.sendMessage(message);
    }

    /**
     * 判断是否存在外部存储设备，如SDCard
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 获取 日志文件 puzzle/puzzle.log
     */
    private static File getLogFile() {
        return new File(getExternalRootDir(), "puzzle.log");
    }

    private static File getExternalRootDir() {
        File storageRoot;
        // External storage is used only when it is mounted and the write permission is held;
        // otherwise the log goes under the app cache directory.
        if (hasExternalStorage()
                && Utils.checkSelfPermission(mApplication, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            storageRoot = new File(Environment.getExternalStorageDirectory(), "puzzle");
        } else {
            storageRoot = new File(mApplication.getCacheDir(), "puzzle");
        }
        if (!storageRoot.exists()) {
            storageRoot.mkdirs();
        }
        return storageRoot;
    }

    /**
     * 利用 run-time stack 获取打印 log 文件名、代码行
     * @return log 文件名、代码行
     */
    private static String getFileLineMethod() {
        // Index 0 is this method and index 1 is w or e, so index 2 is the code that called the
        // logger; an extra wrapper between them would report the wrong location.
        StackTraceElement traceElement = new Exception().getStackTrace()[2];
        return new StringBuilder("[SDK: ")
                .append(traceElement.getFileName())
                .append(" | ")
                .append(traceElement.getLineNumber())
                .append(" | ")
                .append(traceElement.getMethodName())
                .append("] ").toString();
    }

    public static void init(Application application) {
        mApplication = application;
        // The handler binds to this thread's Looper, so init must run on a thread that has one;
        // calling it again replaces the handler and empties the file again.
        logHandler = new FileLogHandler();
    }

    private static class FileLogHandler extends Handler {
        private FileOutputStream logOutput;
        private File logFile;

        public FileLogHandler() {
            try {
                logFile = getLogFile();
                // Deleting and then recreating gives each init an empty puzzle.log; a failure here
                // is only logged, and logFile stays set.
                if (logFile.exists()) {
                    logFile.delete();
                }
                logFile.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, "Create puzzle.log file exception.");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Each posted string becomes one line encoded as UTF-8; write errors are printed
                // and that message is lost.
                String log = msg.obj + "\n";
                byte[] writeBytes = log.getBytes("UTF-8");
                FileOutputStream output = getOutputStream();
                if (output != null) {
                    output.write(writeBytes, 0, writeBytes.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FileOutputStream getOutputStream() {
            // On the first message the file is deleted and recreated once more, so it starts
            // empty, and is then opened in append mode; the stream is kept for later messages.
            if (logOutput == null) {
                synchronized (FileLogHandler.class) {
                    try {
                        if (logFile.exists()) {
                            logFile.delete();
                        }
                        logFile.createNewFile();
                    } catch (IOException e) {
                        Log.d(TAG, "Create puzzle.log file exception.");
                    }
                    try {
                        Log.d(TAG, "create FileOutputStream");
                        logOutput = new FileOutputStream(logFile, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return logOutput;
        }
    }

}
