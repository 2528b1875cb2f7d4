/*
 * Concrete setting kinds that modules expose, each holding its current value in the inherited
 * value field and converting it to and from a single JSON element for ProfileManager. Each
 * fromJson override either ignores its input or checks the element's JSON type first, leaving the
 * current value unchanged when the input does not fit. DoubleSetting, ColorSetting, ChoiceSetting,
 * TextSetting and BitGridSetting also clamp, convert or normalize what they load. SectionHeader is
 * a value-less divider that ProfileManager skips when saving.
 */
package dev.amethyst.client.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class Settings {
    private Settings() {}

    public static final class BooleanSetting extends Setting<Boolean> {
        public BooleanSetting(String id, String name, boolean defaultValue) {
            super(id, name, defaultValue);
        }

        public boolean getValue() {
            return this.value;
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(this.value);
        }

        @Override
        public void fromJson(JsonElement e) {
            // Only a real JSON boolean is accepted; the string "true" is ignored.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
                this.value = e.getAsBoolean();
            }
        }
    }

    public static final class DoubleSetting extends Setting<Double> {
        public final double min;
        public final double max;
        public final double step;
        public final String suffix;

        public DoubleSetting(String id, String name, double defaultValue, double min, double max, double step, String suffix) {
            super(id, name, defaultValue);
            this.min = min;
            this.max = max;
            this.step = step;
            this.suffix = suffix;
        }

        public double getDoubleValue() {
            return this.value;
        }

        public int getIntValue() {
            return (int) Math.round(this.value);
        }

        public float getFloatValue() {
            return this.value.floatValue();
        }

        @Override
        public void setValue(Double v) {
            // Clamps into [min, max] and then snaps to the step grid anchored at min. For example,
            // with min 0, max 10 and step 0.5, an input of 3.3 gives 6.6 steps, rounded to 7,
            // which stores 3.5; an input of 12 clamps to 10.
            double c = Math.max(this.min, Math.min(this.max, v));
            // The outer min is needed because rounding can overshoot max: with min 0, max 10 and
            // step 4, the value 10 is 2.5 steps, rounded to 3, which gives 12 and is then cut back
            // to 10.
            this.value = this.step > 0d ? Math.min(this.max, Math.round((c - this.min) / this.step) * this.step + this.min) : c;
        }

        public String formatValue() {
            // Steps of 1 or more show a rounded whole number, steps of 0.1 up to 1 show one
            // decimal, and smaller steps show two decimals; the root locale keeps the decimal
            // point a dot.
            String n = this.step >= 1d ? String.valueOf(Math.round(this.value))
                : String.format(java.util.Locale.ROOT, this.step >= 0.1d ? "%.1f" : "%.2f", this.value);
            return this.suffix.isEmpty() ? n : n + this.suffix;
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(this.value);
        }

        @Override
        public void fromJson(JsonElement e) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                // Loaded numbers go through setValue, so out-of-range or off-grid values from a
                // file are clamped and snapped.
                this.setValue(e.getAsDouble());
            }
        }
    }

    public static final class ColorSetting extends Setting<Integer> {
        public ColorSetting(String id, String name, int defaultValue) {
            super(id, name, defaultValue);
        }

        public int getIntValue() {
            return this.value;
        }

        @Override
        public JsonElement toJson() {
            // Always eight uppercase hex digits including alpha; negative ints print as their
            // unsigned bits, e.g. 0xFF112233 becomes "#FF112233".
            return new JsonPrimitive(String.format("#%08X", this.value));
        }

        @Override
        public void fromJson(JsonElement e) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String s = e.getAsString().replace("#", "");
                try {
                    // Six-digit input gets an opaque "FF" alpha prefix. Parsing as long and
                    // casting lets eight-digit values above 7FFFFFFF wrap into a negative int, and
                    // invalid hex leaves the old color.
                    this.value = (int) Long.parseLong(s.length() == 6 ? "FF" + s : s, 16);
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    public static final class ChoiceSetting extends Setting<String> {
        public final String[] options;

        public ChoiceSetting(String id, String name, String defaultValue, String... options) {
            super(id, name, defaultValue);
            this.options = options;
        }

        public boolean isSelected(String option) {
            return this.value.equals(option);
        }

        /**
         * Advances to the next option, wrapping from the last back to the first.
         */
        public void cycle() {
            for (int i = 0; i < this.options.length; i++) {
                if (this.options[i].equals(this.value)) {
                    this.value = this.options[(i + 1) % this.options.length];
                    return;
                }
            }
            // A current value that is not among the options resets to the first option.
            this.value = this.options[0];
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(this.value);
        }

        @Override
        public void fromJson(JsonElement e) {
            // Only an exact, case-sensitive match with one of the options is stored; anything else
            // is ignored.
            if (e.isJsonPrimitive()) {
                String v = e.getAsString();
                for (String o : this.options) {
                    if (o.equals(v)) this.value = o;
                }
            }
        }
    }

    public static final class BitGridSetting extends Setting<String> {
        public final int size;

        public BitGridSetting(String id, String name, int size, String defaultBits) {
            super(id, name, defaultBits);
            this.size = size;
        }

        public boolean isBitSet(int x, int y) {
            // Row-major index; for indexes outside the stored string, false is returned.
            int index = y * this.size + x;
            return index >= 0 && index < this.value.length() && this.value.charAt(index) == '1';
        }

        public void setBit(int x, int y, boolean down) {
            if (x < 0 || y < 0 || x >= this.size || y >= this.size) return;
            // Normalizing first guarantees an array of exactly size*size cells, so the index
            // written below is in range.
            char[] bits = this.normalizedBits().toCharArray();
            bits[y * this.size + x] = down ? '1' : '0';
            this.value = new String(bits);
        }

        public void clear() {
            this.value = "0".repeat(this.size * this.size);
        }

        private String normalizedBits() {
            // Pads with '0' or truncates to size*size and turns any other character into '0', e.g.
            // size 3 and "1x1" become "101000000".
            String bits = this.value.length() >= this.size * this.size ? this.value.substring(0, this.size * this.size)
                    : this.value + "0".repeat(this.size * this.size - this.value.length());
            return bits.replaceAll("[^01]", "0");
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(this.normalizedBits());
        }

        @Override
        public void fromJson(JsonElement e) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                this.value = e.getAsString();
                // Loaded strings are normalized right away, so the stored value has the full grid
                // length.
                this.value = this.normalizedBits();
            }
        }
    }

    public static final class TextSetting extends Setting<String> {
        public final int maxLength;

        public TextSetting(String id, String name, String defaultValue, int maxLength) {
            super(id, name, defaultValue);
            this.maxLength = maxLength;
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(this.value);
        }

        @Override
        public void fromJson(JsonElement e) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String v = e.getAsString();
                // Text longer than maxLength is cut to its first maxLength characters.
                this.value = v.length() > this.maxLength ? v.substring(0, this.maxLength) : v;
            }
        }
    }

    /** A simple text/string configuration value (stored as a JSON string). */
    public static final class StringSetting extends Setting<String> {
        public StringSetting(String id, String name, String defaultValue) {
            super(id, name, defaultValue);
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(this.value);
        }

        @Override
        public void fromJson(JsonElement e) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                this.value = e.getAsString();
            }
        }
    }

    public static final class SectionHeader extends Setting<Boolean> {
        public SectionHeader(String name) {
            // The id is derived from the display name, e.g. "Render Options" becomes
            // "section_render_options".
            super("section_" + name.toLowerCase(java.util.Locale.ROOT).replace(' ', '_'), name, false);
        }

        @Override
        public JsonElement toJson() {
            return com.google.gson.JsonNull.INSTANCE;
        }

        @Override
        public void fromJson(JsonElement e) {}
    }
}
