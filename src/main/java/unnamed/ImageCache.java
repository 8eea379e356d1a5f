package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
  /* ---------------- Static Fields ---------------- */
  private static ImageCache instance;
  static {
    instance = new ImageCache();
  }

  /* ---------------- Instance Fields ---------------- */
  private Hashtable cache;

  /* ---------------- Methods ---------------- */
  private ImageCache() {
    cache = new Hashtable();
  }

  public static synchronized ImageCache getInstance() {
    return instance;
  }

  public Image getImage(String fileId, boolean put) {
    // A blank key returns null without touching the table.
    if (TextUtils.isBlank(fileId)) {
      return null;
    }
    Image image = (Image) cache.get(fileId);
    if (image == null) {
      if (fileId.startsWith("+")) {
        image = loadImage(fileId.substring(1));
        if (image != null) {
          image = toGrayscale(image);
        }
      } else if (fileId.startsWith("http://")) {
        image = RmsImageCache.getInstance().getImage(fileId);
      } else {
        image = loadImage(fileId);
      }
      // With put false the image is returned but not kept, so the next call loads it again.
      if (image != null && put) {
        synchronized (cache) {
          // The table is emptied rather than trimmed: a put that finds 101 entries clears them all
          // before adding.
          if (cache.size() > 100) {
            cache.clear();
          }
          cache.put(fileId, image);
        }
      }
    }
    return image;
  }

  public Image getImage(String fileId) {
    return getImage(fileId, true);
  }

  private static Image loadImage(String fileId) {
    // Only paths starting with "/" are loaded; other keys and failed loads yield null. A
    // collection is requested after every attempt.
    if (fileId.startsWith("/")) {
      try {
        return Image.createImage(fileId);
      } catch (Exception exception) {
        new StringBuffer("loadImage(").append(fileId).append(")=").append(exception.toString()).toString();
      } finally {
        System.gc();
      }
    }
    return null;
  }

  public void removeImage(String fileId) {
    synchronized (cache) {
      cache.remove(fileId);
      // Also drops the grey variant stored under the "+" key.
      cache.remove(new StringBuffer("+").append(fileId).toString());
    }
    new StringBuffer("removeImage=").append(fileId).append(";remain=").append(cache.size()).toString();
  }

  public void putImage(String fileId, Image image) {
    if (TextUtils.isBlank(fileId) || image == null) {
      return;
    }
    synchronized (cache) {
      cache.put(fileId, image);
    }
  }

  private static Image toGrayscale(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] buffer = new int[width * height];
    int index = 0;
    int grayValue = 0;
    int alpha = 0;
    int red = 0;
    int green = 0;
    int blue = 0;
    image.getRGB(buffer, 0, width, 0, 0, width, height);
    index = buffer.length;
    while (--index >= 0) {
      int rgb = buffer[index];
      // Alpha is kept as it is; only the colour channels are replaced.
      alpha = rgb & 0xFF000000;
      red = rgb >> 16 & 0xFF;
      green = rgb >> 8 & 0xFF;
      blue = rgb & 0xFF;
      grayValue = grayValue(alpha, red, green, blue);
      buffer[index] = grayValue;
    }
    return Image.createRGBImage(buffer, width, height, true);
  }

  private static int grayValue(int alpha, int red, int green, int blue) {
    // The weights 76, 150 and 29 sum to 255 and the shift divides by 256, so white (255, 255, 255)
    // maps to 254.
    int intensity = red * 76 + green * 150 + blue * 29;
    intensity >>= 8;
    return alpha | intensity << 16 | intensity << 8 | intensity;
  }

  public static Image scaleImage(Image sourceImage, int targetWidth, int maxHeight) {
    int sourceWidth = sourceImage.getWidth();
    int sourceHeight = sourceImage.getHeight();
    int scaledWidth = targetWidth;
    int scaledHeight = maxHeight;
    // When the width already matches, scaledHeight stays at maxHeight rather than the source
    // height.
    if (sourceWidth != targetWidth) {
      scaledHeight = sourceHeight * targetWidth / sourceWidth;
    }
    // Capping keeps the aspect: a 200x100 source at width 100 gives height 50, which exceeds a max
    // of 40, so the result is 80x40.
    if (maxHeight > 0 && scaledHeight > maxHeight) {
      scaledWidth = scaledWidth * maxHeight / scaledHeight;
      scaledHeight = maxHeight;
    }
    Image targetImage = Image.createImage(scaledWidth, scaledHeight);
    Graphics g = targetImage.getGraphics();
    // nearest-neighbour copy, one clipped pixel at a time
    for (int y = scaledHeight; --y >= 0; ) {
      for (int x = scaledWidth; --x >= 0; ) {
        g.setClip(x, y, 1, 1);
        // Drawing the source at x minus x*sourceWidth/scaledWidth puts source pixel
        // x*sourceWidth/scaledWidth under the 1x1 clip. When halving 200 to 100, target x 10 shows
        // source pixel 20.
        int srcX = x - x * sourceWidth / scaledWidth;
        int srcY = y - y * sourceHeight / scaledHeight;
        g.drawImage(sourceImage, srcX, srcY, 0);
      }
    }
    System.gc();
    return targetImage;
  }
}
