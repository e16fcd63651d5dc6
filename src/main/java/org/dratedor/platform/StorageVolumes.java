/*
 * Lists the storage volumes that are mounted read-write or read-only, as text lines of label,
 * absolute root path and a removable flag ('1' or '0'), separated by tabs. On Android R and later
 * each volume reports its own root directory. On older releases the primary volume uses the
 * external storage directory, and any other volume is found by matching its UUID against the app's
 * external files directories.
 */
package org.dratedor.platform;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public final class StorageVolumes {
    private StorageVolumes() {
    }

    /**
     * Returns one line per mounted volume: label, absolute path, removable flag.
     */
    public static String list(Context context) {
        StringBuilder builder = new StringBuilder();
        try {
            StorageManager storageManager =
                    (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null) {
                return "";
            }

            // Only the pre-R path lookup in directoryOf reads these directories, so on R and later
            // an empty array avoids the query.
            File[] externalDirectories =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? new File[0]
                            : context.getExternalFilesDirs(null);

            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                String state = volume.getState();
                if (!Environment.MEDIA_MOUNTED.equals(state)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    continue;
                }

                File directory = directoryOf(storageManager, volume, externalDirectories);
                // Volumes whose root can't be resolved are left out rather than listed with an
                // empty path.
                if (directory == null) {
                    continue;
                }

                String label = volume.getDescription(context);
                if (label == null || label.isEmpty()) {
                    label = directory.getName();
                }
                // Tabs and newlines are the field and record separators, so a label containing
                // them would otherwise split the line.
                String safeLabel = label.replace('\t', ' ').replace('\n', ' ');

                builder.append(safeLabel)
                        .append('\t')
                        .append(directory.getAbsolutePath())
                        .append('\t')
                        .append(volume.isRemovable() ? '1' : '0')
                        .append('\n');
            }
        } catch (RuntimeException ignored) {
            // Enumeration is best effort.
        }
        return builder.toString();
    }

    private static File directoryOf(
            StorageManager storageManager,
            StorageVolume volume,
            File[] externalDirectories
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory();
        }
        // Only the primary volume maps to the shared external storage root.
        if (volume.isPrimary()) {
            return Environment.getExternalStorageDirectory();
        }
        for (File candidate : externalDirectories) {
            if (candidate == null) {
                continue;
            }
            StorageVolume match = storageManager.getStorageVolume(candidate);
            // Directories whose volume has no UUID can't be matched and are skipped.
            if (match == null || match.getUuid() == null) {
                continue;
            }
            if (!match.getUuid().equals(volume.getUuid())) {
                continue;
            }
            String path = candidate.getAbsolutePath();
            // Cuts the app-specific suffix to reach the volume root, for example
            // "/storage/ABCD-1234/Android/data/pkg/files" becomes "/storage/ABCD-1234"; a marker
            // at index 0 or absent gives no match.
            int marker = path.indexOf("/Android");
            if (marker > 0) {
                return new File(path.substring(0, marker));
            }
        }
        return null;
    }
}
