/*
 * Looks key names up in one table of GLFW codes filled at class load.
 */
package standin.host;

import java.util.HashMap;
import java.util.Map;

/** Stand-in: GLFW key codes of the key names Minecraft uses (key.keyboard.*, key.mouse.*). */
final class Keys {
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        CODES.put("space", 32);
        CODES.put("apostrophe", 39);
        CODES.put("comma", 44);
        CODES.put("minus", 45);
        CODES.put("period", 46);
        CODES.put("slash", 47);
        CODES.put("semicolon", 59);
        CODES.put("equal", 61);
        CODES.put("left.bracket", 91);
        CODES.put("backslash", 92);
        CODES.put("right.bracket", 93);
        CODES.put("grave.accent", 96);
        CODES.put("escape", 256);
        CODES.put("enter", 257);
        CODES.put("tab", 258);
        CODES.put("backspace", 259);
        CODES.put("insert", 260);
        CODES.put("delete", 261);
        CODES.put("right", 262);
        CODES.put("left", 263);
        CODES.put("down", 264);
        CODES.put("up", 265);
        CODES.put("page.up", 266);
        CODES.put("page.down", 267);
        CODES.put("home", 268);
        CODES.put("end", 269);
        CODES.put("caps.lock", 280);
        for (int i = 1; i <= 12; i++) CODES.put("f" + i, 289 + i);
        CODES.put("left.shift", 340);
        CODES.put("left.control", 341);
        CODES.put("left.alt", 342);
        CODES.put("right.shift", 344);
        CODES.put("right.control", 345);
        CODES.put("right.alt", 346);
        for (char c = 'a'; c <= 'z'; c++) CODES.put(String.valueOf(c), (int) Character.toUpperCase(c));
        for (char c = '0'; c <= '9'; c++) CODES.put(String.valueOf(c), (int) c);
    }

    private Keys() {
    }

    /** The key code of key.keyboard.NAME. */
    static int code(String name) {
        // Bare names are accepted too; keypad keys and f13 to f25, which GLFW defines, are absent
        // here and throw.
        String key = name.startsWith("key.keyboard.") ? name.substring("key.keyboard.".length()) : name;
        Integer code = CODES.get(key);
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    /** The button of key.mouse.left/right/middle/N. */
    static int mouseButton(String name) {
        return switch (name) {
            case "key.mouse.left" -> 0;
            case "key.mouse.right" -> 1;
            case "key.mouse.middle" -> 2;
            default -> Integer.parseInt(name.substring("key.mouse.".length())) - 1;
        };
    }
}
