package net.minecraft;

/** Stand-in for Minecraft's class_268 (Team): plain state, no game logic. */
public class class_268 {
    public class_2561 prefix = class_2561.method_43470("");
    public class_2561 suffix = class_2561.method_43470("");
    public class_2561 method_1144() {
        return prefix;
    }
    public class_2561 method_1136() {
        return suffix;
    }
}
