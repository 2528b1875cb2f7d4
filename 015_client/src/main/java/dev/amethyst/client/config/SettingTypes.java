/*
 * Concrete setting kinds, each keeping its value in the inherited field and defining its own JSON
 * form. Loading is lenient: JSON of the wrong type is ignored and the current value kept. Section
 * and button settings store nothing and serialize to JSON null. The filter list keeps a revision
 * counter that rises with each change, and the grid keeps a cached boolean array that follows its
 * string value.
 */
package dev.amethyst.client.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class SettingTypes {
   private SettingTypes() {
   }

   public static final class BooleanSetting extends Setting<Boolean> {
      public BooleanSetting(String id, String displayName, boolean defaultValue) {
         super(id, displayName, defaultValue);
      }

      public boolean booleanValue() {
         return this.value;
      }

      @Override
      public JsonElement toJson() {
         return new JsonPrimitive(this.value);
      }

      @Override
      public void fromJson(JsonElement json) {
         // Anything other than a JSON boolean is ignored, including the string "true", and the
         // current value stays.
         if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) {
            this.value = json.getAsBoolean();
         }
      }
   }

   /**
    * The Boolean value is fixed at false; nothing is written or read, and SettingsManager leaves
    * this kind out when collecting settings.
    */
   public static final class ButtonSetting extends Setting<Boolean> {
      public final String description;
      public final Runnable action;

      public ButtonSetting(String id, String displayName, String description, Runnable action) {
         super(id, displayName, false);
         this.description = description;
         this.action = action;
      }

      @Override
      public JsonElement toJson() {
         return JsonNull.INSTANCE;
      }

      @Override
      public void fromJson(JsonElement json) {
      }
   }

   public static final class ChoiceSetting extends Setting<String> {
      public final String[] options;
      public Function<String, boolean[]> validator;
      public int mode;
      /**
       * Used only by displayOptions; the stored value, matches and JSON all keep the raw option
       * text.
       */
      public UnaryOperator<String> formatter = text -> text;

      public ChoiceSetting(String id, String displayName, String defaultValue, String... options) {
         super(id, displayName, defaultValue);
         this.options = options;
      }

      /**
       * Builds a new array on each call in the same order, so shown[i] still belongs to
       * options[i].
       */
      public String[] displayOptions() {
         String[] shown = new String[this.options.length];

         for (int i = 0; i < this.options.length; i++) {
            shown[i] = this.formatter.apply(this.options[i]);
         }

         return shown;
      }

      public ChoiceSetting withRule(int mode, Function<String, boolean[]> validator) {
         this.mode = mode;
         this.validator = validator;
         return this;
      }

      public boolean matches(String option) {
         return this.value.equals(option);
      }

      /**
       * Moves to the option after the current one, wrapping at the end: with options {"a","b","c"}
       * and value "c", i = 2 and (2 + 1) % 3 = 0 gives "a". A value not in the list resets to the
       * first option.
       */
      public void cycle() {
         for (int i = 0; i < this.options.length; i++) {
            if (this.options[i].equals(this.value)) {
               this.value = this.options[(i + 1) % this.options.length];
               return;
            }
         }

         this.value = this.options[0];
      }

      @Override
      public JsonElement toJson() {
         return new JsonPrimitive(this.value);
      }

      @Override
      public void fromJson(JsonElement json) {
         // Only a string equal to one of the options is taken; a value no longer listed keeps the
         // current choice.
         if (json.isJsonPrimitive()) {
            String read = json.getAsString();

            for (String option : this.options) {
               if (option.equals(read)) {
                  this.value = option;
               }
            }
         }
      }
   }

   public static final class ColorSetting extends Setting<Integer> {
      public ColorSetting(String id, String displayName, int defaultValue) {
         super(id, displayName, defaultValue);
      }

      public int intValue() {
         return this.value;
      }

      @Override
      public JsonElement toJson() {
         // Writes eight uppercase hex digits with alpha first; %X prints a negative int as its
         // two's-complement bits, so -65536 becomes #FFFF0000.
         return new JsonPrimitive(String.format("#%08X", this.value));
      }

      // Accepts RRGGBB (made opaque) or AARRGGBB, with or without '#'.
      @Override
      public void fromJson(JsonElement json) {
         if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String text = json.getAsString().replace("#", "");

            try {
               // Parsing as a long lets eight-digit values above 7FFFFFFF through and the int cast
               // keeps their bits: "FF0000" becomes "FFFF0000" = 4294901760, which casts to
               // -65536. Text that is not hex leaves the colour unchanged.
               this.value = (int)Long.parseLong(text.length() == 6 ? "FF" + text : text, 16);
            } catch (NumberFormatException e) {
            }
         }
      }
   }

   public static final class DoubleSetting extends Setting<Double> {
      public final double min;
      public final double max;
      public final double step;
      public final String suffix;
      private String zeroLabel;

      /**
       * The base constructor assigns the default straight to the field, so it is not snapped or
       * clamped; reset does the same.
       */
      public DoubleSetting(String id, String displayName, double defaultValue, double min, double max, double step, String suffix) {
         super(id, displayName, defaultValue);
         this.min = min;
         this.max = max;
         this.step = step;
         this.suffix = suffix;
      }

      public double doubleValue() {
         return this.value;
      }

      /**
       * Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2.
       */
      public int roundedValue() {
         return (int)Math.round(this.value);
      }

      public float floatValue() {
         return this.value.floatValue();
      }

      // Snaps to the step, counted from the minimum, then clamps to the range.
      @Override
      public void setValue(Double requested) {
         // Example with min 1, max 10, step 2 and a request of 4: (4 - 1) / 2 = 1.5 rounds to 2,
         // giving 2 * 2 + 1 = 5, inside the range. A step of zero or less skips snapping and only
         // clamps.
         double snapped = this.step > 0.0 ? Math.round((requested - this.min) / this.step) * this.step + this.min : requested;
         this.value = Math.max(this.min, Math.min(this.max, snapped));
      }

      /**
       * Returns this for chaining; once set, a value of exactly 0.0 is shown as this label instead
       * of a number.
       */
      public DoubleSetting setZeroLabel(String label) {
         this.zeroLabel = label;
         return this;
      }

      public String format() {
         return this.formatValue(this.value);
      }

      public String formatValue(double number) {
         if (this.zeroLabel != null && number == 0.0) {
            return this.zeroLabel;
         } else {
            // Decimals follow the step: a step of 1 or more shows a rounded whole number, a step
            // from 0.1 up to below 1 shows one decimal, smaller steps two, so 1.234 with step 0.05
            // shows "1.23". Locale.ROOT keeps the decimal point a dot.
            String text = this.step >= 1.0
               ? String.valueOf(Math.round(number))
               : String.format(Locale.ROOT, this.step >= 0.1 ? "%.1f" : "%.2f", number);
            return this.suffix.isEmpty() ? text : text + this.suffix;
         }
      }

      @Override
      public JsonElement toJson() {
         return new JsonPrimitive(this.value);
      }

      @Override
      public void fromJson(JsonElement json) {
         if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            // Loaded numbers go through setValue, so a stored value out of range or off the step
            // is snapped and clamped.
            this.setValue(json.getAsDouble());
         }
      }
   }

   /**
    * One filter entry: a namespaced id, a hidden flag changed in place, and its own colour setting
    * that starts at the list's default colour.
    */
   public static final class FilterEntry {
      public final String id;
      public boolean hidden;
      public final SettingTypes.ColorSetting color;

      FilterEntry(String id, boolean hidden, int defaultColor) {
         this.id = id;
         this.hidden = hidden;
         this.color = new SettingTypes.ColorSetting("color", displayName(id) + " colour", defaultColor);
      }

      /**
       * Drops everything up to the first ':', turns underscores into spaces and capitalises the
       * first letter, so "minecraft:diamond_ore" gives "Diamond ore". Without a ':' the whole
       * string is used; with nothing after it, the raw type is returned.
       */
      public static String displayName(String type) {
         String path = type.substring(type.indexOf(':') + 1).replace('_', ' ');
         return path.isEmpty() ? type : Character.toUpperCase(path.charAt(0)) + path.substring(1);
      }
   }

   /**
    * Holds an unmodifiable list that is replaced by a fresh copy on each add, remove, set, reset
    * or load, and raises revision on each of these and on setHidden, so callers can compare
    * revisions to notice a change.
    */
   public static final class FilterListSetting extends Setting<List<SettingTypes.FilterEntry>> {
      private static final int MAX_ENTRIES = 64;
      public final int defaultColor;
      private int revision;

      public FilterListSetting(String id, String displayName, int defaultColor) {
         super(id, displayName, List.of());
         this.defaultColor = defaultColor;
      }

      /**
       * The returned list is unmodifiable, since every assignment goes through List.of or
       * List.copyOf.
       */
      public List<SettingTypes.FilterEntry> getEntries() {
         return this.value;
      }

      public int getRevision() {
         return this.revision;
      }

      /**
       * Linear search by exact id; returns null when no entry has it.
       */
      public SettingTypes.FilterEntry findEntry(String type) {
         for (SettingTypes.FilterEntry entry : this.value) {
            if (entry.id.equals(type)) {
               return entry;
            }
         }

         return null;
      }

      /**
       * Returns the existing entry for a duplicate id, a new entry for a valid new id while fewer
       * than 64 are stored, and null for an invalid id or a full list.
       */
      public SettingTypes.FilterEntry addEntry(String type) {
         SettingTypes.FilterEntry existing = this.findEntry(type);
         if (existing == null && this.value.size() < 64 && isValidType(type)) {
            SettingTypes.FilterEntry created = new SettingTypes.FilterEntry(type, false, this.defaultColor);
            List<SettingTypes.FilterEntry> copy = new ArrayList<>(this.value);
            copy.add(created);
            this.value = List.copyOf(copy);
            this.revision++;
            return created;
         } else {
            return existing;
         }
      }

      public void removeEntry(SettingTypes.FilterEntry entry) {
         List<SettingTypes.FilterEntry> copy = new ArrayList<>(this.value);
         // FilterEntry does not override equals, so only the same instance is removed, not another
         // entry with the same id; when nothing is removed the revision stays.
         if (copy.remove(entry)) {
            this.value = List.copyOf(copy);
            this.revision++;
         }
      }

      /**
       * Changes the shared entry in place without copying the list, so only the revision bump
       * signals the change.
       */
      public void setHidden(SettingTypes.FilterEntry entry, boolean hidden) {
         entry.hidden = hidden;
         this.revision++;
      }

      @Override
      public void setValue(List<SettingTypes.FilterEntry> value) {
         // Copies the caller's list, so later changes to it are not seen; List.copyOf also throws
         // on null elements.
         this.value = List.copyOf(value);
         this.revision++;
      }

      @Override
      public void reset() {
         this.value = List.of();
         this.revision++;
      }

      // Accepts namespaced ids such as "namespace:path".
      private static boolean isValidType(String type) {
         // String.matches needs the whole text to fit: a lowercase namespace of letters, digits,
         // '_', '.' or '-', then ':' and a path that may also hold '/'. So "minecraft:stone"
         // passes while "Minecraft:stone", "stone", null or anything over 80 characters fails.
         return type != null && type.length() <= 80 && type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
      }

      @Override
      public JsonElement toJson() {
         // Each entry becomes an object with type, hidden and color, the colour in the hex form
         // that ColorSetting.fromJson reads back.
         JsonArray array = new JsonArray();

         for (SettingTypes.FilterEntry entry : this.value) {
            JsonObject json = new JsonObject();
            json.addProperty("type", entry.id);
            json.addProperty("hidden", entry.hidden);
            json.add("color", entry.color.toJson());
            array.add(json);
         }

         return array;
      }

      @Override
      public void fromJson(JsonElement json) {
         // A non-array leaves the list untouched; an array replaces it completely, even when no
         // element is usable.
         if (json.isJsonArray()) {
            List<SettingTypes.FilterEntry> read = new ArrayList<>();

            for (JsonElement element : json.getAsJsonArray()) {
               // Non-object elements are skipped, and so is everything after 64 entries have been
               // accepted.
               if (element.isJsonObject() && read.size() < 64) {
                  JsonObject object = element.getAsJsonObject();

                  // A malformed element, such as a type or hidden value Gson cannot convert,
                  // throws and is dropped alone without stopping the rest.
                  try {
                     String type = object.has("type") ? object.get("type").getAsString() : null;
                     // Skips a missing or invalid id and any id already read, so the first
                     // occurrence wins.
                     if (isValidType(type) && !read.stream().anyMatch(entry -> entry.id.equals(type))) {
                        // hidden defaults to false when missing; the colour starts at the list
                        // default and changes only for a parsable colour.
                        SettingTypes.FilterEntry entry = new SettingTypes.FilterEntry(
                           type, object.has("hidden") && object.get("hidden").getAsBoolean(), this.defaultColor
                        );
                        if (object.has("color")) {
                           entry.color.fromJson(object.get("color"));
                        }

                        read.add(entry);
                     }
                  } catch (RuntimeException e) {
                  }
               }
            }

            this.value = List.copyOf(read);
            this.revision++;
         }
      }
   }

   /**
    * Stores a square bitmap as a string of '0' and '1' in row-major order, cell (x, y) at index y
    * * size + x; with size 3, cell (2, 1) is index 5.
    */
   public static final class GridSetting extends Setting<String> {
      public final int size;
      private String cachedString;
      private boolean[] cachedGrid;

      public GridSetting(String id, String displayName, int size, String defaultValue) {
         super(id, displayName, defaultValue);
         this.size = size;
      }

      public boolean isSet(int x, int y) {
         int index = y * this.size + x;
         // An index past the string reads as unset, so a short or empty value shows empty cells
         // rather than throwing.
         return index >= 0 && index < this.value.length() && this.value.charAt(index) == '1';
      }

      public void setCell(int x, int y, boolean on) {
         if (x >= 0 && y >= 0 && x < this.size && y < this.size) {
            // Normalizing first gives a char array of exactly size * size before the cell is
            // written; out-of-range coordinates change nothing.
            char[] bits = this.normalized().toCharArray();
            bits[y * this.size + x] = on ? '1' : '0';
            this.value = new String(bits);
         }
      }

      public void clear() {
         this.value = "0".repeat(this.size * this.size);
      }

      // Rebuilt only when the value string has been replaced.
      public boolean[] getGrid() {
         // != compares references; each mutator here assigns a new String, so any change forces a
         // rebuild, and callers get the same array back until then.
         if (this.cachedGrid == null || this.cachedString != this.value) {
            boolean[] built = new boolean[this.size * this.size];

            // Cells past the end of a short value stay false.
            for (int i = 0; i < built.length && i < this.value.length(); i++) {
               built[i] = this.value.charAt(i) == '1';
            }

            this.cachedGrid = built;
            this.cachedString = this.value;
         }

         return this.cachedGrid;
      }

      // Pads or cuts the value to size * size cells and turns every other character into '0'.
      private String normalized() {
         String text = this.value;
         // With size 2, "1x1" is padded to "1x10" and then becomes "1010"; a longer string keeps
         // only its first four characters.
         text = text.length() >= this.size * this.size ? text.substring(0, this.size * this.size) : text + "0".repeat(this.size * this.size - text.length());
         return text.replaceAll("[^01]", "0");
      }

      @Override
      public JsonElement toJson() {
         // Saves the normalized form, so the stored string always has size * size characters, each
         // '0' or '1'.
         return new JsonPrimitive(this.normalized());
      }

      @Override
      public void fromJson(JsonElement json) {
         if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            // Normalized right after reading, so a stored string of another length or with stray
            // characters still fits the grid.
            this.value = json.getAsString();
            this.value = this.normalized();
         }
      }
   }

   public static final class SectionSetting extends Setting<Boolean> {
      public SectionSetting(String name) {
         // The id is the lowercased name with spaces turned to underscores: "Render Options" gives
         // "section_render_options".
         super("section_" + name.toLowerCase(Locale.ROOT).replace(' ', '_'), name, false);
      }

      @Override
      public JsonElement toJson() {
         return JsonNull.INSTANCE;
      }

      @Override
      public void fromJson(JsonElement json) {
      }
   }

   public static final class StringSetting extends Setting<String> {
      public StringSetting(String id, String displayName, String defaultValue) {
         super(id, displayName, defaultValue);
      }

      public String stringValue() {
         return this.value;
      }

      @Override
      public JsonElement toJson() {
         return new JsonPrimitive(this.value);
      }

      @Override
      public void fromJson(JsonElement json) {
         if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            this.value = json.getAsString();
         }
      }
   }

   public static final class TextSetting extends Setting<String> {
      public final int maxLength;

      /**
       * maxLength is applied only when loading; the inherited setValue stores longer text
       * unchanged.
       */
      public TextSetting(String id, String displayName, String defaultValue, int maxLength) {
         super(id, displayName, defaultValue);
         this.maxLength = maxLength;
      }

      @Override
      public JsonElement toJson() {
         return new JsonPrimitive(this.value);
      }

      @Override
      public void fromJson(JsonElement json) {
         if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String stored = json.getAsString();
            // With maxLength 5, a stored "abcdefg" loads as "abcde".
            this.value = stored.length() > this.maxLength ? stored.substring(0, this.maxLength) : stored;
         }
      }
   }
}
