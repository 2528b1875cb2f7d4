/*
 * Draws an account chip and a Mods button in the top-left corner, plus a dropdown that lists the
 * launcher's accounts and sends switch, add and manage requests through LauncherBridge. All state
 * is static: whether the menu is open, the cached account list, the load flags, the pending
 * request and the last error. Launcher replies are handled with whenCompleteAsync on the Minecraft
 * instance, so state changes run on the client thread. Click handling uses the hit regions and GUI
 * scale recorded by the latest render call. The class also builds a cached version label and some
 * one-line status reports.
 */
package dev.amethyst.client.accounts;

import com.google.gson.JsonObject;

import dev.amethyst.client.background.HitRegions;
import dev.amethyst.client.background.ModsMenu;
import dev.amethyst.client.background.ThemeColors;
import dev.amethyst.client.core.ChatMessenger;
import dev.amethyst.client.core.SessionSwitch;
import dev.amethyst.client.launcher.LauncherBridge;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.render.GuiScaleScope;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class AccountSwitcher {
	/**
	 * The uuid is parsed from the launcher's string, and entries whose uuid cannot be parsed never
	 * become an Account.
	 */
	private record Account(UUID uuid, String name) {}

	private AccountSwitcher() {}

	private static int backgroundColor() { return DrawUtil.withAlpha(ThemeColors.PANEL, 0.92f); }

	/**
	 * render fills these regions and mouseClicked reads them.
	 */
	private static final HitRegions hitboxes = new HitRegions();
	private static boolean menuOpen;
	private static List<Account> accounts = List.of();
	private static boolean accountsLoaded, loading;
	/**
	 * pendingAction is null when idle, "add" during the add flow, or the dashed uuid string of the
	 * account being switched to. It blocks overlapping requests and marks the busy row. error
	 * holds the last launcher failure shown in the dropdown.
	 */
	private static String pendingAction, error;
	/**
	 * render records this scale so that mouseClicked can map raw coordinates into the scaled space
	 * the regions were added in.
	 */
	private static float guiScale = 1f;

	/** Asks the launcher for the account list. No-op outside a launcher session. */
	public static void loadAccounts() {
		// render calls this every frame until loaded, so the loading flag keeps requests from
		// piling up while one is in flight.
		if (!LauncherBridge.isAvailable() || loading) return;
		loading = true;

		LauncherBridge.command("accounts").whenCompleteAsync((response, ex) -> {
			loading = false;
			// This is set even on failure, so render stops retrying every frame. Opening the menu
			// retries.
			accountsLoaded = true;

			if (ex != null) {
				error = LauncherBridge.errorMessage(ex);
				return;
			}

			var list = new ArrayList<Account>();

			// A reply without "accounts" yields an empty list.
			if (response.has("accounts")) {
				for (var element : response.getAsJsonArray("accounts")) {
					var obj = element.getAsJsonObject();
					var uuid = parseUuid(obj.get("uuid").getAsString());
					if (uuid != null) list.add(new Account(uuid, obj.get("name").getAsString()));
				}
			}

			// Replaced whole. On error the return above keeps the previous list.
			accounts = list;
		}, Minecraft.getInstance());
	}

	private static void switchAccount(Account account) {
		var mc = Minecraft.getInstance();
		// Switching is only allowed on the title screen, with no world open.
		if (pendingAction != null || mc.level != null) return;
		if (!(ChatMessenger.currentScreen() instanceof TitleScreen)) return;

		// The dashed toString form matches the busy check in renderDropdown.
		pendingAction = account.uuid.toString();
		error = null;

		var req = new JsonObject();
		req.addProperty("cmd", "switch");
		// The launcher gets the 32-hex-digit form without dashes.
		req.addProperty("uuid", formatUuid(account.uuid));

		LauncherBridge.request(req).whenCompleteAsync((response, ex) -> {
			pendingAction = null;

			if (ex != null) {
				error = LauncherBridge.errorMessage(ex);
				return;
			}

			// A world may have been opened while the request was in flight.
			if (mc.level != null) {
				error = "Accounts can only be switched on the title screen.";
				return;
			}

			// The session is applied from the launcher's reply (name, uuid, token), not from the
			// account that was clicked.
			var uuid = parseUuid(response.get("uuid").getAsString());
			if (uuid == null) {
				error = "The launcher sent an unreadable account.";
				return;
			}

			SessionSwitch.apply(
				response.get("name").getAsString(),
				uuid,
				response.get("token").getAsString()
			);
			// The menu closes only after a successful switch.
			menuOpen = false;
		}, mc);
	}

	/** Opens the Microsoft browser flow for a new account. */
	private static void addAccount() {
		if (pendingAction != null) return;
		pendingAction = "add";
		error = null;

		LauncherBridge.command("add").whenCompleteAsync((response, ex) -> {
			pendingAction = null;
			if (ex != null) error = LauncherBridge.errorMessage(ex);

			// Reloads even after a failed add. This does nothing if a load is already running.
			loadAccounts();
		}, Minecraft.getInstance());
	}

	/** Opens the launcher's account management. */
	private static void openAccountManager() {
		// Unlike add and switch, this has no pendingAction guard.
		error = null;

		LauncherBridge.command("open_accounts").whenCompleteAsync((response, ex) -> {
			if (ex != null) error = LauncherBridge.errorMessage(ex);
		}, Minecraft.getInstance());
	}

	private static final String profileUrl = "https://www.minecraft.net/msaprofile";

	/** Opens the profile page after the link confirmation screen. */
	private static void openProfilePage() {
		menuOpen = false;
		ConfirmLinkScreen.confirmLinkNow(ChatMessenger.currentScreen(), URI.create(profileUrl), true);
	}

	public static void render(DrawContext context, int mouseX, int mouseY) {
		// This is a lazy first load. Once a load completes, accountsLoaded stays true and this
		// stops.
		if (!accountsLoaded && !loading) loadAccounts();

		var scope = GuiScaleScope.push(context);
		guiScale = scope.getScale();
		// The mouse is scaled down so hover tests use the same units as the scaled drawing.
		hitboxes.updateMouse(mouseX / guiScale, mouseY / guiScale);

		renderHeader(context);

		scope.pop();
	}

	private static void renderHeader(DrawContext context) {
		var mc = Minecraft.getInstance();
		var uuid = mc.getUser().getProfileId();
		var name = mc.getUser().getName();

		int x = 8, y = 8, height = 22;
		// The width is 27 for the head and left padding, then the name, a 6 gap, a 10 chevron and
		// 6 of right padding. A name 40 wide gives 89, with the chevron at x + 73.
		int width = 27 + context.textWidth(name, true) + 6 + 10 + 6;

		boolean hover = hitboxes.isHovered(x, y, width, height);
		DrawUtil.drawPanel(
			context, x, y, width, height, 6,
			!menuOpen && !hover ? backgroundColor() : ThemeColors.HOVER,
			menuOpen ? ThemeColors.ACCENT_BORDER : ThemeColors.BORDER
		);

		context.drawHead(PlayerHeads.forPlayer(uuid), x + 6, y + 4, 14);
		context.drawText(name, x + 27, y + 7, ThemeColors.TEXT, true);
		context.drawIcon("chevron-down", x + width - 16, y + 6, 10, menuOpen ? ThemeColors.ACCENT : ThemeColors.ICON);

		// Clicking toggles the menu. Opening it clears the old error and reloads the list.
		hitboxes.add(x, y, width, height, () -> {
			menuOpen = !menuOpen;
			if (menuOpen) {
				error = null;
				loadAccounts();
			}
		});

		// Mods button next to the account chip.
		int mx = x + width + 6;
		// Icon space of 24, the label, and 9 of padding. The button sits 6 to the right of the
		// chip.
		int mw = 24 + context.textWidth("Mods", true) + 9;

		DrawUtil.drawPanel(context, mx, y, mw, height, 6,
			hitboxes.isHovered(mx, y, mw, height) ? ThemeColors.HOVER : backgroundColor(), ThemeColors.BORDER);

		context.drawTexture("minecraft:textures/item/amethyst_shard.png", mx + 6, y + 4, 14);
		context.drawText("Mods", mx + 24, y + 7, ThemeColors.TEXT, true);

		hitboxes.add(mx, y, mw, height, ModsMenu::open);

		// The dropdown opens 6 below the chip, left-aligned with it.
		if (menuOpen) renderDropdown(context, x, y + height + 6, uuid, name);
	}

	private static void renderDropdown(DrawContext context, int x, int y, UUID current, String currentName) {
		// contentWidth is 214 - 20 = 194.
		int width = 214, pad = 10, contentWidth = width - pad * 2;

		boolean linked = LauncherBridge.isAvailable();
		// True only when the session's uuid is in the launcher list. Otherwise the card says
		// "Offline" and the settings button is hidden.
		boolean currentSaved = accounts.stream().anyMatch(a -> a.uuid.equals(current));
		var others = accounts.stream().filter(a -> !a.uuid.equals(current)).toList();

		// Status and error lines are wrapped first so the panel height can
		// include them.
		var status = new ArrayList<String>();

		// Only the first matching message is shown. For example, when not linked, only the
		// launcher hint appears.
		if (!linked) {
			status.addAll(wrapText(context, "Start the game from the Amethyst launcher to switch accounts.", contentWidth));
		} else if (!accountsLoaded) {
			status.add("Loading accounts…");
		} else if ("add".equals(pendingAction)) {
			status.addAll(wrapText(context, "Finish signing in with Microsoft in your browser.", contentWidth));
		} else if (others.isEmpty()) {
			status.add("No other accounts yet.");
		}

		var errorLines = error == null ? List.<String>of() : wrapText(context, error, contentWidth);

		// This must mirror the cy steps below: pad 10, card 44 + 6, optional settings 26, divider
		// 6, header 18, 22 per row, 11 per status or error line plus a 4 gap, Manage 26 when
		// linked, and a bottom 6. Linked and saved with two others and no messages gives 186.
		int height = pad + 44 + 6 + (currentSaved ? 26 : 0) + 6 + 18 + others.size() * 22
			+ status.size() * 11 + (status.isEmpty() ? 0 : 4)
			+ errorLines.size() * 11 + (errorLines.isEmpty() ? 0 : 4)
			+ (linked ? 26 : 0) + 6;

		DrawUtil.drawPanel(context, x, y, width, height, 8, ThemeColors.PANEL, ThemeColors.BORDER);
		// A no-op region over the whole panel means a click on blank space inside still hits a
		// region instead of reaching the outside-click branch of mouseClicked.
		hitboxes.add(x, y, width, height, () -> {}); // swallow clicks inside

		int left = x + pad;
		int cy = y + pad;

		// Current account
		DrawUtil.fillRounded(context, left, cy, contentWidth, 44, 6, ThemeColors.CARD);
		context.drawHead(PlayerHeads.forPlayer(current), left + 8, cy + 8, 28);
		// 52 covers the 44 text offset plus an 8 right margin.
		context.drawText(HitRegions.ellipsize(context, currentName, contentWidth - 52, true), left + 44, cy + 12, ThemeColors.TEXT, true);
		context.drawText(currentSaved ? "Microsoft account" : "Offline", left + 44, cy + 25, ThemeColors.TEXT_MUTED, false);

		cy += 44 + 6;

		// Only accounts known to the launcher get a link to the Microsoft
		// profile page.
		if (currentSaved) {
			hitboxes.button(context, left, cy, contentWidth, 20, "Account settings", false, AccountSwitcher::openProfilePage);
			cy += 20 + 6;
		}

		context.fill(left, cy, left + contentWidth, cy + 1, ThemeColors.BORDER);
		cy += 6;

		context.drawText("Other accounts", left, cy + 3, ThemeColors.TEXT_MUTED, false);

		if (linked) {
			var add = "+ Add";
			int addWidth = context.textWidth(add, true) + 10;
			int addX = left + contentWidth - addWidth;
			// While a request is pending the highlight is hidden, though the region is still
			// added. addAccount then returns early.
			boolean hover = pendingAction == null && hitboxes.isHovered(addX, cy - 1, addWidth, 14);

			if (hover) DrawUtil.fillRounded(context, addX, cy - 1, addWidth, 14, 4, ThemeColors.HOVER);
			context.drawText(add, addX + 5, cy + 3, pendingAction == null ? ThemeColors.ACCENT : ThemeColors.TEXT_MUTED, true);

			hitboxes.add(addX, cy - 1, addWidth, 14, AccountSwitcher::addAccount);
		}

		cy += 18;

		for (var account : others) {
			// "add" never equals a uuid string, so no row looks busy during the add flow.
			boolean busy = account.uuid.toString().equals(pendingAction);
			boolean hover = pendingAction == null && hitboxes.isHovered(left, cy, contentWidth, 20);

			if (hover || busy) DrawUtil.fillRounded(context, left, cy, contentWidth, 20, 4, ThemeColors.HOVER);

			context.drawHead(PlayerHeads.forPlayer(account.uuid), left + 4, cy + 3, 14);

			// The hint width is reserved before the name is ellipsized so they never overlap. 28
			// is the 24 name offset plus 4.
			String hint = busy ? "Switching…" : hover ? "Switch" : "";
			int hintWidth = hint.isEmpty() ? 0 : context.textWidth(hint, false) + 6;
			context.drawText(HitRegions.ellipsize(context, account.name, contentWidth - 28 - hintWidth, false), left + 24, cy + 6, ThemeColors.TEXT, false);
			if (!hint.isEmpty()) context.drawText(hint, left + contentWidth - hintWidth, cy + 6, busy ? ThemeColors.TEXT_MUTED : ThemeColors.ACCENT, false);

			// switchAccount itself ignores the click while busy, in a world, or off the title
			// screen.
			hitboxes.add(left, cy, contentWidth, 20, () -> switchAccount(account));
			cy += 22;
		}

		for (var line : status) {
			context.drawText(line, left, cy + 2, ThemeColors.TEXT_MUTED, false);
			cy += 11;
		}

		if (!status.isEmpty()) cy += 4;

		for (var line : errorLines) {
			context.drawText(line, left, cy + 2, ThemeColors.ERROR, false);
			cy += 11;
		}

		if (!errorLines.isEmpty()) cy += 4;

		if (linked) {
			hitboxes.button(context, left, cy + 2, contentWidth, 20, "Manage accounts", false, AccountSwitcher::openAccountManager);
		}
	}

	/** Greedy word wrap against the dropdown width. */
	private static List<String> wrapText(DrawContext context, String text, int maxWidth) {
		var lines = new ArrayList<String>();
		var line = "";

		// The text is split on single spaces. A word wider than maxWidth is not broken: it gets a
		// line of its own, because an empty line never triggers a break.
		for (var word : text.split(" ")) {
			var candidate = line.isEmpty() ? word : line + " " + word;

			if (context.textWidth(candidate, false) > maxWidth && !line.isEmpty()) {
				lines.add(line);
				line = word;
			} else {
				line = candidate;
			}
		}

		// Empty text gives an empty list.
		if (!line.isEmpty()) lines.add(line);
		return lines;
	}

	public static boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button is handled.
		if (button != 0) return false;

		// This uses the scale from the last render, matching the space the regions were added in.
		if (hitboxes.click(mouseX / guiScale, mouseY / guiScale)) return true;

		if (menuOpen) {
			// Clicking outside closes the menu and consumes the click.
			menuOpen = false;
			return true;
		}

		return false;
	}

	// -----------------------------------------------------------------
	// Version label
	// -----------------------------------------------------------------

	public static String getVersionLabel() {
		if (versionLabel == null) {
			var loader = FabricLoader.getInstance();

			// Drops the +build metadata suffix.
			var version = loader.getModContainer("amethyst")
				.map(mod -> mod.getMetadata().getVersion().getFriendlyString())
				.orElse("?");

			// "1.2.0+build.5" becomes "1.2.0". The check for > 0 leaves a string that starts with
			// '+' untouched.
			int suffix = version.indexOf('+');
			if (suffix > 0) version = version.substring(0, suffix);

			var minecraft = loader.getModContainer("minecraft")
				.map(mod -> mod.getMetadata().getVersion().getFriendlyString())
				.orElse("");

			// Only top-level, non-builtin mods other than the loader, Java and
			// Minecraft are counted.
			long mods = loader.getAllMods().stream()
				.filter(AccountSwitcher::isUserMod)
				.count();

			// For example "Amethyst 1.2.0 · X · 1 mod". The label is built once and cached, so
			// later mod changes do not show.
			versionLabel = "Amethyst " + version + " · " + minecraft
				+ " · " + mods + (mods == 1 ? " mod" : " mods");
		}

		return versionLabel;
	}

	private static boolean isUserMod(ModContainer mod) {
		String id = mod.getMetadata().getId();

		// An empty containing mod means the mod is top-level rather than nested inside another.
		return !mod.getMetadata().getType().equals("builtin")
			&& !id.equals("fabricloader")
			&& !id.equals("java")
			&& !id.equals("minecraft")
			&& mod.getContainingMod().isEmpty();
	}

	private static String versionLabel;

	public static void openDropdown() {
		menuOpen = true;
		// This reloads even if already loaded. It does nothing without a launcher or while a load
		// is running.
		loadAccounts();
	}

	/** One-line summary of the launcher link and the account list. */
	public static String getStatus() {
		return "launcher link: " + (LauncherBridge.isAvailable() ? "connected" : "not available")
			+ ", accounts loaded: " + accountsLoaded + ", count: " + accounts.size()
			+ (error == null ? "" : ", error: " + error);
	}

	/** Switches to the account already in use, if the launcher lists it. */
	public static String testCurrentAccountSwitch() {
		var current = Minecraft.getInstance().getUser().getProfileId();

		for (var account : accounts) {
			if (account.uuid.equals(current)) {
				// The usual switchAccount guards apply, so the returned text can say "switching"
				// even when no request was sent.
				switchAccount(account);
				return "switching to current account " + account.name;
			}
		}

		return "switch not tested: the game's account is not in the launcher's list";
	}

	/** True while a switch or add request to the launcher is pending. */
	public static boolean isSwitching() {
		return pendingAction != null;
	}

	/** Reports the last error, or the current session otherwise. */
	public static String getSessionStatus() {
		var mc = Minecraft.getInstance();

		// Any stored error wins, including errors from add, load or manage, not only from
		// switching.
		return error != null
			? "FAIL switch: " + error
			: "session now " + mc.getUser().getName()
				+ ", token present: " + !mc.getUser().getAccessToken().isBlank();
	}

	public static void closeDropdown() { menuOpen = false; }

	private static UUID parseUuid(String raw) {
		// Both dashed and undashed input work. Anything other than 32 hex digits after dashes are
		// removed returns null.
		var hex = raw.replace("-", "");
		if (hex.length() != 32) return null;

		try {
			// Unsigned parsing accepts halves whose top bit is set, such as "ffffffffffffffff",
			// which parseLong would reject.
			return new UUID(
				Long.parseUnsignedLong(hex.substring(0, 16), 16),
				Long.parseUnsignedLong(hex.substring(16), 16)
			);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private static String formatUuid(UUID uuid) {
		// This gives 32 lowercase hex digits, a form parseUuid also accepts.
		return uuid.toString().replace("-", "");
	}
}
