package standin.launcher;

/** Stand-in: a request the launcher refuses; the message goes back as {"ok":false,"error":msg}. */
public final class LauncherError extends RuntimeException {
    public LauncherError(String message) {
        super(message);
    }
}
