// Stand-in for the native Qt application, the start of this project: it launches
// ColosseumActivity under Robolectric as Android would, then reads one command a line from
// standard input and makes the calls that the native code makes, printing what comes back. Every
// call into a native method is printed by its shadow ("native name(args)"), the app's log lines go
// to stdout. After each command it idles the main looper and runs any service that was started
// (Services). Arguments: "qualifiers=Q" (Robolectric display qualifiers) and "zoom=Z" (the
// colosseum_visual_zoom launch extra).
package nativehost;

import android.content.Intent;
import android.os.Looper;

import org.dratedor.platform.ColosseumActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class NativeHost {
    interface Command {
        void run(String[] args) throws Exception;
    }

    private final Map<String, String> usage = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    public ActivityController<ColosseumActivity> controller;
    public ColosseumActivity activity;
    /** The bridge handle native code gave the activity; 0 while detached. */
    long bridge;
    public final Services services = new Services();

    public static void main(String[] args) {
        System.setProperty("nativehost.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the host inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            new NativeHost().start(System.getProperty("nativehost.args", "").split("\n"));
        }
    }

    /**
     * Launches ColosseumActivity the way Android does: a launcher intent, with the zoom extra when
     * one is given (null leaves it out).
     */
    public static ActivityController<ColosseumActivity> launch(Float zoom) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), ColosseumActivity.class.getName());
        if (zoom != null) intent.putExtra("colosseum_visual_zoom", zoom.floatValue());
        // Android reads this from the manifest, whose attribute aapt can't write.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        return Robolectric.buildActivity(ColosseumActivity.class, intent).setup();
    }

    /** Runs what is queued on the main thread, as Android's main looper would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void add(String name, String help, Command command) {
        usage.put(name, help);
        commands.put(name, command);
    }

    private void start(String[] args) throws Exception {
        ShadowLog.stream = System.out;
        Float zoom = null;
        for (String arg : args) {
            if (arg.startsWith("qualifiers=")) {
                RuntimeEnvironment.setQualifiers(arg.substring("qualifiers=".length()));
            } else if (arg.startsWith("zoom=")) {
                zoom = Float.parseFloat(arg.substring("zoom=".length()));
            } else if (!arg.isEmpty()) {
                System.out.println("unknown argument: " + arg);
            }
        }
        controller = launch(zoom);
        activity = controller.get();
        add("help", "help: lists the commands", words -> usage.values().forEach(System.out::println));
        ActivityCommands.register(this);
        DownloadCommands.register(this);
        DeviceCommands.register(this);
        SignInCommands.register(this);
        FeedbackCommands.register(this);
        CatalogueCommands.register(this);
        NuvioCommands.register(this);
        add("subtitles", "subtitles DELAY_US [merge] START_US-END_US:TEXT...: plays cues through the"
            + " subtitle renderer with pre-roll (END_US empty for none, _ for a space)",
            org.dratedor.player.SubtitlePlayer::command);
        BufferedReader input =
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("ready; type help");
        for (String line; (line = input.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            if (words[0].equals("quit")) break;
            Command command = commands.get(words[0]);
            if (command == null) {
                System.out.println("unknown command: " + words[0] + " (help lists them)");
                continue;
            }
            try {
                command.run(words);
            } catch (Exception bad) {
                System.out.println("bad argument (" + bad + "); usage: " + usage.get(words[0]));
            }
            services.run();
        }
        controller.pause().stop().destroy();
    }
}
