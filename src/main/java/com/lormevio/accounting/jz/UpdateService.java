/*
 * Runs update work on the IntentService worker thread, for one of two actions. startCheck sends
 * the release version and source to the server; if the server lists a newer app version, the
 * service downloads it on Wi-Fi or otherwise hands a prompt to the main thread. In a separate step
 * it refreshes the cached start background image. startForceDownload puts the URL, description and
 * version in extras and goes straight to the download. Downloads land in the external cache as
 * jz<version>.apk through a temp file and are kept only if the package name and signer set match
 * the installed app; the install notification then shows at most once a day.
 */
package com.lormevio.accounting.jz;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import com.lormevio.accounting.model.UpdateInfo;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;
import com.squareup.picasso.Picasso;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class UpdateService extends IntentService {
    /**
     * The action string picks the branch in onHandleIntent; the extras are read only for the
     * force-download action.
     */
    private static final String ACTION_CHECK_DOWNLOAD = "ACTION_CHECK_DOWNLOAD";
    private static final String ACTION_DOWNLOAD_FORCE = "ACTION_DOWNLOAD_FORCE";

    private static final String EXTRA_APK_URL = "PARAM_APK_URL";
    private static final String EXTRA_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String EXTRA_VERSION_NAME = "PARAM_VERSION_NAME";

    private Logger log = new Logger("UpdateService");

    public UpdateService() {
        super("UpdateService");
    }

    public static void startCheck(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(ACTION_CHECK_DOWNLOAD);
        context.startService(intent);
    }

    public static void startForceDownload(Context context, UpdateInfo info) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(ACTION_DOWNLOAD_FORCE);
        // All three fields are copied into extras; a null or empty URL is later logged and skipped
        // in onHandleIntent.
        intent.putExtra(EXTRA_APK_URL, info.apkUrl);
        intent.putExtra(EXTRA_UPDATE_DESC, info.description);
        intent.putExtra(EXTRA_VERSION_NAME, info.versionName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the worker thread, so the blocking network and file work below is
        // allowed; unknown actions do nothing.
        final String action = intent.getAction();
        if (ACTION_CHECK_DOWNLOAD.equals(action)) {
            checkUpdate();
        } else if (ACTION_DOWNLOAD_FORCE.equals(action)) {
            String url = intent.getStringExtra(EXTRA_APK_URL);
            String desc = intent.getStringExtra(EXTRA_UPDATE_DESC);
            String version = intent.getStringExtra(EXTRA_VERSION_NAME);
            if (TextUtils.isEmpty(url)) {
                new Logger().error("null apk url!");
            } else {
                downloadAndShowApk(url, version, desc);
            }
        }
    }

    private void checkUpdate() {
        String bgUrl = null;
        // The same fixed string is sent to the server and used as the baseline the server's
        // version must exceed.
        String releaseVersion = "1.1.2";
        FormBody.Builder params = new FormBody.Builder()
                .add("releaseVersion", releaseVersion)
                .add("source", AppUtils.getSource(this));
        Request request = new Request.Builder()
                .url("http://jz.example/trade/start.go")
                .post(params.build())
                .build();
        try {
            // execute() is a synchronous call that blocks this worker thread until the response
            // arrives.
            Response response = JZApp.getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                log.debug("check update result->%s", result);
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                JSONObject res = jsonObject.optJSONObject("results");
                // If an exception is thrown after this read, bgUrl keeps its value and the
                // background step still runs. If the exception comes before it, bgUrl is null and
                // the step clears the stored background. A non-1 code or an HTTP failure returns
                // early and skips the step.
                bgUrl = res.optString("homeheaderbg");
                if (code == 1) {
                    JSONObject app = res.optJSONObject("app");
                    if (app != null) {
                        String version = app.optString("appversion");
                        String desc = app.optString("content");
                        String url = app.optString("url");
                        // Only a strictly newer version counts: server 1.1.10 against 1.1.2
                        // compares 10 with 2 and gives a positive result, so the update proceeds.
                        boolean hasNew = compareVersion(version, releaseVersion) > 0;
                        if (hasNew) {
                            // On Wi-Fi the download runs right here on the worker thread;
                            // otherwise Observable.just observed on the main-thread scheduler
                            // passes the version, description and URL to DownloadPromptAction on
                            // the UI thread.
                            if (AppUtils.isWifiConnected(this)) {
                                downloadAndShowApk(url, version, desc);
                            } else {
                                Observable.just(true)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new DownloadPromptAction(this, version, desc, url));
                            }
                        }
                    }
                } else {
                    log.error("checkForUpdate failed! res=%s", result);
                    return;
                }
            } else {
                // Closing the failed response frees its body before returning.
                response.close();
                return;
            }
        } catch (Exception e) {
            log.error("checkForUpdate failed!", e);
        }
        try {
            //update bg
            if (!TextUtils.isEmpty(bgUrl)) {
                // Relative paths from the server are joined onto the server host.
                if (!bgUrl.startsWith("http")) {
                    bgUrl = "http://jz.example" + bgUrl;
                }
                // The URL is compared with the last one stored, so an unchanged image is not
                // fetched again. Both keys are written only after the compress succeeds, so a
                // failed write is retried on the next check.
                if (!bgUrl.equals(AppUtils.getSpString(this, "SP_START_BG_URL"))) {
                    log.debug("更新首页图片：" + bgUrl);
                    // Picasso's get() blocks until the bitmap loads, which is permitted off the
                    // main thread.
                    Bitmap bmp = Picasso.with(getApplicationContext()).load(bgUrl).get();
                    if (bmp != null) {
                        // The file name is guessed from the URL, and the file goes in the internal
                        // files dir, so a later image with the same name overwrites it.
                        String name = URLUtil.guessFileName(bgUrl, null, "image/*");
                        File bgFile = new File(getFilesDir(), name);
                        FileOutputStream fos = new FileOutputStream(bgFile);
                        if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                            AppUtils.setSpString(this, "SP_START_BG", bgFile.getAbsolutePath());
                            AppUtils.setSpString(this, "SP_START_BG_URL", bgUrl);
                        }
                        closeQuietly(fos);
                        if (!bmp.isRecycled()) bmp.recycle();
                    }
                }
            } else {
                // An empty background URL from the server clears both stored keys.
                AppUtils.setSpString(this, "SP_START_BG", "");
                AppUtils.setSpString(this, "SP_START_BG_URL", "");
            }
        } catch (Exception e) {
            log.error("下载启动页图片失败！", e);
        }
    }

    /**
     * Compares dotted versions part by part, numeric parts as numbers, so 1.1.10 is newer than 1.1.2.
     */
    private static int compareVersion(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Missing trailing parts count as "0", so 1.1 and 1.1.0 compare equal.
            String part = i < parts.length ? parts[i] : "0";
            String otherPart = i < otherParts.length ? otherParts[i] : "0";
            // A part is compared numerically only when both sides are all digits; otherwise
            // String.compareTo applies, so "1.1.b" against "1.1.a" gives a positive result.
            int diff = part.matches("\\d+") && otherPart.matches("\\d+")
                    ? Long.compare(Long.parseLong(part), Long.parseLong(otherPart)) : part.compareTo(otherPart);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private void downloadAndShowApk(String apkUrl, String version, String desc) {
        try {
            // The file name depends only on the version, so downloadApk reuses a file already
            // present under that name without going to the network.
            File apkFile = downloadApk(apkUrl, "jz" + version + ".apk");
            if (apkFile != null && apkFile.isFile()) {
                // A file that fails the signature check is deleted, so the next attempt downloads
                // it again.
                if (hasAppSignatures(apkFile)) {
                    showInstallNotification(apkFile, desc);
                } else {
                    log.error("apk signature mismatch, file->" + apkFile.getPath());
                    apkFile.delete();
                }
            }
        } catch (Exception e) {
            log.error("downloadAndShowApk failed!", e);
        }
    }

    private boolean hasAppSignatures(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must parse, carry at least one signature and declare this app's own package
        // name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Signers are compared as sets, so order and duplicates do not matter, but any extra
            // or missing signer fails the check.
            return installed.signatures != null
                    && new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showInstallNotification(File apkFile, String desc) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String dateStr = sdf.format(new Date());
        String lastDay = AppUtils.getSpString(this, "SP_KEY_UPDATE_HINT_TIME");
        // The stored date makes the notification appear at most once per calendar day; later calls
        // on the same day show nothing but keep the file.
        if (!dateStr.equals(lastDay)) {
            AppUtils.setSpString(this, "SP_KEY_UPDATE_HINT_TIME", dateStr);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            PendingIntent pi = PendingIntent.getActivity(this, 0, installIntent, 0);
            Notification notification =
                    AppUtils.buildNotification(this, pi, "已准备好新版本安装包，点击安装", desc);
            // Tag and id are the APK path and 1, so a second notification for the same file
            // replaces the first.
            NotificationManagerCompat.from(this).notify(apkFile.getPath(), 1, notification);
        }
    }

    private File downloadApk(String url, String name) {
        File cacheDir = getExternalCacheDir();
        File apkFile = new File(cacheDir, name);
        // A file that already exists under the final name is returned as is, with no download.
        if (apkFile.exists() && apkFile.isFile()) {
            return apkFile;
        } else {
            // Bytes go to a .tmp file that is renamed only after the whole body has been read, so
            // an interrupted download never sits under the final name.
            File tmpFile = new File(cacheDir, name + ".tmp");
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            InputStream in = null;
            FileOutputStream os = null;
            try {
                Response response = JZApp.getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    in = response.body().byteStream();
                    // Append is false, so any leftover temp file from an earlier attempt is
                    // overwritten.
                    os = new FileOutputStream(tmpFile, false);
                    byte[] buff = new byte[1024];
                    for (int len = in.read(buff, 0, buff.length); len != -1; len = in.read(buff, 0, buff.length)) {
                        os.write(buff, 0, len);
                    }
                    os.flush();
                    closeQuietly(in);
                    closeQuietly(os);
                    // If the rename fails, the temp file is returned; it still passes the isFile
                    // check in downloadAndShowApk.
                    return tmpFile.renameTo(apkFile) ? apkFile : tmpFile;
                }
                // A non-success response is closed and the method falls through to return null.
                response.close();
            } catch (IOException e) {
                // Only IOException is caught here; other exceptions reach the catch in
                // downloadAndShowApk.
                new Logger().error("download apk failed, name->" + name, e);
            } finally {
                // This runs even after the success path has closed the streams; closeQuietly
                // accepts null and swallows close errors, so the second close is harmless.
                closeQuietly(in);
                closeQuietly(os);
            }
        }
        return null;
    }

    private void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
