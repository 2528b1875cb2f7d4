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
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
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
import net.minecraft.class_1132;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_3222;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_4174;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5219;
import net.minecraft.class_525;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_6880;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7471;
import net.minecraft.class_757;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

/**
 * Stand-in: the headless game host. It does Fabric Loader's part (reads each fabric.mod.json on the
 * classpath, creates the {@code client} entrypoints, calls onInitializeClient, fires CLIENT_STARTED;
 * {@link Main} has applied the mods' mixins to the game's classes) and Minecraft's main loop, driven by
 * command lines; see {@link #run(String)}. It calls the game's own methods (the stand-in classes),
 * never the mods.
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

    private class_310 client;
    private final Path gameDir;
    private final List<String> startLines;
    private boolean stopped;
    private class_437 shownScreen;
    private int chatSeen;
    private int overlaySeen;
    /** What the frame being rendered draws into. */
    private class_332 frameContext;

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

        // The game's bootstrap, then the game itself (its window).
        net.minecraft.class_2966.method_12851();
        client = class_310.method_1551();
        client.field_1697 = gameDir.toFile();
        client.field_1705 = new class_329();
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
            HudElementRegistry.replaceElement(id, vanilla -> (context, tickCounter) -> {
                context.drawn.add("vanilla " + id + FeatureStage.layerNote(context));
                vanilla.render(context, tickCounter);
            });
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
        // The renderers the game makes once the mods are initialised.
        client.field_1773 = new class_757();
        client.field_1773.frameDrawer = this::drawFrame;
        client.debugRenderer = new net.minecraft.class_863();
        // The first resource load (the block models, ModelStage) under the splash overlay, which fades out once it is done.
        net.minecraft.class_425 splash = new net.minecraft.class_425();
        client.method_18502(splash);
        ModelStage.load();
        client.method_51736();
        splash.reloadComplete = true;
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        WorldStage.boot();
        client.method_1507(new class_442());
        afterAction();
        while (client.method_18506() != null && !client.stopRequested) {
            frameContext = new class_332(scaledWidth(), scaledHeight());
            client.method_1523(false);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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
                case "move" -> client.field_1729.method_1600(window(), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "chat" -> serverMessage(rest, false);
                case "actionbar" -> serverMessage(rest, true);
                case "playerchat" -> playerChat(a[1], rest.substring(a[1].length()).strip());
                case "join" -> join(a[1]);
                case "world" -> openWorld(a[1]);
                case "leave" -> leave();
                case "screen" -> screen(a[1]);
                case "player" -> addPlayer(a[1], a.length > 2 ? a[2] : null);
                case "players" -> players();
                case "set" -> set(a);
                case "get" -> System.out.println(a[1] + " = " + describe(resolve(a[1])));
                case "echo" -> System.out.println(rest);
                case "spawn" -> WorldStage.spawn(a[1], Integer.parseInt(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
                case "entity" -> WorldStage.entity(a);
                case "attack" -> WorldStage.attack(a[1]);
                case "status" -> WorldStage.status(a[1], Byte.parseByte(a[2]));
                case "give" -> WorldStage.give(Integer.parseInt(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1);
                case "cooldown" -> WorldStage.cooldown(a[1], Float.parseFloat(a[2]));
                case "scroll" -> client.field_1729.method_1598(window(), 0, Double.parseDouble(a[1]));
                case "look" -> WorldStage.look(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "render" -> WorldStage.render();
                case "models" -> ModelStage.print();
                case "window" -> window(client.method_22683().field_5187);
                case "quit" -> quit();
                case "equip" -> equip(a);
                case "edible" -> edible(a[1], Integer.parseInt(a[2]), Float.parseFloat(a[3]));
                case "exhaustion" -> exhaustion(Float.parseFloat(a[1]));
                case "effect" -> effect(a[1], Integer.parseInt(a[2]), a[3]);
                case "ping" -> ping(Integer.parseInt(a[1]));
                case "tooltip" -> tooltip(a.length > 1 ? a[1] : "main");
                case "press" -> press(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right") ? 1 : 0);
                case "drag" -> drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "release" -> release();
                case "block" -> block(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]);
                case "texel" -> texel(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                case "payload" -> payload(a[1], a.length > 2 ? a[2] : "");
                case "chatclick" -> chatClick(rest);
                case "say" -> FeatureStage.say(rest);
                case "screenshot" -> FeatureStage.screenshot(gameDir);
                case "drop" -> FeatureStage.drop(a.length > 1 && a[1].equals("all"));
                case "slotclick" -> FeatureStage.slotClick(Integer.parseInt(a[1]), a.length > 2 ? a[2] : "PICKUP", a.length > 3 ? Integer.parseInt(a[3]) : 0);
                case "fill" -> FeatureStage.fill(Integer.parseInt(a[1]), a[2]);
                case "wheel" -> wheel(Double.parseDouble(a[1]));
                case "particles" -> FeatureStage.particles(a[1], Integer.parseInt(a[2]));
                case "blockentity" -> FeatureStage.blockEntity(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), a.length > 5 ? Float.parseFloat(a[5]) : 0);
                case "framerate" -> FeatureStage.framerate();
                case "serverpack" -> FeatureStage.serverPack(a[1]);
                case "horse" -> horse(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Float.parseFloat(a[3]));
                case "packs" -> client.method_1507(new net.minecraft.class_5375(client.method_1520(), packs -> { }, client.method_1479(), class_2561.method_43470("Resource Packs")));
                case "packtoggle" -> packToggle(Integer.parseInt(a[1]));
                default -> System.out.println("error: unknown command " + a[0]);
            }
        } catch (RuntimeException | Error e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        }
        if (!stopped) afterAction();
    }

    /** The game's tick: START_CLIENT_TICK, the client's tick (input, renderers, world), END_CLIENT_TICK, then an asked-for resource reload. */
    private void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            afterAction();
            client.method_1574();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            WorldStage.afterTick();
            afterAction();
        }
    }

    /** Renders frames (MinecraftClient.render, which has the game renderer call {@link #drawFrame}) and prints what each drew. */
    private void frame(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            frameContext = new class_332(scaledWidth(), scaledHeight());
            client.method_1523(false);
            for (String drawn : frameContext.drawn) System.out.println("draw " + drawn);
            afterAction();
        }
    }

    /**
     * What the game renderer draws in a frame: in a world the HUD layers in order (unless the HUD is hidden, F1) and the
     * chat while its screen is open, then the open screen and its afterRender listeners, then the overlay (the splash).
     */
    private void drawFrame(class_9779 tickCounter) {
        class_332 context = frameContext;
        int mouseX = (int) client.field_1729.x;
        int mouseY = (int) client.field_1729.y;
        if (client.field_1687 != null) {
            if (!client.field_1690.field_1842) {
                for (Map.Entry<class_2960, HudElement> layer : HudElementRegistry.layers()) {
                    layer.getValue().render(context, tickCounter);
                }
            }
            client.field_1705.method_1743().method_1805(context, client.frames, mouseX, mouseY, client.field_1755 instanceof net.minecraft.class_408);
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25394(context, mouseX, mouseY, tickCounter.tickProgress);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, mouseX, mouseY, tickCounter.tickProgress);
        }
        if (client.method_18506() != null) client.method_18506().method_25394(context, mouseX, mouseY, tickCounter.tickProgress);
    }

    private long window() {
        return client.method_22683().field_5187;
    }

    /** {@code window}: the real window as the display has it, "window WxH at X,Y visible yes|no decorated yes|no". */
    private static void window(long handle) {
        if (handle == 0) throw new IllegalStateException("no window (no display)");
        int[] x = new int[1];
        int[] y = new int[1];
        int[] w = new int[1];
        int[] h = new int[1];
        org.lwjgl.glfw.GLFW.glfwGetWindowPos(handle, x, y);
        org.lwjgl.glfw.GLFW.glfwGetWindowSize(handle, w, h);
        System.out.printf("window %dx%d at %d,%d visible %s decorated %s%n", w[0], h[0], x[0], y[0],
                org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(handle, org.lwjgl.glfw.GLFW.GLFW_VISIBLE) == 1 ? "yes" : "no",
                org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(handle, org.lwjgl.glfw.GLFW.GLFW_DECORATED) == 1 ? "yes" : "no");
    }

    /** A key event through the game's keyboard handler (the mouse handler for key.mouse.*). */
    private void key(String name, String action) {
        if (action.equals("press")) {
            key(name, "down");
            key(name, "up");
            return;
        }
        boolean down = action.equals("down");
        if (!down && !action.equals("up")) throw new IllegalArgumentException("key action is down or up: " + action);
        if (name.startsWith("key.mouse.")) {
            mouseButton(Keys.mouseButton(name), down);
            return;
        }
        client.field_1774.method_1466(window(), down ? 1 : 0, new class_11908(Keys.code(name), 0, 0));
    }

    private void mouseButton(int button, boolean down) {
        client.field_1729.method_1601(window(), new class_11910(button, 0), down ? 1 : 0);
    }

    private void type(String text) {
        if (client.field_1755 == null) throw new IllegalStateException("no screen open");
        text.codePoints().forEach(c -> client.field_1774.method_1457(window(), new class_11905(c, 0)));
    }

    private void click(int x, int y) {
        client.field_1729.method_1600(window(), x, y);
        mouseButton(0, true);
        afterAction();
        mouseButton(0, false);
    }

    /** {@code wheel AMOUNT}: the mouse wheel over the open screen. */
    private void wheel(double amount) {
        if (client.field_1755 == null) throw new IllegalStateException("no screen open");
        client.field_1729.method_1598(window(), 0, amount);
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

    /** Another player joins: an entry in the tab list and a player in the world. */
    private void addPlayer(String name, String uuid) {
        if (client.method_1562() == null) throw new IllegalStateException("not connected");
        UUID id = uuid == null ? offlineUuid(name) : UUID.fromString(uuid.length() == 32
                ? uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5") : uuid);
        class_640 entry = new class_640();
        entry.profile = new GameProfile(id, name);
        client.method_1562().playerList.put(id, entry);
        class_745 player = new class_745();
        player.id = client.field_1687.entities.stream().mapToInt(e -> e.id).max().orElse(0) + 1;
        player.type = WorldStage.type("player");
        player.uuid = id;
        player.name = class_2561.method_43470(name);
        client.field_1687.players.add(player);
        client.field_1687.entities.add(player);
        System.out.println("player " + name + " " + id);
    }

    /**
     * Prints each player's names and cape as the game shows them: {@code tab NAME} (the player list's name),
     * {@code nametag NAME cape ID|none} (the entity renderer's display name, the cape of the player's skin).
     */
    private void players() {
        if (client.method_1562() != null) {
            for (class_640 entry : client.method_1562().method_2880()) {
                System.out.println("tab " + client.field_1705.method_1750().method_1918(entry).getString());
            }
        }
        List<class_742> shown = new ArrayList<>();
        if (client.field_1724 != null) shown.add(client.field_1724);
        if (client.field_1687 != null) client.field_1687.method_18456().stream().filter(p -> !shown.contains(p)).forEach(shown::add);
        for (class_742 player : shown) {
            class_2561 tag = client.method_1561().method_3953(player).method_62426(player);
            var cape = player.method_52814().comp_1627();
            System.out.println("nametag " + tag.getString() + " cape " + (cape == null ? "none" : cape.comp_3627()));
        }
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
        client.field_1761 = new class_636();
        client.field_1687 = new class_638();
        class_746 player = new class_746();
        // The local player is the session's profile.
        player.uuid = client.field_1726.method_44717();
        player.name = class_2561.method_43470(client.field_1726.method_1676());
        player.field_3944 = connection;
        client.field_1724 = player;
        client.field_1719 = player;
        player.type = WorldStage.type("player");
        client.field_1687.entities.add(player);
        // The server's player list holds the player too.
        class_640 entry = new class_640();
        entry.profile = new GameProfile(player.uuid, client.field_1726.method_1676());
        connection.playerList.put(player.uuid, entry);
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
        client.field_1761 = null;
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1719 = null;
        client.currentServer = null;
        client.integratedServer = null;
        client.method_1507(new class_442());
    }

    /**
     * {@code horse SPEED JUMP MAX_HEALTH}: a horse with these attribute values next to the player, who
     * mounts it and opens its inventory (the inventory key while riding opens the horse screen).
     */
    private void horse(double speed, double jump, float maxHealth) {
        net.minecraft.class_1496 horse = new net.minecraft.class_1496() { };
        horse.name = class_2561.method_43470("Horse");
        horse.attributes.put(net.minecraft.class_5134.field_23719, speed);
        horse.attributes.put(net.minecraft.class_5134.field_23728, jump);
        horse.maxHealth = maxHealth;
        horse.health = maxHealth;
        horse.x = client.field_1724.x;
        horse.y = client.field_1724.y;
        horse.z = client.field_1724.z;
        client.field_1687.entities.add(horse);
        client.field_1724.vehicle = horse;
        client.method_1507(new net.minecraft.class_491());
    }

    /** {@code packtoggle N}: a press of the resource-pack screen's button N (the buttons the mods add to it). */
    private void packToggle(int option) {
        if (!(client.field_1755 instanceof net.minecraft.class_5375 screen)) throw new IllegalStateException("the resource-pack screen is not open");
        List<net.minecraft.class_4185> buttons = screen.children.stream().filter(c -> c instanceof net.minecraft.class_4185)
                .map(c -> (net.minecraft.class_4185) c).toList();
        if (option >= buttons.size()) throw new IllegalArgumentException("the screen has " + buttons.size() + " buttons");
        buttons.get(option).method_25306(new class_11910(0, 0));
    }

    private void screen(String which) {
        switch (which) {
            case "none" -> client.method_1507(null);
            case "title" -> client.method_1507(new class_442());
            case "chat" -> client.method_1507(new net.minecraft.class_408("", false));
            case "inventory" -> FeatureStage.openInventory();
            default -> throw new IllegalArgumentException("screen none, title, chat or inventory: " + which);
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
        // A list of texts (e.g. the chat's messages) shows each text.
        if (value instanceof java.util.Collection<?> items && items.stream().anyMatch(item -> item instanceof class_2561)) {
            return items.stream().map(GameHost::describe).collect(java.util.stream.Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(value);
    }

    // ---- HUD inputs: equipment, food, effects, latency, tooltips, a held mouse button ----

    /** {@code equip head|chest|legs|feet|mainhand|offhand ITEM_ID|none [MAX_DAMAGE DAMAGE]}: the server's equipment update. */
    private void equip(String[] a) {
        class_1304 slot = switch (a[1]) {
            case "head" -> class_1304.field_6169;
            case "chest" -> class_1304.field_6174;
            case "legs" -> class_1304.field_6172;
            case "feet" -> class_1304.field_6166;
            case "mainhand" -> class_1304.field_6173;
            case "offhand" -> class_1304.field_6171;
            default -> throw new IllegalArgumentException("slot head, chest, legs, feet, mainhand or offhand: " + a[1]);
        };
        class_1799 stack = a[2].equals("none") ? class_1799.field_8037 : new class_1799(class_1792.named(a[2]), 1);
        if (a.length > 4) {
            stack.maxDamage = Integer.parseInt(a[3]);
            stack.damage = Integer.parseInt(a[4]);
        }
        client.field_1724.method_5673(slot, stack);
        // The hands are equipment slots too.
        if (slot == class_1304.field_6173) client.field_1724.mainHandStack = stack;
        if (slot == class_1304.field_6171) client.field_1724.offHandStack = stack;
    }

    /** {@code edible main|off NUTRITION SATURATION}: the held stack gets a food component. */
    private void edible(String hand, int nutrition, float saturation) {
        class_1799 stack = hand.equals("off") ? client.field_1724.offHandStack : client.field_1724.mainHandStack;
        if (stack.method_7960()) throw new IllegalStateException("nothing held in the " + hand + " hand");
        stack.components.put(class_9334.field_50075, new class_4174(nutrition, saturation, false));
    }

    /** {@code exhaustion X}: the integrated server's player (made on first use) has used up X of its food. */
    private void exhaustion(float value) {
        if (client.method_1576() == null) throw new IllegalStateException("not in a singleplayer world");
        class_3222 serverPlayer = client.method_1576().method_3760().players.computeIfAbsent(client.field_1724.method_5667(), uuid -> {
            class_3222 player = new class_3222();
            player.uuid = uuid;
            return player;
        });
        serverPlayer.method_7344().field_7752 = value;
    }

    /** {@code effect NAME AMPLIFIER SECONDS|inf}: the server gives the player a status effect (NAME as shown, e.g. Speed). */
    private void effect(String name, int amplifier, String seconds) {
        class_1291 type = new class_1291();
        type.name = name;
        type.id = name.toLowerCase(java.util.Locale.ROOT);
        class_1293 effect = new class_1293();
        effect.type = new class_6880<>(type);
        effect.amplifier = amplifier;
        effect.duration = seconds.equals("inf") ? -1 : Integer.parseInt(seconds) * 20;
        client.field_1724.statusEffects.add(effect);
    }

    /** {@code ping MS}: the server's player list reports the player's latency. */
    private void ping(int latency) {
        client.method_1562().playerList.get(client.field_1724.method_5667()).latency = latency;
    }

    /** {@code tooltip main|off}: the held stack's tooltip as the game builds it (its name, then the listeners' lines). */
    private void tooltip(String hand) {
        class_1799 stack = hand.equals("off") ? client.field_1724.offHandStack : client.field_1724.mainHandStack;
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(stack.method_7960() ? "Air" : stack.item.id));
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, null, lines);
        for (class_2561 line : lines) System.out.println("tooltip " + line.getString());
    }

    /** {@code press X Y [right]}: a mouse button goes down at X Y and stays held. */
    private void press(int x, int y, int button) {
        client.field_1729.method_1600(window(), x, y);
        mouseButton(button, true);
    }

    /** {@code drag X Y}: the cursor moves to X Y with the button held. */
    private void drag(int x, int y) {
        if (client.field_1729.activeButton < 0) throw new IllegalStateException("no mouse button held");
        client.field_1729.method_1600(window(), x, y);
    }

    /** {@code release}: the held mouse button goes up where the cursor is. */
    private void release() {
        if (client.field_1729.activeButton < 0) throw new IllegalStateException("no mouse button held");
        mouseButton(client.field_1729.activeButton, false);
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
        net.minecraft.class_338 chat = client.field_1705.method_1743();
        for (int i = Math.max(chatSeen, chat.addedCount - chat.messages.size()); i < chat.addedCount; i++) {
            System.out.println("chat " + chat.messages.get(i - (chat.addedCount - chat.messages.size())).getString());
        }
        chatSeen = chat.addedCount;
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
        if (window.field_5187 != 0) org.lwjgl.glfw.GLFW.glfwSetWindowSize(window.field_5187, width, height);
    }

    private int scaledWidth() {
        return (int) Math.ceil(client.method_22683().field_5182 / client.method_22683().method_4495());
    }

    private int scaledHeight() {
        return (int) Math.ceil(client.method_22683().field_5197 / client.method_22683().method_4495());
    }

    /** {@code block X Y Z ID|air}: sets a block of the world (ID as registered, e.g. minecraft:stone). */
    private void block(int x, int y, int z, String id) {
        net.minecraft.class_2680 state = client.field_1687.emptyState;
        if (!id.equals("air")) {
            net.minecraft.class_2248 block = net.minecraft.class_7923.field_41175.entries.get(class_2960.method_60654(id));
            if (block == null) throw new IllegalArgumentException("no block " + id);
            state = block.method_9564();
        }
        client.field_1687.method_8652(new net.minecraft.class_2338(x, y, z), state, 3);
    }

    /** {@code texel ID X Y}: prints a pixel of a texture the mod registered, as "texel ID X,Y #AARRGGBB". */
    private void texel(String id, int x, int y) {
        if (!(client.method_1531().textures.get(class_2960.method_60654(id)) instanceof net.minecraft.class_1043 texture)) {
            throw new IllegalStateException("no image texture " + id);
        }
        System.out.printf("texel %s %d,%d #%08X%n", id, x, y, texture.method_4525().method_61940(x, y));
    }

    /** {@code payload ID HEXBYTES}: the server sends a custom payload; it is decoded with the registered codec and handed to its receiver. */
    private void payload(String id, String hex) {
        var type = new net.minecraft.class_8710.class_9154<>(class_2960.method_60654(id));
        @SuppressWarnings("unchecked")
        var codec = (net.minecraft.class_9139<net.minecraft.class_9129, net.minecraft.class_8710>)
                net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.playS2C().get(type);
        if (codec == null) throw new IllegalStateException("payload type not registered: " + id);
        net.minecraft.class_9129 buf = new net.minecraft.class_9129();
        buf.written.writeBytes(java.util.HexFormat.of().parseHex(hex));
        boolean received = net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(type, codec.decode(buf), () -> client);
        if (!received) System.out.println("payload " + id + " has no receiver");
    }

    /** {@code chatclick TEXT}: clicks the part of the newest chat line that reads TEXT (e.g. [Add]), as the chat screen handles it. */
    private void chatClick(String text) {
        List<class_2561> chat = client.field_1705.method_1743().messages;
        for (int i = chat.size() - 1; i >= 0; i--) {
            Optional<net.minecraft.class_2583> style = chat.get(i).method_27658(
                    (s, part) -> part.strip().equals(text) ? Optional.of(s) : Optional.empty(), net.minecraft.class_2583.field_24360);
            if (style.isPresent() && style.get().method_10970() != null) {
                net.minecraft.class_408 screen = client.field_1755 instanceof net.minecraft.class_408 open ? open : new net.minecraft.class_408("", false);
                int opened = client.opened.size();
                if (!screen.method_75825(style.get(), false)) System.out.println("click " + text + " not handled");
                for (String path : client.opened.subList(opened, client.opened.size())) System.out.println("open " + path);
                return;
            }
        }
        throw new IllegalStateException("no chat line has a click on " + text);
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
