package dev.amethyst.client.title;

import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.SkinEntry;
import dev.amethyst.client.helper.ClientHooks;

/**
 * Self-test probe of the cosmetics the title screen shows: the skin and cape the current profile
 * resolves to, and whether the cape the launcher applied is worn once the online check has passed.
 */
public final class CosmeticsProbe {
    private static boolean started;
    private static SkinEntry atStart;

    private CosmeticsProbe() {
    }

    /** Records the profile as the title screen shows it now and starts waiting for the worn cape. */
    public static void startCheck() {
        started = true;
        atStart = ClientHooks.getCurrentProfile();
    }

    public static String describeCape() {
        SkinEntry now = ClientHooks.getCurrentProfile();
        return "title cape: " + (now.capeTexture() == null ? "none" : now.capeTexture().toString());
    }

    public static String describeSkin() {
        SkinEntry now = ClientHooks.getCurrentProfile();
        return "title skin: " + now.skinTexture() + (now.slim() ? " (slim)" : " (classic)");
    }

    /** True while a cape is chosen whose bytes are not worn yet (the online check is pending). */
    public static boolean isRunning() {
        return started && CapeManager.getPath() != null && !CapeManager.isActive();
    }

    public static String summary() {
        if (!started) {
            return "FAIL cosmetics probe: not started";
        }
        if (CapeManager.getPath() == null) {
            return "cosmetics probe: no launcher cape, skin " + ClientHooks.getCurrentProfile().skinTexture()
                    + (atStart != null && !atStart.skinTexture().equals(ClientHooks.getCurrentProfile().skinTexture())
                    ? " (changed since start)" : "");
        }
        return (CapeManager.isActive() ? "" : "FAIL ") + "cosmetics probe: launcher cape worn on the title screen: "
                + CapeManager.isActive();
    }

    public static void reset() {
        started = false;
        atStart = null;
    }
}
