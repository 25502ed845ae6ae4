package ralvaria;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class to represent a single raw map tile, with a geographical position, zoom level and
 * image data.
 * A static class variable caches map tiles for immediate reuse.
 *
 */
public final class MapTile implements TileListener {

	// Current zoom setting
	private static byte zoomLevel = 15;
	// Size of the world in tiles at this zoom level
	private static int worldSize = 32768;

	// Tile offset in the world
	private static int tileOffsetX;
	/**
	 * Row index of the centre tile; setCenter fills it from the latitude axis, so it is the tile
	 * row.
	 */
	private static int tileOffsetY;

	// Pixel offset inside tile
	private static int pixelOffsetX;
	/**
	 * Vertical pixel offset, 0..255, of the centre point inside its tile, taken from the latitude
	 * fraction.
	 */
	private static int pixelOffsetY;

	// Center latitude of the display
	private static double latitude;

	// Rotating subdomain index.
	private static byte subdomainIndex = 0;
	// Timeout to allow new tiles to be downloaded
	private static int expiryThreshold = 0;

	// Remember the last canvas used for drawing.
	private static Alerts mapCanvas = null;

	// The actual cache of map tiles.
	// Maps the cache key to the MapTile instance displaying this tile image.
	private static Hashtable tileCache = null;

	// Position and zoom level of this tile
	private int tileX, tileY;
	// Filesize of the loaded image
	private int byteSize = 0;
	// Tick of the last frame this tile was drawn in
	private int lastFrame = 0;

	/**
	 * Tick after which a tile in state 9 may be dropped from the cache; set 60 ticks ahead on code
	 * 9 and shown as a countdown.
	 */
	private int expireTime = 0;

	/**
	 * Zoom at creation time, so a tile built before a zoom change still carries its own level in
	 * its URL.
	 */
	private byte tileZoom;
	// Downloaded image data
	private Image image = null;
	// The cache key of this object
	private String key = null;

	// Maximum cache ages in minutes.
	private static short[] ageLimits = new short[] {
		-1, 0, 1, 60, 24 * 60, 24 * 7 * 60, Short.MAX_VALUE
	};

	// Worker thread
	private TileDownloader loader = null;

	// Initialize a tile with zoom level and position.
	private MapTile(int x, int y, byte zoom) {
		// Remember tile zoom level, x and y.
		tileX = x;
		tileY = y;

		tileZoom = zoom;
		// The key is built from zoom, tileX and tileY in that order, matching getTile's lookup so
		// both produce the same string.
		key = buildKey(tileZoom, tileX, tileY);
	}


	// Request loading of this tile.
	private void requestLoad() {
		// Fire up the loader
		if (loader != null) {
			loader.start();
		}
	}

	/**
	 * Download callback. Codes 17 and 18 carry image bytes, 9 marks a wait with a 60-tick
	 * countdown, 4 and 7 drop the loader. Always returns true.
	 */
	public final boolean onData(int code, byte[] data, int bytes) {
		// Success - create image and load from memory.
		if (code == 17) {
			try {
				// Only the first bytes entries of data hold the image, so the length is passed
				// explicitly.
				image = Image.createImage(data, 0, bytes);
				mapCanvas.repaint();
				byteSize = bytes;
				loader = null;
			} catch (Exception e) {
				// On a decode failure the loader is kept and told to fail, so the tile reports the
				// loader's status instead of 7.
				loader.setUrl(null);
			}
		} else if (code == 18) {
			try {
				// Create image and load from memory.
				image = Image.createImage(data, 0, bytes);
				byteSize = bytes;
				mapCanvas.repaint();
			}catch (Exception e) {
			} finally {
				// Dropped in finally, so even an undecodable image leaves no loader and the tile
				// falls to state 7.
				loader = null;
			}
		} else if (code == 9) {
			// Image and loader are left as they are; only the expiry countdown starts.
			expireTime = Alerts.tickCount + 60;
		} else if (code == 4 || code == 7) {
			loader = null;
		}
		return true;
	}


	// Retrieve the state of this tile.
	private byte getState() {
		// If we have an image, it's finished.
		if (image != null) {
			// Any image wins over loader status, so a finished tile always reports 16.
			return 16;
		} else if (loader != null) {
			return loader.state;
		} else {
			// Neither image nor loader: loading has finished without an image, or never started
			// (for example an out-of-range tile).
			return 7;
		}
	}

	// Purge all tiles from the cache that are not in state 2.
	protected static void purgeTiles() {

		// There must be a map cache to work with.
		if (tileCache != null) {

			// Iterate over the map cache looking for tiles to remove.
			MapTile tile;
			Enumeration enumeration = tileCache.elements();
			while (enumeration.hasMoreElements()) {
				// Get the next tile and check its state.
				tile = (MapTile) enumeration.nextElement();
				// Removing through the Hashtable while its element enumeration is open; the
				// enumeration may skip or still return entries.
				if (tile.getState() != 2) {
					tileCache.remove(tile.key);
				}
			}
		}
	}


	// Build a cache key for the specified tile coordinates.
	private static String buildKey(int zoom, int y, int x) {
		// Create a key containing all tile coordinates and the selected profile and ZXY.
		String newKey = "s" + AppState.onlineMapStyle +
				"z" + zoom + "r" + y + "c" + x + "x";
		// Extend the key with the selected profile name.
		if (AppState.onlineMapStyle > 0 && AppState.onlineMapStyle <= AppState.onlineMapNames.length) {
			// Math.abs keeps the key free of a minus sign; Integer.MIN_VALUE would still stay
			// negative.
			newKey += Math.abs(AppState.onlineMapNames[AppState.onlineMapStyle - 1].hashCode());
		}
		return newKey;
	}

	// Retrieve (or create) a tile from the map cache and return it.
	private static MapTile getTile(int x, int y) {
		// If there isn't a cache, create one.
		if (tileCache == null) {
			tileCache = new Hashtable(20);
		}

		// Check the map cache for this key.
		MapTile tile;
		// Reads the current static zoomLevel, so tiles of an old zoom are never found and age out
		// in drawTiles.
		String testKey = buildKey(zoomLevel, x, y);
		// If null, create the new tile.
		if ((tile = (MapTile) tileCache.get(testKey)) == null) {

			// Create the new tile and its cache key.
			long minAge = 0;
			tile = new MapTile(x, y, zoomLevel);
			// Persistent cache key gets a prefix; null below disables caching for the offline
			// profile.
			String cacheKey = "tmjo:" + tile.key;
			// If an offline profile, no caching.
			if (AppState.onlineMapStyle == -1) {
				cacheKey = null;
			}

			// Is web mode on? We can then consider a minimum age for cached tiles.
			if (TMJ.engine.isEnabled() && AppState.ageIndex > 0) {
				if (AppState.ageIndex < ageLimits.length) {
					// Cached tiles older than the limit are refetched, e.g. ageIndex 3 is 60
					// minutes: minAge = now - 3,600,000 ms. ageIndex 1 gives 0 minutes, so minAge
					// is now.
					minAge = Alerts.currentTime - 60000 * ageLimits[AppState.ageIndex];
				}
			}

			// Check the tile position.
			if (tile.loader == null && tile.tileX >= 0 && tile.tileY >= 0) {
				// Tiles outside 0..worldSize-1 get no loader and report state 7 forever.
				if (tile.tileX < worldSize && tile.tileY < worldSize) {
					String url, prefix, nodeUrl;
					if (AppState.onlineMapStyle == -1) {
						// Offline path is zoom/tileY/tileX, i.e. zoom/column/row given how
						// setCenter fills the offsets.
						url = AppState.tileRootPath + tile.tileZoom + "/" + tile.tileY + "/" + tile.tileX;
					} else {
						// Depending on the selected profile, assemble the download URL.
						if (AppState.tileUrlTemplate == null) {
							url = null;
						} else {
							// Build a download URL around the specified template.
							// Rotate the subdomain in the tile URL.
							String str = "abc";
							// Advances before use, so the first URL uses "b", then "c", then "a".
							subdomainIndex = (byte)((subdomainIndex + 1) % str.length());
							prefix = str.substring(subdomainIndex, subdomainIndex + 1);
							nodeUrl = Tokenizer.replace("{abc}", prefix, AppState.tileUrlTemplate);
							nodeUrl = Tokenizer.replace("{z}", String.valueOf(tile.tileZoom), nodeUrl);
							// {c} takes tileY and {r} takes tileX, matching column and row as
							// swapped by setCenter.
							nodeUrl = Tokenizer.replace("{c}", String.valueOf(tile.tileY), nodeUrl);
							url = Tokenizer.replace("{r}", String.valueOf(tile.tileX), nodeUrl);

						}
					}

					// Create the downloader for this tile.
					tile.loader = new TileDownloader(tile, cacheKey, url, expiryThreshold > Alerts.tickCount, minAge);
				}
			}

			// Add the tile into the map cache.
			tileCache.put(testKey, tile);
		}
		return tile;

	}


	// Change geographical position.
	protected static void setCenter (double lat, double lon) {

		// Compute new tile offset.
		double x = MapTile.worldSize * GeoMath.latToMercatorFraction(lat);
		double y = MapTile.worldSize * GeoMath.lonToFraction(lon);
		latitude = lat;
		// tileOffsetX comes from latitude and tileOffsetY from longitude, the reverse of their
		// names; drawTiles steps rows with i on X and columns with j on Y to match.
		tileOffsetX = (int) Math.floor(x);
		tileOffsetY = (int) Math.floor(y);

		// Compute pixel offset within the tile.
		pixelOffsetX = (int) (256d * (y - Math.floor(y)));
		pixelOffsetY = (int) (256d * (x - Math.floor(x)));
	}

	// Change maximum zoom level.
	protected static void setZoom(int zoom) {
		// Store new values.
		zoomLevel = (byte) zoom;
		// worldSize follows the zoom; at zoom 15 it is 32768, the starting value.
		worldSize = GeoLocation.power(2, zoomLevel);
		// Reload maps if needed.
		notifyZoomChanged();
	}

	// Return current zoom value.
	protected static int getZoom() {
		return zoomLevel;
	}

	// Change the zoom level, with optional offset.
	protected static void changeZoom(int offset) {
		if (offset == 0) {
			// Offset 0 only re-clamps the current zoom into minZoom..maxZoom and reloads.
			setZoom(Math.min(AppState.maxZoom, Math.max(AppState.minZoom, zoomLevel)));
		} else if (AppState.oddZoomStep && zoomLevel % 2 == 1) {
			// With odd steps on an odd level, one step moves two levels, e.g. 15 with offset 1
			// becomes 13.
			setZoom(Math.min(AppState.maxZoom, Math.max(AppState.minZoom, zoomLevel - 2 * offset)));
		} else {
			setZoom(Math.min(AppState.maxZoom, Math.max(AppState.minZoom, zoomLevel - offset)));
		}
	}

	// Reload maps
	protected static void notifyZoomChanged() {

		// While the tiles come from the web or a tile folder, not a map file, reload the map files.
		if (AppState.onlineMapStyle != 0) {
			VectorMap.loadMaps(null, false);
		}
	}

	// Return the number of map pixels per degree.
	protected static double getPixelScale() {
		double K = 256 * worldSize;
		// Scaled by 1/cos(latitude); near the poles the cosine nears 0 and the result grows
		// without bound.
		return K / (360d * Math.cos(Math.toRadians(latitude)));
	}

	// Return pixels per degree of longitude.
	protected static double getDegreeScale() {
		double K = 256 * worldSize;
		return K / 360d;
	}


	// Purge all existing downloads.
	protected static void updateExpiry() {
		// Update expiry timeout.
		expiryThreshold = Alerts.tickCount + 15;
		// Purge all existing downloads.
		purgeTiles();
	}

	// Start loading for all cached tiles.
	protected static void startLoading(Thread thread) {
		// If no tile cache, return.
		if (tileCache == null) {
			return;
		}
		// Iterate over the map cache to load all tiles.
		MapTile tile;
		Enumeration enumeration = tileCache.elements();
		while (enumeration.hasMoreElements()) {
			try {
				// Load the next tile.
				tile = (MapTile) enumeration.nextElement();
				if (tile.loader != null) {
					// Starts loaders that are waiting for a free slot; an exception
					// from one tile is swallowed so the rest still load.
					tile.loader.start();
				}
			} catch (Exception e) {
			}
		}
	}

	// Purge all tiles in state 7 or 9.
	protected static void purgeFailed() {
		// If no tile cache, return.
		if (tileCache == null) {
			return;
		}

		// Iterate over the map cache looking for tiles in state 7 or 9 and remove them.
		MapTile tile;
		Enumeration enumeration = tileCache.elements();
		while (enumeration.hasMoreElements()) {
			// Get the next tile and check its state.
			tile = (MapTile) enumeration.nextElement();
			// getState is called twice; a loader can change status between the calls.
			if (tile.getState() == 7 ||
					tile.getState() == 9) {
				tileCache.remove(tile.key);
			}
		}
	}


	// Return an information string about all cached tiles in memory.
	protected static String getDebugInfo() {
		// If no tile cache, return.
		if (tileCache == null || tileCache.size() <= 0) {
			return "Maps not loaded.";
		}

		// Collect some statistics.
		StringBuffer bufStr = new StringBuffer();

		MapTile tile;
		long totalSize = 0;
		Enumeration enumeration = tileCache.elements();
		while (enumeration.hasMoreElements()) {
			// Get the next tile.
			tile = (MapTile) enumeration.nextElement();
			// Add to buffer.
			bufStr.append("\n " + tile.tileX + "/" + tile.tileY + ": ");
			// Get size/status.
			if (tile.byteSize > 0) {
				bufStr.append(TrackFormat.formatBytes(tile.byteSize));
			} else {
				bufStr.append(TileDownloader.describeState(tile.getState()));
			}
			totalSize += tile.byteSize;
		}

		bufStr.insert(0, "Tiles: " + tileCache.size() + "\n" +
				"Format: " + 256 + "pixels\n" +
				"Zoom: " + zoomLevel + "\n" +
				"Total Filesize: " + TrackFormat.formatBytes(totalSize) + "\n\n" +
				">Row/Col");
		return bufStr.toString();
	}


	// Plot cached map tiles.
	protected static void drawTiles(Alerts canvas, Graphics g, int screenX, int screenY,
			int width, int height) {

		// Calculate number of tiles to the left/right and top/bottom of the screen position.
		int left = Math.max(0, (screenX - pixelOffsetX + 256) / 256);
		int right = Math.max(0, (width - screenX + pixelOffsetX) / 256);
		int top = Math.max(0, (screenY - pixelOffsetY + 256) / 256);
		int bottom = Math.max(0, (height - screenY + pixelOffsetY) / 256);

		// Remember last canvas.
		mapCanvas = canvas;

		// Draw maps
		MapTile tile;
		byte state;

		// Animation step derived from the current time.
		int wobble = (int) ((Alerts.currentTime % (24L * 60L)) / (24L * 60L / 90L));

		int cornerX, cornerY;
		int delta, i, j;
		int nowTicks = Alerts.tickCount;

		try {
			// If the focus tile is already there, request its load again.
			tile = getTile(tileOffsetX, tileOffsetY);
			// Only a centre tile that already has an image gets requestLoad here; tiles without
			// one are requested in the loop.
			if (tile.image != null) {
				tile.requestLoad();
			}

			// Establish sine and cosine delta values (<16).
			byte deltaSinX = (byte) (8f * Alerts.sinTable[wobble * 5]);
			byte deltaCosX = (byte) (8f * Alerts.cosTable[wobble * 5]);

			// Loop through the number of relevant map tiles.
			for (i = -top; i <= bottom; i++) {
				for (j = -left; j <= right; j++) {
					// Get the next tile and refresh its caching status.
					tile = getTile(tileOffsetX + i, tileOffsetY + j);
					// Stamped so the cleanup below keeps tiles drawn in this or the previous tick.
					tile.lastFrame = nowTicks;
					state = tile.getState();

					// Screen position of the tile corner.
					cornerX = screenX - pixelOffsetX + (j << 8);
					cornerY = screenY - pixelOffsetY + (i << 8);

					// Draw image if it exists, otherwise a placeholder.
					if (tile.image != null) {
						// Paint the tile onto the surface.
						g.drawImage(tile.image, cornerX, cornerY, Graphics.LEFT | Graphics.TOP);
					} else {
						tile.requestLoad();
						// Paint a placeholder depending on the tile state.
						if (state == 2) {
							// Outer background.
							g.setColor(AppState.colorOf(0));
							g.fillRect(cornerX, cornerY, 256, 256);

							// Draw the boxes.
							g.setColor(AppState.colorOf(13));
							for (delta = 0; delta < 256; delta += 32) {
								g.drawLine(cornerX + delta, cornerY, cornerX + delta, cornerY + 256);
								g.drawLine(cornerX, cornerY + delta, cornerX + 256, cornerY + delta);
							}

							// Draw borders.
							g.setColor(AppState.colorOf(13));
							g.drawRect(cornerX, cornerY, 255, 255);

							// Draw the circles.
							g.fillArc(cornerX + 64 - 12, cornerY + 64 - 12, 24, 24, 0, 360);
							g.fillArc(cornerX + 64 - 12, cornerY + 192 - 12, 24, 24, 0, 360);
							g.fillArc(cornerX + 192 - 12, cornerY + 64 - 12, 24, 24, 0, 360);
							g.fillArc(cornerX + 192 - 12, cornerY + 192 - 12, 24, 24, 0, 360);

							// Crosses 1.
							g.setColor(AppState.colorOf(0));
							g.drawLine(cornerX + 64 - deltaSinX, cornerY + 64 - deltaCosX,
									cornerX + 64 + deltaSinX, cornerY + 64 + deltaCosX);
							g.drawLine(cornerX + 192 - deltaSinX, cornerY + 64 - deltaCosX,
									cornerX + 192 + deltaSinX, cornerY + 64 + deltaCosX);
							g.drawLine(cornerX + 64 - deltaSinX, cornerY + 192 - deltaCosX,
									cornerX + 64 + deltaSinX, cornerY + 192 + deltaCosX);
							g.drawLine(cornerX + 192 - deltaSinX, cornerY + 192 - deltaCosX,
									cornerX + 192 + deltaSinX, cornerY + 192 + deltaCosX);

							// Crosses 2.
							g.drawLine(cornerX + 64 - deltaCosX, cornerY + 64 + deltaSinX,
									cornerX + 64 + deltaCosX, cornerY + 64 - deltaSinX);
							g.drawLine(cornerX + 192 - deltaCosX, cornerY + 64 + deltaSinX,
									cornerX + 192 + deltaCosX, cornerY + 64 - deltaSinX);
							g.drawLine(cornerX + 64 - deltaCosX, cornerY + 192 + deltaSinX,
									cornerX + 64 + deltaCosX, cornerY + 192 - deltaSinX);
							g.drawLine(cornerX + 192 - deltaCosX, cornerY + 192 + deltaSinX,
									cornerX + 192 + deltaCosX, cornerY + 192 - deltaSinX);

						} else if (state == 8 || state == 6) {

							// Outer background.
							g.setColor(AppState.colorOf(13));
							g.fillRect(cornerX, cornerY, 256, 256);

							// Draw the boxes.
							g.setColor(AppState.colorOf(0));
							for (delta = 0; delta < 256; delta += 32) {
								g.drawLine(cornerX + delta, cornerY, cornerX + delta, cornerY + 256);
								g.drawLine(cornerX, cornerY + delta, cornerX + 256, cornerY + delta);
							}

							// Draw borders.
							g.setColor(AppState.colorOf(14));
							g.drawRect(cornerX, cornerY, 255, 255);

							// Draw the circles.
							g.setColor(AppState.colorOf(0));
							g.fillArc(cornerX + 64 - 12, cornerY + 64 - 12, 24, 24, 0, 360);
							g.fillArc(cornerX + 64 - 12, cornerY + 192 - 12, 24, 24, 0, 360);
							g.fillArc(cornerX + 192 - 12, cornerY + 64 - 12, 24, 24, 0, 360);
							g.fillArc(cornerX + 192 - 12, cornerY + 192 - 12, 24, 24, 0, 360);

							// Crosses 1.
							g.setColor(AppState.colorOf(13));
							g.drawLine(cornerX + 64 - deltaSinX, cornerY + 64 - deltaCosX,
									cornerX + 64 + deltaSinX, cornerY + 64 + deltaCosX);
							g.drawLine(cornerX + 192 - deltaSinX, cornerY + 64 - deltaCosX,
									cornerX + 192 + deltaSinX, cornerY + 64 + deltaCosX);
							g.drawLine(cornerX + 64 - deltaSinX, cornerY + 192 - deltaCosX,
									cornerX + 64 + deltaSinX, cornerY + 192 + deltaCosX);
							g.drawLine(cornerX + 192 - deltaSinX, cornerY + 192 - deltaCosX,
									cornerX + 192 + deltaSinX, cornerY + 192 + deltaCosX);

							// Crosses 2.
							g.drawLine(cornerX + 64 - deltaCosX, cornerY + 64 + deltaSinX,
									cornerX + 64 + deltaCosX, cornerY + 64 - deltaSinX);
							g.drawLine(cornerX + 192 - deltaCosX, cornerY + 64 + deltaSinX,
									cornerX + 192 + deltaCosX, cornerY + 64 - deltaSinX);
							g.drawLine(cornerX + 64 - deltaCosX, cornerY + 192 + deltaSinX,
									cornerX + 64 + deltaCosX, cornerY + 192 - deltaSinX);
							g.drawLine(cornerX + 192 - deltaCosX, cornerY + 192 + deltaSinX,
									cornerX + 192 + deltaCosX, cornerY + 192 - deltaSinX);
						} else if (state == 9 && TMJ.engine.isEnabled()) {
							g.setColor(AppState.colorOf(13));
							g.fillRect(cornerX, cornerY, 256, 256);

							g.setColor(AppState.colorOf(0));
							for (delta = 0; delta < 256; delta += 32) {
								g.drawLine(cornerX + delta, cornerY, cornerX + delta, cornerY + 256);
								g.drawLine(cornerX, cornerY + delta, cornerX + 256, cornerY + delta);
							}

							g.drawRect(cornerX, cornerY, 255, 255);

							g.fillArc(cornerX + 128 - 12, cornerY + 128 - 12, 24, 24, 0, 360);

							// Show time.
							g.setColor(AppState.colorOf(13));
							g.setFont(mapCanvas.largeFont);
							// Countdown from expireTime, clamped so it never shows below zero.
							g.drawString(String.valueOf(Math.max(0, tile.expireTime - Alerts.tickCount)),
									cornerX + 128, cornerY + 128 -
									(mapCanvas.largeFont.getBaselinePosition() / 2), Graphics.TOP | Graphics.HCENTER);

						} else if (state == 4) {
							g.setColor(AppState.colorOf(13));
							g.fillRect(screenX - pixelOffsetX + (j << 8), screenY - pixelOffsetY + (i << 8),
									256, 256);
							g.setColor(AppState.colorOf(0));
						} else {
							// Background.
							g.setColor(AppState.colorOf(13));
							g.fillRect(screenX - pixelOffsetX + (j << 8), screenY - pixelOffsetY + (i << 8),
									256, 256);
							g.setColor(AppState.colorOf(0));

							// Draw the boxes.
							for (delta = 0; delta < 256; delta += 32) {
								g.drawLine(screenX - pixelOffsetX + (j << 8) + delta, screenY - pixelOffsetY + (i << 8),
										screenX - pixelOffsetX + (j << 8) + delta, screenY - pixelOffsetY + (i << 8) + 256);
								g.drawLine(screenX - pixelOffsetX + (j << 8), screenY - pixelOffsetY + (i << 8) + delta,
										screenX - pixelOffsetX + (j << 8) + 256, screenY - pixelOffsetY + (i << 8) + delta);
							}

							// Draw borders.
							g.setColor(AppState.colorOf(14));
							g.drawRect(screenX - pixelOffsetX + (j << 8), screenY - pixelOffsetY + (i << 8),
									255, 255);

							// Draw strings.
							if (AppState.onlineMapStyle == -1) {
								g.setColor(0x808080);
								g.setFont(mapCanvas.smallFont);
								g.drawString("Map Tile Not", cornerX + 128, cornerY + 128,
										Graphics.BOTTOM | Graphics.HCENTER);
								g.drawString("Available In", cornerX + 128, cornerY + 128 +
										Alerts.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawString("Tile Folder.", cornerX + 128, cornerY + 128 +
										Alerts.lineHeight * 2, Graphics.BOTTOM | Graphics.HCENTER);
							} else if (!TMJ.engine.isEnabled() ||
									!AppState.webEnabled ||
									!TMJ.engine.isServerOk()) {
								g.setColor(0x808080);
								g.setFont(mapCanvas.smallFont);
								g.drawString("Use 'Menu/Web", cornerX + 128, cornerY + 128,
										Graphics.BOTTOM | Graphics.HCENTER);
								g.drawString("/Enable Web' to",cornerX + 128, cornerY + 128 +
										Alerts.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawString("fetch map tiles.", cornerX + 128, cornerY + 128 +
										Alerts.lineHeight * 2,
										Graphics.BOTTOM | Graphics.HCENTER);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any drawing or loading error is logged and the frame stops; the cache cleanup still
			// runs.
			AppState.logError(e.toString(), "PM");
		}


		// Clean up cache.
		if (tileCache != null) {
			Enumeration enumeration = tileCache.elements();
			while (enumeration.hasMoreElements()) {
				// Remove tiles that are no longer shown or have expired.
				tile = (MapTile) enumeration.nextElement();
				state = tile.getState();
				// Tiles in states 8 and 6 are never removed here; others go when not drawn for
				// more than one tick, or in state 9 once past expireTime.
				if (state != 8 && state != 6 &&
						(nowTicks - tile.lastFrame > 1 || (state == 9 &&
						nowTicks > tile.expireTime))) {
					tileCache.remove(tile.key);
				}
			}
		}
	}
}
