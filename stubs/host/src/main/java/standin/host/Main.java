package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Stand-in: the game's main class, as the launcher starts it, with Fabric Loader's start in front. It
 * takes the usual game arguments ({@code --username NAME --uuid UUID --accessToken TOKEN --gameDir DIR}),
 * starts Mixin with each config the mods' fabric.mod.json name under {@code mixins}, loads the game and
 * its mods in their own class loader ({@link GameLoader}, which applies the mixins) and runs
 * {@link GameHost}'s command loop on standard input.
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
        GameLoader loader = new GameLoader(urls.toArray(URL[]::new));
        Thread.currentThread().setContextClassLoader(loader);
        HostMixinService.loader = loader;
        startMixin(loader);
        Class<?> host = Class.forName("standin.host.GameHost", false, loader);
        // Every mixin is applied now: a target that cannot take its mixin stops the start.
        MixinEnvironment.getCurrentEnvironment().audit();
        host.getMethod("main", String[].class).invoke(null, (Object) new String[] {gameDir});
    }

    /** Fabric Loader's part: Mixin with the mods' configs, in its DEFAULT phase, its transformer, then MixinExtras. */
    static void startMixin(GameLoader loader) throws Exception {
        // The library's own services (LaunchWrapper, ModLauncher) come first on the class path and cannot load here.
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod;
            try (var reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = ((HostMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
    }
}
