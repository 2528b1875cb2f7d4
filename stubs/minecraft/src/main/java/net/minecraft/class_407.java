package net.minecraft;

/** Stand-in for Minecraft's class_407 (ConfirmLinkScreen): plain state, no game logic. */
public class class_407 extends class_437 {
        /** open(parent, uri, linkTrusted) (the stand-in opens nothing) */
        public static void method_61034(class_437 parent, java.net.URI uri, boolean linkTrusted) {
        }
}
