package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_1011;
import net.minecraft.class_10444;
import net.minecraft.class_1044;
import net.minecraft.class_1049;
import net.minecraft.class_11659;
import net.minecraft.class_12155;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_1642;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2663;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_332;
import net.minecraft.class_3489;
import net.minecraft.class_4184;
import net.minecraft.class_425;
import net.minecraft.class_4587;
import net.minecraft.class_4603;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_7764;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_9779;

/**
 * Stand-in: the world side of the game that the HUD frame leaves out: entities, attacks and entity
 * events, the inventory, the mouse turning the view, and one world render pass, each through the
 * game's own methods.
 *
 * <p>Commands (see {@link GameHost}): {@code spawn zombie|tnt ID X Y Z}; {@code entity REF pos X Y Z}
 * or {@code entity REF FIELD VALUE} (REF: an entity id, a player's name or {@code self}; a stack
 * field takes an item); {@code attack REF}; {@code status REF BYTE}; {@code give SLOT ITEM [COUNT]};
 * {@code cooldown ITEM PROGRESS}; {@code look DX DY}; {@code render}. ITEM is an id
 * (minecraft:ender_pearl) or the field name of a vanilla item in class_1802 (field_8288).
 *
 * <p>Output: {@code render ...} lines (see {@link #render}); after a tick that asked for a resource
 * reload, {@code reload resources} and {@code sprite PATH clear N} (transparent texels of 256).
 */
final class WorldStage {
    private static int reloadsSeen;
    private static final Map<String, class_1792> ITEMS = new HashMap<>();
    private static final Map<String, class_1299<?>> TYPES = new HashMap<>();

    private WorldStage() {
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    static void boot() {
        reloadsSeen = client().reloadCount;
    }

    /**
     * After each client tick: an asked-for resource reload runs (the block models, then the block atlas's sprites)
     * under the splash overlay, which the next frames show until it removes itself.
     */
    static void afterTick() {
        if (client().reloadCount != reloadsSeen) {
            reloadsSeen = client().reloadCount;
            System.out.println("reload resources");
            class_425 splash = new class_425();
            splash.field_18219 = true;
            client().method_18502(splash);
            ModelStage.load();
            for (String path : new String[] {"block/glass", "block/white_stained_glass"}) {
                class_1011 image = new class_1011(16, 16, false);
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.method_61941(x, y, 0xFFC8DCE6);
                new class_7764(class_2960.method_60656(path), image);
                int clear = 0;
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) if (image.method_61940(x, y) >>> 24 == 0) clear++;
                System.out.println("sprite " + path + " clear " + clear);
            }
            splash.reloadComplete = true;
        }
    }

    // ---- entities ----

    static void spawn(String kind, int id, double x, double y, double z) {
        class_1297 entity = switch (kind) {
            case "zombie" -> new class_1642();
            case "tnt" -> new class_1541();
            default -> throw new IllegalArgumentException("spawn zombie or tnt: " + kind);
        };
        entity.id = id;
        entity.type = type(kind);
        entity.name = class_2561.method_43470(Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
        if (entity instanceof class_1642) entity.eyeHeight = 1.74F;
        place(entity, x, y, z);
        client().field_1687.entities.add(entity);
    }

    static class_1299<?> type(String kind) {
        return TYPES.computeIfAbsent(kind, k -> {
            class_1299<?> type = new class_1299<>();
            type.id = k;
            class_7923.field_41177.entries.put(class_2960.method_60656(k), type);
            return type;
        });
    }

    /** Moves an entity; its box follows (a player or zombie 0.6 wide, TNT 0.98). */
    private static void place(class_1297 entity, double x, double y, double z) {
        entity.method_5814(x, y, z);
        double half = entity instanceof class_1541 ? 0.49 : 0.3;
        double height = entity instanceof class_1541 ? 0.98 : entity instanceof class_1642 ? 1.95 : 1.8;
        entity.boundingBox = new class_238(x - half, y, z - half, x + half, y + height, z + half);
    }

    private static class_1297 entity(String ref) {
        class_310 client = client();
        if (ref.equals("self")) return client.field_1724;
        for (class_1297 entity : client.field_1687.entities) {
            if (ref.matches("-?\\d+") ? entity.id == Integer.parseInt(ref) : entity.method_5477().getString().equals(ref)) return entity;
        }
        throw new IllegalArgumentException("no entity " + ref);
    }

    static void entity(String[] a) {
        class_1297 entity = entity(a[1]);
        if (a[2].equals("pos")) {
            place(entity, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
            return;
        }
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(a[2]);
                Class<?> t = field.getType();
                Object value = t == class_1799.class ? stack(a[3], 1) : t == boolean.class ? Boolean.parseBoolean(a[3])
                        : t == int.class ? Integer.parseInt(a[3]) : t == float.class ? Float.parseFloat(a[3])
                        : t == double.class ? Double.parseDouble(a[3]) : a[3];
                field.setAccessible(true);
                field.set(entity, value);
                return;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + a[2]);
    }

    /** The player attacks through the interaction manager; the server's hurt answer starts the target's hurt time. */
    static void attack(String ref) {
        class_310 client = client();
        class_1297 target = entity(ref);
        client.field_1692 = target;
        client.field_1761.method_2918(client.field_1724, target);
        if (target instanceof class_1309 living) living.field_6235 = 10;
    }

    /** An entity status packet from the server, handled by the connection. */
    static void status(String ref, byte status) {
        class_2663 packet = new class_2663();
        packet.entityId = entity(ref).id;
        packet.status = status;
        client().method_1562().method_11148(packet);
    }

    // ---- inventory ----

    static class_1792 item(String name) {
        return ITEMS.computeIfAbsent(name.startsWith("field_") || name.contains(":") ? name : "minecraft:" + name, n -> {
            if (n.startsWith("field_")) {
                try {
                    return (class_1792) class_1802.class.getField(n).get(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("no vanilla item " + n);
                }
            }
            class_1792 item = class_1792.named(n);
            // The item tags the game would load: spears and axes.
            if (item.id.endsWith("_spear")) class_3489.field_63257.values.add(item);
            if (item.id.endsWith("_axe")) class_3489.field_42612.values.add(item);
            return item;
        });
    }

    private static class_1799 stack(String name, int count) {
        return name.equals("none") ? class_1799.field_8037 : new class_1799(item(name), count);
    }

    /** {@code give SLOT ITEM [COUNT]}: inventory slot 0-8 hotbar, 9-35 main, 36-39 feet to head, 40 off hand. */
    static void give(int slot, String name, int count) {
        class_746 player = client().field_1724;
        class_1799 stack = stack(name, count);
        player.method_31548().stacks[slot] = stack;
        if (slot == player.method_31548().selectedSlot) player.mainHandStack = stack;
        if (slot == 40) player.offHandStack = stack;
        if (slot >= 36 && slot <= 39) {
            player.method_5673(new class_1304[] {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169}[slot - 36], stack);
        }
    }

    /** {@code cooldown ITEM PROGRESS}: the server puts an item on cooldown (progress left, 1 = just started). */
    static void cooldown(String name, float progress) {
        client().field_1724.method_7357().progress.put(item(name), progress);
    }

    // ---- the mouse ----

    /** The mouse moved by DX, DY (already scaled by the sensitivity option): the mouse handler turns the player. */
    static void look(double dx, double dy) {
        class_312 mouse = client().field_1729;
        mouse.field_1789 = dx;
        mouse.field_1787 = dy;
        mouse.method_1606(0);
    }

    // ---- the world render pass ----

    /** Prints what one world frame uses, each value as the game's methods give it. */
    static void render() {
        class_310 client = client();
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null || world == null) throw new IllegalStateException("no world");
        class_757 renderer = client.field_1773;
        boolean firstPerson = client.field_1690.method_31044().method_31034();
        class_4184 camera = renderer.method_19418();
        camera.method_19321(world, client.method_1560(), !firstPerson, false, 1.0F);
        out("render camera %.1f %.1f %s", camera.yaw, camera.pitch, firstPerson ? "first_person" : "third_person");
        out("render fov %.2f hand %.2f", renderer.method_3196(camera, 1.0F, true), renderer.method_3196(camera, 1.0F, false));
        renderer.fogRenderer.applyFog(client.field_1690.method_42503().method_41753() * 16.0F);
        out("render fog %.1f %.1f", renderer.fogRenderer.fogBuffer.getFloat(24), renderer.fogRenderer.fogBuffer.getFloat(28));
        out("render gamma %.2f", ((Number) client.field_1690.method_42473().method_41753()).doubleValue());
        out("render darkness %.2f", renderer.lightmap.method_42596(1.0F));
        out("render time %d", world.properties.method_217());
        out("render weather rain %.1f thunder %.1f", world.method_8430(1.0F), world.method_8478(1.0F));
        class_2960 effect = renderer.method_62906();
        if (effect != null) out("render post_effect %s%s", effect, postEffectLoads(effect) ? "" : " missing");
        renderer.heldItemRenderer.lastStack = null;
        renderer.method_3188(new class_9779());
        out("render hurt_flash #%08X", renderer.overlayTexture.field_21013.method_4525().method_61940(0, 1));
        if (player.field_6235 > 0) out("render hurt_shake %s", renderer.hurtTilted ? "yes" : "no");
        out("render bob world %s hand %s", renderer.worldBobbed ? "yes" : "no", renderer.handBobbed ? "yes" : "no");
        renderer.overlayRenderer.renderOverlays(new class_4587(), 1.0F);
        out("render fire %s", Float.isNaN(class_4603.lastFireY) ? "hidden" : String.format(Locale.ROOT, "drop %.2f", 0.0F - class_4603.lastFireY));
        client.field_1705.renderMiscOverlays(new class_332(1, 1));
        out("render overlay pumpkin %.2f frost %.2f spyglass %s", client.field_1705.overlayOpacity.get("misc/pumpkinblur"),
                client.field_1705.overlayOpacity.get("misc/powder_snow_outline"), client.field_1705.spyglassShown ? "yes" : "no");
        out("render glint item %s armor %s", glint("textures/misc/enchanted_glint_item.png"), glint("textures/misc/enchanted_glint_armor.png"));
        float[] totem = renderer.overlayRenderer.lastActivation;
        if (totem != null) out("render totem size %.2f progress %.2f", totem[0], totem[1]);
        if (renderer.heldItemRenderer.lastStack != null) {
            float[] pose = renderer.heldItemRenderer.lastPose;
            out("render hand %s y %.2f scale %.2f", renderer.heldItemRenderer.lastStack.item.id, pose[1], pose[3]);
        }
        // Each entity the dispatcher lets through (the camera entity only in third person), then the block entities.
        class_243 eyes = camera.pos;
        for (class_1297 entity : new ArrayList<>(world.entities)) {
            if (entity == client.method_1560() && firstPerson) continue;
            if (client.method_1561().method_3950(entity, null, eyes.field_1352, eyes.field_1351, eyes.field_1350)) renderEntity(entity);
        }
        for (class_2586 blockEntity : world.blockEntities.values()) {
            if (client.blockEntityRenderDispatcher.method_74348(blockEntity, 1.0F, null) != null) {
                System.out.println("render block-entity " + FeatureStage.kind(blockEntity) + " " + blockEntity.pos.x + "," + blockEntity.pos.y + "," + blockEntity.pos.z);
            }
        }
        out("render states made %d", class_10017.made);
    }

    /**
     * One entity as its renderer makes its render state: its label, the hitbox colours (while the debug renderer
     * draws hitboxes), a biped's armour, a mob's held items, and each held shield (raised or down) in the tint its
     * item model is drawn with.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderEntity(class_1297 entity) {
        class_310 client = client();
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "render entity %d %s", entity.id, entity.method_5477().getString()));
        class_10017 state = ((class_897) client.method_1561().method_3953(entity)).method_62425(entity, 1.0F);
        if (state.field_53337 != null) line.append(" label \"").append(state.field_53337.getString()).append('"');
        class_12155 hitboxes = client.debugRenderer.hitboxRenderer;
        if (hitboxes != null) {
            hitboxes.method_75432(entity, 1.0F, false);
            line.append(String.format(Locale.ROOT, " hitbox #%08X eye #%08X look #%08X", hitboxes.boxColor, hitboxes.eyeColor, hitboxes.lookColor));
        }
        if (state instanceof class_10034 biped && entity instanceof class_1309 living) {
            String[] names = {"head", "chest", "legs", "feet"};
            class_1799[] worn = {biped.field_55309, biped.field_53418, biped.field_53419, biped.field_53420};
            for (int i = 0; i < 4; i++) if (!worn[i].method_7960()) line.append(' ').append(names[i]).append(' ').append(worn[i].item.id);
            if (!(living instanceof class_1657)) {
                if (!biped.field_63601.method_7960()) line.append(" holding ").append(biped.field_63601.item.id);
                if (!biped.field_63602.method_7960()) line.append(" offhand ").append(biped.field_63602.item.id);
            }
            // A shield is raised once used for 5 ticks (vanilla's block delay).
            class_10444[] items = {biped.field_55305, biped.field_55307};
            class_1799[] stacks = {biped.field_63601, biped.field_63602};
            for (int i = 0; i < 2; i++) {
                if (!stacks[i].method_31574(class_1802.field_8255)) continue;
                boolean raised = living.method_6115() && living.method_6030().method_31574(class_1802.field_8255) && 72000 - living.field_6222 >= 5;
                class_11659.Recorder queue = new class_11659.Recorder();
                items[i].method_65604(new class_4587(), queue, 0xF000F0, 0, 0);
                line.append(String.format(Locale.ROOT, " shield %s #%08X", raised ? "raised" : "down", queue.tints.isEmpty() ? 0 : queue.tints.get(0)));
            }
        }
        System.out.println(line);
    }

    /** The first texel of a glint texture as the texture manager loads it ("vanilla" while the mod registered none). */
    private static String glint(String path) {
        class_1044 texture = client().method_1531().textures.get(class_2960.method_60656(path));
        if (!(texture instanceof class_1049 resource)) return "vanilla";
        try {
            return String.format("#%08X", resource.method_65809(client().method_1478()).comp_3447().method_61940(0, 0));
        } catch (IOException e) {
            return "error";
        }
    }

    /** Whether the post effect's JSON and the shaders its passes name are in the resources. */
    private static boolean postEffectLoads(class_2960 id) {
        String json = resource("assets/" + id.method_12836() + "/post_effect/" + id.method_12832() + ".json");
        if (json == null) return false;
        java.util.regex.Matcher shaders = java.util.regex.Pattern.compile("\"(?:vertex|fragment)_shader\"\\s*:\\s*\"([a-z0-9_]+):([a-z0-9_/]+)\"").matcher(json);
        while (shaders.find()) {
            // Vanilla's own shaders (minecraft:post/blit) ship with the game.
            if (shaders.group(1).equals("minecraft")) continue;
            String base = "assets/" + shaders.group(1) + "/shaders/" + shaders.group(2);
            if (resource(base + (json.substring(shaders.start(), shaders.start() + 10).contains("vertex") ? ".vsh" : ".fsh")) == null) return false;
        }
        return true;
    }

    private static String resource(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String yes(Object value) {
        return Boolean.TRUE.equals(value) ? "yes" : "no";
    }

    private static void out(String format, Object... args) {
        System.out.println(String.format(Locale.ROOT, format, args));
    }

}
