/*
 * Downloads an update APK with a progress dialog, checks that its package name and signatures
 * match the running app, and opens the system installer for it. downLoadApk shows the dialog on
 * the calling thread and starts a worker thread that calls downloadFile, which streams the file to
 * disk and reports the bytes read to that dialog. Only a non-null file that passes
 * hasSameSignature is handed to installApk, and the dialog is dismissed whether the work succeeds
 * or throws. getLocalVersion and bytes2kb are separate helpers: one reads the version name as a
 * number, the other formats a byte count.
 */
package cn.cyvinex.mappy.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.cyvinex.mappy.utils.Utils;

import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * App 升级帮助
 */
public class MS_UpdateAppHelper {

    /***
     * 下载安装包
     *
     * @param mContext
     * @param downURL
     * @param appName
     */
    public static void downLoadApk(final Context mContext, final String downURL, final String appName) {

        // The dialog cannot be cancelled, so it stays until the worker thread dismisses it.
        final ProgressDialog pd; // 进度条对话框
        pd = new ProgressDialog(mContext);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载安装包，请稍后");
        pd.setTitle("版本升级");
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    File file = downloadFile(downURL, appName, pd);
                    sleep(1000);
                    // A null file means storage was not mounted or the download failed. A
                    // signature mismatch also skips the install, and both cases still reach
                    // dismiss.
                    if (file != null && hasSameSignature(mContext, file)) {
                        installApk(mContext, file);
                    }
                    pd.dismiss(); // 结束掉进度条对话框

                } catch (Exception e) {
                    // Any exception, such as an interrupted sleep or a failed activity start,
                    // still closes the non-cancelable dialog.
                    pd.dismiss();
                }
            }
        }.start();
    }

    /**
     * Returns true only if the archive parses, has at least one signature, declares this app's
     * package name, and has a signature array equal to the installed one, element by element and
     * in the same order. It also returns false if the running package cannot be found.
     */
    private static boolean hasSameSignature(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the written file, or null when external storage is not mounted or any IOException
     * occurs during connect, read or write.
     */
    private static File downloadFile(String getURL, String appName, ProgressDialog pd) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                URL url = new URL(getURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setConnectTimeout(5 * 1000);
                    // Both the dialog's max and its progress count bytes; getContentLength returns
                    // -1 when the server sends no length.
                    pd.setMax(conn.getContentLength());
                    try (InputStream inStream = conn.getInputStream()) {
                        String path = Utils.getDiskFileDir(MS_Application.getContext()) + "/" + appName + ".apk";
                        int count = 0;
                        File file = new File(path);
                        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                        // Removing an earlier copy first means no leftover APK from a previous run
                        // sits at this path.
                        if (file.exists()) file.delete();
                        try (FileOutputStream outStream = new FileOutputStream(file);
                             BufferedInputStream pin = new BufferedInputStream(inStream)) {
                            byte[] buffer = new byte[1024];
                            int readnum;
                            // Copies in 1024-byte chunks, and after each chunk the running byte
                            // count is pushed to the dialog.
                            while ((readnum = pin.read(buffer)) != -1) {
                                outStream.write(buffer, 0, readnum);
                                count += readnum;
                                pd.setProgress(count);
                            }
                            outStream.close();
                            pin.close();
                            inStream.close();
                            return file;
                        }
                    }
                } finally {
                    // Disconnects after the streams have closed, on both success and failure.
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * 安装 Apk
     *
     * @param mContext
     * @param apkFile
     */
    private static void installApk(Context mContext, File apkFile) {

        Uri imageUri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(mContext, "cn.cyvinex.mappy.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(imageUri, "application/vnd.android.package-archive");
        // NEW_TASK lets startActivity work even when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    private static final String TAG = MS_UpdateAppHelper.class.getSimpleName();

    /**
     * 获得App版本号
     *
     * @param context
     * @return
     */
    private static double getLocalVersion(Context context) {

        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            // versionName must parse as a decimal: "1.5" gives 1.5, while "1.5.2" throws
            // NumberFormatException, which this catch does not handle. A missing package returns
            // 0.0.
            return Double.valueOf(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取应用程序版本失败，原因：" + e.getMessage());
            return 0.00;
        }
    }

    /**
     * Worked example: 1572864 bytes divided by 1048576 is 1.50, so the result is "1.5MB". 512000
     * bytes gives 0.49 MB, which is not over 1, so it becomes 500.00 KB, returned as "500.0KB".
     * ROUND_UP keeps two decimals by rounding away from zero.
     */
    public static String bytes2kb(long bytes) {

        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP).floatValue();

        // The test is strictly greater than 1, so exactly 1048576 bytes gives 1.00 and falls
        // through to "1024.0KB".
        if (returnValue > 1) return (returnValue + "MB");

        BigDecimal kilobyte = new BigDecimal(1024);
        returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP).floatValue();
        return (returnValue + "KB");
    }
}
