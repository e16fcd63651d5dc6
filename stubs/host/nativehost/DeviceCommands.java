// Stand-in for the native Qt application's device queries (jobs 9, 10, 11, 16 and 18), and the
// host commands that set up the device stand-ins they read: storage volumes, decoders, a documents
// provider and the CA store.
package nativehost;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.dratedor.platform.DeviceVideoCapabilities;
import org.dratedor.platform.DocumentName;
import org.dratedor.platform.StorageVolumes;
import org.dratedor.player.Media3CodecFormat;
import org.dratedor.player.NuvioAndroidTrust;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Registers host commands that add storage volumes and decoders through Robolectric shadows, then
 * call the app's StorageVolumes, DocumentName, DeviceVideoCapabilities, Media3CodecFormat and
 * NuvioAndroidTrust and print what they return. register installs the CA store and the documents
 * provider before adding the commands, so docname and trust have something to read.
 */
public final class DeviceCommands {
    private DeviceCommands() {}

    static void register(NativeHost host) {
        AndroidCAStore.install();
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        host.add("volume", "volume add LABEL PATH [removable] [STATE]: adds a storage volume"
            + " (\"\" for an empty label; STATE defaults to mounted)", words -> {
                if (!words[1].equals("add")) throw new IllegalArgumentException(words[1]);
                boolean removable = words.length > 4 && words[4].equals("removable");
                // The state's index shifts with the removable flag: "volume add L /p ejected"
                // finds words[4] is not "removable", so "ejected" becomes the state; "volume add L
                // /p removable ejected" reads it from words[5].
                String state = words.length > (removable ? 5 : 4) ? words[removable ? 5 : 4]
                    : Environment.MEDIA_MOUNTED;
                addVolume(host.activity, words[2].equals("\"\"") ? "" : words[2], new File(words[3]),
                    removable, state);
            });
        host.add("volumes", "volumes: prints StorageVolumes.list", words ->
            System.out.print(StorageVolumes.list(host.activity)));
        host.add("docname", "docname URI: prints DocumentName.displayName (content://"
            + DocumentsStandIn.AUTHORITY + "/PATH names a file here)", words ->
            System.out.println("displayName=\"" + DocumentName.displayName(host.activity, words[1]) + "\""));
        host.add("codec", "codec add NAME MIME PROFILE:LEVEL... [hw|sw] [ALIGN_W ALIGN_H MAX_W MAX_H]:"
            + " adds a decoder (only before the first codecs or normalize)", words -> {
                if (!words[1].equals("add")) throw new IllegalArgumentException(words[1]);
                int next = 4;
                while (next < words.length && words[next].contains(":")) next++;
                int[][] levels = new int[next - 4][];
                for (int i = 4; i < next; i++) {
                    String[] pair = words[i].split(":");
                    levels[i - 4] = new int[] {Integer.decode(pair[0]), Integer.decode(pair[1])};
                }
                boolean hardware = next < words.length && words[next].equals("hw");
                if (next < words.length && (words[next].equals("hw") || words[next].equals("sw"))) next++;
                int[] size = null;
                if (next < words.length) {
                    size = new int[4];
                    for (int i = 0; i < 4; i++) size[i] = Integer.parseInt(words[next + i]);
                }
                // The command always registers a decoder, since encoder is passed as false.
                addCodec(words[2], words[3], false, hardware, levels, size);
            });
        host.add("codecs", "codecs: prints DeviceVideoCapabilities.snapshot", words ->
            System.out.println(DeviceVideoCapabilities.snapshot()));
        host.add("normalize", "normalize DECODER W H [MAX_W MAX_H]: Media3CodecFormat.normalize on an"
            + " AVC format; prints the result and the sizes after it", words -> {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                if (words.length > 5) {
                    format.setInteger(MediaFormat.KEY_MAX_WIDTH, Integer.parseInt(words[4]));
                    format.setInteger(MediaFormat.KEY_MAX_HEIGHT, Integer.parseInt(words[5]));
                }
                boolean changed = Media3CodecFormat.normalize(words[1], format);
                System.out.println("normalized=" + changed + " size="
                    + format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT)
                    + (format.containsKey(MediaFormat.KEY_MAX_WIDTH) ? " max="
                        + format.getInteger(MediaFormat.KEY_MAX_WIDTH) + "x"
                        + format.getInteger(MediaFormat.KEY_MAX_HEIGHT) : ""));
            });
        host.add("trust", "trust PATH: NuvioAndroidTrust.exportTo; prints the result and the"
            + " certificates written", words -> {
                boolean exported = NuvioAndroidTrust.exportTo(words[1]);
                long count = !exported ? 0 : Files.readAllLines(Paths.get(words[1])).stream()
                    .filter("-----BEGIN CERTIFICATE-----"::equals).count();
                System.out.println("exported=" + exported + " certificates=" + count);
            });
    }

    /** Adds a volume to the device's storage manager. */
    public static void addVolume(Context context, String label, File path, boolean removable,
                                 String state) {
        StorageManager manager = context.getSystemService(StorageManager.class);
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder(UUID.randomUUID().toString(),
            path, label, Process.myUserHandle(), state).setIsRemovable(removable).build());
    }

    /**
     * Registers a codec on the device. Each level pair is {profile, level}; size, when given, is
     * {width alignment, height alignment, max width, max height}.
     */
    public static void addCodec(String name, String mime, boolean encoder, boolean hardware,
                                int[][] levels, int[] size) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        if (size != null) {
            format.setString("alignment", size[0] + "x" + size[1]);
            format.setString("size-range", size[0] + "x" + size[1] + "-" + size[2] + "x" + size[3]);
            format.setInteger(MediaFormat.KEY_WIDTH, size[0]);
            format.setInteger(MediaFormat.KEY_HEIGHT, size[1]);
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, size[2]);
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, size[3]);
        }
        MediaCodecInfo.CodecProfileLevel[] profileLevels =
            new MediaCodecInfo.CodecProfileLevel[levels.length];
        for (int i = 0; i < levels.length; i++) {
            profileLevels[i] = new MediaCodecInfo.CodecProfileLevel();
            profileLevels[i].profile = levels[i][0];
            profileLevels[i].level = levels[i][1];
        }
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(profileLevels);
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(
                new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
            .setIsEncoder(encoder).setIsHardwareAccelerated(hardware)
            .setCapabilities(capabilities.build()).build());
    }
}
