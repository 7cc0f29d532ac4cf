/*
 * Walks each UpdateChecks rule across its edges: one good URL, then null, a bad port, plain http,
 * another host, user info and an explicit port, each of which must be refused.
 */
package ch.briritor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateChecksTest {

    @Test
    public void rulesNoJobReaches() throws Exception {
        assertTrue(UpdateChecks.allowedUrl("https://updates.example/download/vesno-2.apk"));
        for (String url : new String[] {null, "https://updates.example:x/a", "http://updates.example/a",
                "https://other.example/a", "https://u@updates.example/a", "https://updates.example:443/a"}) {
            assertFalse(url, UpdateChecks.allowedUrl(url));
        }
        // Uppercase digits fail even at the right length, and 63 lowercase digits fail too.
        assertFalse(UpdateChecks.validSha256("A".repeat(64)));
        assertFalse(UpdateChecks.validSha256("a".repeat(63)));
        assertFalse(UpdateChecks.validSize(0));
        assertFalse(UpdateChecks.signedByDavid(new byte[][] {{1}}));
        assertTrue(UpdateChecks.sameCertificates(new byte[][] {{1}, {2}}, new byte[][] {{2}, {1}}));
        // A certificate missing from one side breaks set equality.
        assertFalse(UpdateChecks.sameCertificates(new byte[][] {{1}, {2}}, new byte[][] {{1}}));
        assertFalse(UpdateChecks.sameCertificates(new byte[0][], new byte[0][]));
    }
}
