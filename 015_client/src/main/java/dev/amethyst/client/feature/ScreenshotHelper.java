/*
 * Rewrites the game's screenshot-saved chat message into one with clickable buttons, and carries
 * out what those buttons do. handleChatMessage finds the newest PNG, may copy it, and builds the
 * message. buildSavedMessage stores the file in PENDING_FILES under a fresh UUID that the Copy,
 * Upload and Delete buttons carry, and handleClick later looks that id up to act. Clipboard copies
 * and deletions run on daemon threads, uploads finish asynchronously, and their follow-up chat
 * messages are queued through class_310.method_1551().execute.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.desktop.DesktopShell;
import dev.amethyst.client.map.WaypointUtil;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.online.AmethystOnline;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public final class ScreenshotHelper extends Module {
	public static final ModuleInfo INFO = new ModuleInfo("screenshot_helper", "Screenshot helper",
			"A screenshot message with Open, Copy, Upload, Folder and Delete buttons, and optional automatic copy.",
			ModuleCategory.UTILITY, false, true);

	private static final int ACCENT_COLOR = 0xB48CF0;
	private static final int SAVED_COLOR = 0xECE8E0;
	private static final int MUTED_COLOR = 0x9A9A9A;

	private static final String COPY_ACTION = "screenshot_copy";
	private static final String DELETE_ACTION = "screenshot_delete";
	private static final String UPLOAD_ACTION = "screenshot_upload";

	/**
	 * Only Delete removes an entry; Copy and Upload leave theirs in place, so those buttons can be
	 * clicked again.
	 */
	private static final Map<String, File> PENDING_FILES = new ConcurrentHashMap<>();

	private final BooleanSetting showButtons = addComponent(new BooleanSetting("buttons",
			"Message with buttons", true));
	private final BooleanSetting autoCopy = addComponent(new BooleanSetting("copy",
			"Copy every screenshot automatically", false));
	private final BooleanSetting quiet = addComponent(new BooleanSetting("quiet",
			"No chat message", false));

	public ScreenshotHelper() {
		super(INFO);
	}

	/**
	 * Returns the registered module only when it exists and is active, otherwise null, so every
	 * static hook here leaves messages untouched while the module is off.
	 */
	private static ScreenshotHelper activeInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());

		return entry != null
				&& entry.getExistingModule() != null
				&& entry.getExistingModule().isActive()
						? (ScreenshotHelper) entry.getExistingModule()
						: null;
	}

	/**
	 * Returns the message to show, or null to show nothing. With quiet on, null is returned for
	 * the saved message only. screenshotsFolder must be the parent of the
	 * "screenshots" directory.
	 */
	public static class_2561 handleChatMessage(File screenshotsFolder, class_2561 originalMessage) {
		ScreenshotHelper module = activeInstance();

		if (module == null) {
			return originalMessage;
		}

		// Only a message whose content is class_2588 with the key screenshot.success counts as the
		// saved message; any other message falls through and is returned unchanged.
		boolean saved = originalMessage.method_10851() instanceof class_2588 translatable
				&& translatable.method_11022().equals("screenshot.success");

		File file = saved ? findLatestScreenshot(screenshotsFolder) : null;

		// Copying happens before the quiet check, so with both quiet and auto-copy on, the picture
		// is still copied while the message is dropped.
		if (file != null && module.autoCopy.booleanValue()) {
			copyToClipboard(file);
		}

		// Quiet drops the saved message even when no PNG was found.
		if (saved && module.quiet.booleanValue()) {
			return null;
		}

		// With no file found, or with buttons off, the original saved message is shown as it is.
		if (file != null && module.showButtons.booleanValue()) {
			return buildSavedMessage(file);
		}

		return originalMessage;
	}

	/**
	 * Picks the PNG with the latest modification time in the screenshots subfolder. listFiles
	 * gives null for a missing or unreadable directory, and both that case and an empty folder
	 * return null.
	 */
	private static File findLatestScreenshot(File screenshotsFolder) {
		File directory = new File(screenshotsFolder, "screenshots");
		File[] files = directory.listFiles((ignored, name) -> name.endsWith(".png"));

		return (files == null ? Optional.<File>empty() : Arrays.stream(files)
				.max(Comparator.comparingLong(File::lastModified))).orElse(null);
	}

	private static class_2561 buildSavedMessage(File file) {
		// Each message gets a fresh random id, so its buttons point at their own file entry.
		String id = UUID.randomUUID().toString();

		PENDING_FILES.put(id, file);

		class_5250 message = class_2561.method_43473();

		message.method_10852(class_2561.method_43470("Amethyst ").method_54663(ACCENT_COLOR));
		message.method_10852(class_2561.method_43470("» ").method_54663(MUTED_COLOR));
		message.method_10852(class_2561.method_43470("Saved ").method_54663(SAVED_COLOR));
		message.method_10852(class_2561.method_43470(file.getName())
				.method_27696(class_2583.field_24360
						.method_36139(SAVED_COLOR)
						.method_30938(true)
						.method_10958(ClientHooks.openFileClick(file))
						.method_10949(ClientHooks.showTextHover(class_2561.method_43470("Open " + file.getName())))));
		message.method_10852(class_2561.method_43470("  "));
		// Open and Folder carry the file directly through openFileClick; only Copy, Upload and
		// Delete go through the id and PENDING_FILES.
		message.method_10852(buildButton("Open", "Open the screenshot", ClientHooks.openFileClick(file)));
		message.method_10852(buildButton("Copy", "Copy the picture to the clipboard", createActionEvent(COPY_ACTION, id)));
		message.method_10852(buildButton("Upload", "Upload and copy a link to share", createActionEvent(UPLOAD_ACTION, id)));
		message.method_10852(buildButton("Folder", "Open the screenshots folder", ClientHooks.openFileClick(file.getParentFile())));
		message.method_10852(buildButton("Delete", "Move the screenshot to the Recycle Bin", createActionEvent(DELETE_ACTION, id)));

		return message;
	}

	private static class_2558 createActionEvent(String action, String id) {
		return ClientHooks.customClick(action, id);
	}

	private static class_2561 buildButton(String label, String hover, class_2558 event) {
		return class_2561.method_43470("[" + label + "] ")
				.method_27696(class_2583.field_24360
						.method_36139(ACCENT_COLOR)
						.method_10982(true)
						.method_10958(event)
						.method_10949(ClientHooks.showTextHover(class_2561.method_43470(hover))));
	}

	/**
	 * Returns false only when the event carries no Amethyst parts; every other case, including an
	 * unknown id, returns true. parts[0] is the action and parts[1] the id, or for waypoint_add
	 * the value passed to WaypointUtil.addWaypoint.
	 */
	public static boolean handleClick(class_2558 event) {
		String[] parts = ClientHooks.getAmethystClickParts(event);

		if (parts == null) {
			return false;
		}

		String action = parts[0];
		String id = parts[1];

		if (action.equals("waypoint_add")) {
			sendMessage(WaypointUtil.addWaypoint(id) ? "Added the waypoint." : "That waypoint is already added.");
			return true;
		}

		File file = PENDING_FILES.get(id);

		// An id with no stored file, such as one whose screenshot was deleted, counts as handled
		// and does nothing.
		if (file == null) {
			return true;
		}

		switch (action) {
			case COPY_ACTION -> {
				copyToClipboard(file);
				sendMessage("Copied " + file.getName() + " to the clipboard.");
			}
			case UPLOAD_ACTION -> uploadScreenshot(file);
			case DELETE_ACTION -> {
				// The entry is removed before deletion starts, so a second Delete click on the
				// same message finds nothing.
				PENDING_FILES.remove(id);
				deleteScreenshot(file);
			}
			default -> { }
		}

		return true;
	}

	private static void uploadScreenshot(File file) {
		// Without sign-in, the service status is reported and nothing is uploaded.
		if (!AmethystOnline.isSignedIn()) {
			sendMessage("Upload needs the Amethyst online service: " + AmethystOnline.getStatus() + ".");

			return;
		}

		sendMessage("Uploading " + file.getName() + "…");

		AmethystOnline.uploadScreenshot(file.toPath()).whenComplete((link, error) -> {
			// The result is handled inside execute, not on the thread that finished the upload; on
			// an error only the failure text is sent.
			class_310.method_1551().execute(() -> {
				if (error != null) {
					sendMessage("Upload failed: " + AmethystOnline.describeError(error));

					return;
				}

				class_310.method_1551().field_1774.method_1455(link);

				class_5250 message = class_2561.method_43473();

				message.method_10852(class_2561.method_43470("Amethyst ").method_54663(ACCENT_COLOR));
				message.method_10852(class_2561.method_43470("» ").method_54663(MUTED_COLOR));
				message.method_10852(class_2561.method_43470("Uploaded, link copied  ").method_54663(SAVED_COLOR));
				message.method_10852(buildButton("Open link", "Open the screenshot in your browser",
						ClientHooks.openUrlClick(link)));
				message.method_10852(buildButton("Copy link", "Copy the link to share it",
						ClientHooks.copyTextClick(link)));

				ClientHooks.sendPlayerMessage(message);
			});
		});
	}

	private static void sendMessage(String text) {
		ClientHooks.sendPlayerMessage(class_2561.method_43470(text).method_54663(MUTED_COLOR));
	}

	private static void copyToClipboard(File file) {
		runInBackground(() -> DesktopShell.copyImageToClipboard(file), null);
	}

	private static void deleteScreenshot(File file) {
		// Read once on the calling thread and used later in the worker's result message.
		String trashName = DesktopShell.trashName();

		runInBackground(() -> DesktopShell.moveToTrash(file), (moved) -> {
			// onDone runs on the worker thread, so the chat message is queued through execute.
			class_310.method_1551().execute(() -> sendMessage(
					moved ? "Moved " + file.getName() + " to the " + trashName + "." : "Could not delete " + file.getName() + "."));
		});
	}

	/**
	 * Runs task on a new daemon thread, which does not keep the JVM alive. A non-null onDone gets
	 * the task's boolean result on that same thread, and a null one, as in copyToClipboard,
	 * discards it.
	 */
	private static void runInBackground(BooleanSupplier task, Consumer<Boolean> onDone) {
		Thread worker = new Thread(() -> {
			boolean ok = task.getAsBoolean();

			if (onDone != null) {
				onDone.accept(ok);
			}
		}, "Amethyst screenshot");

		worker.setDaemon(true);
		worker.start();
	}
}
