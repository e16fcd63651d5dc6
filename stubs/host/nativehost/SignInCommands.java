// Stand-in for the native Qt application's calls into GoogleCredentialBridge (job 12).
package nativehost;

import org.dratedor.platform.GoogleCredentialBridge;

final class SignInCommands {
    private SignInCommands() {}

    static void register(NativeHost host) {
        host.add("signin", "signin CLIENT NONCE: begins a Google sign-in with the activity",
            words -> GoogleCredentialBridge.begin(host.activity, words[1], words[2]));
        host.add("signin-app", "signin-app CLIENT NONCE: begins one with the application context",
            words -> GoogleCredentialBridge.begin(host.activity.getApplicationContext(), words[1], words[2]));
        host.add("signin-take", "signin-take NONCE: prints takeResult (null pending, \"\" failed, else the token)",
            words -> {
                String result = GoogleCredentialBridge.takeResult(words[1]);
                System.out.println(result == null ? "null" : "\"" + result + "\"");
            });
        host.add("signin-cancel", "signin-cancel NONCE: cancels a sign-in",
            words -> GoogleCredentialBridge.cancel(words[1]));
    }
}
