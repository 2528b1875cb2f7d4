/*
 * Writes text to a sibling file with a .part suffix, then moves it over the target, trying an
 * atomic replace first and falling back to a plain replace when that move fails.
 */
package dev.amethyst.client.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class SafeFileWriter {
   private SafeFileWriter() {
   }

   public static void writeAtomically(Path file, String text) throws IOException {
      Path temporary = file.resolveSibling(file.getFileName() + ".part");
      Files.writeString(temporary, text, StandardCharsets.UTF_8);

      try {
         Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
         Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
      }
   }
}
