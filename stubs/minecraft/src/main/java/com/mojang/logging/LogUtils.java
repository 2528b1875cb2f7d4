package com.mojang.logging;

/** Stand-in for Mojang's LogUtils: the calling class's slf4j logger. */
public final class LogUtils {
    private LogUtils() {
    }

    public static org.slf4j.Logger getLogger() {
        return org.slf4j.LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
