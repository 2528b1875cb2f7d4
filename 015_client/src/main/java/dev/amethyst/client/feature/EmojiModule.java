package dev.amethyst.client.feature;

import dev.amethyst.client.chat.Emoji;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.mixin.ChatScreenAccessor;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Emojis in chat: messages show their emojis in the emoji font, typed :name: codes turn into
 * emojis on send, and while a :name is typed a suggestion list shows above the chat input (Tab
 * takes the first).
 */
public final class EmojiModule extends Module {
	public static final ModuleInfo INFO = new ModuleInfo("emojis", "Emojis",
			"Emojis in chat as pictures (Twemoji, the Discord look), :name: codes that turn into emojis, and suggestions while you type.",
			ModuleCategory.CHAT, false, true);

	// How many suggestions the list shows at most.
	private static final int SUGGESTION_LIMIT = 8;

	private final BooleanSetting pictures = addComponent(new BooleanSetting("pictures", "Emojis in messages as pictures", true));
	private final BooleanSetting names = addComponent(new BooleanSetting("names", ":name: codes become emojis when you send", true));
	private final BooleanSetting suggest = addComponent(new BooleanSetting("suggest", "Suggestions while you type a :name:", true));

	// The last input and its suggestions, kept between frames.
	private static String lastInput = "";
	private static List<String> suggestions = List.of();

	public EmojiModule() {
		super(INFO);
	}

	private static EmojiModule getInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
		return entry != null && entry.getExistingModule() instanceof EmojiModule module && module.isActive() ? module : null;
	}

	/** Shows the emojis of a received message in the emoji font. */
	public static class_2561 applyPictures(class_2561 message) {
		EmojiModule module = getInstance();
		return module == null || !module.pictures.booleanValue() ? message : Emoji.withEmojiGlyphs(message);
	}

	/** Turns :name: codes of an outgoing message into emojis. */
	public static String replaceCodes(String message) {
		EmojiModule module = getInstance();
		return module == null || !module.names.booleanValue() ? message : Emoji.replaceShortcodes(message);
	}

	private static List<String> computeSuggestions(String input) {
		if (!input.equals(lastInput)) {
			lastInput = input;
			String typed = Emoji.trailingShortcode(input);
			suggestions = typed == null ? List.of() : Emoji.suggest(typed, SUGGESTION_LIMIT);
		}
		return suggestions;
	}

	/** The :name suggestion list above the chat input; a screen overlay for class_408. */
	public static void renderSuggestions(class_437 screen, DrawContext context, int mouseX, int mouseY) {
		EmojiModule module = getInstance();
		if (module == null || !module.suggest.booleanValue() || !(screen instanceof class_408)) return;

		List<String> found = computeSuggestions(((ChatScreenAccessor) screen).amethyst$input().method_1882());
		if (found.isEmpty()) return;

		// The box sits 29 px above the screen bottom: 14 px for the input line plus 15.
		int left = 2;
		int top = screen.field_22790 - 14 - 15;
		final int lineHeight = 13;
		// 6 px padding, then per name a 12 px icon, the text and an 8 px gap.
		int width = 6;
		for (String name : found) {
			width += 12 + context.textWidth(":" + name + ":") + 8;
		}
		Draw.fillRounded(context, left, top, Math.min(width, screen.field_22789 - 4), lineHeight, 3.0F, 0xD0101014);

		int x = left + 4;
		for (int i = 0; i < found.size(); i++) {
			String name = found.get(i);
			int index = Emoji.atlasIndex(name);
			if (index >= 0) {
				// 64 cells of 32 px per atlas row: index 70 is column 6, row 1, so u = 192, v = 32.
				context.drawTexture(Emoji.ATLAS_TEXTURE, x, top + 2, 9, 9,
						index % Emoji.ATLAS_COLUMNS * Emoji.CELL_SIZE, index / Emoji.ATLAS_COLUMNS * Emoji.CELL_SIZE,
						Emoji.CELL_SIZE, Emoji.CELL_SIZE, Emoji.ATLAS_COLUMNS * Emoji.CELL_SIZE, atlasHeight());
			}
			String text = ":" + name + ":";
			// The first entry is white because Tab completes to it.
			context.drawString(text, x + 12, top + 3, i == 0 ? 0xFFFFFFFF : 0xFFA8A8A8, false);
			x += 12 + context.textWidth(text) + 8;
			if (x > screen.field_22789 - 40) break;
		}

		// The key hint, right of the box.
		context.drawText("Tab", Math.min(width, screen.field_22789 - 4) + 6, top + 3, 0xFF707070, false);
	}

	/** Atlas height: 64 cells of 32 px per row, rows rounded up. */
	private static int atlasHeight() {
		return (Emoji.glyphCount() + Emoji.ATLAS_COLUMNS - 1) / Emoji.ATLAS_COLUMNS * Emoji.CELL_SIZE;
	}

	/** Tab in the chat box completes the typed :name with the first suggestion. */
	public static void completeTab(String keyName) {
		EmojiModule module = getInstance();
		if (module == null || !module.suggest.booleanValue() || !"key.keyboard.tab".equals(keyName)
				|| !(ClientHooks.getCurrentScreen() instanceof class_408 chatScreen)) return;

		class_342 input = ((ChatScreenAccessor) chatScreen).amethyst$input();
		String value = input.method_1882();
		String typed = Emoji.trailingShortcode(value);
		List<String> found = computeSuggestions(value);
		if (typed == null || found.isEmpty()) return;

		// Replaces the typed :name with the full code and a space.
		input.method_1852(value.substring(0, value.length() - typed.length() - 1) + ":" + found.get(0) + ": ");
	}
}
