package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Fabric API's ScreenEvents. AFTER_INIT is fired by the host after a screen is initialised;
 * afterRender(screen) is that one screen's own event, fired by the host after the screen renders.
 */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
            });

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    private ScreenEvents() {
    }

    public static synchronized Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> newAfterRender());
    }

    /** Host side: as in Fabric, a screen's own events start empty each time it is initialised. */
    public static synchronized void resetScreenEvents(class_437 screen) {
        AFTER_RENDER.remove(screen);
    }

    private static Event<AfterRender> newAfterRender() {
        return EventFactory.createArrayBacked(AfterRender.class,
                listeners -> (screen, drawContext, mouseX, mouseY, tickDelta) -> {
                    for (AfterRender l : listeners) l.afterRender(screen, drawContext, mouseX, mouseY, tickDelta);
                });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
