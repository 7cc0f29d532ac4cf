/*
 * Shadow for a hidden framework class whose static check answers true for any descriptor without
 * reading it. Robolectric applies it only where the test configuration lists this shadow.
 */
package ch.briritor.app;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Patches Robolectric: a JVM cannot memory-map an APK as a device does, so every file counts as
 * incremental and the framework reads its v2/v3 signature with pread instead.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {

    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
