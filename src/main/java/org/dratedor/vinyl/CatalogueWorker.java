/*
 * Serves catalogue requests for a client by running a bundled Python helper process for each
 * request. open makes a socket pair, returns one end as a raw descriptor and queues run on a small
 * worker pool with the other end. run reads one length-prefixed JSON request and unpacks the
 * runtime on first use through prepare and unpack. It then starts the helper, pipes the request in
 * and copies one newline-terminated reply back. Shared static state holds the unpacked runtime
 * directory, a minute-long IPv4 probe result and a single permit that lets one helper keep running
 * after its reply.
 */
package org.dratedor.vinyl;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class CatalogueWorker {
  private static final String TAG = "VinylCatalogue";
  /**
   * Requests may be at most 1 MiB; replies at most 4 MiB (4 << 20 = 4,194,304 bytes).
   */
  private static final int REQUEST_LIMIT = 1 << 20;
  private static final int REPLY_LIMIT = 4 << 20;
  /**
   * Four threads plus a queue of 12: when 16 requests are already running or waiting, the next is
   * rejected and open returns -1.
   */
  private static final ThreadPoolExecutor WORKERS =
      new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
  /**
   * This one thread runs both the 90-second deadlines and every 250 ms hangup poll.
   */
  private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor();
  /**
   * At most one helper may outlive its reply; whoever holds this permit must release it, either in
   * run's finally block or in finishEnrichment.
   */
  private static final Semaphore ENRICHMENT_SLOT = new Semaphore(1);
  private static final ExecutorService ENRICHMENT = Executors.newSingleThreadExecutor();
  private static File runtime;
  private static boolean ipv4;
  private static long networkCheckedAt;

  private CatalogueWorker() {}

  /**
   * Any IOException, including the 1.5-second connect timeout, counts as unreachable; the socket
   * is always closed.
   */
  private static boolean reachable(InetAddress address) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(address, 443), 1500);
      return true;
    } catch (IOException exception) {
      return false;
    }
  }

  /**
   * Returns true only if the first DNS answer is IPv6, an IPv4 address also exists, the IPv6
   * address fails on port 443 and the IPv4 one connects. A DNS failure also yields false, and that
   * result is cached too.
   */
  private static synchronized boolean preferIpv4() {
    long now = android.os.SystemClock.elapsedRealtime();
    // Zero means never checked. Example: checked at 10,000 ms, a call at 69,999 reuses the result,
    // while one at 70,000 probes again, holding the lock for up to two connect timeouts.
    if (networkCheckedAt != 0 && now - networkCheckedAt < 60_000) return ipv4;
    ipv4 = false;
    try {
      InetAddress[] addresses = InetAddress.getAllByName("www.youtube.com");
      if (addresses.length > 0 && addresses[0] instanceof Inet6Address) {
        InetAddress fallback = null;
        for (InetAddress address : addresses) {
          if (address instanceof Inet4Address) { fallback = address; break; }
        }
        ipv4 = fallback != null && !reachable(addresses[0]) && reachable(fallback);
      }
    } catch (IOException ignored) {}
    networkCheckedAt = now;
    return ipv4;
  }

  /**
   * Extracts a zip asset under destination. Entries named as keys in links are not written;
   * instead, after extraction, each becomes a symlink with a relative target.
   */
  private static void unpack(
      Context context,
      String name,
      File destination,
      org.json.JSONObject links)
      throws Exception {
    // The trailing separator stops a sibling such as ".../python2" from passing the prefix check
    // for ".../python".
    String root = destination.getCanonicalPath() + File.separator;
    try (ZipInputStream input =
        new ZipInputStream(context.getAssets().open(name))) {
      ZipEntry entry;
      byte[] buffer = new byte[32_768];
      while ((entry = input.getNextEntry()) != null) {
        File output = new File(destination, entry.getName());
        // This check runs before the skip below, so any entry whose path escapes the root aborts
        // the unpack, even a directory or link entry.
        if (!output.getCanonicalPath().startsWith(root)) throw new IOException("Invalid Vinyl asset");
        if (entry.isDirectory() || links.has(entry.getName())) continue;
        Files.createDirectories(output.toPath().getParent());
        try (OutputStream stream = new FileOutputStream(output)) {
          int read;
          while ((read = input.read(buffer)) != -1) stream.write(buffer, 0, read);
        }
      }
    }
    for (java.util.Iterator<String> keys = links.keys(); keys.hasNext();) {
      String path = keys.next();
      String target = links.getString(path);
      File output = new File(destination, path);
      // The target is resolved against the link's parent directory, as the filesystem resolves
      // relative symlinks.
      File targetFile = new File(output.getParentFile(), target);
      if (Paths.get(target).isAbsolute()
          || !output.getCanonicalPath().startsWith(root)
          || !targetFile.getCanonicalPath().startsWith(root)) {
        throw new IOException("Invalid Vinyl runtime link");
      }
      Files.createDirectories(output.toPath().getParent());
      // createSymbolicLink fails if the path exists, so a rerun over a partly unpacked tree must
      // delete first.
      Files.deleteIfExists(output.toPath());
      Files.createSymbolicLink(output.toPath(), Paths.get(target));
    }
  }

  /**
   * Example: a native library directory named "arm64" maps to "vinyl/python-arm64-v8a"; any other
   * final name is an error.
   */
  static String runtimeAsset(File nativeLibraryDir) throws IOException {
    switch (nativeLibraryDir.getName()) {
      case "arm64": return "vinyl/python-arm64-v8a";
      case "x86_64": return "vinyl/python-x86_64";
      default: throw new IOException("Unsupported Vinyl runtime ABI");
    }
  }

  /**
   * Synchronized so concurrent requests never unpack into the same directory together. The
   * directory is keyed by the package's lastUpdateTime, so an update unpacks afresh. The ".ready"
   * marker is created last, so an interrupted unpack is simply redone on the next call.
   */
  private static synchronized File prepare(Context context, File nativeLibraryDir)
      throws Exception {
    // The marker is rechecked even on the cached path in case the code cache was cleared.
    if (runtime != null && new File(runtime, ".ready").isFile()) return runtime;
    long update =
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
    File destination = new File(context.getCodeCacheDir(), "vinyl-runtime/" + update);
    File ready = new File(destination, ".ready");
    if (!ready.isFile()) {
      String prefix = runtimeAsset(nativeLibraryDir);
      org.json.JSONObject links;
      try (InputStream input = context.getAssets().open(prefix + ".links.json")) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = input.read(buffer)) != -1;) {
          // Checked before writing, so a file of exactly 16,384 bytes is accepted and one byte
          // more is rejected.
          if (bytes.size() + read > 16_384) throw new IOException("Invalid Vinyl runtime links");
          bytes.write(buffer, 0, read);
        }
        links = new org.json.JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      }
      unpack(context, prefix + ".zip", new File(destination, "python"), links);
      unpack(context, "vinyl/catalogue.zip", new File(destination, "catalogue"), new org.json.JSONObject());
      Files.createFile(ready.toPath());
    }
    runtime = destination;
    return destination;
  }

  /**
   * The caller owns the returned descriptor; the worker task owns the server end. On a socket
   * error or a full pool, both ends are closed and -1 is returned.
   */
  public static int open(Context context, String libraryArchive) {
    ParcelFileDescriptor[] pair = null;
    try {
      pair = ParcelFileDescriptor.createSocketPair();
      ParcelFileDescriptor server = pair[1];
      Context appContext = context.getApplicationContext();
      WORKERS.execute(() -> run(appContext, libraryArchive, server));
      // detachFd hands the raw descriptor out, so closing pair[0] later will not close it.
      return pair[0].detachFd();
    } catch (IOException | java.util.concurrent.RejectedExecutionException error) {
      if (pair != null) {
        for (ParcelFileDescriptor file : pair) {
          try { file.close(); } catch (IOException ignored) {}
        }
      }
      return -1;
    }
  }

  /**
   * Returns true only if a non-empty first line arrives and its newline is the final byte of a
   * read. Only then is the line, without the newline, written. Example: chunks "ab" then "c\n"
   * write "abc"; "abc\nx", an empty line, EOF without a newline or more than 4 MiB return false
   * and write nothing.
   */
  static boolean writeReply(InputStream source, OutputStream destination) throws IOException {
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    byte[] buffer = new byte[16_384];
    for (int read; (read = source.read(buffer)) != -1;) {
      int line = 0;
      while (line < read && buffer[line] != '\n') line++;
      if (reply.size() + line > REPLY_LIMIT) return false;
      reply.write(buffer, 0, line);
      if (line < read) {
        if (line != read - 1 || reply.size() == 0) return false;
        reply.writeTo(destination);
        return true;
      }
    }
    return false;
  }

  /**
   * Lets a handed-off helper finish for up to 90 more seconds, then kills it; the permit is
   * released in every case.
   */
  private static void finishEnrichment(Process process) {
    ENRICHMENT.execute(() -> {
      try {
        if (!process.waitFor(90, TimeUnit.SECONDS)) process.destroyForcibly();
      } catch (InterruptedException ignored) {
        process.destroyForcibly();
        Thread.currentThread().interrupt();
      } finally {
        ENRICHMENT_SLOT.release();
      }
    });
  }

  private static void run(Context context, String libraryArchive, ParcelFileDescriptor server) {
    // Closing the server end after 90 seconds unblocks any read or write on it and makes the
    // hangup poll kill the helper.
    ScheduledFuture<?> deadline =
        DEADLINES.schedule(() -> {
          try {
            server.close();
          } catch (IOException ignored) {}
        }, 90, TimeUnit.SECONDS);
    Process process = null;
    ScheduledFuture<?> cancellation = null;
    boolean claimedEnrichment = false;
    try (ParcelFileDescriptor descriptor = server;
        DataInputStream input =
            new DataInputStream(new FileInputStream(descriptor.getFileDescriptor()));
        OutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
      // Frame: a 4-byte big-endian length, then that many UTF-8 JSON bytes. Example: 00 00 00 1A
      // announces 26 bytes. A length of zero or less, or above 1 MiB, ends the request without a
      // reply.
      int size = input.readInt();
      if (size <= 0 || size > REQUEST_LIMIT) return;
      byte[] request = new byte[size];
      input.readFully(request);
      org.json.JSONObject value = new org.json.JSONObject(new String(request, StandardCharsets.UTF_8));
      String operation = value.optString("operation");
      // Enrichment is wanted for art lookups whose value is not "lastfm", or for browsing the
      // vinyl source with a specific genre; a missing genre counts as "all".
      claimedEnrichment =
          ("resolveCatalogueArt".equals(operation) && !"lastfm".equals(value.optString("value")))
              || ("browseCatalogue".equals(operation)
                  && "vinyl".equals(value.optString("catalogueSource"))
                  && !"all".equals(value.optString("genre", "all")));
      // tryAcquire never blocks and is only tried when enrichment is wanted. If another helper
      // holds the permit, this request runs in poll-only mode.
      claimedEnrichment = claimedEnrichment && ENRICHMENT_SLOT.tryAcquire();
      File nativeDir = new File(context.getApplicationInfo().nativeLibraryDir);
      File resolverRuntime = prepare(context, nativeDir);
      File pythonHome = new File(resolverRuntime, "python/usr");
      ProcessBuilder builder =
          new ProcessBuilder(
              new File(nativeDir, "libpython.so").getPath(),
              new File(resolverRuntime, "catalogue/provider.py").getPath(),
              "--serve");
      builder.directory(new File(resolverRuntime, "catalogue"));
      builder.environment().put("PYTHONHOME", pythonHome.getPath());
      builder.environment().put("PYTHONDONTWRITEBYTECODE", "1");
      builder.environment().put("LD_LIBRARY_PATH", new File(pythonHome, "lib").getPath());
      builder.environment().put("SSL_CERT_FILE", new File(pythonHome, "etc/tls/cert.pem").getPath());
      builder.environment().put("TMPDIR", context.getCacheDir().getPath());
      builder.environment().put("HOME", context.getCacheDir().getPath());
      builder.environment().put(
          "COLOSSEUM_VINYL_DISCOVER_CACHE_DIR",
          new File(context.getCacheDir(), "discover-v1").getPath());
      if (!claimedEnrichment) builder.environment().put("COLOSSEUM_VINYL_ART_POLL_ONLY", "1");
      if (!libraryArchive.isEmpty()) builder.environment().put(
          "COLOSSEUM_VINYL_RESOLVER_ARCHIVE", libraryArchive);
      builder.environment().put(
          "COLOSSEUM_VINYL_ANDROID_QJS", new File(nativeDir, "libqjs.so").getPath());
      if (preferIpv4()) builder.environment().put("COLOSSEUM_VINYL_IPV4", "1");
      // Discarding stderr means its pipe never needs draining.
      builder.redirectError(new File("/dev/null"));
      Process resolver = builder.start();
      process = resolver;
      // Kill the helper as soon as the client side of the socket hangs up.
      cancellation =
          DEADLINES.scheduleWithFixedDelay(
              () -> {
                try {
                  android.system.StructPollfd poll = new android.system.StructPollfd();
                  poll.fd = server.getFileDescriptor();
                  poll.events = (short) (OsConstants.POLLHUP | OsConstants.POLLERR);
                  // A zero timeout makes this a non-blocking check. Any reported event, a
                  // descriptor the deadline has already closed (poll skips it), or an exception
                  // kills the helper.
                  android.system.Os.poll(new android.system.StructPollfd[] {poll}, 0);
                  if (poll.revents != 0 || !poll.fd.valid()) resolver.destroyForcibly();
                } catch (Exception ignored) {
                  resolver.destroyForcibly();
                }
              },
              0,
              250,
              TimeUnit.MILLISECONDS);
      // Closing stdin after the single request line gives the helper end-of-input.
      try (OutputStream helperInput = resolver.getOutputStream()) {
        helperInput.write(request);
        helperInput.write('\n');
      }
      boolean replied;
      try (InputStream source = resolver.getInputStream()) {
        replied = writeReply(source, output);
        if (!replied) Log.w(TAG, "Catalogue helper returned an incomplete reply");
      }
      // Only a helper still alive after a complete reply is handed off. Stopping the hangup poll
      // keeps a client hangup from killing it. Clearing process and the flag moves the kill and
      // the permit release to finishEnrichment.
      if (replied && claimedEnrichment && resolver.isAlive()) {
        cancellation.cancel(false);
        finishEnrichment(resolver);
        process = null;
        claimedEnrichment = false;
      }
    } catch (Exception failure) {
      Log.w(TAG, "Catalogue request ended: " + failure.getClass().getSimpleName());
    } finally {
      // Unless handed off, the helper is killed here and a held permit is returned; the server
      // descriptor is closed by try-with-resources.
      deadline.cancel(false);
      if (cancellation != null) cancellation.cancel(false);
      if (process != null) process.destroyForcibly();
      if (claimedEnrichment) ENRICHMENT_SLOT.release();
    }
  }
}
