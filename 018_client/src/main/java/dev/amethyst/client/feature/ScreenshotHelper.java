/*
 * Rewrites the chat message shown after a screenshot. When the module is on and the message is the
 * success message, it finds the newest PNG in the screenshots folder, can copy it to the
 * clipboard, and can replace the message with clickable buttons. Copy, Upload and Delete buttons
 * carry an action name and a random id, and the id is stored in screenshotFiles so handleClick can
 * map a later click back to the file. File and clipboard work runs on daemon threads, and results
 * that touch chat or the clipboard are passed back to the client thread through Minecraft.execute.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.chat.ChatMessenger;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.online.ErrorText;
import dev.amethyst.client.files.ScreenshotFiles;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Replaces the vanilla screenshot chat message with one carrying Open, Copy,
 * Upload, Folder and Delete buttons, and can optionally copy every screenshot
 * to the clipboard automatically.
 */
public final class ScreenshotHelper extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "screenshot_helper", "Screenshot helper",
            "A screenshot message with Open, Copy, Upload, Folder and Delete buttons, "
            + "and optional automatic copy.",
            ModuleCategory.UTILITY, false, true);

    /**
     * Plain RGB colours without alpha, passed to withColor for the message text and the buttons.
     */
    private static final int ACCENT_COLOR = 0xB48CF0;
    private static final int TEXT_COLOR = 0xECE8E0;
    private static final int MUTED_COLOR = 0x9A9A9A;

    /**
     * Action names are encoded into click events by actionEvent and matched again in handleClick's
     * switch, so both sides rely on these same strings.
     */
    private static final String ACTION_COPY = "screenshot_copy";
    private static final String ACTION_DELETE = "screenshot_delete";
    private static final String ACTION_UPLOAD = "screenshot_upload";

    /** image id -> file on disk, so a later click knows what it refers to. */
    private static final Map<String, File> screenshotFiles = new ConcurrentHashMap<>();

    private final BooleanSetting buttonsSetting = addSetting(
            new BooleanSetting("buttons", "Message with buttons", true));
    private final BooleanSetting copySetting = addSetting(
            new BooleanSetting("copy", "Copy every screenshot automatically", false));
    /**
     * When on, onScreenshotMessage returns null for every message it is given, success or not; the
     * automatic copy still runs first.
     */
    private final BooleanSetting quietSetting = addSetting(
            new BooleanSetting("quiet", "No chat message", false));

    public ScreenshotHelper() {
        super(INFO);
    }

    private static ScreenshotHelper getInstance() {
        ModuleManager.ModuleEntry entry = ModuleManager.find(INFO.id());
        // Null when the entry is missing or its module is disabled, which makes every static hook
        // here fall back to vanilla behaviour.
        return (entry != null && entry.module() != null && entry.module().isEnabled())
                ? (ScreenshotHelper) entry.module() : null;
    }

    // -------------------------------------------------------- screenshot

    /**
     * Given the message vanilla is about to show and the game directory,
     * returns the component to actually display (or {@code null} to show no
     * message at all).
     */
    public static Component onScreenshotMessage(File gameDirectory, Component vanilla) {
        // With the module off, the vanilla message is returned unchanged and nothing is copied.
        ScreenshotHelper helper = getInstance();
        if (helper == null) return vanilla;

        // Only the success message points at a new screenshot; anything else
        // passes straight through.
        File screenshot = vanilla.getContents() instanceof TranslatableContents t
                && t.getKey().equals("screenshot.success")
                ? findLatestScreenshot(gameDirectory) : null;

        // The copy happens before the quiet check, so an automatic copy still runs when the
        // message is suppressed.
        if (screenshot != null && helper.copySetting.get()) {
            copyToClipboard(screenshot);
        }

        if (helper.quietSetting.get()) return null;             // suppress it

        // Buttons need a resolved file; if the folder holds no PNG, the vanilla text is shown
        // instead.
        if (screenshot != null && helper.buttonsSetting.get()) {
            return buildMessage(screenshot);
        }
        return vanilla;
    }

    /** The screenshot folder, newest PNG inside it. */
    private static File findLatestScreenshot(File gameDirectory) {
        // listFiles returns null when the folder is missing or unreadable, and an empty array when
        // it holds no PNG; both cases end as null. The file with the latest last-modified time is
        // taken as the screenshot just saved.
        File[] pngs = new File(gameDirectory, "screenshots")
                .listFiles((dir, name) -> name.endsWith(".png"));
        if (pngs == null) return null;
        return Arrays.stream(pngs)
                .max(Comparator.comparingLong(File::lastModified))
                .orElse(null);
    }

    // -------------------------------------------------------- component

    private static Component buildMessage(File screenshot) {
        // A fresh random id for each message keeps the buttons of older messages pointing at their
        // own files; entries leave the map only through the Delete action.
        String id = UUID.randomUUID().toString();
        screenshotFiles.put(id, screenshot);

        MutableComponent message = Component.empty();
        message.append(Component.literal("Amethyst ").withColor(ACCENT_COLOR));
        message.append(Component.literal("» ").withColor(MUTED_COLOR));
        message.append(Component.literal("Saved ").withColor(TEXT_COLOR));
        // The file name itself also opens the image.
        message.append(Component.literal(screenshot.getName()).withStyle(Style.EMPTY
                .withColor(TEXT_COLOR).withUnderlined(true)
                .withClickEvent(ChatMessenger.openFile(screenshot))
                .withHoverEvent(ChatMessenger.hoverText(
                        Component.literal("Open " + screenshot.getName())))));
        message.append(Component.literal("  "));

        // Open and Folder carry the file itself through ChatMessenger, so they work without the
        // map; only Copy, Upload and Delete go through the id.
        message.append(button("Open", "Open the screenshot", ChatMessenger.openFile(screenshot)));
        message.append(button("Copy", "Copy the picture to the clipboard",
                actionEvent(ACTION_COPY, id)));
        message.append(button("Upload", "Upload and copy a link to share",
                actionEvent(ACTION_UPLOAD, id)));
        message.append(button("Folder", "Open the screenshots folder",
                ChatMessenger.openFile(screenshot.getParentFile())));
        message.append(button("Delete", "Move the screenshot to the Recycle Bin",
                actionEvent(ACTION_DELETE, id)));
        return message;
    }

    private static ClickEvent actionEvent(String action, String id) {
        return ChatMessenger.encodeAction(action, id);
    }

    /**
     * Each button is bold accent text followed by a space, so buttons appended one after another
     * sit in a single row.
     */
    private static Component button(String label, String hover, ClickEvent click) {
        return Component.literal("[" + label + "] ").withStyle(Style.EMPTY
                .withColor(ACCENT_COLOR).withBold(true)
                .withClickEvent(click)
                .withHoverEvent(ChatMessenger.hoverText(Component.literal(hover))));
    }

    // -------------------------------------------------------- click handling

    /** Handles a click on one of the message's buttons; returns true if consumed. */
    public static boolean handleClick(ClickEvent click) {
        // decodeAction yields null for clicks that are not this helper's actions, leaving them to
        // other handlers; otherwise element 0 is the action name and element 1 the id.
        String[] action = ChatMessenger.decodeAction(click);
        if (action == null) return false;

        String op = action[0];
        File screenshot = screenshotFiles.get(action[1]);
        // An id no longer in the map, for example after Delete, still counts as consumed, so the
        // click does nothing further.
        if (screenshot == null) return true;

        switch (op) {
            case ACTION_COPY -> {
                copyToClipboard(screenshot);
                sendFeedback("Copied " + screenshot.getName() + " to the clipboard.");
            }
            case ACTION_DELETE -> {
                // The id is removed before the file is deleted, so a second click on the same
                // Delete button finds no entry and stops at the check above.
                screenshotFiles.remove(action[1]);
                deleteScreenshot(screenshot);
            }
            case ACTION_UPLOAD -> uploadScreenshot(screenshot);
            // Unknown action names are consumed without any effect.
            default -> { }
        }
        return true;
    }

    private static void uploadScreenshot(File screenshot) {
        // Without the service, the user only gets a message naming its address and nothing is
        // sent.
        if (!ErrorText.isAvailable()) {
            sendFeedback("Upload needs the Amethyst online service: "
                    + ErrorText.serviceUrl() + ".");
            return;
        }
        sendFeedback("Uploading " + screenshot.getName() + "…");
        // whenComplete can run on the thread that finishes the upload, so its body goes through
        // Minecraft.execute before touching the clipboard or chat. On success, the link is copied
        // at once and a message offers buttons to open it or copy it again.
        ErrorText.upload(screenshot.toPath()).whenComplete((url, error) ->
                Minecraft.getInstance().execute(() -> {
                    if (error != null) {
                        // ErrorText.describe turns the failure into text for this chat line.
                        sendFeedback("Upload failed: " + ErrorText.describe(error));
                        return;
                    }
                    Minecraft.getInstance().keyboardHandler.setClipboard(url);
                    MutableComponent message = Component.empty();
                    message.append(Component.literal("Amethyst ").withColor(ACCENT_COLOR));
                    message.append(Component.literal("» ").withColor(MUTED_COLOR));
                    message.append(Component.literal("Uploaded, link copied  ").withColor(TEXT_COLOR));
                    message.append(button("Open link", "Open the screenshot in your browser",
                            ChatMessenger.openUrl(url)));
                    message.append(button("Copy link", "Copy the link to share it",
                            ChatMessenger.copyText(url)));
                    ChatMessenger.sendMessage(message);
                }));
    }

    private static void sendFeedback(String text) {
        ChatMessenger.sendMessage(Component.literal(text).withColor(MUTED_COLOR));
    }

    // -------------------------------------------------------- file handling

    private static void copyToClipboard(File screenshot) {
        // No follow-up is given, so the boolean result of the copy is dropped.
        runInBackground(() -> ScreenshotFiles.copyImage(screenshot), null);
    }

    private static void deleteScreenshot(File screenshot) {
        // The trash name is read on the calling thread before the worker starts, then used in the
        // success text.
        String trash = ScreenshotFiles.trashName();
        // The callback runs on the worker thread, hence the hop through Minecraft.execute before
        // sending chat.
        runInBackground(() -> ScreenshotFiles.deleteFile(screenshot), moved ->
                Minecraft.getInstance().execute(() -> sendFeedback(moved
                        ? "Moved " + screenshot.getName() + " to the " + trash + "."
                        : "Could not delete " + screenshot.getName() + ".")));
    }

    /**
     * Runs task on a new thread and hands its result to andThen on that same thread; andThen may
     * be null, in which case the result is dropped.
     */
    private static void runInBackground(BooleanSupplier task,
                                        Consumer<Boolean> andThen) {
        Thread worker = new Thread(() -> {
            boolean result = task.getAsBoolean();
            if (andThen != null) andThen.accept(result);
        }, "Amethyst screenshot");
        // A daemon thread, so a pending copy or delete does not keep the game process alive on
        // exit.
        worker.setDaemon(true);
        worker.start();
    }
}
