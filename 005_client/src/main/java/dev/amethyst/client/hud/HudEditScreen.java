package dev.amethyst.client.hud;

import dev.amethyst.client.screen.BaseScreen;
import dev.amethyst.client.screen.ScreenManager;
import dev.amethyst.client.config.ProfileManager;
import dev.amethyst.client.gui.ConfigScreen;
import dev.amethyst.client.gui.MenuScreen;
import dev.amethyst.client.gui.Theme;
import dev.amethyst.client.gui.Widgets;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.render.ScaledDisplay;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Edit HUD screen. Drag module ghosts to reposition, drag the bottom-right
 * handle to resize (scroll also adjusts the scale), right-click to open the
 * module's settings, and drop near screen edges or other modules to snap onto
 * their alignment lines.
 */
public final class HudEditScreen extends BaseScreen {
    /**
     * Snapping happens only within this many pixels of a guide. At 5 px or more the edge is left
     * where it is.
     */
    private static final int SNAP_RANGE = 4;
    /**
     * Inset of the screen-start and screen-end guides from the edge, so a snapped module stays 2
     * px clear of the border.
     */
    private static final int SPACING = 2;

    private final class_437 parentScreen;
    /**
     * True only for the instance built by createMenu. It switches the chrome to the main menu and
     * enables closing with the menu key.
     */
    private final boolean editMode;

    // Hit testing for the module canvas, in screen pixels.
    private final Widgets canvasHitbox = new Widgets();

    // Buttons overlay the modules, so they always drain clicks first.
    private final Widgets buttonHitboxes = new Widgets();
    /**
     * Display scale from the last render. Clicks on the chrome are divided by it to reach display
     * units, so it is 1.0 until the first frame is drawn.
     */
    private float guiScale = 1.0F;
    // Area of the helper pill or menu, in screen pixels; clicks inside it are claimed.
    private int[] bounds = {0, 0, 0, 0};

    private HudModule focusedModule;
    private HudModule draggedModule;
    private HudModule resizingModule;
    /**
     * Top-left of the box being resized. It stays fixed while the scale follows the mouse.
     */
    private int grabX;
    private int grabY;
    /**
     * Cursor position inside the grabbed box, so the box does not jump to put its corner under the
     * cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Live top-left of the dragged box. The placement itself is only written on release.
     */
    private int moduleX;
    private int moduleY;
    /**
     * Each entry is {0, x} for a vertical line or {1, y} for a horizontal one. It holds only the
     * snaps from the latest drag event.
     */
    private final List<int[]> snapGuides = new ArrayList<>();

    public HudEditScreen(class_437 parent, HudModule focusModule) {
        this(parent, focusModule, false);
    }

    /**
     * Main-menu mode. There is no parent screen, so closing leaves the menu
     * entirely.
     */
    public static HudEditScreen createMenu() {
        return new HudEditScreen(null, null, true);
    }

    private HudEditScreen(class_437 parent, HudModule focusModule, boolean menuMode) {
        super(class_2561.method_43470(menuMode ? "Amethyst" : "Edit HUD"));
        this.parentScreen = parent;
        this.focusedModule = focusModule;
        this.editMode = menuMode;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected boolean isEditMode() {
        return editMode;
    }

    /** HUD modules among the registry's active modules. */
    private List<HudModule> getModules() {
        // A new list on every call, in registry order. Later entries are drawn on top, so hit
        // tests scan from the end.
        List<HudModule> modules = new ArrayList<>();
        for (Module module : ModuleRegistry.getActiveModules()) {
            if (module instanceof HudModule hudModule) {
                modules.add(hudModule);
            }
        }
        return modules;
    }

    /** Current {x, y, width, height} of a module's ghost box, in screen pixels. */
    private int[] getBounds(HudModule module) {
        // Ghost size is the unscaled size times the scale. For example, 80 x 20 at scale 1.5 gives
        // 120 x 30.
        int width = Math.round(module.getWidth() * module.placement.scale);
        int height = Math.round(module.getHeight() * module.placement.scale);
        // While dragging, the box follows moduleX/moduleY, not the stored placement.
        if (module == draggedModule) {
            return new int[] {moduleX, moduleY, width, height};
        }
        return new int[] {
            module.placement.resolveX(field_22789, width),
            module.placement.resolveY(field_22790, height),
            width,
            height
        };
    }

    @Override
    protected void render(DrawContext ctx, int mouseX, int mouseY, float partialTick) {
        canvasHitbox.setMouse(mouseX, mouseY);
        // The editor dims the game at 0x40 alpha. Menu mode uses the stronger theme overlay.
        ctx.fill(0, 0, field_22789, field_22790, editMode ? Theme.OVERLAY_STRONG : 0x40000000);

        // Snap guides line up dragged modules with the screen or each other.
        for (int[] guide : snapGuides) {
            if (guide[0] == 0) {
                ctx.fill(guide[1], 0, guide[1] + 1, field_22790, Theme.CURSOR_COLOR); // vertical line
            } else {
                ctx.fill(0, guide[1], field_22789, guide[1] + 1, Theme.CURSOR_COLOR); // horizontal line
            }
        }

        List<HudModule> modules = getModules();
        HudModule hoveredModule = null;
        for (HudModule module : modules) {
            int[] bounds = getBounds(module);

            // Draw the module itself at its placement scale.
            ctx.pushPose();
            ctx.translate(bounds[0], bounds[1]);
            ctx.scale(module.placement.scale);
            module.render(ctx, true);
            ctx.popPose();

            boolean hovered = canvasHitbox.isHovered(bounds[0], bounds[1], bounds[2], bounds[3]);
            if (hovered) {
                hoveredModule = module;
            }
            int outline;
            if (module == focusedModule || module == draggedModule || module == resizingModule) {
                outline = Theme.CURSOR_COLOR;
            } else {
                outline = hovered ? Theme.TEXT_DIM : DrawUtil.withAlpha(Theme.TEXT_HINT, 0.6);
            }
            // The outline sits 1 px outside the box on every side, so it never covers module
            // pixels.
            DrawUtil.drawOutline(ctx, bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2, outline);

            // The active module keeps its resize handle visible at all times;
            // others show it on hover so idle modules stay clean.
            if (module == focusedModule || module == resizingModule || hovered) {
                int[] handle = getHandleBounds(bounds);
                // The handle is square, so its size is passed for both width and height.
                boolean hoveredHandle = module == resizingModule
                        || canvasHitbox.isHovered(handle[0], handle[1], handle[2], handle[2]);
                ctx.fill(handle[0], handle[1], handle[0] + handle[2], handle[1] + handle[2],
                        hoveredHandle ? Theme.CURSOR : Theme.CURSOR_COLOR);
                ctx.fill(handle[0] + 1, handle[1] + 1,
                        handle[0] + handle[2] - 1, handle[1] + handle[2] - 1,
                        hoveredHandle ? Theme.TEXT : Theme.PANEL_BG);
            }
        }

        // The tooltip (module name + scale in %) appears on hover and stays
        // during resize. No tooltip while dragging — the ghost moves on its own.
        if ((hoveredModule == null || draggedModule != null) && resizingModule == null) {
            // no tooltip
        } else {
            // While resizing, the tooltip stays on the resized module even after the cursor leaves
            // it.
            HudModule tooltipModule = resizingModule != null ? resizingModule : hoveredModule;
            String tooltip = tooltipModule.info.getName() + "  "
                    + Math.round(tooltipModule.placement.scale * 100) + "%";
            int[] bounds = getBounds(tooltipModule);
            int tooltipWidth = ctx.textWidth(tooltip, false) + 10;
            // The tooltip goes above the box when there is room for its 12 px height plus a gap.
            // Otherwise it goes 3 px below the box.
            int tooltipY = bounds[1] > 16 ? bounds[1] - 15 : bounds[1] + bounds[3] + 3;
            DrawUtil.drawRoundedRect(ctx, bounds[0], tooltipY, tooltipWidth, 12, 3, Theme.PANEL_BG);
            ctx.drawText(tooltip, bounds[0] + 5, tooltipY + 2, Theme.TEXT, false);
        }

        // Chrome over the modules: menu mode shows the main menu buttons,
        // the HUD editor shows just the helper pill.
        ScaledDisplay d = ScaledDisplay.create(ctx);
        guiScale = d.getScale();
        // Chrome hit tests run in display units, while the module canvas stays in screen pixels.
        buttonHitboxes.setMouse(mouseX / guiScale, mouseY / guiScale);
        if (editMode) {
            drawMainMenu(d, modules.isEmpty());
        } else {
            String hint = modules.isEmpty()
                    ? "No HUD modules are on."
                    : "Drag to move. Drag the corner or scroll to resize. Right-click for settings.";
            // The extra 150 covers the 10 px text inset and the 134 px taken by the buttons at the
            // right. That leaves 6 px before Modules and 6 px after Done.
            int pillWidth = d.textWidth(hint, false) + 150;
            int pillX = (d.getWidth() - pillWidth) / 2;
            int pillY = d.getHeight() / 2 + 24;
            DrawUtil.drawRoundedRect(d, pillX, pillY, pillWidth, 24, 6,
                    DrawUtil.withAlpha(Theme.PANEL_BG_ALT, 0.86F), Theme.OUTLINE);
            d.drawText(hint, pillX + 10, pillY + 8, Theme.TEXT_DIM, false);

            int buttonY = pillY + 3;
            buttonHitboxes.drawButton(d, pillX + pillWidth - 134, buttonY, 68, 18, "Modules", false,
                    () -> ScreenManager.open(ConfigScreen.openMenu(this)));
            buttonHitboxes.drawButton(d, pillX + pillWidth - 62, buttonY, 56, 18, "Done", true, this::method_25419);
            // Stored back in screen pixels so onMouseDown can compare it with raw mouse
            // coordinates.
            bounds = new int[] {
                Math.round(pillX * guiScale), Math.round(pillY * guiScale),
                Math.round(pillWidth * guiScale), Math.round(24 * guiScale)
            };
        }
        d.restore();
    }

    private static int[] getHandleBounds(int[] bounds) {
        int size = 6;
        // Returns {x, y, size}. The 6 px square straddles the bottom-right corner. For a box at
        // x=10 with w=40 it spans x 46 to 51, across the outline at x=50.
        return new int[] {bounds[0] + bounds[2] - size / 2 - 1, bounds[1] + bounds[3] - size / 2 - 1, size};
    }

    // ── Main menu ──────────────────────────────────────────────

    private void drawMainMenu(ScaledDisplay d, boolean noModules) {
        int cx = d.getWidth() / 2;
        int top = d.getHeight() / 2 - 58;

        // Crystal above the wordmark.
        d.drawTexture("minecraft:textures/block/amethyst_cluster.png", cx - 20, top, 40);

        // Wordmark drawn at double size.
        String title = "AMETHYST";
        d.pushPose();
        // At scale 2 the text is twice its unscaled width, so shifting left by one unscaled width
        // centres it on cx.
        d.translate(cx - d.textWidth(title, true), top + 46);
        d.scale(2);
        d.drawText(title, 0, 0, Theme.TEXT, true);
        d.popPose();
        String sub = "CLIENT";
        d.drawText(sub, cx - d.textWidth(sub, false) / 2, top + 68, Theme.TEXT_DIM, false);

        int row = top + 84;
        int iconSize = 22;
        int modsWidth = 120;
        int gap = 6;

        // [shirt] [      MODS      ] [gear]
        int modsX = cx - modsWidth / 2;
        drawIconButton(d, modsX - gap - iconSize, row, iconSize, "shirt",
                () -> ScreenManager.open(new MenuScreen().buildShirt()));
        drawButton(d, modsX, row, modsWidth, iconSize, "MODS",
                () -> ScreenManager.open(ConfigScreen.openMenu(this)));
        drawIconButton(d, modsX + modsWidth + gap, row, iconSize, "settings",
                () -> ScreenManager.open(new MenuScreen().buildSettings()));

        String blurb = noModules
                ? "Turn on HUD modules in Mods to place them here."
                : "Drag HUD items to move them · drag the corner to resize · right-click for settings";
        drawLabel(d, blurb, cx, row + iconSize + 8, Theme.TEXT_DIM);

        int left = Math.min(modsX - gap - iconSize, cx - d.textWidth(blurb, false) / 2) - 4;
        int right = Math.max(modsX + modsWidth + gap + iconSize, cx + d.textWidth(blurb, false) / 2) + 4;
        // Covers the crystal down to the blurb label, which ends 22 px below the button row (8 px
        // gap plus 14 px label). The width is whichever is wider, the button row or the blurb.
        bounds = new int[] {
            Math.round(left * guiScale), Math.round(top * guiScale),
            Math.round((right - left) * guiScale), Math.round((row + iconSize + 22 - top) * guiScale)
        };
    }

    private static void drawLabel(ScaledDisplay d, String text, int cx, int y, int color) {
        // 7 px padding on each side. A radius of 7 on a 14 px height rounds the ends into a pill.
        int bgWidth = d.textWidth(text, false) + 14;
        DrawUtil.drawRoundedRect(d, cx - bgWidth / 2, y, bgWidth, 14, 7,
                DrawUtil.withAlpha(Theme.PANEL_BG_ALT, 0.7F));
        d.drawText(text, cx - bgWidth / 2 + 7, y + 3, color, false);
    }

    private void drawButton(ScaledDisplay d, int x, int y, int w, int h, String label, Runnable onPress) {
        boolean hovered = buttonHitboxes.isHovered(x, y, w, h);
        DrawUtil.drawRoundedRect(d, x, y, w, h, 6,
                DrawUtil.withAlpha(hovered ? Theme.BUTTON_BG : Theme.PANEL_BG_ALT, 0.86F),
                hovered ? Theme.CURSOR_COLOR : Theme.OUTLINE);
        // Vertical centring treats the label as 8 px tall.
        d.drawText(label, x + (w - d.textWidth(label, true)) / 2, y + (h - 8) / 2,
                hovered ? Theme.TEXT : Theme.TEXT_DIM, true);
        buttonHitboxes.addClick(x, y, w, h, onPress);
    }

    /** Square icon button showing a 12px glyph. */
    private void drawIconButton(ScaledDisplay d, int x, int y, int size, String glyph,
                                Runnable onPress) {
        boolean hovered = buttonHitboxes.isHovered(x, y, size, size);
        DrawUtil.drawRoundedRect(d, x, y, size, size, 6,
                DrawUtil.withAlpha(hovered ? Theme.BUTTON_BG : Theme.PANEL_BG_ALT, 0.86F),
                hovered ? Theme.CURSOR_COLOR : Theme.OUTLINE);
        d.drawGlyph(glyph, x + (size - 12) / 2, y + (size - 12) / 2, 12,
                hovered ? Theme.TEXT : Theme.TEXT_DIM);
        buttonHitboxes.addClick(x, y, size, size, onPress);
    }

    @Override
    public void method_25419() {
        // Called by the Done button and on Escape. Pending profile changes are saved before
        // leaving.
        ProfileManager.saveIfDirty();
        ScreenManager.open(parentScreen);
    }

    @Override
    protected boolean onMouseDown(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Chrome buttons get the click before any module. They are tested in display units, the
        // canvas in screen pixels.
        if (button == 0 && (buttonHitboxes.mouseClicked(mouseX / guiScale, mouseY / guiScale)
                || canvasHitbox.mouseClicked(mouseX, mouseY))) {
            return true;
        }

        // Inside the helper-pill/menu bounds? Claim the click so stray clicks
        // can't drag a module underneath the chrome.
        boolean insideChrome = mouseX >= bounds[0] && mouseY >= bounds[1]
                && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3];
        if (insideChrome) {
            return true;
        }

        // Handles are checked for all modules before any body. A handle that overhangs a module
        // drawn above it still starts a resize.
        List<HudModule> modules = getModules();
        if (button == 0) {
            // Topmost module wins; scan front-to-back so overlapping ghosts stay clickable.
            for (int i = modules.size() - 1; i >= 0; i--) {
                HudModule module = modules.get(i);
                int[] bounds = getBounds(module);
                int[] handle = getHandleBounds(bounds);
                // Resize handle gets +1 hit slop so it is easy to grab.
                if (mouseX >= handle[0] - 1 && mouseY >= handle[1] - 1
                        && mouseX < handle[0] + handle[2] + 1
                        && mouseY < handle[1] + handle[2] + 1) {
                    // Resizing starts without touching the placement. The first drag event
                    // recomputes the scale from this corner.
                    focusedModule = module;
                    resizingModule = module;
                    grabX = bounds[0];
                    grabY = bounds[1];
                    return true;
                }
            }
        }
        for (int i = modules.size() - 1; i >= 0; i--) {
            HudModule module = modules.get(i);
            int[] bounds = getBounds(module);
            if (mouseX >= bounds[0] && mouseY >= bounds[1]
                    && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3]) {
                // Right-click opens settings. Any other button inside a box starts a drag.
                if (button == 1) {
                    ScreenManager.open(ConfigScreen.openModule(this, module));
                    return true;
                }
                focusedModule = module;
                draggedModule = module;
                dragOffsetX = mouseX - bounds[0];
                dragOffsetY = mouseY - bounds[1];
                moduleX = bounds[0];
                moduleY = bounds[1];
                return true;
            }
        }
        // Clicking empty canvas clears focus. Clicks inside the chrome area were already
        // consumed above, before any module could take them.
        focusedModule = null;
        return insideChrome;
    }

    @Override
    protected boolean onMouseDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (resizingModule != null) {
            // Scale snaps to 0.05 steps, clamped to 0.5–3.
            float targetWidth = (float) ((mouseX - grabX) / Math.max(1, resizingModule.getWidth()));
            float targetHeight = (float) ((mouseY - grabY) / Math.max(1, resizingModule.getHeight()));
            // The larger ratio wins, so the box grows to reach the cursor on both axes.
            float requestedScale = Math.max(targetWidth, targetHeight);
            // For example, 80 px wide with the cursor 130 px right of grabX gives 1.625. That
            // rounds to 33/20 = 1.65, then clamps to 0.5–3.
            float scale = Math.max(0.5F, Math.min(3F, Math.round(requestedScale * 20) / 20.0F));
            // The placement is only rewritten when the stepped scale actually changes, with the
            // top-left held at grabX/grabY.
            if (scale != resizingModule.placement.scale) {
                resizingModule.placement.scale = scale;
                resizingModule.placement.place(grabX, grabY,
                    Math.round(resizingModule.getWidth() * scale),
                    Math.round(resizingModule.getHeight() * scale), field_22789, field_22790);
            }
            return true;
        }
        if (draggedModule == null) {
            return false;
        }
        int[] bounds = getBounds(draggedModule);
        int elementWidth = bounds[2];
        int elementHeight = bounds[3];

        // Capture guides live while moving so the user can line things up.
        int newX = (int) Math.round(mouseX - dragOffsetX);
        int newY = (int) Math.round(mouseY - dragOffsetY);
        // Snap first, then clamp to the screen. If the module is larger than the screen, the clamp
        // pins it at 0.
        snapGuides.clear();
        newX = snapAxis(newX, elementWidth, field_22789, true);
        newY = snapAxis(newY, elementHeight, field_22790, false);

        moduleX = Math.max(0, Math.min(field_22789 - elementWidth, newX));
        moduleY = Math.max(0, Math.min(field_22790 - elementHeight, newY));
        return true;
    }

    /**
     * Snaps a module edge to the nearest alignment line (screen start/centre/end
     * or another module's start/centre/end) within {@link #SNAP_RANGE} px on one
     * axis. Vertical guides run along x (for horizontal snaps), horizontal guides
     * along y (for vertical snaps).
     */
    private int snapAxis(int pos, int size, int screenSize, boolean horizontal) {
        // Base guides: 2 px in from each edge and the screen centre. Each other module adds its
        // start, centre and end.
        List<Integer> guides = new ArrayList<>(List.of(SPACING, screenSize / 2, screenSize - SPACING));
        for (HudModule other : getModules()) {
            if (other == draggedModule) {
                continue;
            }
            int[] otherBounds = getBounds(other);
            int otherPos = horizontal ? otherBounds[0] : otherBounds[1];
            int otherSize = horizontal ? otherBounds[2] : otherBounds[3];
            guides.add(otherPos);
            guides.add(otherPos + otherSize / 2);
            guides.add(otherPos + otherSize);
        }

        int bestPos = pos;
        // Starting one past the range means only distances of 4 or less can win.
        int bestDist = SNAP_RANGE + 1;
        int bestGuide = -1;
        for (int guide : guides) {
            // {delta, guide}: moving pos by Δ puts the edge (start/centre/end) on the guide.
            int[][] candidates = {{guide - pos, guide}, {guide - (pos + size / 2), guide}, {guide - (pos + size), guide}};
            for (int[] candidate : candidates) {
                int dist = Math.abs(candidate[0]);
                // Strict < keeps the first candidate on ties, so screen guides beat module guides
                // and start beats centre beats end. For example, a 50 px box at x=133 on a 320 px
                // screen centres on 160 by moving to 135.
                if (dist < bestDist) {
                    bestDist = dist;
                    bestPos = pos + candidate[0];
                    bestGuide = candidate[1];
                }
            }
        }
        // Guides at negative coordinates never snap, because -1 marks no match.
        if (bestGuide >= 0 && bestDist <= SNAP_RANGE) {
            // Cap just inside the screen edge so a snap to the far edge still renders.
            snapGuides.add(new int[] {horizontal ? 0 : 1, Math.min(bestGuide, screenSize - 1)});
            return bestPos;
        }
        return pos;
    }

    @Override
    protected boolean onMouseRelease(double mouseX, double mouseY, int button) {
        canvasHitbox.mouseReleased();
        if (resizingModule != null) {
            // The placement was already written during the drag, so only the profile is marked
            // dirty.
            resizingModule = null;
            ProfileManager.markDirty();
            return true;
        }
        if (draggedModule != null) {
            // Read the bounds before clearing draggedModule, so getBounds returns the live drag
            // position and not the old placement.
            int[] bounds = getBounds(draggedModule);
            draggedModule.placement.place(bounds[0], bounds[1], bounds[2], bounds[3], field_22789, field_22790);
            draggedModule = null;
            snapGuides.clear();
            ProfileManager.markDirty();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel adjusts scale in 0.1 steps.
        List<HudModule> modules = getModules();
        for (int i = modules.size() - 1; i >= 0; i--) {
            HudModule module = modules.get(i);
            // This scans from the end, so with overlapping boxes the topmost module is scaled.
            int[] bounds = getBounds(module);
            if (mouseX >= bounds[0] && mouseY >= bounds[1]
                    && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3]) {
                float stepped = (float) (module.placement.scale + (scrollY > 0 ? 0.1F : -0.1F));
                // The result is rounded to 0.1 and clamped to 0.5–3. For example, 1.65 + 0.1
                // becomes 1.8.
                float scale = Math.max(0.5F, Math.min(3F, Math.round(stepped * 10) / 10.0F));
                module.placement.scale = scale;
                ProfileManager.markDirty();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onKeyPressed(int keyCode, String keyName, boolean repeated) {
        // Escape always closes. The profile menu key closes only in menu mode.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                || (editMode && keyName.equals(ProfileManager.menuKey))) {
            method_25419();
            return true;
        }
        return false;
    }

}
