package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

/**
 * Stand-in for androidx's FileProvider: maps a file under a cache-path root that the provider's
 * FILE_PROVIDER_PATHS declares to content://authority/name/path.
 */
public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        try (XmlResourceParser xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            String path = file.getCanonicalPath();
            for (int t; (t = xml.next()) != XmlPullParser.END_DOCUMENT;) {
                // Only cache-path roots count here and the first match wins. androidx's
                // FileProvider also reads files-path and the other root tags, and it picks the
                // most specific root.
                if (t != XmlPullParser.START_TAG || !"cache-path".equals(xml.getName())) continue;
                String root = new File(context.getCacheDir(), xml.getAttributeValue(null, "path"))
                    .getCanonicalPath() + "/";
                if (path.startsWith(root)) {
                    return Uri.parse("content://" + authority + "/" + Uri.encode(xml.getAttributeValue(null, "name"))
                        + "/" + Uri.encode(path.substring(root.length()), "/"));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("No configured root holds " + file);
    }
}
