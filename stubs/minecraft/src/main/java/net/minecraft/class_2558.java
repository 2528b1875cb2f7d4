package net.minecraft;

/** Stand-in for Minecraft's class_2558 (ClickEvent): plain state, no game logic. */
public interface class_2558 {
    /** ClickEvent.CopyToClipboard */
    public static class class_10606 implements class_2558 {
                /** value */
                public final String value;
                /**
                 * Instances of these classes compare by identity in this stub; in Minecraft each
                 * click-event kind is a record, equal when its values are.
                 */
                public class_10606(String value) {
                    this.value = value;
                }
    }
    /** ClickEvent.OpenFile */
    public static class class_10607 implements class_2558 {
                /** path */
                public final String path;
                public class_10607(java.io.File file) {
                    this.path = file.toString();
                }
    }
    /** ClickEvent.OpenUrl */
    public static class class_10608 implements class_2558 {
                /** uri */
                public final java.net.URI uri;
                public class_10608(java.net.URI uri) {
                    this.uri = uri;
                }
    }
    /** ClickEvent.Custom */
    public static class class_11506 implements class_2558 {
                private final class_2960 id;
                private final java.util.Optional<class_2520> payload;
                public class_11506(class_2960 id, java.util.Optional<class_2520> payload) {
                    this.id = id;
                    this.payload = payload;
                }
                /** id */
                public class_2960 comp_4378() {
                    return id;
                }
                /** payload */
                public java.util.Optional<class_2520> comp_4379() {
                    return payload;
                }
    }
}
