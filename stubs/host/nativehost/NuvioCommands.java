// Stand-in for the native Qt application's calls into NuvioProcessBridge (job 15).
package nativehost;

import org.dratedor.nuvio.NuvioProcessBridge;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Registers host commands that start, cancel and query NuvioProcessBridge jobs and print the
 * results. output drains a job's descriptor on a reader thread while idling the main looper,
 * because the job's work is posted to that looper.
 */
public final class NuvioCommands {
    private NuvioCommands() {}

    static void register(NativeHost host) {
        NuvioProcesses.install(host.activity);
        host.add("nuvio", "nuvio SLOT ARG...: starts a job; prints its id, output and pid, then finishes it",
            words -> {
                int[] job = NuvioProcessBridge.start(host.activity,
                    Arrays.copyOfRange(words, 2, words.length), Integer.parseInt(words[1]));
                if (job[0] < 0) {
                    System.out.println(job[0] + " " + job[1]);
                    return;
                }
                System.out.println("job " + job[1]);
                System.out.print("output:\n" + output(job[0]));
                System.out.println("pid " + NuvioProcessBridge.processId(job[1]));
                NuvioProcessBridge.finish(job[1]);
            });
        host.add("nuvio-start", "nuvio-start SLOT ARG...: starts a job and leaves it running; prints its id",
            words -> {
                int[] job = NuvioProcessBridge.start(host.activity,
                    Arrays.copyOfRange(words, 2, words.length), Integer.parseInt(words[1]));
                if (job[0] >= 0) new FileInputStream(ShadowDeviceParcelFileDescriptor.descriptor(job[0])).close();
                System.out.println(job[0] < 0 ? job[0] + " " + job[1] : "job " + job[1]);
            });
        host.add("nuvio-cancel", "nuvio-cancel ID: cancels a job",
            words -> NuvioProcessBridge.cancel(Integer.parseInt(words[1])));
        host.add("nuvio-pid", "nuvio-pid ID: prints processId",
            words -> System.out.println("pid " + NuvioProcessBridge.processId(Integer.parseInt(words[1]))));
    }

    /**
     * Reads a job's read descriptor to end of file, idling the main looper meanwhile so the job can
     * run; the descriptor is closed. Gives up after 10 s.
     */
    public static String output(int fd) throws IOException, InterruptedException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = new FileInputStream(ShadowDeviceParcelFileDescriptor.descriptor(fd));
        Thread reader = new Thread(() -> {
            try (InputStream in = input) {
                in.transferTo(output);
            } catch (IOException ignored) {
            }
        });
        reader.start();
        for (long end = System.currentTimeMillis() + 10_000; reader.isAlive()
                && System.currentTimeMillis() < end;) {
            NativeHost.idle();
            reader.join(10);
        }
        return reader.isAlive() ? "(no end of file yet)\n" : output.toString(StandardCharsets.UTF_8);
    }
}
