package net.minecraft;

/** Stand-in for Minecraft's class_318 (ScreenshotRecorder): plain state, no game logic. */
public class class_318 {
        /**
         * saveScreenshot(gameDirectory, fileName, framebuffer, downscale, messageReceiver): writes a blank
         * (opaque black) placeholder PNG of the framebuffer size to gameDirectory/screenshots/fileName.
         */
        public static void method_22690(java.io.File gameDirectory, String fileName, class_276 framebuffer, int downscale,
                                        java.util.function.Consumer<class_2561> messageReceiver) {
            java.io.File dir = new java.io.File(gameDirectory, "screenshots");
            // A second screenshot taken in the same second overwrites the first here, while
            // Minecraft adds a _2, _3 suffix so that both are kept.
            String name = fileName != null ? fileName
                    : new java.text.SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new java.util.Date()) + ".png";
            java.io.File file = new java.io.File(dir, name);
            try {
                dir.mkdirs();
                int w = Math.max(1, framebuffer.field_1482 / Math.max(1, downscale));
                int h = Math.max(1, framebuffer.field_1481 / Math.max(1, downscale));
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
                javax.imageio.ImageIO.write(image, "png", file);
                messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + name));
            } catch (java.io.IOException e) {
                messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
            }
        }
}
