package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's class loader: it loads the game, the stand-ins and the mods from the
 * class path, and passes every class it defines through the Mixin transformer (which applies the mods'
 * mixins to their targets). Mixin itself, MixinExtras, ASM and the loader's own classes come from the
 * launcher's class loader, so the game and Mixin share them.
 */
final class GameLoader extends URLClassLoader {
    private static final String[] SHARED = {"org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.",
            "standin.host.Main", "standin.host.GameLoader", "standin.host.HostMixinService"};

    /** Set once Mixin reaches its DEFAULT phase; until then classes are defined as they are. */
    IMixinTransformer transformer;

    GameLoader(URL[] urls) {
        super("standin-game", urls, ClassLoader.getPlatformClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String shared : SHARED) {
            if (name.startsWith(shared)) return GameLoader.class.getClassLoader().loadClass(name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notHere) {
                    loaded = super.loadClass(name, false);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
