package ralvaria;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a tile image that forms part of the
 * displayed map.
 */
public final class MapTile implements Runnable {
	
	/** Reference to the current map zoom level. */
	private static byte currentZoom = (byte)15;
	/** Maximum number of tiles to download at once. */
	private static byte downloadLimit = 4;
	/** Width of the world measured in tiles. */
	private static int worldSize = 32768;
	/** Tile image's pixel size. */
	private static short tileSize = 256;
	/** Result of the last tile fetch. */ 
	private static short lastFetchResult = 0;
	
	/** Temporary cache generation, reset when the cache is cleared. */
	private static short cacheGeneration = 0;
	
	/** Row of center point of map at current zoom level. */
	private static int originX;
	/** Column of center point of map at current zoom level. */
	private static int originY;
	/** Pixel offset of center point of map relative to left of center tile. */
	private static int offsetX;
	/** Pixel offset of center point of map relative to top of center tile. */
	private static int offsetY;
	
	/** Latitude of center point of map at current zoom level. */
	private static double centerLatitude;
	
	/** Tiles currently shown on the map. */
	private static MapTile tiles[][] = null;
	
	/** Index of current host - used to round robin which host is targeted for each tile. */
	private static byte hostIndex = 0;
	/** Number of web load operations currently in progress. */
	private static short activeWebLoads = 0;
	/** Number of cache load operations currently in progress. */
	private static short activeCacheReads = 0;
	
	/** Expected number of bytes for the next tile image download. */
	private static int expectedBytes = 8192;
	/** Expiry time for tiles downloaded this session. */
	private static int expiryTime = 0;
	/** Number of bytes held in the temporary tile cache. */
	private static int cacheBytes = 0;
	
	/** Reference to map canvas based on current journey. */
	private static JourneyCanvas mapCanvas = null;
	
	/** Temporary cache for map tiles downloaded this session. */
	private static Hashtable tileCache = null;
	private static byte[] readBuffer = null;
	
	
	/** Tile's row - latitude - measured in tiles. */
	private int row;
	/** Tile's column - longitude - measured in tiles. */
	private int col;
	
	/** Bytes of image data. */
	private int byteSize = 0;
	/** Timestamp indicating when tile was last used - used so least recently used tiles are removed from cache first. */
	private int lastUsed = 0;
	
	/** Tile size in pixels. */
	private short pixelSize;
	/** Type of map displayed by tile. */
	private short mapType = 1;
	
	/** Current zoom level - 0 (low) through 20 (high). */
	private byte zoom;
	/**
	 * Current state of tile - 0 = not started, 1 = checking cache, 
	 * 2 = cache checked and tile not in cache, 3 = fetching from web,
	 * 4 = fetched successfully, 5 = fetch failed, removed from tile array.
	 */
	private byte state = (byte)0;
	
	/** Reference to Image object. */
	private Image image = null;
	/** Reference to thread for cache/network load. */
	private Thread loaderThread = null;
	
	/** Tile's key for cache storage. */
	private String cacheKey = null;
	
	
	/**
	 * Creates a map tile instance.
	 * 
	 * @param row Row of tile to fetch.
	 * @param col Column of tile to fetch.
	 * @param zoom Zoom level of tile.
	 * @param provider Index of tile provider.
	 * @param pixelSize Size of tile in pixels.
	 */
	private MapTile(int row, int col, byte zoom, short provider, short pixelSize) {
		
		// Set tile properties
		this.row = row;
		this.col = col;
		this.pixelSize = pixelSize;
		this.zoom = zoom;
		this.mapType = provider;
		
		// Set tile unique cache key
		this.cacheKey = "s" + this.mapType + "t" + this.pixelSize + "z" + this.zoom + "r" + this.row + "c" + this.col;
		
		// Set initial state
		this.state = (byte)0;
		
		// Fail to load location not on map
		if (row < 0 || col < 0 || row >= worldSize || col >= worldSize) 
			this.state = (byte)5;
	}
	
	
	/**
	 * Starts cache load of tile.
	 */
	private void startCacheLoad() {
		
		// Skip cache check for small tiles
		if (tileSize < 256) {
			state = (byte)2;
			return;
		}
		state = (byte)1;	
		loaderThread = new Thread(this, "TILECCR" + zoom + "-" + row + "-" + col);
		loaderThread.start();
	}
	
	
	/**
	 * Starts web load of tile.
	 */
	private void startWebLoad() {
		
		// Fail to fetch tile if web connection not available
		if (!TMJ.connection.isActive() || !Settings.uploadEnabled || !TMJ.connection.isLastResponseOk()) {
			state = (byte)5;
			return;
		}
			
		// Start load thread
		state = (byte)3;
		loaderThread = new Thread(this, "TILECWR" + zoom + "-" + row + "-" + col);
		// The counter is raised before the thread starts so the next scheduling check already sees
		// this load. run lowers it again after the fetch.
		activeWebLoads++;
		loaderThread.start();
	}
	
	
	/**
	 * Loads tile from RMS or web.
	 */
	public final void run() {
	
		InputStream is;
		HttpConnection hcon = null;
		StreamBuffer sb;
		
		String key = "tmjo:" + cacheKey;
		
		try {
			
			// Check RMS for map tile image
			if (state == 1) {
				
				activeCacheReads++;
				
				IdSequence c = FileStore.load(key);
				if (c != null) 
					if (c.byteSize > 50 && expiryTime < JourneyCanvas.currentTime / 1000l) {
						
						try {
							
							// Set tile image
							image = FileStore.loadImage(c);
							
							// Set bytecount
							byteSize = c.byteSize;
							
							// Set state to fetched
							state = (byte)4;
							
							// If tile was loaded, repaint canvas to show it
							if (mapCanvas != null) 
								mapCanvas.repaint();
						} catch(Exception e) {
							Settings.logError(e.toString(), "LORM");
						}
					}
				
				// Any outcome other than a loaded image, including a missing record or a failed
				// decode, moves the tile to state 2 so a later scheduling pass can start a web
				// load.
				if (state == 1) state = (byte)2;
				activeCacheReads--;
			}
			
			// Fetch map tile image from web
			if (state == 3) {

				String url = null;
				
				String hosts[] = {"a", "b", "c"};
				// hostIndex is shared by all tiles, so consecutive downloads rotate through the a,
				// b and c hosts.
				hostIndex = (byte)((hostIndex + 1) % hosts.length);
			
				// Construct a URL for the appropriate tile provider
				switch(Settings.mapSource) {
					
					case 1:
						url = "http://" + hosts[hostIndex] + ".tile.openstreetmap.org/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
	
					case 2:
						url = "http://" + hosts[hostIndex] + ".tah.openstreetmap.org/Tiles/tile/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
						
					case 3:
						url = "http://" + hosts[hostIndex] + ".cyclemap.example/tiles/cycle/" + zoom + "/" + col + "/" + row + ".png";
						if (Settings.uploadDirect == false && Settings.uploadUrl != null)
							url = Settings.uploadUrl + "?s=cycle&z=" + zoom + "&r=" + row + "&c=" + col + ((JourneyCanvas.frameCounter2 < expiryTime) ? "&u=y" : "") + "&un=" + Settings.licenseUser;
						lastFetchResult = (short)0;
						break;
					
					case 4:
						// If no key is set, url stays null and the OpenStreetMap fallback below is
						// used.
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/4601/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
						
					case 5:
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/1/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
					
					case 6:
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/2/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
					
					case 7:
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/7/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
						
					case 8:
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/999/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
					
					case 9:
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/997/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
						
					case 10:
						if (Settings.cloudmadeKey != null)
							url = "http://" + hosts[hostIndex] + ".tile.cloudmade.com/" + Settings.cloudmadeKey + "/3/" + tileSize + "/" + zoom + "/" + col + "/" + row + ".png";
						lastFetchResult = (short)0;
						break;
					
					default:
						break;
				}
								
				// Use OpenStreetMap map by default
				if (url == null) {
					url = "http://" + hosts[hostIndex] + ".tile.openstreetmap.org/" + zoom + "/" + col + "/" + row + ".png";
					lastFetchResult = (short)0;
				}
				
				sb = null;
				hcon = null;
				is = null;
				
				try {
	
					// Open image for HTTP input (download)
					TrackStore.pendingTrackCount++;
					if (readBuffer != null) readBuffer = null;
					hcon = (HttpConnection)Connector.open(url + WebSync.blankValue());
						
					// Get a response code from the Server
					hcon.setRequestMethod(HttpConnection.GET);
					int rc = hcon.getResponseCode();
					
					// Got a 200 OK response, generate the tiled map image
					if (rc == HttpConnection.HTTP_OK) {
					
						TrackStore.webBytesSent+=100l;
						TrackStore.webBytesSentTally+=100;
						
						// Open the input stream
						is = ((InputConnection)hcon).openInputStream();
	
						// Small tiles are decoded straight from the stream and never written to
						// the record store. byteSize is known only when the server reports a
						// length, and otherwise stays 0.
						if (tileSize < 256) {
							image = Image.createImage(is);
							is.close();
							if (((ContentConnection)hcon).getLength() > 0) {
								byteSize = (int)((ContentConnection)hcon).getLength();
								TrackStore.webBytesReceivedTally += byteSize;
								TrackStore.webBytesReceived += byteSize;
								cacheBytes += byteSize;
							}
							Settings.tilesLoaded++;
							state = (byte)4;
							TrackStore.webReplyCount++;
							
							// If tile was loaded, repaint canvas to show it
							if (mapCanvas != null) mapCanvas.repaint();
							
						} else {

							// Get length of response
							if (((ContentConnection)hcon).getLength() < 0) 
								sb = new StreamBuffer(expectedBytes + 1024, 8192);
							else 
								sb = new StreamBuffer((int)((ContentConnection)hcon).getLength(), 1024);
							
							// Read response stream
							int bytesReadSoFar = 0;
							int bytesReadNow = 0;
							// readFrom returns -1 at end of stream. The yield between chunks gives
							// other threads, such as painting, a turn during long downloads.
							while ((bytesReadNow = sb.read(is)) > -1) {
								bytesReadSoFar += bytesReadNow;
								TrackStore.webBytesReceivedTally += bytesReadNow;
								TrackStore.webBytesReceived += bytesReadNow;
								try {
									java.lang.Thread.yield();
								} catch(Exception e) { }
							}
							is.close();
							
							TrackStore.webReplyCount++;
							
							// Build Bitmap Image from Stream
							if (bytesReadSoFar > 50) {
								try {
									image = Image.createImage(sb.getData(), 0, sb.size());
									byteSize = sb.size();
									Settings.tilesLoaded++;
									state = (byte)4;
									expectedBytes = bytesReadSoFar;
									
									// If tile was loaded, repaint canvas to show it
									if (mapCanvas != null) mapCanvas.repaint();
									
									// The tile is stored under the same "tmjo:" key the cache
									// branch reads, and only after createImage succeeded, so
									// undecodable data is never written.
									FileStore.store(key, sb.getData(), sb.size());
								} catch(Exception e) {
								}
							} else 
								image = null;
						}
					}
					else {
						TrackStore.pendingRouteCount++;
						Settings.logMessage("Tile download failure: " + rc + " - " + hcon.getResponseMessage());
						TMJ.connection.incrementFailures();
					}
				}
				catch (Exception e) {
					TrackStore.pendingRouteCount++;
					TMJ.connection.incrementFailures();
					Settings.logError(e.toString(), "LOLM");
				}
				finally {	
					// hcon is null if Connector.open threw, and is may be null or already closed.
					// Each close sits in its own try so one failure does not skip the other.
					try {
						hcon.close();
					} catch (Exception e) { }
					try {
						is.close();
					} catch (Exception e) { }
				}
				
				activeWebLoads--;
				
				// Every web path that leaves image null ends here in state 5, which
				// removeFailedTiles later clears so the tile can be retried.
				if (image == null) 
					state = (byte)5;
			}
		} catch(Exception e) {
			Settings.logError(e.toString(), "ROLRM");
		}
		loaderThread = null;
		
		// Each finished load schedules the next tiles itself, so downloads keep chaining without
		// waiting for another paint.
		startTileLoads();
	}
	
	
	/**
	 * Resets tile caches.
	 */
	protected static void reset() {
		clearCache();
		tiles = null;
	}

	/**
	 * Discards the tiles shown so they load again; the caches are kept.
	 */
	protected static void reloadLayer(int layer) {
		tiles = null;
	}
		
	
	/**
	 * Clears the temporary tile cache.
	 */
	protected static void clearCache() {

		cacheGeneration = 0;
		readBuffer = null;
		if (tileCache == null) 
			return;
		tileCache.clear();
		tileCache = null;
		// cacheBytes is reset only when a cache existed.
		cacheBytes = 0;
	}
	
	
	/**
	 * Removes least recently used images from cache.
	 */
	private static void evictStale() {
		
		if (tileCache == null) return;
		Enumeration e = tileCache.elements();
		MapTile t;
		int ct = (int)(JourneyCanvas.currentTime / 1000l);
		long totalTime = 0l;
		int tiles = 0;
		
		// Get total tile age
		while (e.hasMoreElements()) {
			t = (MapTile)e.nextElement();
			totalTime += (ct - t.lastUsed);
			tiles++;
		}
		if (tiles == 0) return;
		
		// Calculate average age
		int maxAge = (int)(totalTime / tiles) + 5;
		
		// Remove all tiles older than the average age
		e = tileCache.elements();
		while (e.hasMoreElements()) {
			t = (MapTile)e.nextElement();
			if (ct - t.lastUsed > maxAge) {
				tileCache.remove(t.cacheKey);
				// Keeps cacheBytes equal to the sum of byteSize over the cached tiles, which paint
				// checks against 300000.
				cacheBytes -= t.byteSize;
			}
		}
	}
	
	
	/**
	 * Retrieves a specified tile, first consulting the cache
	 * and calling cache fetch if not in memory.
	 * 
	 * @param row Tile's row.
	 * @param col Tile's column.
	 * @return Tile image record.
	 */
	private static MapTile getTile(int row, int col) {
		
		String cacheKey;
		MapTile tile;
		
		// Local caching
		if (tileSize < 256) {
			
			// Compose tile key
			cacheKey = "s" + Settings.mapSource + "t" + tileSize + "z" + currentZoom + "r" + row + "c" + col;
			
			// If no temporary cache exists, create one
			if (tileCache == null) tileCache = new Hashtable();
			
			// Check temporary cache
			tile = (MapTile)tileCache.get(cacheKey);
			if (tile != null) return tile;
			
			// Check tile array for the tile
			if (tiles != null)
				for (int r = 0; r < tiles.length; r++) 
					for (int c = 0; c < tiles[r].length; c++) 
						if (tiles[r][c] != null)
							if (tiles[r][c].cacheKey.equals(cacheKey)) {
								// A tile found in the array is moved into the temporary cache, and
								// its bytes are counted at that point.
								tileCache.put(tiles[r][c].cacheKey, tiles[r][c]);
								cacheBytes += tiles[r][c].byteSize;
								return tiles[r][c];
							}
			
			// Create a new map tile object
			tile = new MapTile(row, col, currentZoom, Settings.mapSource, tileSize);
			// A new tile is cached with byteSize 0. Its bytes are added to cacheBytes when its
			// download completes.
			tileCache.put(tile.cacheKey, tile);
			return tile;
		}
		
		// Large tiles are not kept in the temporary cache
			
		// Compose tile key
		cacheKey = "s" + Settings.mapSource + "t" + tileSize + "z" + currentZoom + "r" + row + "c" + col;
		
		// Check tile array for the tile
		if (tiles != null)
			for (int r = 0; r < tiles.length; r++) 
				for (int c = 0; c < tiles[r].length; c++) 
					if (tiles[r][c] != null)
						if (tiles[r][c].cacheKey.equals(cacheKey)) 
							return tiles[r][c];

		// Create a new map tile object
		tile = new MapTile(row, col, currentZoom, Settings.mapSource, tileSize);
		return tile;
	}
	
	
	/**
	 * Sets center point of map displayed.
	 * 
	 * @param lat Latitude of new center.
	 * @param lon Longitude of new center.
	 */
	protected static void setCenter(double lat, double lon) {
		
		double x, y;
		
		// Remember center latitude and compute tile position
		centerLatitude = lat;
		// Latitude gives the row (originX) and longitude gives the column (originY). offsetX comes
		// from the column fraction and offsetY from the row fraction.
		x = MathUtils.latitudeToTileFraction(lat) * worldSize;
		y = MathUtils.longitudeToTileFraction(lon) * worldSize;
		originX = (int)Math.floor(x);
		originY = (int)Math.floor(y);
		// Example: y = 100.25 with 256-pixel tiles gives column 100 and offsetX 64.
		offsetX = (int)((y - Math.floor(y)) * tileSize);
		offsetY = (int)((x - Math.floor(x)) * tileSize);
	}


	/**
	 * Sets the current zoom level.
	 * 
	 * @param z New zoom level.
	 */
	protected static void setZoom(int z) {
		currentZoom = (byte)z;
		// The world is 2^zoom tiles wide. Zoom 15 gives 32768, which matches the initial
		// worldSize.
		worldSize = GeoPoint.power(2, currentZoom);
		updateTileSize();
	}
	
	
	/**
	 * Gets the current zoom level.
	 * 
	 * @return Zoom level.
	 */
	protected static int getZoom() {
		return (int)currentZoom;
	}
	
	
	/**
	 * Reduces the current zoom level.
	 * 
	 * @param ChangeAmount Levels to decrease zoom by.
	 */
	protected static void changeZoom(int ChangeAmount) {
		if (Settings.skipZoomLevels && currentZoom % 2 == 1) 
			setZoom(Math.min((tileSize < 256)?20:18, Math.max(1, currentZoom - (ChangeAmount << 1))));
		else
			setZoom(Math.min((tileSize < 256)?20:18, Math.max(1, currentZoom - (ChangeAmount))));
	}
	
	
	/**
	 * Updates the tile size to adopt using the current
	 * tile provider index.
	 */
	protected static void updateTileSize() {
		
		// This is indexed directly by providerIndex, so it needs an entry for every provider index
		// 0..10. Providers 4 and above use 64-pixel tiles.
		short sizes[] = {256, 256, 256, 256, 64, 64, 64, 64, 64, 64, 64};
		
		if (Settings.useSmallTiles)
			tileSize = sizes[Settings.mapSource];
		else 
			tileSize = 256;
		// Small tiles allow 9 simultaneous downloads and 256-pixel tiles allow 4.
		downloadLimit = (byte)((tileSize < 256)?9:4);
		if (Settings.mapSource > 0)
			Geofence.update();
	}
	
	
	/**
	 * Gets the size of tiles being used.
	 * 
	 * @return Tile size in pixels.
	 */
	protected static short getTileSize() {
		return tileSize;
	}
	
	
	/**
	 * Gets scale on East-West axis.
	 * 
	 * @return Scale (pixels per degree of longitude).
	 */
	protected static double getScaleX() {
		// The value grows as 1/cos(latitude). At 60 degrees it is twice getScaleY.
		return (double)(worldSize * tileSize) / (360d * Math.cos(Math.toRadians(centerLatitude)));
	}
	
	
	/**
	 * Gets scale on North-South axis.
	 * 
	 * @return Scale (pixels per degree).
	 */
	protected static double getScaleY() {
		// Example: zoom 15 with 256-pixel tiles gives 8388608 / 360, about 23302 pixels per
		// degree.
		return (double)(worldSize * tileSize) / 360d;
	}
	
	
	/**
	 * Sets the expiry time for cached tiles, discards all tiles
	 * not being fetched from the web and clears the temporary cache.
	 */
	protected static void refreshTiles() {
		
		// expiryTime is in seconds, like JourneyCanvas.currentTime / 1000.
		expiryTime = (int)(JourneyCanvas.currentTime / 1000l) + 15;
		if (tiles != null)
			for (int r = 0; r < tiles.length; r++) 
				for (int c = 0; c < tiles[r].length; c++)
					if (tiles[r][c] != null)
						if (tiles[r][c].state != 3) 
							tiles[r][c] = null;
		
		clearCache();
	}
	
	
	/**
	 * Discards all failed tiles from the tile array and cache.
	 *
	 */
	protected static void removeFailedTiles() {
		
		if (tiles != null)
			for (int r = 0; r < tiles.length; r++) 
				for (int c = 0; c < tiles[r].length; c++)
					if (tiles[r][c] != null)
						if (tiles[r][c].state == 5) 
							tiles[r][c] = null;
		
		if (tileCache != null) {
			Enumeration e = tileCache.elements();
			while (e.hasMoreElements()) {
				MapTile tile = (MapTile)e.nextElement();
				if (tile.state == 5) {
					tileCache.remove(tile.cacheKey);
					cacheBytes -= tile.byteSize;
				}
			}			
		}
	}
	
	
	/**
	 * Gets string containing debug information about 
	 * all currently cached and fetched map tiles.
	 */
	protected static String getTileInfo() {
		
		if (tiles == null || tiles.length < 1) 
			return "Maps not loaded.";
		
		StringBuffer sb = new StringBuffer();
		long totalTileSize = 0L;
		
		for (int r = 0; r < tiles.length; r++) 
			for (int c = 0; c < tiles[r].length; c++) {
				sb.append("\nTile " + r + "," + c + ": ");
				if (tiles[r][c] == null)
					sb.append("null");
				else {
					sb.append(" (" + ((tiles[r][c].byteSize > 0)?(Formatter.formatSize(tiles[r][c].byteSize)):"Size unknown") + ")\nRow,Col: " + tiles[r][c].row + "," + tiles[r][c].col + "\n");
					totalTileSize += (long)tiles[r][c].byteSize;
				}
			}
		
		sb.insert(0, "Tiles: " + (tiles.length * tiles[0].length) + "\nFormat: " + tileSize + "pixels\nZoom: " + currentZoom + "\nTotal Filesize: " + Formatter.formatSize(totalTileSize) + "\n" + ((tileSize < 256)?("Temporary Cache Size: " + Formatter.formatSize(cacheBytes) + "\n"):""));
		
		return sb.toString();
	}
	
	
	/**
	 * Starts cache or web loads for the tiles in the tile array,
	 * working outwards from the center tile.
	 */
	private static void startTileLoads() {

		// It walks square rings outward
		// from the middle cell, and each pass of s mirrors eight positions so a ring is covered
		// from its centre lines to its corners. Example: a 3x3 grid does step 0 (the centre) and
		// then step 1, and stops when step 2 gives 4 > 3.
		if (tiles == null) return;
		int r1 = tiles.length;
		int c1 = tiles[0].length;
		int step = 0;

		int r2, c2;
		
		do {
			
			int s = 0;
			do {
				
				// Check cache status of tile and either queue for 
				// cache load, web load or do nothing as appropriate
				{	
					r2 = r1/2 + s;
					c2 = c1/2 + step;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						// A tile in state 0 gets a cache load, and one in state 2 (cache missed)
						// gets a web load. Tiles in other states are left alone. The limits are 10
						// cache reads and downloadLimit web loads at once.
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}
				
				// Check cache status of tile and either queue for 
				// cache load, web load or do nothing as appropriate
				{	
					r2 = r1/2 - s;
					c2 = c1/2 + step;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}
				
				// Check cache status of tile and either queue for 
				// cache load, web load or do nothing as appropriate
				{	
					r2 = r1/2 + s;
					c2 = c1/2 - step;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}
				
				// Check cache status of tile and either queue for 
				// cache load, web load or do nothing as appropriate
				{	
					r2 = r1/2 - s;
					c2 = c1/2 - step;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}
		
				{
					r2 = r1/2 + step;
					c2 = c1/2 + s;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
						
					}
				}	
	
				{
					r2 = r1/2 + step;
					c2 = c1/2 - s;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}
	
				{
					r2 = r1/2 - step;
					c2 = c1/2 + s;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}	

				{
					r2 = r1/2 - step;
					c2 = c1/2 - s;
					if (r2 >= 0 && r2 < r1 && c2 >= 0 && c2 < c1) {
						if (tiles[r2][c2].state == 0 && activeCacheReads < 10)
							tiles[r2][c2].startCacheLoad();
						else if (tiles[r2][c2].state == 2 && activeWebLoads < downloadLimit)
							tiles[r2][c2].startWebLoad();
					}
				}	
				
				s++;
			} while (s <= step);
			
			step++;
		} while ((step << 1) <= r1 || (step << 1) <= c1);
	}
		
	
	/**
	 * Paints the map visible in the current bounding box
	 * using tile images of the current size.
	 * 
	 * @param canvas Canvas the map is shown on.
	 * @param g Graphics context to paint tiles onto.
	 * @param left Clipping boundary left coordinate.
	 * @param top Clipping boundary top coordinate.
	 * @param right Clipping boundary right coordinate.
	 * @param bottom Clipping boundary bottom coordinate.
	 */
	protected static void paint(JourneyCanvas canvas, Graphics g, int left, int top, int right, int bottom) {
				
		// cellsX is the number of columns left of the centre column and cellsX2 the number right
		// of it, using Java's truncating division. Example: left 0, right 240, offsetX 40 and
		// 64-pixel tiles give 0 and 4, so 5 columns.
		int cellsX = Math.max(0, (left - offsetX + tileSize)/tileSize);
		int cellsX2 = Math.max(0, (right - left + offsetX)/tileSize);
		int cellsY = Math.max(0, (top - offsetY + tileSize)/tileSize);
		int cellsY2 = Math.max(0, (bottom - top + offsetY)/tileSize);
		
		mapCanvas = canvas;
		
		// Extend the grid by one tile for small tiles when no web loads are active
		if (tileSize < 256 && activeWebLoads == 0) {
			cellsX++;
			cellsX2++;
			cellsY++;
			cellsY2++;
		}
		
		// This local grid shadows the static one. It is published only after every cell has been
		// filled by getTile.
		MapTile tiles[][] = new MapTile[cellsY + 1 + cellsY2][cellsX + 1 + cellsX2];
		int ct = (int)(JourneyCanvas.currentTime / 1000l);
		
		try {

			new Random();
			
			// Rotation of the loading indicator
			long sinOffsetTime = JourneyCanvas.currentTime % 1440L;
			// currentTime % 1440 / 16 gives 0..89, so the table index runs 0..445. Both tables
			// need at least 446 entries. dx and dy lie within 8 pixels.
			int angleIndex = (int)(sinOffsetTime / 16);
			byte dx = (byte)(int)(8.0f * JourneyCanvas.sinTable[angleIndex * 5]);
			byte dy = (byte)(int)(8.0f * JourneyCanvas.cosTable[angleIndex * 5]);
			
			for (int row = -cellsY; row <= cellsY2; row++) 
				for (int col = -cellsX; col <= cellsX2; col++) {
					tiles[row + cellsY][col + cellsX] = getTile(originX + row, originY + col);
					// lastUsed is in seconds, the unit evictStale compares against.
					tiles[row + cellsY][col + cellsX].lastUsed = ct;
					
					int px = left - offsetX + col*tileSize;
					int py = top - offsetY + row*tileSize;
					
					switch(tiles[row + cellsY][col + cellsX].state) {
					
						case 3:
							
							g.setColor(Settings.colorFor(0));
							g.fillRect(px, py, tileSize, tileSize);
							
							g.setColor(Settings.colorFor(13));
							if (tileSize < 256) {
								g.drawRect(px, py, tileSize, tileSize);
								g.fillArc(px + tileSize/2 - 8, py + tileSize/2 - 8, 16, 16, 0, 360);
								g.setColor(Settings.colorFor(0));
								g.drawLine(px + tileSize/2 - dx, py + tileSize/2 - dy, px + tileSize/2 + dx, py + tileSize/2 + dy);
								g.drawLine(px + tileSize/2 - dy, py + tileSize/2 + dx, px + tileSize/2 + dy, py + tileSize/2 - dx);
								break;
							} else {
								// The 32-pixel grid spans a fixed 256 pixels and is only drawn in
								// the 256-pixel branch.
								for (int i = 0; i < 256; i += 32) {
									g.drawLine(px + i, py, px + i, py + tileSize);
									g.drawLine(px, py + i, px + tileSize, py + i);
								}
								g.setColor(Settings.colorFor(13));
								g.drawRect(px, py, tileSize - 1, tileSize - 1);
								g.fillArc(px + tileSize/4 - 12, py + tileSize/4 - 12, 24, 24, 0, 360);
								g.fillArc(px + tileSize/4 - 12, py + (tileSize * 3)/4 - 12, 24, 24, 0, 360);
								g.fillArc(px + (tileSize * 3)/4 - 12, py + tileSize/4 - 12, 24, 24, 0, 360);
								g.fillArc(px + (tileSize * 3)/4 - 12, py + (tileSize * 3)/4 - 12, 24, 24, 0, 360);
								
								g.setColor(Settings.colorFor(0));
								g.drawLine(px + tileSize/4 - dx, py + tileSize/4 - dy, px + tileSize/4 + dx, py + tileSize/4 + dy);
								g.drawLine(px + (tileSize * 3)/4 - dx, py + tileSize/4 - dy, px + (tileSize * 3)/4 + dx, py + tileSize/4 + dy);
								g.drawLine(px + tileSize/4 - dx, py + (tileSize * 3)/4 - dy, px + tileSize/4 + dx, py + (tileSize * 3)/4 + dy);
								g.drawLine(px + (tileSize * 3)/4 - dx, py + (tileSize * 3)/4 - dy, px + (tileSize * 3)/4 + dx, py + (tileSize * 3)/4 + dy);
								
								g.drawLine(px + tileSize/4 - dy, py + tileSize/4 + dx, px + tileSize/4 + dy, py + tileSize/4 - dx);
								g.drawLine(px + (tileSize * 3)/4 - dy, py + tileSize/4 + dx, px + (tileSize * 3)/4 + dy, py + tileSize/4 - dx);
								g.drawLine(px + tileSize/4 - dy, py + (tileSize * 3)/4 + dx, px + tileSize/4 + dy, py + (tileSize * 3)/4 - dx);
								g.drawLine(px + (tileSize * 3)/4 - dy, py + (tileSize * 3)/4 + dx, px + (tileSize * 3)/4 + dy, py + (tileSize * 3)/4 - dx);
							}
							
						
							break;
							
						case 4:
							MapTile t = tiles[row + cellsY][col + cellsX];
							g.drawImage(t.image, px, py, Graphics.LEFT | Graphics.TOP);
							break;
		
						default:
							
							g.setColor(Settings.colorFor(13));
							g.fillRect(left - offsetX + col*tileSize, top - offsetY + row*tileSize, tileSize, tileSize);
							
							g.setColor(Settings.colorFor(0));
							if (tileSize < 256)
								g.drawRect(left - offsetX + col*tileSize, top - offsetY + row*tileSize, tileSize, tileSize);
							else {
								for (int i = 0; i < 256; i += 32) {
									g.drawLine(left - offsetX + col*tileSize + i, top - offsetY + row*tileSize, left - offsetX + col*tileSize + i, top - offsetY + row*tileSize + tileSize);
									g.drawLine(left - offsetX + col*tileSize, top - offsetY + row*tileSize + i, left - offsetX + col*tileSize + tileSize, top - offsetY + row*tileSize + i);
								}
								g.setColor(Settings.colorFor(14));
								g.drawRect(left - offsetX + col*tileSize, top - offsetY + row*tileSize, tileSize - 1, tileSize - 1);
							}
							
							// The hint text is drawn only on tiles larger than 128 pixels.
							if (tileSize > 128)
								if (!TMJ.connection.isActive() || !Settings.uploadEnabled || !TMJ.connection.isLastResponseOk()) {
									
									g.setColor(0x808080);
									g.setFont(mapCanvas.smallBoldFont);
									g.drawString("Use 'Menu/Web", px + tileSize/2, py + tileSize/2, Graphics.BOTTOM | Graphics.HCENTER);
									g.drawString("/Enable Upload'", px + tileSize/2, py + tileSize/2 + JourneyCanvas.cellSizeSmall, Graphics.BOTTOM | Graphics.HCENTER);
									g.drawString("to fetch map tile.", px + tileSize/2, py + tileSize/2 + JourneyCanvas.cellSizeSmall * 2, Graphics.BOTTOM | Graphics.HCENTER);
								}
							break;
									
					}
				}
		} catch(Exception e) {
			Settings.logError(e.toString(), "PM");
		}
		
		// Publishing before scheduling lets startTileLoads work on the cells just painted. Tiles
		// not in the new grid leave the array.
		MapTile.tiles = tiles;
		
		// Queue loads for the visible tiles
		startTileLoads();
		// Only small tiles add to cacheBytes, so eviction runs only for them.
		if (cacheBytes > 300000)
			evictStale();
	}
}
