/*
 * Shows the account button, the Mods button and the account dropdown, and carries out account
 * actions through the launcher link. render lays out the header on each call and registers hover
 * and click regions on the shared Widgets instance. handleClick later tests those regions after
 * dividing the pointer by the uiScale stored by that same render. Launcher replies run on the
 * executor returned by class_310.method_1551(), so the static fields are written on the same
 * thread that reads them. pendingAction keeps launcher actions from overlapping: switchAccount and
 * addAccount return early while it is set, and their replies clear it.
 */
package dev.amethyst.client.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.amethyst.client.background.AmethystScreen;
import dev.amethyst.client.background.Palette;
import dev.amethyst.client.background.Widgets;
import dev.amethyst.client.launcher.LauncherLink;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.skin.SkinLookup;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_407;
import net.minecraft.class_442;

/**
 * In-game account management. Switching asks the launcher for the chosen
 * account's session and applies it through {@link dev.amethyst.client.helper.AccountSwitcher#switchAccount}
 * on the game thread. A single {@link Widgets} hit-tests every control, and
 * the header draws through a {@link Canvas}.
 */
public final class AccountSwitcher {
    /**
     * One launcher account; the uuid matches it against the game's current session and ties its
     * row to pendingAction.
     */
    private record AccountEntry(UUID uuid, String name) {
    }

    /**
     * Opened by the Account settings button through class_407.method_61034.
     */
    private static final String MSA_PROFILE_URL = "https://www.minecraft.net/msaprofile";

    /**
     * Shared hit-test registry: each render registers its hover and click regions here, and
     * handleClick dispatches to them.
     */
    private static final Widgets widgets = new Widgets();

    /**
     * Flipped by the account button and set by openDropdown. A click that hits no region, a
     * successful switch, openMicrosoftSignIn and closeDropdown all close it.
     */
    private static boolean dropdownOpen;

    /**
     * Replaced as a whole by each successful load. It is empty until the first reply, and a failed
     * load leaves the previous list in place.
     */
    private static List<AccountEntry> accounts = List.of();
    /**
     * Set by the first reply, whether it succeeded or failed. After that, render no longer starts
     * loads; only the account button, openDropdown and addAccount reload the list.
     */
    private static boolean accountsLoaded;
    /**
     * Stops a second accounts request from starting while one is in flight; the reply callback
     * clears it.
     */
    private static boolean loading;

    // Id of the account being switched to, or "add" while an account is being added.
    private static String pendingAction;
    /**
     * Shown in the error colour inside the dropdown and reported by getStatusText and
     * getSwitchStatus. Each new switch, add or open-accounts action clears it first.
     */
    private static String errorMessage;

    // Maps pointer coordinates into UI units; set on each render.
    private static float uiScale = 1f;

    private static String versionText;

    private AccountSwitcher() {
    }

    /**
     * Fetches the launcher's accounts and stores the result on the game thread.
     * Does nothing when the launcher link is unavailable or a load is running.
     */
    public static void loadAccounts() {
        // A call made while a load is already running returns here, so quickly toggling the
        // dropdown sends only one request.
        if (!LauncherLink.isAvailable() || loading) return;
        loading = true;
        // The second argument is the executor the callback runs on, so these fields change on the
        // same thread that renders them.
        LauncherLink.sendCommand("accounts")
                      .whenCompleteAsync((response, throwable) -> {
                          // Both flags are updated before the failure check, so a failed load
                          // still ends the loading state and shows its error.
                          loading = false;
                          accountsLoaded = true;
                          if (throwable != null) {
                              errorMessage = LauncherLink.messageOf(throwable);
                              return;
                          }
                          List<AccountEntry> loaded = new ArrayList<>();
                          // A reply without an accounts array gives an empty list rather than an
                          // error.
                          if (response.has("accounts")) {
                              for (JsonElement element : response.getAsJsonArray("accounts")) {
                                  JsonObject account = element.getAsJsonObject();
                                  UUID uuid = parseUuid(account.get("uuid").getAsString());
                                  // Entries that parseUuid rejects are dropped without notice; for
                                  // example, an id with 31 hex digits is skipped.
                                  if (uuid == null) continue;
                                  loaded.add(new AccountEntry(
                                          uuid,
                                          account.get("name").getAsString()
                                  ));
                              }
                          }
                          accounts = loaded;
                      }, class_310.method_1551());
    }

    /** Swaps the game's session to {@code account}; only on the title screen. */
    private static void switchAccount(AccountEntry account) {
        class_310 client = class_310.method_1551();
        // Refuses while any launcher action is pending, while client.field_1687 is non-null, or
        // when the current screen is not a class_442. In all these cases it returns without
        // setting an error.
        if (pendingAction != null || client.field_1687 != null
                || !(ClientHooks.getCurrentScreen() instanceof class_442)) {
            return;
        }

        // The dashed toString form is stored because renderDropdown compares it with each row's
        // uuid.toString(); the matching row then shows Switching….
        pendingAction = account.uuid.toString();
        errorMessage = null;
        JsonObject request = new JsonObject();
        request.addProperty("cmd", "switch");
        // The launcher gets the undashed 32-digit form from formatUuid.
        request.addProperty("uuid", formatUuid(account.uuid));
        LauncherLink.sendRequest(request)
                      .whenCompleteAsync((response, throwable) -> {
                          pendingAction = null;
                          if (throwable != null) {
                              errorMessage = LauncherLink.messageOf(throwable);
                              return;
                          }
                          // This check is repeated because the reply arrives later; if field_1687
                          // became non-null in the meantime, the switch is dropped and an error is
                          // shown.
                          if (client.field_1687 != null) {
                              errorMessage = "Accounts can only be switched on the title screen.";
                              return;
                          }

                          // The session uses the uuid from the reply, not the one requested. A
                          // reply uuid that parseUuid rejects ends the switch with an error.
                          UUID uuid = parseUuid(response.get("uuid").getAsString());
                          if (uuid == null) {
                              errorMessage = "The launcher sent an unreadable account.";
                              return;
                          }

                          // Applies the name, uuid and token from the reply; the callback is
                          // already on the client executor.
                          dev.amethyst.client.helper.AccountSwitcher.switchAccount(
                                  response.get("name").getAsString(),
                                  uuid,
                                  response.get("token").getAsString()
                          );
                          // The dropdown closes only here, after a successful switch; on any
                          // failure it stays open so the error can be seen.
                          dropdownOpen = false;
                      }, client);
    }

    /**
     * Runs the launcher's add-account flow and reloads the list afterwards.
     * Does not switch to the new account.
     */
    private static void addAccount() {
        // Shares pendingAction with switchAccount, so an add and a switch never run at the same
        // time.
        if (pendingAction != null) return;

        pendingAction = "add";
        errorMessage = null;
        LauncherLink.sendCommand("add")
                      .whenCompleteAsync((response, throwable) -> {
                          pendingAction = null;
                          if (throwable != null) errorMessage = LauncherLink.messageOf(throwable);
                          // Reloads whether the add succeeded or failed; loadAccounts itself skips
                          // the reload if a load is still running.
                          loadAccounts();
                      }, class_310.method_1551());
    }

    /**
     * The reply is otherwise ignored; only a failure leaves a visible result, through
     * errorMessage.
     */
    private static void openAccountsPage() {
        errorMessage = null;
        LauncherLink.sendCommand("open_accounts")
                      .whenCompleteAsync((response, throwable) -> {
                          if (throwable != null) errorMessage = LauncherLink.messageOf(throwable);
                      }, class_310.method_1551());
    }

    private static void openMicrosoftSignIn() {
        // Closes the dropdown before passing the current screen and the profile URL to
        // class_407.method_61034.
        dropdownOpen = false;
        class_407.method_61034(
                ClientHooks.getCurrentScreen(),
                URI.create(MSA_PROFILE_URL),
                true
        );
    }

    /**
     * Draws the header buttons and, when open, the account dropdown. {@code x}/{@code y}
     * arrive in client pixels and are mapped into UI units for hit tests.
     */
    public static void render(DrawContext context, int x, int y) {
        // Starts the first load when needed. Once any reply has arrived, accountsLoaded stays
        // true, so later renders never reload by themselves.
        if (!accountsLoaded && !loading) loadAccounts();

        Canvas hud = Canvas.begin(context);
        uiScale = hud.scale();
        // Converts the pointer into the canvas units used for layout; for example, at scale 2 a
        // pointer at (100, 40) is tested as (50, 20). handleClick reuses this stored scale, so a
        // click before the first render uses 1.
        widgets.setMouse((float) x / uiScale, (float) y / uiScale);

        renderHeader(hud);
        hud.end();
    }

    private static void renderHeader(DrawContext context) {
        class_310 client = class_310.method_1551();
        UUID uuid = client.method_1548().method_44717();
        String name = client.method_1548().method_1676();

        int left = 8;
        int top = 8;
        int height = 22;
        // Padding 6 + face 14 + gap 7 + name + gap 6 + chevron 10 + padding 6; a 40-unit name
        // gives a width of 89.
        int width = 6 + 14 + 7 + context.textWidth(name, true) + 6 + 10 + 6;

        boolean hovered = widgets.isHovered(left, top, width, height);
        // Uses the hover colour while the button is hovered or the dropdown is open; otherwise it
        // uses the faded panel colour.
        int fill = (dropdownOpen || hovered) ? Palette.HOVER : scaledSize();
        Draw.roundedBox(
                context, left, top, width, height, 6f,
                fill,
                dropdownOpen ? Palette.ACCENT_BORDER : Palette.BORDER
        );
        context.drawPlayerFace(SkinLookup.lookup(uuid), left + 6, top + 4, 14);
        context.drawText(name, left + 6 + 14 + 7, top + 7, Palette.TEXT, true);

        context.drawIcon(
                "chevron-down", left + width - 6 - 10, top + 6, 10,
                dropdownOpen ? Palette.ACCENT : Palette.ICON
        );

        // Opening clears any old error and reloads, so changes made in the launcher since the last
        // open appear.
        widgets.onClick(left, top, width, height, () -> {
            dropdownOpen = !dropdownOpen;
            if (dropdownOpen) {
                errorMessage = null;
                loadAccounts();
            }
        });

        int modsLeft = left + width + 6;
        // Padding 6 + icon 14 + gap 4 + text + 9; the button sits 6 units to the right of the
        // account button.
        int modsWidth = 6 + 14 + 4 + context.textWidth("Mods", true) + 10 - 1;
        int modsFill = widgets.isHovered(modsLeft, top, modsWidth, height)
                ? Palette.HOVER
                : scaledSize();
        Draw.roundedBox(context, modsLeft, top, modsWidth, height, 6f, modsFill, Palette.BORDER);
        context.drawTexture(
                "minecraft:textures/item/amethyst_shard.png",
                modsLeft + 6, top + 4, 14
        );
        context.drawText("Mods", modsLeft + 6 + 14 + 4, top + 7, Palette.TEXT, true);
        widgets.onClick(modsLeft, top, modsWidth, height, () -> ClientHooks.setScreen(new AmethystScreen()));

        if (dropdownOpen) {
            // The dropdown starts 6 units below the 22-unit header row.
            renderDropdown(context, left, top + height + 6, uuid, name);
        }
    }

    private static void renderDropdown(
            DrawContext context, int left, int top, UUID currentUuid, String currentName
    ) {
        int width = 214;
        int inner = width - 10 * 2;
        // logged is true when the launcher link is available; without it the panel shows a hint
        // and leaves out the Add and Manage accounts controls.
        boolean logged = LauncherLink.isAvailable();

        // The current session is shown in the profile card and is never listed as a switch target.
        // If the launcher does not list it, the card reads Offline and has no settings button.
        boolean currentIsLauncherAccount = accounts.stream()
                                                   .anyMatch(entry -> entry.uuid.equals(currentUuid));
        List<AccountEntry> others = accounts.stream()
                                            .filter(entry -> !entry.uuid.equals(currentUuid))
                                            .toList();

        List<String> infoLines = new ArrayList<>();
        // At most one info message is chosen, in this order of priority: no launcher, still
        // loading, add in progress, no other accounts.
        if (!logged) {
            infoLines.addAll(wrapText(
                    context,
                    "Start the game from the Amethyst launcher to switch accounts.",
                    inner
            ));
        } else if (!accountsLoaded) {
            infoLines.add("Loading accounts…");
        } else if ("add".equals(pendingAction)) {
            infoLines.addAll(wrapText(
                    context,
                    "Finish signing in with Microsoft in your browser.",
                    inner
            ));
        } else if (others.isEmpty()) {
            infoLines.add("No other accounts yet.");
        }

        List<String> errorLines = errorMessage == null
                ? List.of()
                : wrapText(context, errorMessage, inner);

        // This sum must follow the layout code below step by step. Example: the current account is
        // a launcher account, there are two others, and there is no info or error text:
        // 10+44+6+26+6+18+44+0+0+26+6 = 186.
        int height = 10 // top padding
                             + 44 // profile card
                             + 6
                             + (currentIsLauncherAccount ? 20 + 6 : 0)
                             + 6 // divider
                             + 18 // "Other accounts" header
                             + others.size() * 22
                             + infoLines.size() * 11
                             + (infoLines.isEmpty() ? 0 : 4)
                             + errorLines.size() * 11
                             + (errorLines.isEmpty() ? 0 : 4)
                             + (logged ? 20 + 6 : 0)
                             + 6; // bottom padding

        Draw.roundedBox(context, left, top, width, height, 8f, Palette.PANEL, Palette.BORDER);
        // Registers the whole panel as a click region with no action, so a click on empty panel
        // space hits a region instead of closing the dropdown in handleClick.
        widgets.onClick(left, top, width, height, () -> {});

        int x = left + 10;
        int y = top + 10;

        Draw.roundedRect(context, x, y, inner, 44, 6f, Palette.CARD);
        context.drawPlayerFace(SkinLookup.lookup(currentUuid), x + 8, y + 8, 28);
        // 52 is the 28-unit face plus 8-unit margins on three sides, leaving inner − 52 for the
        // name.
        context.drawText(
                Widgets.ellipsize(context, currentName, inner - 52, true),
                x + 8 + 28 + 8, y + 12, Palette.TEXT, true
        );
        context.drawText(
                currentIsLauncherAccount ? "Microsoft account" : "Offline",
                x + 8 + 28 + 8, y + 25, Palette.TEXT_MUTED, false
        );
        y += 44 + 6;

        if (currentIsLauncherAccount) {
            widgets.button(context, x, y, inner, 20, "Account settings", false, AccountSwitcher::openMicrosoftSignIn);
            y += 20 + 6;
        }

        context.fill(x, y, x + inner, y + 1, Palette.BORDER);
        y += 6;

        context.drawText("Other accounts", x, y + 3, Palette.TEXT_MUTED, false);
        if (logged) {
            String addLabel = "+ Add";
            int addWidth = context.textWidth(addLabel, true) + 5 * 2;
            int addX = x + inner - addWidth;
            // While any action is pending, the highlight and accent colour are turned off. The
            // click region is still registered, but addAccount returns early.
            boolean addHovered = pendingAction == null && widgets.isHovered(addX, y - 1, addWidth, 14);
            if (addHovered) Draw.roundedRect(context, addX, y - 1, addWidth, 14, 4f, Palette.HOVER);
            context.drawText(addLabel, addX + 5, y + 3, pendingAction == null ? Palette.ACCENT : Palette.TEXT_MUTED, true);
            widgets.onClick(addX, y - 1, addWidth, 14, AccountSwitcher::addAccount);
        }
        // Advances past the 18-unit header counted in the height sum.
        y += 10 + 8;

        for (AccountEntry account : others) {
            // busy marks the row whose dashed uuid equals pendingAction, as set by switchAccount.
            boolean busy = account.uuid.toString().equals(pendingAction);
            boolean hovered = pendingAction == null && widgets.isHovered(x, y, inner, 20);
            if (hovered || busy) Draw.roundedRect(context, x, y, inner, 20, 4f, Palette.HOVER);

            context.drawPlayerFace(SkinLookup.lookup(account.uuid), x + 4, y + 3, 14);

            String action = busy ? "Switching…" : (hovered ? "Switch" : "");
            // The action text takes its width plus 3 on each side, and the name shrinks by that
            // much; with no action, the name gets inner − 28.
            int actionWidth = action.isEmpty() ? 0 : context.textWidth(action, false) + 3 * 2;
            String label = Widgets.ellipsize(
                    context, account.name, inner - 28 - actionWidth, false
            );
            context.drawText(label, x + 4 + 14 + 6, y + 6, Palette.TEXT, false);
            if (!action.isEmpty()) {
                context.drawText(action, x + inner - actionWidth, y + 6, busy ? Palette.TEXT_MUTED : Palette.ACCENT, false);
            }

            // Every row registers a click, including the busy one; switchAccount ignores it while
            // pendingAction is set.
            widgets.onClick(x, y, inner, 20, () -> switchAccount(account));
            y += 20 + 2;
        }

        for (String line : infoLines) {
            context.drawText(line, x, y + 2, Palette.TEXT_MUTED, false);
            y += 11;
        }
        if (!infoLines.isEmpty()) y += 4;

        for (String line : errorLines) {
            context.drawText(line, x, y + 2, Palette.ERROR, false);
            y += 11;
        }
        if (!errorLines.isEmpty()) y += 4;

        if (logged) {
            // Drawn 2 units below y; the 20 + 6 term in the height sum covers it.
            widgets.button(context, x, y + 2, inner, 20, "Manage accounts", false, AccountSwitcher::openAccountsPage);
        }
    }

    /**
     * Greedy wrap: words are appended while the line stays within maxWidth. A single word wider
     * than maxWidth still gets its own line and is not split, and empty text returns no lines.
     */
    private static List<String> wrapText(DrawContext context, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (context.textWidth(candidate, false) > maxWidth && !line.isEmpty()) {
                lines.add(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    /** @return {@code true} when the click interacted with the account UI. */
    public static boolean handleClick(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; every other button falls through as not consumed.
        if (button != 0) return false;

        // Uses the same scaling as render, with the scale stored by the last render.
        if (widgets.click(mouseX / uiScale, mouseY / uiScale)) return true;
        // A click that hits no region closes an open dropdown and counts as consumed.
        if (dropdownOpen) {
            dropdownOpen = false;
            return true;
        }
        return false;
    }

    /**
     * The version line, built once from the mod metadata.
     */
    public static String versionText() {
        // Built on the first call, so the mod count and versions are fixed from then on.
        if (versionText == null) {
            FabricLoader loader = FabricLoader.getInstance();

            String version = loader.getModContainer("amethyst")
                                    .map(container -> container.getMetadata().getVersion().getFriendlyString())
                                    .orElse("?");
            // Strip the build metadata ("1.0.0+build.42" -> "1.0.0").
            int plus = version.indexOf('+');
            // Cuts only when + is not the first character; a version that starts with + is kept
            // whole.
            if (plus > 0) version = version.substring(0, plus);

            String mc = loader.getModContainer("minecraft")
                              .map(container -> container.getMetadata().getVersion().getFriendlyString())
                              .orElse("");

            // Counts the mods that pass isUserMod; three give "… · 3 mods" and one gives "… · 1
            // mod".
            long mods = loader.getAllMods().stream()
                              .filter(AccountSwitcher::isUserMod)
                              .count();

            versionText = "Amethyst " + version + " · " + mc + " · "
                    + mods + (mods == 1 ? " mod" : " mods");
        }
        return versionText;
    }

    private static boolean isUserMod(ModContainer mod) {
        String id = mod.getMetadata().getId();
        // Excludes mods of type builtin, the fabricloader, java and minecraft entries, and any mod
        // contained in another mod.
        return !mod.getMetadata().getType().equals("builtin")
                && !id.equals("fabricloader")
                && !id.equals("java")
                && !id.equals("minecraft")
                && mod.getContainingMod().isEmpty();
    }

    /** Opens the account dropdown and reloads the accounts. */
    public static void openDropdown() {
        dropdownOpen = true;
        loadAccounts();
    }


    /** Human-readable account state. */
    public static String getStatusText() {
        return "launcher link: " + (LauncherLink.isAvailable() ? "connected" : "not available")
                + ", accounts loaded: " + accountsLoaded
                + ", count: " + accounts.size()
                + (errorMessage == null ? "" : ", error: " + errorMessage);
    }

    /**
     * Switches to the account the game is already using, if the launcher lists it.
     * Starts asynchronously; {@link #getSwitchStatus()} reports the outcome.
     */
    public static String switchToCurrentAccount() {
        // Before the first load, the list is empty and this reports that the account was not
        // found.
        UUID current = class_310.method_1551().method_1548().method_44717();
        for (AccountEntry entry : accounts) {
            if (entry.uuid.equals(current)) {
                // switchAccount can still refuse without an error, for example while another
                // action is pending, so the returned text only says the switch was requested.
                switchAccount(entry);
                return "switching to current account " + entry.name;
            }
        }
        return "switch not tested: the game's account is not in the launcher's list";
    }

    /** {@code true} while a launcher action is in flight. */
    public static boolean isSwitching() {
        return pendingAction != null;
    }

    /** Outcome of the last {@link #switchToCurrentAccount()} call. */
    public static String getSwitchStatus() {
        class_310 client = class_310.method_1551();
        // Reads the state at the time of the call: while a switch is pending, or if it was
        // refused, this shows the unchanged session. Any earlier errorMessage is reported as a
        // failure.
        return errorMessage != null
                ? "FAIL switch: " + errorMessage
                : "session now " + client.method_1548().method_1676()
                + ", token present: " + !client.method_1548().method_1674().isBlank();
    }

    /** Closes the dropdown. */
    public static void closeDropdown() {
        dropdownOpen = false;
    }

    private static int scaledSize() {
        // Idle fill of the header buttons.
        return Draw.fade(Palette.PANEL, 0.92f);
    }

    /**
     * Accepts dashed or undashed hex. After the dashes are removed, exactly 32 digits are required
     * and split into two 16-digit unsigned halves. Text that is not hex throws
     * NumberFormatException and gives null.
     */
    private static UUID parseUuid(String text) {
        String compact = text.replace("-", "");
        if (compact.length() != 32) return null;

        try {
            long high = Long.parseUnsignedLong(compact.substring(0, 16), 16);
            long low = Long.parseUnsignedLong(compact.substring(16), 16);
            return new UUID(high, low);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static String formatUuid(UUID uuid) {
        // Gives the undashed 32-digit form, which parseUuid also accepts.
        return uuid.toString().replace("-", "");
    }
}
