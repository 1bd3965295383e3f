/*
 * An Rx action that builds and shows a dialog offering to download the version given by name,
 * description and APK url. The three strings are kept in an UpdateInfo filled once in the
 * constructor. The download button hands that info to UpdateService.startForceDownload, and the
 * later button just closes the dialog. Every call shows a new dialog.
 */
package com.lormevio.accounting.jz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

import com.lormevio.accounting.R;
import com.lormevio.accounting.model.UpdateInfo;

import rx.functions.Action1;

/**
 * Off Wi-Fi, asks before downloading a new version; OK starts the download.
 */
public class DownloadPromptAction implements Action1<Boolean> {
    private final Context context;
    private final UpdateInfo info = new UpdateInfo();

    public DownloadPromptAction(Context context, String version, String desc, String url) {
        // Only the application context is kept, so the action holds no screen; this is why the
        // dialog below needs a system window type.
        this.context = context.getApplicationContext();
        info.versionName = version;
        info.description = desc;
        info.apkUrl = url;
    }

    @Override
    public void call(Boolean show) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_title, info.versionName))
                .setMessage(info.description)
                .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateService.startForceDownload(context, info);
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                .create();
        // shown from the service, above whatever screen is open
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        // Showing an overlay or phone window needs the draw-over-other-apps permission. API 26 and
        // later take TYPE_APPLICATION_OVERLAY, and older versions take TYPE_PHONE.
        dialog.show();
    }
}
