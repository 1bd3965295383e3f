package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.UpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Robolectric's PackageManager does not parse APK files (getPackageArchiveInfo answers null for them),
 * so each test declares, through Robolectric's setPackageArchiveInfo, what Android would read from the
 * APK that the stand-in serves: the app's package (both test APKs are built for it) and the APK's own
 * signing certificates, read here from its v1 signature block. The installed app gets the certificate
 * of app-signed.apk; other-signed.apk is signed with another key.
 */
public class UpdateServiceTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Override
    protected File updateDir() {
        return folder.getRoot();
    }

    private void serve(String version, String apk, String bg) throws Exception {
        for (String name : new String[]{"app-signed.apk", "other-signed.apk", "bg.png"}) {
            try (InputStream in = getClass().getResourceAsStream("/update/" + name)) {
                Files.copy(in, new File(folder.getRoot(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String settings = "appversion=" + version + "\ncontent=修复问题\napk=" + apk + "\nhomeheaderbg=" + bg + "\n";
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "update.properties"))) {
            out.write(settings.getBytes("UTF-8"));
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                signatures("app-signed.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures(apk);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloaded(version).getAbsolutePath(), archive);
    }

    private Signature[] signatures(String apk) throws Exception {
        List<Signature> result = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(folder.getRoot(), apk))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".RSA")) {
                    for (Certificate cert : CertificateFactory.getInstance("X.509")
                            .generateCertificates(zip.getInputStream(entry))) {
                        result.add(new Signature(cert.getEncoded()));
                    }
                }
            }
        }
        return result.toArray(new Signature[0]);
    }

    private File downloaded(String version) {
        return new File(app.getExternalCacheDir(), "jz" + version + ".apk");
    }

    private static void run(Intent intent) throws Exception {
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create()
                .startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** The launcher starts the check. */
    private static void check() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, "");
    }

    @Test
    public void newerVersionOnWifiNotifiesOnceADay() throws Exception {
        serve("1.1.10", "app-signed.apk", "");
        onWifi();
        check();
        assertTrue(downloaded("1.1.10").isFile());
        assertEquals(1, notifications());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        check();
        assertEquals(0, notifications());
    }

    @Test
    public void apkSignedByAnotherKeyIsDeleted() throws Exception {
        serve("1.1.3", "other-signed.apk", "");
        onWifi();
        check();
        assertFalse(downloaded("1.1.3").exists());
        assertEquals(0, notifications());
    }

    @Test
    public void offWifiPromptConfirmDownloads() throws Exception {
        serve("1.1.3", "app-signed.apk", "");
        check();
        assertFalse(downloaded("1.1.3").exists());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        run(shadowOf(app).getNextStartedService());
        assertTrue(downloaded("1.1.3").isFile());
        assertEquals(1, notifications());
    }

    @Test
    public void startBackgroundIsSavedThenCleared() throws Exception {
        serve("1.1.2", "app-signed.apk", "bg.png");
        check();
        assertTrue(new File(pref("SP_START_BG")).isFile());
        assertEquals("http://jz.example/files/bg.png", pref("SP_START_BG_URL"));

        serve("1.1.2", "app-signed.apk", "");
        check();
        assertEquals("", pref("SP_START_BG"));
        assertEquals("", pref("SP_START_BG_URL"));
    }
}
