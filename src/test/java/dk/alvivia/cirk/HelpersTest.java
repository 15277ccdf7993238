/*
 * Runs the app's helper utilities under Robolectric: digest hashing, web-URL extraction, the
 * stored EULA link, the missing-permission list, and a multi-part upload to the stub server. Most
 * tests make a single call and compare it with an exact value. The upload test writes a file
 * larger than one API part, uploads it and marks the upload done. It then checks the server's
 * stored copy, its request log and its status file.
 */
package dk.alvivia.cirk;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import dk.alvivia.cirk.api.CIRKApi;
import dk.alvivia.cirk.api.CirkUploader;
import dk.alvivia.cirk.api.Constant;
import dk.alvivia.cirk.collectors.utils.Hashing;
import dk.alvivia.cirk.collectors.utils.LinkifyText;
import dk.alvivia.cirk.constants.Constants;
import dk.alvivia.cirk.utils.Links;
import dk.alvivia.cirk.utils.Permissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helpers the other jobs call, and the encrypted upload. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Robolectric's application for the current test, used for preferences, granted permissions
     * and the cache directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void hashingGivesUpperCaseHexDigests() throws Exception {
        // Expected SHA-256 digest of "abc" in upper-case hex; the stream checks below reuse it.
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        assertEquals(sha, Hashing.shaHash("abc"));
        // The cast selects the String overload; a null input gives null rather than an exception.
        assertNull(Hashing.shaHash((String) null));
        // One pass over the stream yields one digest per algorithm name, in the order the names
        // are given: SHA256 first, then MD5.
        String[] both = Hashing.hash(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), "SHA256", "MD5");
        assertArrayEquals(new String[] {sha, "900150983CD24FB0D6963F7D28E17F72"}, both);
        // A stream that can't tell how much is left, as a pipe or a network stream
        InputStream unsized = Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
        // The digest must still match, so hashing has to read until end of stream rather than rely
        // on available().
        assertArrayEquals(new String[] {sha}, Hashing.hash(unsized, "SHA256"));
    }

    @Test
    public void webUrlsAreExtractedWithTheirScheme() {
        assertEquals(Arrays.asList("http://www.example.org", "https://a.example.com/x"),
                LinkifyText.extractWebUrls("see www.example.org and HTTPS://a.example.com/x now"));
    }

    @Test
    public void eulaLinkOnlyWhenStored() {
        // With no link stored, the helper returns an empty string, not an empty anchor.
        assertEquals("", Links.getEulaLink(app));
        // The file name here must match the one Links reads, or the next check fails.
        app.getSharedPreferences("CIRK_PREF", Context.MODE_PRIVATE).edit()
                .putString(Constants.PREF_EULA_LINK, "http://127.0.0.1/eula").apply();
        assertEquals("<a href=\"http://127.0.0.1/eula\">EULA</a>", Links.getEulaLink(app));
    }

    @Test
    public void neededPermissionsAreTheMissingOnes() {
        // Only phone state is granted, so both storage permissions from the required set are still
        // missing.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                Permissions.listNeededPermissions(app, Constants.getRequiredPermissions()));
    }

    @Test
    public void uploadOverOnePartArrivesEncryptedInPartsAndDecrypts() throws Throwable {
        TestSupport.startStub();
        // Going 300000 bytes past MAX_API_PART_SIZE gives one full part plus one short part, which
        // the PUT count checks.
        byte[] data = new byte[Constant.MAX_API_PART_SIZE + 300000];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(data);
        File file = new File(app.getCacheDir(), "big.bin");
        Files.write(file.toPath(), data);
        final List<Integer> progress = new ArrayList<>();
        // The request log is shared across tests, so its line count is taken now and only later
        // lines are counted.
        int before = Files.readAllLines(TestSupport.STUB_LOG.toPath()).size();
        // A fresh id keeps this upload's folder apart from earlier runs.
        String cirkId = "format-" + UUID.randomUUID();
        CirkUploader uploader = new CirkUploader(TestSupport.token(TestSupport.CODE), cirkId);

        uploader.uploadFile(app, "big.bin", file, null, progress::add);
        // Marking the upload done writes the status file that the last assertion reads.
        uploader.completeUpload(CIRKApi.UPLOADSTATUS_DONE);

        // The copy in the uploads folder must equal the plain input byte for byte.
        assertArrayEquals(data, Files.readAllBytes(new File(TestSupport.UPLOADS, cirkId + "/big.bin").toPath()));
        // This two-part file reports progress once, with a value above 90.
        assertEquals(1, progress.size());
        assertTrue(progress.get(0) > 90);
        // Counts the PUT requests to the parts endpoint that were logged after the upload began.
        long parts = Files.readAllLines(TestSupport.STUB_LOG.toPath()).stream().skip(before)
                .filter(line -> line.startsWith("PUT /parts/")).count();
        assertEquals(2, parts);
        assertEquals("done\n", new String(Files.readAllBytes(
                new File(TestSupport.UPLOADS, cirkId + "/upload-status").toPath()), StandardCharsets.UTF_8));
    }
}
