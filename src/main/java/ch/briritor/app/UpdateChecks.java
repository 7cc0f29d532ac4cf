/*
 * Static checks on a download's URL, SHA-256 text and size, and on certificate arrays. hex writes
 * the lowercase two-digit form that validSha256 accepts and that both certificate checks compare.
 */
package ch.briritor.app;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/** The rules that VesnoUpdaterPlugin applies to a download's arguments and to an APK's signers. */
final class UpdateChecks {

    /** The host of VesnoUpdaterPlugin's LATEST. */
    private static final String HOST = "updates.example";
    /** SHA-256 of David's signing certificate. */
    private static final String DAVID =
        "42ed5c6fb4384b58fb9039ad56ae8de9afa4045658a5542b3680931285ae26ed";

    private UpdateChecks() {
    }

    /** An https URL on the update host, with no user info and no explicit port. */
    static boolean allowedUrl(String url) {
        try {
            URI u = new URI(url);
            return "https".equals(u.getScheme()) && HOST.equals(u.getHost())
                && u.getUserInfo() == null && u.getPort() == -1;
        } catch (Exception e) {   // null or not a URI
            return false;
        }
    }

    /** Exactly 64 lowercase hex digits, as hex() writes them. */
    static boolean validSha256(String sha) {
        return sha != null && sha.matches("[0-9a-f]{64}");
    }

    static boolean validSize(long size) {
        return size > 0;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // A negative byte prints unsigned (-1 as ff), so each byte adds exactly two characters.
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    static boolean signedByDavid(byte[][] certs) throws NoSuchAlgorithmException {
        for (byte[] c : certs) {
            // One matching certificate is enough; an empty array gives false.
            if (DAVID.equals(hex(MessageDigest.getInstance("SHA-256").digest(c)))) return true;
        }
        return false;
    }

    /** Both non-empty and holding the same certificates, byte for byte. */
    static boolean sameCertificates(byte[][] a, byte[][] b) {
        // Certificates are compared as sets, so order and repeats don't count: {1},{2} matches
        // {2},{1}, and {1},{1} matches {1}.
        return a.length > 0 && b.length > 0 && hexes(a).equals(hexes(b));
    }

    private static Set<String> hexes(byte[][] certs) {
        Set<String> s = new HashSet<>();
        for (byte[] c : certs) s.add(hex(c));
        return s;
    }
}
