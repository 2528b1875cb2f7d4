/*
 * Lets the user move and rescale the active HUD modules and, in hub mode, draws the launcher
 * toolbar over them. renderContent lays each module out through moduleBounds and stores guiScale
 * and panelBounds, which the input handlers read afterwards, so clicks are matched against the
 * last drawn frame. A left press on a corner handle sets resizedModule and a press on a body sets
 * draggedModule. onMouseDrag then changes the scale or moves moduleX/moduleY with snapping.
 * onMouseRelease commits the placement and marks settings dirty, and closing saves any dirty
 * settings before handing control back to the parent.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.background.AmethystScreen;
import dev.amethyst.client.background.Theme;
import dev.amethyst.client.background.Widgets;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.feature.PerformanceModule;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.helper.DrawContextWrapper;
import dev.amethyst.client.helper.OverlayScreen;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * HUD editor, also used as the Amethyst hub. Modules are dragged from anywhere
 * inside their bounds, resized from the corner handle or by scrolling, and a
 * right-click opens their settings.
 *
 * <p>Movement is always cursor-following: the module keeps the grab point the
 * cursor started on instead of being centred under it. Snap lines appear when
 * its edges or centre line up with the screen's centre, another module's edges
 * or centre, or a two-pixel margin from a screen edge.</p>
 */
public final class HudEditScreen extends OverlayScreen {

    /** Snap when an edge or centre is within this many pixels of a target. */
    private static final int SNAP_DISTANCE = 4;
    /** Snap target: keep this far from a screen edge instead of grazing it. */
    private static final int GRID_MARGIN = 2;

    private final class_437 parent;
    private final boolean amethystMode;
    /**
     * Screen-open time; drawTitle measures each glyph's fade and rise from here.
     */
    private final long startTime = System.currentTimeMillis();
    /** Usage hint, shown on the first five hub opens. */
    private boolean showHint;

    /**
     * dragArea is fed raw screen-pixel cursor positions, while buttons is fed positions divided by
     * guiScale, because the toolbar is laid out in canvas units.
     */
    private final Widgets dragArea = new Widgets();
    private final Widgets buttons = new Widgets();
    /** Canvas scale; toolbar buttons take cursor positions divided by it. */
    private float guiScale = 1f;
    /** The toolbar panel in screen pixels; clicks over it are consumed. */
    private int[] panelBounds = { 0, 0, 0, 0 };
    /** Last clicked module; shows its resize handle. */
    private HudElement2 activeModule;
    /** Modules currently being dragged and resized. */
    private HudElement2 draggedModule;
    private HudElement2 resizedModule;
    /** The resized module's top-left corner when the resize started. */
    private int dragOffsetX, dragOffsetY;
    /** Pointer location on the module when the drag started, pixels. */
    private double grabOffsetX, grabOffsetY;
    /** The dragged module's top-left corner while it is dragged. */
    private int moduleX, moduleY;
    /** Active snap lines as {axis, position}; axis 0 is a vertical line at x, 1 a horizontal line at y. */
    private final List<int[]> snapLines = new ArrayList<>();

    /** Edits one module. */
    public HudEditScreen(class_437 parent, HudElement2 module) {
        // Editor mode: no backdrop and the hub hint counter is left untouched.
        this(parent, module, false);
    }

    private HudEditScreen(class_437 parent, HudElement2 module, boolean amethystMode) {
        super(class_2561.method_43470(amethystMode ? "Amethyst" : "Edit HUD"));
        this.parent = parent;
        this.activeModule = module;
        this.amethystMode = amethystMode;
        if (amethystMode) {
            // Each hub open while the counter is below five shows the hint and bumps the counter.
            // At 4 the hint shows and the counter becomes 5, so later opens hide it.
            this.showHint = SettingsManager.hubHints < 5;
            if (this.showHint) {
                SettingsManager.hubHints++;
                SettingsManager.markDirty();
            }
        }
    }

    /** The hub editor. */
    public static HudEditScreen openAmethyst() {
        // The hub has no parent, so method_25419 passes null to ClientHooks.setScreen when it
        // closes.
        return new HudEditScreen(null, null, true);
    }

    @Override
    public boolean method_25421() { return false; }

    /** The backdrop belongs to the hub alone. */
    @Override
    protected boolean hasOverlay() { return amethystMode; }

    /**
     * Keeps registry order; later entries are drawn last, which is why the click and scroll
     * handlers walk the list backwards to treat them as topmost.
     */
    private List<HudElement2> listModules() {
        List<HudElement2> result = new ArrayList<>();
        for (Module module : ModuleRegistry.getActiveModules()) {
            if (module instanceof HudElement2 element) {
                result.add(element);
            }
        }
        return result;
    }

    /** Top-left corner plus size, screen pixels; the dragged module follows the cursor. */
    private int[] moduleBounds(HudElement2 module) {
        // Unscaled size times placement scale, rounded. A module 80 wide at scale 1.25 occupies
        // 100 pixels.
        int width = Math.round(module.getWidth() * module.placement.scale);
        int height = Math.round(module.getHeight() * module.placement.scale);
        // A non-null result from computeBounds wins over both the drag position and the stored
        // placement.
        int[] resolved = module.computeBounds(this.field_22789, this.field_22790, width, height);
        if (resolved != null) {
            return new int[] { resolved[0], resolved[1], width, height };
        }
        // The placement is only rewritten on release, so during a drag the live position comes
        // from moduleX/moduleY set by onMouseDrag.
        if (module == draggedModule) {
            // The dragged module sits where the cursor put it until release.
            return new int[] { this.moduleX, this.moduleY, width, height };
        }
        // field_22789 and field_22790 serve as the horizontal and vertical extents that the
        // placement resolves against.
        return new int[] {
            module.placement.computeX(this.field_22789, width),
            module.placement.computeY(this.field_22790, height),
            width, height
        };
    }

    @Override
    protected void renderContent(DrawContext context, int mouseX, int mouseY, float partialTick) {
        // Hover tests below compare module bounds in screen pixels, so the raw cursor position is
        // used here.
        this.dragArea.updateMouse(mouseX, mouseY);
        context.fill(0, 0, this.field_22789, this.field_22790,
            this.amethystMode ? backgroundColor() : 0x40000000);
        if (this.amethystMode) {
            drawSparkles(context);
        }

        // Snap lines.
        for (int[] line : this.snapLines) {
            // Axis 0 draws a one-pixel-wide column at x = line[1]; any other axis draws a
            // one-pixel-high row at y = line[1].
            if (line[0] == 0) {
                context.fill(line[1], 0, line[1] + 1, this.field_22790, Theme.accentPressed);
            } else {
                context.fill(0, line[1], this.field_22789, line[1] + 1, Theme.accentPressed);
            }
        }

        List<HudElement2> modules = listModules();
        HudElement2 hovered = null;
        for (HudElement2 module : modules) {
            int[] bounds = moduleBounds(module);
            // Translating to the top-left and scaling by placement.scale lets renderContent draw
            // in unscaled units; pop restores the context for the next module.
            context.push();
            context.translate(bounds[0], bounds[1]);
            context.scale(module.placement.scale);
            // The font flag is set only around the module's own drawing and cleared right after,
            // so it does not carry over into the outlines, labels or toolbar.
            DrawContextWrapper.hudMenuFont = SettingsManager.hudUiFont;
            module.renderContent(context, true);
            DrawContextWrapper.hudMenuFont = false;
            context.pop();

            // Later modules overwrite hovered, so it ends as the topmost module under the cursor.
            boolean hot = this.dragArea.isHovered(bounds[0], bounds[1], bounds[2], bounds[3]);
            if (hot) {
                hovered = module;
            }
            // Selected, dragged or resized modules get the accent outline, a hovered one a
            // brighter outline, and the rest a 60% faded muted outline.
            int edge = module == this.activeModule || module == this.draggedModule || module == this.resizedModule
                ? Theme.accentPressed
                : (hot ? Theme.textSecondary : Draw.withAlpha(Theme.textMuted, 0.6));
            // The outline sits one pixel outside the bounds so it does not cover the module's own
            // pixels.
            Draw.outline(context,
                bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2, edge);

            // The resize handle shows on the active or resized module or under the cursor.
            if (module == this.activeModule || module == this.resizedModule || hot) {
                int[] handle = handleBounds(bounds);
                // handle[2] serves as both width and height, since the handle is square.
                boolean grabbed = module == this.resizedModule
                        || this.dragArea.isHovered(handle[0], handle[1], handle[2], handle[2]);
                context.fill(handle[0], handle[1],
                        handle[0] + handle[2], handle[1] + handle[2],
                        grabbed ? Theme.accentDim : Theme.accentPressed);
                context.fill(handle[0] + 1, handle[1] + 1,
                        handle[0] + handle[2] - 1, handle[1] + handle[2] - 1,
                        grabbed ? Theme.textPrimary : Theme.bgDeep);
            }
        }

        // Name and scale label of the hovered or resized module.
        if ((hovered != null && this.draggedModule == null) || this.resizedModule != null) {
            // A resize in progress takes the label even when another module is hovered; while
            // dragging, the label is hidden.
            HudElement2 subject = this.resizedModule != null ? this.resizedModule : hovered;
            // Scale is shown as a rounded percentage, so 1.25 reads "125%".
            String label = subject.info.getName() + "  "
                    + Math.round(subject.placement.scale * 100) + "%";
            int[] subjectBounds = moduleBounds(subject);
            int pillWidth = context.textWidth(label, false) + 10;
            // The pill goes 15 px above the module when its top is below y = 16, otherwise 3 px
            // under it. A module at y = 10 and 30 px tall gets its pill at y = 43.
            int pillY = subjectBounds[1] > 16
                    ? subjectBounds[1] - 15 : subjectBounds[1] + subjectBounds[3] + 3;
            Draw.roundedRect(
                    context, subjectBounds[0], pillY, pillWidth, 12, 3f, Theme.bgDeep);
            context.drawText(label, subjectBounds[0] + 5, pillY + 2, Theme.textPrimary, false);
        }

        Canvas canvas = Canvas.begin(context);
        // Stored for the input handlers, which divide cursor positions by this scale to match
        // toolbar coordinates.
        this.guiScale = canvas.getScale2();
        this.buttons.updateMouse(mouseX / this.guiScale, mouseY / this.guiScale);

        if (this.amethystMode) {
            drawToolbar(canvas, modules.isEmpty());
        } else {
            String hint = modules.isEmpty()
                    ? "No HUD modules are on."
                    : "Drag to move. Drag the corner or scroll to resize. Right-click for settings.";
            int panelWidth = canvas.textWidth(hint, false) + 150;
            int panelX = (canvas.getWidth() - panelWidth) / 2;
            int panelHeight = 24;
            int panelY = canvas.getHeight() / 2 + 24;
            Draw.borderedRoundedRect(canvas, panelX, panelY, panelWidth, panelHeight, 6f,
                    Draw.withAlpha(Theme.bgPanel, 0.86f), Theme.borderSubtle);
            canvas.drawText(hint, panelX + 10, panelY + 8, Theme.textSecondary, false);
            this.buttons.button(canvas, panelX + panelWidth - 134, panelY + 3, 68, 18,
                    "Modules", false, () -> ClientHooks.setScreen(new AmethystScreen()));
            this.buttons.button(canvas, panelX + panelWidth - 62, panelY + 3, 56, 18,
                    "Done", true, this::method_25419);
            // The panel is converted back to screen pixels so onMouseClick can compare it with raw
            // cursor positions.
            this.panelBounds = new int[] { Math.round(panelX * this.guiScale),
                Math.round(panelY * this.guiScale), Math.round(panelWidth * this.guiScale),
                Math.round(panelHeight * this.guiScale) };
        }
        canvas.end();
    }

    /** The resize handle's top-left corner and size, screen pixels. */
    private static int[] handleBounds(int[] bounds) {
        // Returns {x, y, size}: a 6 px square set 4 px in from the bottom-right corner. Bounds
        // {10, 20, 100, 40} give a handle at (106, 56).
        int size = 6;
        return new int[] {
            bounds[0] + bounds[2] - size / 2 - 1,
            bounds[1] + bounds[3] - size / 2 - 1,
            size
        };
    }

    /** Centred hub chrome: crystal, spaced title, and the three launcher actions. */
    private void drawToolbar(Canvas canvas, boolean empty) {
        // Each of the three designs sets left, right, top and buttonY, which together make the
        // panelBounds rectangle at the end.
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;

        String hubDesign = SettingsManager.hubDesign;
        int buttonHeight = 26;
        int buttonY;
        int top;
        int left;
        int right;
        if (hubDesign.equals("pill")) {
            // One-line mark next to the same three entry points as the other designs.
            String pillTitle = "Amethyst";
            int titleWidth = canvas.textWidth(pillTitle, false);
            int modulesWidth = 84;
            int buttonSize = buttonHeight;
            // Sums the crystal area (32), title, 12 gap, 1 px divider, 8 padding, Mods pill, 6
            // gap, two square buttons with a 4 gap, and 6 trailing. With a 48 px title this gives
            // 253.
            int width = 32 + titleWidth + 12 + 1 + 8 + modulesWidth + 6 + buttonSize + 4 + buttonSize + 6;
            left = centerX - width / 2;
            buttonY = centerY - buttonHeight / 2;
            top = buttonY;
            Draw.borderedRoundedRect(canvas, left, buttonY, width, buttonHeight, buttonHeight / 2f,
                Draw.withAlpha(Theme.bgPanel, 0.88f), Draw.withAlpha(Theme.accentPressed, 0.45f));
            canvas.drawTexture("minecraft:textures/block/amethyst_cluster.png", left + 10, buttonY + 5, 16);
            drawTitle(canvas, pillTitle, left + 32, buttonY + 9, 1.0f);
            int dividerX = left + 32 + titleWidth + 12;
            canvas.fill(dividerX, buttonY + 6, dividerX + 1, buttonY + buttonHeight - 6,
                Draw.withAlpha(Theme.accentPressed, 0.35f));
            // Skips the 1 px divider plus 8 px of padding.
            int buttonX = dividerX + 9;
            drawModulesButton(canvas, buttonX, buttonY + 3, modulesWidth, buttonHeight - 6);
            drawIconButton(canvas, buttonX + modulesWidth + 6, buttonY + 3, buttonHeight - 6,
                "shirt", () -> ClientHooks.setScreen(new AmethystScreen().openCosmetics()), true);
            drawIconButton(canvas, buttonX + modulesWidth + 6 + buttonSize, buttonY + 3, buttonHeight - 6,
                "settings", () -> ClientHooks.setScreen(new AmethystScreen().openSettings()), true);
            right = left + width;
        } else {
            // Stacked layout measured from top: crystal at top, title at +40, subtitle at +66,
            // buttons at +84.
            top = centerY - 62;
            canvas.drawTexture("minecraft:textures/block/amethyst_cluster.png", centerX - 18, top, 36);
            String title = "Amethyst";
            // The title is drawn at 2.5x, so half its scaled width is textWidth * 1.25, which
            // centres it.
            drawTitle(canvas, title,
                centerX - Math.round(canvas.textWidth(title, false) * 1.25f), top + 40, 2.5f);
            String subtitle = "Client";
            canvas.drawText(subtitle, centerX - canvas.textWidth(subtitle, false) / 2,
                top + 66, Theme.textSecondary, false);

            buttonY = top + 84;
            int modulesWidth = 150;
            if (hubDesign.equals("classic")) {
                int gap = 6;
                // The Mods pill is centred on centerX, with a framed icon button 6 px outside each
                // end.
                int groupStart = centerX - modulesWidth / 2;
                drawIconButton(canvas, groupStart - gap - buttonHeight, buttonY, buttonHeight,
                    "shirt", () -> ClientHooks.setScreen(new AmethystScreen().openCosmetics()), false);
                drawModulesButton(canvas, groupStart, buttonY, modulesWidth, buttonHeight);
                drawIconButton(canvas, groupStart + modulesWidth + gap, buttonY, buttonHeight,
                    "settings", () -> ClientHooks.setScreen(new AmethystScreen().openSettings()), false);
                left = groupStart - gap - buttonHeight;
                right = groupStart + modulesWidth + gap + buttonHeight;
            } else {
                int inset = 4;
                int gap = 9;
                // 4 + 26 + 9 + 150 + 9 + 26 + 4 = 228, so the capsule starts 114 px left of
                // centre.
                int groupWidth = inset + buttonHeight + gap + modulesWidth + gap + buttonHeight + inset;
                int groupHeight = buttonHeight + 8;
                int groupStart = centerX - groupWidth / 2;
                Draw.borderedRoundedRect(canvas, groupStart, buttonY - inset, groupWidth, groupHeight,
                    groupHeight / 2f,
                    Draw.withAlpha(Theme.bgPanel, 0.88f), Draw.withAlpha(Theme.accentPressed, 0.45f));
                drawIconButton(canvas, groupStart + inset, buttonY, buttonHeight,
                    "shirt", () -> ClientHooks.setScreen(new AmethystScreen().openCosmetics()), true);
                // One-pixel dividers sit gap / 2 (4 px) into each gap between the icons and the
                // Mods pill.
                canvas.fill(groupStart + inset + buttonHeight + gap / 2, buttonY + 6,
                    groupStart + inset + buttonHeight + gap / 2 + 1, buttonY + buttonHeight - 6,
                    Draw.withAlpha(Theme.accentPressed, 0.35f));
                drawModulesButton(canvas, groupStart + inset + buttonHeight + gap,
                    buttonY, modulesWidth, buttonHeight);
                canvas.fill(groupStart + groupWidth - inset - buttonHeight - gap / 2 - 1, buttonY + 6,
                    groupStart + groupWidth - inset - buttonHeight - gap / 2, buttonY + buttonHeight - 6,
                    Draw.withAlpha(Theme.accentPressed, 0.35f));
                drawIconButton(canvas, groupStart + groupWidth - inset - buttonHeight, buttonY, buttonHeight,
                    "settings", () -> ClientHooks.setScreen(new AmethystScreen().openSettings()), true);
                left = groupStart;
                right = groupStart + groupWidth;
            }
        }

        if (this.showHint) {
            drawLabel(canvas, empty
                    ? "Turn on HUD modules in Mods to place them here."
                    : "Drag HUD items to move them \u00b7 drag the corner to resize \u00b7 right-click for settings",
                centerX, canvas.getHeight() - 22, Theme.textMuted);
        }
        // Covers left..right horizontally and from top to 6 px under the button row, scaled to
        // screen pixels; left 100 at guiScale 2 becomes 200.
        this.panelBounds = new int[] { Math.round(left * this.guiScale), Math.round(top * this.guiScale),
            Math.round((right - left) * this.guiScale),
            Math.round((buttonY + buttonHeight + 6 - top) * this.guiScale) };
    }

    /** Spaced glyph-by-glyph title reveal - staggered fade and rise after the screen opens. */
    private void drawTitle(Canvas canvas, String title, int x, int y, float size) {
        long age = System.currentTimeMillis() - this.startTime;
        boolean animate = PerformanceModule.nameAnimationEnabled();
        float cursor = x;
        for (int i = 0; i < title.length(); i++) {
            String glyph = title.substring(i, i + 1);
            // Glyph i starts 45 ms after the previous one and fades in over 260 ms. ease = 1 - (1
            // - f)² slows the end of the motion. At age 220 ms, glyph 2 has fade 0.5 and ease
            // 0.75, so it sits 1.5 * size px below its rest line. With animation off, fade is 1
            // and glyphs are static.
            float fade = animate ? Math.max(0f, Math.min(1f, (age - i * 45L) / 260f)) : 1f;
            float ease = 1f - (1f - fade) * (1f - fade);
            canvas.push();
            canvas.translate(cursor, y + (1f - ease) * 6f * size);
            canvas.scale(size);
            canvas.drawText(glyph, 0, 0, Draw.withAlpha(Theme.textPrimary, ease), false);
            canvas.pop();
            // Glyphs are drawn one at a time, so the cursor advances by each glyph's scaled width.
            cursor += canvas.textWidth(glyph, false) * size;
        }
    }

    /** Twenty-eight drifting sparkles from a fixed seed. */
    private void drawSparkles(DrawContext context) {
        if (!PerformanceModule.menuEffectsEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Re-seeding every frame gives each sparkle the same speed, x, size and alpha on every
        // frame, so only time moves them; reordering the rng calls would reshuffle all of them.
        Random rng = new Random(7L);
        for (int i = 0; i < 28; i++) {
            float speed = 0.006f + rng.nextFloat() * 0.012f;
            float radius = 1.5f + rng.nextFloat() * 2.5f;
            float x = rng.nextFloat() * this.field_22789;
            float start = this.field_22790 + 20;
            // The phase plus now * speed, taken modulo start (height + 20), makes y fall from
            // height + 10 toward -10 as time grows, so sparkles rise and wrap to the bottom.
            float y = start - ((rng.nextFloat() * start + now * speed) % start) - 10;
            float alpha = 0.12f + rng.nextFloat() * 0.25f;
            context.push();
            context.translate(x, y);
            // Spin speed is tied to the sparkle's rise speed, four times its value in degrees per
            // millisecond.
            context.rotate(45 + (now * speed * 4) % 360);
            context.fill(Math.round(-radius), Math.round(-radius * 1.5f),
                Math.round(radius), Math.round(radius * 1.5f), Draw.withAlpha(0xFFB48CFF, alpha));
            context.pop();
        }
    }

    /** The hub design's background wash; transparent leaves the game unchanged. */
    private int backgroundColor() {
        // "transparent" clears nothing and "default" matches the editor wash; any other value
        // selects an opaque wash picked by the light or dark theme.
        return switch (SettingsManager.hubBackground) {
            case "transparent" -> 0x00000000;
            case "default" -> 0x40000000;
            default -> Theme.getTheme().equals("light") ? 0xC8EDE6F7 : 0xE0141119;
        };
    }

    /** The accent pill with a grid icon and the "Mods" label. */
    private void drawModulesButton(Canvas canvas, int x, int y, int width, int buttonHeight) {
        Draw.roundedRect(canvas, x, y, width, buttonHeight, buttonHeight / 2f,
            this.buttons.isHovered(x, y, width, buttonHeight) ? Theme.accentHover : Theme.accent);
        int iconSize = 12;
        String label = "Mods";
        int contentWidth = iconSize + 5 + canvas.textWidth(label, false);
        // Icon, 5 px gap and label are centred as one block inside the pill.
        int textX = x + (width - contentWidth) / 2;
        canvas.drawIcon("grid", textX, y + (buttonHeight - iconSize) / 2, iconSize, 0xFFFFFFFF);
        canvas.drawText(label, textX + iconSize + 5, y + (buttonHeight - 8) / 2, 0xFFFFFFFF, false);
        // The click area is registered on every draw, so the pill stays clickable only while it is
        // drawn.
        this.buttons.clickArea(x, y, width, buttonHeight, () -> ClientHooks.setScreen(new AmethystScreen()));
    }

    private static void drawLabel(
        Canvas canvas, String text, int centerX, int top, int textColor
    ) {
        // The pill is 14 px tall, with 7 px of padding on each side of the text.
        int width = canvas.textWidth(text, false) + 14;
        Draw.roundedRect(canvas, centerX - width / 2, top, width, 14, 7f, Draw.withAlpha(Theme.bgPanel, 0.7f));
        canvas.drawText(text, centerX - width / 2 + 7, top + 3, textColor, false);
    }

    private void drawButton(
        Canvas canvas, int x, int y, int width, int buttonHeight,
        String label, Runnable action
    ) {
        boolean hot = this.buttons.isHovered(x, y, width, buttonHeight);
        Draw.borderedRoundedRect(canvas, x, y, width, buttonHeight, 6f,
            Draw.withAlpha(hot ? Theme.bgHover : Theme.bgPanel, 0.86f),
            hot ? Theme.accentPressed : Theme.borderSubtle);
        canvas.drawText(label, x + (width - canvas.textWidth(label, true)) / 2,
            y + (buttonHeight - 8) / 2, hot ? Theme.textPrimary : Theme.textSecondary, true);
        this.buttons.clickArea(x, y, width, buttonHeight, action);
    }

    /** Square launcher button: a bare icon with a hover disc, or a framed rounded square. */
    private void drawIconButton(
        Canvas canvas, int x, int y, int size,
        String icon, Runnable action, boolean glyphDisc
    ) {
        boolean hot = this.buttons.isHovered(x, y, size, size);
        // With glyphDisc, a disc is drawn only on hover; without it, a framed rounded square is
        // always drawn.
        if (glyphDisc) {
            if (hot) {
                Draw.roundedRect(canvas, x, y, size, size, size / 2f, Draw.withAlpha(Theme.accent, 0.25));
            }
        } else {
            Draw.borderedRoundedRect(canvas, x, y, size, size, 8f,
                Draw.withAlpha(hot ? Theme.bgHover : Theme.bgPanel, 0.88f),
                hot ? Theme.accentPressed : Draw.withAlpha(Theme.accentPressed, 0.45f));
        }
        canvas.drawIcon(icon, x + (size - 12) / 2, y + (size - 12) / 2, 12,
            hot ? Theme.textPrimary : Theme.textSecondary);
        this.buttons.clickArea(x, y, size, size, action);
    }

    /**
     * Snaps one axis against the screen midline, the edge margins, and the other
     * modules' edges and centres. Returns the snapped top/left, recording the
     * line for {@link #renderContent}.
     */
    private int snapAxis(int position, int extent, int screenExtent, boolean horizontal) {
        // Targets on this axis: the two margin lines, the midline, and each other module's start,
        // centre and end.
        List<Integer> targets = new ArrayList<>(List.of(
            GRID_MARGIN, screenExtent / 2, screenExtent - GRID_MARGIN));
        for (HudElement2 module : listModules()) {
            if (module == this.draggedModule) continue;
            int[] b = moduleBounds(module);
            int edge = horizontal ? b[0] : b[1];
            int span = horizontal ? b[2] : b[3];
            targets.add(edge);
            targets.add(edge + span / 2);
            targets.add(edge + span);
        }
        int best = position;
        int bestDistance = SNAP_DISTANCE + 1;
        int bestLine = -1;
        for (int target : targets) {
            // Tries the module's start, centre and end against the target; the stored shift moves
            // the top-left so the matching part lands on the target.
            for (int[] candidate : new int[][] {
                { target - position, target },
                { target - (position + extent / 2), target },
                { target - (position + extent), target }
            }) {
                // Strict comparison keeps the first candidate found on ties. Position 98 and
                // extent 40 on a 240 px screen put the centre at 118, 2 px from the midline 120,
                // so the result is 100 with a line at 120.
                if (Math.abs(candidate[0]) < bestDistance) {
                    bestDistance = Math.abs(candidate[0]);
                    best = position + candidate[0];
                    bestLine = candidate[1];
                }
            }
        }
        if (bestLine >= 0 && bestDistance <= SNAP_DISTANCE) {
            // horizontal snapping draws a vertical line (axis 0). The position is clamped to
            // screenExtent - 1 so a target equal to the screen extent stays visible.
            this.snapLines.add(new int[] { horizontal ? 0 : 1, Math.min(bestLine, screenExtent - 1) });
            return best;
        }
        return position;
    }

    @Override
    public void method_25419() {
        // Saves before switching screens, so edits marked dirty during this session are written on
        // close.
        SettingsManager.saveIfDirty();
        ClientHooks.setScreen(this.parent);
    }

    @Override
    protected boolean onMouseClick(double mouseX, double mouseY, int button, boolean altDown) {
        // Toolbar buttons live in canvas units, using the guiScale from the last render.
        double guiX = mouseX / this.guiScale;
        double guiY = mouseY / this.guiScale;
        // Toolbar buttons and the drag area get the first chance at a left press.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && (this.buttons.mouseClicked(guiX, guiY) || this.dragArea.mouseClicked(mouseX, mouseY))) {
            return true;
        }
        // Clicks over the panel are consumed even when they miss every module.
        boolean onPanel = mouseX >= this.panelBounds[0] && mouseY >= this.panelBounds[1]
                && mouseX < this.panelBounds[0] + this.panelBounds[2]
                && mouseY < this.panelBounds[1] + this.panelBounds[3];

        List<HudElement2> modules = listModules();

        // Topmost handle takes precedence over the module body underneath it.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // The handle's hit box is one pixel larger on each side (8x8). It is checked on every
            // module before any body, so a handle overlapping a neighbour wins.
            for (int i = modules.size() - 1; i >= 0; i--) {
                HudElement2 module = modules.get(i);
                int[] bounds = moduleBounds(module);
                int[] handle = handleBounds(bounds);
                if (mouseX >= handle[0] - 1 && mouseY >= handle[1] - 1
                        && mouseX < handle[0] + handle[2] + 1 && mouseY < handle[1] + handle[2] + 1) {
                    this.activeModule = module;
                    this.resizedModule = module;
                    // The corner from the start of the resize stays fixed; onMouseDrag measures
                    // the new size from it.
                    this.dragOffsetX = bounds[0];
                    this.dragOffsetY = bounds[1];
                    return true;
                }
            }
        }

        for (int i = modules.size() - 1; i >= 0; i--) {
            HudElement2 module = modules.get(i);
            int[] bounds = moduleBounds(module);
            if (mouseX >= bounds[0] && mouseY >= bounds[1]
                    && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3]) {
                // A right press opens the module's settings; any other button reaching here starts
                // a drag.
                if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                    ClientHooks.setScreen(new AmethystScreen(module));
                    return true;
                }
                this.activeModule = module;
                this.draggedModule = module;
                // moduleBounds already includes the module's own scale.
                this.grabOffsetX = mouseX - bounds[0];
                this.grabOffsetY = mouseY - bounds[1];
                this.moduleX = bounds[0];
                this.moduleY = bounds[1];
                return true;
            }
        }
        // A press on empty space deselects.
        this.activeModule = null;
        return onPanel;
    }

    @Override
    protected boolean onMouseDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.resizedModule != null) {
            // Takes the larger of cursor distance over unscaled width or height, from the fixed
            // corner. Corner (100, 50), size 80x20 and cursor (220, 70) give max(1.5, 1.0) = 1.5;
            // Math.max(1, …) guards zero sizes.
            float wanted = Math.max(
                (float) ((mouseX - this.dragOffsetX) / Math.max(1, this.resizedModule.getWidth())),
                (float) ((mouseY - this.dragOffsetY) / Math.max(1, this.resizedModule.getHeight())));
            // Steps of 0.05.
            float scale = Math.max(0.5f, Math.min(3.0f,
                Math.round(wanted * 20) / 20.0f));
            // Re-places only on change, passing the start corner and the new scaled size, so the
            // top-left corner stays put as the module grows.
            if (scale != this.resizedModule.placement.scale) {
                this.resizedModule.placement.scale = scale;
                this.resizedModule.placement.place(this.dragOffsetX, this.dragOffsetY,
                    Math.round(this.resizedModule.getWidth() * scale),
                    Math.round(this.resizedModule.getHeight() * scale),
                    this.field_22789, this.field_22790);
            }
            return true;
        }
        if (this.draggedModule == null) {
            return false;
        }
        // The size comes from the current scale; the position part of the bounds is not used here.
        int[] bounds = moduleBounds(this.draggedModule);
        int width = bounds[2];
        int height = bounds[3];
        int targetX = (int) Math.round(mouseX - this.grabOffsetX);
        int targetY = (int) Math.round(mouseY - this.grabOffsetY);
        // Cleared on each move so only the snaps from this step are drawn.
        this.snapLines.clear();
        targetX = snapAxis(targetX, width, this.field_22789, true);
        targetY = snapAxis(targetY, height, this.field_22790, false);
        // Keep the module fully on screen.
        this.moduleX = Math.max(0, Math.min(this.field_22789 - width, targetX));
        this.moduleY = Math.max(0, Math.min(this.field_22790 - height, targetY));
        return true;
    }

    @Override
    protected boolean onMouseRelease(double mouseX, double mouseY, int button) {
        this.dragArea.mouseReleased();
        // The placement was already updated during the drag, so release only ends the resize and
        // marks settings dirty.
        if (this.resizedModule != null) {
            this.resizedModule = null;
            SettingsManager.markDirty();
            return true;
        }
        if (this.draggedModule != null) {
            // moduleBounds still sees draggedModule here and returns the dragged position;
            // clearing draggedModule first would commit the old placement instead.
            int[] bounds = moduleBounds(this.draggedModule);
            this.draggedModule.placement.place(bounds[0], bounds[1], bounds[2], bounds[3],
                this.field_22789, this.field_22790);
            this.draggedModule = null;
            this.snapLines.clear();
            SettingsManager.markDirty();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The topmost module under the cursor takes the scroll.
        List<HudElement2> modules = listModules();
        for (int i = modules.size() - 1; i >= 0; i--) {
            HudElement2 module = modules.get(i);
            int[] bounds = moduleBounds(module);
            if (mouseX >= bounds[0] && mouseY >= bounds[1]
                    && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3]) {
                // Steps by ±0.1, rounds to tenths and clamps to 0.5–3.0: 1.0 scrolled up becomes
                // 1.1. Unlike a corner resize, this does not call placement.place.
                module.placement.scale = Math.max(0.5f, Math.min(3.0f,
                    Math.round((module.placement.scale + (scrollY > 0 ? 0.1f : -0.1f)) * 10) / 10.0f));
                SettingsManager.markDirty();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onKeyPress(int keyCode, String scanCode, boolean keyState) {
        // Escape closes either mode; in the hub, a scanCode equal to the configured menu key also
        // closes it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                || (this.amethystMode && scanCode.equals(SettingsManager.menuKey))) {
            method_25419();
            return true;
        }
        return false;
    }
}
