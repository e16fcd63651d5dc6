/*
 * Adjusts H.264 video formats that the named decoder can't accept at their stated size. It finds
 * that decoder in the full codec list and, if the width and height are unsupported, rounds both up
 * to the decoder's alignment. If the aligned size is supported, it writes the new size back into
 * the format, along with any maximum width or height, and returns true. Every other case returns
 * false and leaves the format unchanged.
 */
package org.dratedor.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

/** Applies codec-specific format adjustments. */
public final class Media3CodecFormat {
  private Media3CodecFormat() {}

  /** Rounds AVC dimensions up to the decoder's alignment when the decoder rejects the original size. */
  public static boolean normalize(String decoderName, MediaFormat mediaFormat) {
    if (mediaFormat == null || !MediaFormat.MIMETYPE_VIDEO_AVC.equals(
        mediaFormat.getString(MediaFormat.KEY_MIME))
        || !mediaFormat.containsKey(MediaFormat.KEY_WIDTH)
        || !mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
      return false;
    }

    int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
    int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
    // Non-positive sizes can't be aligned, so they are left alone.
    if (width <= 0 || height <= 0) {
      return false;
    }

    MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
    for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
      // Matches by exact name and ignores encoders, so the first decoder with that name decides
      // the result.
      if (!codecInfo.getName().equals(decoderName) || codecInfo.isEncoder()) {
        continue;
      }
      MediaCodecInfo.VideoCapabilities video =
          codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
      // A size the decoder already accepts needs no change.
      if (video == null || video.isSizeSupported(width, height)) {
        return false;
      }

      int alignedWidth = align(width, video.getWidthAlignment());
      int alignedHeight = align(height, video.getHeightAlignment());
      // Alignment fails with -1 on a non-positive alignment or on overflow, and rounding that
      // still doesn't fit the decoder is abandoned before the format is changed.
      if (alignedWidth <= 0
          || alignedHeight <= 0
          || !video.isSizeSupported(alignedWidth, alignedHeight)) {
        return false;
      }

      mediaFormat.setInteger(MediaFormat.KEY_WIDTH, alignedWidth);
      mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, alignedHeight);
      if (mediaFormat.containsKey(MediaFormat.KEY_MAX_WIDTH)) {
        // A maximum is raised to at least the aligned size and then aligned itself, so it never
        // falls below the new width.
        int alignedMaxWidth =
            align(
                Math.max(mediaFormat.getInteger(MediaFormat.KEY_MAX_WIDTH), alignedWidth),
                video.getWidthAlignment());
        if (alignedMaxWidth > 0) {
          mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, alignedMaxWidth);
        }
      }
      if (mediaFormat.containsKey(MediaFormat.KEY_MAX_HEIGHT)) {
        int alignedMaxHeight =
            align(
                Math.max(mediaFormat.getInteger(MediaFormat.KEY_MAX_HEIGHT), alignedHeight),
                video.getHeightAlignment());
        if (alignedMaxHeight > 0) {
          mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, alignedMaxHeight);
        }
      }
      Log.i(
          "ColosseumCodec",
          decoderName + " AVC config " + width + "x" + height + " -> "
              + alignedWidth + "x" + alignedHeight);
      return true;
    }
    return false;
  }

  /**
   * Rounds up to the next multiple. For example, 1080 with alignment 16 gives (1080 + 15) / 16 *
   * 16 = 1088. Working in long catches results above Integer.MAX_VALUE, which return -1.
   */
  private static int align(int value, int alignment) {
    if (alignment <= 0) {
      return -1;
    }
    long adjusted = ((long) value + alignment - 1L) / alignment * alignment;
    return adjusted <= Integer.MAX_VALUE ? (int) adjusted : -1;
  }
}
