package dev.amethyst.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.util.List;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.helper.DrawContextWrapper;
import dev.amethyst.client.hud2.CpsTracker;
import dev.amethyst.client.hud3.FpsHud;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

/** The rules under the HUD that hold without a running game: placement, the click window, text caches. */
class HudStateTest {
    @Test
    void aPlacementGivesBackWhereAnElementWasDroppedAndKeepsItOnScreen() {
        ElementPlacement placement = new ElementPlacement(Anchor.TOP_LEFT, 0, 0);
        // Drops in each third of a 960x540 screen: the anchor follows the region, the position stays.
        for (int[] drop : new int[][] {{10, 20}, {470, 20}, {900, 20}, {10, 260}, {470, 260}, {900, 260},
                {10, 500}, {470, 500}, {900, 500}}) {
            placement.place(drop[0], drop[1], 52, 15, 960, 540);
            assertEquals(List.of(drop[0], drop[1]), List.of(placement.computeX(960, 52), placement.computeY(540, 15)),
                    placement.anchor.name());
        }
        // Offsets saved on a large screen are pulled back inside a smaller one.
        ElementPlacement far = new ElementPlacement(Anchor.TOP_LEFT, 900, 500);
        assertEquals(List.of(268, 185), List.of(far.computeX(320, 52), far.computeY(200, 15)));
        // Saved scales outside 0.5 to 3 are clamped on load.
        placement.fromJson(JsonParser.parseString("{\"scale\": 9}").getAsJsonObject());
        assertEquals(3f, placement.scale);
    }

    @Test
    void clicksCountForOneSecondHoweverManyThereAre() throws Exception {
        // More clicks than the first buffer holds (64).
        CpsTracker.recordLeftClicks(100);
        CpsTracker.recordClick(1);
        assertEquals(List.of(100, 1), List.of(CpsTracker.getLeftCps(), CpsTracker.getRightCps()));
        Thread.sleep(1050);
        assertEquals(List.of(0, 0), List.of(CpsTracker.getLeftCps(), CpsTracker.getRightCps()));
    }

    @Test
    void fpsDropsTheMemoryFigureAsSoonAsItIsSwitchedOff() {
        class_310.method_1551().currentFps = 60;
        FpsHud fps = new FpsHud();
        BooleanSetting allocation = (BooleanSetting) fps.getComponents().stream()
                .filter(s -> s.id.equals("allocation")).findFirst().orElseThrow();
        allocation.setValue(true);
        assertEquals("text \"60 FPS  0 MB/s\"", textOf(fps));
        allocation.setValue(false);
        assertEquals("text \"60 FPS\"", textOf(fps));
    }

    /** The text the element draws, as the game's recorder prints it (without its position). */
    private static String textOf(HudElement2 element) {
        class_332 context = new class_332(960, 540);
        DrawContextWrapper canvas = new DrawContextWrapper(context);
        element.renderContent(canvas, false);
        canvas.finish();
        String text = context.drawn.stream().filter(l -> l.startsWith("text ")).findFirst().orElseThrow();
        return text.substring(0, text.lastIndexOf('"') + 1);
    }
}
