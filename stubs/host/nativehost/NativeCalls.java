// Stand-in for the native Qt application's side of the JNI calls: records and prints each call
// that the app's Java code makes into a native method.
package nativehost;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> calls = new ArrayList<>();

    private NativeCalls() {}

    static synchronized void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) line.append(", ");
            line.append(args[i]);
        }
        String call = line.append(')').toString();
        calls.add(call);
        System.out.println("native " + call);
    }

    /** The calls recorded so far, each as "name(arg, arg)". */
    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
