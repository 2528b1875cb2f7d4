package standin.host;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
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
import net.minecraft.class_243;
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
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_5352;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7532;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/**
 * Stand-in: the chat, container and performance side of the game: what ChatHud, ChatScreen, the
 * inventory screen, the particle manager, the framerate limiter and the block-entity renderer do
 * where the mod hooks them. Where a mod mixin hooks one of these, the same mod entry is called here
 * reflectively, and only while the mixins apply (AmethystMixinPlugin.shouldApplyMixin: the launcher
 * started the game).
 *
 * <p>Commands (see {@link GameHost}): {@code say [TEXT]}; {@code screenshot}; {@code screen chat} and
 * {@code screen inventory}; {@code drop [all]}; {@code slotclick SLOT [ACTION] [BUTTON]};
 * {@code fill SLOT ITEM[*N],...}; {@code wheel AMOUNT}; {@code particles TYPE N};
 * {@code blockentity chest|shulker_box|banner X Y Z [LID]}; {@code framerate}; {@code serverpack ID}.
 */
final class FeatureStage {
    private static final String MOD = "dev.amethyst.client.";

    /** Messages of the chat already passed through the mod (ChatHud.addMessage). */
    private static int chatReceived;
    /** The chat's visible lines, one per message; kept with the messages, so ChatHeads' weak links to them hold. */
    private static final List<class_5481> chatLines = new ArrayList<>();

    private FeatureStage() {
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    /** Whether the mod's mixins apply: AmethystMixinPlugin.shouldApplyMixin is fromLauncher(). */
    static boolean mixins() {
        return Boolean.TRUE.equals(GameHost.callMod(MOD + "AmethystMixinPlugin", "fromLauncher"));
    }

    // ---- chat ----

    /**
     * ChatHud.addMessage, for each message added since the last call, as the mixins change it:
     * ChatReceiveMixin passes it through ChatModule.decorate (null: not shown), ChatHeadLinesMixin
     * links its wrapped line to a player (ChatHeads.attach), and ChatHistoryMixin replaces the
     * history's 100 messages with ChatModule.getHistoryLength(100). Returns how many of the oldest
     * messages the cap removed.
     */
    static int receiveChat(List<class_2561> chat) {
        boolean mixins = mixins();
        while (chatReceived < chat.size()) {
            class_2561 shown = mixins ? (class_2561) GameHost.callMod(MOD + "feature.ChatModule", "decorate", chat.get(chatReceived)) : chat.get(chatReceived);
            if (shown == null) {
                chat.remove(chatReceived);
                continue;
            }
            chat.set(chatReceived++, shown);
            List<class_5481> lines = new ArrayList<>(List.of(class_5481.method_30747(shown.getString(), class_2583.field_24360)));
            if (mixins) GameHost.callMod(MOD + "chathead.ChatHeads", "attach", shown, lines);
            chatLines.add(lines.get(0));
        }
        int cap = mixins ? (Integer) GameHost.callMod(MOD + "feature.ChatModule", "getHistoryLength", 100) : 100;
        int removed = 0;
        while (chat.size() > cap) {
            chat.remove(0);
            chatLines.remove(0);
            chatReceived--;
            removed++;
        }
        return removed;
    }

    /**
     * ChatHud.render while the chat screen is open: the newest 20 lines upwards from 40 px above the
     * bottom, each after the face ChatHeadFaceMixin draws for a line ChatHeads.entryFor links to a player.
     */
    static void renderChat(class_332 context) {
        boolean mixins = mixins();
        for (int i = 0; i < Math.min(20, chatLines.size()); i++) {
            class_5481 line = chatLines.get(chatLines.size() - 1 - i);
            int y = context.height - 40 - i * 9;
            if (mixins && GameHost.callMod(MOD + "chathead.ChatHeads", "entryFor", line) instanceof class_640 entry) {
                class_7532.method_44443(context, entry.method_52810(), 4, y, 8, 0xFFFFFFFF);
            }
            context.method_35720(client().field_1772, line, 4, y, 0xFFFFFFFF);
        }
    }

    /**
     * {@code say [TEXT]}: the player sends TEXT, or (Enter in the chat screen) the chat box's text,
     * which closes the screen; ChatSendMixin passes it through EmojiModule.replaceCodes first.
     */
    static void say(String text) {
        class_310 client = client();
        if (client.method_1562() == null) throw new IllegalStateException("not connected");
        if (text.isEmpty()) {
            if (!(client.field_1755 instanceof class_408 chat)) throw new IllegalStateException("the chat screen is not open");
            text = ((class_342) read(chat, "field_2382")).method_1882();
            client.method_1507(null);
        }
        if (mixins()) text = (String) GameHost.callMod(MOD + "feature.EmojiModule", "replaceCodes", text);
        client.method_1562().method_45729(text);
        System.out.println("sent chat " + text);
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

    /** ChatScreen's stock handling of a click the mod left: open a file or link (printed "open ..."), copy text. */
    static boolean stockClick(class_2558 click) {
        if (click instanceof class_2558.class_10607 file) {
            System.out.println("open " + file.path);
        } else if (click instanceof class_2558.class_10608 url) {
            System.out.println("open " + url.uri);
        } else if (click instanceof class_2558.class_10606 copy) {
            client().field_1774.method_1455(copy.value);
        } else {
            return false;
        }
        return true;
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

    /** {@code drop [all]}: the drop key throws the held stack; ItemLockDropMixin may refuse it (ItemLockModule.isHeldSlotLocked). */
    static void drop(boolean all) {
        class_746 player = client().field_1724;
        if (mixins() && Boolean.TRUE.equals(GameHost.callMod(MOD + "feature.ItemLockModule", "isHeldSlotLocked", player))) {
            System.out.println("drop refused");
            return;
        }
        player.method_7290(all);
        System.out.println("dropped " + name(player.method_6047()));
    }

    /**
     * {@code slotclick SLOT [ACTION] [BUTTON]}: a click on menu slot SLOT of the open container screen
     * reaches clickSlot, where ItemLockClickMixin may cancel it (ItemLockModule.shouldCancelClick with the
     * action's toString); ACTION is PICKUP (default), QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT or PICKUP_ALL.
     */
    static void slotClick(int slot, String action, int button) {
        class_310 client = client();
        if (!(client.field_1755 instanceof class_465<?>)) throw new IllegalStateException("no container screen open");
        class_1713 type = null;
        for (class_1713 t : class_1713.values()) if (t.toString().equals(action)) type = t;
        if (type == null) throw new IllegalArgumentException("no slot action " + action);
        if (mixins() && Boolean.TRUE.equals(GameHost.callMod(MOD + "feature.ItemLockModule", "shouldCancelClick", slot, button, type.toString(), client.field_1724))) {
            System.out.println("click cancelled");
            return;
        }
        client.field_1761.method_2906(0, slot, button, type, client.field_1724);
        System.out.println("click slot " + slot + " " + action);
    }

    /**
     * {@code wheel AMOUNT}: the mouse wheel over the open screen; a container screen first offers it to
     * ScrollableTooltips.scroll (ContainerScrollMixin) while the cursor is on a filled slot.
     */
    static void wheel(double amount, int mouseX, int mouseY) {
        class_437 screen = client().field_1755;
        if (screen == null) throw new IllegalStateException("no screen open");
        if (mixins() && screen instanceof class_465<?> && read(screen, "field_2787") instanceof class_1735 slot && slot.method_7681()
                && Boolean.TRUE.equals(GameHost.callMod(MOD + "feature.ScrollableTooltips", "scroll", slot, amount))) return;
        screen.method_25401(mouseX, mouseY, 0, amount);
    }

    /**
     * The tooltip HandledScreen draws for the filled slot under the cursor (none while a stack is
     * carried), 12 px right of and 12 px above the cursor, in its own pose; TooltipScrollMixin moves
     * it down by ScrollableTooltips.getScrollOffset(slot) in that pose. Printed as "tooltip ITEM X,Y".
     */
    static void renderSlotTooltip(class_465<?> screen, class_332 context, int mouseX, int mouseY) {
        if (!(read(screen, "field_2787") instanceof class_1735 slot) || !slot.method_7681()
                || !screen.method_17577().method_34255().method_7960()) return;
        context.field_44657.pushMatrix();
        if (mixins() && Boolean.TRUE.equals(GameHost.callMod(MOD + "feature.ScrollableTooltips", "isActive2"))) {
            int offset = (Integer) GameHost.callMod(MOD + "feature.ScrollableTooltips", "getScrollOffset", slot);
            if (offset != 0) context.field_44657.translate(0, offset);
        }
        context.drawn.add("tooltip " + name(slot.method_7677()) + " " + context.at(mouseX + 12, mouseY - 12));
        context.field_44657.popMatrix();
    }

    private static String name(class_1799 stack) {
        return stack.method_7960() ? "air" : stack.item.id;
    }

    // ---- HUD layers ----

    /**
     * How a vanilla HUD layer is drawn, after its marker: " at X,Y scale S" when the pose moves or
     * scales it (where its origin lands), and " alpha A" when HudFadeMixin fades its colours
     * (Opacity.applyAlpha of opaque white).
     */
    static String layerNote(class_332 context) {
        StringBuilder note = new StringBuilder();
        var pose = context.field_44657;
        if (pose.m20() != 0 || pose.m21() != 0 || Math.abs(pose.m00() - 1) > 1e-4f) {
            note.append(" at ").append(context.at(0, 0)).append(" scale ").append(class_332.num(pose.m00()));
        }
        if (mixins()) {
            int alpha = (Integer) GameHost.callMod(MOD + "hud.Opacity", "applyAlpha", 0xFFFFFFFF) >>> 24;
            if (alpha != 255) note.append(" alpha ").append(alpha);
        }
        return note.toString();
    }

    // ---- performance ----

    /**
     * {@code particles TYPE N}: the world adds N particles of TYPE (a ParticleTypes field name);
     * ParticleCapMixin skips those ParticleLimiter.shouldSkip names. Prints "particles TYPE added K of N".
     */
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
            if (mixins() && Boolean.TRUE.equals(GameHost.callMod(MOD + "perf.ParticleLimiter", "shouldSkip", effect))) continue;
            client().field_1713.method_3056(effect, player.x, player.y + 1, player.z, 0, 0, 0);
            added++;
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

    private static String kind(class_2586 entity) {
        return entity instanceof class_2595 ? "chest" : entity instanceof class_2627 ? "shulker_box" : entity instanceof class_2573 ? "banner" : "block";
    }

    /**
     * After each client tick, the chests' and shulker boxes' client ticks, with ChestLidMixin and
     * ShulkerLidMixin at their TAIL: BlockEntityFilter.setOccluded with the lid's openness.
     */
    static void tickBlockEntities() {
        if (client().field_1687 == null || !mixins()) return;
        for (class_2586 entity : client().field_1687.blockEntities.values()) {
            if (entity instanceof class_2595 chest) {
                GameHost.callMod(MOD + "perf.BlockEntityFilter", "setOccluded", chest, chest.method_11274(1.0F));
            } else if (entity instanceof class_2627 box) {
                GameHost.callMod(MOD + "perf.BlockEntityFilter", "setOccluded", box, box.method_11312(1.0F));
            }
        }
    }

    /** The camera sits at the player's eyes for the frame (Camera.update). */
    static class_243 placeCamera() {
        class_746 player = client().field_1724;
        class_243 eyes = new class_243(player.x, player.y + player.eyeHeight, player.z);
        client().field_1773.method_19418().pos = eyes;
        return eyes;
    }

    /**
     * EntityRenderDispatcher.shouldRender for an entity, with EntityCullMixin at its HEAD: the camera
     * position goes to EntityCulling.updateCamera, and PerformanceModule.shouldCullEntity may skip it.
     */
    static boolean culled(class_1297 entity, class_243 camera) {
        if (!mixins()) return false;
        GameHost.callMod(MOD + "perf.EntityCulling", "updateCamera", camera.field_1352, camera.field_1351, camera.field_1350);
        return Boolean.TRUE.equals(GameHost.callMod(MOD + "feature.PerformanceModule", "shouldCullEntity", entity));
    }

    /** The held items on a living entity's model; ArmorHideMixin clears them where PerformanceModule.shouldHideFarMobGear says. */
    static String heldItems(class_1309 living) {
        if (mixins() && Boolean.TRUE.equals(GameHost.callMod(MOD + "feature.PerformanceModule", "shouldHideFarMobGear", living))) return "";
        StringBuilder held = new StringBuilder();
        if (!living.method_6047().method_7960()) held.append(" holding ").append(name(living.method_6047()));
        if (!living.method_6079().method_7960()) held.append(" offhand ").append(name(living.method_6079()));
        return held.toString();
    }

    /**
     * The block-entity renderers, one line per block entity drawn ("render block-entity KIND X,Y,Z");
     * BlockEntityCullMixin skips those EntityCulling.isOccluded or BlockEntityFilter.shouldRender (baked
     * into the chunk mesh instead) names, and banners while FpsBench.skipSpec is "banners".
     */
    static void renderBlockEntities() {
        boolean mixins = mixins();
        for (class_2586 entity : client().field_1687.blockEntities.values()) {
            if (mixins && (Boolean.TRUE.equals(GameHost.callMod(MOD + "perf.EntityCulling", "isOccluded", entity))
                    || Boolean.TRUE.equals(GameHost.callMod(MOD + "perf.BlockEntityFilter", "shouldRender", entity))
                    || entity instanceof class_2573 && "banners".equals(staticField(MOD + "bench.FpsBench", "skipSpec")))) continue;
            System.out.println("render block-entity " + kind(entity) + " " + entity.pos.x + "," + entity.pos.y + "," + entity.pos.z);
        }
    }

    /** {@code serverpack ID}: the server's resource pack is downloaded and enabled, as a pack of source SERVER. */
    static void serverPack(String id) {
        class_3288 pack = new class_3288();
        pack.id = id;
        pack.source = class_5352.field_25350;
        client().method_1520().profiles.put(id, pack);
        client().method_1520().enabledIds.add(id);
    }

    /** {@code framerate}: the framerate limit InactivityFpsLimiter gives, after BatteryFramerateMixin's BatteryState.clampTo. */
    static void framerate() {
        int limit = client().field_1690.method_42524().method_41753();
        if (mixins()) limit = (Integer) GameHost.callMod(MOD + "perf.BatteryState", "clampTo", limit);
        System.out.println("framerate limit " + limit);
    }

    // ---- reflection ----

    static Object read(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + owner.getClass().getSimpleName());
    }

    private static Object staticField(String className, String name) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
