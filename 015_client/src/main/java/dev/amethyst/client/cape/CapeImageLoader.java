/*
 * Turns a pasted https link or file path into a cape image, reading bytes off the calling thread
 * with an 8 MiB cap. The bytes go to convert, which picks a layout from the first frame: true 2:1
 * cape, 22×17 legacy art, or any other picture fitted onto the cape. It then draws every frame
 * onto a vertical PNG sheet and shrinks it until the encoding fits 1 MiB, or fails. GIF frames
 * come from readGifFrames, which composites them on one shared screen using their offsets and
 * disposal methods. decode is the lighter path: it reads only a PNG header, or flattens a GIF
 * without scaling.
 */
package dev.amethyst.client.cape;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import dev.amethyst.client.desktop.DesktopShell;

public final class CapeImageLoader {
    /**
     * Input cap of 8 MiB; the download and the file path both reject anything larger before
     * decoding.
     */
    public static final int MAX_FILE_BYTES = 8_388_608;
    /**
     * Output cap: convert keeps shrinking its encoded sheet until it is at most 1 MiB.
     */
    public static final int MAX_OUTPUT_BYTES = 1_048_576;
    private static final int MAX_WIDTH = 2048;
    /**
     * Most GIF frames read; a stacked PNG that would split into more than this stays one frame.
     */
    private static final int MAX_FRAMES = 128;
    /** Largest sheet, as pixels for all frames together, drawn at cape size */
    private static final long MAX_FRAME_BUFFER = 4L * 1024 * 1024;
    /** Largest source picture, as width times height, one decoded frame can take */
    static final long MAX_SOURCE_PIXELS = 16_777_216L;
    /** Largest animation, as pixels for all frames together, decoded at once */
    private static final long MAX_ANIMATION_PIXELS = 67_108_864L;
    /**
     * Shared by every download; NORMAL follows redirects except from https to http, and each
     * request adds its own 20 s timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * bytes hold a PNG sheet with frames stacked top to bottom, width and height describe that
     * whole sheet, and note is a user-facing remark, empty when the image was used as given.
     */
    public record DecodedImage(byte[] bytes, int width, int height, int frames, int frameMs, String note) {
        public DecodedImage(byte[] bytes, int width, int height, int frames, int frameMs) {
            this(bytes, width, height, frames, frameMs, "");
        }
    }

    private CapeImageLoader() {}

    /**
     * Wraps the chooser's IOException in CompletionException so the future completes
     * exceptionally.
     */
    public static CompletableFuture<Path> saveImageAsync(String title, String fileName) {
        return CompletableFuture.supplyAsync(() -> {
            try { return DesktopShell.chooseFile(title, fileName); }
            catch (IOException exception) { throw new java.util.concurrent.CompletionException(exception); }
        });
    }

    /**
     * Dispatches on the trimmed text: http links fail at once, https links are downloaded,
     * anything else is read as a local path, and each successful route ends in convert.
     */
    public static CompletableFuture<DecodedImage> loadAsync(String source) {
        String input = source.trim();
        if (input.startsWith("http://"))
            return CompletableFuture.failedFuture(new IOException("Use an https:// link."));
        if (input.startsWith("https://")) {
            HttpRequest request;
            try {
                request = HttpRequest.newBuilder(URI.create(input))
                        .timeout(Duration.ofSeconds(20))
                        .header("user-agent", "AmethystClient").GET().build();
            } catch (IllegalArgumentException exception) {
                return CompletableFuture.failedFuture(new IOException("That is not a valid link."));
            }
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                    .thenApply(response -> {
                        try (InputStream body = response.body()) {
                            if (response.statusCode() != 200)
                                throw new IOException(
                                        "The website answered " + response.statusCode() + ".");
                            // Reading one byte past the cap detects an oversized body without
                            // buffering it all: a 9 MB response stops at 8,388,609 bytes and
                            // fails.
                            byte[] data = body.readNBytes(MAX_FILE_BYTES + 1);
                            if (data.length > MAX_FILE_BYTES)
                                throw new IOException("The image is larger than 8 MB.");
                            return convert(data);
                        } catch (IOException exception) {
                            throw new java.util.concurrent.CompletionException(exception);
                        }
                    });
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path path = Path.of(input.replace("\"", ""));
                // Size is checked before reading, so an oversized file is never loaded.
                if (Files.size(path) > MAX_FILE_BYTES)
                    throw new IOException("The image is larger than 8 MB.");
                return convert(Files.readAllBytes(path));
            } catch (IOException exception) {
                throw new java.util.concurrent.CompletionException(exception);
            } catch (java.nio.file.InvalidPathException exception) {
                throw new java.util.concurrent.CompletionException(
                        new IOException("Paste an https:// link or a file path."));
            }
        });
    }

    /**
     * A PNG is returned byte for byte with its size taken from the IHDR header (bytes 16–23,
     * big-endian); a GIF is flattened into an unscaled sheet by decodeGif.
     */
    public static DecodedImage decode(byte[] data) throws IOException {
        if (data.length > 8 && (data[0] & 255) == 137 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
            if (data.length < 24)
                throw new IOException("This PNG could not be read.");
            int width = ((data[16] & 255) << 24) | ((data[17] & 255) << 16)
                    | ((data[18] & 255) << 8) | (data[19] & 255);
            int height = ((data[20] & 255) << 24) | ((data[21] & 255) << 16)
                    | ((data[22] & 255) << 8) | (data[23] & 255);
            // Counts 2:1 slices: 64×96 gives 192/64 = 3, 64×32 gives 1, and a zero width or a
            // height that does not divide evenly gives 1.
            int frames = width > 0 && (height * 2) % width == 0 ? (height * 2) / width : 1;
            return new DecodedImage(data, width, height, Math.max(1, frames), 100);
        }
        if (data.length > 6 && data[0] == 71 && data[1] == 73 && data[2] == 70)
            return decodeGif(data);
        throw new IOException("Only PNG and GIF images work.");
    }

    /**
     * Reads the frames, picks a layout from the first frame, draws every frame onto a cape-sized
     * sheet and encodes it, retrying smaller until it fits MAX_OUTPUT_BYTES.
     */
    public static DecodedImage convert(byte[] data) throws IOException {
        List<BufferedImage> frames;
        int frameMs = 100;
        if (data.length > 6 && data[0] == 71 && data[1] == 73 && data[2] == 70) {
            int[] timing = {100};
            frames = readGifFrames(data, timing);
            frameMs = timing[0];
        } else if (data.length > 8 && (data[0] & 255) == 137 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
            // the header's declared size is checked before ImageIO decodes the whole picture
            checkSize(data, MAX_ANIMATION_PIXELS);
            BufferedImage shot = ImageIO.read(new ByteArrayInputStream(data));
            if (shot == null)
                throw new IOException("This PNG could not be read.");
            frames = new ArrayList<>();
            int width = shot.getWidth();
            int height = shot.getHeight();
            // A 2:1-stacked PNG is split into width × width/2 slices: 64×96 becomes three 64×32
            // frames at y 0, 32 and 64.
            int savedFrames = width >= 2 && (height * 2) % width == 0 ? (height * 2) / width : 1;
            if (savedFrames > 1 && savedFrames <= MAX_FRAMES)
                for (int index = 0; index < savedFrames; index++)
                    frames.add(shot.getSubimage(0, index * (width / 2), width, width / 2));
            else
                frames.add(shot);
        } else
            throw new IOException("Only PNG and GIF images work.");
        BufferedImage first = frames.get(0);
        int width = first.getWidth();
        int height = first.getHeight();
        String note = "";
        Layout layout;
        // Exact 2:1 is a cape; within an eighth of the larger side of a 22:17 ratio is legacy art
        // (44×34 gives 748 against 748); anything else, such as 64×64, is a picture.
        if (width == height * 2) layout = Layout.CAPE;
        else if (Math.abs(width * 17 - height * 22) <= Math.max(width, height) / 8) {
            layout = Layout.LEGACY;
            note = "Padded from the 22×17 layout.";
        } else {
            layout = Layout.PICTURE;
            note = "Fitted onto the cape (" + width + "×" + height + " picture).";
        }
        // Pixels per cape unit: a 128×64 cape gives 2, 44-wide legacy art gives 2, and a 200×320
        // picture gives min(20, 20) = 20, clamped to 16.
        int scale = switch (layout) {
            case CAPE -> Math.max(1, width / 64);
            case LEGACY -> Math.max(1, Math.round(width / 22f));
            case PICTURE -> Math.max(1, Math.min(16, Math.round(Math.min(width / 10f, height / 16f))));
        };
        scale = Math.min(scale, 32);
        // Halves scale until all frames at 64·scale × 32·scale fit MAX_FRAME_BUFFER: 64 frames at
        // scale 8 need 8,388,608 pixels, so scale drops to 4 for 2,097,152.
        while (scale > 1
                && frames.size() * (64L * scale) * (32L * scale) > MAX_FRAME_BUFFER)
            scale /= 2;
        // A true cape keeps its own resolution when it is at most 2048 wide and all frames fit the
        // buffer, as one 2048×1024 frame does at 2,097,152 pixels.
        boolean copyCape = layout == Layout.CAPE && width <= MAX_WIDTH
                && (long) frames.size() * width * height <= MAX_FRAME_BUFFER;
        // Each pass draws and encodes one sheet; when it is over 1 MiB, the next pass first drops
        // copyCape, then halves scale, and a failed pass at scale 1 ends the loop.
        for (;;) {
            int frameWidth = copyCape ? width : 64 * scale;
            int frameHeight = frameWidth / 2;
            BufferedImage sheet = new BufferedImage(frameWidth, frameHeight * frames.size(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            // Bilinear smoothing only for pictures drawn at scale 4 or more; every other case uses
            // nearest neighbour, keeping hard pixel edges.
            boolean smooth = layout == Layout.PICTURE && scale >= 4;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            for (int index = 0; index < frames.size(); index++)
                drawLayout(g, frames.get(index), layout, index * frameHeight, frameWidth);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(sheet, "png", png);
            if (png.size() <= MAX_OUTPUT_BYTES) {
                // Only a cape that was redrawn rather than copied at source size reports a resize.
                if (!copyCape && layout == Layout.CAPE)
                    note = "Resized to " + frameWidth + "×" + frameHeight + ".";
                return new DecodedImage(png.toByteArray(), frameWidth, sheet.getHeight(),
                        frames.size(), frameMs, note);
            }
            // Checked after the attempt, so scale 1 is always encoded once before failing.
            if (scale <= 1 && !copyCape)
                throw new IOException("This " + (frames.size() > 1 ? "animation" : "image")
                        + " is too big for a cape even when made smaller. Use fewer frames.");
            if (copyCape) copyCape = false;
            else scale = Math.max(1, scale / 2);
            // Adds the shrink remark once; a cape's note is replaced, other layouts keep their
            // layout remark in front.
            if (!note.endsWith("Made smaller to fit 1 MB."))
                note = (layout == Layout.CAPE ? "" : note + " ") + "Made smaller to fit 1 MB.";
        }
    }

    /** Rejects oversized PNG headers before ImageIO can decode a huge image into memory. */
    static void checkSize(byte[] data, long maxPixels) throws IOException {
        // a short or damaged file has no size header to check, the real decoder rejects it
        if (data.length < 24) return;
        // Built as longs so a header value with its top bit set stays positive instead of wrapping
        // negative.
        long width = (((long) data[16] & 255) << 24) | (((long) data[17] & 255) << 16)
                | (((long) data[18] & 255) << 8) | ((long) data[19] & 255);
        long height = (((long) data[20] & 255) << 24) | (((long) data[21] & 255) << 16)
                | (((long) data[22] & 255) << 8) | ((long) data[23] & 255);
        checkArea(width, height, maxPixels);
    }

    /**
     * The product is a long, so large headers cannot overflow; 5000×5000 = 25,000,000 fails
     * against MAX_SOURCE_PIXELS.
     */
    private static void checkArea(long width, long height, long maxPixels) throws IOException {
        if (width * height > maxPixels)
            throw new IOException("This image is too large (" + width + "×" + height
                    + "). Use a smaller picture.");
    }

    /**
     * CAPE fills the whole frame, LEGACY draws into the top-left 22×17 units, PICTURE fills that
     * area with a colour and places two cropped copies in it.
     */
    private enum Layout { CAPE, LEGACY, PICTURE }

    /**
     * Draws one source frame into the sheet slot starting at y; width is the slot width, and scale
     * is pixels per unit of a 64-unit-wide cape.
     */
    private static void drawLayout(Graphics2D graphics, BufferedImage frame, Layout layout, int y, int width) {
        int height = width / 2;
        float scale = width / 64f;
        switch (layout) {
            case CAPE -> graphics.drawImage(frame, 0, y, width, height, null);
            // The legacy art is stretched into 22×17 units; the rest of the slot stays transparent
            // because a new ARGB sheet starts cleared.
            case LEGACY -> graphics.drawImage(frame, 0, y,
                    Math.round(22 * scale), Math.round(17 * scale), null);
            case PICTURE -> {
                graphics.setColor(new Color(averageColor(frame), true));
                graphics.fillRect(0, y, Math.round(22 * scale), Math.round(17 * scale));
                int logoWidth = Math.round(10 * scale);
                int logoHeight = Math.round(16 * scale);
                int frameWidth = frame.getWidth();
                int frameHeight = frame.getHeight();
                int cropWidth = frameWidth;
                int cropHeight = frameHeight;
                // Center-crops to 10:16: a 300×300 frame has 4800 > 3000, so cropWidth = 187 and
                // cropX = 56.
                if (frameWidth * 16 > frameHeight * 10)
                    cropWidth = Math.max(1, frameHeight * 10 / 16);
                else
                    cropHeight = Math.max(1, frameWidth * 16 / 10);
                int cropX = (frameWidth - cropWidth) / 2;
                int cropY = (frameHeight - cropHeight) / 2;
                int logoY = y + Math.round(scale);
                // The crop is drawn twice, 10×16 units each, at x = 1 and x = 12 units, one unit
                // below the slot top.
                for (int logoX : new int[] {Math.round(scale), Math.round(12 * scale)})
                    graphics.drawImage(frame, logoX, logoY, logoX + logoWidth, logoY + logoHeight,
                            cropX, cropY, cropX + cropWidth, cropY + cropHeight, null);
            }
        }
    }

    /**
     * Samples a grid of about 32×32 points, averages pixels with alpha above 128 and darkens to
     * 3/4 as an opaque colour; an average red of 200 becomes 150, and no qualifying sample gives a
     * fixed dark grey.
     */
    private static int averageColor(BufferedImage image) {
        long red = 0, green = 0, blue = 0, count = 0;
        for (int y = 0; y < image.getHeight(); y += Math.max(1, image.getHeight() / 32))
            for (int x = 0; x < image.getWidth(); x += Math.max(1, image.getWidth() / 32)) {
                int value = image.getRGB(x, y);
                if ((value >>> 24) > 128) {
                    red += (value >> 16) & 255;
                    green += (value >> 8) & 255;
                    blue += value & 255;
                    count++;
                }
            }
        if (count == 0) return 0xFF202020;
        return 0xFF000000 | ((int) (red / count * 3 / 4) << 16)
                | ((int) (green / count * 3 / 4) << 8) | (int) (blue / count * 3 / 4);
    }

    /**
     * Stacks the composited GIF frames at full logical size without scaling or an output cap,
     * keeping the delay readGifFrames reports.
     */
    private static DecodedImage decodeGif(byte[] data) throws IOException {
        int[] timing = {100};
        List<BufferedImage> frames = readGifFrames(data, timing);
        int width = frames.get(0).getWidth();
        int height = frames.get(0).getHeight();
        BufferedImage sheet = new BufferedImage(width, height * frames.size(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int index = 0; index < frames.size(); index++)
            g.drawImage(frames.get(index), 0, index * height, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        return new DecodedImage(png.toByteArray(), width, sheet.getHeight(), frames.size(), timing[0]);
    }

    /**
     * Decodes up to MAX_FRAMES frames onto a screen sized to the larger of the first frame and the
     * logical screen, snapshots it after each frame, and writes the first frame's delay to
     * frameMsOut[0].
     */
    private static List<BufferedImage> readGifFrames(byte[] data, int[] frameMsOut) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(input, false);
            int count = Math.min(MAX_FRAMES, reader.getNumImages(true));
            if (count < 1) throw new IOException("The GIF has no frames.");
            checkArea(reader.getWidth(0), reader.getHeight(0), MAX_SOURCE_PIXELS);
            int logicalWidth = reader.getWidth(0);
            int logicalHeight = reader.getHeight(0);
            try {
                IIOMetadataNode tree = (IIOMetadataNode) reader.getStreamMetadata()
                        .getAsTree("javax_imageio_gif_stream_1.0");
                for (int index = 0; index < tree.getLength(); index++) {
                    IIOMetadataNode node = (IIOMetadataNode) tree.item(index);
                    if (node.getNodeName().equals("LogicalScreenDescriptor")) {
                        logicalWidth = Math.max(logicalWidth, Integer.parseInt(node.getAttribute("logicalScreenWidth")));
                        logicalHeight = Math.max(logicalHeight, Integer.parseInt(node.getAttribute("logicalScreenHeight")));
                    }
                }
            } catch (RuntimeException ignored) {}
            // The screen descriptor may have enlarged the logical size, so it is checked again;
            // unreadable stream metadata was ignored above.
            checkArea(logicalWidth, logicalHeight, MAX_SOURCE_PIXELS);
            // Caps total decoded pixels: 128 frames of 512×1024 reach exactly 67,108,864 and still
            // pass.
            if ((long) count * logicalWidth * logicalHeight > MAX_ANIMATION_PIXELS)
                throw new IOException("This animation is too large (" + count + " frames of "
                        + logicalWidth + "×" + logicalHeight + "). Use a smaller GIF or fewer frames.");
            // Each frame is drawn over what earlier frames left, since a GIF frame may cover only
            // part of the screen.
            BufferedImage screen = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_ARGB);
            List<BufferedImage> frames = new ArrayList<>();
            int delay = 100;
            for (int index = 0; index < count; index++) {
                checkArea(reader.getWidth(index), reader.getHeight(index), MAX_SOURCE_PIXELS);
                BufferedImage frame = reader.read(index);
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(index)
                        .getAsTree("javax_imageio_gif_image_1.0");
                int left = 0, top = 0;
                String disposal = "none";
                for (int field = 0; field < meta.getLength(); field++) {
                    IIOMetadataNode node = (IIOMetadataNode) meta.item(field);
                    if (node.getNodeName().equals("ImageDescriptor")) {
                        left = Integer.parseInt(node.getAttribute("imageLeftPosition"));
                        top = Integer.parseInt(node.getAttribute("imageTopPosition"));
                    } else if (node.getNodeName().equals("GraphicControlExtension")) {
                        disposal = node.getAttribute("disposalMethod");
                        if (index == 0) {
                            int hundredths = Integer.parseInt(node.getAttribute("delayTime"));
                            // delayTime is in hundredths of a second: 0 or 1 becomes 100 ms, 5
                            // becomes 50 ms, nothing drops below 20 ms, and this first delay times
                            // the whole animation.
                            delay = hundredths <= 1 ? 100 : Math.max(20, hundredths * 10);
                        }
                    }
                }
                // Restore-to-previous puts the screen back as it was before this frame.
                java.awt.image.WritableRaster previous = disposal.equals("restoreToPrevious")
                        ? screen.copyData(null) : null;
                Graphics2D draw = screen.createGraphics();
                draw.drawImage(frame, left, top, null);
                draw.dispose();
                // A copy is stored so later drawing and disposal on the screen leave collected
                // frames unchanged.
                BufferedImage copy = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D save = copy.createGraphics();
                save.drawImage(screen, 0, 0, null);
                save.dispose();
                frames.add(copy);
                // Disposal runs after the snapshot: background clears just this frame's rectangle
                // to transparent, restoreToPrevious puts the saved raster back, and other methods
                // keep the screen.
                if (disposal.equals("restoreToBackgroundColor")) {
                    Graphics2D clear = screen.createGraphics();
                    clear.setComposite(AlphaComposite.Clear);
                    clear.fillRect(left, top, frame.getWidth(), frame.getHeight());
                    clear.dispose();
                } else if (previous != null)
                    screen.setData(previous);
            }
            frameMsOut[0] = delay;
            return frames;
        } finally {
            reader.dispose();
        }
    }
}
