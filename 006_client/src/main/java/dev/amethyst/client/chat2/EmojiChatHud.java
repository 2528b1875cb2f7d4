package dev.amethyst.client.chat2;

import dev.amethyst.client.mixin.ChatScreenAccessor;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import dev.amethyst.client.game.ChatOverlay;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.chat.Emojis;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.font.RenderUtil;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;

/**
 * Emojis in chat. Messages get pictures (Twemoji, the Discord look), typed
 * :name: codes turn into emojis on send, and while you type :name an
 * autocomplete list pops up above the chat input.
 */
public final class EmojiChatHud extends Feature {
	public static final FeatureInfo option = new FeatureInfo("emojis", "Emojis", "Emojis in chat as pictures (Twemoji, the Discord look), :name: codes that turn into emojis, and suggestions while you type.", Category.CHAT, false, true);

	// how deep the :name suggestion list goes while typing
	private static final int SUGGESTION_LIMIT = 8;

	private final BooleanSetting picturesOption = addSetting(new BooleanSetting("pictures", "Emojis in messages as pictures", true));
	private final BooleanSetting namesOption = addSetting(new BooleanSetting("names", ":name: codes become emojis when you send", true));
	private final BooleanSetting suggestOption = addSetting(new BooleanSetting("suggest", "Suggestions while you type a :name:", true));

	public EmojiChatHud() {
		super(option);
	}

	private static EmojiChatHud findInstance() {
		FeatureRegistry.Entry entry = FeatureRegistry.find(option.id());
		// The pattern match also rejects a null or differently typed feature.
		return entry == null || !(entry.feature() instanceof EmojiChatHud chat) || !chat.isEnabled() ? null : chat;
	}

	/** Shows the emojis in a message as pictures. */
	public static Component applyPictures(Component message) {
		EmojiChatHud chat = findInstance();
		return chat == null || !chat.picturesOption.isOn() ? message : Emojis.toPictures(message);
	}

	/** Turns :name: codes in an outgoing message into emojis. */
	public static String replaceNames(String message) {
		EmojiChatHud chat = findInstance();
		return chat == null || !chat.namesOption.isOn() ? message : Emojis.replaceCodes(message);
	}

	// last input and its suggestions, cached between frames
	private static String lastInput = "";
	private static List<String> suggestions = List.of();

	private static List<String> computeSuggestions(String input) {
		if (!input.equals(lastInput)) {
			lastInput = input;
			String typed = Emojis.typedName(input);
			suggestions = typed == null ? List.of() : Emojis.suggest(typed, SUGGESTION_LIMIT);
		}

		return suggestions;
	}

	/** The :name autocomplete list above the chat input. */
	public static void renderSuggestions(Screen screen, GuiDrawer drawer, int mouseX, int mouseY) {
		EmojiChatHud chat = findInstance();
		if (chat == null || !chat.suggestOption.isOn() || !(screen instanceof ChatScreen)) return;

		List<String> names = computeSuggestions(((ChatScreenAccessor) screen).amethyst$input().getValue());
		if (names.isEmpty()) return;

		// just above the chat input line
		int lx = 2;
		// The box sits 29 px above the screen bottom: 14 px for the input line plus 15.
		int ly = screen.height - 14 - 15;

		// the box is one line high and as wide as all suggestions, capped to the screen
		final int lineH = 13;
		// 6 px padding, then 12 px icon, the text and an 8 px gap per name. Two names of 30 px
		// text give 6 + 50 + 50 = 106.
		int lw = 6;
		for (String name : names) {
			lw += 12 + drawer.getTextWidth(":" + name + ":") + 8; // icon, name, gap
		}
		// Capped to the screen width minus 4, while the drawing loop below stops on its own bound.
		RenderUtil.fillRounded(drawer, lx, ly, Math.min(lw, screen.width - 4), lineH, 3.0F, -804253676);

		int x = lx + 4;
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);

			int index = Emojis.spriteIndex(name);
			if (index >= 0) {
				// The atlas has 64 sprites of 32 px per row. Index 70 is column 6, row 1, so u =
				// 192 and v = 32.
				drawer.drawSprite("amethyst:textures/font/emoji.png",
					x, ly + 2, 9, 9, index % 64 * 32, index / 64 * 32, 32, 32, 2048, getAtlasHeight());
			}

			String text = ":" + name + ":";
			// The first entry is drawn in white because Tab completes to it.
			drawer.drawText(text, x + 12, ly + 3, i == 0 ? 0xFFFFFFFF : 0xFFA8A8A8, false);
			x += 12 + drawer.getTextWidth(text) + 8;

			// The check runs after x has advanced, so the last drawn entry can still extend past
			// the bound.
			if (x > screen.width - 40) break;
		}

		// the key hint, right of the box
		drawer.drawText("Tab", Math.min(lw, screen.width - 4) + 6, ly + 3, 0xFF707070, false);
	}

	// atlas height: 64 sprites of 32 px per row
	private static int getAtlasHeight() {
		// Rounds the row count up: 130 emojis need 3 rows, giving 96 px.
		return ((Emojis.count() + 64 - 1) / 64) * 32;
	}

	/** Tab completes the :name: with the top suggestion. */
	public static void completeSuggestion(String keyName) {
		EmojiChatHud chat = findInstance();
		// Reacts only to Tab while a chat screen is open.
		if (chat == null || !chat.suggestOption.isOn() || !"key.keyboard.tab".equals(keyName)
			|| !(ChatOverlay.currentScreen() instanceof ChatScreen chatScreen)) return;

		EditBox input = ((ChatScreenAccessor) chatScreen).amethyst$input();
		String value = input.getValue();

		String typed = Emojis.typedName(value);
		List<String> names = computeSuggestions(value);
		if (typed == null || names.isEmpty()) return;

		// replaces the typed :name with the full code and a space
		input.setValue(value.substring(0, value.length() - typed.length() - 1) + ":" + names.get(0) + ": ");
	}
}
