package ch.briritor.app;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** Patches Robolectric: replaces its SigningInfo shadow, which empties it, so the real class runs. */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
