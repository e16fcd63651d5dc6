/*
 * Checks that Media3CodecFormat.normalize rounds an AVC size up to a registered decoder's
 * alignment only when that decoder would reject it, and returns whether it changed the format. It
 * also checks that NuvioAndroidTrust.exportTo writes every AndroidCAStore certificate into a PEM
 * file and reports failure.
 */
package org.dratedor.player;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import nativehost.AndroidCAStore;
import nativehost.DeviceCommands;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFormatTest {
    private static MediaFormat avc(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
        // The maximum height is fixed at 1000 whatever the height, so the test also sees the
        // maximum being aligned.
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1000);
        return format;
    }

    @Test
    public void avcSizesAreAlignedOnlyWhereTheDecoderRejectsThem() {
        DeviceCommands.addCodec("avc.encoder", "video/avc", true, true,
            new int[][] {{AVCProfileHigh, AVCLevel51}}, new int[] {2, 2, 4096, 2304});
        DeviceCommands.addCodec("avc", "video/avc", false, true,
            new int[][] {{AVCProfileHigh, AVCLevel51}}, new int[] {16, 16, 4096, 2304});
        // With 16-pixel alignment, 1080 is not a multiple of 16 and rises to 1088 (68 × 16); 1920
        // is 120 × 16 and stays. The maximum height of 1000 also becomes 1088.
        MediaFormat format = avc(1920, 1080);
        assertTrue(Media3CodecFormat.normalize("avc", format));
        assertEquals(1088, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(1920, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1088, format.getInteger(MediaFormat.KEY_MAX_HEIGHT));
        MediaFormat accepted = avc(1280, 720);
        // 1280 × 720 already fits 16-pixel alignment, so nothing changes and the result is false.
        assertFalse(Media3CodecFormat.normalize("avc", accepted));
        assertEquals(720, accepted.getInteger(MediaFormat.KEY_HEIGHT));
        // The encoder was registered with 2-pixel alignment, and 1080 is even. Neither this case
        // nor a 4096 × 4096 size beyond 2304 is changed, and neither is an HEVC format.
        assertFalse(Media3CodecFormat.normalize("avc.encoder", avc(1920, 1080)));
        assertFalse(Media3CodecFormat.normalize("avc", avc(4096, 4096)));
        assertFalse(Media3CodecFormat.normalize("avc",
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080)));
    }

    @Test
    public void caStoreIsExportedAsAPemBundle() throws Exception {
        AndroidCAStore.install();
        File bundle = new File(Files.createTempDirectory("trust").toFile(), "ca.pem");
        assertTrue(NuvioAndroidTrust.exportTo(bundle.getPath()));
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        store.load(null);
        String pem = new String(Files.readAllBytes(bundle.toPath()), "US-ASCII");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of BEGIN markers, which must match the store size.
        assertEquals(store.size(), pem.split("-----BEGIN CERTIFICATE-----\n", -1).length - 1);
        assertTrue(pem.lines().allMatch(line -> line.length() <= 64));
        // A successful export must leave no ".tmp" file beside the bundle.
        assertFalse(new File(bundle.getPath() + ".tmp").exists());
        // The bundle is a plain file, so a path beneath it cannot be created and the export
        // returns false.
        assertFalse(NuvioAndroidTrust.exportTo(bundle.getPath() + "/missing/ca.pem"));
    }
}
