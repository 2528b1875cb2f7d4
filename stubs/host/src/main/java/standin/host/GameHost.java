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
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5219;
import net.minecraft.class_525;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_7471;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1304;
import net.minecraft.class_4174;
import net.minecraft.class_636;
import net.minecraft.class_640;
import net.minecraft.class_6880;
import net.minecraft.class_9334;
import net.minecraft.class_3222;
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
    /** The mouse button held by {@code press}, or -1. */
    private int heldButton = -1;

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
        openWindow();
        // Each vanilla HUD layer draws a marker line, so a frame shows whether the mod let it draw.
        for (Map.Entry<class_2960, HudElement> layer : HudElementRegistry.layers()) {
            class_2960 id = layer.getKey();
            HudElementRegistry.replaceElement(id, vanilla -> (context, tickCounter) -> context.drawn.add("vanilla " + id + FeatureStage.layerNote(context)));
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
        // The game's first resource load: the block models (ModelStage).
        ModelStage.load();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        WorldStage.boot();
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
                case "scroll" -> WorldStage.scroll(Double.parseDouble(a[1]));
                case "look" -> WorldStage.look(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "render" -> WorldStage.render();
                case "models" -> ModelStage.print();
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
                case "wheel" -> FeatureStage.wheel(Double.parseDouble(a[1]), mouseX, mouseY);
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

    private void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            afterAction();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            WorldStage.afterTick();
            FeatureStage.tickBlockEntities();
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
                if (client.field_1755 instanceof net.minecraft.class_408) FeatureStage.renderChat(context);
            }
            class_437 screen = client.field_1755;
            if (screen != null) {
                if (screen instanceof class_442) renderTitle(screen, context, tickCounter.tickProgress);
                else screen.method_25394(context, mouseX, mouseY, tickCounter.tickProgress);
                if (screen instanceof net.minecraft.class_465<?> handled) FeatureStage.renderSlotTooltip(handled, context, mouseX, mouseY);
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
        // F1 in game hides or shows the HUD.
        if (down && name.equals("key.keyboard.f1") && client.field_1755 == null) client.field_1690.field_1842 = !client.field_1690.field_1842;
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
            // TitleScreenAccountsMixin's HEAD inject: the account switcher takes the title screen's clicks first.
            if (client.field_1755 instanceof class_442
                    && Boolean.TRUE.equals(callMod("dev.amethyst.client.account.AccountSwitcher", "handleClick", (double) x, (double) y, 0))) return;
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

    /** Another player joins: an entry in the tab list and a player in the world. */
    private void addPlayer(String name, String uuid) {
        if (client.method_1562() == null) throw new IllegalStateException("not connected");
        UUID id = uuid == null ? offlineUuid(name) : UUID.fromString(uuid.length() == 32
                ? uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5") : uuid);
        class_640 entry = new class_640();
        entry.profile = new GameProfile(id, name);
        client.method_1562().playerList.put(id, entry);
        class_745 player = new class_745();
        player.uuid = id;
        player.name = class_2561.method_43470(name);
        client.field_1687.players.add(player);
        client.field_1687.entities.add(player);
        System.out.println("player " + name + " " + id);
    }

    /**
     * Prints each player's names and cape as the game shows them, through the mod entries its mixins
     * call: {@code tab NAME} (TabNameMixin: Badges.withBadge), {@code nametag NAME cape ID|none}
     * (DisplayNameMixin: Badges.withBadge, then TotemPops.decorateName; for the local player also
     * OwnNameTextMixin: NameTags.decorateName; LocalCapeMixin: for the local player
     * SkinManager.getPreviewTexture, then CapeManager.currentFrame; then CapeCache.getCape).
     */
    private void players() {
        if (client.method_1562() != null) {
            for (class_640 entry : client.method_1562().method_2880()) {
                Object name = callMod("dev.amethyst.client.cape.Badges", "withBadge", entry.method_2966().id(), new class_355().method_1918(entry));
                System.out.println("tab " + ((class_2561) name).getString());
            }
        }
        List<class_742> shown = new ArrayList<>();
        if (client.field_1724 != null) shown.add(client.field_1724);
        if (client.field_1687 != null) client.field_1687.method_18456().stream().filter(p -> !shown.contains(p)).forEach(shown::add);
        for (class_742 player : shown) {
            boolean self = player == client.field_1724;
            Object tag = callMod("dev.amethyst.client.cape.Badges", "withBadge", player.method_5667(), player.method_5476());
            tag = callMod("dev.amethyst.client.combat.TotemPops", "decorateName", player.method_5667(), tag);
            if (self) tag = callMod("dev.amethyst.client.cape.NameTags", "decorateName", player, tag);
            Object cape = self ? callMod("dev.amethyst.client.cape.SkinManager", "getPreviewTexture") : null;
            if (cape == null && self) cape = callMod("dev.amethyst.client.cape.CapeManager", "currentFrame");
            if (cape == null) cape = callMod("dev.amethyst.client.cape.CapeCache", "getCape", player.method_5667());
            System.out.println("nametag " + ((class_2561) tag).getString() + " cape " + (cape == null ? "none" : cape));
        }
    }

    /**
     * The title screen with TitleScreenAccountsMixin's two render seams: the version line it draws
     * passes through AccountSwitcher.versionText (the @ModifyArg), and AccountSwitcher.render paints
     * over the finished screen (the TAIL inject).
     */
    private void renderTitle(class_437 screen, class_332 context, float delta) {
        boolean[] inRender = {true};
        class_332 title = new class_332(context.width, context.height) {
            @Override
            public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
                super.method_25303(textRenderer, inRender[0] && text != null && text.startsWith("Minecraft ")
                        ? (String) callMod("dev.amethyst.client.account.AccountSwitcher", "versionText") : text, x, y, color);
            }
        };
        screen.method_25394(title, mouseX, mouseY, delta);
        inRender[0] = false;
        try {
            Object draw = Class.forName("dev.amethyst.client.helper.DrawContextWrapper", true, Thread.currentThread().getContextClassLoader())
                    .getConstructor(class_332.class).newInstance(title);
            callMod("dev.amethyst.client.account.AccountSwitcher", "render", draw, mouseX, mouseY);
            draw.getClass().getMethod("flush").invoke(draw);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
        context.drawn.addAll(title.drawn);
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

    /**
     * {@code packtoggle N}: a press of the Amethyst toggle button N that PackOptionsMixin adds to the
     * resource-pack screen (its press calls ResourcePackScreens.toggleOption).
     */
    private void packToggle(int option) {
        if (!(client.field_1755 instanceof net.minecraft.class_5375)) throw new IllegalStateException("the resource-pack screen is not open");
        callMod("dev.amethyst.client.background.ResourcePackScreens", "toggleOption", option);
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
        class_640 entry = client.method_1562().playerList.computeIfAbsent(client.field_1724.method_5667(), uuid -> new class_640());
        entry.latency = latency;
    }

    /** {@code tooltip main|off}: the held stack's tooltip as the game builds it (its name, then the listeners' lines). */
    private void tooltip(String hand) {
        class_1799 stack = hand.equals("off") ? client.field_1724.offHandStack : client.field_1724.mainHandStack;
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(stack.method_7960() ? "Air" : stack.item.id));
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, null, lines);
        for (class_2561 line : lines) System.out.println("tooltip " + line.getString());
    }

    /** {@code press X Y [right]}: a mouse button goes down over the open screen and stays held. */
    private void press(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        heldButton = button;
        class_11909 click = new class_11909(x, y, new class_11910(button, 0));
        mouseButton(button, true, () -> {
            if (client.field_1755 != null) client.field_1755.method_25402(click, false);
        });
    }

    /** {@code drag X Y}: the cursor moves to X Y with the button held. */
    private void drag(int x, int y) {
        if (heldButton < 0) throw new IllegalStateException("no mouse button held");
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (client.field_1755 != null) client.field_1755.method_25403(new class_11909(x, y, new class_11910(heldButton, 0)), dx, dy);
    }

    /** {@code release}: the held mouse button goes up where the cursor is. */
    private void release() {
        if (heldButton < 0) throw new IllegalStateException("no mouse button held");
        class_11909 click = new class_11909(mouseX, mouseY, new class_11910(heldButton, 0));
        int button = heldButton;
        heldButton = -1;
        mouseButton(button, false, () -> {
            if (client.field_1755 != null) client.field_1755.method_25406(click);
        });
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
        chatSeen = Math.max(0, chatSeen - FeatureStage.receiveChat(chat));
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

    /**
     * With a display (DISPLAY set), the game's window is a real GLFW window of the window size, made
     * current on this thread as the game does; nothing is drawn into it. Headless there is none.
     */
    private void openWindow() {
        if (System.getenv("DISPLAY") == null || !org.lwjgl.glfw.GLFW.glfwInit()) return;
        var window = client.method_22683();
        long handle = org.lwjgl.glfw.GLFW.glfwCreateWindow(window.field_5182, window.field_5197, "Minecraft", 0, 0);
        if (handle == 0) return;
        org.lwjgl.glfw.GLFW.glfwMakeContextCurrent(handle);
        window.field_5187 = handle;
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

    /**
     * {@code chatclick TEXT}: clicks the part of the newest chat line that reads TEXT (e.g. [Add]); the click event
     * goes where ChatClickMixin offers it to the mod (ScreenshotHelper.handleClick).
     */
    private void chatClick(String text) {
        List<class_2561> chat = client.field_1705.method_1743().messages;
        for (int i = chat.size() - 1; i >= 0; i--) {
            Optional<net.minecraft.class_2583> style = chat.get(i).method_27658(
                    (s, part) -> part.strip().equals(text) ? Optional.of(s) : Optional.empty(), net.minecraft.class_2583.field_24360);
            if (style.isPresent() && style.get().method_10970() != null) {
                Object handled = callMod("dev.amethyst.client.feature.ScreenshotHelper", "handleClick", style.get().method_10970());
                if (!Boolean.TRUE.equals(handled) && !FeatureStage.stockClick(style.get().method_10970())) System.out.println("click " + text + " not handled by the mod");
                return;
            }
        }
        throw new IllegalStateException("no chat line has a click on " + text);
    }

    /** Calls a static method of the mod by name; the host does not compile against the mod. */
    static Object callMod(String className, String method, Object... args) {
        try {
            Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers())) {
                    return m.invoke(null, args);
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
