/*
 * Writes app log entries to hourly files on external storage through one background thread. init
 * records the process name, package name and root directory, then starts the writer thread.
 * addLogItem formats each entry, appends it to the shared logList under that list's lock and wakes
 * the thread. The thread drains logList in batches, at most about once a second, and appends them
 * to the current file; it opens a new file when a batch arrives after the clock hour has changed,
 * and keeps failed entries for a later retry. stopOutputLog stops the thread and blocks until the
 * last pending entries are written. On start, the thread prunes its log directory.
 */
package com.brivotia.gyb.utils.Glog;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileLogImpl {

    private static String TAG = "LogOutputer";

    private static WriteLogThread mWriteLogThread = null;
    private static String sRootDir;
    /**
     * The formatter and the builder and date below are shared only by addLogItem callers, which
     * use them while holding logList's lock. StringBuilder, Date and SimpleDateFormat are not safe
     * for concurrent use.
     */
    private static SimpleDateFormat logTimeFormatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss:SSS");
    private static Date sDate = new Date();
    private static StringBuilder sStringBuilder = new StringBuilder();
    private static String sProcessName = null;
    private static String sPackageName = null;

    /**
     * Queue between producers and the writer thread. It is also the monitor that the thread waits
     * on and that addLogItem notifies.
     */
    private static ArrayList<String> logList = new ArrayList<String>();
    /**
     * Orders adding against stopping. Once stopOutputLog has cleared mWriteLogThread under this
     * lock, no entry can reach logList.
     */
    private static Object stopOutputLock = new Object();

    /**
     * Number of days of files kept by delVeryOldLogFile. It is read when the writer thread starts,
     * so set it before init for it to apply.
     */
    private static int sReserveDayNum = 7;
    /**
     * One hour in milliseconds. It is compared with the time since the start of the hour in which
     * the current file was opened.
     */
    public static final long CREATE_NEW_LOG_FILE_INTERVAL = 60 * 60 * 1000;

    /**
     * Must run before addLogItem can queue anything; entries that arrive earlier go only to
     * logcat. sRootDir and the names are set before the thread starts, so the thread sees them.
     */
    public static void init(Context context, String logPath) {
        sProcessName = getProcessName(context);
        sPackageName = context.getPackageName();
        sRootDir = logPath;
        mWriteLogThread = new WriteLogThread();
        mWriteLogThread.setName("WriteLogThread");
        mWriteLogThread.start();
    }

    /**
     * Holds stopOutputLock for the whole wait inside stopRun. Concurrent addLogItem calls
     * therefore block until the final flush is done, then find no thread and go to logcat.
     */
    public static void stopOutputLog() {
        synchronized (stopOutputLock) {
            if (mWriteLogThread != null) {
                mWriteLogThread.stopRun();
                mWriteLogThread = null;
            }
        }
    }

    public static void addLogItem(String tag, int level, String log,
                                  Throwable exception) {
        synchronized (stopOutputLock) {
            // Before init or after stopOutputLog, entries are sent only to logcat at debug level
            // and are not written to a file.
            if (mWriteLogThread == null || mWriteLogThread.isStopRun()) {
                Log.d(TAG,
                        "Outputer has stoped work,discard this log,log is:"
                                + log, exception);
            } else {
                synchronized (logList) {
                    String log2Output = composeAllFields(tag, level, log,
                            exception, sProcessName, sStringBuilder, sDate,
                            logTimeFormatter);
                    logList.add(log2Output);
                    // Wakes the writer thread if it is waiting on an empty list.
                    logList.notifyAll();
                }
            }
        }

    }

    private static String composeAllFields(String tag, int level, String log,
                                           Throwable exception, String mProcessName,
                                           StringBuilder mStringBuilder, Date mDate,
                                           SimpleDateFormat mLogTimeFormatter) {
        // Cleared both before and after use, so the shared builder holds no text between calls.
        mStringBuilder.setLength(0);
        mDate.setTime(System.currentTimeMillis());
        String timestamp = mLogTimeFormatter.format(mDate);
        // Example: tag Net and log ok give a newline followed by <timestamp>|<process>|Net|ok. A
        // stack trace, if any, follows on its own line.
        mStringBuilder.append("\n").append(timestamp).append("|")
                .append(mProcessName).append("|").append(tag).append("|")
                .append(log);
        if (exception != null) {
            mStringBuilder.append("\n");
            mStringBuilder.append(getStackTraceString(exception));
        }
        String log2Output = mStringBuilder.toString();
        mStringBuilder.setLength(0);
        return log2Output;
    }

    /**
     * Returns "unknown" if the context is null or the process name
     * can't be found.
     *
     * @param context
     * @return
     */

    public static String getProcessName(Context context) {
        if (context == null) {
            return "unknown";
        }
        try {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> processList = manager
                    .getRunningAppProcesses();
            // Picks the entry whose pid equals this process's pid. A null list from the system
            // throws inside the try and ends as unknown.
            for (RunningAppProcessInfo processInfo : processList) {
                if (processInfo != null
                        && processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.CLR, "failed to get process name", e);
            }
        }
        return "unknown";
    }

    public static void setReserveDayNum(int dayNum) {
        // Values below 1 are ignored, and the previous setting stays.
        if (dayNum >= 1) {
            sReserveDayNum = dayNum;
        }
    }

    /**
     * Owns the output file and its streams, and only this thread touches them. It keeps its own
     * builder, date and formatters, so it never contends for the shared ones.
     */
    private static class WriteLogThread extends Thread {

        /**
         * Cap for both the internal failure notes and the unwritten entries carried over after a
         * failure. Past this cap, the oldest are dropped.
         */
        static final int MAX_CACHE_LOG_NUM = 100;

        FileOutputStream fos;
        BufferedWriter writer;
        File mCurrLogFile;
        /**
         * Start of the clock hour in which the current writer was opened, or -1 before any writer
         * exists.
         */
        long lastCreateWriterTime = -1;

        SimpleDateFormat logFileNameFormatter = new SimpleDateFormat(
                "yyyy-MM-dd-HH");
        Date dateForFormat = new Date();
        SimpleDateFormat innerLogTimeFormatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss:SSS");
        /**
         * Notes about failures to open or write the file. Once a writer works, they are written to
         * the file ahead of the next batch.
         */
        ArrayList<String> innerLogList = new ArrayList<String>();
        boolean shouldStop = false;
        /**
         * Together with waitWriteLogCompleteLock, lets stopRun wait until run has finished its
         * final flush.
         */
        boolean writeLogComplete = false;
        Object waitWriteLogCompleteLock = new Object();

        @Override
        public void run() {
            // Runs once per thread start, before anything is written.
            delVeryOldLogFile();
            StringBuilder mStringBuilder = new StringBuilder();
            ArrayList<String> copyLogList = new ArrayList<String>();
            while (!shouldStop) {
                synchronized (logList) {
                    try {
                        // Waits while the queue is empty. An interrupt from stopRun ends the wait
                        // even with nothing queued, so the loop can see shouldStop.
                        while (logList.size() == 0) {
                            logList.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    // The batch is moved out under the lock and written after the lock is
                    // released, so producers are not blocked by file I/O. Entries left in
                    // copyLogList by a failed pass stay ahead of the new ones.
                    copyLogList.addAll(logList);
                    logList.clear();
                }
                if (copyLogList.size() > 0) {
                    boolean isCreateNewWriter = false;
                    if (writer != null) {
                        // Keeps the current file until an hour has passed since the start of its
                        // hour. Example: a file opened at 14:37 has lastCreateWriterTime 14:00, so
                        // the first batch at 15:00 or later rotates it. Math.abs also rotates if
                        // the clock moves back by an hour or more.
                        if (Math.abs(System.currentTimeMillis()
                                - lastCreateWriterTime) < CREATE_NEW_LOG_FILE_INTERVAL) {
                            isCreateNewWriter = false;
                        } else {
                            // An empty file from the hour being closed is removed rather than left
                            // behind.
                            if (mCurrLogFile != null && mCurrLogFile.exists()) {
                                if (mCurrLogFile.length() == 0) {
                                    mCurrLogFile.delete();
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ex) {
                                }
                                fos = null;
                            }
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException ex) {
                                }
                                writer = null;
                            }
                            isCreateNewWriter = true;
                        }
                    } else {
                        isCreateNewWriter = true;
                    }
                    if (isCreateNewWriter) {
                        // Without mounted external storage, no writer is opened and the batch is
                        // kept, trimmed further below.
                        boolean sdCardMounted = Environment
                                .getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)
                                && Environment.getExternalStorageDirectory()
                                .exists();
                        if (sdCardMounted) {
                            try {
                                String logFilePathStr = getLogFilePath();
                                mCurrLogFile = new File(logFilePathStr);
                                Log.d(TAG, "logFilePathStr is:"
                                        + logFilePathStr);
                                if (!mCurrLogFile.exists()) {
                                    mCurrLogFile.getParentFile().mkdirs();
                                    mCurrLogFile.createNewFile();
                                }
                                // Opened in append mode, so reopening the file for the same hour
                                // continues it.
                                fos = new FileOutputStream(logFilePathStr, true);
                                writer = new BufferedWriter(
                                        new OutputStreamWriter(fos));

                                Time time = new Time();
                                time.setToNow();// 取得系统当前时间
                                int year = time.year; // 取得年份
                                int month = time.month; // 取得月份
                                int day = time.monthDay; // 取得日期
                                // Seconds and minutes are zeroed, which gives the start of the
                                // current hour.
                                time.set(0, 0, time.hour, day, month, year);
                                lastCreateWriterTime = time.toMillis(false);

                            } catch (Exception e) {
                                Log.e(TAG, "create writer failed,exception is:",
                                        e);
                                // A failure to open is recorded in innerLogList, which keeps the
                                // newest 100 notes. The writer stays null, so the next batch tries
                                // again.
                                String log2Output = composeAllFields(TAG,
                                        GLog.USR,
                                        "create writer failed,exception is:",
                                        e, sProcessName,
                                        mStringBuilder, dateForFormat,
                                        innerLogTimeFormatter);
                                innerLogList.add(log2Output);
                                if (innerLogList.size() > MAX_CACHE_LOG_NUM) {
                                    innerLogList.remove(0);
                                }
                            }
                        }
                    }
                    if (writer != null) {
                        try {
                            // Earlier failure notes go first, between banner lines, then the
                            // batch. copyLogList is cleared only after every entry is written, so
                            // a batch that fails partway is kept whole for the next pass.
                            int len = innerLogList.size();
                            if (len > 0) {
                                writer.write("============================\nwrite log failed begin=================================");
                                for (int i = 0; i < len; ++i) {
                                    String mLogStr = innerLogList.get(i);
                                    writer.write(mLogStr);
                                }
                                writer.write("=============================\nwrite log failed end==================================");
                                innerLogList.clear();
                            }
                            len = copyLogList.size();
                            for (int i = 0; i < len; ++i) {
                                String mLogStr = copyLogList.get(i);
                                writer.write(mLogStr);
                            }
                            copyLogList.clear();
                            // Flushed after each batch, so little stays in the buffer between
                            // batches.
                            writer.flush();
                        } catch (Exception e) {
                            Log.e(TAG, "write log failed,exception is:", e);
                            String log2Output = composeAllFields(TAG,
                                    GLog.USR,
                                    "write log failed,exception is:", e, sProcessName,
                                    mStringBuilder, dateForFormat,
                                    innerLogTimeFormatter);
                            innerLogList.add(log2Output);
                            if (innerLogList.size() > MAX_CACHE_LOG_NUM) {
                                innerLogList.remove(0);
                            }
                            // Keeps only the newest 100 unwritten entries. Example: with 130
                            // pending, delLen is 30, so the 30 oldest are removed from the front
                            // and echoed to logcat.
                            if (copyLogList.size() > MAX_CACHE_LOG_NUM) {
                                int delLen = copyLogList.size()
                                        - MAX_CACHE_LOG_NUM;
                                for (int i = 0; i < delLen; i++) {
                                    String mLogStr = copyLogList.remove(0);
                                    Log.e(TAG,
                                            "write log failed,the log will be deleted.\n"
                                                    + mLogStr);
                                }
                            }
                            // Both streams are closed and nulled so that the next batch opens a
                            // fresh writer.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ex) {
                                }
                                fos = null;
                            }
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException ex) {
                                }
                                writer = null;
                            }
                        }
                    } else {
                        Log.e(TAG, "create writer failed");
                        // Same trimming as after a write failure. Entries are kept until a writer
                        // can be opened, but no more than the newest 100.
                        if (copyLogList.size() > MAX_CACHE_LOG_NUM) {
                            int delLen = copyLogList.size() - MAX_CACHE_LOG_NUM;
                            for (int i = 0; i < delLen; i++) {
                                String mLogStr = copyLogList.remove(0);
                                Log.e(TAG,
                                        "create writer failed,the log will be deleted.\n"
                                                + mLogStr);
                            }
                        }
                    }
                    // The pause lets entries gather into larger batches, about one per second. It
                    // is skipped once stopping.
                    if (!shouldStop) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            // Final drain after stop: queued entries and any carried-over entries are written. Any
            // exception, including when no writer is open, is only logged to logcat. The streams
            // are closed either way.
            try {
                synchronized (logList) {
                    copyLogList.addAll(logList);
                    logList.clear();
                }
                int len = copyLogList.size();
                for (int i = 0; i < len; ++i) {
                    String mLogStr = copyLogList.get(i);
                    writer.write(mLogStr);
                }
                writer.flush();
            } catch (Exception e) {
                Log.e(TAG, "write log failed on quit,exception is:", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                    }
                    fos = null;
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex) {
                    }
                    writer = null;
                }
            }
            // Releases stopRun, which waits on this flag.
            synchronized (waitWriteLogCompleteLock) {
                writeLogComplete = true;
                waitWriteLogCompleteLock.notifyAll();
            }

        }

        /**
         * Blocks the caller until run has done its final write. Called from the writer thread
         * itself, it would wait forever.
         */
        public void stopRun() {
            this.writeLogComplete = false;
            this.shouldStop = true;
            // Wakes the thread from logList.wait or from its pause between batches.
            this.interrupt();
            synchronized (waitWriteLogCompleteLock) {
                try {
                    // If this wait is interrupted, stopRun returns before the final write is done.
                    while (!writeLogComplete) {
                        waitWriteLogCompleteLock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        public boolean isStopRun() {
            return shouldStop;
        }

        private String getLogFilePath() {
            StringBuilder sBuilder = new StringBuilder();
            // Example: root /r, package a.b, model M, release V and process a.b:push give
            // /r/a/b/M_V_a.b_push_<yyyy-MM-dd-HH>.log. The colon becomes an underscore, and the
            // hour stamp after the last underscore is what delVeryOldLogFile parses.
            sBuilder.append(sRootDir).append("/")
                    .append(sPackageName.replace(".", "/")).append("/");
            dateForFormat.setTime(System.currentTimeMillis());
            sBuilder.append(android.os.Build.MODEL).append("_")
                    .append(android.os.Build.VERSION.RELEASE).append("_")
                    .append(sProcessName.replace(":", "_"));
            sBuilder.append("_").append(
                    logFileNameFormatter.format(dateForFormat));
            sBuilder.append(".log");
            return sBuilder.toString();
        }

        /**
         * Also deletes any non-log file, any log name without an underscore and any stamp that
         * fails to parse. File.delete leaves non-empty subdirectories in place.
         */
        private void delVeryOldLogFile() {
            StringBuilder sLog = new StringBuilder();
            sLog.append(sRootDir).append("/")
                    .append(sPackageName.replace(".", "/"));
            File dirFileObj = new File(sLog.toString());
            sLog.setLength(0);
            File[] allFiles = dirFileObj.listFiles();
            if (allFiles == null || allFiles.length <= 0) {
                return;
            }
            File eachFile;
            SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
            String fileName;
            // The window runs from sReserveDayNum days ago to one day ahead. Example: with 7 days,
            // a file stamped 8 days ago is deleted, and so is one stamped two days in the future.
            long reserveTime = System.currentTimeMillis() - sReserveDayNum
                    * 24L * 60 * 60 * 1000;
            long tolerance = System.currentTimeMillis() + 24 * 60 * 60 * 1000;// 时间容差值
            for (int i = 0; i < allFiles.length; ++i) {
                eachFile = allFiles[i];
                fileName = eachFile.getName();
                // only log files whose date is within the reserve window are kept
                boolean deleteTheFile = true;
                if (fileName.endsWith(".log")) {
                    fileName = fileName.substring(0, fileName.length() - 4);
                    // An optional _crash suffix before .log is stripped, so crash logs are judged
                    // by the same hour stamp.
                    if (fileName.endsWith("_crash")) {
                        fileName = fileName.substring(0,
                                (fileName.length() - "_crash".length()));
                    }
                    int lastUnderScore = fileName.lastIndexOf('_');
                    if (lastUnderScore >= 0) {
                        String timeStr = fileName.substring(lastUnderScore + 1);
                        try {
                            long time = mDateFormat.parse(timeStr).getTime();
                            if (time >= reserveTime && time <= tolerance) {
                                deleteTheFile = false;
                            }
                        } catch (ParseException e) {
                            Log.e(TAG, "parse date failed", e);
                        }
                    }
                }
                if (deleteTheFile) {
                    eachFile.delete();
                }
            }
        }
    }

    /**
     * Get the stack trace string.
     *
     * @param e The exception to become a stack string.
     * @return The stack string. The string is "" when e is null.
     */
    public static String getStackTraceString(Throwable e) {
        // Returns "" for null; otherwise prints e, whose trace already lists each of its causes.
        if (e == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        e.printStackTrace(writer);
        return stringWriter.toString();
    }
}
