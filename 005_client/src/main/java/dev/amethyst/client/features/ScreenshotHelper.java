/*
 * Turns the chat line that follows a screenshot into a message with buttons, then carries out
 * those buttons when they are clicked. onChatMessage looks for the newest PNG in the screenshots
 * folder when the message matches, can copy it, and hands it to buildMessage. buildMessage stores
 * the file under a random id in a shared static map, and the Copy, Upload and Delete buttons carry
 * that id in their click events. handleClick later turns the id back into the file. Open and
 * Folder carry file-open events built straight from the file instead of an id. Clipboard copies
 * and deletions run on their own daemon threads. Upload results and delete reports are posted back
 * to the client thread through class_310.method_1551().execute.
 */
package dev.amethyst.client.features;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import dev.amethyst.client.core.ScreenManager;
import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.online.ErrorFormatter;
import dev.amethyst.client.platform.FileActions;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Screenshot messages with Open, Copy, Upload, Folder and Delete buttons, and
 * optional automatic copying to the clipboard.
 */
public final class ScreenshotHelper extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("screenshot_helper", "Screenshot helper",
            "A screenshot message with Open, Copy, Upload, Folder and Delete buttons, and optional automatic copy.",
            Category.UTILITY, false, true);

    /**
     * ACCENT_COLOR tints the prefix and every button label. SAVED_COLOR is used for the saved and
     * uploaded text, and SEPARATOR_COLOR for the separator and plain status messages.
     */
    private static final int ACCENT_COLOR = 0xB48CF0;
    private static final int SAVED_COLOR = 0xECE8E0;
    private static final int SEPARATOR_COLOR = 0x9A9A9A;

    /**
     * These action names are put into click events by createActionEvent and matched again in
     * handleClick's switch, so each must stay distinct and unchanged between the two.
     */
    private static final String COPY_ACTION = "screenshot_copy";
    private static final String DELETE_ACTION = "screenshot_delete";
    private static final String UPLOAD_ACTION = "screenshot_upload";

    /**
     * Maps the random id in each message to its file. An entry is removed only when Delete is
     * clicked, so an entry stays for each screenshot message built until then.
     */
    private static final Map<String, File> screenshotFiles = new ConcurrentHashMap<>();

    private final BooleanSetting buttons = registerSetting(
            new BooleanSetting("buttons", "Message with buttons", true));
    private final BooleanSetting copy = registerSetting(
            new BooleanSetting("copy", "Copy every screenshot automatically", false));
    private final BooleanSetting quiet = registerSetting(
            new BooleanSetting("quiet", "No chat message", false));

    public ScreenshotHelper() {
        super(INFO);
    }

    /**
     * Returns the module only when its registry entry exists, holds a module, and that module is
     * active. Otherwise it returns null, which callers treat as the feature being off.
     */
    private static ScreenshotHelper getInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() != null && entry.peekModule().isActive()
                ? (ScreenshotHelper) entry.peekModule() : null;
    }

    /**
     * Handles a chat message after a screenshot. Returns the message to show:
     * Amethyst's own with buttons, the given one, or {@code null} to show
     * nothing when quiet.
     */
    public static class_2561 onChatMessage(File gameDirectory, class_2561 message) {
        // When the module is off, the message passes through unchanged.
        ScreenshotHelper module = getInstance();
        if (module == null) {
            return message;
        }
        // The folder lookup runs only for a message whose method_10851 result is a class_2588 with
        // method_11022 equal to "screenshot.success". For any other message, screenshot stays
        // null, which skips both the copy and the buttons.
        File screenshot = message.method_10851() instanceof class_2588 translatable
                && translatable.method_11022().equals("screenshot.success")
                ? findLatestScreenshot(gameDirectory) : null;
        // The copy happens before the quiet check, so automatic copying still works when the chat
        // message is suppressed.
        if (screenshot != null && module.copy.getValue()) {
            copyToClipboard(screenshot);
        }
        // Quiet returns null for every message that reaches this point, not only screenshot
        // messages.
        if (module.quiet.getValue()) {
            return null;
        }
        if (screenshot != null && module.buttons.getValue()) {
            return buildMessage(screenshot);
        }
        return message;
    }

    /**
     * Picks the PNG with the latest modification time in gameDirectory/screenshots. It returns
     * null when the folder is missing or unreadable (listFiles gives null) or holds no PNG.
     */
    private static File findLatestScreenshot(File gameDirectory) {
        File folder = new File(gameDirectory, "screenshots");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
        Optional<File> latest = files == null ? Optional.empty()
                : Arrays.stream(files).max(Comparator.comparingLong(File::lastModified));
        return latest.orElse(null);
    }

    private static class_2561 buildMessage(File file) {
        // A fresh UUID per message keeps older messages pointing at their own files, even after
        // newer screenshots.
        String id = UUID.randomUUID().toString();
        screenshotFiles.put(id, file);

        class_5250 line = class_2561.method_43473();
        line.method_10852(class_2561.method_43470("Amethyst ").method_54663(ACCENT_COLOR));
        line.method_10852(class_2561.method_43470("» ").method_54663(SEPARATOR_COLOR));
        line.method_10852(class_2561.method_43470("Saved ").method_54663(SAVED_COLOR));
        line.method_10852(class_2561.method_43470(file.getName()).method_27696(
                class_2583.field_24360.method_36139(SAVED_COLOR).method_30938(true)
                        .method_10958(ScreenManager.openFileEvent(file))
                        .method_10949(ScreenManager.showTextHover(class_2561.method_43470("Open " + file.getName())))
        ));
        line.method_10852(class_2561.method_43470("  "));

        // The order here is the order the buttons appear in the line. Only Copy, Upload and Delete
        // go through the id map.
        line.method_10852(createButton("Open", "Open the screenshot", ScreenManager.openFileEvent(file)));
        line.method_10852(createButton("Copy", "Copy the picture to the clipboard", createActionEvent(COPY_ACTION, id)));
        line.method_10852(createButton("Upload", "Upload and copy a link to share", createActionEvent(UPLOAD_ACTION, id)));
        line.method_10852(createButton("Folder", "Open the screenshots folder",
                ScreenManager.openFileEvent(file.getParentFile())));
        line.method_10852(createButton("Delete", "Move the screenshot to the Recycle Bin", createActionEvent(DELETE_ACTION, id)));
        return line;
    }

    /** The click event for one of our buttons. */
    private static class_2558 createActionEvent(String action, String id) {
        return ScreenManager.createActionEvent(action, id);
    }

    private static class_2561 createButton(String label, String hover, class_2558 event) {
        return class_2561.method_43470("[" + label + "] ").method_27696(
                class_2583.field_24360.method_36139(ACCENT_COLOR).method_10982(true)
                        .method_10958(event)
                        .method_10949(ScreenManager.showTextHover(class_2561.method_43470(hover))));
    }

    /**
     * Performs a screenshot message button. Returns {@code true} when the
     * click event was one of ours, even for an unknown screenshot.
     */
    public static boolean handleClick(class_2558 clickEvent) {
        // parseActionEvent yields null for events that are not action events, and otherwise an
        // array whose element 0 is the action name and element 1 the id.
        String[] action = ScreenManager.parseActionEvent(clickEvent);
        if (action == null) {
            return false;
        }
        String id = action[1];
        File file = screenshotFiles.get(id);
        if (file == null) {
            // Returning true still marks the click as handled, so the event is consumed even
            // though nothing happens.
            return true; // an unknown or already deleted screenshot
        }
        switch (action[0]) {
            case COPY_ACTION -> {
                copyToClipboard(file);
                sendMessage("Copied " + file.getName() + " to the clipboard.");
            }
            case UPLOAD_ACTION -> upload(file);
            case DELETE_ACTION -> {
                // The entry is removed before the move is attempted, so even if deletion fails,
                // later clicks on this message's buttons do nothing.
                screenshotFiles.remove(id);
                deleteScreenshot(file);
            }
            // An unrecognised action name still counts as handled and returns true.
            default -> { }
        }
        return true;
    }

    private static void upload(File file) {
        // Without a configured upload service, only the reason is reported and no request is made.
        if (!ErrorFormatter.isConfigured()) {
            sendMessage("Upload needs the Amethyst online service: "
                    + ErrorFormatter.getUnavailableReason() + ".");
            return;
        }
        sendMessage("Uploading " + file.getName() + "…");
        // The completion may arrive on another thread, so both the failure report and the success
        // message are posted to the client thread with execute before chat is touched.
        ErrorFormatter.upload(file.toPath()).whenComplete(
                (url, error) -> class_310.method_1551().execute(() -> {
                    if (error != null) {
                        sendMessage("Upload failed: " + ErrorFormatter.describe(error));
                        return;
                    }
                    // The returned url goes to field_1774.method_1455 before the message saying
                    // the link was copied. The message then offers buttons to open or copy the
                    // same url.
                    class_310.method_1551().field_1774.method_1455(url);
                    class_5250 line = class_2561.method_43473();
                    line.method_10852(class_2561.method_43470("Amethyst ").method_54663(ACCENT_COLOR));
                    line.method_10852(class_2561.method_43470("» ").method_54663(SEPARATOR_COLOR));
                    line.method_10852(class_2561.method_43470("Uploaded, link copied  ").method_54663(SAVED_COLOR));
                    line.method_10852(createButton("Open link", "Open the screenshot in your browser",
                            ScreenManager.openUrlEvent(url)));
                    line.method_10852(createButton("Copy link", "Copy the link to share it",
                            ScreenManager.copyTextEvent(url)));
                    ScreenManager.sendChat(line);
                }));
    }

    private static void sendMessage(String message) {
        ScreenManager.sendChat(class_2561.method_43470(message).method_54663(SEPARATOR_COLOR));
    }

    /**
     * No completion callback is passed, so the copy result is never reported.
     */
    private static void copyToClipboard(File file) {
        // Runs on a background thread
        runAsync(() -> FileActions.copyToClipboard(file), null);
    }

    private static void deleteScreenshot(File file) {
        // The bin name is read on the calling thread before the background thread starts. The
        // result message is posted back to the client thread and reports either the move or a
        // failure.
        String binName = FileActions.recycleBinName();
        runAsync(() -> FileActions.moveToRecycleBin(file), removed -> class_310.method_1551().execute(() -> sendMessage(removed
                                                                                                       ? "Moved " + file.getName() + " to the " + binName + "."
                                                                                                       : "Could not delete " + file.getName() + ".")));
    }

    /**
     * Starts a new thread for each call. Because it is a daemon thread, it will not keep the
     * process alive at exit. If the task throws, the thread ends and onDone is never called.
     */
    private static void runAsync(BooleanSupplier task, Consumer<Boolean> onDone) {
        Thread thread = new Thread(() -> {
            boolean success = task.getAsBoolean();
            if (onDone != null) {
                onDone.accept(success);
            }
        }, "Amethyst screenshot");
        thread.setDaemon(true);
        thread.start();
    }

}
