/*
 * Drives the screenshot helper through a game session started in a temporary directory. One test
 * saves a screenshot, checks the chat message and its buttons, then clicks Open, Copy and Delete
 * on the chat screen. The other checks that quiet mode leaves out only that message. The shot
 * field carries the saved file's name to emptyTrash, which runs after each test.
 */
package dev.amethyst.client.feature;

import static dev.amethyst.client.feature.ChatTest.startWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screenshot message's buttons, clicked in the chat screen. */
class ScreenshotHelperTest {
    @TempDir
    Path dir;
    private String shot;

    @Test
    void theSavedMessagesButtonsOpenCopyAndDeleteTheScreenshot() throws Exception {
        try (GameSession game = startWith(dir, "\"screenshot_helper\": {\"enabled\": true}")) {
            game.run("world demo", "tick");
            List<String> out = game.run("screenshot");
            Path file;
            try (var files = Files.list(dir.resolve("screenshots"))) {
                // A single screenshot command should leave one file in the screenshots folder;
                // orElseThrow fails the test if the folder is empty.
                file = files.findFirst().orElseThrow();
            }
            shot = file.getFileName().toString();
            assertTrue(out.contains("chat Amethyst » Saved " + shot + "  [Open] [Copy] [Upload] [Folder] [Delete] "), out.toString());

            game.run("screen chat");
            assertTrue(game.run("chatclick [Open]").contains("open " + file), shot);
            assertTrue(game.run("chatclick [Copy]").contains("chat Copied " + shot + " to the clipboard."), shot);
            // Delete moves the file away on a worker thread and reports back in chat.
            out = game.run("chatclick [Delete]");
            // Polls at most 50 times, 100 ms apart (about 5 s), running a tick each time so the
            // worker's chat report is delivered; it stops at the first "chat Moved " line.
            for (int i = 0; i < 50 && out.stream().noneMatch(l -> l.startsWith("chat Moved ")); i++) {
                Thread.sleep(100);
                out = game.run("tick");
            }
            assertTrue(out.contains("chat Moved " + shot + " to the Trash."), out.toString());
            assertFalse(Files.exists(file));
        }
    }

    @Test
    void inQuietModeTheScreenshotMessageIsLeftOutAndOtherMessagesStay() throws Exception {
        try (GameSession game = startWith(dir, "\"screenshot_helper\": {\"enabled\": true, \"settings\": {\"quiet\": true}}")) {
            game.run("world demo", "tick");
            // In quiet mode the screenshot command prints nothing at all.
            assertEquals(List.of(), game.run("screenshot"));
            assertEquals(List.of("chat the server speaks"), game.run("chat the server speaks"));
        }
    }

    /** The desktop's trash (gio trash) keeps what Delete moved there; it is emptied of this test's file. */
    @AfterEach
    void emptyTrash() throws Exception {
        // JUnit makes a new instance per test, so shot stays null in the quiet test or when a test
        // fails before listing the file; then there is nothing to remove.
        if (shot == null) return;
        Path trash = Path.of(System.getProperty("user.home"), ".local/share/Trash");
        Files.deleteIfExists(trash.resolve("files").resolve(shot));
        Files.deleteIfExists(trash.resolve("info").resolve(shot + ".trashinfo"));
    }
}
