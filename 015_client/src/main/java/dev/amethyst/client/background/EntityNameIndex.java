/*
 * Lazily builds a list and a map of every entity type's id and localized name from
 * class_7923.field_41177. The list is sorted case-insensitively by name. Both public methods call
 * load first, and load rebuilds the data only when class_310.method_1551().field_1690.field_1883
 * differs from the value seen at the last build. search relies on the sorted list, and
 * getDisplayName relies on the map.
 */
package dev.amethyst.client.background;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dev.amethyst.client.config.SettingTypes;
import net.minecraft.class_1299;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/** Human-readable entity names, taken from the game's own entity registry in the current
 *  language, searchable by name or id. */
public final class EntityNameIndex {
    private EntityNameIndex() {}

    public record EntityEntry(String id, String name) {}

    private static List<EntityEntry> entries;
    private static Map<String, String> names;
    private static String lastLanguage;

    private static void load() {
        String language = class_310.method_1551().field_1690.field_1883;
        if (entries != null && language.equals(lastLanguage)) return;
        List<EntityEntry> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        for (class_1299<?> entityType : class_7923.field_41177) {
            String id = String.valueOf(class_7923.field_41177.method_10221(entityType));
            String name = entityType.method_5897().getString();
            list.add(new EntityEntry(id, name));
            map.put(id, name);
        }
        list.sort(Comparator.comparing(entry -> entry.name().toLowerCase(Locale.ROOT)));
        // The list is stored as an immutable copy, and its name order sets the order of search
        // results within each match group.
        entries = List.copyOf(list);
        names = map;
        lastLanguage = language;
    }

    /** e.g. "minecraft:creeper" -> "Creeper"; falls back to the filter entry's display name. */
    public static String getDisplayName(String entityId) {
        load();
        String name = names.get(entityId);
        // Ids not in the registry map fall back to the filter entry's own display name.
        return name != null ? name : SettingTypes.FilterEntry.displayName(entityId);
    }

    /** Matching entities, prefix matches first, excluding ones already on the filter, at most limit. */
    public static List<EntityEntry> search(String query, SettingTypes.FilterListSetting filter, int limit) {
        load();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<EntityEntry> prefix = new ArrayList<>();
        List<EntityEntry> contains = new ArrayList<>();
        // A blank query returns an empty list at once.
        if (needle.isEmpty()) return prefix;
        for (EntityEntry entry : entries) {
            if (filter.findEntry(entry.id()) != null) continue;
            String name = entry.name().toLowerCase(Locale.ROOT);
            String id = entry.id().toLowerCase(Locale.ROOT);
            if (name.startsWith(needle)) prefix.add(entry);
            else if (name.contains(needle) || id.contains(needle.replace(' ', '_'))) contains.add(entry);
        }
        prefix.addAll(contains);
        // Trimming returns a subList view of the combined list, keeping prefix matches first.
        return prefix.size() > limit ? prefix.subList(0, limit) : prefix;
    }
}
