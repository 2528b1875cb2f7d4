package dev.amethyst.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.launcher.Launcher;
import standin.launcher.LauncherState;
import standin.launcher.PipeServer;
import standin.launcher.Sites;

/**
 * Test helper: the game started as the launcher starts it (the launcher stand-in's pipe and sites served
 * in this JVM, the game host as its own process with the pipe in its environment), or the launcher stand-in
 * started as start.sh starts it, driven by the host's command lines. {@link #run} returns the lines each command printed.
 */
public final class GameSession implements AutoCloseable {
    private static final String END = "__end_of_command__";

    public final Path gameDir;
    /** The launcher's state (null when started without the launcher or with it as its own process). */
    public final LauncherState launcher;
    private final PipeServer pipe;
    private final Sites sites;
    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private final List<String> startLines;

    private GameSession(Path gameDir, LauncherState launcher, PipeServer pipe, Sites sites, ProcessBuilder builder,
                        java.util.Map<String, String> env) throws IOException {
        this.gameDir = gameDir;
        this.launcher = launcher;
        this.pipe = pipe;
        this.sites = sites;
        // Headless unless a test gives a display.
        builder.redirectErrorStream(true).environment().remove("DISPLAY");
        builder.environment().putAll(env);
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) output.add(line);
            } catch (IOException ignored) {
                // the process ended
            }
            output.add(END + " eof");
        }, "game output");
        reader.setDaemon(true);
        reader.start();
        startLines = collect();
    }

    /** Starts the game from the launcher stand-in; jvmArgs are e.g. "-Damethyst.showcase=true". */
    public static GameSession start(Path gameDir, String... jvmArgs) {
        return open(gameDir, true, java.util.Map.of(), jvmArgs);
    }

    /** Starts the game from the launcher stand-in with this saved profile (config/amethyst/profiles/Default.json). */
    public static GameSession startWithProfile(Path gameDir, String profileJson, String... jvmArgs) {
        try {
            Path profile = Files.createDirectories(gameDir.resolve("config/amethyst/profiles")).resolve("Default.json");
            Files.writeString(profile, profileJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return start(gameDir, jvmArgs);
    }

    /** Starts the game with these module entries in the saved profile and opens a singleplayer world. */
    public static GameSession inWorld(Path gameDir, String modules) {
        GameSession game = startWithProfile(gameDir, "{\"modules\":{" + modules + "}}");
        game.run("world demo");
        return game;
    }

    /** The first of the lines that starts with prefix. */
    public static String line(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(prefix + " in " + lines));
    }

    /** Starts the game from the launcher stand-in with these extra environment variables (e.g. DISPLAY). */
    public static GameSession start(Path gameDir, java.util.Map<String, String> env, String... jvmArgs) {
        return open(gameDir, true, env, jvmArgs);
    }

    /** Starts the game host directly, without the launcher (no IPC pipe in its environment). */
    public static GameSession startWithoutLauncher(Path gameDir, String... jvmArgs) {
        return open(gameDir, false, java.util.Map.of(), jvmArgs);
    }

    /**
     * Starts the launcher stand-in as its own process in dir, as start.sh does (the game in run/game, the
     * launcher's state in run/launcher, both given relative); its output and the game's are read as one.
     */
    public static GameSession startLauncher(Path dir, String... launcherArgs) {
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"), "standin.launcher.Launcher",
                "--game-dir", "run/game", "--state", "run/launcher"));
        command.addAll(Arrays.asList(launcherArgs));
        try {
            return new GameSession(dir.resolve("run/game"), null, null, null, new ProcessBuilder(command).directory(dir.toFile()), java.util.Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static GameSession open(Path gameDir, boolean fromLauncher, java.util.Map<String, String> env, String... givenArgs) {
        try {
            Files.createDirectories(gameDir);
            List<String> jvmArgs = new ArrayList<>();
            String classpath = System.getProperty("java.class.path");
            if (!fromLauncher) {
                // No test reaches an outside server: https goes to a closed port on this machine.
                try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
                    jvmArgs.addAll(List.of("-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + closed.getLocalPort()));
                }
                jvmArgs.addAll(Arrays.asList(givenArgs));
                List<String> command = new ArrayList<>(List.of(java(), "-cp", classpath));
                command.addAll(jvmArgs);
                command.addAll(List.of("standin.host.Main", "--gameDir", gameDir.toString()));
                ProcessBuilder builder = new ProcessBuilder(command).directory(gameDir.toFile());
                builder.environment().remove("AMETHYST_IPC_PIPE");
                builder.environment().remove("AMETHYST_IPC_SECRET");
                return new GameSession(gameDir, null, null, null, builder, env);
            }
            Path launcherDir = Files.createDirectories(gameDir.resolveSibling(gameDir.getFileName() + "-launcher"));
            LauncherState launcher = new LauncherState(launcherDir);
            LauncherState.Account account = launcher.addAccount("Tester", UUID.nameUUIDFromBytes("Tester".getBytes()), "token-1");
            PipeServer pipe = PipeServer.start(Files.createTempDirectory("amethyst-ipc").resolve("launcher.sock"), "secret-1", launcher);
            // The game finds the outside sites by the launcher's hosts file, which names no other host: no test
            // reaches an outside server. One key pair serves every test.
            Sites sites = Sites.start(launcher, launcherDir, Path.of("target", "sites.p12").toAbsolutePath());
            jvmArgs.addAll(sites.jvmArgs());
            jvmArgs.addAll(Arrays.asList(givenArgs));
            ProcessBuilder builder = Launcher.gameProcess(java(), classpath, "standin.host.Main", jvmArgs, null, gameDir, account, pipe, List.of());
            return new GameSession(gameDir, launcher, pipe, sites, builder, env);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** The lines printed while the game started. */
    public List<String> startLines() {
        return startLines;
    }

    /** Runs the commands in order and returns every line they printed. */
    public List<String> run(String... commands) {
        try {
            for (String command : commands) input.write(command + "\n");
            input.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return collect();
    }

    /** Reads up to the end marker; the marker is requested with the host's echo command. */
    private List<String> collect() {
        List<String> lines = new ArrayList<>();
        try {
            if (process.isAlive()) {
                input.write("echo " + END + "\n");
                input.flush();
            }
        } catch (IOException ignored) {
            // the process ended; read what is left
        }
        try {
            while (true) {
                String line = output.poll(120, TimeUnit.SECONDS);
                if (line == null) throw new IllegalStateException("the game printed nothing for 120 s; so far: " + lines);
                if (line.startsWith(END)) return lines;
                lines.add(line);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the game process to end by itself (e.g. after a launch mode quits) and returns what it printed. */
    public List<String> awaitExit(int seconds) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            String line = output.poll(1, TimeUnit.SECONDS);
            if (line == null) continue;
            if (line.startsWith(END + " eof")) return lines;
            if (!line.startsWith(END)) lines.add(line);
        }
        throw new IllegalStateException("the game did not stop in " + seconds + " s; it printed " + lines);
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            try {
                input.write("quit\n");
                input.flush();
            } catch (IOException ignored) {
                // already gone
            }
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        }
        if (pipe != null) pipe.close();
        if (sites != null) sites.close();
    }
}
