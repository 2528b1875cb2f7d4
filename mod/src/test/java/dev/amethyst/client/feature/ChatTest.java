package dev.amethyst.client.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat module, emojis and chat heads, on messages the server sends and the player types. */
class ChatTest {
    @TempDir
    Path dir;

    /** The game started with the profile's modules set to {@code modules} (a JSON object body). */
    static GameSession startWith(Path gameDir, String modules, String... jvmArgs) throws Exception {
        Path profiles = Files.createDirectories(gameDir.resolve("config/amethyst/profiles"));
        Files.writeString(profiles.resolve("Default.json"), "{\"modules\": {" + modules + "}}");
        return GameSession.start(gameDir, jvmArgs);
    }

    @Test
    void receivedMessagesGetATimestampAndTheHistoryKeepsMoreThanAHundred() throws Exception {
        try (GameSession game = startWith(dir, "\"chat\": {\"enabled\": true}")) {
            game.run("world demo", "tick");
            List<String> sent = new ArrayList<>();
            for (int i = 0; i < 120; i++) sent.add("chat message " + i);
            List<String> out = game.run(sent.toArray(String[]::new));
            assertTrue(out.get(0).matches("chat \\[\\d\\d:\\d\\d] message 0"), out.get(0));
            // Vanilla keeps 100 messages; the module's history (500 by default) still holds the first.
            String history = game.run("get client.field_1705.chatHud.messages").get(0);
            assertTrue(history.matches("client.field_1705.chatHud.messages = \\[\"\\[\\d\\d:\\d\\d] message 0\", .*"), history);
            assertEquals(120, history.split("\", \"").length);
        }
    }

    @Test
    void anEmojiCodeIsTabCompletedInTheChatBoxAndSentAsTheEmoji() throws Exception {
        try (GameSession game = startWith(dir, "\"emojis\": {\"enabled\": true}")) {
            game.run("world demo", "tick", "screen chat", "type gg :thumbs");
            // The suggestions above the input: the first (Tab's pick) is thumbs_up, its picture (atlas cell 520 of
            // 64 a row) and its code in white, in the game font its box was measured with.
            List<String> out = game.run("frame");
            int first = out.indexOf("draw texture amethyst:textures/font/emoji.png 6,513 9x9 uv 256,256 32x32 of 2048x704");
            assertTrue(first >= 0, out.toString());
            assertEquals("draw text \":thumbs_up:\" 18,514 #FFFFFFFF", out.get(first + 1));
            out = game.run("key key.keyboard.tab", "get screen.field_2382.text");
            assertEquals("screen.field_2382.text = gg :thumbs_up: ", out.get(0));
            // An unknown code stays as typed.
            out = game.run("type and :fire: :nope:", "say");
            assertTrue(out.contains("sent chat gg \uD83D\uDC4D and \uD83D\uDD25 :nope:"), out.toString());
        }
    }

    @Test
    void aPlayersMessageShowsTheirFaceBesideIt() throws Exception {
        try (GameSession game = startWith(dir, "\"chat\": {\"enabled\": true}")) {
            game.run("world demo", "tick", "player Alex", "playerchat Alex hello there", "chat the server speaks");
            List<String> out = game.run("screen chat", "frame");
            // The face sits on the spacer before Alex's line, and only there.
            int face = out.indexOf("draw face 4,491 8");
            assertTrue(face >= 0, out.toString());
            assertTrue(out.get(face + 1).matches("draw text \" {3}\\[\\d\\d:\\d\\d] <Alex> hello there\" 4,491 .*"), out.get(face + 1));
            assertEquals(1, out.stream().filter(l -> l.startsWith("draw face")).count(), out.toString());
        }
    }

    @Test
    void onlyAMessageNamingAPlayerAsAWholeWordGetsTheirFace() throws Exception {
        try (GameSession game = startWith(dir, "\"chat\": {\"enabled\": true}")) {
            game.run("world demo", "tick", "player Alex", "chat Alexander joined", "chat hi alex!");
            List<String> out = game.run("screen chat", "frame");
            int face = out.indexOf("draw face 4,500 8");
            assertTrue(face >= 0 && out.get(face + 1).matches("draw text \" {3}\\[\\d\\d:\\d\\d] hi alex!\" 4,500 .*"), out.toString());
            assertEquals(1, out.stream().filter(l -> l.startsWith("draw face")).count(), out.toString());
        }
    }
}
