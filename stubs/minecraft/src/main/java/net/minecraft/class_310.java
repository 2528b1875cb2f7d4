package net.minecraft;

/** Stand-in for Minecraft's class_310 (MinecraftClient): plain state, no game logic. */
public class class_310 implements java.util.concurrent.Executor {
        /** particleManager */
        public final class_702 field_1713 = new class_702();
        public final class_7196 serverLoader = new class_7196();
        /** createIntegratedServerLoader */
        public class_7196 method_41735() {
            return serverLoader;
        }
        /** The main framebuffer. */
        public final class_276 field_1689 = new class_276();
        /** getFramebuffer */
        public class_276 method_1522() {
            return field_1689;
        }
        /** worldRenderer */
        public class_761 field_1769 = new class_761();
        /** Holder of the switch ClientHooks.setAnimationsEnabled flips; its class is never named by the mod. */
        public final AnimationSwitch field_61504 = new AnimationSwitch();
        /** The type of field_61504. */
        public static final class AnimationSwitch {
            public boolean enabled;
            public void method_72770(boolean enabled) {
                this.enabled = enabled;
            }
        }
    /** Stand-in for the atlas manager type method_72703 returns (no caller names it). */
    public static final class AtlasManager {
        public class_1058 method_73030(class_4730 id) {
            return new class_1058();
        }
    }
    public final AtlasManager atlasManager = new AtlasManager();
    public AtlasManager method_72703() {
        return atlasManager;
    }
        /** getSession */
        public class_320 method_1548() {
            return field_1726;
        }
        /** getProfileKeys: field_39068, made on first use for the session the host set (see class_7853). */
        public class_7853 method_43590() {
            if (field_39068 == null) field_39068 = class_7853.method_46532(new com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService(networkProxy)
                .createUserApiService(field_1726 == null ? "" : field_1726.method_1674()), field_1726, null);
            return field_39068;
        }
        public java.net.Proxy networkProxy = java.net.Proxy.NO_PROXY;
        public java.net.Proxy method_1487() {
            return networkProxy;
        }
        /** getTelemetryManager: field_41331, made on first use. */
        public class_6628 method_47601() {
            if (field_41331 == null) field_41331 = new class_6628(this, null, field_1726);
            return field_41331;
        }
        /** apiServices (sessionService is the sign-in service stand-in) */
        public class_7497 apiServices = new class_7497(new com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService());
        public class_7497 method_73361() {
            return apiServices;
        }
        public final class_1071 skinProvider = new class_1071();
        public class_1071 method_1582() {
            return skinProvider;
        }
        /** isInSingleplayer: true while an integrated server runs. */
        public boolean method_1542() {
            return integratedServer != null;
        }
    /** The interaction manager (null when not in a world). */
    public class_636 field_1761;
    /** Frames in the last second (the host sets it). */
    public int currentFps;
    /** getCurrentFps */
    public int method_47599() {
        return currentFps;
    }
    /** tick: with no screen open the input is handled; the game renderer and the world tick. */
    public void method_1574() {
        if (field_1755 == null && field_1724 != null) method_1508();
        if (field_1773 != null) field_1773.overlayRenderer.method_70937();
        if (field_1687 != null) field_1687.method_18471();
    }
    /** handleInputEvents: each press of the swap-hands key swaps the main and off hand stacks. */
    private void method_1508() {
        while (field_1690.field_1831.method_1436()) {
            class_1661 inventory = field_1724.method_31548();
            class_1799 main = field_1724.mainHandStack;
            field_1724.mainHandStack = field_1724.offHandStack;
            field_1724.offHandStack = main;
            inventory.stacks[inventory.selectedSlot] = field_1724.mainHandStack;
            inventory.stacks[40] = main;
        }
    }
    /** collectLoadTimes: the first resource load has finished. */
    public void method_51736() {
    }
    /** The debug screen's entries in use, and the debug renderer (made with the game, as the host boots it). */
    public final class_11633 debugEntries = new class_11633();
    public class_863 debugRenderer;
    /** The block entity renderers' dispatcher. */
    public final class_824 blockEntityRenderDispatcher = new class_824();
    /** Files and links the system was asked to open, in order. */
    public final java.util.List<String> opened = new java.util.ArrayList<>();
    /** How many frames were rendered. */
    public int frames;
    /** The framerate limiter. */
    public final class_9919 inactivityFpsLimiter = new class_9919();
    /** render(tick): the window's events are polled, the game renderer draws the frame and the frame rate is held below 260. */
    public void method_1523(boolean tick) {
        com.mojang.blaze3d.systems.RenderSystem.pollEvents();
        field_1773.method_3192(renderTickCounter, tick);
        frames++;
        int limit = inactivityFpsLimiter.method_61937();
        if (limit < 260) com.mojang.blaze3d.systems.RenderSystem.limitDisplayFPS(limit);
    }
    /** The frame's tick counter. */
    public final class_9779 renderTickCounter = new class_9779();
    /** overlay, or null */
    public class_4071 overlay;
    /** setOverlay */
    public void method_18502(class_4071 overlay) {
        this.overlay = overlay;
    }
    /** getOverlay */
    public class_4071 method_18506() {
        return overlay;
    }
    /** Set once a stop was asked for. */
    public boolean stopRequested;
    /** scheduleStop */
    public void method_1592() {
        stopRequested = true;
    }
    /** session */
    public class_320 field_1726;
    /** gameProfileFuture */
    public java.util.concurrent.CompletableFuture<?> field_45899;
    /** userApiService */
    public com.mojang.authlib.minecraft.UserApiService field_26902;
    /** userPropertiesFuture */
    public java.util.concurrent.CompletableFuture<?> field_47680;
    /** socialInteractionsManager */
    public class_5520 field_26842;
    /** profileKeys */
    public class_7853 field_39068;
    /** abuseReportContext */
    public class_7574 field_39492;
    /** telemetryManager */
    public class_6628 field_41331;
    public class_2561 method_35698(java.io.File directory) {
        return class_2561.method_43470("");
    }
    public final class_898 field_1731 = new class_898();
    /** getEntityRenderDispatcher */
    public class_898 method_1561() {
        return field_1731;
    }
    /** The camera entity (null before a world). */
    public class_1297 field_1719;
    public class_1297 method_1560() {
        return field_1719;
    }
    /** Reloads the resources; counted like method_1521. */
    public java.util.concurrent.CompletableFuture<Void> method_1513() {
        return method_1521();
    }
    public class_329 field_1705;
    public class_312 field_1729 = new class_312();
    public boolean windowFocused = true;
    public boolean method_1569() {
        return windowFocused;
    }
    public final class_340 debugHud = new class_340();
    public class_340 method_53526() {
        return debugHud;
    }
    public final class_1066 serverResourcePackLoader = new class_1066();
    public class_1066 method_1516() {
        return serverResourcePackLoader;
    }
    public final class_1041 field_1704 = new class_1041();
    /** getWindow */
    public class_1041 method_22683() {
        return field_1704;
    }
    /** The resource manager (the vanilla pack and the mods' resources). */
    public class_3300 resourceManager = new class_6861();
    public class_3300 method_1478() {
        return resourceManager;
    }
    public class_1132 integratedServer;
    public class_1132 method_1576() {
        return integratedServer;
    }
    public class_642 currentServer;
    public class_642 method_1558() {
        return currentServer;
    }
    public java.io.File field_1697 = new java.io.File(".");
    public class_437 field_1755;
    /** Replaces the open screen; the old one is told it was removed. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null && field_1755 != screen) field_1755.method_25432();
        field_1755 = screen;
    }
    public class_309 field_1774 = new class_309();
    public java.nio.file.Path resourcePackDir = java.nio.file.Path.of("resourcepacks");
    public final class_3283 resourcePackManager = new class_3283();
    /** Runs the task at once (the stand-in has no separate render thread). */
    public void execute(Runnable task) {
        task.run();
    }
    public java.nio.file.Path method_1479() {
        return resourcePackDir;
    }
    public class_3283 method_1520() {
        return resourcePackManager;
    }
        public static class_310 INSTANCE = new class_310();
    /** The game starts: its window is shown (a real window only with a display). */
    public class_310() {
        if (field_1704.field_5187 != 0) org.lwjgl.glfw.GLFW.glfwShowWindow(field_1704.field_5187);
    }
        public class_746 field_1724;
        public class_638 field_1687;
        public class_315 field_1690 = new class_315();
        public class_1297 field_1692;
        public class_327 field_1772 = new class_327();
        public class_757 field_1773;
        /** The connection (null when not connected). */
        public class_634 networkHandler;
        public final class_1144 soundManager = new class_1144();
        public final class_1060 textureManager = new class_1060();
        /** How many resource reloads were asked for. */
        public int reloadCount;
        public static class_310 method_1551() {
            return INSTANCE;
        }
        public class_634 method_1562() {
            return networkHandler;
        }
        public java.util.concurrent.CompletableFuture<Void> method_1521() {
            reloadCount++;
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }
        public class_1144 method_1483() {
            return soundManager;
        }
        public class_1060 method_1531() {
            return textureManager;
        }
}
