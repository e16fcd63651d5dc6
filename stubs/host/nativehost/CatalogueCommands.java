// Stand-in for the native Qt application's catalogue requests (job 14), and for the device's
// native library folder the worker runs its helper from: named after this machine's ABI as Android
// names it, holding libpython.so (a script running this machine's python3 without the PYTHONHOME
// that points into the stand-in runtime) and libqjs.so (the worker only passes its path).
package nativehost;

import android.content.Context;

import org.dratedor.vinyl.CatalogueWorker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CatalogueCommands {
    private CatalogueCommands() {}

    static void register(NativeHost host) throws IOException {
        installNativeLibraries(host.activity);
        host.add("catalogue", "catalogue JSON [ARCHIVE]: a framed request through CatalogueWorker.open;"
            + " prints the reply line", words -> {
                int fd = CatalogueWorker.open(host.activity, words.length > 2 ? words[2] : "");
                System.out.println(fd < 0 ? "open failed" : "reply: " + request(fd, words[1]));
            });
    }

    /** Sets the app's nativeLibraryDir to a folder for this machine's ABI with the helper's libraries. */
    public static void installNativeLibraries(Context context) throws IOException {
        String arch = System.getProperty("os.arch");
        String abi = arch.equals("aarch64") || arch.equals("arm64") ? "arm64" : "x86_64";
        File folder = new File(Files.createTempDirectory("lib").toFile(), abi);
        folder.mkdirs();
        File python = new File(folder, "libpython.so");
        Files.write(python.toPath(),
            "#!/bin/sh\nunset PYTHONHOME\nexec python3 \"$@\"\n".getBytes(StandardCharsets.UTF_8));
        python.setExecutable(true);
        Files.write(new File(folder, "libqjs.so").toPath(), new byte[0]);
        context.getApplicationInfo().nativeLibraryDir = folder.getPath();
    }

    /**
     * Writes the request to the descriptor the worker returned, framed as a 4-byte big-endian
     * length, and reads what comes back until end of file; the caller's descriptor is closed.
     */
    public static String request(int fd, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = new FileOutputStream(ShadowDeviceParcelFileDescriptor.descriptor(fd));
        try (InputStream input = new FileInputStream(ShadowDeviceParcelFileDescriptor.descriptor(fd))) {
            DataOutputStream frame = new DataOutputStream(output);
            frame.writeInt(body.length);
            frame.write(body);
            frame.flush();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            input.transferTo(reply);
            return reply.toString(StandardCharsets.UTF_8);
        }
    }
}
