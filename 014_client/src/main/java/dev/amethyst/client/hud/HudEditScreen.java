/*
 * Lets the player move and resize the HUD elements of active modules, either over a parent screen
 * or as a standalone start page with shortcut buttons. Each frame draws every element at its
 * resolved position, with outlines, resize handles and an info tag. It then draws a bottom panel
 * or welcome panel and keeps that panel's pixel rectangle in bounds for click handling. A press
 * picks a resize handle or an element; drags update a live position or scale; release writes the
 * result into the element's layout and saves. Scrolling over an element rescales it at once.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.core.ClientController;
import dev.amethyst.client.cosmetics.ButtonList;
import dev.amethyst.client.cosmetics.ClickGuiScreen;
import dev.amethyst.client.cosmetics.Colors;
import dev.amethyst.client.cosmetics.MenuScreen;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.util.AbstractAmethystScreen;
import dev.amethyst.client.util.ClientHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class HudEditScreen extends AbstractAmethystScreen {
    /**
     * SNAP_RANGE is the largest distance in pixels at which snapCoordinate pulls an edge or centre
     * onto a guide; MARGIN insets the screen-edge guides.
     */
    private static final int SNAP_RANGE = 4, MARGIN = 2;
    private final class_437 parentScreen;
    private final boolean standalone;
    private final ButtonList dragArea = new ButtonList();
    private final ButtonList buttons = new ButtonList();
    /**
     * Scale of the HudRenderer space from the last render; panel button hit tests divide raw mouse
     * coordinates by it, so until the first frame it is 1.
     */
    private float guiScale = 1F;
    /**
     * Panel rectangle {x, y, width, height} in raw screen pixels, rebuilt every frame; a click
     * inside it that hits nothing else is still consumed.
     */
    private int[] bounds = {0, 0, 0, 0};
    /**
     * The selected element gets the accent outline and handle; the dragged and resizing elements
     * are set on press and cleared on release.
     */
    private HudElement2 selectedElement, draggedElement, resizingElement;
    private int resizeStartX, resizeStartY;
    /**
     * Guide lines for the current drag, each {0 for a vertical line at x or 1 for a horizontal
     * line at y, position}; cleared on every drag step and on release.
     */
    private final List<int[]> snapLines = new ArrayList<>();
    /**
     * Offset of the grab point from the element's top-left corner, so the element does not jump to
     * the cursor when a drag starts.
     */
    private double dragOffsetX, dragOffsetY;
    /**
     * Live top-left corner of the dragged element; getElementBounds reports it instead of the
     * layout until release commits it.
     */
    private int elementX, elementY;

    public HudEditScreen(class_437 parentScreen, HudElement2 element) { this(parentScreen, element, false); }

    private HudEditScreen(class_437 parentScreen, HudElement2 element, boolean standalone) {
        super(class_2561.method_43470(standalone ? "Amethyst" : "Edit HUD"));
        this.parentScreen = parentScreen;
        selectedElement = element;
        this.standalone = standalone;
    }

    public static HudEditScreen createStandalone() {
        return new HudEditScreen(null, null, true);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected boolean isStandalone() {
        return standalone;
    }

    /**
     * Gathers HUD elements from the active modules in registry order; render draws them in this
     * order, so later ones lie on top, which is why the click loops walk the list backwards.
     */
    private List<HudElement2> collectElements() {
        List<HudElement2> result = new ArrayList<>();
        for (Module module : ModuleRegistry.getActiveModules()) {
            if (module instanceof HudElement2 element) result.add(element);
        }
        return result;
    }

    /**
     * Returns {x, y, width, height} in screen pixels, the size being base size times layout scale,
     * rounded; e.g. base 80x20 at scale 1.5 gives 120x30.
     */
    private int[] getElementBounds(HudElement2 element) {
        int width = Math.round(element.getBaseWidth() * element.layout.scale);
        int height = Math.round(element.getBaseHeight() * element.layout.scale);
        return element == draggedElement
                ? new int[]{elementX, elementY, width, height}
                : new int[]{element.layout.resolveX(field_22789, width), element.layout.resolveY(field_22790, height), width, height};
    }

    @Override
    protected void renderContent(DrawContext context, int mouseX, int mouseY, float tickDelta) {
        dragArea.updateMouse(mouseX, mouseY);
        // Standalone mode fills the screen with Colors.BACKDROP, otherwise with a translucent
        // black over the game.
        context.fill(0, 0, field_22789, field_22790, standalone ? Colors.BACKDROP : 0x40000000);

        for (int[] line : snapLines) {
            if (line[0] == 0) context.fill(line[1], 0, line[1] + 1, field_22790, Colors.ACCENT);
            else context.fill(0, line[1], field_22789, line[1] + 1, Colors.ACCENT);
        }

        List<HudElement2> elements = collectElements();
        HudElement2 hovered = null;
        for (HudElement2 element : elements) {
            int[] rect = getElementBounds(element);
            // Each element renders in its own local space, translated to its corner and scaled,
            // and the matrix is popped so the next element starts untransformed.
            context.push();
            context.translate(rect[0], rect[1]);
            context.scale(element.layout.scale);
            element.render(context, true);
            context.pop();

            boolean active = dragArea.isHovered(rect[0], rect[1], rect[2], rect[3]);
            if (active) hovered = element;
            // Accent outline for the selected, dragged or resizing element, muted text colour when
            // hovered, and a faded outline otherwise.
            int border = element != selectedElement && element != draggedElement && element != resizingElement
                    ? (active ? Colors.TEXT_MUTED : Draw.withAlpha(Colors.OUTLINE, 0.6))
                    : Colors.ACCENT;
            Draw.outline(context, rect[0] - 1, rect[1] - 1, rect[2] + 2, rect[3] + 2, border);

            if (element == selectedElement || element == resizingElement || active) {
                int[] handle = getHandleBounds(rect);
                // The handle is square, so its size handle[2] serves as both width and height.
                boolean handleActive = element == resizingElement || dragArea.isHovered(handle[0], handle[1], handle[2], handle[2]);
                context.fill(handle[0], handle[1], handle[0] + handle[2], handle[1] + handle[2], handleActive ? Colors.ACCENT_BRIGHT : Colors.ACCENT);
                context.fill(handle[0] + 1, handle[1] + 1, handle[0] + handle[2] - 1, handle[1] + handle[2] - 1, handleActive ? Colors.TEXT : Colors.BACKGROUND);
            }
        }

        HudElement2 infoElement = resizingElement != null ? resizingElement : hovered;
        // The tag shows while nothing is being dragged or throughout a resize; a plain move hides
        // it.
        if (infoElement != null && (draggedElement == null && resizingElement == null || resizingElement != null)) {
            String label = infoElement.info.getName() + "  " + Math.round(infoElement.layout.scale * 100) + "%";
            int[] rect = getElementBounds(infoElement);
            int tagWidth = context.textWidth(label, false) + 10;
            // The tag sits 15 px above the element, or 3 px below it when the element is within 16
            // px of the top edge.
            int tagY = rect[1] > 16 ? rect[1] - 15 : rect[1] + rect[3] + 3;
            Draw.fillRounded(context, rect[0], tagY, tagWidth, 12, 3, Colors.BACKGROUND);
            context.drawText(label, rect[0] + 5, tagY + 2, Colors.TEXT, false);
        }

        // The panel is drawn in HudRenderer's scaled space, so the mouse passed to buttons is
        // divided by guiScale, while the element hit tests above use raw pixels.
        HudRenderer hud = HudRenderer.begin(context);
        guiScale = hud.getScale();
        buttons.updateMouse(mouseX / guiScale, mouseY / guiScale);
        if (standalone) {
            drawWelcomePanel(hud, elements.isEmpty());
        } else {
            String hint = elements.isEmpty()
                    ? "No HUD modules are on."
                    : "Drag to move. Drag the corner or scroll to resize. Right-click for settings.";
            // The extra 150 px leaves room for the two buttons placed from the right end: Modules
            // spans from 134 to 66 px before it, and Done from 62 to 6.
            int panelWidth = hud.textWidth(hint, false) + 150;
            int panelX = (hud.getWidth() - panelWidth) / 2;
            int panelY = hud.getHeight() / 2 + 24;
            Draw.fillRoundedOutlined(hud, panelX, panelY, panelWidth, 24, 6, Draw.withAlpha(Colors.PANEL, 0.86F), Colors.BORDER);
            hud.drawText(hint, panelX + 10, panelY + 8, Colors.TEXT_MUTED, false);
            buttons.drawButton(hud, panelX + panelWidth - 134, panelY + 3, 68, 18, "Modules", false, () -> ClientHelper.setScreen(MenuScreen.create(this)));
            buttons.drawButton(hud, panelX + panelWidth - 62, panelY + 3, 56, 18, "Done", true, this::method_25419);
            // Converts the panel rectangle back to raw pixels so onMouseClicked can compare it
            // with unscaled mouse coordinates.
            bounds = new int[]{Math.round(panelX * guiScale), Math.round(panelY * guiScale), Math.round(panelWidth * guiScale), Math.round(24 * guiScale)};
        }
        hud.end();
    }

    private static int[] getHandleBounds(int[] rect) {
        // Places a 6 px square whose centre is 1 px up and left of the bottom-right corner; for
        // rect {10, 20, 40, 30} it returns {46, 46, 6}.
        int size = 6;
        return new int[]{rect[0] + rect[2] - size / 2 - 1, rect[1] + rect[3] - size / 2 - 1, size};
    }

    private void drawWelcomePanel(HudRenderer hud, boolean empty) {
        int centerX = hud.getWidth() / 2;
        int y = hud.getHeight() / 2 - 58;
        hud.drawTexture("minecraft:textures/block/amethyst_cluster.png", centerX - 20, y, 40);

        String title = "AMETHYST";
        hud.push();
        // Text drawn at scale 2 is twice its measured width, so shifting left by one full measured
        // width centres it.
        hud.translate(centerX - hud.textWidth(title, true), y + 46);
        hud.scale(2F);
        hud.drawText(title, 0, 0, Colors.TEXT, true);
        hud.pop();
        String subtitle = "CLIENT";
        hud.drawText(subtitle, centerX - hud.textWidth(subtitle, false) / 2, y + 68, Colors.TEXT_MUTED, false);

        y += 84;
        int buttonSize = 22, width = 120, gap = 6;
        int x = centerX - width / 2;
        drawIconButton(hud, x - gap - buttonSize, y, buttonSize, "shirt", () -> ClientHelper.setScreen(new ClickGuiScreen().openCosmetics()));
        drawButton(hud, x, y, width, buttonSize, "MODS", () -> ClientHelper.setScreen(MenuScreen.create(this)));
        drawIconButton(hud, x + width + gap, y, buttonSize, "settings", () -> ClientHelper.setScreen(new ClickGuiScreen().openSettings()));
        String hint = empty
                ? "Turn on HUD modules in Mods to place them here."
                : "Drag HUD items to move them \u00b7 drag the corner to resize \u00b7 right-click for settings";
        drawTag(hud, hint, centerX, y + buttonSize + 8, Colors.TEXT_MUTED);

        // The bounds span the wider of the button row and the hint text, padded by 4 px, and run
        // vertically from the logo top (y - 84 after the shift) to below the hint tag.
        int rawLeft = Math.min(x - gap - buttonSize, centerX - hud.textWidth(hint, false) / 2) - 4;
        int rawRight = Math.max(x + width + gap + buttonSize, centerX + hud.textWidth(hint, false) / 2) + 4;
        bounds = new int[]{Math.round(rawLeft * guiScale), Math.round((y - 84) * guiScale), Math.round((rawRight - rawLeft) * guiScale), Math.round(((y + buttonSize + 22) - (y - 84)) * guiScale)};
    }

    private static void drawTag(HudRenderer hud, String text, int centerX, int y, int color) {
        int width = hud.textWidth(text, false) + 14;
        Draw.fillRounded(hud, centerX - width / 2, y, width, 14, 7, Draw.withAlpha(Colors.PANEL, 0.7F));
        hud.drawText(text, centerX - width / 2 + 7, y + 3, color, false);
    }

    private void drawButton(HudRenderer hud, int x, int y, int width, int height, String label, Runnable action) {
        boolean active = buttons.isHovered(x, y, width, height);
        Draw.fillRoundedOutlined(hud, x, y, width, height, 6, Draw.withAlpha(active ? Colors.PANEL_HOVER : Colors.PANEL, 0.86F), active ? Colors.ACCENT : Colors.BORDER);
        hud.drawText(label, x + (width - hud.textWidth(label, true)) / 2, y + (height - 8) / 2, active ? Colors.TEXT : Colors.TEXT_MUTED, true);
        buttons.addClickArea(x, y, width, height, action);
    }

    private void drawIconButton(HudRenderer hud, int x, int y, int size, String texture, Runnable action) {
        boolean active = buttons.isHovered(x, y, size, size);
        Draw.fillRoundedOutlined(hud, x, y, size, size, 6, Draw.withAlpha(active ? Colors.PANEL_HOVER : Colors.PANEL, 0.86F), active ? Colors.ACCENT : Colors.BORDER);
        hud.drawIcon(texture, x + (size - 12) / 2, y + (size - 12) / 2, 12, active ? Colors.TEXT : Colors.TEXT_MUTED);
        buttons.addClickArea(x, y, size, size, action);
    }

    @Override
    public void method_25419() {
        // Notifies the controller before switching to the parent screen, which is null in
        // standalone mode.
        ClientController.onHudEditorClosed();
        ClientHelper.setScreen(parentScreen);
    }

    @Override
    protected boolean onMouseClicked(double mouseX, double mouseY, int button, boolean drag) {
        // Left clicks go first to the panel buttons in scaled coordinates, then to dragArea in raw
        // ones; if either consumes the click, handling ends.
        if (button == 0 && (buttons.click(mouseX / guiScale, mouseY / guiScale) || dragArea.click(mouseX, mouseY))) return true;
        boolean overPanel = mouseX >= bounds[0] && mouseY >= bounds[1] && mouseX < bounds[0] + bounds[2] && mouseY < bounds[1] + bounds[3];
        List<HudElement2> elements = collectElements();

        // Resize handles are tested before element bodies, topmost first, with a 1 px margin,
        // because a handle overhangs its element and may lie over a neighbour.
        if (button == 0) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                HudElement2 element = elements.get(i);
                int[] rect = getElementBounds(element);
                int[] handle = getHandleBounds(rect);
                if (mouseX >= handle[0] - 1 && mouseY >= handle[1] - 1 && mouseX < handle[0] + handle[2] + 1 && mouseY < handle[1] + handle[2] + 1) {
                    selectedElement = resizingElement = element;
                    // The top-left corner stays fixed during a resize and is the origin for the
                    // scale computation.
                    resizeStartX = rect[0];
                    resizeStartY = rect[1];
                    return true;
                }
            }
        }
        for (int i = elements.size() - 1; i >= 0; i--) {
            HudElement2 element = elements.get(i);
            int[] rect = getElementBounds(element);
            if (mouseX >= rect[0] && mouseY >= rect[1] && mouseX < rect[0] + rect[2] && mouseY < rect[1] + rect[3]) {
                // A right click on an element opens its settings menu; any other button starts a
                // drag.
                if (button == 1) {
                    ClientHelper.setScreen(MenuScreen.createFor(this, element));
                    return true;
                }
                selectedElement = draggedElement = element;
                dragOffsetX = mouseX - rect[0];
                dragOffsetY = mouseY - rect[1];
                elementX = rect[0];
                elementY = rect[1];
                return true;
            }
        }
        // A press on empty space clears the selection and is consumed only if it lands on the
        // panel.
        selectedElement = null;
        return overPanel;
    }

    @Override
    protected boolean onMouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (resizingElement != null) {
            // The new scale is the larger of the cursor's x and y distance from the fixed corner
            // divided by the base size, rounded to steps of 0.05 and clamped to 0.5..3. For
            // example, base width 50 with the cursor 62 px right gives 1.24, then 24.8 rounds to
            // 25, which is 1.25. A base size under 1 counts as 1 to avoid dividing by zero.
            float scale = Math.max(0.5F, Math.min(3F, Math.round(Math.max((float) ((mouseX - resizeStartX) / Math.max(1, resizingElement.getBaseWidth())), (float) ((mouseY - resizeStartY) / Math.max(1, resizingElement.getBaseHeight()))) * 20) / 20F));
            if (scale != resizingElement.layout.scale) {
                resizingElement.layout.scale = scale;
                // The layout is rewritten only when the stepped scale changes, anchored at the
                // original corner so the element grows right and down.
                resizingElement.layout.setFromBounds(resizeStartX, resizeStartY, Math.round(resizingElement.getBaseWidth() * scale), Math.round(resizingElement.getBaseHeight() * scale), field_22789, field_22790);
            }
            return true;
        }
        if (draggedElement == null) return false;
        int[] rect = getElementBounds(draggedElement);
        int width = rect[2], height = rect[3];
        int targetX = (int) Math.round(mouseX - dragOffsetX);
        int targetY = (int) Math.round(mouseY - dragOffsetY);
        // Guides are rebuilt on each step, and each axis adds at most one.
        snapLines.clear();
        targetX = snapCoordinate(targetX, width, field_22789, true);
        targetY = snapCoordinate(targetY, height, field_22790, false);
        // Clamping comes after snapping, so a snap never pushes the element off screen.
        elementX = Math.max(0, Math.min(field_22789 - width, targetX));
        elementY = Math.max(0, Math.min(field_22790 - height, targetY));
        return true;
    }

    // Snaps the element's start, centre or end to the screen margins, the screen centre or another element's edges and centre.
    private int snapCoordinate(int position, int size, int bound, boolean horizontal) {
        List<Integer> points = new ArrayList<>(List.of(MARGIN, bound / 2, bound - MARGIN));
        for (HudElement2 element : collectElements()) {
            if (element == draggedElement) continue;
            int[] rect = getElementBounds(element);
            int start = horizontal ? rect[0] : rect[1], length = horizontal ? rect[2] : rect[3];
            points.add(start);
            points.add(start + length / 2);
            points.add(start + length);
        }
        // bestDistance starts above SNAP_RANGE, so only offsets of 4 or less win, and the strict
        // less-than keeps the first of equal candidates. Example on a 200 px wide screen: position
        // 98 and size 20 give a start offset of 2 to the centre guide at 100, so the element snaps
        // to 100 and a line is drawn there.
        int bestPosition = position, bestDistance = SNAP_RANGE + 1, bestPoint = -1;
        for (int point : points) {
            // Each guide is tried against the element's start, centre and end; each pair holds the
            // offset to move by and the guide to draw.
            for (int[] candidate : new int[][]{{point - position, point}, {point - (position + size / 2), point}, {point - (position + size), point}}) {
                int distance = Math.abs(candidate[0]);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestPosition = position + candidate[0];
                    bestPoint = candidate[1];
                }
            }
        }
        if (bestPoint >= 0 && bestDistance <= SNAP_RANGE) {
            // The guide position is capped at bound - 1 so a line at the far edge stays on screen.
            snapLines.add(new int[]{horizontal ? 0 : 1, Math.min(bestPoint, bound - 1)});
            return bestPosition;
        }
        return position;
    }

    @Override
    protected boolean onMouseReleased(double mouseX, double mouseY, int button) {
        dragArea.release();
        if (resizingElement != null) {
            resizingElement = null;
            // The resize already updated the layout during the drag, so release only ends the
            // gesture and saves.
            ClientController.save();
            return true;
        }
        if (draggedElement != null) {
            int[] rect = getElementBounds(draggedElement);
            // The dragged position is written into the layout only here; after this, elementX and
            // elementY are no longer read.
            draggedElement.layout.setFromBounds(rect[0], rect[1], rect[2], rect[3], field_22789, field_22790);
            draggedElement = null;
            snapLines.clear();
            ClientController.save();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling affects the first hit element in list order, not the topmost, and applies at
        // once with a save per notch.
        for (HudElement2 element : collectElements()) {
            int[] rect = getElementBounds(element);
            if (mouseX < rect[0] || mouseY < rect[1] || mouseX >= rect[0] + rect[2] || mouseY >= rect[1] + rect[3]) continue;
            // Steps by 0.1 in the wheel direction, rounds to tenths so float error does not build
            // up, and clamps to 0.5..3; e.g. 3.0 scrolled up becomes 3.1 and is clamped back to 3.
            element.layout.scale = Math.max(0.5F, Math.min(3F, Math.round((element.layout.scale + (verticalAmount > 0 ? 0.1F : -0.1F)) * 10) / 10F));
            ClientController.save();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onKeyPressed(int keyCode, String keyName, boolean shift) {
        // Escape (GLFW key 256) always closes the editor; in standalone mode the configured menu
        // key closes it too, and any other key passes through.
        if (keyCode != 256 && (!standalone || !keyName.equals(ClientController.menuKey))) return false;
        method_25419();
        return true;
    }
}
