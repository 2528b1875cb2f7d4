package dev.amethyst.client.feature;

import dev.amethyst.client.chathead.ChatHeads;
import dev.amethyst.client.combat.TotemPops;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Chat improvements: a timestamp before every message, and a longer chat
 * history.
 */
public final class ChatModule extends Module {

    /**
     * Module info for id "chat"; getInstance looks the module up by this id.
     */
    public static final ModuleInfo INFO = new ModuleInfo(
            "chat", "Chat",
            "Timestamps on messages and a longer chat history.",
            ModuleCategory.UTILITY, false, false);

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every message.
     */
    private static final DateTimeFormatter TIME_24H =
            DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter TIME_12H =
            DateTimeFormatter.ofPattern("h:mm a");

    private final BooleanSetting timestamps = addComponent(
            new BooleanSetting("timestamps", "Timestamps", true));
    /**
     * Hidden while timestamps are off, since the format then has no effect.
     */
    private final ChoiceSetting format = (ChoiceSetting) addComponent(
            new ChoiceSetting("format", "Time format", "24-hour", "24-hour", "12-hour"))
            .visibleIf(timestamps::getValue);
    private final DoubleSetting history = addComponent(
            new DoubleSetting("history", "History length", 500, 100, 1000, 50, " lines"));
    private final BooleanSetting chatHeads = addComponent(
            new BooleanSetting("chat_heads", "Chat heads", true));

    public ChatModule() {
        super(INFO);
    }

    /** The active module, or null when the module is off or missing. */
    private static ChatModule getInstance() {
        // Null when there is no registry entry, the entry holds no module, or the module is
        // inactive. Callers treat null as "feature off".
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.getExistingModule() != null
                && entry.getExistingModule().isActive()
                ? (ChatModule) entry.getExistingModule() : null;
    }

    /**
     * The message, prefixed with a {@code [12:34]} stamp when timestamps are
     * on.
     */
    public static class_2561 addTimestamp(class_2561 text) {
        // Every message also goes to the totem pops module.
        TotemPops.onChatMessage(text);

        // The totem pops call above runs before any early return, so it sees every message,
        // including null ones and ones left unstamped.
        ChatModule chat = getInstance();
        if (chat == null || !chat.timestamps.getValue() || text == null) {
            return text;
        }
        // Uses the system default time zone. For example, 15:07 gives "15:07", or "3:07 PM" in
        // 12-hour form, with the AM/PM text following the default locale.
        String time = LocalTime.now().format(
                chat.format.matches("12-hour") ? TIME_12H : TIME_24H);
        // Dark-gray stamp in front of the message.
        class_5250 stamped = class_2561.method_43473()
                .method_10852(class_2561.method_43470("[" + time + "] ")
                        .method_27692(class_124.field_1063));
        // The colour was set on the stamp part only. The message is added beside it under an
        // unstyled parent, so it keeps its own colours.
        stamped.method_10852(text);
        return stamped;
    }

    /**
     * The chat-receive hook: the screenshot message, emoji pictures, the timestamp and the chat
     * head, in that order. Null means the message is not shown.
     */
    public static class_2561 decorate(class_2561 message) {
        message = ScreenshotHelper.handleChatMessage(class_310.method_1551().field_1697, message);
        if (message == null) return null;
        message = addTimestamp(EmojiModule.applyPictures(message));
        ChatModule chat = getInstance();
        return chat != null && chat.chatHeads.booleanValue() ? ChatHeads.decorate(message) : message;
    }

    /** The configured history length, or {@code fallback} when off. */
    public static int getHistoryLength(int fallback) {
        ChatModule chat = getInstance();
        // The range set above is 100 to 1000 lines in steps of 50, with a default of 500.
        return chat == null ? fallback : chat.history.roundedValue();
    }

}
