/*
 * Robolectric tests that drive VesnoUpdaterPlugin's methods through PluginCall objects and compare
 * each outcome's JSON text. UpdateServer starts once for the class. setUp reloads the plug-in,
 * resets the reply to the bundled APK with no hold, and signs the installed app with David's
 * certificate, so each test starts from a download that succeeds.
 */
package ch.briritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VesnoUpdaterPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VesnoUpdaterPlugin plugin = new VesnoUpdaterPlugin();
    /**
     * A thread-safe list, because progress events may arrive from the thread running the download
     * while the test reads.
     */
    private final List<Integer> percents = new CopyOnWriteArrayList<>();
    /**
     * Where a successful download leaves the APK; tests check both this file and whether its
     * folder is empty.
     */
    private final File apk = new File(app.getCacheDir(), "updates/vesno-2.apk");
    private JSObject latest;

    @BeforeClass
    public static void serve() throws Exception {
        UpdateServer.start();
    }

    @Before
    public void setUp() throws Exception {
        plugin.load(app);
        // Records each event's percent, or 0 when the data has none; this listener hears every
        // event the plug-in sends.
        plugin.addListener((event, data) -> percents.add(data.optInt("percent")));
        latest = new JSObject(new String(read("download/latest.json"), "UTF-8"));
        UpdateServer.reply(200, read("download/vesno-2.apk"));
        // Tests swap in held latches, so the static one is reset here; otherwise a leftover latch
        // would stall later downloads.
        UpdateServer.hold = new CountDownLatch(0);
        installedSignedBy(davidsCertificate());
    }

    static byte[] read(String resource) throws Exception {
        try (InputStream in = VesnoUpdaterPluginTest.class.getResourceAsStream("/" + resource)) {
            return in.readAllBytes();
        }
    }

    /** What a device has: the installed app signed with this certificate. */
    static void installedSignedBy(byte[] der) {
        // Replaces the signing info on the package manager's stored record for ch.briritor.app,
        // which later queries in the same test see.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("ch.briritor.app").signingInfo =
            new SigningInfo(3, List.of(new Signature(der)), null, null);
    }

    static byte[] davidsCertificate() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = VesnoUpdaterPluginTest.class.getResourceAsStream("/david.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks.getCertificate("david").getEncoded();
    }

    /** Calls a plug-in method as the bridge does and waits for its outcome. */
    static JSObject call(Consumer<PluginCall> method, JSObject args) throws Exception {
        PluginCall call = new PluginCall(args);
        method.accept(call);
        // Blocks for up to 30 seconds, so a method that finishes on another thread is still
        // awaited, and one that never resolves fails with a timeout.
        return call.await();
    }

    private static String failed(String code) {
        // Tests compare whole strings, so this relies on the key order message then code, which
        // reject also produces.
        return new JSObject().put("message", "failed").put("code", code).toString();
    }

    private String download(JSObject args) throws Exception {
        return call(plugin::download, args).toString();
    }

    @Test
    public void latestFetchesTheManifestWithinItsLimits() throws Exception {
        byte[] json = read("download/latest.json");
        UpdateServer.reply(200, json);
        assertEquals(new String(json, "UTF-8"),
            call(plugin::latest, new JSObject()).getString("text"));
        UpdateServer.reply(302, new byte[1]);
        assertEquals(failed("http"), call(plugin::latest, new JSObject()).toString());
        // One byte over 16 KiB is rejected with size.
        UpdateServer.reply(200, new byte[16385]);
        assertEquals(failed("size"), call(plugin::latest, new JSObject()).toString());
    }

    @Test
    public void downloadVerifiesTheApk() throws Exception {
        assertEquals("{\"ok\":true}", download(latest));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertTrue(apk.exists());

        // Each variant is copied through toString before put, so the shared latest stays intact.
        // This one is refused with invalid rather than failed.
        assertEquals("{\"message\":\"refused\",\"code\":\"invalid\"}",
            download(new JSObject(latest.toString()).put("sizeBytes", "8472")));
        // Swapping digits keeps the sha256 form of 64 lowercase hex characters, so the rejection
        // is hash, not invalid.
        assertEquals(failed("hash"), download(new JSObject(latest.toString())
            .put("sha256", latest.getString("sha256").replace('2', '3'))));
        // The failure also removed the APK that the first download left, emptying the folder.
        assertEquals(0, apk.getParentFile().list().length);
        assertEquals(failed("version"),
            download(new JSObject(latest.toString()).put("versionCode", 3)));
        installedSignedBy(new byte[] {1});
        // With another signer installed, the same download rejects with signature and leaves no
        // file.
        assertEquals(failed("signature"), download(latest));
        assertFalse(apk.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Holds back everything after the first 1 KiB, so the download is still running when
        // cancel arrives.
        UpdateServer.hold = new CountDownLatch(1);
        CountDownLatch progress = new CountDownLatch(1);
        plugin.addListener((event, data) -> progress.countDown());
        PluginCall call = new PluginCall(latest);
        plugin.download(call);
        progress.await(30, TimeUnit.SECONDS);
        call(plugin::cancel, new JSObject());
        PluginCall next = new PluginCall(latest);
        // A download started after cancel is not affected by it: once the latch opens, the first
        // call ends cancelled and this one ends ok.
        plugin.download(next);
        UpdateServer.hold.countDown();
        assertEquals(failed("cancelled"), call.await().toString());
        assertEquals("{\"ok\":true}", next.await().toString());
    }

    @Test
    public void installTakesOnlyTheLastRequestedDownload() throws Exception {
        UpdateServer.hold = new CountDownLatch(1);
        PluginCall first = new PluginCall(latest);
        plugin.download(first);
        // Both requests are held together. Only the second, which fails version, counts for
        // install, so the good first file still yields missing.
        PluginCall next = new PluginCall(new JSObject(latest.toString()).put("versionCode", 3));
        plugin.download(next);
        UpdateServer.hold.countDown();
        assertEquals("{\"ok\":true}", first.await().toString());
        assertEquals(failed("version"), next.await().toString());
        assertEquals(failed("missing"), call(plugin::install, new JSObject()).toString());
    }

    @Test
    public void installAsksForTheGrantThenStartsTheInstaller() throws Exception {
        assertEquals(failed("missing"), call(plugin::install, new JSObject()).toString());
        download(latest);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the grant, install resolves rather than rejects and opens this app's
        // unknown-sources settings page.
        assertEquals("{\"needsPermission\":true}", call(plugin::install, new JSObject()).toString());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ch.briritor.app", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{\"started\":true}", call(plugin::install, new JSObject()).toString());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ch.briritor.app.fileprovider/updates/vesno-2.apk",
            view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // This flag gives the installer read access to the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void cleanupDeletesTheDownloads() throws Exception {
        download(latest);
        assertTrue(apk.exists());
        call(plugin::cleanup, new JSObject());
        assertEquals(0, apk.getParentFile().list().length);
        assertEquals(failed("missing"), call(plugin::install, new JSObject()).toString());
    }
}
