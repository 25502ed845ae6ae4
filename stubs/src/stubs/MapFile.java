/*
 * Tool, not part of the app: makes a small offline raster map file as the app's map file reader
 * reads it (MapFileReader, VectorMap): an ASCII header "1,n,TILES,name,tx,ty,256,256,minLat,maxLat,
 * minLon,maxLon,len_1,...,len_n" ended by a carriage return, then the n PNG tiles back to back, row by
 * row from the north-west corner. Each tile is drawn here: a square tinted by its index (TINTS[i % 4])
 * with a border and the text "name row,col". Put the file in the phone's file root and pick it in the file browser.
 * Usage: stubs.MapFile out.tmj name tx ty minLat maxLat minLon maxLon
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public final class MapFile {

  /** Background colour of tile i is TINTS[i % 4]. */
  public static final int[] TINTS = { 0xD8ECD0, 0xD0DCEC, 0xECE0C8, 0xE4D0E4 };

  /** The map file bytes: one TILES section of tx by ty tiles of 256x256 pixels over the extent. */
  public static byte[] build(String name, int tx, int ty, double minLat, double maxLat, double minLon, double maxLon)
      throws IOException {
    ByteArrayOutputStream tiles = new ByteArrayOutputStream();
    StringBuilder header = new StringBuilder().append("1,").append(tx * ty).append(",TILES,").append(name)
        .append(',').append(tx).append(',').append(ty).append(",256,256,").append(minLat).append(',').append(maxLat)
        .append(',').append(minLon).append(',').append(maxLon);
    for (int i = 0; i < tx * ty; i++) {
      byte[] png = tile(name + " " + (i / tx) + "," + (i % tx), i);
      header.append(',').append(png.length);
      tiles.write(png);
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write(header.append('\r').toString().getBytes(StandardCharsets.US_ASCII));
    tiles.writeTo(file);
    return file.toByteArray();
  }

  private static byte[] tile(String text, int index) throws IOException {
    BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = tile.createGraphics();
    g.setColor(new Color(TINTS[index % 4]));
    g.fillRect(0, 0, 256, 256);
    g.setColor(new Color(0x4A7A40));
    g.drawRect(0, 0, 255, 255);
    g.drawLine(0, 128, 255, 128);
    g.drawLine(128, 0, 128, 255);
    g.setColor(Color.DARK_GRAY);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
    g.drawString(text, (256 - g.getFontMetrics().stringWidth(text)) / 2, 110);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(tile, "png", png);
    return png.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    Files.write(Paths.get(args[0]), build(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]),
        Double.parseDouble(args[4]), Double.parseDouble(args[5]), Double.parseDouble(args[6]),
        Double.parseDouble(args[7])));
  }
}
