package standin.host;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the game's main class, as the launcher starts it. It takes the usual game arguments
 * ({@code --username NAME --uuid UUID --accessToken TOKEN --gameDir DIR}), loads the game and its mods
 * in their own class loader (see {@link AccessorLoader}) and runs {@link GameHost}'s command loop on
 * standard input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String gameDir = ".";
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--username" -> System.setProperty("standin.host.player", args[++i]);
                case "--uuid" -> System.setProperty("standin.host.uuid", args[++i]);
                case "--accessToken" -> System.setProperty("standin.host.token", args[++i]);
                case "--gameDir" -> gameDir = args[++i];
                default -> {
                    // other game arguments are not used by the host
                }
            }
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                urls.add(Path.of(entry).toAbsolutePath().toUri().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        AccessorLoader loader = new AccessorLoader(urls.toArray(URL[]::new));
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> host = Class.forName("standin.host.GameHost", true, loader);
        host.getMethod("main", String[].class).invoke(null, (Object) new String[] {gameDir});
    }
}
