package ralvaria;

/**
 * Alignment of the offline raster map: offset (degrees) added to positions when the map is drawn.
 * Set by "Re-Align" on the map calibration menu, zeroed when another map file is chosen.
 */
public final class MapTransform {
  /**
   * Static, so one offset applies to every map section drawn.
   */
  protected static float offsetX = 0.0F;   // longitude
  protected static float offsetY = 0.0F;   // latitude
}
