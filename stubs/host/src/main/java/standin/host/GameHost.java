package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1132;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5219;
import net.minecraft.class_525;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_7471;
import net.minecraft.class_9779;

/**
 * Stand-in: the headless game host. It does Fabric Loader's part (reads each fabric.mod.json on the
 * classpath, creates the {@code client} entrypoints, calls onInitializeClient, fires CLIENT_STARTED)
 * and Minecraft's main loop, driven by command lines; see {@link #run(String)}. It does not apply
 * mixins: where a mixin calls the mod, the host calls the same mod entry reflectively.
 *
 * <p>Output lines: {@code draw ...} for each thing drawn in a frame (the class_332 recorder's lines),
 * {@code chat TEXT} and {@code actionbar TEXT} for each message shown to the player,
 * {@code screen NAME} when the open screen changes, {@code stopped} when the game stops, and every
 * line the mod itself prints (standard output and its log) while the command runs.
 */
public final class GameHost {
    private static GameHost started;

    static {
        // The mod's log lines go to standard output, where the command that caused them collects them.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
    }

    private final class_310 client = class_310.INSTANCE;
    private final Path gameDir;
    private final List<String> startLines;
    private boolean stopped;
    private class_437 shownScreen;
    private int chatSeen;
    private int overlaySeen;
    private int mouseX;
    private int mouseY;

    private GameHost(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.startLines = capture(this::boot);
    }

    /** Starts the game in {@code gameDir}: once per JVM, since the game and its events are global. */
    public static synchronized GameHost start(Path gameDir) {
        if (started != null) throw new IllegalStateException("The game host already runs in this JVM");
        started = new GameHost(gameDir);
        return started;
    }

    /** The lines printed while the game started. */
    public List<String> startLines() {
        return startLines;
    }

    public class_310 client() {
        return client;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs one command line and returns the lines printed for it. */
    public synchronized List<String> run(String line) {
        return capture(() -> execute(line.strip()));
    }

    public static void main(String[] args) throws IOException {
        GameHost host = start(Path.of(args.length > 0 ? args[0] : "."));
        host.startLines().forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.isStopped() && (line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            host.run(line).forEach(System.out::println);
        }
        if (!host.isStopped()) host.run("quit").forEach(System.out::println);
        System.out.flush();
        System.exit(0);
    }

    // ---- start ----

    private void boot() {
        FabricLoader loader = FabricLoader.getInstance();
        loader.gameDir = gameDir;
        addMod("java", "builtin", System.getProperty("java.specification.version"));
        addMod("minecraft", "builtin", "1.21.11");
        addMod("fabricloader", "builtin", "stand-in");
        addMod("fabric-api", "fabric", "stand-in");
        // -Dstandin.host.mods=a,b marks other mods as loaded.
        for (String id : System.getProperty("standin.host.mods", "").split(",")) {
            if (!id.isBlank()) addMod(id.strip(), "fabric", "stand-in");
        }

        client.field_1697 = gameDir.toFile();
        client.field_1705 = new class_329();
        if (client.field_1773 == null) client.field_1773 = new class_757();
        if (client.field_1726 == null) {
            String name = System.getProperty("standin.host.player", "Player");
            String uuid = System.getProperty("standin.host.uuid");
            client.field_1726 = new class_320(name, uuid == null ? offlineUuid(name) : UUID.fromString(
                    uuid.length() == 32 ? uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5") : uuid),
                    System.getProperty("standin.host.token", "0"), Optional.empty(), Optional.empty());
        }
        setWindowSize(Integer.getInteger("standin.host.width", 1920), Integer.getInteger("standin.host.height", 1080));
        // Each vanilla HUD layer draws a marker line, so a frame shows whether the mod let it draw.
        for (Map.Entry<class_2960, HudElement> layer : HudElementRegistry.layers()) {
            class_2960 id = layer.getKey();
            HudElementRegistry.replaceElement(id, vanilla -> (context, tickCounter) -> context.drawn.add("vanilla " + id));
        }

        List<String> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                JsonObject json;
                try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                addMod(json.get("id").getAsString(), "fabric", json.has("version") ? json.get("version").getAsString() : "0");
                JsonObject points = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                if (points.has("client")) {
                    for (JsonElement point : points.getAsJsonArray("client")) {
                        entrypoints.add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        for (String className : entrypoints) {
            try {
                Object entrypoint = Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
                ((ClientModInitializer) entrypoint).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the client entrypoint " + className, e);
            }
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(new class_442());
        afterAction();
    }

    private static void addMod(String id, String type, String version) {
        FabricLoader.getInstance().mods.put(id, new ModContainer(new ModMetadata(id, type, new Version(version)), null));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- commands ----

    private void execute(String line) {
        if (stopped) {
            System.out.println("error: the game has stopped");
            return;
        }
        String[] a = line.split("\\s+");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        try {
            switch (a[0]) {
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "frame" -> frame(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "key" -> key(a[1], a.length > 2 ? a[2] : "press");
                case "type" -> type(rest);
                case "click" -> click(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "move" -> { mouseX = Integer.parseInt(a[1]); mouseY = Integer.parseInt(a[2]); }
                case "chat" -> serverMessage(rest, false);
                case "actionbar" -> serverMessage(rest, true);
                case "playerchat" -> playerChat(a[1], rest.substring(a[1].length()).strip());
                case "join" -> join(a[1]);
                case "world" -> openWorld(a[1]);
                case "leave" -> leave();
                case "screen" -> screen(a[1]);
                case "set" -> set(a);
                case "get" -> System.out.println(a[1] + " = " + describe(resolve(a[1])));
                case "echo" -> System.out.println(rest);
                case "quit" -> quit();
                default -> System.out.println("error: unknown command " + a[0]);
            }
        } catch (RuntimeException | Error e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        }
        if (!stopped) afterAction();
    }

    private void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            afterAction();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            afterAction();
        }
    }

    /** Renders the HUD layers in order (with a world), then the open screen and its afterRender listeners. */
    private void frame(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            class_332 context = new class_332(scaledWidth(), scaledHeight());
            class_9779 tickCounter = new class_9779();
            if (client.field_1687 != null) {
                for (Map.Entry<class_2960, HudElement> layer : HudElementRegistry.layers()) {
                    layer.getValue().render(context, tickCounter);
                }
            }
            class_437 screen = client.field_1755;
            if (screen != null) {
                screen.method_25394(context, mouseX, mouseY, tickCounter.tickProgress);
                ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, mouseX, mouseY, tickCounter.tickProgress);
            }
            client.frames++;
            for (String drawn : context.drawn) System.out.println("draw " + drawn);
            afterAction();
        }
    }

    /** A key event, as KeyboardHandlerMixin (or MouseHandlerMixin for key.mouse.*) sees it. */
    private void key(String name, String action) {
        if (action.equals("press")) {
            key(name, "down");
            key(name, "up");
            return;
        }
        boolean down = action.equals("down");
        if (!down && !action.equals("up")) throw new IllegalArgumentException("key action is down or up: " + action);
        if (name.startsWith("key.mouse.")) {
            mouseButton(Keys.mouseButton(name), down, null);
            return;
        }
        callMod("dev.amethyst.client.background.ToggleKeys", "setToggled", name, down);
        if (down && client.field_1755 != null) {
            client.field_1755.method_25404(new class_11908(Keys.code(name), 0, 0));
        }
        callMod("dev.amethyst.client.hud3.SprintToggleOverlay", "onKeyChanged", name, down);
    }

    private void mouseButton(int button, boolean down, Runnable screenAction) {
        if (down) callMod("dev.amethyst.client.hud2.CpsTracker", "recordClick", button);
        callMod("dev.amethyst.client.background.ToggleKeys", "setToggled", Keys.mouseName(button), down);
        if (screenAction != null) screenAction.run();
    }

    private void type(String text) {
        class_437 screen = client.field_1755;
        if (screen == null) throw new IllegalStateException("no screen open");
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }

    private void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        class_11909 click = new class_11909(x, y, new class_11910(0, 0));
        mouseButton(0, true, () -> {
            if (client.field_1755 != null) client.field_1755.method_25402(click, false);
        });
        afterAction();
        mouseButton(0, false, () -> {
            if (client.field_1755 != null) client.field_1755.method_25406(click);
        });
    }

    private void serverMessage(String text, boolean overlay) {
        class_2561 message = class_2561.method_43470(text);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        if (overlay) client.field_1705.method_1758(message, false);
        else client.field_1705.method_1743().method_1812(message);
    }

    private void playerChat(String sender, String text) {
        class_2561 message = class_2561.method_43470("<" + sender + "> " + text);
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, new class_7471(),
                new GameProfile(offlineUuid(sender), sender), new class_2556.class_7602(), Instant.now());
        client.field_1705.method_1743().method_1812(message);
    }

    /** Connects to a server: a world, the player and the connection appear, then JOIN fires. */
    private void join(String address) {
        if (client.method_1562() != null) leave();
        class_642 server = new class_642();
        server.field_3761 = address;
        client.currentServer = server;
        enterWorld();
    }

    /** Opens the singleplayer world saves/NAME, creating it if it is missing. */
    private void openWorld(String name) {
        if (name.isBlank()) name = "New World";
        if (client.method_1562() != null) leave();
        Path save = gameDir.resolve("saves").resolve(name);
        try {
            Files.createDirectories(save);
            if (!Files.exists(save.resolve("level.dat"))) Files.write(save.resolve("level.dat"), new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the world " + name, e);
        }
        class_1132 server = new class_1132();
        server.saveDir = save;
        server.saveProperties = new class_5219();
        server.saveProperties.levelName = name;
        client.integratedServer = server;
        System.out.println("world " + name);
        enterWorld();
    }

    private void enterWorld() {
        class_634 connection = new class_634();
        client.networkHandler = connection;
        client.field_1687 = new class_638();
        class_746 player = new class_746();
        player.field_3944 = connection;
        client.field_1724 = player;
        client.field_1719 = player;
        client.method_1507(null);
        afterAction();
        PacketSender sender = payload -> System.out.println("sent " + payload);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, sender, client);
    }

    private void leave() {
        class_634 connection = client.method_1562();
        if (connection == null) throw new IllegalStateException("not connected");
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
        client.networkHandler = null;
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1719 = null;
        client.currentServer = null;
        client.integratedServer = null;
        client.method_1507(new class_442());
    }

    private void screen(String which) {
        switch (which) {
            case "none" -> client.method_1507(null);
            case "title" -> client.method_1507(new class_442());
            default -> throw new IllegalArgumentException("screen none or title: " + which);
        }
    }

    /**
     * {@code set pos X Y Z}, {@code set rot YAW PITCH}, {@code set health H}, {@code set food LEVEL [SATURATION]},
     * {@code set held main|off ITEM_ID|none [COUNT]}, {@code set fps N}, {@code set size W H}, or
     * {@code set PATH VALUE} for any plain field: PATH starts at client (or player, world, options,
     * screen) and follows field names, e.g. {@code set player.health 4}.
     */
    private void set(String[] a) {
        switch (a[1]) {
            case "pos" -> {
                set(new String[] {"set", "player.x", a[2]});
                set(new String[] {"set", "player.y", a[3]});
                set(new String[] {"set", "player.z", a[4]});
            }
            case "rot" -> {
                set(new String[] {"set", "player.yaw", a[2]});
                set(new String[] {"set", "player.pitch", a[3]});
            }
            case "health" -> client.field_1724.health = Float.parseFloat(a[2]);
            case "food" -> {
                client.field_1724.method_7344().foodLevel = Integer.parseInt(a[2]);
                if (a.length > 3) client.field_1724.method_7344().saturationLevel = Float.parseFloat(a[3]);
            }
            case "held" -> {
                class_1799 stack = a[3].equals("none") ? class_1799.field_8037
                        : new class_1799(class_1792.named(a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 1);
                if (a[2].equals("off")) client.field_1724.offHandStack = stack;
                else client.field_1724.mainHandStack = stack;
            }
            case "fps" -> client.currentFps = Integer.parseInt(a[2]);
            case "size" -> setWindowSize(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            default -> {
                String path = a[1];
                int dot = path.lastIndexOf('.');
                Object owner = dot < 0 ? client : resolve(path.substring(0, dot));
                if (owner == null) throw new IllegalStateException(path.substring(0, dot) + " is null");
                Field field = findField(owner.getClass(), dot < 0 ? path : path.substring(dot + 1));
                String value = String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length));
                try {
                    field.setAccessible(true);
                    field.set(owner, convert(value, field.getType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot set " + path, e);
                }
            }
        }
    }

    private Object resolve(String path) {
        String[] parts = path.split("\\.");
        Object value = switch (parts[0]) {
            case "client" -> client;
            case "player" -> client.field_1724;
            case "world" -> client.field_1687;
            case "options" -> client.field_1690;
            case "screen" -> client.field_1755;
            case "window" -> client.method_22683();
            default -> read(client, parts[0]);
        };
        for (int i = 1; i < parts.length; i++) {
            if (value == null) throw new IllegalStateException(parts[i - 1] + " is null");
            value = read(value, parts[i]);
        }
        return value;
    }

    private static Object read(Object owner, String name) {
        try {
            Field field = findField(owner.getClass(), name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getSimpleName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type) {
        if (value.equals("null") && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == String.class) return value;
        if (type == class_2561.class) return class_2561.method_43470(value);
        if (type.isEnum()) return Enum.valueOf((Class) type, value);
        if (value.equals("new")) {
            try {
                var constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create a " + type.getSimpleName(), e);
            }
        }
        // A public static field of that type, by name (e.g. an item or a registry constant).
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().equals(value)) {
                try {
                    return field.get(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Cannot make a " + type.getSimpleName() + " from " + value);
    }

    private static String describe(Object value) {
        if (value instanceof class_2561 text) return "\"" + text.getString() + "\"";
        return String.valueOf(value);
    }

    private void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        stopped = true;
        System.out.println("stopped");
    }

    // ---- the loop's own upkeep ----

    /** Announces a changed screen (initialising it and firing AFTER_INIT), new messages, and a requested stop. */
    private void afterAction() {
        for (int guard = 0; guard < 16 && client.field_1755 != shownScreen; guard++) {
            class_437 screen = client.field_1755;
            shownScreen = screen;
            System.out.println("screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            if (screen != null) {
                ScreenEvents.resetScreenEvents(screen);
                screen.method_25423(client, scaledWidth(), scaledHeight());
                ScreenEvents.AFTER_INIT.invoker().afterInit(client, screen, scaledWidth(), scaledHeight());
            }
        }
        List<class_2561> chat = client.field_1705.method_1743().messages;
        while (chatSeen < chat.size()) System.out.println("chat " + chat.get(chatSeen++).getString());
        List<class_2561> overlay = client.field_1705.overlayMessages;
        while (overlaySeen < overlay.size()) System.out.println("actionbar " + overlay.get(overlaySeen++).getString());
        // Worlds the mod asked to open or create.
        if (client.method_41735().requestedWorld != null) {
            String name = client.method_41735().requestedWorld;
            client.method_41735().requestedWorld = null;
            openWorld(name);
        } else if (client.field_1755 instanceof class_525 create && create.createRequested) {
            create.createRequested = false;
            openWorld(create.method_48657().worldName);
        }
        if (client.stopRequested && !stopped) quit();
    }

    private void setWindowSize(int width, int height) {
        var window = client.method_22683();
        window.field_5182 = width;
        window.field_5197 = height;
        window.field_5174 = width;
        window.field_5184 = height;
        client.method_1522().field_1482 = width;
        client.method_1522().field_1481 = height;
    }

    private int scaledWidth() {
        return (int) Math.ceil(client.method_22683().field_5182 / client.method_22683().method_4495());
    }

    private int scaledHeight() {
        return (int) Math.ceil(client.method_22683().field_5197 / client.method_22683().method_4495());
    }

    /** Calls a static method of the mod by name; the host does not compile against the mod. */
    private static void callMod(String className, String method, Object... args) {
        try {
            Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers())) {
                    m.invoke(null, args);
                    return;
                }
            }
            throw new IllegalStateException("no method " + className + "." + method);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the mod has no " + className, e);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException r) throw r;
            throw new IllegalStateException(cause);
        }
    }

    /** Runs {@code action} with standard output collected into the returned lines. */
    private List<String> capture(Runnable action) {
        PrintStream realOut = System.out;
        List<String> lines = new ArrayList<>();
        LineSink sink = new LineSink(lines);
        System.setOut(new PrintStream(sink, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.out.flush();
            sink.flushLine();
            System.setOut(realOut);
        }
        return lines;
    }

    /** Splits what is written into lines. */
    private static final class LineSink extends OutputStream {
        private final List<String> lines;
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();

        LineSink(List<String> lines) {
            this.lines = lines;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                flushLine();
            } else {
                current.write(b);
            }
        }

        synchronized void flushLine() {
            if (current.size() == 0) return;
            String line = current.toString(StandardCharsets.UTF_8);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            lines.add(line);
            current.reset();
        }
    }
}
