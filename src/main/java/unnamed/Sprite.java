package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Drawable sprite: wraps an image (or sprite sheet), frame size and related values.
 * Call {@link #release()} when done.
 */
public final class Sprite {

  /** Backing image (sprite sheet or single frame). */
  public Image image = null;
  /** Frame columns and rows in the sheet, and the number of frames (rows * columns). */
  public int columns = 0;
  public int rows = 0;
  public int frameCount = 0;
  /** Frame size [width, height] in pixels. */
  public int[] size = new int[]{0, 0};
  /** Optional per-frame images. */
  public Image[] frames = null;

  /** Drops the size array, image and frames so they can be collected. */
  public final void release() {
    // After release, size is null, so any later code reading size (such as ImageMenu layout)
    // throws.
    this.size = null;
    this.image = null;
    this.frames = null;
  }
}
