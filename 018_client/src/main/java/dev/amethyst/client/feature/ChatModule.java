/*
 * Adds a clock prefix to incoming chat messages and supplies a chat history length, both through
 * static hooks that look up the registered module on each call and fall back to the unchanged
 * input when it is off. addTimestamp also hands every message to TotemPopsModule before any check,
 * and the time format choice is shown only while timestamps are on.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.combat.TotemPopsModule;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Quality-of-life for chat. When enabled, messages can get a timestamp
 * prefix and the chat history length follows the configured setting.
 */
public final class ChatModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "chat", "Chat",
            "Timestamps on messages and a longer chat history.",
            ModuleCategory.UTILITY, false, false);

    /**
     * Formatter chosen per message: at 14:05, HH:mm gives 14:05, and h:mm a gives 2:05 followed by
     * the locale's PM marker.
     */
    private static final DateTimeFormatter TIME_24H = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter TIME_12H = DateTimeFormatter.ofPattern("h:mm a");

    private final BooleanSetting timestampsSetting = addSetting(
            new BooleanSetting("timestamps", "Timestamps", true));
    private final ChoiceSetting formatSetting = (ChoiceSetting) addSetting(
            new ChoiceSetting("format", "Time format", "24-hour", "24-hour", "12-hour"))
            .visibleWhen((BooleanSupplier) timestampsSetting::get);
    private final NumberSetting historySetting = addSetting(
            new NumberSetting("history", "History length", 500.0, 100.0, 1000.0, 50.0, " lines"));

    public ChatModule() {
        super(INFO);
    }

    /** The running instance, if the module is on. */
    private static ChatModule getInstance() {
        // Returns null unless an entry exists, holds a module, and that module is enabled, so
        // callers treat a disabled module exactly like a missing one.
        ModuleManager.ModuleEntry entry = ModuleManager.find(INFO.id());
        return (entry != null && entry.module() != null && entry.module().isEnabled())
                ? (ChatModule) entry.module() : null;
    }

    /** Wraps an incoming message in a timestamp prefix when timestamps are active. */
    public static Component addTimestamp(Component message) {
        // Called before the enabled and null checks, so the totem tracker receives every message,
        // including null ones and those seen while this module is off.
        TotemPopsModule.onChatMessage(message);

        ChatModule chat = getInstance();
        // A null message is returned as is rather than wrapped, and so is any message while
        // timestamps are off.
        if (chat == null || !chat.timestampsSetting.get() || message == null) return message;

        String time = LocalTime.now().format(chat.formatSetting.is("12-hour") ? TIME_12H : TIME_24H);
        return Component.empty()
                .append(Component.literal("[" + time + "] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(message);
    }

    /** The history length to use, or {@code defaultLength} when the module is off. */
    public static int applyHistoryLength(int defaultLength) {
        ChatModule chat = getInstance();
        // The setting is read through intValue, so the caller always gets a whole line count;
        // while the module is off, the caller's own default passes straight back.
        return chat == null ? defaultLength : chat.historySetting.intValue();
    }
}
