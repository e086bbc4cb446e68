/*
 * Builds and caches the app's directory paths on external storage, reads the installed version
 * code, empties or creates a directory, and starts or installs an APK update. Every path derives
 * from getRootCacheDir, which is external storage, then the CGWS_FILE_DIR_NAME_GYB folder, then
 * the package name split into folders. Each getter computes its path once and keeps it in a static
 * field, so all callers share the cached values. downloadApp and installApk both name the package
 * file apkDir/versionName.apk, so a file fetched by one is found by the other when both get the
 * same two arguments.
 */
package com.brivotia.gyb.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.brivotia.gyb.GybApplication;
import com.brivotia.gyb.utils.download.DownloadListener;
import com.brivotia.gyb.utils.download.DownloadReq;
import com.brivotia.gyb.utils.download.DownloadService;
import com.brivotia.gyb.utils.download.FileDownloadHandler;

import java.io.File;

public class FileUtils
{

    public static final String CGWS_FILE_DIR_NAME_GYB = "gyb";

    /**
     * Cached paths, filled on first use by their getters. An empty value means not computed yet.
     * Being static, they are shared by every caller, whichever instance is used.
     */
    private static String CGWS_ROOT_CACHE_CRASH_DIR;
    private static String CGWS_ROOT_CACHE_LOG_DIR;
    private static String CGWS_ROOT_CACHE_DOWNLOAD_TEMP_FILE_DIR;
    private static String CGWS_ROOT_CACHE_DOWNLOAD_FILE_DIR;
    private static String CGWS_ROOT_CACHE_DOWNLOAD_APK_FILE_DIR;

    private static String CGWS_PACKAGE_NAME;

    public final static String CGWS_FILE_DIR_NAME_FILE = "file";
    public final static String CGWS_FILE_DIR_NAME_LOG = "log";
    public final static String CGWS_FILE_DIR_NAME_DOWNLOAD = "download";
    public final static String CGWS_FILE_DIR_NAME_TEMP_FILE = "tempFile";
    public final static String CGWS_FILE_DIR_NAME_APK = "apk";
    public final static String CGWS_FILE_DIR_NAME_CRASH = "crash";

    private static String CGWS_ROOT_CACHE_DIR;

    public static FileUtils instance = null;

    /**
     * Lazily creates the single shared instance. The second null check inside the lock keeps two
     * racing threads from each creating one.
     */
    public static FileUtils getInstance() {
        if (instance == null) {
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils();
                }
            }
        }
        return instance;
    }
    public String getDownLoadFileCacheDir()
    {
        if (TextUtils.isEmpty(CGWS_ROOT_CACHE_DOWNLOAD_FILE_DIR))
        {
            // Example: with root R this gives R/download/file.
            CGWS_ROOT_CACHE_DOWNLOAD_FILE_DIR = getRootCacheDir() + File.separator + CGWS_FILE_DIR_NAME_DOWNLOAD + File.separator
                    + CGWS_FILE_DIR_NAME_FILE;
        }
        return CGWS_ROOT_CACHE_DOWNLOAD_FILE_DIR;
    }

    /**
     * 得到应用卡根目录
     * @return
     */
    public String getRootCacheDir()
    {
        if (TextUtils.isEmpty(CGWS_ROOT_CACHE_DIR))
        {

            // Example: for package a.b.c this gives <external
            // storage>/CGWS_FILE_DIR_NAME_GYB/a/b/c. The storage path is read once and cached, so
            // later changes to it are not seen.
            CGWS_ROOT_CACHE_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + CGWS_FILE_DIR_NAME_GYB + File.separator + getPackageName();
        }
        return CGWS_ROOT_CACHE_DIR;
    }

    public String getDownLoadTempFileCacheDir()
    {
        if (TextUtils.isEmpty(CGWS_ROOT_CACHE_DOWNLOAD_TEMP_FILE_DIR))
        {
            // Example: with root R this gives R/download/tempFile.
            CGWS_ROOT_CACHE_DOWNLOAD_TEMP_FILE_DIR = getRootCacheDir() + File.separator + CGWS_FILE_DIR_NAME_DOWNLOAD + File.separator
                    + CGWS_FILE_DIR_NAME_TEMP_FILE;
        }
        return CGWS_ROOT_CACHE_DOWNLOAD_TEMP_FILE_DIR;
    }



    public String getLogCacheDir()
    {
        if (TextUtils.isEmpty(CGWS_ROOT_CACHE_LOG_DIR))
        {
            CGWS_ROOT_CACHE_LOG_DIR = getRootCacheDir() + File.separator + CGWS_FILE_DIR_NAME_LOG;
        }
        return CGWS_ROOT_CACHE_LOG_DIR;
    }

    public String getDownloadApkFileCacheDir()
    {
        if (TextUtils.isEmpty(CGWS_ROOT_CACHE_DOWNLOAD_APK_FILE_DIR))
        {
            // Example: with root R this gives R/download/apk.
            CGWS_ROOT_CACHE_DOWNLOAD_APK_FILE_DIR = getRootCacheDir() + File.separator + CGWS_FILE_DIR_NAME_DOWNLOAD + File.separator
                    + CGWS_FILE_DIR_NAME_APK;
        }
        return CGWS_ROOT_CACHE_DOWNLOAD_APK_FILE_DIR;
    }


    /**
     * 得到包名
     * @return
     */
    private String getPackageName()
    {
        if (TextUtils.isEmpty(CGWS_PACKAGE_NAME))
        {
            // Dots become path separators, so the package name turns into nested folders rather
            // than one folder whose name contains dots.
            CGWS_PACKAGE_NAME = GybApplication.getInstance().getPackageName().replace(".", File.separator);
        }
        return CGWS_PACKAGE_NAME;
    }

    /**
     * 获取当前app地版本号
     * @param mContext
     * @return
     */
    public int getAppVerCode(Context mContext)
    {
        // Stays 0 when the package manager does not know the context's package. In that case the
        // exception is printed and not rethrown.
        int verCode = 0;
        try
        {
            verCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return verCode;
    }


    /**
     * 判断文件夹是否存在, 若不在则新建
     *
     * @param filePath
     */
    public void operationFileDirectory(String filePath)
    {
        // Makes sure the directory exists and is empty. A missing path is created along with its
        // parents. An existing directory loses its direct children, though File.delete leaves
        // non-empty subdirectories in place. A path that is a plain file, or a directory that
        // cannot be listed, is left alone.
        File file = new File(filePath);
        if (!file.exists())
        {
            file.mkdirs();
        } else
        {
            if (file.isDirectory())
            {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++)
                {
                    files[i].delete();
                }
            }
        }

    }
    /**
     * 设置下载地址和url
     *
     * @param apkDir
     * @param versionName
     * @param apkUrl
     * @param downloadListener
     */
    public void downloadApp(final String apkDir, final String versionName, final String apkUrl,
                             final String key, final DownloadListener downloadListener)
    {
        // Joined with '/' rather than File.separator, and installApk builds the same string.
        // Example: apkDir /x and versionName 2.1 give /x/2.1.apk.
        final String path = apkDir + "/" + versionName + ".apk";
        DownloadReq downloadReq = new DownloadReq(apkUrl, apkUrl, key, null);
        FileDownloadHandler downloadHandler = new FileDownloadHandler(path);
        // The request gets download type 1 and a handler that is given the target path before the
        // request is handed to DownloadService.
        downloadReq.downloadType = 1;
        downloadReq.downloadHandler = downloadHandler;
        // The listener is registered under key before startDownload is called.
        DownloadService.getInstance().registerDownloadListener(key, downloadListener);
        DownloadService.getInstance().startDownload(downloadReq);
    }

    /**
     * 安装apk
     *
     * @param apkDir
     * @param versionName
     * @param mContext
     */
    public void installApk(final String apkDir, final String versionName, final Context mContext)
    {
        // The APK is opened at apkDir/versionName.apk, the same form downloadApp requests.
        final String path = apkDir + "/" + versionName + ".apk";
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        // Below API 24 a plain file Uri is passed. From 24 on, a content Uri from FileProvider is
        // used, together with the URI grant flags, so the installer can open the file.
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file);
        } else if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The authority must match a FileProvider declared in the app manifest, and the file
            // must lie under a path that provider exposes, or getUriForFile throws.
            uri = FileProvider.getUriForFile(mContext.getApplicationContext(), "com.brivotia.gyb.provider", file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Started from the application context. mContext is used only to build the content Uri.
        GybApplication.getInstance().getApplicationContext().startActivity(intent);
    }
}
