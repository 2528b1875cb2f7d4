package dev.amethyst.client.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the menu tests share: where things were drawn in a frame (the host's draw lines), and the
 * player's way from the game to the hub's pages.
 */
final class Menus {
    /** One drawn thing: "fill", "quads" (menu-font text), "sprite ID" or "texture ID", its box and colour. */
    record Box(String kind, double x1, double y1, double x2, double y2, String color) {
        double w() { return x2 - x1; }
        double h() { return y2 - y1; }
        int cx() { return (int) Math.floor((x1 + x2) / 2); }
        int cy() { return (int) Math.floor((y1 + y2) / 2); }
        boolean inside(Box outer) { return x1 >= outer.x1 && x2 <= outer.x2 && y1 >= outer.y1 && y2 <= outer.y2; }
        String click() { return "click " + cx() + " " + cy(); }
    }

    private static final Pattern CORNERS = Pattern.compile("^draw (fill|quads) (-?[\\d.]+),(-?[\\d.]+) (-?[\\d.]+),(-?[\\d.]+) #(\\w{8})");
    private static final Pattern SIZED = Pattern.compile("^draw ((?:sprite|texture) \\S+) (-?[\\d.]+),(-?[\\d.]+) (\\d+)x(\\d+)(?: #(\\w{8}))?");

    private Menus() {
    }

    /** Renders a frame and returns what was drawn, in drawing order. */
    static List<Box> frame(GameSession game) {
        List<Box> boxes = new ArrayList<>();
        for (String line : game.run("frame")) {
            Matcher m = CORNERS.matcher(line);
            if (m.find()) {
                boxes.add(new Box(m.group(1), d(m, 2), d(m, 3), d(m, 4), d(m, 5), m.group(6)));
                continue;
            }
            m = SIZED.matcher(line);
            if (m.find()) {
                boxes.add(new Box(m.group(1), d(m, 2), d(m, 3), d(m, 2) + d(m, 4), d(m, 3) + d(m, 5), m.group(6)));
            }
        }
        return boxes;
    }

    private static double d(Matcher m, int group) {
        return Double.parseDouble(m.group(group));
    }

    /** All boxes that match, top to bottom, then left to right. */
    static List<Box> all(List<Box> frame, Predicate<Box> test) {
        return frame.stream().filter(test).sorted(Comparator.comparingDouble(Box::y1).thenComparingDouble(Box::x1)).toList();
    }

    /** The first box that matches, top to bottom; fails the test when none does. */
    static Box first(List<Box> frame, Predicate<Box> test, String what) {
        List<Box> found = all(frame, test);
        assertTrue(!found.isEmpty(), "nothing drawn for " + what);
        return found.get(0);
    }

    static Predicate<Box> sprite(String icon) {
        return b -> b.kind.equals("sprite amethyst:icon/" + icon);
    }

    static Predicate<Box> fill(double w, double h) {
        return b -> b.kind.equals("fill") && b.w() == w && b.h() == h;
    }

    static Predicate<Box> below(Box top) {
        return b -> b.y1 > top.y2;
    }

    /** Right of the hub's sidebar (its divider, a 1 px wide line down the panel). */
    static Predicate<Box> content(List<Box> frame) {
        Box divider = first(frame, b -> b.kind.equals("fill") && b.w() == 1 && b.h() > 300, "the sidebar divider");
        return b -> b.x1 > divider.x2;
    }

    /** An on/off switch (its 22x12 track). */
    static final Predicate<Box> SWITCH = fill(22, 12);

    /** From the game in a world: hold the menu key for a tick (the hub opens), then Mods (the module grid). */
    static void openMods(GameSession game) {
        game.run("key key.keyboard.right.shift down", "tick", "key key.keyboard.right.shift up", "tick");
        game.run(first(frame(game), sprite("grid"), "the hub's Mods button").click());
    }

    /** From any page of the menu: all modules, searched for the module by name, and its page. */
    static List<Box> openModule(GameSession game, String name, String id) {
        game.run(first(frame(game), sprite("grid"), "the All modules row").click());
        game.run(first(frame(game), sprite("search"), "the search field").click(), "type " + name);
        game.run(first(frame(game), sprite("mod_" + id).and(b -> b.w() == 14), "the " + name + " card").click());
        return frame(game);
    }
}
