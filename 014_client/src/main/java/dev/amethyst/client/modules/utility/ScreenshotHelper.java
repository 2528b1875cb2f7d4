/*
 * Replaces the screenshot chat message with one that carries clickable actions, and can copy each
 * new screenshot on its own. onScreenshotMessage takes the newest .png in the screenshots folder
 * as the screenshot, but only for the "screenshot.success" message. buildMessage stores that file
 * in the shared files map under a fresh UUID, and the Copy, Upload and Delete buttons carry only
 * that id. handleClick later reads the command and id back from a clicked event, looks the file up
 * and dispatches on the command name. Copying and deleting each run on a new daemon thread, and
 * any chat reply is queued through execute.
 */
package dev.amethyst.client.modules.utility;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.io.FileUtil;
import dev.amethyst.client.online.ClientInfo;
import dev.amethyst.client.util.ClientHelper;

/**
 * A bar of buttons under the "Saved screenshot" message: open the file, copy
 * the image to the clipboard, upload it for a share link, open the folder, or
 * move it to the trash. Copying on save can be turned on as well.
 */
public final class ScreenshotHelper extends Module {

    public static final ModuleInfo info = new ModuleInfo("screenshot_helper",
            "Screenshot helper",
            "A screenshot message with Open, Copy, Upload, Folder and Delete buttons, and optional automatic copy.",
            Category.UTILITY, false, true);

    /**
     * BRAND_COLOR marks the prefix and every button, SAVED_COLOR the status text and file name,
     * and GRAY_COLOR the separator and the plain status messages.
     */
    private static final int BRAND_COLOR = 0xB48CF0;
    private static final int SAVED_COLOR = 0xECE8E0;
    private static final int GRAY_COLOR = 0x9A9A9A;

    /**
     * handleClick switches on these names, so they must match what commandEvent writes. Open and
     * Folder use events built from the file itself and never reach that lookup.
     */
    private static final String COPY_ID = "screenshot_copy";
    private static final String UPLOAD_ID = "screenshot_upload";
    private static final String DELETE_ID = "screenshot_delete";

    /**
     * The file behind each message, keyed by a random id so the click event
     * can carry only that.
     */
    private static final Map<String, File> files = new ConcurrentHashMap<>();

    /**
     * When this is off, the vanilla message is returned unchanged, but automatic copy still runs
     * if it is on.
     */
    private final BooleanSetting buttons = register(
            new BooleanSetting("buttons", "Message with buttons", true));
    private final BooleanSetting copy = register(
            new BooleanSetting("copy", "Copy every screenshot automatically", false));
    /**
     * Checked before buttons, so quiet wins and no message is sent at all, even for messages other
     * than a screenshot.
     */
    private final BooleanSetting quiet = register(
            new BooleanSetting("quiet", "No chat message", false));

    public ScreenshotHelper() {
        super(info);
    }

    /** The running instance, or {@code null} when the module is off. */
    private static ScreenshotHelper findActive() {
        ModuleRegistry.ModuleEntry entry =
                ModuleRegistry.find(info.id());
        if (entry == null || entry.getModule() == null || !entry.getModule().isEnabled()) return null;
        return (ScreenshotHelper) entry.getModule();
    }

    /**
     * Called when vanilla announces a screenshot. Returns the replacement
     * message, or {@code null} to send none.
     *
     * <p>The newest file in the screenshots folder is taken as the screenshot.
     */
    public static net.minecraft.class_2561 onScreenshotMessage(File gameDirectory, net.minecraft.class_2561 original) {
        ScreenshotHelper helper = findActive();
        // While the module is off, vanilla's message passes through untouched and nothing is
        // copied.
        if (helper == null) return original;

        // Any other message yields a null screenshot, so nothing is copied and the original is
        // kept unless quiet is on.
        File screenshot = original.method_10851() instanceof net.minecraft.class_2588 translatable
                && translatable.method_11022().equals("screenshot.success")
                ? findLatestScreenshot(gameDirectory) : null;

        // This runs before the quiet check, so quiet mode still copies.
        if (screenshot != null && helper.copy.get()) copyToClipboard(screenshot);

        if (helper.quiet.get()) return null;
        if (screenshot == null || !helper.buttons.get()) return original;
        return buildMessage(screenshot);
    }

    private static File findLatestScreenshot(File gameDirectory) {
        // listFiles returns null when the folder is missing or unreadable, and orElse covers an
        // empty folder, so both cases give null instead of throwing.
        File[] files = new File(gameDirectory, "screenshots")
                .listFiles((dir, name) -> name.endsWith(".png"));
        return files == null ? null : java.util.Arrays.stream(files)
                .max(java.util.Comparator.comparingLong(File::lastModified)).orElse(null);
    }

    /**
     * Builds "Amethyst » Saved name.png  [Open] [Copy] [Upload] [Folder]
     * [Delete]". Each button is its own component, so hovering one does not
     * tint the rest.
     */
    private static net.minecraft.class_2561 buildMessage(File file) {
        // Each message gets its own id, so buttons on older messages still point at their own
        // files. Entries leave the map only through Delete.
        String id = java.util.UUID.randomUUID().toString();
        files.put(id, file);

        net.minecraft.class_5250 message = net.minecraft.class_2561.method_43473();
        message.method_10852(net.minecraft.class_2561.method_43470("Amethyst ").method_54663(BRAND_COLOR));
        message.method_10852(net.minecraft.class_2561.method_43470("» ").method_54663(GRAY_COLOR));
        message.method_10852(net.minecraft.class_2561.method_43470("Saved ").method_54663(SAVED_COLOR));

        // The name itself opens the file, so the message is useful on its own.
        message.method_10852(net.minecraft.class_2561.method_43470(file.getName()).method_27696(
                net.minecraft.class_2583.field_24360.method_36139(SAVED_COLOR).method_30938(true)
                        .method_10958(ClientHelper.fromFile(file))
                        .method_10949(ClientHelper.hoverText(
                                net.minecraft.class_2561.method_43470("Open " + file.getName())))));

        message.method_10852(net.minecraft.class_2561.method_43470("  "));
        // Open and Folder take their events straight from the file, so they do not depend on the
        // id map.
        message.method_10852(buildButton("Open", "Open the screenshot", ClientHelper.fromFile(file)));
        message.method_10852(buildButton("Copy", "Copy the picture to the clipboard", commandEvent(COPY_ID, id)));
        message.method_10852(buildButton("Upload", "Upload and copy a link to share", commandEvent(UPLOAD_ID, id)));
        message.method_10852(buildButton("Folder", "Open the screenshots folder", ClientHelper.fromFile(file.getParentFile())));
        message.method_10852(buildButton("Delete", "Move the screenshot to the Recycle Bin", commandEvent(DELETE_ID, id)));
        return message;
    }

    private static net.minecraft.class_2558 commandEvent(String command, String id) {
        // handleClick reads this back through toAmethystArgs, taking args[0] as the command and
        // args[1] as the id.
        return ClientHelper.ofAmethystNbt(command, id);
    }

    private static net.minecraft.class_2561 buildButton(String label, String tooltip, net.minecraft.class_2558 event) {
        // The trailing space inside each label keeps neighbouring buttons apart without separate
        // spacer components.
        return net.minecraft.class_2561.method_43470("[" + label + "] ").method_27696(
                net.minecraft.class_2583.field_24360.method_36139(BRAND_COLOR).method_10982(true)
                        .method_10958(event)
                        .method_10949(ClientHelper.hoverText(net.minecraft.class_2561.method_43470(tooltip))));
    }

    /**
     * Handles a click on one of the buttons. Returns {@code false} when the
     * event is not one of this module's.
     */
    public static boolean handleClick(net.minecraft.class_2558 event) {
        String[] args = ClientHelper.toAmethystArgs(event);
        // Null args mean the event is not one of ours. Returning false lets other handlers take
        // it.
        if (args == null) return false;

        String id = args[1];
        File file = files.get(id);
        // An unknown id, for example one already deleted or from before a restart, since the map
        // lives only in memory, still consumes the click but does nothing.
        if (file == null) return true;

        switch (args[0]) {
            case COPY_ID -> {
                copyToClipboard(file);
                sendMessage("Copied " + file.getName() + " to the clipboard.");
            }
            case UPLOAD_ID -> upload(file);
            case DELETE_ID -> {
                // The id is removed before the move starts, so a second Delete click finds no file
                // and does nothing, whether or not the move succeeded.
                files.remove(id);
                deleteScreenshot(file);
            }
            default -> {
            }
        }
        return true;
    }

    private static void upload(File file) {
        // The reason from offlineReason is put into the message, so the user sees why the upload
        // is unavailable.
        if (!ClientInfo.isOnline()) {
            sendMessage("Upload needs the Amethyst online service: " + ClientInfo.offlineReason() + ".");
            return;
        }

        sendMessage("Uploading " + file.getName() + "…");
        // whenComplete may run on the thread that finished the upload. The body is handed to
        // execute, so the clipboard write and chat message are queued instead of running on that
        // thread.
        ClientInfo.uploadScreenshot(file.toPath()).whenComplete((url, error) ->
                net.minecraft.class_310.method_1551().execute(() -> {
                    if (error != null) {
                        sendMessage("Upload failed: " + ClientInfo.describeError(error));
                    } else {
                        // Put the link on the clipboard too.
                        net.minecraft.class_310.method_1551().field_1774.method_1455(url);

                        // The reply repeats the header style of buildMessage, followed by buttons
                        // that open or copy the returned url.
                        net.minecraft.class_5250 message = net.minecraft.class_2561.method_43473();
                        message.method_10852(net.minecraft.class_2561.method_43470("Amethyst ").method_54663(BRAND_COLOR));
                        message.method_10852(net.minecraft.class_2561.method_43470("» ").method_54663(GRAY_COLOR));
                        message.method_10852(net.minecraft.class_2561.method_43470("Uploaded, link copied  ").method_54663(SAVED_COLOR));
                        message.method_10852(buildButton("Open link", "Open the screenshot in your browser",
                                ClientHelper.fromUri(url)));
                        message.method_10852(buildButton("Copy link", "Copy the link to share it",
                                ClientHelper.fromText(url)));
                        ClientHelper.sendPlayerMessage(message);
                    }
                }));
    }

    private static void sendMessage(String text) {
        ClientHelper.sendPlayerMessage(net.minecraft.class_2561.method_43470(text).method_54663(GRAY_COLOR));
    }

    private static void copyToClipboard(File file) {
        // No callback is given, so the result of copyImage is dropped and no message reports it.
        runAsync(() -> FileUtil.copyImage(file), null);
    }

    private static void deleteScreenshot(File file) {
        // The trash name is read on the calling thread before the worker starts, and the result
        // message uses it later.
        String trashName = FileUtil.trashName();
        runAsync(() -> FileUtil.moveToTrash(file), moved ->
                net.minecraft.class_310.method_1551().execute(() -> sendMessage(moved
                        ? "Moved " + file.getName() + " to the " + trashName + "."
                        : "Could not delete " + file.getName() + ".")));
    }

    /**
     * Runs a file operation off the render thread and hands its result to
     * {@code done}, if given.
     */
    private static void runAsync(java.util.function.BooleanSupplier operation,
            java.util.function.Consumer<Boolean> done) {
        // Each call starts a new thread. Daemon status means a running copy or move never keeps
        // the process alive on exit.
        Thread thread = new Thread(() -> {
            boolean result = operation.getAsBoolean();
            // done runs on the worker thread, so a callback that touches chat must queue itself,
            // as the one in deleteScreenshot does.
            if (done != null) done.accept(result);
        }, "Amethyst screenshot");
        thread.setDaemon(true);
        thread.start();
    }
}
