/*
 * Sends JSON requests to a launcher over a local Unix domain socket or a Windows named pipe named
 * by one environment variable, authenticating with a secret taken from another. Each request runs
 * on a daemon thread pool, opens a fresh connection, writes an auth line and then the payload
 * line, reads one reply line, and closes. The reply must carry ok true. Its data object, or an
 * empty one, completes the future. Any failure completes it exceptionally, with a message that
 * messageOf can extract.
 */
package dev.amethyst.client.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherLink {

    /**
     * Both values are read once when the class loads, and isAvailable needs both to be non-blank.
     */
    private static final String pipePath = System.getenv("AMETHYST_IPC_PIPE");
    private static final String secret = System.getenv("AMETHYST_IPC_SECRET");

    /**
     * Daemon threads so that pending requests do not keep the JVM alive; the cached pool creates
     * threads on demand.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Amethyst launcher link");
        t.setDaemon(true);
        return t;
    });

    private LauncherLink() {}

    public static boolean isAvailable() {
        return pipePath != null && !pipePath.isBlank() && secret != null && !secret.isBlank();
    }

    public static CompletableFuture<JsonObject> sendCommand(String cmd) {
        JsonObject payload = new JsonObject();
        payload.addProperty("cmd", cmd);
        return sendRequest(payload);
    }

    /**
     * The IOException is wrapped in a CompletionException because the supplier cannot throw
     * checked exceptions. Other runtime failures, such as a reply that is not a JSON object, also
     * fail the future through supplyAsync.
     */
    public static CompletableFuture<JsonObject> sendRequest(JsonObject payload) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return exchange(payload);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Unwraps nested CompletionExceptions down to the first other cause, and falls back to
     * toString when that cause has no message.
     */
    public static String messageOf(Throwable e) {
        Throwable t = e;
        while (t instanceof CompletionException && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    private static JsonObject exchange(JsonObject payload) throws IOException {
        // Checked here as well, so a request made without the launcher fails its future with a
        // readable message instead of reaching openConnection with a null path.
        if (!isAvailable()) {
            throw new IOException("Start the game from the Amethyst launcher to use this.");
        }
        try (Connection conn = openConnection()) {
            JsonObject auth = new JsonObject();
            auth.addProperty("secret", secret);
            // Two newline-terminated JSON lines go out in a single write: the auth object first,
            // then the payload.
            conn.output().write((auth + "\n" + payload + "\n").getBytes(StandardCharsets.UTF_8));
            conn.output().flush();

            JsonObject response = JsonParser.parseString(readLine(conn.input())).getAsJsonObject();
            // A missing ok or an ok of false counts as a refusal; the error text, when given,
            // becomes the exception message.
            if (!response.has("ok") || !response.get("ok").getAsBoolean()) {
                String error = response.has("error")
                        ? response.get("error").getAsString()
                        : "The launcher refused the request.";
                throw new IOException(error);
            }
            // Missing or non-object data yields an empty object, so callers never receive null.
            return response.has("data") && response.get("data").isJsonObject()
                    ? response.getAsJsonObject("data")
                    : new JsonObject();
        }
    }

    /**
     * Closing closes only the underlying channel or pipe, which both streams wrap.
     */
    private record Connection(InputStream input, OutputStream output, Closeable channel) implements Closeable {
        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    private static Connection openConnection() throws IOException {
        // paths starting with \\ are Windows named pipes; anything else is a Unix domain socket
        if (!pipePath.startsWith("\\\\")) {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                channel.connect(UnixDomainSocketAddress.of(pipePath));
            } catch (IOException e) {
                // Closed before rethrowing because the try-with-resources in exchange covers only
                // a Connection that was actually returned.
                channel.close();
                throw new IOException("The Amethyst launcher is not running.", e);
            }
            return new Connection(Channels.newInputStream(channel), Channels.newOutputStream(channel), channel);
        }
        // RandomAccessFile is not a stream, so thin adapters forward reads and writes to it. The
        // single-byte read is all that readLine needs.
        RandomAccessFile pipe = openPipe();
        return new Connection(new InputStream() {
            @Override
            public int read() throws IOException {
                return pipe.read();
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                pipe.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                pipe.write(b, off, len);
            }
        }, pipe);
    }

    private static RandomAccessFile openPipe() throws IOException {
        FileNotFoundException last = null;
        // Makes up to 20 attempts with a 50 ms sleep after each failure, about one second in all.
        // An interruption restores the flag and stops retrying at once.
        for (int i = 0; i < 20; i++) {
            try {
                return new RandomAccessFile(pipePath, "rw");
            } catch (FileNotFoundException e) {
                last = e;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new IOException("The Amethyst launcher is not running.", last);
    }

    /**
     * Reads byte by byte so nothing past the newline is consumed. It decodes as UTF-8 only at the
     * end so multi-byte characters are never split; the newline byte cannot occur inside a UTF-8
     * multi-byte sequence.
     */
    private static String readLine(InputStream input) throws IOException {
        var buffer = new java.io.ByteArrayOutputStream();
        int read;
        while ((read = input.read()) != -1) {
            if (read == '\n') break;
            buffer.write(read);
            // The limit is 1 << 20, or 1,048,576 bytes, and the check fails once the buffer
            // exceeds it.
            if (buffer.size() > 1 << 20) throw new IOException("The launcher's reply is too long.");
        }
        // End of stream with nothing read means there was no reply. A partial line that ends at
        // end of stream is still returned.
        if (read == -1 && buffer.size() == 0) {
            throw new IOException("The launcher closed the connection.");
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
