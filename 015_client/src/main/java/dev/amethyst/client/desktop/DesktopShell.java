/*
 * Opens native file and folder pickers, puts an image on the clipboard and sends files to the
 * trash by starting each platform's own command-line tools as child processes. The OS is read once
 * from os.name: Windows runs PowerShell scripts, macOS runs AppleScript through osascript, and
 * anything else takes the Linux branch, trying zenity then kdialog, wl-copy then xclip, or gio.
 * Titles and paths reach PowerShell through environment variables and AppleScript through argv, so
 * they never become part of the script text. Dialogs return what the tool prints on stdout,
 * through readOutput and toPath, while the clipboard and trash methods judge success by exit code
 * through runAndGetExitCode.
 */
package dev.amethyst.client.desktop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Native OS integrations (file dialogs, clipboard, trash) done through the platform's own tools.
 */
public final class DesktopShell {

    /**
     * Locale.ROOT keeps the prefix checks independent of the default locale; a missing property
     * gives an empty string, which matches neither check and so selects the Linux branch.
     */
    private static final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private DesktopShell() {}

    public static boolean isWindows() {
        return osName.startsWith("windows");
    }

    public static boolean isMac() {
        return osName.startsWith("mac");
    }

    /**
     * Shows a native "pick a file" dialog. {@code filter} has the
     * {@code "Description|*.ext;*.ext"} form. Returns null if nothing was chosen.
     */
    public static Path chooseFile(String title, String filter) throws IOException {
        // The limit of 2 keeps any later '|' inside the pattern part. For "Images|*.png;*.jpg" the
        // description is "Images" and the extensions are png and jpg; with no '|' the whole string
        // becomes the description and the default "*.*" yields no extensions.
        String[] parts = filter.split("\\|", 2);
        String description = parts[0];

        List<String> extensions = new ArrayList<>();

        String[] rawExtensions = (parts.length > 1 ? parts[1] : "*.*").split(";");

        for (String raw : rawExtensions) {
            // "*.png" becomes "png", while "*.*" becomes "*", which the next check drops.
            String extension = raw.trim().replace("*.", "");

            if (!extension.isEmpty() && !extension.equals("*")) {
                extensions.add(extension);
            }
        }

        if (isWindows()) {
            ProcessBuilder builder = new ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms;"
                            + "$o=New-Object Windows.Forms.Form -Property @{TopMost=$true;ShowInTaskbar=$false};"
                            + "$d=New-Object Windows.Forms.OpenFileDialog;"
                            + "$d.Title=$env:AMETHYST_TITLE;"
                            + "$d.Filter=$env:AMETHYST_FILTER;"
                            + "if($d.ShowDialog($o) -eq 'OK'){[Console]::Out.Write($d.FileName)}");
            // The raw filter goes to OpenFileDialog.Filter unchanged, since that property takes
            // the same "Description|*.ext;*.ext" form.
            builder.environment().put("AMETHYST_TITLE", title);
            builder.environment().put("AMETHYST_FILTER", filter);
            return toPath(readOutput(builder));
        }

        if (isMac()) {
            // The title is argv item 1 and the extensions are items 2 onward, gathered into list
            // t; with no extensions the "of type t" clause is left out so any file can be chosen.
            List<String> args = new ArrayList<>(List.of("osascript",
                    "-e", "on run argv",
                    "-e", "set t to {}",
                    "-e", "repeat with i from 2 to (count argv)",
                    "-e", "set end of t to item i of argv",
                    "-e", "end repeat",
                    "-e", "POSIX path of (choose file with prompt (item 1 of argv)" + (extensions.isEmpty() ? ")" : " of type t)"),
                    "-e", "end run",
                    title));

            args.addAll(extensions);
            return toPath(readOutput(new ProcessBuilder(args)));
        }

        // Space-separated globs for the Linux tools, e.g. png and jpg give "*.png *.jpg".
        String patterns = String.join(" ", extensions.stream().map(ext -> "*." + ext).toList());

        try {
            List<String> args = new ArrayList<>(List.of("zenity", "--file-selection", "--title=" + title));

            if (!extensions.isEmpty()) {
                args.add("--file-filter=" + description + " | " + patterns);
            }

            return toPath(readOutput(new ProcessBuilder(args)));
        } catch (IOException zenityMissing) {
            try {
                return toPath(readOutput(new ProcessBuilder("kdialog", "--title", title,
                        "--getopenfilename", System.getProperty("user.home"), patterns)));
            } catch (IOException kdialogMissing) {
                throw new IOException("No file dialog found (install zenity or kdialog). Paste a link or a file path instead.");
            }
        }
    }

    /**
     * Shows a native "pick a folder" dialog, the folder twin of {@link #chooseFile}. Returns null
     * if nothing was chosen.
     */
    public static Path chooseFolder(String title) throws IOException {
        if (isWindows()) {
            ProcessBuilder builder = new ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms;"
                            + "$o=New-Object Windows.Forms.Form -Property @{TopMost=$true;ShowInTaskbar=$false};"
                            + "$d=New-Object Windows.Forms.FolderBrowserDialog;"
                            + "$d.Description=$env:AMETHYST_TITLE;"
                            + "if($d.ShowDialog($o) -eq 'OK'){[Console]::Out.Write($d.SelectedPath)}");
            // The title reaches the script through the environment, as in chooseFile.
            builder.environment().put("AMETHYST_TITLE", title);
            return toPath(readOutput(builder));
        }

        if (isMac()) {
            return toPath(readOutput(new ProcessBuilder("osascript",
                    "-e", "on run argv",
                    "-e", "POSIX path of (choose folder with prompt (item 1 of argv))",
                    "-e", "end run",
                    title)));
        }

        try {
            // --directory turns zenity's file selection into a folder picker; as in chooseFile, a
            // missing binary falls back to kdialog.
            return toPath(readOutput(new ProcessBuilder("zenity", "--file-selection", "--directory", "--title=" + title)));
        } catch (IOException zenityMissing) {
            try {
                return toPath(readOutput(new ProcessBuilder("kdialog", "--title", title,
                        "--getexistingdirectory", System.getProperty("user.home"))));
            } catch (IOException kdialogMissing) {
                throw new IOException("No folder dialog found (install zenity or kdialog).");
            }
        }
    }

    /**
     * Puts an image file on the system clipboard. On Windows both the image and the file are
     * copied. Works on Windows, macOS and Linux (Wayland via wl-copy, X11 via xclip). Returns
     * false if no clipboard tool succeeded.
     */
    public static boolean copyImageToClipboard(File file) {
        try {
            if (isWindows()) {
                // The image and a one-entry file-drop list go into one DataObject, so targets can
                // paste either; passing true to SetDataObject keeps the data after PowerShell
                // exits, and the image is disposed afterwards.
                ProcessBuilder builder = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                        "Add-Type -AssemblyName System.Windows.Forms,System.Drawing;"
                                + "$img=[Drawing.Image]::FromFile($env:AMETHYST_FILE);"
                                + "$d=New-Object Windows.Forms.DataObject;"
                                + "$d.SetImage($img);"
                                + "$l=New-Object Collections.Specialized.StringCollection;"
                                + "[void]$l.Add($env:AMETHYST_FILE);"
                                + "$d.SetFileDropList($l);"
                                + "[Windows.Forms.Clipboard]::SetDataObject($d,$true);"
                                + "$img.Dispose()");

                builder.environment().put("AMETHYST_FILE", file.getAbsolutePath());
                return runAndGetExitCode(builder) == 0;
            }

            if (isMac()) {
                // The file's bytes are read as PNG data, so non-PNG files are not converted.
                return runAndGetExitCode(new ProcessBuilder("osascript",
                        "-e", "on run argv",
                        "-e", "set the clipboard to (read (POSIX file (item 1 of argv)) as «class PNGf»)",
                        "-e", "end run",
                        file.getAbsolutePath())) == 0;
            }

            // On Wayland, wl-copy reads the PNG from stdin through redirectInput; if it fails,
            // X11's xclip is still tried.
            if (System.getenv("WAYLAND_DISPLAY") != null) {
                ProcessBuilder builder = new ProcessBuilder("wl-copy", "--type", "image/png");
                builder.redirectInput(file);

                if (runAndGetExitCode(builder) == 0) {
                    return true;
                }
            }

            return runAndGetExitCode(new ProcessBuilder("xclip", "-selection", "clipboard",
                    "-t", "image/png", "-i", file.getAbsolutePath())) == 0;
        } catch (IOException exception) {
            return false;
        }
    }

    /** Moves a file to the system trash. Falls back to a permanent delete if native trash is unavailable. */
    public static boolean moveToTrash(File file) {
        try {
            // A nonzero PowerShell exit returns false at once, so on Windows a permanent delete
            // only happens when PowerShell cannot start.
            if (isWindows()) {
                ProcessBuilder builder = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                        "Add-Type -AssemblyName Microsoft.VisualBasic;"
                                + "[Microsoft.VisualBasic.FileIO.FileSystem]::DeleteFile("
                                + "$env:AMETHYST_FILE,'OnlyErrorDialogs','SendToRecycleBin')");
                builder.environment().put("AMETHYST_FILE", file.getAbsolutePath());
                return runAndGetExitCode(builder) == 0;
            }

            if (isMac()) {
                if (runAndGetExitCode(new ProcessBuilder("osascript",
                        "-e", "on run argv",
                        "-e", "tell application \"Finder\" to delete (POSIX file (item 1 of argv))",
                        "-e", "end run",
                        file.getAbsolutePath())) == 0) {
                    return true;
                }
            } else if (runAndGetExitCode(new ProcessBuilder("gio", "trash", file.getAbsolutePath())) == 0) {
                return true;
            }
        } catch (IOException ignored) {}

        // Reached when the macOS or gio trash failed or its tool was missing; this deletes the
        // file permanently.
        return file.delete();
    }

    public static String trashName() {
        return isWindows() ? "Recycle Bin" : "Trash";
    }

    /**
     * Trimming strips whitespace the tools print around the path, such as a trailing newline;
     * blank output, as on cancel, gives null.
     */
    private static Path toPath(String s) {
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : Path.of(trimmed);
    }

    /** Runs a command, returning its stdout. Throws if the binary is missing. */
    private static String readOutput(ProcessBuilder builder) throws IOException {
        // stderr stays separate so error text cannot be mistaken for the chosen path.
        builder.redirectErrorStream(false);
        Process process = builder.start();
        // stdout is read to the end before waiting; the exit code is ignored, so a failing tool
        // simply yields whatever it printed, usually nothing.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        try {
            process.waitFor();
        } catch (InterruptedException exception) {
            // The interrupt flag is restored and the output read so far is still returned.
            Thread.currentThread().interrupt();
        }

        return output;
    }

    private static int runAndGetExitCode(ProcessBuilder builder) throws IOException {
        // stderr is merged and the whole stream discarded, so the child is never blocked by a full
        // output pipe while we wait.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        process.getInputStream().transferTo(OutputStream.nullOutputStream());

        try {
            return process.waitFor();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // -1 is nonzero, so callers treat an interrupted wait as a failure.
            return -1;
        }
    }
}
