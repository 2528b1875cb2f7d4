/*
 * Base for a named setting of one type that keeps a default and a current value, a visibility
 * condition, and a JSON form that each subclass defines.
 */
package dev.amethyst.client.config;

import com.google.gson.JsonElement;

import java.util.function.BooleanSupplier;

public abstract class Setting<T> {
   public final String id;
   public final String displayName;
   public final T defaultValue;
   protected T value;
   private BooleanSupplier condition = () -> true;

   protected Setting(String id, String displayName, T defaultValue) {
      this.id = id;
      this.displayName = displayName;
      this.defaultValue = defaultValue;
      this.value = defaultValue;
   }

   public T getValue() {
      return this.value;
   }

   public void setValue(T value) {
      this.value = value;
   }

   public void reset() {
      this.value = this.defaultValue;
   }

   public boolean isVisible() {
      return this.condition.getAsBoolean();
   }

   /**
    * The unchecked cast lets a chained call return the caller's subclass type; until this is
    * called, the condition always answers true.
    */
   public <S extends Setting<T>> S visibleIf(BooleanSupplier condition) {
      this.condition = condition;
      return (S)this;
   }

   public abstract JsonElement toJson();

   public abstract void fromJson(JsonElement json);
}
