/*
 * Drives the waypoint features through scripted GameSession commands, then reads the JSON files
 * under config/amethyst/waypoints to check what reached disk. saved() parses one world's file and
 * describe() turns each entry into a "name x,y,z colour" string, so expected lists compare as
 * plain strings. Each test gets a fresh @TempDir, so any file present was written by that test's
 * own sessions. Several tests read the file only after try-with-resources has closed the session,
 * and the first test opens a second session over the same directory to check that the saved list
 * loads back.
 */
package dev.amethyst.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Waypoints: the B and U keys, the file per world, death points, shared chat lines and the Xaero import. */
class WaypointsTest {
    /**
     * JUnit makes a new folder for each test method; MapGame.start writes the profile into it, and
     * the waypoint files land under it.
     */
    @TempDir
    Path dir;

    @Test
    void bAddsOneAtThePlayerSavedAndLoadedBackAndUListsThem() throws Exception {
        try (GameSession game = MapGame.start(dir, "minimap")) {
            // Placing the player at 10,0,20 lets the saved position be told apart from the origin.
            game.run("world demo", "set pos 10 0 20");
            assertTrue(MapGame.press(game, "key.keyboard.b").contains("screen WaypointScreen"));
            // The editor opens filled in; Enter saves and closes it.
            assertTrue(game.run("key key.keyboard.enter").contains("screen none"));
        }
        // Read after the session has closed; the first waypoint added in an empty world is
        // expected to be named "Waypoint 1".
        List<JsonObject> saved = saved();
        assertEquals(1, saved.size());
        JsonObject waypoint = saved.get(0);
        assertEquals("Waypoint 1", waypoint.get("name").getAsString());
        assertEquals(List.of(10, 0, 20), List.of(waypoint.get("x").getAsInt(), waypoint.get("y").getAsInt(), waypoint.get("z").getAsInt()));
        assertEquals("minecraft:overworld", waypoint.get("dimension").getAsString());

        // A second session over the same folder must show the waypoint the first session wrote.
        try (GameSession game = MapGame.start(dir, "minimap")) {
            game.run("world demo");
            assertTrue(MapGame.press(game, "key.keyboard.u").contains("screen WaypointScreen"));
            // The list (in the middle of the screen) shows the loaded waypoint's colour dot: colour 10, light green.
            assertEquals(10, waypoint.get("color").getAsInt());
            // fillX returns NaN when no fill in colour 10's value starts between x 200 and 760, so
            // a number here means the list row's colour dot was drawn.
            assertFalse(Double.isNaN(MapGame.fillX(MapGame.frame(game), 0xFF55FF55, 200, 760)));
        }
    }

    @Test
    void dyingAddsADeathWaypointAndTheLastOneBecomesOldDeath() throws Exception {
        try (GameSession game = MapGame.start(dir, "minimap")) {
            // Health 0 kills the player at 5,0,6, and the death point is saved there with colour
            // 12.
            game.run("world demo", "set pos 5 0 6", "set health 0", "tick", "tick");
            assertEquals(List.of("Death 5,0,6 12"), describe(saved()));
            // After a respawn (health 20 and a tick), a second death renames the earlier point
            // "Old death" and recolours it 8, so the list still holds only one "Death".
            game.run("set health 20", "tick", "set pos 50 0 60", "set health 0", "tick");
            assertEquals(List.of("Old death 5,0,6 8", "Death 50,0,60 12"), describe(saved()));

            // Each world keeps its own file: a server's is named after its address.
            game.run("join Play.Example.NET:25565", "tick", "set pos 1 2 3", "set health 0", "tick");
            // Server files are named "server_" plus the address lowercased, with the colon before
            // the port turned into an underscore.
            assertEquals(List.of("Death 1,2,3 12"), describe(saved("server_play.example.net_25565")));
            // The local world's file still holds its two points, because the server death went to
            // the other file.
            assertEquals(2, saved().size());
        }
    }

    @Test
    void anUnreadableWaypointFileIsKeptBesideTheListSavedOverIt() throws Exception {
        Path file = Files.createDirectories(dir.resolve("config/amethyst/waypoints")).resolve("local_demo.json");
        // Truncated JSON that cannot be parsed.
        Files.writeString(file, "{\"waypoints\": [{\"name\": \"Base\", \"x\": 1");
        try (GameSession game = MapGame.start(dir, "minimap")) {
            game.run("world demo", "set pos 5 0 6", "set health 0", "tick", "tick");
        }
        // The parse failure does not stop saving: the new death point replaces the list, and the
        // unreadable text is kept unchanged in local_demo.json.bak.
        assertEquals(List.of("Death 5,0,6 12"), describe(saved()));
        assertEquals("{\"waypoints\": [{\"name\": \"Base\", \"x\": 1", Files.readString(file.resolveSibling("local_demo.json.bak")));
    }

    @Test
    void theEditorKeepsAWaypointWithABadPositionUnsaved() throws Exception {
        try (GameSession game = MapGame.start(dir, "minimap")) {
            game.run("world demo", "set pos 10 0 20");
            MapGame.press(game, "key.keyboard.b");
            // Name, Letters, then X: "10" becomes "10x".
            game.run("key key.keyboard.tab", "key key.keyboard.tab", "type x");
            // With "10x" in X, Enter leaves the editor open and writes no file.
            assertFalse(game.run("key key.keyboard.enter").contains("screen none"));
            assertFalse(Files.exists(dir.resolve("config/amethyst/waypoints/local_demo.json")));
            // Enter left the field: click it (286,158 to 433,178) and take the x back out.
            game.run("frame", "click 350 168", "key key.keyboard.backspace");
            // Once X reads "10" again, Enter saves and closes the editor.
            assertTrue(game.run("key key.keyboard.enter").contains("screen none"));
            assertEquals(List.of("Waypoint 1 10,0,20 10"), describe(saved()));
        }
    }

    @Test
    void aSharedWaypointInChatGetsAnAddThatAddsIt() throws Exception {
        // No modules are enabled, so shared waypoints in chat are expected to work without the
        // minimap module.
        try (GameSession game = MapGame.start(dir)) {
            game.run("world demo");
            // The fields follow the same order as the import header below: name, initials S, x
            // 123, y 70, z -456, colour 3, disabled false, type 0, then the set.
            List<String> lines = game.run("playerchat Steve xaero-waypoint:Shared spot:S:123:70:-456:3:false:0:Internal-overworld-waypoints");
            assertTrue(lines.contains("chat Amethyst » Waypoint Shared spot (123, 70, -456) [Add]"), lines.toString());
            // The click saves the waypoint with the name, position and colour 3 taken from the
            // chat line.
            assertTrue(game.run("chatclick [Add]").contains("chat Added the waypoint."));
            assertEquals(List.of("Shared spot 123,70,-456 3"), describe(saved()));
            // The same [Add] a second time adds nothing.
            assertTrue(game.run("chatclick [Add]").contains("chat That waypoint is already added."));
            // The repeated click leaves exactly one entry in the file.
            assertEquals(1, saved().size());
        }
    }

    @Test
    void xaeroWaypointsAreImported() throws Exception {
        // Xaero's Minimap keeps a folder per world (the save folder's name), one per dimension.
        Path xaero = dir.resolve("xaero/minimap/demo");
        // dim%0 holds overworld waypoints and dim%-1 Nether ones, as the Fort check below shows.
        Files.createDirectories(xaero.resolve("dim%0"));
        Files.createDirectories(xaero.resolve("dim%-1"));
        Files.writeString(xaero.resolve("dim%0/mw$default_1.txt"), """
                #waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination
                waypoint:Base§§1:B:100:~:-200:5:false:0:gui.xaero_default:false:0:0:false
                waypoint:Grave:G:7:60:8:12:true:1:gui.xaero_default:false:0:0:false
                """);
        Files.writeString(xaero.resolve("dim%-1/mw$default_1.txt"), "waypoint:Fort:F:30:70:40:4:false:0:gui.xaero_default:false:0:0:false\n");
        try (GameSession game = MapGame.start(dir, "minimap")) {
            game.run("world demo");
            MapGame.press(game, "key.keyboard.u");
            game.run("frame");
            // The list's "Import from Xaero's" button (332,94 to 478,114 on the 960x540 GUI), clicked twice.
            game.run("click 405 104", "frame", "click 405 104");
        }
        List<JsonObject> saved = saved();
        // Base's "§§" comes out as ":" and its "~" height as 64. The list is sorted because the
        // order across dimension folders is not checked, and three entries rather than six show
        // that the second click added nothing.
        assertEquals(List.of("Base:1 100,64,-200 5", "Fort 30,70,40 4", "Grave 7,60,8 12"), describe(saved).stream().sorted().toList());
        JsonObject fort = saved.stream().filter(w -> w.get("name").getAsString().equals("Fort")).findFirst().orElseThrow();
        // Fort came from dim%-1, so it is filed under the Nether.
        assertEquals("minecraft:the_nether", fort.get("dimension").getAsString());
        // Xaero's "disabled" hides the waypoint; type 1 is a death point.
        JsonObject grave = saved.stream().filter(w -> w.get("name").getAsString().equals("Grave")).findFirst().orElseThrow();
        assertFalse(grave.get("visible").getAsBoolean());
        assertTrue(grave.get("death").getAsBoolean());
    }

    /** The waypoints saved for the singleplayer world "demo". */
    private List<JsonObject> saved() throws Exception {
        return saved("local_demo");
    }

    private List<JsonObject> saved(String world) throws Exception {
        // Files.readString throws NoSuchFileException when the world has no file yet, failing the
        // test, and the root must hold a "waypoints" array.
        JsonObject root = JsonParser.parseString(Files.readString(dir.resolve("config/amethyst/waypoints/" + world + ".json"))).getAsJsonObject();
        // Each array element is read as an object; getAsJsonObject throws for any other kind of
        // element.
        return StreamSupport.stream(root.getAsJsonArray("waypoints").spliterator(), false).map(e -> e.getAsJsonObject()).toList();
    }

    /** "name x,y,z colour" for each waypoint. */
    private static List<String> describe(List<JsonObject> waypoints) {
        // Joins the fields in the same form every assertion in this class compares against, for
        // example "Death 5,0,6 12".
        return waypoints.stream().map(w -> w.get("name").getAsString() + " " + w.get("x").getAsInt() + "," + w.get("y").getAsInt()
                + "," + w.get("z").getAsInt() + " " + w.get("color").getAsInt()).toList();
    }
}
