/*
 * Decorates incoming chat messages and supplies the chat history length. decorate records the
 * message, applies emoji pictures through EmojiChatHud, then, only while this feature is
 * registered and enabled, prepends a dark-gray timestamp and passes the result to PlayerMentions
 * when chat heads are on. Both static entry points look up the instance and read its settings on
 * every call.
 */
package dev.amethyst.client.chat2;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.chat.PlayerMentions;
import dev.amethyst.client.events.ChatRecorder;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;

/**
 * Decorates chat messages: displays chat heads of the other players, prepends
 * timestamps and lengthens the history.
 */
public final class ChatHud extends Feature {
	public static final FeatureInfo option = new FeatureInfo("chat", "Chat", "Chat heads, timestamps on messages and a longer chat history.", Category.CHAT, false, false);

	/**
	 * The 24-hour pattern gives "14:05" and the 12-hour pattern "2:05" plus an AM/PM marker.
	 */
	private static final DateTimeFormatter TIME_24H = DateTimeFormatter.ofPattern("HH:mm"), TIME_12H = DateTimeFormatter.ofPattern("h:mm a");

	private final BooleanSetting timestampsOption = addSetting(new BooleanSetting("timestamps", "Timestamps", true));
	/**
	 * The format choice is only shown while timestamps are on.
	 */
	private final ChoiceSetting formatOption = (ChoiceSetting) addSetting(new ChoiceSetting("format", "Time format", "24-hour", "24-hour", "12-hour"))
		.visibleWhen(timestampsOption::isOn);
	private final SliderSetting historyOption = addSetting(new SliderSetting("history", "History length", 500, 100, 1000, 50, " lines"));
	private final BooleanSetting chatHeadsOption = addSetting(new BooleanSetting("chat_heads", "Chat heads", true));

	public ChatHud() {
		super(option);
	}

	private static ChatHud findInstance() {
		FeatureRegistry.Entry entry = FeatureRegistry.find(option.id());
		// Returns null when the feature is not registered or is disabled, so callers fall back to
		// the unchanged message or the vanilla length.
		return entry == null || entry.feature() == null || !entry.feature().isEnabled() ? null : (ChatHud) entry.feature();
	}

	/** Decorates a chat message. */
	public static Component decorate(Component message) {
		// The message is recorded before any decoration, and even when the feature is off.
		ChatRecorder.record(message);

		// emoji pictures first, then timestamps and heads
		message = EmojiChatHud.applyPictures(message);

		ChatHud chat = findInstance();
		// Emoji pictures have already been applied here even if this feature is off; a null
		// message is returned as it is.
		if (chat == null || message == null) return message;

		if (chat.timestampsOption.isOn()) {
			String time = LocalTime.now().format(chat.formatOption.is("12-hour") ? TIME_12H : TIME_24H);

			// The timestamp and the message are siblings under an empty parent, so the dark gray
			// only colours "[14:05] ".
			message = Component.empty()
				.append(Component.literal("[" + time + "] ").withStyle(ChatFormatting.DARK_GRAY))
				.append(message);
		}

		// Heads are added last, so they act on the timestamped component.
		return chat.chatHeadsOption.isOn() ? PlayerMentions.decorate(message) : message;
	}

	/** The chat history length to keep, the vanilla length while the feature is off. */
	public static int getHistoryLength(int vanillaLength) {
		ChatHud chat = findInstance();
		return chat == null ? vanillaLength : chat.historyOption.getInt();
	}
}
