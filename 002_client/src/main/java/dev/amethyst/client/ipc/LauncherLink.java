/*
 * Sends one JSON request to the launcher per connection and returns the data object of its reply.
 * Each sendAsync call runs exchange on a daemon worker thread. Exchange checks both environment
 * values, opens a fresh connection through connect, writes the secret line and then the request
 * line, and reads one newline-ended reply. A reply without a true ok becomes an IOException. That
 * exception reaches the future wrapped in a CompletionException, and describeError can unwrap it
 * for display.
 */
package dev.amethyst.client.ipc;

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

/**
 * Talks to the Amethyst launcher over a local socket or named pipe. The launcher
 * passes the endpoint and the secret through environment variables.
 */
public final class LauncherLink {
	private static final String pipePath = System.getenv("AMETHYST_IPC_PIPE");
	private static final String secret = System.getenv("AMETHYST_IPC_SECRET");
	/**
	 * A cached pool reuses idle threads. Because the threads are daemons, a pending request does
	 * not keep the JVM running at exit.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Amethyst launcher link");
		thread.setDaemon(true);
		return thread;
	});

	private LauncherLink() {
	}

	public static boolean isConfigured() {
		return pipePath != null && !pipePath.isBlank() && secret != null && !secret.isBlank();
	}

	public static CompletableFuture<JsonObject> sendCommand(String command) {
		JsonObject request = new JsonObject();
		request.addProperty("cmd", command);
		return sendAsync(request);
	}

	public static CompletableFuture<JsonObject> sendAsync(JsonObject request) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return exchange(request);
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
		}, executor);
	}

	/**
	 * Unwraps nested CompletionException layers so a failed future shows the underlying
	 * IOException's text, and falls back to toString when the message is null.
	 */
	public static String describeError(Throwable error) {
		while (error instanceof CompletionException && error.getCause() != null) error = error.getCause();
		return error.getMessage() == null ? error.toString() : error.getMessage();
	}

	private static JsonObject exchange(JsonObject request) throws IOException {
		if (!isConfigured()) throw new IOException("Start the game from the Amethyst launcher to use this.");
		try (Connection connection = connect()) {
			JsonObject hello = new JsonObject();
			hello.addProperty("secret", secret);
			// Both lines go out in one write, with the hello object carrying the secret first and
			// each line ended by a newline.
			connection.output().write((hello + "\n" + request + "\n").getBytes(StandardCharsets.UTF_8));
			connection.output().flush();
			// Only the first reply line is parsed, and anything sent after it is ignored.
			JsonObject response = JsonParser.parseString(readLine(connection.input())).getAsJsonObject();
			// A missing or false ok counts as a refusal, and the launcher's error text is used
			// when it is present.
			if (!(response.has("ok") && response.get("ok").getAsBoolean())) {
				throw new IOException(response.has("error") ? response.get("error").getAsString() : "The launcher refused the request.");
			}
			// A missing or non-object data field yields an empty object rather than null, so a
			// reply of {"ok":true} returns {}.
			return response.has("data") && response.get("data").isJsonObject()
					? response.getAsJsonObject("data") : new JsonObject();
		}
	}

	/**
	 * Bundles the two streams with the resource that owns them. Closing closes only that resource,
	 * and the try-with-resources in exchange relies on this.
	 */
	private record Connection(InputStream input, OutputStream output, Closeable channel) implements Closeable {
		@Override
		public void close() throws IOException {
			channel.close();
		}
	}

	private static Connection connect() throws IOException {
		// Paths starting with two backslashes are Windows named pipes and are opened
		// as files; anything else is a Unix domain socket.
		if (!pipePath.startsWith("\\\\")) {
			SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
			try {
				channel.connect(UnixDomainSocketAddress.of(pipePath));
			} catch (IOException exception) {
				// The channel is closed before rethrowing so a failed connect does not leave the
				// socket open.
				channel.close();
				throw new IOException("The Amethyst launcher is not running.", exception);
			}
			return new Connection(Channels.newInputStream(channel), Channels.newOutputStream(channel), channel);
		}

		// The pipe is opened as a read-write file, and the anonymous streams delegate to it. The
		// bulk write override passes whole arrays through instead of writing one byte per call.
		RandomAccessFile file = openPipeFile();
		return new Connection(new InputStream() {
			@Override
			public int read() throws IOException {
				return file.read();
			}
		}, new OutputStream() {
			@Override
			public void write(int value) throws IOException {
				file.write(value);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				file.write(bytes, offset, length);
			}
		}, file);
	}

	private static RandomAccessFile openPipeFile() throws IOException {
		FileNotFoundException lastMissingPipe = null;
		// Retries up to 20 times, 50 ms apart, for about one second in all, whenever the open
		// fails with FileNotFoundException.
		for (int attempt = 0; attempt < 20; attempt++) {
			try {
				return new RandomAccessFile(pipePath, "rw");
			} catch (FileNotFoundException exception) {
				lastMissingPipe = exception;
				try {
					// Short pause before the next attempt.
					Thread.sleep(50L);
				} catch (InterruptedException interrupted) {
					// Restores the interrupt flag and stops retrying, and the last
					// FileNotFoundException then becomes the cause of the thrown error.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		throw new IOException("The Amethyst launcher is not running.", lastMissingPipe);
	}

	/**
	 * Reads one byte at a time so nothing past the newline is consumed. The bytes are decoded as
	 * UTF-8 only at the end, so multi-byte characters are never split.
	 */
	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int value;
		while ((value = input.read()) != -1 && value != '\n') {
			output.write(value);
			// Caps the reply at 1 MiB to bound memory use.
			if (output.size() > 1024 * 1024) throw new IOException("The launcher's reply is too long.");
		}
		// End of stream with no bytes means the peer closed without replying. A partial line that
		// ends at end of stream is still returned.
		if (value == -1 && output.size() == 0) throw new IOException("The launcher closed the connection.");
		return output.toString(StandardCharsets.UTF_8);
	}
}
