/*
 * Draws the map into an off-screen image larger than the screen, then shows that image shifted by
 * how far the view has moved since it was drawn. drawRotatedImage marks the image stale in four
 * cases: a scale change above 1%, a rotation change above 0.5, a pan past the image margin, or a
 * due renderDelay. It then renders on the calling thread in display modes 1 and 2, or through run
 * on a new thread otherwise. renderFrame paints tile features layer by layer, then contours,
 * waypoints, track sections and sketches, stores the view it used and swaps buffers. projectPoint
 * leaves its result in screenX and screenY, which the drawing code reads at once, and many other
 * fields are shared scratch values.
 */
package ralvaria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
implements Runnable
{
  /**
   * Pixels per degree of latitude for the frame being rendered; projectPoint multiplies latitude
   * offsets by it to get the vertical screen distance.
   */
  private float scaleY;
  /**
   * Value of scaleY when cachedImage was drawn; drawRotatedImage compares the requested scale
   * against it.
   */
  private float lastScaleY;
  /**
   * Pixels per degree of longitude, used the same way for horizontal distance.
   */
  private float scaleX;
  private float lastScaleX;
  /**
   * Latitude at the centre of the frame being rendered; viewY below is the matching longitude.
   */
  private float viewX;
  /**
   * Latitude at which cachedImage is centred, copied from viewX once a render finishes; centerY is
   * the matching longitude. drawRotatedImage shifts the image by the gap between this and the
   * requested centre.
   */
  private float centerX;
  private float viewY;
  private float centerY;
  private float rotation;
  private float lastRotation;
  /**
   * Sine and cosine of the rotation for the frame being rendered; projectPoint skips rotation when
   * the sine is exactly zero.
   */
  private float sinRotation;
  private float cosRotation;
  
  /**
   * Latitude and longitude window used to skip waypoints and track sections, set in
   * drawRotatedImage as the view centre plus or minus imageHeight/scaleY and imageWidth/scaleX.
   */
  private float minX;
  private float maxX;
  private float minY;
  private float maxY;
  
  /**
   * North and east pixel offsets inside projectPoint, before and after rotation; tempRotation
   * holds one value during the swap.
   */
  private float screenDx;
  private float screenDy;
  private float tempRotation;
  private float zoomFactor;
  /**
   * Output of projectPoint: the image pixel of the last projected point.
   */
  private int screenX;
  private int screenY;
  
  /**
   * Copied from VectorTile.currentZoom on each frame; it indexes GeoMath.pixelsPerDegree and picks
   * line width and contour spacing.
   */
  private byte zoomLevel;
  /**
   * Screen coordinates reused as scratch by every drawing step; their meaning changes from one
   * branch to the next, so a value holds only until that branch assigns it again.
   */
  private int prevX;
  private int prevY;
  private int endX;
  private int endY;
  private int extraX;
  private int extraY;
  private int extra2X;
  private int extra2Y;
  /**
   * Double scratch values: circle radius, arrow geometry in degrees, and the contour grid origin
   * and step.
   */
  private double pointX;
  private double pointY;
  private double pointX2;
  private double pointY2;
  private double ctrlX1;
  private double ctrlY1;
  private double ctrlX2;
  private double ctrlY2;
  /**
   * Per-item factor reset to 1.0 for each item; for type 3 it becomes width times scaleX and then
   * gates the direction arrow.
   */
  private double opacity;
  /**
   * Bounding box of a tile's four projected corners during culling; in band drawing minScreenX and
   * minScreenY instead hold a signed one- or two-pixel widening.
   */
  private int minScreenX;
  private int minScreenY;
  private int maxScreenX;
  private int maxScreenY;
  /**
   * Tile visibility in renderFrame; in drawMarkers it instead marks odd-numbered track sections
   * for the alternate colour.
   */
  private boolean visible;
  /**
   * Half thickness in pixels for drawThickLine: 2 at zoom 10 on screens wider than 320 with
   * vectorStyle[15], otherwise 1.
   */
  private byte lineWidth = 1;
  /**
   * Colour of the current item after any grey conversion; the contour pass reuses it as a byte
   * offset into contourData.
   */
  private int drawColor;
  /**
   * Average of the red, green and blue bytes in grey mode; in the contour pass, the point count of
   * the current record.
   */
  private int grayValue;
  /**
   * Dash interval for drawThickLine, with accentColor as dash length; the band code reuses
   * accentColor as its widening and the contour pass uses both as line colours.
   */
  private int penColor;
  /**
   * Reset before each dashed line; in the contour pass it counts points within a record.
   */
  private int segmentIndex;
  private int accentColor;
  
  /**
   * Screen offsets copied from the caller when a render starts.
   */
  private int offsetX;
  private int offsetY;
  
  /**
   * Shared render countdown: 0 means nothing pending, a value from 1 to Alerts.maxDelay makes the
   * next drawRotatedImage call render, and a larger value does not trigger a render by itself.
   */
  private static int renderDelay = 1;
  /**
   * Size of both images, set by updateImageSize from the screen size and display mode.
   */
  private int imageWidth;
  private int imageHeight;
  /**
   * Last finished frame, the one drawRotatedImage puts on screen; null forces a render.
   */
  private Image cachedImage = null;
  /**
   * Image that renderFrame draws into; outside modes 1 and 2 it is swapped with cachedImage after
   * each frame.
   */
  private Image backBuffer = null;
  
  /**
   * Supplies screen size, fonts, icon sheets, cell size, render mode and the dirty and empty
   * flags.
   */
  private Alerts mapModel = null;
  /**
   * Non-null while a background render is running; run clears it so another can start.
   */
  private Thread renderThread = null;
  /**
   * True for the whole of renderFrame; drawRotatedImage starts no new render while it is set.
   */
  private boolean rendering = false;
  
  /**
   * Wall-clock time of the last renderFrame in milliseconds; the cast to short wraps values above
   * 32767.
   */
  protected static short lastFrameMillis = 0;
  
  /**
   * Starts with no image, so the first drawRotatedImage call that passes the mode and empty check
   * renders at once.
   */
  public MapRenderer(Alerts model)
  {
    this.zoomLevel = 0;
    
    this.mapModel = model;
    
    // mapModel must be set before this call, which reads the screen size from it.
    updateImageSize();
  }
  
  /**
   * Sets the countdown to 1, which makes the next drawRotatedImage render whenever Alerts.maxDelay
   * is at least 1.
   */
  protected static void resetDelay()
  {
    renderDelay = 1;
  }
  
  /**
   * Schedules a deferred render steps beyond Alerts.maxDelay; if one is already pending (value
   * above 1) the sooner of the two wins. With maxDelay 3 and steps 1: 0 becomes 4, 6 becomes 4,
   * and 2 stays 2.
   */
  protected static void addDelay(int steps)
  {
    if (renderDelay > 1) {
      renderDelay = Math.min(renderDelay, Alerts.maxDelay + steps);
    } else {
      renderDelay = Alerts.maxDelay + steps;
    }
  }
  
  /**
   * Brings any pending delay down to 1 so the next drawRotatedImage renders; 0 and 1 are left as
   * they are.
   */
  protected static void clampDelay()
  {
    if (renderDelay > 1) {
      renderDelay = 1;
    }
  }
  
  /**
   * Takes the wanted centre (centerLat, centerLon), pixels per degree (scaleX for longitude,
   * scaleY for latitude), screen offsets, rotation with its sine and cosine, and zoomFactor. It
   * decides whether to render a new frame, then draws cachedImage if that image still matches the
   * view.
   */
  protected final void drawRotatedImage(Graphics g, double centerLat, double centerLon, double scaleX, double scaleY, int offsetX, int offsetY, float rotation, float sinR, float cosR, double zoomFactor)
  {
    // North and east pixel distance from the requested centre to the centre of cachedImage, in the
    // same form projectPoint uses.
    double tmpX = (this.centerX - centerLat) * scaleY;
    double tmpY = (this.centerY - centerLon) * scaleX;
    double tmpX2;
    // Rotates the offset so it matches the rotated image; tmpY ends as the horizontal and tmpX as
    // the vertical shift.
    if (rotation != 0.0F)
    {
      tmpX2 = cosR * tmpY - sinR * tmpX;
      tmpX = sinR * tmpY + cosR * tmpX;
      tmpY = tmpX2;
    }
    // the cached image is stale when scale or rotation changed noticeably
    boolean flag = false;
    // Scale ratio test: last 100 against new 102 gives |1 - 0.98| = 0.0196, above the 1% limit, so
    // the image is stale.
    if (Math.abs(1.0D - this.lastScaleX / scaleX) > 0.01D) {
      flag = true;
    }
    if (Math.abs(1.0D - this.lastScaleY / scaleY) > 0.01D) {
      flag = true;
    }
    // Rotation counts as changed once it differs by more than 0.5 from the value last rendered.
    if (Math.abs(rotation - this.lastRotation) > 0.5D) {
      flag = true;
    }
    // Pan test against half the spare margin, using integer division: a 240-wide screen in mode 3
    // has a 360-wide image, so a shift past 60 pixels leaves blank edge. Mode 3 defers the render
    // by one step; other modes ask for one now.
    if ((Math.abs(tmpY) > (this.imageWidth - this.mapModel.screenWidth) / 2) || (Math.abs(tmpX) > (this.imageHeight - this.mapModel.screenHeight) / 2))
    {
      if (AppState.displayMode == 3) {
        addDelay(1);
      } else {
        renderDelay = 1;
      }
    }
    // No render starts while one is running, and in display modes up to 1 none starts while the
    // model is empty.
    if ((!this.rendering) && ((AppState.displayMode > 1) || (!this.mapModel.empty))) {
      // A render is due when there is no image yet, when the countdown is inside the trigger
      // range, or when the image is stale.
      if ((this.cachedImage == null) || ((renderDelay > 0) && (renderDelay <= Alerts.maxDelay)) || (flag))
      {
        // Clears the countdown so the trigger is used once, then copies the view into fields that
        // renderFrame and projectPoint read.
        renderDelay = 0;
        
        this.zoomFactor = ((float)zoomFactor);
        this.viewX = ((float)centerLat);
        this.viewY = ((float)centerLon);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = ((float)scaleX);
        this.scaleY = ((float)scaleY);
        this.rotation = rotation;
        this.sinRotation = sinR;
        this.cosRotation = cosR;
        
        // The cull window spans imageHeight/scaleY on each side, twice the image; for imageHeight
        // 360 and scaleY 36000 it is 0.01 degrees of latitude either way.
        this.minX = (this.viewX - this.imageHeight / this.scaleY);
        this.maxX = (this.viewX + this.imageHeight / this.scaleY);
        this.minY = (this.viewY - this.imageWidth / this.scaleX);
        this.maxY = (this.viewY + this.imageWidth / this.scaleX);
        // Modes 1 and 2 render on the caller's thread, so the new image is ready below; clearing
        // flag lets it be drawn at once.
        if ((AppState.displayMode == 1) || (AppState.displayMode == 2))
        {
          renderFrame();
          flag = false;
        }
        else
        {
          // Dropping a stale image means nothing is drawn until the background render swaps in the
          // new frame, rather than an image at the wrong scale or angle.
          if (flag) {
            this.cachedImage = null;
          }
          // Starts a thread only when none is alive; run clears renderThread after rendering.
          if (this.renderThread == null)
          {
            this.renderThread = new Thread(this);
            this.renderThread.start();
          }
        }
      }
    }
    if (this.cachedImage != null)
    {
      // draw the cached image shifted by how far the view moved since it was rendered
      tmpX = (this.centerX - centerLat) * scaleY;
      // Recomputed because a synchronous render above moves centerX and centerY to the new centre,
      // making the shift zero.
      tmpY = (this.centerY - centerLon) * scaleX;
      if (rotation != 0.0F)
      {
        tmpX2 = cosR * tmpY - sinR * tmpX;
        tmpX = sinR * tmpY + cosR * tmpX;
        tmpY = tmpX2;
      }
      // A stale image still waiting for its replacement is not drawn.
      if (!flag) {
        // Anchor 3 is HCENTER|VCENTER, so the image centre lands on the screen centre plus offset
        // and shift; tmpX is subtracted because screen y grows downward.
        g.drawImage(this.cachedImage, 
          this.mapModel.screenWidth / 2 + (int)tmpY + offsetX, 
          this.mapModel.screenHeight / 2 - (int)tmpX + offsetY, 3);
      }
    }
  }
  
  /**
   * Drops both images and sizes them as a multiple of the screen: 110% in display mode 1, 200% in
   * mode 2 and 150% otherwise, so 240x320 gives 264x352, 480x640 or 360x480. With cachedImage
   * null, the next drawRotatedImage renders at the new size.
   */
  protected final void updateImageSize()
  {
    this.cachedImage = null;
    this.backBuffer = null;
    if (AppState.displayMode == 1)
    {
      this.imageWidth = (this.mapModel.screenWidth * 11 / 10);
      this.imageHeight = (this.mapModel.screenHeight * 11 / 10);
    }
    else if (AppState.displayMode == 2)
    {
      this.imageWidth = (this.mapModel.screenWidth * 2);
      this.imageHeight = (this.mapModel.screenHeight * 2);
    }
    else
    {
      this.imageWidth = (this.mapModel.screenWidth * 3 / 2);
      this.imageHeight = (this.mapModel.screenHeight * 3 / 2);
    }
  }
  
  /**
   * Body of the background thread started by drawRotatedImage.
   */
  public final void run()
  {
    renderFrame();
    // Cleared after rendering so drawRotatedImage can start the next thread.
    this.renderThread = null;
  }
  
  /**
   * Draws one full frame into backBuffer using the view fields set by drawRotatedImage, then
   * publishes it as cachedImage; rendering stays true throughout.
   */
  private void renderFrame()
  {
    VectorTile[] objects = null;
    MapFeature item = null;
    
    this.rendering = true;
    // A new buffer is made when there is none, or in mode 3 when both fields point at the same
    // image, as modes 1 and 2 leave them, so the frame on screen is not drawn over.
    if ((this.backBuffer == null) || ((AppState.displayMode == 3) && (this.backBuffer == this.cachedImage))) {
      this.backBuffer = Image.createImage(this.imageWidth, this.imageHeight);
    }
    Graphics g = this.backBuffer.getGraphics();
    long frameStartTime = System.currentTimeMillis();
    
    // Background is black when colours are inverted, else palette entry 1 converted from RGB565,
    // else one of two fixed colours chosen by vectorStyle[14].
    if (AppState.invertColors != 0)
    {
      g.setColor(0);
    }
    else if (MapFeature.palette != null)
    {
      g.setColor(MapFeature.rgb565ToRgb888(MapFeature.palette[1]));
    }
    else if (AppState.vectorStyle[14])
    {
      g.setColor(14344665);
    }
    else
    {
      g.setColor(15921906);
    }
    g.fillRect(0, 0, this.imageWidth, this.imageHeight);
    
    boolean drawBackground = true;
    double scaleX = this.scaleX;
    float mapRotation = this.rotation;
    
    // The dirty flag is consumed here: it is cleared on every frame whatever its value.
    if (this.mapModel.dirty) {
      drawBackground = this.mapModel.labelsOn;
    }
    this.mapModel.dirty = false;
    // Default dash interval and length for drawThickLine, larger with vectorStyle[10].
    if (AppState.vectorStyle[10])
    {
      this.penColor = 6;
      this.accentColor = 3;
    }
    else
    {
      this.penColor = 4;
      this.accentColor = 2;
    }
    this.zoomLevel = VectorTile.currentZoom;
    // Thicker dashed lines only at zoom 10 on screens wider than 320 with vectorStyle[15].
    if ((this.zoomLevel == 10) && (this.mapModel.screenWidth > 320) && (AppState.vectorStyle[15])) {
      this.lineWidth = 2;
    } else {
      this.lineWidth = 1;
    }
    // Square of the pixels-per-degree ratio for this zoom, scale and cell size; a sixth of it caps
    // how many labels layer 4 draws. A ratio of 12 gives 144, so the last 24 items; a ratio below
    // about 2.45 gives 0 and no layer-4 items.
    double pxPerDegLon = GeoMath.pixelsPerDegree[this.zoomLevel] * scaleX / this.mapModel.cellSize * (GeoMath.pixelsPerDegree[this.zoomLevel] * scaleX / this.mapModel.cellSize);
    int labelInterval = (int)pxPerDegLon / 6;
    
    // Copies the tile list into a new array so entries can be nulled below without touching
    // TMJ.tiles; only the first four are used when drawFourTiles is on and more than four tiles
    // are to load.
    objects = new VectorTile[(AppState.drawFourTiles) && (AppState.tilesToLoad > 4) ? 4 : TMJ.tiles.length];
    System.arraycopy(TMJ.tiles, 0, objects, 0, objects.length);
    try
    {
      // Each layer is drawn across every tile before the next layer starts, so later layers lie on
      // top in all tiles.
      for (int layer = 0; layer < 5; layer++)
      {
        // Without vectorStyle[7] layer 2 is skipped: the body runs for layer 3 and the loop then
        // goes on to 4.
        if ((layer == 2) && (!AppState.vectorStyle[7])) {
          layer++;
        }
        for (int t = 0; t < objects.length; t++) {
          // Tiles that are null or not loaded are nulled in the copy, so later layers and the
          // contour pass skip them.
          if ((objects[t] != null) && (objects[t].loaded))
          {
            // Render mode 3 culls with two opposite corners only; other modes project all four so
            // a rotated tile is tested by its screen bounding box.
            if (this.mapModel.renderMode == 3)
            {
              projectPoint(objects[t].minLat, objects[t].minLon);
              this.prevX = this.screenX;this.prevY = this.screenY;
              projectPoint(objects[t].maxLat, objects[t].maxLon);
              this.endX = this.screenX;this.endY = this.screenY;
              
              // Overlap test: without rotation the min corner lies at the bottom-left, so prevY is
              // the tile's lower edge and endY its upper edge.
              this.visible = ((this.endX > 0) && (this.prevX < this.imageWidth) && (this.prevY > 0) && (this.endY < this.imageHeight));
            }
            else
            {
              projectPoint(objects[t].minLat, objects[t].minLon);
              this.prevX = this.screenX;this.prevY = this.screenY;
              projectPoint(objects[t].maxLat, objects[t].minLon);
              this.endX = this.screenX;this.endY = this.screenY;
              projectPoint(objects[t].maxLat, objects[t].maxLon);
              this.extraX = this.screenX;this.extraY = this.screenY;
              projectPoint(objects[t].minLat, objects[t].maxLon);
              this.extra2X = this.screenX;this.extra2Y = this.screenY;
              

              this.visible = true;
              this.minScreenX = Math.min(Math.min(this.prevX, this.endX), Math.min(this.extraX, this.extra2X));
              this.minScreenY = Math.min(Math.min(this.prevY, this.endY), Math.min(this.extraY, this.extra2Y));
              this.maxScreenX = Math.max(Math.max(this.prevX, this.endX), Math.max(this.extraX, this.extra2X));
              this.maxScreenY = Math.max(Math.max(this.prevY, this.endY), Math.max(this.extraY, this.extra2Y));
              // Visible when the box overlaps the image at all; a box that only touches the edge
              // at 0 counts as hidden.
              this.visible = ((this.maxScreenX > 0) && (this.minScreenX < this.imageWidth) && (this.maxScreenY > 0) && (this.minScreenY < this.imageHeight));
            }
            if (this.visible)
            {
              // Items of this tile for the current layer; the array index is the layer number.
              MapFeature[] items = objects[t].itemsByType[layer];
              int startAt = 0;
              // Layer 4 draws only its last labelInterval items; startAt never goes below 0.
              if (layer == 4) {
                startAt = Math.max(0, items.length - labelInterval);
              }
              for (int i = startAt; i < items.length; i++)
              {
                item = items[i];
                this.opacity = 1.0D;
                // Items are skipped when null or with fewer than two points, and those with flag 8
                // are skipped unless showVertices is on.
                if ((item != null) && (item.points.length >= 2) && (
                  (AppState.showVertices) || (!item.hasFlag(8))))
                {
                  this.drawColor = item.color;
                  // Grey mode averages the three channels: 0x336699 gives (51 + 102 + 153) / 3 =
                  // 102, so 0x666666.
                  if (this.mapModel.renderMode == 2)
                  {
                    this.grayValue = ((this.drawColor >> 16 & 0xFF) + (this.drawColor >> 8 & 0xFF) + (this.drawColor & 0xFF));
                    this.grayValue /= 3;
                    this.drawColor = (this.grayValue | this.grayValue << 8 | this.grayValue << 16);
                  }
                  float[] coords;
                  switch (item.type)
                  {
                  // Circle at the first point whose radius is the pixel gap to the same point
                  // moved east by the item's width.
                  case 0: 
                    coords = item.coords();
                    g.setColor(this.drawColor);
                    projectPoint(coords[0], coords[1]);
                    this.prevX = this.screenX;this.prevY = this.screenY;
                    if (item.getWidth() > 0.0F)
                    {
                      projectPoint(coords[0], coords[1] + item.getWidth());
                      // Radius from the horizontal gap: prevX 100 and shifted screenX 108 give 8,
                      // and layer 1 makes that 12.
                      this.pointX = Math.abs(this.prevX - this.screenX);
                      if (layer == 1) {
                        this.pointX = this.pointX * 3.0D / 2.0D;
                      }
                      this.pointY = this.pointX;
                      // Circles of half a pixel or less are not drawn; larger ones are filled in
                      // item colour and outlined with colour 1.
                      if (this.pointX > 0.5D)
                      {
                        g.fillArc(this.prevX - (int)this.pointX, this.prevY - (int)this.pointY, (int)(this.pointX * 2.0D), (int)(this.pointY * 2.0D), 0, 360);
                        g.setColor(AppState.colorOf(1));
                        g.drawArc(this.prevX - (int)this.pointX, this.prevY - (int)this.pointY, (int)(this.pointX * 2.0D), (int)(this.pointY * 2.0D), 0, 360);
                      }
                      // endY keeps the truncated radius, or 0 when the item has no width.
                      this.endY = (int)this.pointY;
                    }
                    else
                    {
                      this.endY = 0;
                    }
                    continue;
                  
                  // Type 1 goes to the line drawing after the switch.
                  case 1: 
                    break;
                  
                  // Type 2 with vectorStyle 8 and 15 and opacity above 0.6 draws its polyline
                  // here; otherwise it sets the dotted stroke and falls to the line drawing after
                  // the switch.
                  case 2: 
                    if ((this.opacity > 0.6D) && (AppState.vectorStyle[8]) && (AppState.vectorStyle[15]))
                    {
                      coords = item.coords();
                      projectPoint(coords[0], coords[1]);
                      this.prevX = this.screenX;this.prevY = this.screenY;
                      g.setColor(this.drawColor);
                      // nameIndex values 20 to 29 get dashed thick lines with interval and dash
                      // length picked by value: 20 and 21 use 21 and 14, 22 and 25 use 16 and 12,
                      // the rest use 9 and 5.
                      if ((this.opacity > 0.9D) && (item.nameIndex >= 20) && (item.nameIndex < 30))
                      {
                        if ((item.nameIndex == 20) || (item.nameIndex == 21))
                        {
                          this.penColor = 21;
                          this.accentColor = 14;
                        }
                        else if ((item.nameIndex == 22) || (item.nameIndex == 25))
                        {
                          this.penColor = 16;
                          this.accentColor = 12;
                        }
                        else
                        {
                          this.penColor = 9;
                          this.accentColor = 5;
                        }
                        this.segmentIndex = 0;
                        for (int v = 2; v < coords.length; v += 2)
                        {
                          projectPoint(coords[v], coords[(v + 1)]);
                          this.endX = this.screenX;this.endY = this.screenY;
                          // Each segment starts its own dash pattern; the return value is not
                          // used.
                          drawThickLine(g, this.prevX, this.prevY, this.endX, this.endY, this.penColor, this.accentColor, 0);
                          this.prevX = this.endX;this.prevY = this.endY;
                        }
                      }
                      else
                      {
                        // Stroke style 1 is the dotted stroke; it is set back to solid after the
                        // polyline.
                        g.setStrokeStyle(1);
                        for (int v = 2; v < coords.length; v += 2)
                        {
                          projectPoint(coords[v], coords[(v + 1)]);
                          this.endX = this.screenX;this.endY = this.screenY;
                          g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                          this.prevX = this.endX;this.prevY = this.endY;
                        }
                        g.setStrokeStyle(0);
                      }
                      continue;
                    }
                    g.setStrokeStyle(1);
                    break;
                  
                  case 3: 
                    // Type 3 is a band whose points come in pairs across its width; opacity
                    // becomes width times scaleX and later gates the direction arrow.
                    this.opacity *= (item.getWidth() * scaleX);
                    coords = item.coords();
                    // In layer 2 the coordinates are read four at a time as cross-sections, and
                    // each pair of cross-sections fills a quad as two triangles.
                    if (layer == 2)
                    {
                      this.accentColor = 1;
                      
                      g.setColor(item.getColorValue());
                      
                      projectPoint(coords[0], coords[1]);
                      this.prevX = this.screenX;this.prevY = this.screenY;
                      projectPoint(coords[2], coords[3]);
                      this.endX = this.screenX;this.endY = this.screenY;
                      // Each cross-section is widened by one pixel per end along each axis: prevX
                      // 50 and endX 40 become 51 and 39.
                      this.minScreenX = (this.prevX > this.endX ? this.accentColor : -this.accentColor);
                      this.minScreenY = (this.prevY > this.endY ? this.accentColor : -this.accentColor);
                      this.prevX += this.minScreenX;this.endX -= this.minScreenX;
                      this.prevY += this.minScreenY;this.endY -= this.minScreenY;
                      for (int v = 4; v < coords.length; v += 4)
                      {
                        projectPoint(coords[v], coords[(v + 1)]);
                        this.extraX = this.screenX;this.extraY = this.screenY;
                        projectPoint(coords[(v + 2)], coords[(v + 3)]);
                        this.extra2X = this.screenX;this.extra2Y = this.screenY;
                        this.minScreenX = (this.extraX > this.extra2X ? this.accentColor : -this.accentColor);
                        this.minScreenY = (this.extraY > this.extra2Y ? this.accentColor : -this.accentColor);
                        this.extraX += this.minScreenX;this.extra2X -= this.minScreenX;
                        this.extraY += this.minScreenY;this.extra2Y -= this.minScreenY;
                        g.fillTriangle(this.prevX, this.prevY, this.endX, this.endY, this.extraX, this.extraY);
                        g.fillTriangle(this.endX, this.endY, this.extraX, this.extraY, this.extra2X, this.extra2Y);
                        this.prevX = this.extraX;this.prevY = this.extraY;
                        this.endX = this.extra2X;this.endY = this.extra2Y;
                      }
                    }
                    else
                    {
                      // Items with flag 134217728 first get a wider band in a separate colour,
                      // drawn before the fill so the fill covers its middle.
                      if (item.hasFlag(134217728))
                      {
                        // Widening is 2 pixels on screens wider than 320 unless flag 16 is set,
                        // else 1.
                        this.accentColor = ((this.mapModel.screenWidth > 320) && (!item.hasFlag(16)) ? 2 : 1);
                        if (item.color == 0) {
                          g.setColor(AppState.colorOf(0));
                        } else if (AppState.colorScheme == 3) {
                          g.setColor(8947848);
                        } else {
                          g.setColor(AppState.colorOf(20));
                        }
                        // This band starts at the second cross-section (floats 4 to 7) and its
                        // loop stops before the last one.
                        projectPoint(coords[4], coords[5]);
                        this.prevX = this.screenX;this.prevY = this.screenY;
                        projectPoint(coords[6], coords[7]);
                        this.endX = this.screenX;this.endY = this.screenY;
                        this.minScreenX = (this.prevX > this.endX ? this.accentColor : -this.accentColor);
                        this.minScreenY = (this.prevY > this.endY ? this.accentColor : -this.accentColor);
                        this.prevX += this.minScreenX;this.endX -= this.minScreenX;
                        this.prevY += this.minScreenY;this.endY -= this.minScreenY;
                        for (int v = 8; v < coords.length - 4; v += 4)
                        {
                          projectPoint(coords[v], coords[(v + 1)]);
                          this.extraX = this.screenX;this.extraY = this.screenY;
                          projectPoint(coords[(v + 2)], coords[(v + 3)]);
                          this.extra2X = this.screenX;this.extra2Y = this.screenY;
                          this.minScreenX = (this.extraX > this.extra2X ? this.accentColor : -this.accentColor);
                          this.minScreenY = (this.extraY > this.extra2Y ? this.accentColor : -this.accentColor);
                          this.extraX += this.minScreenX;this.extra2X -= this.minScreenX;
                          this.extraY += this.minScreenY;this.extra2Y -= this.minScreenY;
                          g.fillTriangle(this.prevX, this.prevY, this.endX, this.endY, this.extraX, this.extraY);
                          g.fillTriangle(this.endX, this.endY, this.extraX, this.extraY, this.extra2X, this.extra2Y);
                          this.prevX = this.extraX;this.prevY = this.extraY;
                          this.endX = this.extra2X;this.endY = this.extra2Y;
                        }
                      }
                      // Fill as a triangle strip: each new point forms a triangle with the two
                      // before it, which covers the band when points alternate between its sides.
                      projectPoint(coords[0], coords[1]);
                      this.prevX = this.screenX;this.prevY = this.screenY;
                      projectPoint(coords[2], coords[3]);
                      this.endX = this.screenX;this.endY = this.screenY;
                      g.setColor(this.drawColor);
                      for (int v = 4; v < coords.length; v += 2)
                      {
                        projectPoint(coords[v], coords[(v + 1)]);
                        this.extraX = this.screenX;this.extraY = this.screenY;
                        g.fillTriangle(this.prevX, this.prevY, this.endX, this.endY, this.extraX, this.extraY);
                        this.prevX = this.endX;this.prevY = this.endY;
                        this.endX = this.extraX;this.endY = this.extraY;
                      }
                    }
                    // direction arrow in the middle of wide one-way roads
                    if ((item.hasFlag(2048)) && (this.opacity > 3.5D) && 
                      (layer == 3) && (objects[t].tileZoom >= 8) && (((item.maxX - item.minX) * this.scaleY > 20.0F) || ((item.maxY - item.minY) * this.scaleX > 20.0F)))
                    {
                      // Short bands (up to 16 floats) take the midpoints of points 2 and 4 and of
                      // points 3 and 5; longer ones take a cross-section near the middle.
                      if (coords.length <= 16)
                      {
                        this.ctrlX1 = ((coords[4] + coords[8]) / 2.0F);
                        this.ctrlY1 = ((coords[5] + coords[9]) / 2.0F);
                        this.ctrlX2 = ((coords[6] + coords[10]) / 2.0F);
                        this.ctrlY2 = ((coords[7] + coords[11]) / 2.0F);
                      }
                      else
                      {
                        // mark counts cross-sections, and precedence groups the shift as (mark/2 -
                        // 1) << 2. For 24 floats mark is 6 and the cross-section starts at float
                        // 8; for 40 floats it is (5 - 2) * 4 = 12.
                        int mark = coords.length / 4;
                        int midPoint;
                        if (coords.length <= 28) {
                          midPoint = (mark / 2 - 1 << 2);
                        } else {
                          midPoint = (mark / 2 - 2 << 2);
                        }
                        this.ctrlX1 = coords[midPoint];
                        this.ctrlY1 = coords[(midPoint + 1)];
                        this.ctrlX2 = coords[(midPoint + 2)];
                        this.ctrlY2 = coords[(midPoint + 3)];
                      }
                      // Two points across the band, at 1/6 and 5/6 on screens wider than 320 and
                      // at 1/4 and 3/4 otherwise: from 0 to 6 that gives 1 and 5.
                      if (this.mapModel.screenWidth > 320)
                      {
                        this.pointX = ((this.ctrlX1 * 5.0D + this.ctrlX2) / 6.0D);this.pointY = ((this.ctrlY1 * 5.0D + this.ctrlY2) / 6.0D);
                        this.pointX2 = ((this.ctrlX1 + this.ctrlX2 * 5.0D) / 6.0D);this.pointY2 = ((this.ctrlY1 + this.ctrlY2 * 5.0D) / 6.0D);
                      }
                      else
                      {
                        this.pointX = ((this.ctrlX1 * 3.0D + this.ctrlX2) / 4.0D);this.pointY = ((this.ctrlY1 * 3.0D + this.ctrlY2) / 4.0D);
                        this.pointX2 = ((this.ctrlX1 + this.ctrlX2 * 3.0D) / 4.0D);this.pointY2 = ((this.ctrlY1 + this.ctrlY2 * 3.0D) / 4.0D);
                      }
                      // ctrl1 and ctrl2 lie off the midpoint at right angles to the cross line, at
                      // 1.5 and 1.2 times its length on opposite sides, with zoomFactor dividing
                      // the latitude term and multiplying the longitude term.
                      this.ctrlX1 = ((this.pointX + this.pointX2) / 2.0D + 1.5D * (this.pointY - this.pointY2) / this.zoomFactor);
                      this.ctrlY1 = ((this.pointY + this.pointY2) / 2.0D - 1.5D * (this.pointX - this.pointX2) * this.zoomFactor);
                      this.ctrlX2 = ((this.pointX + this.pointX2) / 2.0D - 1.2D * (this.pointY - this.pointY2) / this.zoomFactor);
                      this.ctrlY2 = ((this.pointY + this.pointY2) / 2.0D + 1.2D * (this.pointX - this.pointX2) * this.zoomFactor);
                      g.setColor(MapFeature.lightenColor(this.drawColor));
                      projectPoint(this.pointX, this.pointY);
                      this.prevX = this.screenX;this.prevY = this.screenY;
                      projectPoint(this.pointX2, this.pointY2);
                      this.endX = this.screenX;this.endY = this.screenY;
                      projectPoint(this.ctrlX1, this.ctrlY1);
                      this.extraX = this.screenX;this.extraY = this.screenY;
                      projectPoint(this.ctrlX2, this.ctrlY2);
                      this.extra2X = this.screenX;this.extra2Y = this.screenY;
                      // Lines from both cross points to ctrl1 form the head, and the line from
                      // ctrl2 to ctrl1 forms the shaft, so the arrow points from ctrl2 towards
                      // ctrl1.
                      g.drawLine(this.prevX, this.prevY, this.extraX, this.extraY);
                      g.drawLine(this.endX, this.endY, this.extraX, this.extraY);
                      g.drawLine(this.extra2X, this.extra2Y, this.extraX, this.extraY);
                    }
                    continue;
                  
                  case 4: 
                    // Items with flag 1048576 are drawn only with vectorStyle[21], others only
                    // with vectorStyle[5].
                    if ((AppState.vectorStyle[21]) || (!item.hasFlag(1048576)))
                    {
                      if ((AppState.vectorStyle[5]) || (item.hasFlag(1048576)))
                      {
                        coords = item.coords();
                        projectPoint(coords[0], coords[1]);
                        this.prevX = this.screenX;this.prevY = this.screenY;
                        projectPoint(coords[2], coords[3]);
                        this.endX = this.screenX;this.endY = this.screenY;
                        
                        g.setColor(this.drawColor);
                        // Outline mode draws the closed ring; otherwise the polygon is filled as a
                        // fan from the first point.
                        if (AppState.vectorStyle[4])
                        {
                          if (AppState.showVertices) {
                            g.drawRect(this.prevX - 2, this.prevY - 2, 4, 4);
                          }
                          g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                          // Indices wrap with modulo so the ring closes: with 4 points it draws
                          // P1-P2, P2-P3, P3-P0 and P0-P1, after P0-P1 was already drawn above.
                          for (int v = 0; v < coords.length; v += 2)
                          {
                            projectPoint(coords[((v + 4) % coords.length)], coords[((v + 5) % coords.length)]);
                            this.extraX = this.screenX;this.extraY = this.screenY;
                            g.drawLine(this.endX, this.endY, this.extraX, this.extraY);
                            this.endX = this.extraX;this.endY = this.extraY;
                          }
                        }
                        else
                        {
                          // Fan triangles share the first point (prevX, prevY) and step endX along
                          // the outline.
                          for (int v = 4; v < coords.length; v += 2)
                          {
                            projectPoint(coords[v], coords[(v + 1)]);
                            this.extraX = this.screenX;this.extraY = this.screenY;
                            g.fillTriangle(this.prevX, this.prevY, this.endX, this.endY, this.extraX, this.extraY);
                            this.endX = this.extraX;this.endY = this.extraY;
                          }
                        }
                      }
                    }
                    continue;
                  

                  // Type 5 draws the two sides of a paired-point strip as separate dotted lines,
                  // one through the even points and one through the odd.
                  case 5: 
                    coords = item.coords();
                    projectPoint(coords[0], coords[1]);
                    this.prevX = this.screenX;this.prevY = this.screenY;
                    projectPoint(coords[2], coords[3]);
                    this.endX = this.screenX;this.endY = this.screenY;
                    
                    g.setColor(this.drawColor);
                    g.setStrokeStyle(1);
                    for (int v = 4; v < coords.length; v += 4)
                    {
                      projectPoint(coords[v], coords[(v + 1)]);
                      this.extraX = this.screenX;this.extraY = this.screenY;
                      projectPoint(coords[(v + 2)], coords[(v + 3)]);
                      this.extra2X = this.screenX;this.extra2Y = this.screenY;
                      
                      g.drawLine(this.prevX, this.prevY, this.extraX, this.extraY);
                      g.drawLine(this.endX, this.endY, this.extra2X, this.extra2Y);
                      this.prevX = this.extraX;this.prevY = this.extraY;
                      this.endX = this.extra2X;this.endY = this.extra2Y;
                    }
                    g.setStrokeStyle(0);
                    continue;
                  
                  // Same drawing rule as type 4, written as its negation.
                  case 6: 
                    if (((!AppState.vectorStyle[21]) && (item.hasFlag(1048576))) || ((!AppState.vectorStyle[5]) && (!item.hasFlag(1048576)))) {
                      continue;
                    }
                    // Triangle list of six floats per triangle: filled normally, or drawn as edges
                    // in outline mode only with showVertices.
                    if (!AppState.vectorStyle[4])
                    {
                      coords = item.coords();
                      g.setColor(this.drawColor);
                      for (int v = 0; v < coords.length; v += 6)
                      {
                        projectPoint(coords[v], coords[(v + 1)]);
                        this.prevX = this.screenX;this.prevY = this.screenY;
                        projectPoint(coords[(v + 2)], coords[(v + 3)]);
                        this.endX = this.screenX;this.endY = this.screenY;
                        projectPoint(coords[(v + 4)], coords[(v + 5)]);
                        this.extraX = this.screenX;this.extraY = this.screenY;
                        g.fillTriangle(this.prevX, this.prevY, this.endX, this.endY, this.extraX, this.extraY);
                      }
                    }
                    else if (AppState.showVertices)
                    {
                      coords = item.coords();
                      g.setColor(this.drawColor);
                      for (int v = 0; v < coords.length; v += 6)
                      {
                        projectPoint(coords[v], coords[(v + 1)]);
                        this.prevX = this.screenX;this.prevY = this.screenY;
                        projectPoint(coords[(v + 2)], coords[(v + 3)]);
                        this.endX = this.screenX;this.endY = this.screenY;
                        projectPoint(coords[(v + 4)], coords[(v + 5)]);
                        this.extraX = this.screenX;this.extraY = this.screenY;
                        
                        g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                        g.drawLine(this.endX, this.endY, this.extraX, this.extraY);
                        g.drawLine(this.prevX, this.prevY, this.extraX, this.extraY);
                      }
                    }
                    continue;
                  
                  case 7: 
                    if (AppState.vectorStyle[2])
                    {
                      // Font sizes 0 to 2 use the small font, 3 and 4 the default font, and any
                      // other value the large one.
                      if (item.fontSize() == 0) {
                        g.setFont(this.mapModel.smallFont);
                      } else if (item.fontSize() == 1) {
                        g.setFont(this.mapModel.smallFont);
                      } else if (item.fontSize() == 2) {
                        g.setFont(this.mapModel.smallFont);
                      } else if (item.fontSize() == 3) {
                        g.setFont(this.mapModel.defaultFont);
                      } else if (item.fontSize() == 4) {
                        g.setFont(this.mapModel.defaultFont);
                      } else {
                        g.setFont(this.mapModel.largeFont);
                      }
                      coords = item.coords();
                      projectPoint(coords[0], coords[1]);
                      
                      // Four copies offset by one pixel in the default colour make a halo behind
                      // the text; anchor 65 is BASELINE|HCENTER.
                      g.setColor(MapFeature.getDefaultColor());
                      g.drawString(item.text(), this.screenX - 1, this.screenY, 65);
                      g.drawString(item.text(), this.screenX + 1, this.screenY, 65);
                      g.drawString(item.text(), this.screenX, this.screenY - 1, 65);
                      g.drawString(item.text(), this.screenX, this.screenY + 1, 65);
                      g.setColor(this.drawColor);
                      g.drawString(item.text(), this.screenX, this.screenY, 65);
                    }
                    continue;
                  

                  // Type 8 is a closed polyline: the first point is kept in extraX and extraY and
                  // joined to the last after the loop.
                  case 8: 
                    coords = item.coords();
                    projectPoint(coords[0], coords[1]);
                    this.prevX = this.screenX;this.prevY = this.screenY;
                    this.extraX = this.prevX;this.extraY = this.prevY;
                    g.setColor(this.drawColor);
                    for (int v = 2; v < coords.length; v += 2)
                    {
                      projectPoint(coords[v], coords[(v + 1)]);
                      this.endX = this.screenX;this.endY = this.screenY;
                      g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                      this.prevX = this.endX;this.prevY = this.endY;
                    }
                    g.drawLine(this.prevX, this.prevY, this.extraX, this.extraY);
                    continue;
                  

                  // Point icons are skipped in render mode 2 unless routeFlags[1] is set, and they
                  // also need vectorStyle[3].
                  case 9: 
                    if ((this.mapModel.renderMode != 2) || (AppState.routeFlags[1]))
                    {
                      coords = item.coords();
                      g.setColor(this.drawColor);
                      projectPoint(coords[0], coords[1]);
                      if (AppState.vectorStyle[3]) {
                        // Layer 1 draws a rounded square one pixel larger than a cell on each side
                        // instead of an icon.
                        if (layer == 1)
                        {
                          g.fillRoundRect(this.screenX - this.mapModel.cellSize / 2 - 1, this.screenY - this.mapModel.cellSize / 2 - 1, this.mapModel.cellSize + 2, this.mapModel.cellSize + 2, 4, 4);
                        }
                        else
                        {
                          try
                          {
                            // The icon sheet is a grid of 8 cells per row; category 13 with
                            // cellSize 16 takes the 15x15 region at (80, 16). An out-of-range
                            // region throws, and only that icon is lost.
                            g.drawRegion(this.mapModel.iconSheet, 
                            
                              item.getCategory() % 8 * this.mapModel.cellSize, 
                              item.getCategory() / 8 * this.mapModel.cellSize, 
                              this.mapModel.cellSize * 15 / 16, 
                              this.mapModel.cellSize * 15 / 16, 
                              0, 
                              this.screenX, 
                              this.screenY, 
                              3);
                          }
                          catch (Exception e) {}
                        }
                      }
                    }
                    continue;
                    
                  // Any other type draws nothing.
                  default: 
                    continue;
                  }
                  // line features (types 1 and 2 that fell through above)
                  if (this.opacity < 0.6D)
                  {
                    // Below 0.6 nothing is drawn, and the stroke is set back to solid.
                    g.setStrokeStyle(0);
                  }
                  else
                  {
                    coords = item.coords();
                    projectPoint(coords[0], coords[1]);
                    this.prevX = this.screenX;this.prevY = this.screenY;
                    g.setColor(this.drawColor);
                    // Lines are doubled when vectorStyle[15] is on, opacity is above 0.9, and
                    // either vectorStyle[8] is on or the item is not type 2.
                    if ((AppState.vectorStyle[15]) && (this.opacity > 0.9D) && ((AppState.vectorStyle[8]) || (item.type != 2)))
                    {
                      for (int v = 2; v < coords.length; v += 2)
                      {
                        projectPoint(coords[v], coords[(v + 1)]);
                        this.endX = this.screenX;this.endY = this.screenY;
                        g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                        // The second copy is offset one pixel across the segment: down for mostly
                        // horizontal segments, right for steep ones.
                        if (Math.abs(this.prevX - this.endX) > Math.abs(this.prevY - this.endY)) {
                          g.drawLine(this.endX, this.endY + 1, this.prevX, this.prevY + 1);
                        } else {
                          g.drawLine(this.endX + 1, this.endY, this.prevX + 1, this.prevY);
                        }
                        this.prevX = this.endX;this.prevY = this.endY;
                      }
                    }
                    else
                    {
                      for (int v = 2; v < coords.length; v += 2)
                      {
                        projectPoint(coords[v], coords[(v + 1)]);
                        this.endX = this.screenX;this.endY = this.screenY;
                        g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                        this.prevX = this.endX;this.prevY = this.endY;
                      }
                    }
                    // Resets the dotted stroke that type 2 may have set.
                    g.setStrokeStyle(0);
                  }
                } }
            }
          }
          else {
            objects[t] = null;
          }
        }
        // contour lines from each tile's packed contour data
        if ((layer == 0) && (AppState.vectorStyle[22]) && (mapRotation == 0.0F)) {
          // Contour points are placed by interpolating between the tile's projected corners, which
          // only matches the map when rotation is 0.
          try
          {
            // extraX is the spacing whose multiples get the main colour, and extra2X is the least
            // first-byte value a record needs to be drawn. Zoom 10 uses 25 and 5, zoom 9 uses 50
            // and 10, zoom 8 uses 100 and 5, and others use 200 and 5.
            this.extra2X = 5;
            if (this.zoomLevel == 10) {
              this.extraX = 25;
            } else if (this.zoomLevel == 9) {
              this.extraX = 50;this.extra2X = 10;
            } else if (this.zoomLevel == 8) {
              this.extraX = 100;
            } else {
              this.extraX = 200;
            }
            for (int t = 0; t < objects.length; t++) {
              if ((objects[t] != null) && (objects[t].loaded) && (objects[t].contourData != null))
              {
                // Corner projections give the origin (pointX, pointY) and the step per unit
                // (pointX2, pointY2) for the packed 0-255 grid.
                projectPoint(objects[t].minLat, objects[t].minLon);
                this.pointX = this.screenX;this.pointY = this.screenY;
                projectPoint(objects[t].maxLat, objects[t].maxLon);
                this.pointX2 = ((this.screenX - this.pointX) / 255.0D);this.pointY2 = ((this.screenY - this.pointY) / 255.0D);
                
                this.penColor = AppState.colorOf(14);
                if (MapFeature.palette == null) {
                  this.penColor = AppState.colorOf(14);
                } else {
                  this.penColor = MapFeature.rgb565ToRgb888(MapFeature.palette[7]);
                }
                // Multiples of extraX use penColor, the rest its dimmed form.
                this.accentColor = MapFeature.dimColor(this.penColor);
                this.drawColor = 0;
                // drawColor walks the records. Byte 0 is compared with extra2X, bytes 1 and 2 form
                // the value, and byte 3 plus 128 is the point count n. Then n pairs follow, y byte
                // before x byte, each plus 128.
                while (this.drawColor < objects[t].contourData.length)
                {
                  this.grayValue = (objects[t].contourData[(this.drawColor + 3)] + 128);
                  if (objects[t].contourData[this.drawColor] >= this.extra2X)
                  {
                    // Value = (byte1 + 128) + (byte2 << 8): bytes -28 and 1 give 100 + 256 = 356,
                    // which at zoom 10 is not a multiple of 25 and gets the dimmed colour.
                    this.extraY = (objects[t].contourData[(this.drawColor + 1)] + 128 + (objects[t].contourData[(this.drawColor + 2)] << 8));
                    g.setColor((this.extraY % this.extraX == 0 ? this.penColor : this.accentColor));
                    this.endX = ((int)(this.pointX + (objects[t].contourData[(this.drawColor + 5)] + 128) * this.pointX2));
                    this.endY = ((int)(this.pointY + (objects[t].contourData[(this.drawColor + 4)] + 128) * this.pointY2));
                    // Joins each point to the one before; a record with n below 2 draws nothing.
                    for (this.segmentIndex = 1; this.segmentIndex < this.grayValue; this.segmentIndex += 1)
                    {
                      this.prevX = ((int)(this.pointX + (objects[t].contourData[(this.drawColor + 5 + (this.segmentIndex << 1))] + 128) * this.pointX2));
                      this.prevY = ((int)(this.pointY + (objects[t].contourData[(this.drawColor + 4 + (this.segmentIndex << 1))] + 128) * this.pointY2));
                      g.drawLine(this.prevX, this.prevY, this.endX, this.endY);
                      this.endX = this.prevX;this.endY = this.prevY;
                    }
                  }
                  // Records are 4 + 2n bytes long, so a count byte of -125 (n = 3) advances by 10;
                  // skipped records advance the same way.
                  this.drawColor += (4 + (this.grayValue << 1));
                }
              }
            }
          } catch (Exception e1) {
            // A failing record stops the contour pass for this frame only; drawing goes on.
            AppState.log(e1.toString(), "CNTRS");
          }
        }
      }
    } catch (Exception e) {
      // Any failure in the layer loop ends tile drawing for this frame; the log names the last
      // item read, and markers and sketches are still drawn.
      AppState.log(e.toString() + (item == null ? "" : new StringBuffer().append(" ").append(item.describe()).toString()), "DBB");
    }
    drawMarkers(g);
    if (TrackData.sketches.size() > 0) {
      drawTrail(g);
    }
    // Records the view this image was drawn with, so drawRotatedImage measures its shift and
    // staleness from here.
    this.lastRotation = this.rotation;
    this.centerX = this.viewX;this.centerY = this.viewY;
    this.lastScaleY = this.scaleY;this.lastScaleX = this.scaleX;
    
    int cachedOffsetX = this.offsetX;
    int cachedOffsetY = this.offsetY;
    float cachedCos = this.cosRotation;float cachedSin = this.sinRotation;if ((AppState.displayMode == 1) || (AppState.displayMode == 2))
    {
      // Modes 1 and 2 render and draw on the same thread, so one image serves as both buffer and
      // cached frame.
      this.cachedImage = this.backBuffer;
    }
    else
    {
      // Other modes swap: the old cached frame becomes the next buffer, or a new image is made
      // when there was none.
      Image temp = this.cachedImage;
      this.cachedImage = this.backBuffer;
      if (temp == null) {
        this.backBuffer = Image.createImage(this.imageWidth, this.imageHeight);
      } else {
        this.backBuffer = temp;
      }
    }
    lastFrameMillis = (short)(int)(System.currentTimeMillis() - frameStartTime);
    this.rendering = false;
  }
  
  /**
   * Maps a latitude and longitude to a pixel of the image: north and east offsets from the view
   * centre times scaleY and scaleX, rotated, then placed about the image centre with y flipped.
   * With viewX 50, latitude 50.001, scaleY 36000 and image height 360, screenY is 180 - 36 = 144.
   */
  private void projectPoint(double lat, double lon)
  {
    this.screenDx = (((float)lat - this.viewX) * this.scaleY);
    this.screenDy = (((float)lon - this.viewY) * this.scaleX);
    if (this.sinRotation != 0.0F)
    {
      this.tempRotation = (this.cosRotation * this.screenDy - this.sinRotation * this.screenDx);
      this.screenDx = (this.sinRotation * this.screenDy + this.cosRotation * this.screenDx);
      this.screenDy = this.tempRotation;
    }
    // The int casts truncate toward zero, so offsets on either side of the centre round toward it.
    this.screenX = (this.imageWidth / 2 + (int)this.screenDy);
    this.screenY = (this.imageHeight / 2 - (int)this.screenDx);
  }
  
  /**
   * Draws waypoints and track sections over the map with the current view; flags come from
   * mapFlags in render mode 3 and from planFlags otherwise.
   */
  private void drawMarkers(Graphics g)
  {
    int loop = 0;
    int labelIndex = 0;
    
    boolean[] list = this.mapModel.renderMode == 3 ? AppState.mapFlags : AppState.planFlags;
    if ((TrackData.shownWaypoints.size() > 0) && (list[1]))
    {
      // Walks from the last waypoint to the first, so earlier ones are drawn on top.
      for (loop = TrackData.shownWaypoints.size(); loop > 0; loop--)
      {
        Waypoint pt = (Waypoint)TrackData.shownWaypoints.elementAt(loop - 1);
        // A waypoint is shown when its kind is out of the visibleTypes range or enabled there, it
        // is not the active waypoint, and it lies strictly inside the cull window.
        if (((pt.kind < 0) || (pt.kind >= AppState.visibleTypes.length) || (AppState.visibleTypes[pt.kind])) && (pt != TrackData.activeWaypoint) && (pt.position.latitude > this.minX) && (pt.position.latitude < this.maxX) && (pt.position.longitude > this.minY) && (pt.position.longitude < this.maxY))
        {
          projectPoint(pt.position.latitude, pt.position.longitude);
          this.prevX = this.screenX;this.prevY = this.screenY;
          // Without a usable icon (kind outside 0 to 127, no cell size, or list[15]), a rounded
          // square is drawn instead: 8 pixels with list[8] and 4 otherwise, and only for waypoints
          // whose flags are nonzero.
          if ((pt.kind < 0) || (pt.kind >= 128) || (this.mapModel.cellSize <= 0) || (list[15]))
          {
            if (pt.flags != 0) {
              if (list[8])
              {
                g.setColor(AppState.colorOf(8));
                g.fillRoundRect(this.prevX - 4, this.prevY - 4, 8, 8, 3, 3);
                g.setColor(AppState.colorOf(1));
                g.drawRoundRect(this.prevX - 4, this.prevY - 4, 8, 8, 3, 3);
              }
              else
              {
                g.setColor(AppState.colorOf(8));
                g.fillRoundRect(this.prevX - 2, this.prevY - 2, 4, 4, 1, 1);
                g.setColor(AppState.colorOf(1));
                g.drawRoundRect(this.prevX - 2, this.prevY - 2, 4, 4, 1, 1);
              }
            }
          }
          else {
            try
            {
              // Icons come from the same 8-per-row grid, from the large sheet with list[8]; a
              // failure is printed and skips only that icon.
              if (list[8]) {
                Painter.drawImageRegion(g, this.mapModel.largeIconSheet, 
                
                  pt.kind % 8 * this.mapModel.largeIconSize, 
                  pt.kind / 8 * this.mapModel.largeIconSize, 
                  this.mapModel.largeIconSize * 15 / 16, 
                  this.mapModel.largeIconSize * 15 / 16, 
                  this.prevX, 
                  this.prevY, 
                  3);
              } else {
                Painter.drawImageRegion(g, this.mapModel.iconSheet, 
                
                  pt.kind % 8 * this.mapModel.cellSize, 
                  pt.kind / 8 * this.mapModel.cellSize, 
                  this.mapModel.cellSize * 15 / 16, 
                  this.mapModel.cellSize * 15 / 16, 
                  this.prevX, 
                  this.prevY, 
                  3);
              }
            } catch (Exception e1) {
              System.out.println(e1.toString());
            }
          }
        }
      }
    }
    // visible is reused below for the section colour.
    this.visible = false;
    if ((TrackData.trackPointCount > 1) && (list[2]))
    {
      labelIndex = 1;
      // Sections are read from index 1; index 0 is not drawn.
      while (labelIndex < TrackData.trackSections.size())
      {
        BoundingBox bounds = (BoundingBox)TrackData.trackSections.elementAt(labelIndex);
        // Only sections whose bounds overlap the cull window are drawn.
        if ((bounds.lowerCorner.latitude < this.maxX) && (bounds.upperCorner.latitude > this.minX) && (bounds.lowerCorner.longitude < this.maxY) && (bounds.upperCorner.longitude > this.minY))
        {
          loop = bounds.startIndex;
          int maxLoop = bounds.endIndex;
          
          // Odd sections use colour 2 and even ones colour 3.
          this.visible = (labelIndex % 2 != 0);
          // A section needs endIndex above startIndex, which also keeps the division below from
          // being by zero.
          if (loop < maxLoop)
          {
            GeoLocation pt = (GeoLocation)TrackData.trackPoints.elementAt(loop);
            projectPoint(pt.latitude, pt.longitude);
            this.endX = this.screenX;this.endY = this.screenY;
            // The start point gets a small square unless simpleMarkers is set.
            if (!this.mapModel.simpleMarkers)
            {
              g.setColor(AppState.colorOf(0));
              g.fillRect(this.endX - 2, this.endY - 2, 4, 4);
              g.setColor(AppState.colorOf(this.visible ? 2 : 3));
              g.drawRect(this.endX - 2, this.endY - 2, 4, 4);
            }
            else
            {
              g.setColor(AppState.colorOf(this.visible ? 2 : 3));
            }
            // 111319 m per degree: skip points closer than a few pixels apart
            double offsetInterval = this.scaleX * (((BoundingBox)TrackData.trackSections.elementAt(labelIndex)).distance / (maxLoop - loop)) / 111319.0D;
            // Stride so points are about 3 pixels apart: 1000 m over 100 points is 10 m each.
            // scaleX 5566 gives 0.5 pixels per point, so every 6th point is used, while 55660
            // gives 5 pixels and every point.
            int offsetSkip = (int)Math.max(1.0D, 3.0D / offsetInterval);
            for (loop += offsetSkip; loop < maxLoop; loop += offsetSkip)
            {
              pt = (GeoLocation)TrackData.trackPoints.elementAt(loop);
              projectPoint(pt.latitude, pt.longitude);
              this.maxScreenX = Math.abs(this.endX - this.screenX);
              this.maxScreenY = Math.abs(this.endY - this.screenY);
              // A point is joined only once it is more than markerOffset pixels from the last
              // drawn point along some axis; nearer points leave the anchor where it is.
              if ((this.maxScreenX > this.mapModel.markerOffset) || (this.maxScreenY > this.mapModel.markerOffset))
              {
                // With list[14] the segment is a band of two triangles spanning markerOffset
                // either side, offset vertically for mostly horizontal segments and horizontally
                // for steep ones.
                if (list[14])
                {
                  if (this.maxScreenX > this.maxScreenY)
                  {
                    g.fillTriangle(this.endX, this.endY + this.mapModel.markerOffset, this.screenX, this.screenY + this.mapModel.markerOffset, this.screenX, this.screenY - this.mapModel.markerOffset);
                    g.fillTriangle(this.endX, this.endY + this.mapModel.markerOffset, this.endX, this.endY - this.mapModel.markerOffset, this.screenX, this.screenY - this.mapModel.markerOffset);
                  } else {
                    g.fillTriangle(this.endX + this.mapModel.markerOffset, this.endY, this.screenX + this.mapModel.markerOffset, this.screenY, this.screenX - this.mapModel.markerOffset, this.screenY);
                    g.fillTriangle(this.endX + this.mapModel.markerOffset, this.endY, this.endX - this.mapModel.markerOffset, this.endY, this.screenX - this.mapModel.markerOffset, this.screenY);
                  }
                } else g.drawLine(this.endX, this.endY, this.screenX, this.screenY);
                this.endX = this.screenX;this.endY = this.screenY;
              }
            }
            // The section always ends at index endIndex, even when the stride skipped it.
            pt = (GeoLocation)TrackData.trackPoints.elementAt(maxLoop);
            // The closing segment skips the markerOffset test.
            projectPoint(pt.latitude, pt.longitude);
            if (list[14])
            {
              if (Math.abs(this.endX - this.screenX) > Math.abs(this.endY - this.screenY))
              {
                g.fillTriangle(this.endX, this.endY + this.mapModel.markerOffset, this.screenX, this.screenY + this.mapModel.markerOffset, this.screenX, this.screenY - this.mapModel.markerOffset);
                g.fillTriangle(this.endX, this.endY + this.mapModel.markerOffset, this.endX, this.endY - this.mapModel.markerOffset, this.screenX, this.screenY - this.mapModel.markerOffset);
              }
              else
              {
                g.fillTriangle(this.endX + this.mapModel.markerOffset, this.endY, this.screenX + this.mapModel.markerOffset, this.screenY, this.screenX - this.mapModel.markerOffset, this.screenY);
                g.fillTriangle(this.endX + this.mapModel.markerOffset, this.endY, this.endX - this.mapModel.markerOffset, this.endY, this.screenX - this.mapModel.markerOffset, this.screenY);
              }
            }
            else {
              g.drawLine(this.endX, this.endY, this.screenX, this.screenY);
            }
            this.endX = this.screenX;this.endY = this.screenY;
            g.setColor(AppState.colorOf(this.visible ? 2 : 3));
          }
        }
        labelIndex++;
      }
    }
  }
  
  /**
   * Draws each sketch as a band about 2 pixels wide; with a null g it draws onto cachedImage using
   * the view of the last render, and returns if there is none.
   */
  protected final void drawTrail(Graphics g)
  {
    if (g == null)
    {
      if (this.cachedImage == null) {
        return;
      }
      g = this.cachedImage.getGraphics();
    }
    for (int s = 0; s < TrackData.sketches.size(); s++)
    {
      float[] seg = (float[])TrackData.sketches.elementAt(s);
      // seg[4] rounded to the nearest int indexes segmentColors; the first point is at seg[5] and
      // seg[6].
      g.setColor(AppState.segmentColors[((int)(seg[4] + 0.5D))]);
      projectPoint(seg[5], seg[6]);
      this.prevX = this.screenX;this.prevY = this.screenY;
      // Later points start at index 8 with a stride of 3, reading the first two of each triple: a
      // 14-float sketch has points (8, 9) and (11, 12).
      for (int i = 8; i < seg.length; i += 3)
      {
        projectPoint(seg[i], seg[(i + 1)]);
        // Vertical offset for mostly horizontal segments and horizontal offset for steep ones keep
        // the band about 2 pixels thick.
        if (Math.abs(this.prevX - this.screenX) > Math.abs(this.prevY - this.screenY))
        {
          g.fillTriangle(this.prevX, this.prevY + 1, this.screenX, this.screenY + 1, this.screenX, this.screenY - 1);
          g.fillTriangle(this.prevX, this.prevY + 1, this.prevX, this.prevY - 1, this.screenX, this.screenY - 1);
        }
        else
        {
          g.fillTriangle(this.prevX + 1, this.prevY, this.screenX + 1, this.screenY, this.screenX - 1, this.screenY);
          g.fillTriangle(this.prevX + 1, this.prevY, this.prevX - 1, this.prevY, this.screenX - 1, this.screenY);
        }
        this.prevX = this.screenX;this.prevY = this.screenY;
      }
    }
  }
  
  // draws a dashed thick line: a dash of dashLength pixels every interval pixels
  private int drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int interval, int dashLength, int startSign)
  {
    // Walks along the longer axis from the endpoint with the smaller coordinate, so the pattern
    // starts at the same end whatever the direction. Each call overwrites startSign and begins at
    // offset 0, and interval must be positive for the loop to end.
    int delta = 0;
    int saved = 0;
    int offsetX;
    // The minor-axis position at each dash end is interpolated with integer division; each dash is
    // a quad lineWidth pixels either side of the line, filled as two triangles.
    if (Math.abs(x1 - x2) > Math.abs(y1 - y2))
    {
      if (x2 > x1)
      {
        startSign = 0;
        for (delta = x2 - x1; startSign < delta; startSign += interval)
        {
          // From (0, 0) to (25, 10) with interval 9 and dash 5, the dashes cover x 0-5, 9-14 and
          // 18-23; at x 9 the y offset is 9 * 10 / 25 = 3.
          saved = Math.min(delta, startSign + dashLength);
          offsetX = startSign * (y2 - y1) / delta;
          int endOffY = saved * (y2 - y1) / delta;
          g.fillTriangle(x1 + startSign, y1 + offsetX + this.lineWidth, x1 + saved, y1 + endOffY + this.lineWidth, x1 + saved, y1 + endOffY - this.lineWidth);
          g.fillTriangle(x1 + startSign, y1 + offsetX - this.lineWidth, x1 + startSign, y1 + offsetX + this.lineWidth, x1 + saved, y1 + endOffY - this.lineWidth);
        }
        // Returns how far the next dash start passed the end, 27 - 25 = 2 in that case; equal
        // endpoints draw nothing and return 0.
        return startSign - delta;
      }
      // Leftward line: the same walk from (x2, y2).
      startSign = 0;
      for (delta = x1 - x2; startSign < delta; startSign += interval)
      {
        saved = Math.min(delta, startSign + dashLength);
        offsetX = startSign * (y1 - y2) / delta;
        int endOffY = saved * (y1 - y2) / delta;
        g.fillTriangle(x2 + startSign, y2 + offsetX + this.lineWidth, x2 + saved, y2 + endOffY + this.lineWidth, x2 + saved, y2 + endOffY - this.lineWidth);
        g.fillTriangle(x2 + startSign, y2 + offsetX - this.lineWidth, x2 + startSign, y2 + offsetX + this.lineWidth, x2 + saved, y2 + endOffY - this.lineWidth);
      }
      return startSign - delta;
    }
    // Mostly vertical: the roles of x and y swap.
    if (y2 > y1)
    {
      startSign = 0;
      for (delta = y2 - y1; startSign < delta; startSign += interval)
      {
        saved = Math.min(delta, startSign + dashLength);
        offsetX = startSign * (x2 - x1) / delta;
        int endOffY = saved * (x2 - x1) / delta;
        g.fillTriangle(x1 + offsetX + this.lineWidth, y1 + startSign, x1 + endOffY + this.lineWidth, y1 + saved, x1 + endOffY - this.lineWidth, y1 + saved);
        g.fillTriangle(x1 + offsetX - this.lineWidth, y1 + startSign, x1 + offsetX + this.lineWidth, y1 + startSign, x1 + endOffY - this.lineWidth, y1 + saved);
      }
      return startSign - delta;
    }
    // Upward line: the same walk from (x2, y2).
    startSign = 0;
    for (delta = y1 - y2; startSign < delta; startSign += interval)
    {
      saved = Math.min(delta, startSign + dashLength);
      offsetX = startSign * (x1 - x2) / delta;
      int endOffY = saved * (x1 - x2) / delta;
      g.fillTriangle(x2 + offsetX + this.lineWidth, y2 + startSign, x2 + endOffY + this.lineWidth, y2 + saved, x2 + endOffY - this.lineWidth, y2 + saved);
      g.fillTriangle(x2 + offsetX - this.lineWidth, y2 + startSign, x2 + offsetX + this.lineWidth, y2 + startSign, x2 + endOffY - this.lineWidth, y2 + saved);
    }
    return startSign - delta;
  }
}
