/*
 * Checks NuvioProcessBridge, which runs argument-only jobs in slot processes apart from the app
 * process. start takes a slot and arguments and returns a pair: the first entry reads the job's
 * output and the second is the job id, or -1 for both when refused. processId, finish and cancel
 * take that id. The bridge keeps slots, quarantine flags, queues and finished pids in statics, so
 * each test wipes them by reflection and reinstalls NuvioProcesses first.
 */
package org.dratedor.nuvio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import nativehost.NativeHost;
import nativehost.NuvioCommands;
import nativehost.NuvioProcesses;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NuvioProcessBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() {
        // The bridge keeps its state in statics, as one app process would.
        Arrays.fill((Object[]) ReflectionHelpers.getStaticField(NuvioProcessBridge.class, "SLOTS"), null);
        Arrays.fill((boolean[]) ReflectionHelpers.getStaticField(NuvioProcessBridge.class, "QUARANTINED"), false);
        for (String name : new String[] {"WAITING", "JOBS", "FINISHED_PIDS"}) {
            Object value = ReflectionHelpers.getStaticField(NuvioProcessBridge.class, name);
            if (value instanceof Map) ((Map<?, ?>) value).clear(); else ((Collection<?>) value).clear();
        }
        NuvioProcesses.install(context);
    }

    private int[] start(int slot, String... arguments) {
        return NuvioProcessBridge.start(context, arguments, slot);
    }

    /** Starts a job and reads its output to the end; the job is left to the caller. */
    private int run(int slot, String... arguments) throws Exception {
        int[] job = start(slot, arguments);
        // The job's process writes each argument back on its own line, so reading to the end must
        // give them joined by newlines with one trailing newline.
        assertEquals(String.join("\n", arguments) + "\n", NuvioCommands.output(job[0]));
        return job[1];
    }

    /**
     * finish leaves the slot's process running: processId still answers for the finished job, and
     * the next job on slot 0 reuses that pid. Slot 1 gets a process of its own.
     */
    @Test
    public void jobRunsInTheSlotProcessWhichFinishKeepsForTheNext() throws Exception {
        int first = run(0, "--title", "Dune");
        int pid = NuvioProcessBridge.processId(first);
        assertTrue(pid > 0 && pid != NuvioProcesses.APP_PID);
        NuvioProcessBridge.finish(first);
        NativeHost.idle();
        assertEquals(pid, NuvioProcessBridge.processId(first));
        int second = run(0, "again");
        assertEquals(pid, NuvioProcessBridge.processId(second));
        assertNotEquals(pid, NuvioProcessBridge.processId(run(1, "other")));
    }

    /**
     * Each "é" is two bytes in UTF-8, so 4096 of them are exactly 8192 bytes and accepted, while
     * one more ASCII letter makes 8193 and is refused. Sixteen such strings pass but seventeen
     * fail, and start refuses an empty argument list or slot 2 with -1, -1.
     */
    @Test
    public void argumentsAreOneToSixteenNulFreeStringsOfAtMost8192Bytes() {
        String[] sixteen = new String[16];
        Arrays.fill(sixteen, "é".repeat(4096));
        assertTrue(NuvioService.validArguments(sixteen));
        assertFalse(NuvioService.validArguments(Arrays.copyOf(sixteen, 17)));
        assertFalse(NuvioService.validArguments(new String[0]));
        assertFalse(NuvioService.validArguments(null));
        assertFalse(NuvioService.validArguments(new String[] {"a", null}));
        assertFalse(NuvioService.validArguments(new String[] {"a\0b"}));
        assertFalse(NuvioService.validArguments(new String[] {"é".repeat(4096) + "e"}));
        assertArrayEquals(new int[] {-1, -1}, start(0));
        assertArrayEquals(new int[] {-1, -1}, start(2, "x"));
    }

    /**
     * cancel kills the slot's process, yet processId still reports the dead pid for the old job.
     * The next job on that slot starts a fresh process.
     */
    @Test
    public void cancelKillsTheSlotProcessAndTheNextJobGetsANewOne() throws Exception {
        int job = run(0, "a");
        int pid = NuvioProcessBridge.processId(job);
        NuvioProcessBridge.cancel(job);
        NativeHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid));
        assertEquals(pid, NuvioProcessBridge.processId(job));
        assertNotEquals(pid, NuvioProcessBridge.processId(run(0, "b")));
    }

    @Test
    public void aSlotWhoseProcessDiedWhileIdleIsReplaced() throws Exception {
        int job = run(0, "a");
        int pid = NuvioProcessBridge.processId(job);
        NuvioProcessBridge.finish(job);
        NativeHost.idle();
        NuvioProcesses.kill(0);
        assertNotEquals(pid, NuvioProcessBridge.processId(run(0, "b")));
    }

    /**
     * The 32-job limit is shared by all slots: after 32 starts on slot 1, a start on the idle slot
     * 0 is still refused.
     */
    @Test
    public void atMost32JobsAreQueuedOrRunning() {
        for (int i = 0; i < 32; i++) assertTrue(start(1, "job" + i)[1] > 0);
        assertArrayEquals(new int[] {-1, -1}, start(0, "one more"));
    }

    /**
     * A hung process still alive 22 seconds after cancel takes its slot out of service, so slot 0
     * refuses new work while slot 1 keeps accepting jobs.
     */
    @Test
    public void aSlotWhoseProcessOutlivesTheRetireGraceIsQuarantined() throws Exception {
        int job = run(0, "a");
        NuvioProcesses.hang(0);
        NuvioProcessBridge.cancel(job);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertArrayEquals(new int[] {-1, -1}, start(0, "b"));
        assertTrue(start(1, "c")[0] >= 0);
    }
}
