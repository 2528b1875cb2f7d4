package dev.amethyst.client.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.amethyst.client.GameSession;
import standin.online.OnlineService;

/**
 * The cosmetics, accounts, online and launcher jobs, played through the game started from the
 * launcher stand-in with the online stand-in as its service; each account signs in as a new one,
 * through the launcher's session service stand-in.
 */
class CosmeticsTest {
    /** The account GameSession starts the game with. */
    private static final UUID TESTER = UUID.nameUUIDFromBytes("Tester".getBytes());
    private static final UUID ALEX = UUID.nameUUIDFromBytes("Alex".getBytes());
    private static final String PRIMARY = "#FF7B44D6", PLAIN = "#FF42453D", TABS = "#FF30332D";
    private static final Pattern FILL = Pattern.compile("draw fill ([\\d.]+),([\\d.]+) ([\\d.]+),([\\d.]+) (#\\w+).*");

    @TempDir
    Path dir;
    private OnlineService online;
    private GameSession game;

    @BeforeEach
    void startService() throws IOException {
        online = OnlineService.start(0, dir.resolve("online"));
    }

    @AfterEach
    void stop() throws Exception {
        if (game != null) game.close();
        online.stop();
    }

    private static String compact(UUID id) {
        return id.toString().replace("-", "");
    }

    private GameSession start() {
        game = GameSession.start(dir.resolve("game"), "-Damethyst.online=" + online.url());
        return game;
    }

    /** Starts the game and waits until Tester has signed in to the service and sent a heartbeat. */
    private void startSignedIn() throws InterruptedException {
        start();
        await("Tester is online", () -> online.state().account(compact(TESTER)) != null
                && online.state().account(compact(TESTER)).lastSeen > 0);
    }

    /** Ticks the game until the condition holds (asynchronous replies arrive on their own threads). */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            game.run("tick");
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the commands (and a tick) until one printed line contains the text; returns that line. */
    private String awaitLine(String text, String... commands) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<String> lines = new ArrayList<>(game.run(commands));
            lines.addAll(game.run("tick"));
            for (String line : lines) if (line.contains(text)) return line;
            Thread.sleep(50);
        }
        throw new AssertionError("no line with " + text + " after " + List.of(commands) + ": "
                + game.run(commands).stream().filter(l -> !l.startsWith("draw ")).toList());
    }

    /** Clicks the middle of the first drawn sprite with this id. */
    private void clickSprite(String sprite) {
        for (String line : game.run("frame")) {
            Matcher m = Pattern.compile("draw sprite " + Pattern.quote(sprite) + " ([\\d.]+),([\\d.]+) (\\d+)x(\\d+).*").matcher(line);
            if (m.matches()) {
                click(Double.parseDouble(m.group(1)) + Integer.parseInt(m.group(3)) / 2.0,
                        Double.parseDouble(m.group(2)) + Integer.parseInt(m.group(4)) / 2.0);
                return;
            }
        }
        throw new AssertionError("no sprite " + sprite);
    }

    /**
     * The boxes of one frame (buttons, fields, switches, tabs) with this colour and height, in the
     * order they are drawn, as {x1, y1, x2, y2}. Buttons are accent ({@link #PRIMARY}) or plain
     * ({@link #PLAIN}); a tab bar is {@link #TABS}.
     */
    private List<double[]> boxes(String color, double height) {
        List<double[]> found = new ArrayList<>();
        for (String line : game.run("frame")) {
            Matcher m = FILL.matcher(line);
            if (m.matches() && m.group(5).equals(color) && Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)) == height) {
                found.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                        Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))});
            }
        }
        return found;
    }

    /** The boxes right of the menu's sidebar (its search field is the first plain 18 high box). */
    private List<double[]> panelBoxes(String color, double height) {
        double sidebar = boxes(PLAIN, 18).getFirst()[2];
        return boxes(color, height).stream().filter(b -> b[0] > sidebar).toList();
    }

    /** The first such box right of x. */
    private double[] boxRightOf(double x, String color, double height) {
        return boxes(color, height).stream().filter(b -> b[0] > x).findFirst()
                .orElseThrow(() -> new AssertionError("no " + color + " box " + height + " high right of " + x));
    }

    /** Clicks where the player sees the screen: a frame is drawn first, as the widgets hit-test the last one. */
    private void click(double x, double y) {
        game.run("frame", "click " + (int) x + " " + (int) y);
    }

    private void clickMiddle(double[] box) {
        click((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
    }

    /**
     * In a world: the menu key opens the HUD editor hub, its shirt button the Cosmetics tab (a tick
     * in the world first, as a press seen while a screen is open goes to that screen).
     */
    private void openCosmetics() {
        game.run("world demo", "tick", "key key.keyboard.right.shift down", "tick", "key key.keyboard.right.shift up");
        clickSprite("amethyst:icon/shirt");
    }

    /** Cosmetics: the right half of its tab bar, "Shared cape"; returns the left edge of the tab's column. */
    private double openSharedCapeTab() {
        double[] tabs = boxes(TABS, 16).getFirst();
        click(tabs[2] - 20, (tabs[1] + tabs[3]) / 2);
        return tabs[0];
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage solid(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** An animated GIF, 64x32, with one colour per frame, 50 ms each. */
    private static byte[] gif(Color... colors) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (Color color : colors) {
                BufferedImage frame = solid(64, 32, color);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "5");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    private static String hashOf(Path file) throws Exception {
        return standin.online.OnlineState.hashOf(Files.readAllBytes(file));
    }

    /**
     * In the Shared cape tab (column at x): pastes the file's path into the link field (its widest
     * box) and loads it (the preview goes on the local player while the tab shows it), then presses
     * Upload.
     */
    private void loadAndUpload(double x, Path file) throws InterruptedException {
        double[] field = panelBoxes(PLAIN, 20).stream().max(java.util.Comparator.comparingDouble(b -> b[2] - b[0])).orElseThrow();
        clickMiddle(field);
        game.run(Collections.nCopies(200, "key key.keyboard.backspace").toArray(String[]::new));
        game.run("type " + file);
        click(field[2] + 32, (field[1] + field[3]) / 2); // "Load", beside the field
        awaitLine("Tester cape amethyst:cape/preview", "frame", "players");
        clickMiddle(boxRightOf(x - 1, PRIMARY, 20)); // "Upload"
    }

    /** The local player's cape as LocalCapeMixin's source gives it ("none" without one), after a frame of the open screen. */
    private String ownCape() {
        for (String line : game.run("frame", "players")) {
            if (line.startsWith("nametag ") && line.contains("Tester")) return line.substring(line.indexOf(" cape ") + 6);
        }
        throw new AssertionError("the local player is not listed");
    }

    /** Waits for the Cosmetics preview to be drawn with slim arms. */
    private void awaitSlimPreview() throws InterruptedException {
        await("the preview has slim arms", () -> game.run("frame").stream()
                .anyMatch(l -> l.startsWith("draw player-model amethyst:preview/look ") && l.endsWith(" slim")));
    }

    /** On the title screen: the account header's Mods button opens the menu, its sidebar the Cosmetics tab. */
    private void openCosmeticsFromTitle() {
        for (String line : game.run("frame")) {
            if (line.startsWith("draw texture minecraft:textures/item/amethyst_shard.png ")) {
                String[] at = line.split(" ")[3].split(",");
                click(Double.parseDouble(at[0]) + 7, Double.parseDouble(at[1]) + 7);
            }
        }
        clickSprite("amethyst:icon/shirt");
    }

    @Test
    void skinFromTheLibraryAndArmsReachTheLauncherAndThePreview() throws Exception {
        Path skinFile = Files.write(dir.resolve("green.png"), png(solid(64, 64, Color.GREEN)));
        start();
        game.launcher.importSkin(skinFile, "classic");
        openCosmeticsFromTitle();
        var account = game.launcher.account(compact(TESTER));
        awaitLine("draw texture amethyst:preview/lib", "frame"); // the launcher's library is listed
        clickMiddle(panelBoxes(PLAIN, 18).getFirst()); // "Use" on the library skin
        await("the launcher wears the skin", () -> account.skinFile != null);
        assertEquals("classic", account.variant);
        String model = awaitLine("player-model amethyst:preview/look", "frame");
        assertTrue(!model.endsWith(" slim"), model);

        // "Slim", the right half of the arms switch (once the tab lists the library again after the change).
        await("the launcher has slim arms", () -> {
            List<double[]> switches = boxes(TABS, 16);
            if (switches.size() > 1) click(switches.get(1)[2] - 15, (switches.get(1)[1] + switches.get(1)[3]) / 2);
            return "slim".equals(account.variant);
        });
        awaitSlimPreview();
    }

    @Test
    void localCapeIsPreviewedUploadedCheckedWornAndCleared() throws Exception {
        Path capePng = Files.write(dir.resolve("red.png"), png(solid(64, 32, Color.RED)));
        Path capeGif = Files.write(dir.resolve("wave.gif"), gif(Color.RED, Color.GREEN, Color.BLUE));
        startSignedIn();
        openCosmetics();
        double x = openSharedCapeTab();

        String wornBefore = null;
        for (Path file : List.of(capePng, capeGif)) {
            loadAndUpload(x, file);
            String previous = wornBefore;
            await("the launcher wears the upload", () -> game.launcher.wornCapeFile() != null
                    && !game.launcher.wornCapeFile().equals(previous));
            wornBefore = game.launcher.wornCapeFile();
            String hash = hashOf(Path.of(wornBefore));
            await("the service holds this cape", () -> {
                var cape = online.state().account(compact(TESTER)).cape;
                return cape != null && cape.hash().equals(hash);
            });
            assertTrue(ownCape().startsWith("amethyst:cape/local"), ownCape());
        }
        assertEquals(3, online.state().account(compact(TESTER)).cape.frames());

        // "Remove" beside "Choose PNG or GIF…".
        double[] choose = boxRightOf(x - 1, PRIMARY, 20);
        click(choose[2] + 20, (choose[1] + choose[3]) / 2);
        // The launcher and the service are asked side by side, so each reply is awaited.
        await("the cape is off", () -> online.state().account(compact(TESTER)).cape == null);
        await("the launcher wears no cape", () -> game.launcher.wornCapeFile() == null);
        assertEquals("none", ownCape());
    }

    @Test
    void titleMenuListsTheLauncherAccountsAndSwitchesTheSession() throws Exception {
        startSignedIn(); // Tester's sign-in ends before the switch starts Alex's
        game.launcher.addAccount("Alex", ALEX, "token-2");
        List<String> title = game.run("frame");
        assertTrue(title.stream().anyMatch(l -> l.matches("draw text \"Amethyst [^ ]+ · 1\\.21\\.11 · \\d+ mods?\" .*")), title.toString());

        click(20, 18); // the account button: the dropdown lists the other launcher accounts
        String row = awaitLine("draw face 22,", "frame");
        String[] at = row.split(" ")[2].split(",");
        click(100, Double.parseDouble(at[1]) + 7);
        await("the session is Alex's", () -> game.run("get client.field_1726.username").contains("client.field_1726.username = Alex"));
        // (The switch's log line may come in among the lines of a later command.)
        assertTrue(game.run("get client.field_1726.uuid").contains("client.field_1726.uuid = " + ALEX));
        assertEquals("Alex", game.launcher.activeAccount().name);
        // The online client follows the session: Alex's heartbeat reaches the service.
        await("Alex is online", () -> online.state().account(compact(ALEX)) != null
                && online.state().account(compact(ALEX)).lastSeen > 0);
    }

    /** The presence reports the launcher printed, in order. */
    private static List<String> reports(List<String> printed) {
        String prefix = "[launcher stand-in] presence: ";
        return printed.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    @Test
    void theLauncherPrintsEachPresenceReport() throws Exception {
        game = GameSession.startLauncher(dir);
        List<String> printed = new ArrayList<>(game.startLines());
        List<String> commands = List.of("tick", "world demo", "leave", "join play.example", "leave");
        for (int i = 0; i < commands.size(); i++) {
            printed.addAll(game.run(commands.get(i)));
            for (int tries = 0; reports(printed).size() <= i && tries < 200; tries++) {
                Thread.sleep(50);
                printed.addAll(game.run("tick"));
            }
        }
        assertEquals(List.of("title", "world", "title", "server play.example", "title"), reports(printed));
    }

    /** Alex is an Amethyst player who is online now, wearing the cape, if any. */
    private void alexOnline(byte[] cape) throws IOException {
        online.state().issueToken(compact(ALEX), "Alex");
        online.state().heartbeat(compact(ALEX), "1.0.0");
        if (cape != null) online.state().wearCape(compact(ALEX), cape, 1, 100);
    }

    @Test
    void anotherPlayersCapeIsDownloadedCachedAndShown() throws Exception {
        byte[] cape = png(solid(64, 32, Color.BLUE));
        alexOnline(cape);
        String hash = standin.online.OnlineState.hashOf(cape);
        start();
        game.run("join play.example", "player Alex " + compact(ALEX));
        awaitLine("Alex cape amethyst:cape/" + hash + "/0", "players");
        assertTrue(java.util.Arrays.equals(cape, Files.readAllBytes(dir.resolve("game/config/amethyst/capes/" + hash + ".png"))));
    }

    @Test
    void onlinePlayersWearTheBadgeUntilTheSettingTurnsItOff() throws Exception {
        alexOnline(null);
        start();
        game.run("join play.example", "player Alex " + compact(ALEX), "player Steve");
        awaitLine("tab \ue000 Alex", "players");
        List<String> names = game.run("players");
        assertTrue(names.stream().anyMatch(l -> l.startsWith("nametag \ue000 Alex ")), names.toString());
        assertTrue(names.contains("tab Steve"), names.toString()); // not an Amethyst player

        // Settings: the badge toggle is the last of the online switches.
        game.run("key key.keyboard.right.shift down", "tick", "key key.keyboard.right.shift up");
        clickSprite("amethyst:icon/settings");
        List<double[]> switchesOn = boxes(PRIMARY, 12);
        clickMiddle(switchesOn.getLast());
        names = game.run("players");
        assertTrue(names.contains("tab Alex"), names.toString());
        assertTrue(names.stream().anyMatch(l -> l.startsWith("nametag Alex ")), names.toString());
    }

    @Test
    void friendsRequestsAreSentAcceptedAndDeclinedWithWhoIsOnlineAndShares() throws Exception {
        alexOnline(null);
        String tester = compact(TESTER), bob = compact(UUID.nameUUIDFromBytes("Bob".getBytes()));
        String carol = compact(UUID.nameUUIDFromBytes("Carol".getBytes())), dave = compact(UUID.nameUUIDFromBytes("Dave".getBytes()));
        var state = online.state();
        startSignedIn();
        state.issueToken(bob, "Bob");
        state.heartbeat(bob, "1.0.0");
        state.issueToken(carol, "Carol");
        state.issueToken(dave, "Dave"); // a friend already, offline
        state.requestFriend(dave, "Tester");
        state.requestFriend(tester, "Dave");
        state.requestFriend(bob, "Tester");
        state.requestFriend(carol, "Tester");
        state.addShare(tester, "modpack", "Skyblock", "Bob", "AbCd1234");
        openCosmetics();
        clickSprite("amethyst:icon/mod_friends");

        // The name field and "Add friend" come first, then Accept and Decline on each request, then
        // "Install in launcher" on the share.
        await("both requests listed", () -> panelBoxes(PRIMARY, 18).size() == 4);
        clickMiddle(panelBoxes(PRIMARY, 18).get(1)); // Accept Bob
        await("Bob is a friend", () -> state.account(tester).friends.contains(bob));
        await("one request left", () -> panelBoxes(PRIMARY, 18).size() == 3);
        clickMiddle(panelBoxes(PLAIN, 18).get(1)); // Decline Carol
        await("Carol's request is gone", () -> state.account(tester).incoming.isEmpty());

        double[] field = panelBoxes(PLAIN, 18).getFirst();
        clickMiddle(field);
        game.run("type Alex");
        click(field[2] + 30, (field[1] + field[3]) / 2); // "Add friend"
        await("Alex is asked", () -> state.account(compact(ALEX)).incoming.contains(tester));

        // Who is online: each friend's dot, in the order they became friends (Dave, then Bob).
        String dot = "draw fill " + (int) field[0] + ",\\d+ " + ((int) field[0] + 7) + ",\\d+ .*";
        List<String> dots = game.run("frame").stream().filter(l -> l.matches(dot)).toList();
        assertEquals(2, dots.size(), dots.toString());
        assertTrue(dots.get(1).contains("#FF46C784") && !dots.get(0).contains("#FF46C784"), dots.toString());

        clickMiddle(panelBoxes(PRIMARY, 18).getLast()); // "Install in launcher" on the shared modpack
        await("the launcher installs the share", () -> !game.launcher.installedShares.isEmpty());
        assertEquals("Skyblock", game.launcher.installedShares.get(0).get("title").getAsString());
    }

    @Test
    void aCapeTheServiceRefusesIsTakenOffWithItsReason() throws Exception {
        // The panel re-encodes the picture; a plain 64x32 ARGB PNG comes out byte for byte the same.
        byte[] cape = png(solid(64, 32, Color.ORANGE));
        online.state().refuseCape(standin.online.OnlineState.hashOf(cape), "This cape is not allowed.");
        Path file = Files.write(dir.resolve("orange.png"), cape);
        startSignedIn();
        openCosmetics();
        loadAndUpload(openSharedCapeTab(), file);
        awaitLine("chat This cape is not allowed.", "tick");
        await("the launcher takes it off", () -> game.launcher.wornCapeFile() == null);
        assertEquals("none", ownCape());
        assertNull(online.state().account(compact(TESTER)).cape);
    }

    @Test
    void aCapeInTheCacheFolderIsShownWithoutDownloadingIt() throws Exception {
        byte[] cape = png(solid(64, 32, Color.CYAN));
        alexOnline(cape);
        String hash = standin.online.OnlineState.hashOf(cape);
        Files.delete(dir.resolve("online/capes/" + hash + ".png")); // the service cannot hand it out
        Files.write(Files.createDirectories(dir.resolve("game/config/amethyst/capes")).resolve(hash + ".png"), cape);
        start();
        game.run("join play.example", "player Alex " + compact(ALEX));
        awaitLine("Alex cape amethyst:cape/" + hash + "/0", "players");
    }

    @Test
    void aSkinTheLauncherChangesReachesTheGameThroughItsPoll() throws Exception {
        Path skinFile = Files.write(dir.resolve("blue.png"), png(solid(64, 64, Color.BLUE)));
        start();
        openCosmeticsFromTitle();
        // The launcher's own skin window wears a new skin with slim arms.
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("cmd", "set_skin");
        request.addProperty("uuid", compact(TESTER));
        request.addProperty("path", skinFile.toString());
        request.addProperty("variant", "slim");
        game.launcher.handle(request);
        awaitSlimPreview();
    }

    @Test
    void startedAsStartShDoesTheGameKeepsItsFilesAndWearsTheChosenCape() throws Exception {
        Path capeFile = Files.write(dir.resolve("red.png"), png(solid(64, 32, Color.RED)));
        game = GameSession.startLauncher(dir, "--account", "Tester", "--online", online.url());
        openCosmetics();
        loadAndUpload(openSharedCapeTab(), capeFile);
        await("the cape is worn", () -> ownCape().startsWith("amethyst:cape/local"));
        assertTrue(Files.isDirectory(dir.resolve("run/game/config/amethyst")));
        assertFalse(Files.exists(dir.resolve("run/game/run")));
    }

    @Test
    void aNewAccountSignsInOnline() throws Exception {
        startSignedIn();
        assertEquals("Tester", online.state().account(compact(TESTER)).name);
        // The bearer is kept for the next start.
        assertTrue(Files.readString(dir.resolve("game/config/amethyst/online.json")).contains(TESTER.toString()));
    }

    @Test
    void aSharedResourcePackIsAddedFromModrinthAndAnUnknownOneShowsTheError() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write("{\"pack\":{\"pack_format\":75,\"description\":\"Sky\"}}".getBytes());
        }
        // The launcher's Modrinth stand-in serves the packs in its modrinth folder, one folder per version.
        Files.write(Files.createDirectories(dir.resolve("game-launcher/modrinth/SkYp4ck1")).resolve("Blue Sky.zip"), zip.toByteArray());
        startSignedIn();
        online.state().addShare(compact(TESTER), "pack", "Blue Sky", "Bob", "SkYp4ck1");
        online.state().addShare(compact(TESTER), "pack", "Gone", "Bob", "G0neG0ne");
        openCosmetics();
        clickSprite("amethyst:icon/mod_friends");
        // "Add friend", then "Add to this game" on each share.
        await("both shares listed", () -> panelBoxes(PRIMARY, 18).size() == 3);
        clickMiddle(panelBoxes(PRIMARY, 18).get(1));
        Path added = dir.resolve("game/resourcepacks/Blue Sky.zip");
        await("the pack is added", () -> added.toFile().length() == zip.size());
        assertArrayEquals(zip.toByteArray(), Files.readAllBytes(added));
        clickMiddle(panelBoxes(PRIMARY, 18).get(2));
        // The status line shows the error installPack met: the stand-in answers an unknown version with an empty 404.
        String error = " #FFC4C0B7 n=" + "Not a JSON Object: null".replace(" ", "").length();
        await("the error shows", () -> game.run("frame").stream().anyMatch(l -> l.startsWith("draw quads ") && l.endsWith(error)));
    }

    @Test
    void thePreviewIsDrawnFromTheDefaultSkin() throws Exception {
        start();
        openCosmeticsFromTitle();
        awaitLine("player-model amethyst:preview/look", "frame");
    }
}
