/*
 * Checks three device queries made for native code: mounted storage volumes as tab-separated text,
 * a document's display name looked up through its content provider, and a JSON snapshot of video
 * decoders with named profiles and levels. Volumes, codecs and the provider are registered through
 * nativehost helpers before each query.
 */
package org.dratedor.platform;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import nativehost.DeviceCommands;
import nativehost.DocumentsStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only mounted and mounted_ro volumes are listed. Each line holds the label, a tab, the path,
     * a tab, and the third argument as 1 or 0. An empty label falls back to the directory name,
     * and tabs or line breaks in a label become spaces so they cannot split a field.
     */
    @Test
    public void storageVolumesListsMountedVolumesWithCleanLabels() {
        DeviceCommands.addVolume(context, "Card", new File("/storage/CARD"), true, "mounted");
        DeviceCommands.addVolume(context, "", new File("/storage/USB1"), false, "mounted_ro");
        DeviceCommands.addVolume(context, "My\tDisk\nTwo", new File("/storage/D"), true, "mounted");
        DeviceCommands.addVolume(context, "Gone", new File("/storage/G"), true, "unmounted");
        DeviceCommands.addVolume(context, "Out", new File("/storage/E"), true, "ejecting");
        assertEquals("Card\t/storage/CARD\t1\nUSB1\t/storage/USB1\t0\nMy Disk Two\t/storage/D\t1\n",
            StorageVolumes.list(context));
    }

    /**
     * Only content URIs reach a provider. A missing document, a file URI and an unknown authority
     * all give an empty name rather than an error.
     */
    @Test
    public void documentNameAsksTheProviderOnlyForContentUris() throws Exception {
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        File file = Files.createTempFile("episode ", ".mkv").toFile();
        String uri = "content://" + DocumentsStandIn.AUTHORITY + file.toURI().getRawPath();
        assertEquals(file.getName(), DocumentName.displayName(context, uri));
        assertEquals("", DocumentName.displayName(context, uri + ".missing"));
        assertEquals("", DocumentName.displayName(context, file.toURI().toString()));
        assertEquals("", DocumentName.displayName(context, "content://no.such.provider/x"));
    }

    /**
     * Clearing the static cache makes snapshot query the codecs again. The entry added with the
     * third flag set and the vp9 decoder are both left out. Constrained high is reported as high,
     * and levels without a number become 0. An unknown profile value is dropped, and that turns
     * profilesComplete false.
     */
    @Test
    public void snapshotListsRelevantDecodersOnly() throws Exception {
        ReflectionHelpers.setStaticField(DeviceVideoCapabilities.class, "cached", null);
        DeviceCommands.addCodec("avc", "video/avc", false, true,
            new int[][] {{AVCProfileConstrainedHigh, AVCLevel41}, {AVCProfileBaseline, AVCLevel1b}}, null);
        DeviceCommands.addCodec("hevc", "video/hevc", false, false,
            new int[][] {{HEVCProfileMain, HEVCMainTierLevel41}, {99, 1}}, null);
        DeviceCommands.addCodec("avc.encoder", "video/avc", true, true,
            new int[][] {{AVCProfileHigh, AVCLevel41}}, null);
        DeviceCommands.addCodec("vp9", "video/x-vnd.on2.vp9", false, true, new int[][] {{1, 1}}, null);
        JSONObject snapshot = new JSONObject(DeviceVideoCapabilities.snapshot());
        assertTrue(snapshot.getBoolean("available") && snapshot.getBoolean("complete"));
        JSONArray decoders = snapshot.getJSONArray("decoders");
        assertEquals(2, decoders.length());
        assertEquals("{\"name\":\"avc\",\"mime\":\"video\\/avc\",\"profiles\":[{\"profile\":\"high\","
            + "\"level\":4.1},{\"profile\":\"baseline\",\"level\":0}],\"profilesComplete\":true,"
            + "\"hardware\":true}", decoders.getJSONObject(0).toString());
        assertEquals("[{\"profile\":\"main\",\"level\":0}]",
            decoders.getJSONObject(1).getJSONArray("profiles").toString());
        assertFalse(decoders.getJSONObject(1).getBoolean("profilesComplete"));
    }

    /**
     * HDR variants collapse to their base profile name, and an unknown value for the dv mime type
     * is named dv- plus its number. A profile from another codec's table gives an empty name. AVC
     * levels map to their decimal number, and level 1b maps to 0.
     */
    @Test
    public void profileAndLevelNamesFollowTheirTables() {
        assertEquals("main10", DeviceVideoCapabilities.profileName("video/hevc", HEVCProfileMain10HDR10Plus));
        assertEquals("main-still", DeviceVideoCapabilities.profileName("video/hevc", HEVCProfileMainStill));
        assertEquals("main10", DeviceVideoCapabilities.profileName("video/av01", AV1ProfileMain10HDR10));
        assertEquals("main", DeviceVideoCapabilities.profileName("video/av01", AV1ProfileMain8));
        assertEquals("high444", DeviceVideoCapabilities.profileName("video/avc", AVCProfileHigh444));
        assertEquals("dv-1024", DeviceVideoCapabilities.profileName("video/dolby-vision", 1024));
        assertEquals("", DeviceVideoCapabilities.profileName("video/avc", HEVCProfileMain10HDR10));
        assertEquals(6.2, DeviceVideoCapabilities.avcLevel(AVCLevel62), 0);
        assertEquals(1.1, DeviceVideoCapabilities.avcLevel(AVCLevel11), 0);
        assertEquals(0, DeviceVideoCapabilities.avcLevel(AVCLevel1b), 0);
    }
}
