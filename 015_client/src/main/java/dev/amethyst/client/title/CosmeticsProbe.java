package dev.amethyst.client.title;

import dev.amethyst.client.account.AccountSwitcher;

/**
 * The self-test's names for the title screen's account switcher: the dropdown opened, the launcher's
 * accounts described, a switch to the game's own account and its outcome, the dropdown closed.
 */
public final class CosmeticsProbe {
    private CosmeticsProbe() {
    }

    public static void startCheck() {
        AccountSwitcher.openDropdown();
    }

    public static String describeCape() {
        return AccountSwitcher.getStatusText();
    }

    public static String describeSkin() {
        return AccountSwitcher.switchToCurrentAccount();
    }

    public static boolean isRunning() {
        return AccountSwitcher.isSwitching();
    }

    public static String summary() {
        return AccountSwitcher.getSwitchStatus();
    }

    public static void reset() {
        AccountSwitcher.closeDropdown();
    }
}
