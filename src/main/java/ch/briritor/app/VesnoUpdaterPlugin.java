/*
 * Lets a web layer update the app on Android. latest fetches a small JSON manifest as text.
 * download streams an APK into the cache while hashing it, then checks its package name, version
 * code and signer against the installed app. install hands the verified file to the system
 * installer. All network work runs on one background thread, so manifest and download jobs run one
 * at a time in call order. cancel uses two job counters, and download publishes its file through
 * the ready field, which install reads and cleanup clears.
 */
package ch.briritor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thin mechanism: fetches the update manifest, downloads an APK with
 * streamed SHA-256, checks its package name, version code and signer
 * against the installed app, and hands it to the system installer.
 */
@CapacitorPlugin(name = "VesnoUpdater")
public class VesnoUpdaterPlugin extends Plugin {

    private static final String LATEST =
        "https://updates.example/download/latest.json";
    private static final String APK_TYPE =
        "application/vnd.android.package-archive";
    /**
     * Upper bound on the manifest body in bytes (16384); latest rejects with size as soon as the
     * buffered text would exceed it.
     */
    private static final int MAX_MANIFEST = 16 * 1024;

    /**
     * One thread serves every network job, so a download queued behind another starts only when
     * the earlier job finishes.
     */
    private final ExecutorService worker =
        Executors.newSingleThreadExecutor();
    private volatile long requested = 0;   // number of the last download requested
    private volatile long cancelled = 0;   // downloads numbered up to this are cancelled
    private volatile File ready = null;   // last verified APK

    /**
     * Cache subdirectory holding both partial and verified APKs, created on first use.
     */
    private File dir() {
        File d = new File(getContext().getCacheDir(), "updates");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static void deleteQuietly(File f) {
        if (f != null && f.exists()) f.delete();
    }

    /**
     * Clearing ready as well makes install reject with missing until another download verifies a
     * file.
     */
    @PluginMethod
    public void cleanup(PluginCall call) {  // delete all downloaded files
        File[] all = dir().listFiles();
        if (all != null) for (File f : all) deleteQuietly(f);
        ready = null;
        call.resolve();
    }

    @PluginMethod
    public void latest(PluginCall call) {
        // Redirects are not followed, so any non-200 answer, a 3xx included, rejects with http;
        // other I/O errors are reported as network.
        worker.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection)
                    new URL(LATEST).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Cache-Control", "no-cache");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("http");
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) != -1;) {
                        // Checked before writing: with 16000 bytes buffered, a 4096-byte chunk
                        // gives 20096 > 16384 and aborts, so no more than MAX_MANIFEST bytes are
                        // ever kept.
                        if (buf.size() + n > MAX_MANIFEST) {
                            throw new IllegalStateException("size");
                        }
                        buf.write(chunk, 0, n);
                    }
                }
                JSObject result = new JSObject();
                // Returned as raw text; parsing is left to the caller.
                result.put("text", buf.toString("UTF-8"));
                call.resolve(result);
            } catch (Exception e) {
                call.reject("failed", e instanceof IllegalStateException
                    ? e.getMessage() : "network");
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Marks every download numbered so far as cancelled: with requested at 3, jobs 1 to 3 stop
        // at their next chunk, while a later job 4 tests 4 <= 3 and carries on. Resolves at once
        // without waiting for the job to stop.
        cancelled = requested;
        call.resolve();
    }

    private long installedVersion(
            PackageManager pm, String name) throws Exception {
        // Throws NameNotFoundException if the package is not installed, which the download job
        // reports as network; before API 28 the int versionCode is widened to long.
        PackageInfo info = pm.getPackageInfo(name, 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    private static byte[][] certificates(PackageInfo info) {
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return new byte[0][];
            // With several signers the current set is taken; with a single signer, its certificate
            // history from getSigningCertificateHistory.
            sigs = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            sigs = info.signatures;
        }
        // Missing signing data yields an empty array rather than null.
        if (sigs == null) return new byte[0][];
        byte[][] out = new byte[sigs.length][];
        for (int i = 0; i < sigs.length; i++) {
            out[i] = sigs[i].toByteArray();
        }
        return out;
    }

    /**
     * The same flags serve the archive parse and the installed lookup, so both sides of the
     * certificate comparison carry the same kind of signing data.
     */
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    @PluginMethod
    public void download(PluginCall call) {
        String rawUrl = call.getString("url");
        String sha = call.getString("sha256");
        Double sizeBytes = call.getDouble("sizeBytes");
        Integer versionCode = call.getInt("versionCode");
        // A missing size becomes -1, which is handed to validSize like any other value.
        long size = (sizeBytes == null) ? -1 : sizeBytes.longValue();
        // Inputs are screened on the calling thread, so an invalid request rejects with refused
        // before a job number is taken.
        if (!UpdateChecks.allowedUrl(rawUrl)
                || !UpdateChecks.validSha256(sha)
                || !UpdateChecks.validSize(size)
                || versionCode == null || versionCode < 1) {
            call.reject("refused", "invalid");
            return;
        }
        // Numbered on the calling thread before queuing, so the previous verified APK is dropped
        // as soon as a new download is requested and an earlier job can no longer set ready.
        final long job;
        synchronized (this) {
            job = ++requested;
            ready = null;
        }
        worker.execute(() -> {
            // Files are named by version code, so a repeat download of the same version first
            // deletes the earlier part and apk.
            File part = new File(dir(), "vesno-" + versionCode + ".apk.part");
            File apk = new File(dir(), "vesno-" + versionCode + ".apk");
            HttpURLConnection conn = null;
            try {
                deleteQuietly(part);
                deleteQuietly(apk);
                conn = (HttpURLConnection)
                    new URL(rawUrl).openConnection();
                conn.setInstanceFollowRedirects(false);  // no redirects
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", APK_TYPE);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("http");
                }
                // A server may omit Content-Length, reported as -1; then only the streamed byte
                // count below enforces the size.
                if (conn.getContentLengthLong() >= 0
                        && conn.getContentLengthLong() != size) {
                    throw new IllegalStateException("size");
                }
                MessageDigest digest =
                    MessageDigest.getInstance("SHA-256");
                long total = 0;
                // Starting at -1 makes the first chunk always emit a progress event.
                int lastPct = -1;
                try (InputStream in = conn.getInputStream();
                     OutputStream out =
                         new FileOutputStream(part)) {
                    byte[] chunk = new byte[65536];
                    for (int n; (n = in.read(chunk)) != -1;) {
                        // The cancel is checked only between chunks, so a cancel during a blocking
                        // read lands when the next chunk arrives or the read times out.
                        if (job <= cancelled) {
                            throw new IllegalStateException("cancelled");
                        }
                        total += n;
                        // Stops as soon as the stream runs past the announced size, before the
                        // extra bytes are written.
                        if (total > size) {
                            throw new IllegalStateException("size");
                        }
                        digest.update(chunk, 0, n);
                        out.write(chunk, 0, n);
                        // notify only when the percentage changes
                        int pct = (int) (total * 100 / size);
                        if (pct != lastPct) {
                            lastPct = pct;
                            JSObject p = new JSObject();
                            p.put("percent", pct);
                            notifyListeners("progress", p);
                        }
                    }
                }
                // Catches a stream that ends early.
                if (total != size) {
                    throw new IllegalStateException("size");
                }
                // The hex digest is compared as an exact string, so letter case must match what
                // UpdateChecks.hex produces.
                if (!UpdateChecks.hex(digest.digest()).equals(sha)) {
                    throw new IllegalStateException("hash");
                }
                // parse the archive to check package, version and signer
                if (!part.renameTo(apk)) {
                    throw new IllegalStateException("io");
                }
                Context ctx = getContext();
                PackageManager pm = ctx.getPackageManager();
                // Reads the renamed archive; null means the system could not parse it.
                PackageInfo pkg = pm.getPackageArchiveInfo(
                    apk.getAbsolutePath(), signingFlags());
                if (pkg == null
                        || !ctx.getPackageName().equals(pkg.packageName)) {
                    throw new IllegalStateException("package");
                }
                long code = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ? pkg.getLongVersionCode() : pkg.versionCode;
                // The archive must carry exactly the announced version code and be newer than the
                // installed one; an equal code is refused too.
                if (code != versionCode
                        || code <= installedVersion(pm, ctx.getPackageName())) {
                    throw new IllegalStateException("version");
                }
                // signer continuity against the installed app
                PackageInfo installed = pm.getPackageInfo(
                    ctx.getPackageName(), signingFlags());
                byte[][] certCandidate = certificates(pkg);
                // Both UpdateChecks tests must pass on the candidate's certificates, the second
                // against those of the installed app.
                if (!UpdateChecks.signedByDavid(certCandidate)
                        || !UpdateChecks.sameCertificates(
                            certCandidate, certificates(installed))) {
                    throw new IllegalStateException("signature");
                }
                synchronized (VesnoUpdaterPlugin.this) {
                    // Only the newest request may publish its file; if another download was
                    // requested meanwhile, this job still resolves ok but install will not pick
                    // its file up.
                    if (job == requested) ready = apk;
                }
                JSObject ok = new JSObject();
                ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e) {
                // Any failure, a cancel included, removes both files, so no unverified archive is
                // left under the final name.
                deleteQuietly(part);
                deleteQuietly(apk);
                call.reject("failed", e instanceof IllegalStateException
                    ? e.getMessage() : "network");
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        // Read once into a local, so the checks and the URI use the same file even if cleanup or a
        // new download clears ready meanwhile.
        File apk = ready;
        if (apk == null || !apk.exists()) {
            call.reject("failed", "missing");
            return;
        }
        Context ctx = getContext();
        // From API 26 the app needs the unknown-sources grant before the installer can be opened
        // with its file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // open the permission screen; the install is not started
            Intent i = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK lets the settings screen start from the plugin's context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            JSObject r = new JSObject();
            r.put("needsPermission", true);
            call.resolve(r);
            return;
        }
        // Exposes the cache file through the FileProvider whose authority is the package name plus
        // .fileprovider; the read grant flag lets the installer open it.
        Uri uri = FileProvider.getUriForFile(ctx,
            ctx.getPackageName() + ".fileprovider", apk);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, APK_TYPE);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(view);
        JSObject r = new JSObject();
        r.put("started", true);   // installer started, not completed
        call.resolve(r);
    }
}
