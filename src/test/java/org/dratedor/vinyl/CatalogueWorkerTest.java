/*
 * Tests CatalogueWorker against a helper process that it starts. open returns a descriptor that
 * CatalogueCommands.request uses for one JSON request and its reply. Further tests check the ABI
 * folder to runtime asset mapping, the one-line reply rule in writeReply, the path checks inside
 * the private unpack, and the length limits on requests. Native libraries are installed before
 * each test.
 */
package org.dratedor.vinyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import nativehost.CatalogueCommands;
import nativehost.ShadowDeviceParcelFileDescriptor;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws IOException {
        CatalogueCommands.installNativeLibraries(context);
    }

    private JSONObject ask(String request) throws Exception {
        return new JSONObject(CatalogueCommands.request(CatalogueWorker.open(context, ""), request));
    }

    @Test
    public void helperAnswersTheRequestWithPollOnlyUnlessItClaimsEnrichment() throws Exception {
        JSONObject search = ask("{\"operation\":\"search\",\"query\":\"blue\"}");
        assertEquals("search", search.getString("operation"));
        // Search and lastfm art resolution come back as poll-only; a discogs art request is the
        // case that claims enrichment.
        assertTrue(search.getBoolean("pollOnly"));
        assertTrue(search.getString("cacheDir").endsWith("/discover-v1"));
        assertTrue(ask("{\"operation\":\"resolveCatalogueArt\",\"value\":\"lastfm\"}").getBoolean("pollOnly"));
        assertFalse(ask("{\"operation\":\"resolveCatalogueArt\",\"value\":\"discogs\"}").getBoolean("pollOnly"));
    }

    @Test
    public void runtimeAssetFollowsTheLibraryFolderAbi() throws IOException {
        // The runtime asset follows the library folder's name: arm64 maps to arm64-v8a and x86_64
        // stays as it is. Any other name, such as arm, throws IOException.
        assertEquals("vinyl/python-arm64-v8a", CatalogueWorker.runtimeAsset(new File("/lib/arm64")));
        assertEquals("vinyl/python-x86_64", CatalogueWorker.runtimeAsset(new File("/lib/x86_64")));
        try {
            CatalogueWorker.runtimeAsset(new File("/lib/arm"));
            fail();
        } catch (IOException expected) {
        }
    }

    private static String reply(String helperOutput) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean complete = CatalogueWorker.writeReply(
            new ByteArrayInputStream(helperOutput.getBytes(StandardCharsets.UTF_8)), out);
        // Encodes the result as "complete:written", so a single string shows both.
        return complete + ":" + out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void writeReplyPassesOneNonEmptyLineOnly() throws IOException {
        // Exactly one non-empty line ending in a newline is copied without the newline. A missing
        // newline, a second line or a blank line gives false and writes nothing.
        assertEquals("true:{\"ok\":1}", reply("{\"ok\":1}\n"));
        assertEquals("false:", reply("{\"ok\":1}"));
        assertEquals("false:", reply("{}\n{}"));
        assertEquals("false:", reply("\n"));
    }

    @Test
    public void unpackRefusesEntriesAndLinksOutsideTheRoot() throws Exception {
        // unpack is private and is reached by reflection. Its exception arrives wrapped in
        // InvocationTargetException, so the test compares the cause's message.
        Method unpack = CatalogueWorker.class.getDeclaredMethod(
            "unpack", Context.class, String.class, File.class, JSONObject.class);
        unpack.setAccessible(true);
        File root = Files.createTempDirectory("unpack").toFile();
        // Each case is an asset name, a JSON map of link path to target, and the expected message.
        // The cases are an asset outside vinyl/, a target climbing with "..", an absolute target
        // and a link path that itself climbs out.
        String[][] cases = {
            {"vinyl-test/escape.zip", "{}", "Invalid Vinyl asset"},
            {"vinyl/catalogue.zip", "{\"lib/up\":\"../../x\"}", "Invalid Vinyl runtime link"},
            {"vinyl/catalogue.zip", "{\"lib/abs\":\"/usr/bin\"}", "Invalid Vinyl runtime link"},
            {"vinyl/catalogue.zip", "{\"../out\":\"provider.py\"}", "Invalid Vinyl runtime link"},
        };
        for (String[] item : cases) {
            try {
                unpack.invoke(null, context, item[0], new File(root, "r"), new JSONObject(item[1]));
                fail(item[1]);
            } catch (InvocationTargetException e) {
                assertEquals(item[2], e.getCause().getMessage());
            }
        }
        assertFalse(new File(root, "escape.txt").exists());
    }

    @Test
    public void emptyOrOversizedRequestsCloseWithoutReply() throws Exception {
        // Sends a 4-byte big-endian length of 0 or 1_048_577 (one more than 1 << 20). The worker
        // must close the descriptor without replying, so the first read gives -1.
        for (int size : new int[] {0, (1 << 20) + 1}) {
            int fd = CatalogueWorker.open(context, "");
            new DataOutputStream(new FileOutputStream(ShadowDeviceParcelFileDescriptor.descriptor(fd)))
                .writeInt(size);
            try (FileInputStream in = new FileInputStream(ShadowDeviceParcelFileDescriptor.descriptor(fd))) {
                assertEquals(-1, in.read());
            }
        }
    }
}
