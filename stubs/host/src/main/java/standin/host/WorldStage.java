package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_1049;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_1642;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_811;

/**
 * Stand-in: the world side of the game that the HUD frame leaves out: entities, attacks and entity
 * events, the inventory, the mouse turning the view, and one world render pass. Where a mod mixin
 * hooks one of these, the same mod entry is called here, reflectively (the host applies no mixins).
 *
 * <p>Commands (see {@link GameHost}): {@code spawn zombie|tnt ID X Y Z}; {@code entity REF pos X Y Z}
 * or {@code entity REF FIELD VALUE} (REF: an entity id, a player's name or {@code self}; a stack
 * field takes an item); {@code attack REF}; {@code status REF BYTE}; {@code give SLOT ITEM [COUNT]};
 * {@code cooldown ITEM PROGRESS}; {@code scroll AMOUNT}; {@code look DX DY}; {@code render}. ITEM is
 * an id (minecraft:ender_pearl) or the field name of a vanilla item in class_1802 (field_8288).
 *
 * <p>Output: {@code render ...} lines (see {@link #render}); after a tick that asked for a resource
 * reload, {@code reload resources} and {@code sprite PATH clear N} (transparent texels of 256).
 */
final class WorldStage {
    /** Vanilla's hurt flash colour, painted into the overlay texture. */
    private static int hurtFlash = 0xB2FF0000;
    /** Ticks left of the floating totem after a pop (vanilla shows it for 40 ticks). */
    private static int totemTicks;
    private static int reloadsSeen;
    private static final Map<String, class_1792> ITEMS = new HashMap<>();
    private static final Map<String, class_1299<?>> TYPES = new HashMap<>();

    private WorldStage() {
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    /** At start: the game renderer builds its overlay texture (OverlayTextureMixin hooks HitFlashHud.onChange to repaint it). */
    static void boot() {
        try {
            Field onChange = Class.forName("dev.amethyst.client.combat.HitFlashHud", true, Thread.currentThread().getContextClassLoader())
                    .getField("onChange");
            onChange.set(null, (Runnable) () -> hurtFlash = (Integer) GameHost.callMod("dev.amethyst.client.combat.HitFlashHud", "getColor"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        reloadsSeen = client().reloadCount;
    }

    /** After each client tick: the overlay renderer ticks (TotemAnimationMixin at its TAIL), and an asked-for resource reload runs. */
    static void afterTick() {
        if (totemTicks > 0) {
            totemTicks--;
            if (totemTicks > 0) totemTicks = Math.max(0, totemTicks - (Integer) GameHost.callMod("dev.amethyst.client.combat.TotemAnimationModule", "takeFrameSteps"));
        }
        if (client().reloadCount != reloadsSeen) {
            reloadsSeen = client().reloadCount;
            System.out.println("reload resources");
            ModelStage.load();
            // The block atlas is stitched again: each glass sprite goes through ClearGlassMixin.
            for (String path : new String[] {"block/glass", "block/white_stained_glass"}) {
                class_1011 image = new class_1011(16, 16, false);
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.method_61941(x, y, 0xFFC8DCE6);
                GameHost.callMod("dev.amethyst.client.modules.OverlayTweaks", "processGlassTexture", path, image);
                int clear = 0;
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) if (image.method_61940(x, y) >>> 24 == 0) clear++;
                System.out.println("sprite " + path + " clear " + clear);
            }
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

    private static class_1299<?> type(String kind) {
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

    /** The player attacks (MultiPlayerGameModeMixin: CombatTracker.onAttack at HEAD); the server's hurt answer starts the target's hurt time. */
    static void attack(String ref) {
        class_310 client = client();
        class_1297 target = entity(ref);
        client.field_1692 = target;
        GameHost.callMod("dev.amethyst.client.combat.CombatTracker", "onAttack", client.field_1724, target);
        client.field_1724.attackCooldownProgress = 0;
        if (target instanceof class_1309 living) living.field_6235 = 10;
    }

    /** An entity status packet (EntityEventMixin: TotemPops.onStatusEvent, then ShieldModule.onEntityStatus). */
    static void status(String ref, byte status) {
        class_1297 entity = entity(ref);
        if (status == 35 && entity == client().field_1724) totemTicks = 40;
        GameHost.callMod("dev.amethyst.client.combat.TotemPops", "onStatusEvent", entity, status);
        GameHost.callMod("dev.amethyst.client.combat.ShieldModule", "onEntityStatus", entity, status);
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

    /** The mouse wheel (MouseHandlerMixin: ZoomModule.onScroll first); otherwise the hotbar slot moves. */
    static void scroll(double amount) {
        if (Boolean.TRUE.equals(GameHost.callMod("dev.amethyst.client.modules.ZoomModule", "onScroll", amount))) return;
        class_746 player = client().field_1724;
        if (player != null) player.method_31548().selectedSlot = Math.floorMod(player.method_31548().selectedSlot - (int) Math.signum(amount), 9);
    }

    /**
     * The mouse moved by DX, DY (already scaled by the sensitivity option): MouseHandlerMixin scales the
     * delta by ZoomModule.getSensitivityScale, vanilla turns the player by 0.15 degrees a unit, and
     * while Freelook.isFreelooking the turn goes to Freelook.rotateCamera and the player's rotation is put back.
     */
    static void look(double dx, double dy) {
        class_746 player = client().field_1724;
        double scale = (Double) GameHost.callMod("dev.amethyst.client.modules.ZoomModule", "getSensitivityScale");
        float yaw = player.yaw;
        float pitch = player.pitch;
        player.yaw += (float) (dx * scale * 0.15);
        player.pitch = Math.max(-90, Math.min(90, player.pitch + (float) (dy * scale * 0.15)));
        if (Boolean.TRUE.equals(GameHost.callMod("dev.amethyst.client.modules.Freelook", "isFreelooking"))) {
            GameHost.callMod("dev.amethyst.client.modules.Freelook", "rotateCamera", player.yaw - yaw, player.pitch - pitch);
            player.yaw = yaw;
            player.pitch = pitch;
        }
    }

    // ---- the world render pass ----

    /** Prints what one world frame uses, each value after the mixin that changes it. */
    static void render() {
        class_310 client = client();
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null || world == null) throw new IllegalStateException("no world");
        String mods = "dev.amethyst.client.";
        // Camera.update, with FreelookCameraMixin wrapping its setRotation.
        class_4184 camera = client.field_1773.method_19418();
        camera.yaw = player.yaw;
        camera.pitch = player.pitch;
        if (Boolean.TRUE.equals(GameHost.callMod(mods + "modules.Freelook", "isFreelooking"))) {
            camera.yaw = (Float) GameHost.callMod(mods + "modules.Freelook", "getYaw");
            camera.pitch = (Float) GameHost.callMod(mods + "modules.Freelook", "getPitch");
        }
        out("render camera %.1f %.1f %s", camera.yaw, camera.pitch, client.field_1690.method_31044().method_31034() ? "first_person" : "third_person");
        // GameRenderer.getFov: the fov option times the player's multiplier (FovModifierMixin: FovChanger.adjustZoom),
        // then ZoomFovMixin (FovChanger.scaleFov, ZoomModule.getFovScale) for the world and for the hand.
        boolean bow = player.method_6115() && player.method_6030().method_31574(class_1802.field_8102);
        float multiplier = (Float) GameHost.callMod(mods + "modules.FovChanger", "adjustZoom", player.method_3118(true, 1.0F), bow);
        float fov = client.field_1690.method_41808().method_41753() * multiplier;
        float world3d = (Float) GameHost.callMod(mods + "modules.ZoomModule", "getFovScale", GameHost.callMod(mods + "modules.FovChanger", "scaleFov", fov), false);
        float hand = (Float) GameHost.callMod(mods + "modules.ZoomModule", "getFovScale", 70.0F, true);
        out("render fov %.2f hand %.2f", world3d, hand);
        // The render-distance fog (FogMixin: Fog.startDistance / endDistance, not liquid).
        float end = client.field_1690.method_42503().method_41753() * 16.0F;
        float start = end - Math.max(4.0F, Math.min(64.0F, end / 10.0F));
        out("render fog %.1f %.1f", (Float) GameHost.callMod(mods + "modules.Fog", "startDistance", start, end, false),
                (Float) GameHost.callMod(mods + "modules.Fog", "endDistance", start, end, false));
        // The gamma option's value (FullbrightGammaMixin) and the lightmap's darkness factor (FullbrightDarknessMixin).
        out("render gamma %.2f", ((Number) GameHost.callMod(mods + "modules.Fullbright", "getBrightnessValue", client.field_1690.method_42473().method_41753())).doubleValue());
        boolean darkness = player.method_6059(class_1294.field_38092)
                || player.statusEffects.stream().anyMatch(e -> e.type != null && e.type.comp_349().id.equals("darkness"));
        float pulse = darkness ? (float) Math.max(0, Math.cos(client.frames * Math.PI * 0.025)) * 0.45F : 0;
        out("render darkness %.2f", Boolean.TRUE.equals(GameHost.callMod(mods + "modules.Fullbright", "isNoDarkness")) ? 0 : pulse);
        // The level's time of day (TimeOfDayMixin) and weather (LevelWeatherMixin).
        long total = world.properties.method_217();
        long target = (Long) GameHost.callMod(mods + "modules.TimeChangerModule", "getOverrideTime");
        out("render time %d", target < 0 ? total : total - Math.floorMod(total, 24_000L) + target);
        float rain = (Float) GameHost.callMod(mods + "modules.WeatherChangerModule", "getRainStrength");
        float thunder = (Float) GameHost.callMod(mods + "modules.WeatherChangerModule", "getThunderStrength");
        out("render weather rain %.1f thunder %.1f", rain >= 0 ? rain : world.method_8430(1.0F), thunder >= 0 ? thunder : world.method_8478(1.0F));
        // The post effect, loaded from the resources.
        class_2960 effect = client.field_1773.method_62906();
        if (effect != null) out("render post_effect %s%s", effect, postEffectLoads(effect) ? "" : " missing");
        // The hurt flash (OverlayTextureMixin's repaint), the hurt tilt (HurtShakeMixin) and bobbing (ViewBobMixin).
        out("render hurt_flash #%08X", hurtFlash);
        if (player.field_6235 > 0) out("render hurt_shake %s", yes(GameHost.callMod(mods + "modules.OverlayTweaks", "shouldShakeCamera")));
        boolean noWorldBob = Boolean.TRUE.equals(GameHost.callMod(mods + "modules.OverlayTweaks", "shouldMinimalBob"))
                || Boolean.TRUE.equals(GameHost.callMod(mods + "modules.ZoomModule", "isViewBobbingDisabled"));
        out("render bob world %s hand yes", noWorldBob ? "no" : "yes");
        // The in-game overlays: fire (FireOverlayMixin), pumpkin and powder snow (OverlayMixin), the spyglass scope.
        out("render fire %s", Boolean.TRUE.equals(GameHost.callMod(mods + "modules.OverlayTweaks", "shouldShowFire"))
                ? String.format(Locale.ROOT, "drop %.2f", (Float) GameHost.callMod(mods + "modules.OverlayTweaks", "getFireOverlayDrop")) : "hidden");
        out("render overlay pumpkin %.2f frost %.2f spyglass %s",
                (Float) GameHost.callMod(mods + "modules.OverlayTweaks", "scaleOverlayAlpha", "misc/pumpkinblur", 1.0F),
                (Float) GameHost.callMod(mods + "modules.OverlayTweaks", "scaleOverlayAlpha", "misc/powder_snow_outline", 1.0F),
                yes(GameHost.callMod(mods + "modules.OverlayTweaks", "shouldShowSpyglass")));
        // The enchantment glint textures, as loaded.
        out("render glint item %s armor %s", glint("textures/misc/enchanted_glint_item.png"), glint("textures/misc/enchanted_glint_armor.png"));
        // The floating totem (TotemAnimationMixin scales its pose and progress).
        if (totemTicks > 0) {
            out("render totem size %.2f progress %.2f", (Float) GameHost.callMod(mods + "combat.TotemAnimationModule", "getSizeScale"),
                    (40 - totemTicks) / 40.0F * (Float) GameHost.callMod(mods + "combat.TotemAnimationModule", "getSpeedScale"));
        }
        // The held item in first person (SpearHandMixin: SpearModule.applyTransform).
        if (client.field_1690.method_31044().method_31034() && !player.mainHandStack.method_7960()) {
            class_4587 matrices = new class_4587();
            boolean pushed = Boolean.TRUE.equals(GameHost.callMod(mods + "modules.SpearModule", "applyTransform", matrices, player.mainHandStack));
            float[] pose = matrices.entries.peek();
            out("render hand %s y %.2f scale %.2f", player.mainHandStack.item.id, pose[1], pose[3]);
            if (pushed) matrices.method_22909();
        }
        // Each entity: the player in third person and the others.
        net.minecraft.class_243 eyes = FeatureStage.placeCamera();
        for (class_1297 entity : world.entities) if (!FeatureStage.culled(entity, eyes)) renderEntity(entity, mods);
        FeatureStage.renderBlockEntities();
        if (!client.field_1690.method_31044().method_31034()) renderEntity(player, mods);
    }

    private static void renderEntity(class_1297 entity, String mods) {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "render entity %d %s", entity.id, entity.method_5477().getString()));
        // The hitbox gizmos (HitboxListMixin shows them while Hitboxes is on; HitboxGizmoMixin colours them).
        if (Boolean.TRUE.equals(GameHost.callMod(mods + "modules.Hitboxes", "isHitboxesActive"))) {
            int box = Boolean.TRUE.equals(GameHost.callMod(mods + "modules.Hitboxes", "shouldDrawBox")) ? (Integer) GameHost.callMod(mods + "modules.Hitboxes", "getBoxColour", entity) : 0;
            int eye = Boolean.TRUE.equals(GameHost.callMod(mods + "modules.Hitboxes", "shouldDrawEyeLine")) ? (Integer) GameHost.callMod(mods + "modules.Hitboxes", "getEyeLineColour") : 0;
            int look = Boolean.TRUE.equals(GameHost.callMod(mods + "modules.Hitboxes", "shouldDrawLookLine")) ? (Integer) GameHost.callMod(mods + "modules.Hitboxes", "getLookLineColour") : 0;
            line.append(String.format(Locale.ROOT, " hitbox #%08X eye #%08X look #%08X", box, eye, look));
        }
        if (entity instanceof class_1309 living) {
            // The armour on the model (ArmorHideMixin empties the slots OverlayTweaks.shouldHideArmor names).
            String[] names = {"feet", "legs", "chest", "head"};
            class_1304[] slots = {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169};
            for (int i = 3; i >= 0; i--) {
                class_1799 worn = living.method_6118(slots[i]);
                if (!worn.method_7960() && !Boolean.TRUE.equals(GameHost.callMod(mods + "modules.OverlayTweaks", "shouldHideArmor", living, slots[i], worn))) {
                    line.append(' ').append(names[i]).append(' ').append(worn.item.id);
                }
            }
            // A mob's held items (ArmorHideMixin clears them on far mobs: PerformanceModule.shouldHideFarMobGear).
            if (!(living instanceof net.minecraft.class_1657)) line.append(FeatureStage.heldItems(living));
            // A held shield: raised once used for 5 ticks (vanilla's block delay), tinted by ShieldOwnerMixin's stamp.
            for (class_1799 held : new class_1799[] {living.mainHandStack, living.offHandStack}) {
                if (!held.method_31574(class_1802.field_8255)) continue;
                boolean raised = living.method_6115() && living.method_6030().method_31574(class_1802.field_8255) && 72000 - living.field_6222 >= 5;
                int tint = (Integer) GameHost.callMod(mods + "combat.ShieldTints", "playerShieldColor", living, held, class_811.field_4320);
                line.append(String.format(Locale.ROOT, " shield %s #%08X", raised ? "raised" : "down", tint));
            }
        }
        // A lit TNT's label (TntRendererMixin: TntCountdownModule.countdownText).
        if (entity instanceof class_1541 tnt) {
            Object label = GameHost.callMod(mods + "combat.TntCountdownModule", "countdownText", (float) tnt.method_6969());
            if (label != null) line.append(" label \"").append(((class_2561) label).getString()).append('"');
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
