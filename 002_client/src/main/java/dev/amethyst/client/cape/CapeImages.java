/*
 * Turns a picture from an https link or a local file into PNG bytes laid out as a cape sprite
 * sheet. loadImage reads at most 8 MB and hands the bytes to prepareCape. prepareCape decodes a
 * PNG, splitting a vertical strip into 2:1 frames, or a GIF through readGifFrames. It then picks a
 * layout and scale, draws every frame with drawLayout and re-encodes, shrinking until the result
 * fits 1 MB. readImage is a lighter path: it reads a PNG's size from its header without decoding,
 * or stacks GIF frames at their own size.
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
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import dev.amethyst.client.desktop.DesktopUtil;

/** Gets picture bytes from a file or an https link, and prepares them as a cape. */
public final class CapeImages {
  /** The largest image accepted, in bytes. */
  public static final int MAX_BYTES = 8 * 1024 * 1024;

  /** The largest prepared cape, in bytes. */
  public static final int MAX_CAPE_BYTES = 1024 * 1024;

  /**
   * Only decides whether a 2:1 cape may keep its own width; wider capes are redrawn at 64 times
   * the scale factor.
   */
  private static final int MAX_WIDTH = 2048;
  /**
   * GIFs are cut to this many frames, while a PNG strip with more frames is kept as one picture.
   */
  private static final int MAX_FRAMES = 128;
  /**
   * Budget for the output sheet, counted as frames × width × height; 128 frames at factor 4 give
   * 128 × 256 × 128 = 4,194,304, exactly the limit.
   */
  private static final long MAX_PIXELS = 4L * 1024 * 1024;
  /**
   * Pixel budget over all GIF frames as read, one full canvas each: 128 frames of 1024×512.
   */
  private static final long MAX_ANIMATION_PIXELS = 64L * 1024 * 1024;

  /**
   * One client shared by every download; NORMAL redirects are followed except from https to http.
   */
  private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  private CapeImages() {
  }

  /** One picture ready to upload, with an empty note when the picture needed no change. */
  public record PreparedImage(byte[] bytes, int width, int height, int frameCount, int frameMs, String note) {
    /**
     * Used by readImage, whose results are never reshaped and so carry no note.
     */
    public PreparedImage(byte[] bytes, int width, int height, int frameCount, int frameMs) {
      this(bytes, width, height, frameCount, frameMs, "");
    }
  }

  /** Runs {@link DesktopUtil#chooseFile} off the calling thread. */
  public static CompletableFuture<Path> fetchToFile(String title, String filter) {
    // With no executor given, the chooser runs on the common pool, and an IOException completes
    // the future exceptionally with that exception as its cause.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return DesktopUtil.chooseFile(title, filter);
      } catch (IOException e) {
        throw new CompletionException(e);
      }
    });
  }

  /** Reads a PNG or GIF from a website address or from a path on this computer. */
  public static CompletableFuture<PreparedImage> loadImage(String source) {
    // Trimming lets pasted text with spaces around it match the prefixes; plain http links are
    // refused with a hint instead of being read as file paths.
    String from = source.trim();
    if (from.startsWith("http://")) {
      return CompletableFuture.failedFuture(new IOException("Use an https:// link."));
    }
    if (from.startsWith("https://")) {
      HttpRequest request;
      try {
        // URI.create and the request builder throw IllegalArgumentException for malformed or
        // unsupported links, which is turned into a readable message.
        request = HttpRequest.newBuilder(URI.create(from))
            .timeout(Duration.ofSeconds(20))
            .header("user-agent", "AmethystClient")
            .GET()
            .build();
      } catch (IllegalArgumentException e) {
        return CompletableFuture.failedFuture(new IOException("That is not a valid link."));
      }
      return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
          .thenApply(response -> {
            // Any status but 200 fails, including other 2xx answers.
            if (response.statusCode() != 200) {
              throw new CompletionException(new IOException("The website answered " + response.statusCode() + "."));
            }
            try (InputStream in = response.body()) {
              // Asking for one byte past the limit tells exactly 8 MB, which is accepted, apart
              // from anything larger, without buffering the whole body.
              byte[] data = in.readNBytes(MAX_BYTES + 1);
              if (data.length > MAX_BYTES) {
                throw new IOException("The image is larger than 8 MB.");
              }
              return prepareCape(data);
            } catch (IOException e) {
              throw new CompletionException(e);
            }
          });
    }
    return CompletableFuture.supplyAsync(() -> {
      try {
        // Quotes are removed so a path copied with surrounding quotes still works.
        Path path = Path.of(from.replace("\"", ""));
        // The size is checked before reading, so an oversized file is never loaded; a missing file
        // fails here with an IOException.
        if (Files.size(path) > MAX_BYTES) {
          throw new IOException("The image is larger than 8 MB.");
        }
        return prepareCape(Files.readAllBytes(path));
      } catch (IOException e) {
        throw new CompletionException(e);
      } catch (InvalidPathException e) {
        throw new CompletionException(new IOException("Paste an https:// link or a file path."));
      }
    });
  }

  /** Recognizes a PNG or GIF by its first bytes. */
  public static PreparedImage readImage(byte[] data) throws IOException {
    // 24 bytes cover the PNG signature plus the IHDR width and height, stored big-endian at
    // offsets 16 to 23.
    if (data.length >= 24
        && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
      int w = (data[16] & 0xff) << 24 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 8 | (data[19] & 0xff);
      int h = (data[20] & 0xff) << 24 | (data[21] & 0xff) << 16 | (data[22] & 0xff) << 8 | (data[23] & 0xff);
      // Frames are assumed to be stacked 2:1 tiles; a 64×96 header gives 192 / 64 = 3 frames, and
      // sizes that do not divide give 1.
      int frames = w > 0 && (h * 2) % w == 0 ? (h * 2) / w : 1;
      // The bytes are returned unchanged with a fixed 100 ms per frame.
      return new PreparedImage(data, w, h, Math.max(1, frames), 100);
    }
    if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
      return stackGifFrames(data);
    }
    throw new IOException("Only PNG and GIF images work.");
  }

  /** Reads a PNG or GIF and lays it out as a cape sprite sheet. */
  public static PreparedImage prepareCape(byte[] data) throws IOException {
    List<BufferedImage> frames;
    int frameMs = 100;
    // The delay travels in a one-element array so readGifFrames can hand it back alongside the
    // frames.
    if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
      int[] delay = new int[] { 100 };
      frames = readGifFrames(data, delay);
      frameMs = delay[0];
    } else if (data.length > 8
        && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      if (image == null) {
        throw new IOException("This PNG could not be read.");
      }
      frames = new ArrayList<>();
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      // A 128×192 PNG gives 384 / 128 = 3 frames of 128×64; a 64×32 image gives 1 and is kept
      // whole.
      int frameCount = imageWidth >= 2 && (imageHeight * 2) % imageWidth == 0 ? (imageHeight * 2) / imageWidth : 1;
      if (frameCount > 1 && frameCount <= MAX_FRAMES) {
        for (int i = 0; i < frameCount; i++) {
          frames.add(image.getSubimage(0, i * (imageWidth / 2), imageWidth, imageWidth / 2));
        }
      } else {
        frames.add(image);
      }
    } else {
      throw new IOException("Only PNG and GIF images work.");
    }
    // Layout and scale come from the first frame only; GIF snapshots and PNG slices all share its
    // size.
    BufferedImage probe = frames.get(0);
    int pw = probe.getWidth();
    int ph = probe.getHeight();

    Layout layout;
    String note = "";
    if (pw == ph * 2) {
      layout = Layout.CAPE;
    } else if (Math.abs(pw * 17 - ph * 22) <= Math.max(pw, ph) / 8) {
      layout = Layout.LEGACY;
      note = "Padded from the 22×17 layout.";
    } else {
      layout = Layout.PICTURE;
      note = "Fitted onto the cape (" + pw + "×" + ph + " picture).";
    }

    int factor = switch (layout) {
      // A 128×64 cape gives factor 2; anything narrower than 128 gives 1.
      case CAPE -> Math.max(1, pw / 64);
      case LEGACY -> Math.max(1, Math.round(pw / 22.0F));
      // The factor fits the picture to a 10×16 unit wing; a 400×640 picture gives min(40, 40) =
      // 40, capped to 16.
      case PICTURE -> Math.max(1, Math.min(16, Math.round(Math.min(pw / 10.0F, ph / 16.0F))));
    };
    factor = Math.min(factor, 32);
    // Ten frames at factor 32 need 10 × 2048 × 1024 pixels, too many, so the loop halves to 16
    // (still too many) and stops at 8.
    while (factor > 1 && (long) frames.size() * (64L * factor) * (32L * factor) > MAX_PIXELS) {
      factor /= 2;
    }
    // Native means the sheet keeps the source width; only a CAPE layout within both width and
    // pixel limits qualifies.
    boolean native_ = layout == Layout.CAPE
        && pw <= MAX_WIDTH && (long) frames.size() * pw * ph <= MAX_PIXELS;
    // Each pass encodes the sheet; when too big it first drops native size, then halves the
    // factor, and fails once at factor 1.
    while (true) {
      int sheetWidth = native_ ? pw : 64 * factor;
      int tileHeight = sheetWidth / 2;
      BufferedImage sheet = new BufferedImage(sheetWidth, tileHeight * frames.size(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = sheet.createGraphics();
      // Smooth filtering only for photos scaled up at least four times; nearest neighbour keeps
      // pixel art sharp.
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          layout == Layout.PICTURE && factor >= 4
              ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
              : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      for (int i = 0; i < frames.size(); i++) {
        drawLayout(graphics, frames.get(i), layout, i * tileHeight, sheetWidth);
      }
      graphics.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(sheet, "png", out);
      // The limit applies to the encoded PNG, so a compressible picture may keep a larger factor
      // than a noisy one.
      if (out.size() <= MAX_CAPE_BYTES) {
        // Only a CAPE redrawn away from its own size gets this note; LEGACY and PICTURE keep their
        // layout note.
        if (!native_ && layout == Layout.CAPE) {
          note = "Resized to " + sheetWidth + "×" + tileHeight + ".";
        }
        return new PreparedImage(out.toByteArray(), sheetWidth, sheet.getHeight(), frames.size(), frameMs, note);
      }
      if (factor <= 1 && !native_) {
        throw new IOException("This "
            + (frames.size() > 1 ? "animation" : "image")
            + " is too big for a cape even when made smaller. Use fewer frames.");
      }
      if (native_) {
        native_ = false;
      } else {
        factor = Math.max(1, factor / 2);
      }
      // The suffix is added once across passes; for CAPE it replaces the empty note.
      if (!note.endsWith("Made smaller to fit 1 MB.")) {
        note = (layout == Layout.CAPE ? "" : note + " ") + "Made smaller to fit 1 MB.";
      }
    }
  }

  private enum Layout {
    /** Already a 2:1 cape layout, drawn over the whole tile. */
    CAPE,
    /** The old 22x17 layout, drawn into the top left corner of the tile. */
    LEGACY,
    /** Any other picture: a tinted panel behind it and the picture drawn onto both wings. */
    PICTURE
  }

  /**
   * Draws {@code src} in {@code layout} onto the 2:1 tile whose top edge is at {@code y}. The
   * resampling filter is chosen by the caller: it goes through the graphics context, not here.
   */
  private static void drawLayout(Graphics2D graphics, BufferedImage src, Layout layout, int y, int tileWidth) {
    // Positions are in units of one 64th of the tile width, so a tile is 64 by 32 units.
    int tileHeight = tileWidth / 2;
    float unit = tileWidth / 64.0F;
    switch (layout) {
      case CAPE -> graphics.drawImage(src, 0, y, tileWidth, tileHeight, null);
      // With a 128 wide tile the unit is 2, so the picture fills 44×34 in the top left and the
      // rest stays transparent.
      case LEGACY -> graphics.drawImage(src, 0, y, Math.round(22 * unit), Math.round(17 * unit), null);
      case PICTURE -> {
        // The panel takes a darkened average colour of the picture.
        graphics.setColor(new Color(averageColor(src), true));
        graphics.fillRect(0, y, Math.round(22 * unit), Math.round(17 * unit));
        // The picture is cropped around its centre to 10 : 16 and drawn onto both wings.
        int wingW = Math.round(10 * unit);
        int wingH = Math.round(16 * unit);
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int cropW = srcW;
        int cropH = srcH;
        // Cross-multiplying compares against 10:16; a 400×400 picture gives 6400 > 4000, so cropW
        // = 250 and cropX = 75.
        if (srcW * 16 > srcH * 10) {
          cropW = Math.max(1, srcH * 10 / 16);
        } else {
          cropH = Math.max(1, srcW * 16 / 10);
        }
        int cropX = (srcW - cropW) / 2;
        int cropY = (srcH - cropH) / 2;
        // Both wings start one unit down, at one and twelve units across, each 10×16 units.
        int wingY = y + Math.round(1 * unit);
        for (int wingX : new int[] { Math.round(1 * unit), Math.round(12 * unit) }) {
          graphics.drawImage(src, wingX, wingY, wingX + wingW, wingY + wingH,
              cropX, cropY, cropX + cropW, cropY + cropH, null);
        }
      }
    }
  }

  /** A darkened average colour of the mostly opaque pixels of the picture. */
  private static int averageColor(BufferedImage image) {
    long r = 0;
    long g = 0;
    long b = 0;
    long n = 0;
    // Samples about a 32×32 grid; a 1000 wide image is stepped every 31 pixels.
    int stepX = Math.max(1, image.getWidth() / 32);
    int stepY = Math.max(1, image.getHeight() / 32);
    for (int y = 0; y < image.getHeight(); y += stepY) {
      for (int x = 0; x < image.getWidth(); x += stepX) {
        int argb = image.getRGB(x, y);
        // Only pixels with alpha above 128 count toward the average.
        if (argb >>> 24 > 128) {
          r += argb >> 16 & 0xff;
          g += argb >> 8 & 0xff;
          b += argb & 0xff;
          n++;
        }
      }
    }
    if (n == 0) {
      // When no sampled pixel is opaque enough, an opaque dark grey is used.
      return 0xff202020;
    }
    // Three quarters of the average, for a darker shade.
    return 0xff000000 | (int) (r / n * 3 / 4) << 16
        | (int) (g / n * 3 / 4) << 8 | (int) (b / n * 3 / 4);
  }

  /**
   * Stacks GIF frames at the canvas size with no rescaling; only the limits in readGifFrames
   * apply.
   */
  private static PreparedImage stackGifFrames(byte[] data) throws IOException {
    int[] delay = new int[] { 100 };
    List<BufferedImage> frames = readGifFrames(data, delay);
    int width = frames.get(0).getWidth();
    int height = frames.get(0).getHeight();
    BufferedImage sheet = new BufferedImage(width, height * frames.size(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = sheet.createGraphics();
    for (int i = 0; i < frames.size(); i++) {
      graphics.drawImage(frames.get(i), 0, i * height, null);
    }
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(sheet, "png", png);
    return new PreparedImage(png.toByteArray(), width, sheet.getHeight(), frames.size(), delay[0]);
  }

  /** Composes every GIF frame onto a full-size canvas, clearing areas marked restore-to-background. */
  private static List<BufferedImage> readGifFrames(byte[] data, int[] delayOut) throws IOException {
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      reader.setInput(in, false);
      // Counting all images scans the whole stream; frames past 128 are ignored.
      int frameCount = Math.min(MAX_FRAMES, reader.getNumImages(true));
      if (frameCount < 1) {
        throw new IOException("The GIF has no frames.");
      }
      BufferedImage first = reader.read(0);
      int width = first.getWidth();
      int height = first.getHeight();
      try {
        // The logical screen can be larger than the first frame, so the canvas takes the larger of
        // each side.
        IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata()
            .getAsTree("javax_imageio_gif_stream_1.0");
        for (int i = 0; i < stream.getLength(); i++) {
          IIOMetadataNode node = (IIOMetadataNode) stream.item(i);
          if (node.getNodeName().equals("LogicalScreenDescriptor")) {
            width = Math.max(width, Integer.parseInt(node.getAttribute("logicalScreenWidth")));
            height = Math.max(height, Integer.parseInt(node.getAttribute("logicalScreenHeight")));
          }
        }
      } catch (RuntimeException ignored) {
        // Without a readable screen descriptor the first frame's size is used.
      }
      // Checked before any frame is composed; 128 frames of 1024×512 give 67,108,864, exactly the
      // limit, and are accepted.
      if ((long) frameCount * width * height > MAX_ANIMATION_PIXELS) {
        throw new IOException("This animation is too large (" + frameCount + " frames of "
            + width + "×" + height + "). Use a smaller GIF or fewer frames.");
      }
      // One canvas accumulates frames, each drawn at its offset over what earlier frames left.
      BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      List<BufferedImage> frames = new ArrayList<>();
      int defaultMs = 100;
      for (int f = 0; f < frameCount; f++) {
        BufferedImage frame = reader.read(f);
        IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(f)
            .getAsTree("javax_imageio_gif_image_1.0");
        int left = 0;
        int top = 0;
        String disposal = "none";
        for (int i = 0; i < meta.getLength(); i++) {
          IIOMetadataNode node = (IIOMetadataNode) meta.item(i);
          if (node.getNodeName().equals("ImageDescriptor")) {
            left = Integer.parseInt(node.getAttribute("imageLeftPosition"));
            top = Integer.parseInt(node.getAttribute("imageTopPosition"));
          } else if (node.getNodeName().equals("GraphicControlExtension")) {
            disposal = node.getAttribute("disposalMethod");
            // Only the first frame's delay is used: 5 hundredths gives 50 ms, 1 or 0 gives 100 ms,
            // and nothing goes below 20 ms.
            if (f == 0) {
              int hundredths = Integer.parseInt(node.getAttribute("delayTime"));
              defaultMs = hundredths <= 1 ? 100 : Math.max(20, hundredths * 10);
            }
          }
        }
        Graphics2D graphics = canvas.createGraphics();
        graphics.drawImage(frame, left, top, null);
        graphics.dispose();
        // A copy is kept because later frames keep drawing onto the shared canvas.
        BufferedImage snapshot = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D copy = snapshot.createGraphics();
        copy.drawImage(canvas, 0, 0, null);
        copy.dispose();
        frames.add(snapshot);
        // Disposal is applied after the snapshot, clearing only this frame's rectangle; other
        // disposal methods leave the canvas as drawn.
        if (disposal.equals("restoreToBackgroundColor")) {
          Graphics2D erase = canvas.createGraphics();
          erase.setComposite(AlphaComposite.Clear);
          erase.fillRect(left, top, frame.getWidth(), frame.getHeight());
          erase.dispose();
        }
      }
      delayOut[0] = defaultMs;
      return frames;
    } finally {
      // The reader is released even when reading or a limit check fails.
      reader.dispose();
    }
  }
}
