package standin.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in: a plain launcher. It signs in its accounts, opens its IPC pipe on a fresh socket with a
 * fresh secret, and starts the game (the host stand-in, main class standin.host.Main, as its own
 * Java process) with AMETHYST_IPC_PIPE and AMETHYST_IPC_SECRET set and the active account passed
 * as the usual game arguments; it serves the pipe until the game exits and exits with its code.
 * Meanwhile it serves the sign-in and pack sites the game reaches by name ({@link Sites}).
 *
 * <p>Options: {@code --account NAME[:UUID[:TOKEN]]} (repeatable; default one account "Player"),
 * {@code --state DIR}, {@code --game-dir DIR}, {@code --online URL} (given to the game as
 * -Damethyst.online), {@code --classpath CP} (default: this process's), {@code --java PATH},
 * {@code --main CLASS}, {@code --jvm-arg ARG} (repeatable); arguments after {@code --} go to the game.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        List<String> accounts = new ArrayList<>();
        List<String> jvmArgs = new ArrayList<>();
        List<String> gameArgs = new ArrayList<>();
        Path stateDir = null;
        Path gameDir = Path.of(".");
        String online = null;
        String classpath = System.getProperty("java.class.path");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String mainClass = "standin.host.Main";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--account" -> accounts.add(args[++i]);
                case "--state" -> stateDir = Path.of(args[++i]).toAbsolutePath();
                case "--game-dir" -> gameDir = Path.of(args[++i]).toAbsolutePath();
                case "--online" -> online = args[++i];
                case "--classpath" -> classpath = args[++i];
                case "--java" -> java = args[++i];
                case "--main" -> mainClass = args[++i];
                case "--jvm-arg" -> jvmArgs.add(args[++i]);
                case "--" -> {
                    gameArgs.addAll(List.of(args).subList(i + 1, args.length));
                    i = args.length;
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (stateDir == null) stateDir = Files.createTempDirectory("launcher-standin");
        Files.createDirectories(gameDir);
        LauncherState state = new LauncherState(stateDir);
        if (accounts.isEmpty()) accounts.add("Player");
        for (String spec : accounts) {
            String[] parts = spec.split(":", 3);
            UUID uuid = parts.length > 1 ? parseUuid(parts[1]) : UUID.nameUUIDFromBytes(("player:" + parts[0]).getBytes());
            state.addAccount(parts[0], uuid, parts.length > 2 ? parts[2] : newSecret());
        }

        Path socket = Files.createTempDirectory("amethyst-ipc").resolve("launcher.sock");
        String secret = newSecret();
        try (PipeServer pipe = PipeServer.start(socket, secret, state);
             Sites sites = Sites.start(state, stateDir, stateDir.resolve("sites.p12"))) {
            List<String> settings = new ArrayList<>(sites.jvmArgs());
            settings.addAll(jvmArgs);
            Process game = gameProcess(java, classpath, mainClass, settings, online, gameDir, state.activeAccount(), pipe, gameArgs)
                    .inheritIO().start();
            int code = game.waitFor();
            System.exit(code);
        }
    }

    /** The game process, with the pipe's settings in its environment; the caller chooses its input and output. */
    public static ProcessBuilder gameProcess(String java, String classpath, String mainClass, List<String> jvmArgs, String online,
                                             Path gameDir, LauncherState.Account account, PipeServer pipe, List<String> gameArgs) {
        List<String> command = new ArrayList<>(List.of(java, "-cp", classpath));
        command.addAll(jvmArgs);
        if (online != null) command.add("-Damethyst.online=" + online);
        command.add(mainClass);
        command.addAll(List.of("--username", account.name, "--uuid", account.uuid, "--accessToken", account.token,
                "--gameDir", gameDir.toString()));
        command.addAll(gameArgs);
        ProcessBuilder builder = new ProcessBuilder(command).directory(gameDir.toFile());
        builder.environment().put("AMETHYST_IPC_PIPE", pipe.socket().toString());
        builder.environment().put("AMETHYST_IPC_SECRET", pipe.secret());
        return builder;
    }

    private static UUID parseUuid(String text) {
        String compact = text.replace("-", "");
        return UUID.fromString(LauncherState.dashed(compact));
    }

    private static String newSecret() {
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }
}
