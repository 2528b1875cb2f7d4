/*
 * Accepts connections on one daemon thread and serves each connection on a pooled daemon thread.
 * Both lines, each capped at 1 MiB, are read before the secret is compared in constant time.
 * LauncherError messages go back as they are, and any other runtime failure comes back with a "Bad
 * request: " prefix.
 */
package standin.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: the launcher's IPC pipe, a Unix domain socket. One connection per request: the game
 * writes {"secret":S} and the request, one line each, and gets one line back,
 * {"ok":true,"data":{...}} or {"ok":false,"error":msg}. Requests are answered by
 * {@link LauncherState#handle}. Tests can start just this with a temp socket path.
 */
public final class PipeServer implements AutoCloseable {
    private static final int MAX_LINE = 1 << 20;

    private final Path socket;
    private final String secret;
    private final LauncherState state;
    private final ServerSocketChannel channel;
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "launcher stand-in pipe");
        thread.setDaemon(true);
        return thread;
    });

    private PipeServer(Path socket, String secret, LauncherState state, ServerSocketChannel channel) {
        this.socket = socket;
        this.secret = secret;
        this.state = state;
        this.channel = channel;
    }

    /** Listens on the socket path (a stale file there is replaced) and serves until closed. */
    public static PipeServer start(Path socket, String secret, LauncherState state) throws IOException {
        Files.deleteIfExists(socket);
        ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socket));
        PipeServer server = new PipeServer(socket, secret, state, channel);
        Thread acceptor = new Thread(server::acceptLoop, "launcher stand-in accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public Path socket() {
        return socket;
    }

    public String secret() {
        return secret;
    }

    private void acceptLoop() {
        while (channel.isOpen()) {
            try {
                SocketChannel connection = channel.accept();
                workers.execute(() -> serve(connection));
            } catch (IOException e) {
                if (channel.isOpen()) System.err.println("[launcher stand-in] accept failed: " + e);
            }
        }
    }

    private void serve(SocketChannel connection) {
        try (connection) {
            InputStream in = Channels.newInputStream(connection);
            OutputStream out = Channels.newOutputStream(connection);
            JsonObject reply = new JsonObject();
            try {
                JsonObject auth = JsonParser.parseString(readLine(in)).getAsJsonObject();
                String given = auth.has("secret") ? auth.get("secret").getAsString() : "";
                JsonObject request = JsonParser.parseString(readLine(in)).getAsJsonObject();
                if (!MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
                    throw new LauncherError("The launcher did not recognise this game.");
                }
                reply.add("data", state.handle(request));
                reply.addProperty("ok", true);
            } catch (LauncherError e) {
                reply = new JsonObject();
                reply.addProperty("ok", false);
                reply.addProperty("error", e.getMessage());
            } catch (RuntimeException e) {
                reply = new JsonObject();
                reply.addProperty("ok", false);
                reply.addProperty("error", "Bad request: " + e.getMessage());
            }
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.err.println("[launcher stand-in] connection failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        while ((read = in.read()) != -1 && read != '\n') {
            buffer.write(read);
            if (buffer.size() > MAX_LINE) throw new LauncherError("The request is too long.");
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        channel.close();
        workers.shutdownNow();
        Files.deleteIfExists(socket);
    }
}
