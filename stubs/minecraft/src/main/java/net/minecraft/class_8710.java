package net.minecraft;

/** Stand-in for Minecraft's class_8710 (CustomPayload): plain state, no game logic. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();
    /** CustomPayload.Id */
    public static final class class_9154<T extends class_8710> {
                private final class_2960 id;
                public class_9154(class_2960 id) {
                    this.id = id;
                }
                public class_2960 comp_2242() {
                    return id;
                }
                @Override
                public boolean equals(Object o) {
                    return o instanceof class_9154<?> other && id.equals(other.id);
                }
                @Override
                public int hashCode() {
                    return id.hashCode();
                }
                @Override
                public String toString() {
                    // Gives the bare id, unlike the game's record, whose toString adds the record
                    // and component names.
                    return id.toString();
                }
    }
}
