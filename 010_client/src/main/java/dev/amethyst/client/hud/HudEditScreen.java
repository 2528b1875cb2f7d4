/*
 * Lets the user drag, snap and rescale HUD modules over the game, and in standalone mode also
 * draws a title panel with buttons into the client menus. Each frame, renderContent draws the snap
 * guides, each active HUD module with its outline and corner handle, and a name and scale label,
 * then switches to a scaled DrawContext for the hint bar or logo and records that panel's area in
 * bounds. A left press goes first to the two trackers, then to a resize handle, then to a module
 * body; a right press on a body opens that module's settings. Drags then change either
 * layout.scale or the temporary movingX/movingY position, which snapAxis aligns to guides. Release
 * commits the move through layout.place, and closing saves the config before returning to the
 * previous screen.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.RenderUtil;
import dev.amethyst.client.screen.BaseScreen;
import dev.amethyst.client.screen.ClientHelper;
import dev.amethyst.client.ui.AmethystScreen;
import dev.amethyst.client.ui.Colours;
import dev.amethyst.client.ui.MouseTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen for moving and resizing HUD modules. In standalone mode it is drawn on an opaque
 * background and also shows the Amethyst title with buttons into the client menus.
 */
public final class HudEditScreen extends BaseScreen {

    private static final int SPACING = 4, BORDER_WIDTH = 2;
    private final Screen previousScreen;
    private final boolean standalone;
    /**
     * dragTracker works in screen pixels, while buttonTracker works in the scaled DrawContext
     * space, so its mouse coordinates are always divided by scale first.
     */
    private final MouseTracker dragTracker = new MouseTracker(), buttonTracker = new MouseTracker();
    /**
     * Last scale reported by the DrawContext snapshot; it starts at 1 so that input arriving
     * before the first frame is not divided by zero.
     */
    private float scale = 1f;
    /**
     * Screen-pixel x, y, width and height of the hint bar or logo panel; a click inside it that
     * hits nothing else still counts as handled.
     */
    private int[] bounds = {0, 0, 0, 0};
    private HudModule selected, moving, resizing;
    /**
     * Top-left corner of the module when a resize began; the new scale is measured from this
     * point.
     */
    private int grabX, grabY;
    /**
     * Distance from the module's top-left corner to the mouse at the press, which keeps the
     * grabbed point under the cursor.
     */
    private double grabOffsetX, grabOffsetY;
    /**
     * Live position of the dragged module; getModuleBounds returns it instead of the layout until
     * release.
     */
    private int movingX, movingY;
    /**
     * Each entry is {axis, position}: axis 0 draws a vertical line at x, and axis 1 draws a
     * horizontal line at y.
     */
    private final List<int[]> guides = new ArrayList<>();

    public HudEditScreen(Screen previousScreen, HudModule selected) { this(previousScreen, selected, false); }

    private HudEditScreen(Screen previousScreen, HudModule selected, boolean standalone) {
        super(Component.literal(standalone ? "Amethyst" : "Edit HUD"));
        this.previousScreen = previousScreen;
        this.selected = selected;
        this.standalone = standalone;
    }

    /**
     * The standalone screen has no previous screen, so onClose passes null to
     * ClientHelper.setScreen.
     */
    public static HudEditScreen createStandalone() { return new HudEditScreen(null, null, true); }

    @Override public boolean isPauseScreen() { return false; }
    @Override protected boolean isOpaque() { return standalone; }

    private List<HudModule> getModules() {
        List<HudModule> result = new ArrayList<>();
        // Registry order is kept, so later modules are drawn on top; because of this, every hit
        // test walks the list backwards.
        for (var module : ModuleRegistry.getActiveModules()) if (module instanceof HudModule hud) result.add(hud);
        return result;
    }

    /**
     * Returns {x, y, w, h}, with the size scaled and rounded; for example, a width of 50 at scale
     * 1.5 gives 75.
     */
    private int[] getModuleBounds(HudModule module) {
        int w = Math.round(module.getWidth() * module.layout.scale);
        int h = Math.round(module.getHeight() * module.layout.scale);
        if (module == moving) return new int[]{movingX, movingY, w, h};
        return new int[]{module.layout.resolveX(width, w), module.layout.resolveY(height, h), w, h};
    }

    @Override
    protected void renderContent(Canvas g, int mouseX, int mouseY, float partialTick) {
        // Updated before any isHovered call below, so hover tests use this frame's mouse position.
        dragTracker.update(mouseX, mouseY);
        g.fill(0, 0, width, height, standalone ? Colours.BACKGROUND : 0x40000000);
        for (int[] guide : guides) {
            // A guide is one pixel thick and spans the whole screen.
            if (guide[0] == 0) g.fill(guide[1], 0, guide[1] + 1, height, Colours.ACCENT);
            else g.fill(0, guide[1], width, guide[1] + 1, Colours.ACCENT);
        }
        var modules = getModules();
        HudModule hovered = null;
        for (var module : modules) {
            int[] bb = getModuleBounds(module);
            // The module renders at its own origin and is moved and scaled here, so its drawn size
            // matches bb.
            g.pushPose();
            g.translate(bb[0], bb[1]);
            g.scale(module.layout.scale);
            module.render(g, true);
            g.popPose();
            boolean over = dragTracker.isHovered(bb[0], bb[1], bb[2], bb[3]);
            if (over) hovered = module;
            int outlineColour = module == selected || module == moving || module == resizing
                    ? Colours.ACCENT : over ? Colours.TEXT : RenderUtil.withAlpha(Colours.MUTED, 0.6);
            // The outline sits one pixel outside bb, so it does not cover the module's edge
            // pixels.
            RenderUtil.drawOutline(g, bb[0] - 1, bb[1] - 1, bb[2] + 2, bb[3] + 2, outlineColour);
            if (module == selected || module == resizing || over) {
                int[] handle = getHandleBounds(bb);
                // handle[2] is passed twice because the handle is square and stores only one size.
                boolean active = module == resizing || dragTracker.isHovered(handle[0], handle[1], handle[2], handle[2]);
                g.fill(handle[0], handle[1], handle[0] + handle[2], handle[1] + handle[2],
                        active ? Colours.HIGHLIGHT : Colours.ACCENT);
                g.fill(handle[0] + 1, handle[1] + 1, handle[0] + handle[2] - 1, handle[1] + handle[2] - 1,
                        active ? Colours.TEXT_STRONG : Colours.SURFACE);
            }
        }
        // && binds tighter than ||, so the label shows either when hovering while nothing is
        // dragged, or at any time during a resize.
        if (hovered != null && moving == null && resizing == null || resizing != null) {
            HudModule label = resizing != null ? resizing : hovered;
            String text = label.descriptor.getName() + "  " + Math.round(label.layout.scale * 100) + "%";
            int[] bb = getModuleBounds(label);
            // The label goes 15 px above the module when there is more than 16 px of room;
            // otherwise it goes 3 px below. The extra 10 px of width gives 5 px of padding on each
            // side.
            int tw = g.textWidth(text, false) + 10, tx = bb[0], ty = bb[1] > 16 ? bb[1] - 15 : bb[1] + bb[3] + 3;
            RenderUtil.fillRounded(g, tx, ty, tw, 12, 3f, Colours.SURFACE);
            g.drawText(text, tx + 5, ty + 2, Colours.TEXT_STRONG, false);
        }

        // The snapshot switches drawing to its own scaled space; the scale is saved so that later
        // mouse events can be converted to match.
        var snapshot = DrawContext.begin(g);
        scale = snapshot.getScale();
        buttonTracker.update(mouseX / scale, mouseY / scale);
        if (standalone) {
            renderLogo(snapshot, modules.isEmpty());
        } else {
            String hint = modules.isEmpty() ? "No HUD modules are on."
                    : "Drag to move. Drag the corner or scroll to resize. Right-click for settings.";
            // The extra 150 px leaves room at the right for the two buttons; the bar is centred
            // horizontally and placed 24 px below the middle.
            int pillW = snapshot.textWidth(hint, false) + 150, pillX = (snapshot.getWidth() - pillW) / 2,
                    pillY = snapshot.getHeight() / 2 + 24;
            RenderUtil.drawPanel(snapshot, pillX, pillY, pillW, 24, 6f, RenderUtil.withAlpha(Colours.PANEL, 0.86f),
                    Colours.BORDER);
            snapshot.drawText(hint, pillX + 10, pillY + 8, Colours.TEXT, false);
            // The buttons are laid out from the right edge: Modules covers pillW-134 to pillW-66,
            // and Done covers pillW-62 to pillW-6.
            buttonTracker.button(snapshot, pillX + pillW - 134, pillY + 3, 68, 18, "Modules", false,
                    () -> ClientHelper.setScreen(new AmethystScreen()));
            buttonTracker.button(snapshot, pillX + pillW - 62, pillY + 3, 56, 18, "Done", true, this::onClose);
            // The panel area is multiplied back by scale so it can be compared with raw mouse
            // coordinates in onMouseClicked.
            bounds = new int[]{Math.round(pillX * scale), Math.round(pillY * scale),
                    Math.round(pillW * scale), Math.round(24 * scale)};
        }
        snapshot.end();
    }

    private static int[] getHandleBounds(int[] bb) {
        int size = 6;
        // The 6 px handle is centred on the bottom-right corner, shifted one pixel up and left;
        // for x=10 and w=40 it starts at 10+40-3-1 = 46.
        return new int[]{bb[0] + bb[2] - size / 2 - 1, bb[1] + bb[3] - size / 2 - 1, size};
    }

    private void renderLogo(DrawContext g, boolean empty) {
        // Items are stacked downward from top: the 40 px icon, the title at +46, the subtitle at
        // +68 and the button row at +84.
        int cx = g.getWidth() / 2, top = g.getHeight() / 2 - 58;
        g.drawTexture("minecraft:textures/block/amethyst_cluster.png", cx - 20, top, 40);
        String title = "AMETHYST";
        g.pushPose();
        // At 2x scale the title is twice its normal width, so starting one unscaled width left of
        // cx centres it.
        g.translate(cx - g.textWidth(title, true), top + 46);
        g.scale(2f);
        g.drawText(title, 0, 0, Colours.TEXT_STRONG, true);
        g.popPose();
        String sub = "CLIENT";
        g.drawText(sub, cx - g.textWidth(sub, false) / 2, top + 68, Colours.TEXT, false);
        // Two square buttons of size h flank the 120 px MODS button, each 6 px away.
        int row = top + 84, h = 22, w = 120, gap = 6, mainX = cx - w / 2;
        drawSquareButton(g, mainX - gap - h, row, h, "shirt",
                () -> ClientHelper.setScreen(new AmethystScreen().showCosmetics()));
        drawButton(g, mainX, row, w, h, "MODS", () -> ClientHelper.setScreen(new AmethystScreen()));
        drawSquareButton(g, mainX + w + gap, row, h, "settings",
                () -> ClientHelper.setScreen(new AmethystScreen().showSettings()));
        String hint = empty ? "Turn on HUD modules in Mods to place them here."
                : "Drag HUD items to move them \u00b7 drag the corner to resize \u00b7 right-click for settings";
        drawPill(g, hint, cx, row + h + 8, Colours.TEXT);
        // The panel spans the wider of the button row and the hint pill; its height reaches the
        // pill bottom, which is 8 px of gap plus 14 px of pill below the row.
        int left = Math.min(mainX - gap - h, cx - g.textWidth(hint, false) / 2) - 4;
        int right = Math.max(mainX + w + gap + h, cx + g.textWidth(hint, false) / 2) + 4;
        bounds = new int[]{Math.round(left * scale), Math.round(top * scale),
                Math.round((right - left) * scale), Math.round((row + h + 22 - top) * scale)};
    }

    private static void drawPill(DrawContext g, String text, int cx, int y, int colour) {
        // The 14 px of extra width gives 7 px of text padding on each side.
        int w = g.textWidth(text, false) + 14;
        RenderUtil.fillRounded(g, cx - w / 2, y, w, 14, 7f, RenderUtil.withAlpha(Colours.PANEL, 0.7f));
        g.drawText(text, cx - w / 2 + 7, y + 3, colour, false);
    }

    private void drawButton(DrawContext g, int x, int y, int w, int h, String label, Runnable onClick) {
        boolean hovered = buttonTracker.isHovered(x, y, w, h);
        RenderUtil.drawPanel(g, x, y, w, h, 6f,
                RenderUtil.withAlpha(hovered ? Colours.PANEL_HOVER : Colours.PANEL, 0.86f),
                hovered ? Colours.ACCENT : Colours.BORDER);
        // Centring assumes text 8 px tall; the label is drawn with shadow, as its width is
        // measured.
        g.drawText(label, x + (w - g.textWidth(label, true)) / 2, y + (h - 8) / 2,
                hovered ? Colours.TEXT_STRONG : Colours.TEXT, true);
        // Registered again every frame, so buttonTracker.press can run onClick for the area drawn
        // last.
        buttonTracker.addClickArea(x, y, w, h, onClick);
    }

    private void drawSquareButton(DrawContext g, int x, int y, int size, String icon, Runnable onClick) {
        boolean hovered = buttonTracker.isHovered(x, y, size, size);
        RenderUtil.drawPanel(g, x, y, size, size, 6f,
                RenderUtil.withAlpha(hovered ? Colours.PANEL_HOVER : Colours.PANEL, 0.86f),
                hovered ? Colours.ACCENT : Colours.BORDER);
        g.drawIcon(icon, x + (size - 12) / 2, y + (size - 12) / 2, 12, hovered ? Colours.TEXT_STRONG : Colours.TEXT);
        buttonTracker.addClickArea(x, y, size, size, onClick);
    }

    /**
     * The config is saved before leaving, so moves and resizes marked dirty are written out.
     */
    @Override public void onClose() { ClientConfig.save(); ClientHelper.setScreen(previousScreen); }

    @Override
    protected boolean onMouseClicked(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only the left button reaches the trackers; if either one reports the press as handled,
        // no module is tested.
        if (button == 0 && (buttonTracker.press(mouseX / scale, mouseY / scale) || dragTracker.press(mouseX, mouseY)))
            return true;
        // Computed before the module tests, because it decides the return value when no module is
        // hit.
        boolean inside = mouseX >= bounds[0] && mouseY >= bounds[1]
                && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3];
        var modules = getModules();
        // Resize handles are checked first, topmost module first
        if (button == 0) for (int i = modules.size() - 1; i >= 0; i--) {
            var module = modules.get(i);
            int[] bb = getModuleBounds(module), handle = getHandleBounds(bb);
            // The hit area is one pixel larger than the drawn handle on every side, so it is 8x8.
            if (mouseX >= handle[0] - 1 && mouseY >= handle[1] - 1 && mouseX < handle[0] + handle[2] + 1
                    && mouseY < handle[1] + handle[2] + 1) {
                selected = module;
                resizing = module;
                grabX = bb[0];
                grabY = bb[1];
                return true;
            }
        }
        for (int i = modules.size() - 1; i >= 0; i--) {
            var module = modules.get(i);
            int[] bb = getModuleBounds(module);
            if (mouseX >= bb[0] && mouseY >= bb[1] && mouseX < bb[0] + bb[2] && mouseY < bb[1] + bb[3]) {
                // A right click opens that module's settings and leaves the selection unchanged.
                if (button == 1) {
                    ClientHelper.setScreen(new AmethystScreen(module));
                    return true;
                }
                selected = module;
                moving = module;
                grabOffsetX = mouseX - bb[0];
                grabOffsetY = mouseY - bb[1];
                movingX = bb[0];
                movingY = bb[1];
                return true;
            }
        }
        // A click on empty space clears the selection; a click inside the panel is still consumed,
        // so it is not passed through.
        selected = null;
        return inside;
    }

    @Override
    protected boolean onMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (resizing != null) {
            // The scale needed for the module's far corner to reach the mouse, taking the larger
            // of the two axes; Math.max(1, …) avoids dividing by zero. For example, grabX 100,
            // width 40 and the mouse at 160 give 1.5.
            float factor = Math.max((float) ((mouseX - grabX) / Math.max(1, resizing.getWidth())),
                    (float) ((mouseY - grabY) / Math.max(1, resizing.getHeight())));
            // Rounded to steps of 0.05 and kept between 0.5 and 3; for example, 1.53 gives
            // round(30.6) = 31, which becomes 1.55.
            float value = Math.max(0.5f, Math.min(3f, Math.round(factor * 20) / 20f));
            if (value != resizing.layout.scale) {
                resizing.layout.scale = value;
                // Re-anchors the layout so the top-left corner stays at the grab point for the new
                // size.
                resizing.layout.place(grabX, grabY, Math.round(resizing.getWidth() * value),
                        Math.round(resizing.getHeight() * value), width, height);
            }
            return true;
        }
        if (moving == null) return false;
        int[] bb = getModuleBounds(moving);
        int w = bb[2], h = bb[3];
        int x = (int) Math.round(mouseX - grabOffsetX), y = (int) Math.round(mouseY - grabOffsetY);
        guides.clear();
        x = snapAxis(x, w, width, true);
        y = snapAxis(y, h, height, false);
        // Clamped after snapping so the module stays on screen; a module wider than the screen is
        // pinned at 0.
        movingX = Math.max(0, Math.min(width - w, x));
        movingY = Math.max(0, Math.min(height - h, y));
        return true;
    }

    /**
     * Snaps the start, centre or end of the dragged module on one axis to the screen edges and centre
     * or to other modules' edges and centres when within 4 pixels, recording the guide line to draw.
     */
    private int snapAxis(int start, int size, int limit, boolean horizontal) {
        // This local list shadows the guides field and holds the candidate lines: 2 px in from
        // each screen edge and the centre, plus each other module's start, centre and end.
        List<Integer> guides = new ArrayList<>(List.of(2, limit / 2, limit - 2));
        for (var other : getModules()) {
            if (other == moving) continue;
            var edgeBounds = getModuleBounds(other);
            int edge = horizontal ? edgeBounds[0] : edgeBounds[1];
            int span = horizontal ? edgeBounds[2] : edgeBounds[3];
            guides.add(edge);
            guides.add(edge + span / 2);
            guides.add(edge + span);
        }
        // Starting distance 5 lets only offsets of 4 or less win, and the strict < keeps the first
        // candidate on ties; guide stays -1 when nothing is close enough.
        int best = start, distance = 5, guide = -1;
        for (int g : guides) for (int[] pair : new int[][]{
                {g - start, g}, {g - (start + size / 2), g}, {g - (start + size), g}}) {
            int absolute = Math.abs(pair[0]);
            if (absolute < distance) { distance = absolute; best = start + pair[0]; guide = pair[1]; }
        }
        if (guide >= 0 && distance <= 4) {
            // The line is clamped to limit-1, so a guide at the far screen edge is still drawn on
            // screen.
            this.guides.add(new int[]{horizontal ? 0 : 1, Math.min(guide, limit - 1)});
            return best;
        }
        return start;
    }

    @Override
    protected boolean onMouseReleased(double mouseX, double mouseY, int button) {
        dragTracker.release();
        // The resize already wrote to the layout during the drag, so only marking the config dirty
        // is left.
        if (resizing != null) { resizing = null; ClientConfig.markDirty(); return true; }
        if (moving != null) {
            // This must run before moving is cleared, while getModuleBounds still returns
            // movingX/movingY.
            int[] bb = getModuleBounds(moving);
            moving.layout.place(bb[0], bb[1], bb[2], bb[3], width, height);
            moving = null;
            guides.clear();
            ClientConfig.markDirty();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        var modules = getModules();
        for (int i = modules.size() - 1; i >= 0; i--) {
            var module = modules.get(i);
            int[] bb = getModuleBounds(module);
            if (mouseX >= bb[0] && mouseY >= bb[1] && mouseX < bb[0] + bb[2] && mouseY < bb[1] + bb[3]) {
                // Steps of 0.1, rounded to one decimal and kept between 0.5 and 3; for example,
                // 1.0 scrolled up becomes 1.1. Unlike a resize, place is not called.
                module.layout.scale = Math.max(0.5f,
                        Math.min(3f, Math.round((module.layout.scale + (scrollY > 0 ? 0.1f : -0.1f)) * 10) / 10f));
                ClientConfig.markDirty();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onKeyPressed(int keyCode, String keyName, boolean shift) {
        // The standalone screen also closes on the configured menu key.
        if (keyCode == 41 || standalone && keyName.equals(ClientConfig.menuKey)) { onClose(); return true; }
        return false;
    }
}
