/*
 * Builds, once per process, a JSON list of the installed decoders for HEVC, AVC, AV1 and Dolby
 * Vision. Each codec and type pair yields its name, lowercased MIME type, named profiles, a
 * `profilesComplete` flag and, on API 29+, a hardware flag. A failure for a single type only sets
 * `complete` to false. If the whole list can't be read, a fixed "unavailable" JSON is produced
 * instead. Either result is cached, and `snapshot` is synchronized, so later and concurrent calls
 * never rebuild or retry.
 */
package org.dratedor.platform;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Enumerates installed video decoders as JSON; the hardware flag needs API 29. */
public final class DeviceVideoCapabilities {
    /**
     * Null until the first `snapshot`; afterwards it holds the success or failure JSON for good.
     */
    private static String cached;
    private DeviceVideoCapabilities() {}

    public static synchronized String snapshot() {
        if (cached != null) return cached;
        JSONArray decoders = new JSONArray();
        // Turns false if reading any single type's capabilities threw.
        boolean complete = true;
        try {
            MediaCodecInfo[] codecs =
                    new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo codec : codecs) {
                if (codec.isEncoder()) continue;
                for (String type : codec.getSupportedTypes()) {
                    // Lowercased with `Locale.ROOT` for comparison only; `getCapabilitiesForType`
                    // still receives the original string.
                    String mime = type.toLowerCase(Locale.ROOT);
                    if (!isRelevantMime(mime)) continue;
                    try {
                        MediaCodecInfo.CodecCapabilities capabilities =
                                codec.getCapabilitiesForType(type);
                        JSONArray profiles = new JSONArray();
                        // True only if at least one profile level exists and every level maps to a
                        // name. Example: an HEVC decoder listing Main and one unmapped profile
                        // outputs one entry with `profilesComplete` false.
                        boolean namedProfiles = capabilities.profileLevels != null
                                && capabilities.profileLevels.length > 0;
                        if (capabilities.profileLevels != null) for (
                                MediaCodecInfo.CodecProfileLevel level
                                : capabilities.profileLevels) {
                            String name = profileName(mime, level.profile);
                            if (name.isEmpty()) {
                                namedProfiles = false;
                                continue;
                            }
                            // Names can repeat, because constrained and HDR variants share names.
                            // A level is reported only for AVC; other types get 0.
                            profiles.put(new JSONObject()
                                    .put("profile", name)
                                    .put("level", mime.equals("video/avc")
                                            ? avcLevel(level.level) : 0));
                        }
                        JSONObject decoder = new JSONObject()
                                .put("name", codec.getName())
                                .put("mime", mime)
                                .put("profiles", profiles)
                                .put("profilesComplete", namedProfiles);
                        // Below API 29 the `hardware` key is left out, not set to false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            decoder.put("hardware", codec.isHardwareAccelerated());
                        decoders.put(decoder);
                    } catch (RuntimeException | LinkageError ignored) {
                        complete = false;
                    }
                }
            }
            cached = new JSONObject()
                    .put("available", true)
                    .put("complete", complete)
                    .put("decoders", decoders)
                    .toString();
        } catch (Exception | LinkageError ignored) {
            // The decoder inventory could not be read.
            cached = "{\"available\":false,\"complete\":false,\"decoders\":[]}";
        }
        return cached;
    }

    /**
     * Exact match after lowercasing; any other video type is not listed.
     */
    private static boolean isRelevantMime(String mime) {
        return mime.equals("video/hevc") || mime.equals("video/avc")
                || mime.equals("video/av01") || mime.equals("video/dolby-vision");
    }

    /**
     * Returns an empty string for unmapped values. Dolby Vision instead gets "dv-" plus the raw
     * number, so its profiles never clear `profilesComplete`.
     */
    static String profileName(String mime, int value) {
        if (mime.equals("video/hevc")) {
            if (value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) return "main";
            if (value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
                    || value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                    || value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus)
                return "main10";
            if (value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMainStill)
                return "main-still";
        } else if (mime.equals("video/av01")) {
            if (value == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain8) return "main";
            if (value == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10
                    || value == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10
                    || value == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus)
                return "main10";
        } else if (mime.equals("video/avc")) {
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) return "baseline";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) return "main";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileExtended) return "extended";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) return "high";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10) return "high10";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422) return "high422";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) return "high444";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline)
                return "baseline";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh) return "high";
        } else if (mime.equals("video/dolby-vision")) {
            return "dv-" + value;
        }
        return "";
    }

    /** AVCLevel values are bit flags, not index-dense; level 1b is not mapped. */
    static double avcLevel(int value) {
        switch (value) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1: return 1.0;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11: return 1.1;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12: return 1.2;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13: return 1.3;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2: return 2.0;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21: return 2.1;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22: return 2.2;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3: return 3.0;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31: return 3.1;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32: return 3.2;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4: return 4.0;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41: return 4.1;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42: return 4.2;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5: return 5.0;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51: return 5.1;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel52: return 5.2;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel6: return 6.0;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel61: return 6.1;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel62: return 6.2;
            default: return 0.0;
        }
    }
}
