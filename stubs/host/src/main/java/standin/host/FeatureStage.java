package standin.host;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import net.minecraft.class_11908;
import net.minecraft.class_1263;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_2480;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2583;
import net.minecraft.class_2586;
import net.minecraft.class_2588;
import net.minecraft.class_2595;
import net.minecraft.class_2627;
import net.minecraft.class_310;
import net.minecraft.class_3288;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_5352;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/**
 * Stand-in: the chat, container and performance side of the game, each through the game's own methods:
 * the chat screen sending, screenshots, the inventory screen, the particle manager, the framerate
 * limiter, block entities and server packs.
 *
 * <p>Commands (see {@link GameHost}): {@code say [TEXT]}; {@code screenshot}; {@code screen chat} and
 * {@code screen inventory}; {@code drop [all]}; {@code slotclick SLOT [ACTION] [BUTTON]};
 * {@code fill SLOT ITEM[*N],...}; {@code particles TYPE N};
 * {@code blockentity chest|shulker_box|banner X Y Z [LID]}; {@code framerate}; {@code serverpack ID}.
 */
final class FeatureStage {
    private FeatureStage() {
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    /**
     * {@code say [TEXT]}: the player sends TEXT, or (Enter in the chat screen) the chat box's text, which
     * closes the screen. Prints what the connection sent.
     */
    static void say(String text) {
        class_310 client = client();
        class_634 connection = client.method_1562();
        if (connection == null) throw new IllegalStateException("not connected");
        if (text.isEmpty()) {
            if (!(client.field_1755 instanceof class_408)) throw new IllegalStateException("the chat screen is not open");
            client.field_1774.method_1466(client.method_22683().field_5187, 1, new class_11908(257, 0, 0));
            client.field_1774.method_1466(client.method_22683().field_5187, 0, new class_11908(257, 0, 0));
        } else {
            connection.method_45729(text);
        }
        System.out.println("sent chat " + connection.sentMessages.get(connection.sentMessages.size() - 1));
    }

    /**
     * {@code screenshot}: F2. The frame is saved as screenshots/DATE_TIME.png (named as ScreenshotRecorder
     * names it) and the game adds its "screenshot.success" message, the file name linked to open it, to the chat.
     */
    static void screenshot(Path gameDir) {
        Path dir = gameDir.resolve("screenshots");
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        Path file = dir.resolve(stamp + ".png");
        for (int i = 1; Files.exists(file); i++) file = dir.resolve(stamp + "_" + i + ".png");
        try {
            Files.createDirectories(dir);
            var window = client().method_22683();
            ImageIO.write(new BufferedImage(window.field_5182, window.field_5197, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        class_5250 name = class_2561.method_43470(file.getFileName().toString())
                .method_27696(class_2583.field_24360.method_30938(true).method_10958(new class_2558.class_10607(file.toFile())));
        class_5250 message = class_2561.method_43469("screenshot.success", name);
        class_2588 key = new class_2588();
        key.key = "screenshot.success";
        message.content = key;
        client().field_1705.method_1743().method_1812(message);
    }

    // ---- containers ----

    /**
     * {@code screen inventory}: the inventory screen (E) on the player's own menu, which holds the
     * 46 slots of PlayerScreenHandler at their vanilla positions (crafting, armour, main, hotbar, off hand).
     */
    static void openInventory() {
        class_746 player = client().field_1724;
        if (player == null) throw new IllegalStateException("no world");
        class_1703 menu = player.field_7498;
        if (menu.field_7761.isEmpty()) {
            class_1661 inventory = player.method_31548();
            class_1263 crafting = new class_1263() {
            };
            addSlot(menu, crafting, 0, 154, 28);
            for (int i = 0; i < 4; i++) addSlot(menu, crafting, i + 1, 98 + i % 2 * 18, 18 + i / 2 * 18);
            for (int i = 0; i < 4; i++) addSlot(menu, inventory, 39 - i, 8, 8 + i * 18);
            for (int i = 0; i < 27; i++) addSlot(menu, inventory, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18);
            for (int i = 0; i < 9; i++) addSlot(menu, inventory, i, 8 + i * 18, 142);
            addSlot(menu, inventory, 40, 77, 62);
        }
        player.field_7512 = menu;
        syncSlots();
        client().method_1507(new class_490(player));
    }

    private static void addSlot(class_1703 menu, class_1263 inventory, int index, int x, int y) {
        class_1735 slot = new class_1735();
        slot.field_7871 = inventory;
        slot.index = index;
        slot.field_7873 = x;
        slot.field_7872 = y;
        menu.field_7761.add(slot);
    }

    /** Each slot of the player's menu shows its inventory stack. */
    static void syncSlots() {
        class_746 player = client().field_1724;
        if (player == null) return;
        for (class_1735 slot : player.field_7498.field_7761) {
            if (slot.field_7871 == player.method_31548()) slot.stack = player.method_31548().method_5438(slot.index);
        }
    }

    /**
     * {@code fill SLOT ITEM[*N],...}: the stack in inventory slot SLOT gets those contents (its
     * container component); a shulker_box item is the block item of a shulker box.
     */
    static void fill(int index, String contents) {
        class_1799 box = client().field_1724.method_31548().method_5438(index);
        if (box.method_7960()) throw new IllegalStateException("slot " + index + " is empty");
        if (box.item.id.endsWith("shulker_box")) class_2248.BLOCK_ITEMS.computeIfAbsent(box.item, item -> new class_2480());
        class_9288 container = new class_9288();
        for (String part : contents.split(",")) {
            String[] item = part.split("\\*");
            container.stacks.add(new class_1799(WorldStage.item(item[0]), item.length > 1 ? Integer.parseInt(item[1]) : 1));
        }
        box.components.put(class_9334.field_49622, container);
    }

    /** {@code drop [all]}: the drop key throws the held stack (or reports that nothing was dropped). */
    static void drop(boolean all) {
        class_746 player = client().field_1724;
        if (!player.method_7290(all)) {
            System.out.println("drop refused");
            return;
        }
        System.out.println("dropped " + name(player.method_6047()));
    }

    /**
     * {@code slotclick SLOT [ACTION] [BUTTON]}: a click on menu slot SLOT of the open container screen goes to the
     * interaction manager; ACTION is PICKUP (default), QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT or PICKUP_ALL.
     */
    static void slotClick(int slot, String action, int button) {
        class_310 client = client();
        if (!(client.field_1755 instanceof class_465<?>)) throw new IllegalStateException("no container screen open");
        class_1713 type = null;
        for (class_1713 t : class_1713.values()) if (t.toString().equals(action)) type = t;
        if (type == null) throw new IllegalArgumentException("no slot action " + action);
        int sent = client.field_1761.slotClicks.size();
        client.field_1761.method_2906(0, slot, button, type, client.field_1724);
        System.out.println(client.field_1761.slotClicks.size() == sent ? "click cancelled" : "click slot " + slot + " " + action);
    }

    private static String name(class_1799 stack) {
        return stack.method_7960() ? "air" : stack.item.id;
    }

    // ---- HUD layers ----

    /**
     * How a vanilla HUD layer is drawn, after its marker: " at X,Y scale S" when the pose moves or
     * scales it (where its origin lands), and " alpha A" when a fill of opaque white comes out with
     * another alpha.
     */
    static String layerNote(class_332 context) {
        StringBuilder note = new StringBuilder();
        var pose = context.field_44657;
        if (pose.m20() != 0 || pose.m21() != 0 || Math.abs(pose.m00() - 1) > 1e-4f) {
            note.append(" at ").append(context.at(0, 0)).append(" scale ").append(class_332.num(pose.m00()));
        }
        class_332 probe = new class_332(1, 1);
        probe.method_25294(0, 0, 0, 0, 0xFFFFFFFF);
        int alpha = probe.lastFillColor >>> 24;
        if (alpha != 255) note.append(" alpha ").append(alpha);
        return note.toString();
    }

    // ---- performance ----

    /** {@code particles TYPE N}: the world adds N particles of TYPE (a ParticleTypes field name). Prints "particles TYPE added K of N". */
    static void particles(String typeName, int count) {
        class_2396<?> type;
        try {
            type = (class_2396<?>) class_2398.class.getField(typeName).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no particle type " + typeName);
        }
        class_2394 effect = type instanceof class_2394 simple ? simple : () -> type;
        class_746 player = client().field_1724;
        int added = 0;
        for (int i = 0; i < count; i++) {
            if (client().field_1713.method_3056(effect, player.x, player.y + 1, player.z, 0, 0, 0) != null) added++;
        }
        System.out.println("particles " + typeName + " added " + added + " of " + count);
    }

    /**
     * {@code blockentity chest|shulker_box|banner X Y Z [LID]}: a block entity appears in the world (or the
     * one there changes); LID is a chest's or shulker box's lid openness, 0 (closed) to 1.
     */
    static void blockEntity(String kind, int x, int y, int z, float lid) {
        class_2338 pos = new class_2338(x, y, z);
        class_2586 entity = client().field_1687.blockEntities.get(pos.method_10063());
        boolean same = entity != null && kind.equals(kind(entity));
        if (!same) {
            entity = switch (kind) {
                case "chest" -> new class_2595();
                case "shulker_box" -> new class_2627();
                case "banner" -> new class_2573();
                default -> throw new IllegalArgumentException("blockentity chest, shulker_box or banner: " + kind);
            };
            entity.pos = pos;
            client().field_1687.blockEntities.put(pos.method_10063(), entity);
        }
        if (entity instanceof class_2595 chest) chest.lidProgress = lid;
        if (entity instanceof class_2627 box) box.lidProgress = lid;
    }

    static String kind(class_2586 entity) {
        return entity instanceof class_2595 ? "chest" : entity instanceof class_2627 ? "shulker_box" : entity instanceof class_2573 ? "banner" : "block";
    }

    /** {@code serverpack ID}: the server's resource pack is downloaded and enabled, as a pack of source SERVER. */
    static void serverPack(String id) {
        class_3288 pack = new class_3288();
        pack.id = id;
        pack.source = class_5352.field_25350;
        client().method_1520().profiles.put(id, pack);
        client().method_1520().enabledIds.add(id);
    }

    /** {@code framerate}: the limit the framerate limiter gives, and how many frames the game's own limiter has held back. */
    static void framerate() {
        System.out.println("framerate limit " + client().inactivityFpsLimiter.method_61937());
        System.out.println("frames held " + com.mojang.blaze3d.systems.RenderSystem.framesLimited);
    }
}
