/*
 * Decodes a binary map tile into bucketed MapElement arrays, and manages the static slot arrays in
 * TMJ that hold the tiles around the current position. selectTiles turns a position and screen
 * size into a zoom level and tile row and column. It calls ensureTile for each slot, which reuses
 * a tile already held in another slot or starts a TileLoader. A loaded byte array reaches parse,
 * which fills the bounds, the elements and an optional grid. saveTiles, clearAll, clearStale and
 * resizeCache empty or resize the shared TMJ arrays and the per-slot request array, which must
 * stay the same length as TMJ.mapTiles.
 */
package ralvaria;

import java.util.Date;
import java.util.Vector;

/**
 * One decoded tile plus the static bookkeeping for all slots; instances are shared through
 * TMJ.mapTiles and are used as locks when a slot is cleared.
 */
public final class Tile {
    /**
     * Holds a tile displaced from a slot during one selectTiles pass, so a later ensureTile call
     * in the same pass can put it back into another slot; selectTiles resets it to null at the end
     * of the pass.
     */
    private static Tile swapTile = null;

    /**
     * One loader per TMJ slot, indexed like TMJ.mapTiles; resizeCache regrows it to
     * Settings.tileCount.
     */
    private static TileLoader[] requests = new TileLoader[4];
    
    /**
     * Last integer zoom chosen by selectTiles; levels below 7 are never buffered.
     */
    protected static byte zoomLevel = 7;

    /**
     * Number of parse calls in progress: it is raised before decoding starts and lowered in a
     * finally block, so it returns to its previous value even when decoding throws.
     */
    protected static byte activeLoads = 0;

    /**
     * Element buckets: 0 holds lines (only when Settings.sectionFlagsH[5] is set), 1 holds type-3
     * elements with flag 4, 2 holds all other non-area, non-line elements, and 3 holds areas; a
     * bucket-1 element also sits in one of the other buckets.
     */
    protected MapElement[][] items = new MapElement[4][0];

    /**
     * Indexed [column][row], although the stream stores it row by row.
     */
    protected byte[][] cellGrid = null;
    protected byte[][] overlay = null;
    protected short[][][] coordinates = null;

    /**
     * Grid extent: the tile bounds widened by half a grid cell on each side, computed only when a
     * grid section is read.
     */
    protected float minX;
    private float maxX;
    protected float minY;
    private float maxY;
    protected float width;
    protected float height;
    protected byte gridCols = 0;
    protected byte gridRows = 0;

    protected String cacheKey = null;
    private String description = null;

    protected double west;
    protected double east;
    protected double south;
    protected double north;
    protected float originX;
    protected float originY;
    protected int zoom;
    protected int row;
    protected int column;
    /**
     * Byte length of the source buffer, set only when decoding reaches the end without an
     * exception.
     */
    private int dataSize = 0;

    protected boolean loaded = false;
    
    protected byte state = 0;
    //1 = Parsing
    //2 = Loaded
    //3 = Expired
    
    protected long timestamp;

    /**
     * Decodes at once; a malformed buffer leaves loaded false and is only logged.
     */
    public Tile(byte[] b) {
        parse(b);
    }
    
    public Tile() {}
    
    /**
     * Builds an empty tile with no elements from tile coordinates alone, computing its bounds and
     * cache key and marking it as loaded state 2.
     */
    public Tile(int z, int r, int c) {
        zoom = z;
        row = r;
        column = c;
        west = MathUtils.rowEdge(row, 1.0, zoom);
        east = MathUtils.rowEdge(row, 0.0, zoom);
        south = MathUtils.columnEdge(column, 0.0, zoom);
        north = MathUtils.columnEdge(column, 1.0, zoom);
        cacheKey = "z"+zoom+"r"+row+"c"+column;
        state = 2;
    }

    /**
     * Reads the stream strictly in sequence, so every optional field flagged as present must be
     * consumed, even when it is discarded, or all later fields shift out of place.
     */
    protected final void parse(byte[] b) {
        StreamBuffer td = new StreamBuffer(b);

        Vector[] tileData = new Vector[4];
        for (int i = 0; i < 4; i++) {
            tileData[i] = new Vector();
        }

        // The tile stays in state 1 while decoding; it is set to 2 only after the try block
        // finishes.
        state = 1;

        //Set loads
        activeLoads++;

        try {
            //Header
            if (td.readByte() != (byte) 'T') {
                return;
            }
            if (td.readByte() != (byte) 'M') {
                return;
            }
            if (td.readByte() != (byte) 'J') {
                return;
            }

            //Read fields
            int version = td.readShort();
            int fact = td.readShort();
            int vCon = td.readShort();
            timestamp = td.readLong();

            int firstLine = -1;

            description = td.readString();

            // Versions from 1002 on carry one more short here, which is read only to move past it.
            if (version >= 1002) {
                int sOsm = td.readShort();
            }

            zoom = td.readShort();
            row = td.readInt();
            column = td.readInt();

            west = td.readDouble();
            east = td.readDouble();
            south = td.readDouble();
            north = td.readDouble();

            // Number of element records that follow.
            int total = td.readInt();

            int mScale = 0;

            int cItem = 0;
            int lCol = 0;
            int pCol = 0;
            int aCol = 0;
            int areas = 0;
            int maxNodes = 0;

            double x1 = 0;
            double x2 = 0;
            double y1 = 0;
            double y2 = 0;

            double x;
            double y;
            double dx;
            double dy;

            //Elements
            for (int i = 0; i < total; i++) {
                int type = td.readShort();
                int osmId = td.readInt();
                int flags = td.readInt();
                int altFlags = 0;
                // Bit 30 signals an extra int of flags, whose bits 0 and 1 add optional bytes
                // further on.
                if ((flags & (1 << 30)) != 0) {
                    //Will read extra flags
                    altFlags = td.readInt();
                }
                int col = td.readInt();
                float sArea = td.readFloat();
                int osmWay = 0;
                if ((flags & (1 << 22)) != 0) {
                    osmWay = td.readInt();
                }
                int osmRef = 0;
                if ((flags & (1 << 21)) != 0) {
                    osmRef = td.readInt();
                }
                
                // Bit 5 gives the label; a bit-23 string replaces it only when
                // Settings.sectionFlagsH[17] is set, otherwise it is read and dropped. Bits 24 to
                // 26 strings are always skipped.
                String label = null;

                if ((flags & (1 << 5)) != 0) {
                    label = td.readString();
                }
                if ((flags & (1 << 23)) != 0) {
                    if (Settings.sectionFlagsH[17]) {
                        label = td.readString();
                    } else {
                        td.readString();
                    }
                }
                if ((flags & (1 << 24)) != 0) {
                    td.readString();
                }
                if ((flags & (1 << 25)) != 0) {
                    td.readString();
                }

                if ((flags & (1 << 26)) != 0) {
                    td.readString();
                }

                x1 = 0f;
                x2 = 0f;
                y1 = 0f;
                y2 = 0f;
                dx = 0;
                dy = 0;

                // A point is present only when bits 6 and 8 are both set. Each short s maps
                // linearly onto the tile span: (s + 30000) / 60000 gives 0 at -30000, which is the
                // west or south edge, 0.5 at 0, and 1 at 30000, which is the east or north edge.
                if ((flags & (1 << 6)) != 0 && (flags & (1 << 8)) != 0) {
                    //Coords
                    x = (((double) td.readShort() + 30000) / 60000.0) * (east - west) + west;
                    y = (((double) td.readShort() + 30000) / 60000.0) * (north - south) + south;
                    // With bit 7 the anchor becomes the midpoint, and dx, dy is the offset from
                    // the second point to that midpoint. For example, x = 2 and x2 = 4 give x = 3
                    // and dx = -1.
                    if ((flags & (1 << 7)) != 0) {
                        //Second point: use the midpoint
                        x1 = x;
                        y1 = y;
                        x2 = (((double) td.readShort() + 30000) / 60000.0) * (east - west) + west;
                        y2 = (((double) td.readShort() + 30000) / 60000.0) * (north - south) + south;
                        x = (x + x2) / 2;
                        y = (y + y2) / 2;
                        dx = x - x2;
                        dy = y - y2;
                    }
                } else {
                    x = 0f;
                    y = 0f;
                }

                if ((flags & (1 << 29)) != 0) {
                    int rot = td.readByte();
                }

                if ((altFlags & (1 << 0)) != 0) {
                    int iType = td.readByte();
                }
                if ((altFlags & (1 << 1)) != 0) {
                    int iSubtype = td.readByte();
                }

                //Shape
                int nodes = td.readShort();
                float[] sPoints = new float[nodes << 1];
                for (int i2 = 0; i2 < nodes; i2++) {
                    //Nodes
                    sPoints[(i2 << 1)] = (float) ((((double) td.readShort() + 30000) / 60000.0) * (east - west) + west);
                    sPoints[(i2 << 1) + 1] = (float) ((((double) td.readShort() + 30000) / 60000.0) * (north - south) + south);
                }
                maxNodes = Math.max(maxNodes, nodes);

                // If no point was given, the element is placed at the middle of the segment in the
                // centre of its shape. With 4 nodes the base index is (4/2 - 1) << 1 = 2, so x
                // averages sPoints[2] and sPoints[4], which are the x values of nodes 1 and 2.
                if ((x == 0 && y == 0)) {
                    if (nodes > 1) {
                        x = (sPoints[(((nodes / 2) - 1) << 1)] + sPoints[(((nodes / 2) - 1) << 1) + 2]) / 2.0F;
                        y = (sPoints[(((nodes / 2) - 1) << 1) + 1] + sPoints[(((nodes / 2) - 1) << 1) + 3]) / 2.0F;
                    } else if (nodes == 1) {
                        x = sPoints[0];
                        y = sPoints[1];
                    }
                }

                MapElement mEle = new MapElement((short) type, osmId, label, flags, col, sArea, x, y, dx, dy, sPoints);

                //simplify
                if (Settings.sectionFlagsH[4]) {
                    if (mEle.type == 3 || mEle.type == 5) {
                        mEle.simplify();
                    }
                }

                // Replaces the id passed to the constructor: areas take the bit-22 way value and
                // all other elements the bit-21 ref value, which is 0 when the bit is absent.
                mEle.setOsmId(mEle.isArea() ? osmWay : osmRef);

                //Allocate by type
                if (mEle.isArea()) {
                    tileData[3].addElement(mEle);
                } else if (mEle.isLine()) {
                    if (Settings.sectionFlagsH[5]) {
                        tileData[0].addElement(mEle);
                    }
                } else {
                    tileData[2].addElement(mEle);

                    //first point
                    if (firstLine < 0) {
                        firstLine = i;
                    }
                }

                if (mEle.getType() == 3 && mEle.hasFlag(4)) {
                    tileData[1].addElement(mEle);
                }
            }

            //Trailing grid sections
            while (td.available() > 0 && version >= 1004) {
                int altId = td.readByte();

                if (altId == 1) {
                    gridCols = td.readByte();  // x
                    gridRows = td.readByte();  // y
                    cellGrid = new byte[gridCols][gridRows];

                    originX = td.readFloat();
                    originY = td.readFloat();
                    for (int gridY = 0; gridY < gridRows; gridY++) {
                        for (int gridX = 0; gridX < gridCols; gridX++) {
                            cellGrid[gridX][gridY] = td.readByte();
                        }
                    }

                    //Init scaling
                    minX = (float) (west - ((east - west) / (gridCols - 2)) / 2d);
                    maxX = (float) (east + ((east - west) / (gridCols - 2)) / 2d);
                    minY = (float) (south - ((north - south) / (gridRows - 2)) / 2d);
                    maxY = (float) (north + ((north - south) / (gridRows - 2)) / 2d);
                    width = maxX - minX;
                    height = maxY - minY;
                }
            }

            dataSize = b.length;

            //Bind data
            for (int i = 0; i < 4; i++) {
                items[i] = new MapElement[tileData[i].size()];
                tileData[i].copyInto(items[i]);
            }

            initItemData(maxNodes);

            loaded = true;
        } catch (Exception e) {
            Settings.logError(e.toString(), "VTLM");
            e.printStackTrace();
        } finally {
            activeLoads--;
        }

        state = 2;
    }

    /**
     * Gives every element that has no altPoints the same float array, sized to the largest node
     * count in the tile. Because the instance is shared, what one element writes into it is
     * visible to all the others.
     */
    private void initItemData(int length) {
        float[] activeData = new float[length];

        //Share one buffer among all items that have none yet
        MapElement mElement;

        for (int i2 = 0; i2 < 4; i2++) {
            MapElement[] lItems = items[i2];
            for (int i = 0; i < lItems.length; i++) {
                mElement = lItems[i];

                if (mElement.altPoints == null) {
                    mElement.altPoints = activeData;
                    mElement.lineOffset = 0f;
                }
            }
        }
    }

    /**
     * Sums over all loaded slots: bucket 2 when wpt is true, otherwise areas plus lines. Bucket 1
     * is left out because its elements are already counted in another bucket.
     */
    protected static int countItems(boolean wpt) {
        int items = 0;

        for (int i = 0; i < TMJ.mapTiles.length; i++) {
            if (TMJ.mapTiles[i] != null) {
                if (wpt) {
                    items += TMJ.mapTiles[i].items[2].length;
                } else {
                    items += TMJ.mapTiles[i].items[3].length + TMJ.mapTiles[i].items[0].length;
                }
            }
        }

        return items;
    }

    
    /**
     * Picks the zoom level for the screen size and makes sure the tile under
     * the given position and, if enabled, its neighbours are loaded or requested.
     *
     * @param x position used to pick the tile row
     * @param y position used to pick the tile column
     * @param screenWidth screen width
     * @param screenHeight screen height
     * @param zoomRatio zoom ratio
     * @return the computed zoom level
     */
    protected static float selectTiles(double x, double y, int screenWidth, int screenHeight, double zoomRatio) {
        // With vector maps off, nothing is selected and the slots are left untouched.
        if (!Settings.vectorMapsEnabled) {
            return 0f;
        }
        
        //Set current zoom level based on canvas
        double zoomValue = MathUtils.zoomLevelFor(Math.max(screenHeight, screenWidth), Math.min(screenHeight, screenWidth), zoomRatio);
        // The cast truncates, so a zoom value of 9.7 selects level 9, while the full value is
        // still returned to the caller.
        zoomLevel = (byte) (int) zoomValue;
        
        if (zoomLevel < 7) {
            //Reset buffers. Do not buffer low zooms
            for (int i = 0; i < TMJ.mapTiles.length; i++) {
                TMJ.mapTiles[i] = null;
                TMJ.tileStatus[i] = 0;
            }
        } else {

            int tX = MathUtils.rowOf(x, zoomLevel); //row
            int tY = MathUtils.columnOf(y, zoomLevel); //column

            //Old ones out first
            long tNow = JourneyCanvas.currentTime;
            // Tiles in state 3 whose timestamp is more than 20000 behind JourneyCanvas.currentTime
            // are dropped before any slot is filled, so they cannot be reused by ensureTile.
            for (int i = 0; i < TMJ.mapTiles.length; i++) {
                if (TMJ.mapTiles[i] != null && TMJ.mapTiles[i].state == 3 && TMJ.mapTiles[i].timestamp < (tNow - 20000)) {
                    TMJ.mapTiles[i] = null;
                    TMJ.tileStatus[i] = 0;
                }
            }

            //Buffer main tile first
            if (TMJ.mapTiles[0] == null || tX != TMJ.mapTiles[0].row || tY != TMJ.mapTiles[0].column || zoomLevel != TMJ.mapTiles[0].zoom) {
                ensureTile(0, zoomLevel, tX, tY);
            }

            //Buffer surrounding if enabled
            if (Settings.tileCount > 1) {
                int dx = 1;
                int dy = 1;

                // Neighbours are taken on the side of the tile's midpoint where the position lies:
                // dx is -1 past the row midpoint and +1 otherwise, and dy is +1 past the column
                // midpoint and -1 otherwise.
                if (x > MathUtils.rowEdge(tX, 0.5d, zoomLevel)) {
                    dx = -1;
                }
                if (y > MathUtils.columnEdge(tY, 0.5d, zoomLevel)) {
                    dy = 1;
                } else {
                    dy = -1;
                }

                // Neighbours are handled only once slot 0 already holds the right tile; while it
                // is still being requested, only tileOrder[0] is set.
                if (TMJ.mapTiles[0] != null && tX == TMJ.mapTiles[0].row && tY == TMJ.mapTiles[0].column && zoomLevel == TMJ.mapTiles[0].zoom) {
                    //Position has not changed tile
                    ensureTile(1, zoomLevel, tX + dx, tY);
                    ensureTile(2, zoomLevel, tX, tY + dy);
                    ensureTile(3, zoomLevel, tX + dx, tY + dy);
                    
                    //Order position as p1, p2, p3, p4
                    TMJ.tileOrder[(dx < 0 ? 0 : 2) + (dy > 0 ? 0 : 1)] = 0;
                    TMJ.tileOrder[(dx < 0 ? 2 : 0) + (dy > 0 ? 0 : 1)] = 1;      
                    TMJ.tileOrder[(dx < 0 ? 0 : 2) + (dy > 0 ? 1 : 0)] = 2;
                    TMJ.tileOrder[(dx < 0 ? 2 : 0) + (dy > 0 ? 1 : 0)] = 3; 
                    
                    //Extra
                    if (Settings.tileCount == 6) {
                        // With six slots, landscape screens add the two tiles on the far column
                        // side (tY - dy), and portrait screens add the two on the far row side (tX
                        // - dx).
                        if (screenWidth > screenHeight) {
                            ensureTile(4, zoomLevel, tX, tY - dy);
                            ensureTile(5, zoomLevel, tX + dx, tY - dy);
                            TMJ.tileOrder[4] = 4;      
                            TMJ.tileOrder[5] = 5;      
                        } else {
                            ensureTile(4, zoomLevel, tX - dx, tY);
                            ensureTile(5, zoomLevel, tX - dx, tY + dy);
                            TMJ.tileOrder[4] = 4;      
                            TMJ.tileOrder[5] = 5;   
                        }
                    } else if (Settings.tileCount == 9) {
                        //All surrounding
                        ensureTile(4, zoomLevel, tX, tY - dy);
                        ensureTile(5, zoomLevel, tX - dx, tY);
                        ensureTile(6, zoomLevel, tX - dx, tY - dy);
                        ensureTile(7, zoomLevel, tX - dx, tY + dy);
                        ensureTile(8, zoomLevel, tX + dx, tY - dy);
                        
                        TMJ.tileOrder[4] = 4;      
                        TMJ.tileOrder[5] = 5;      
                        TMJ.tileOrder[6] = 6;      
                        TMJ.tileOrder[7] = 7;      
                        TMJ.tileOrder[8] = 8; 
                    }
                } else {
                    TMJ.tileOrder[0] = 0;                  
                }
            }     
        }

        // Clearing it here ends the pass, so a tile displaced during one pass is not swapped in on
        // a later one.
        swapTile = null;
        
        return (float) zoomValue;
    }
    
    /**
     * Does nothing when slot num already holds z, r, c. Otherwise it reuses swapTile, then any
     * other slot holding that tile, and only failing both starts a TileLoader.
     */
    private static void ensureTile(int num, int z, int r, int c) {
        if (TMJ.mapTiles[num] == null || TMJ.mapTiles[num].zoom != z || TMJ.mapTiles[num].row != r || TMJ.mapTiles[num].column != c) {
            if (swapTile != null && z == swapTile.zoom && r == swapTile.row && c == swapTile.column) {
                Tile swp = TMJ.mapTiles[num];
                TMJ.mapTiles[num] = swapTile;
                swapTile = swp;
            } else {
                boolean found = false;

                for (int i2 = 0; i2 < TMJ.mapTiles.length; i2++) {
                    if (TMJ.mapTiles[i2] != null && z == TMJ.mapTiles[i2].zoom && r == TMJ.mapTiles[i2].row && c == TMJ.mapTiles[i2].column) {
                        //Swap and if not then load.
                        found = true;
                        
                        // The two slots exchange their tiles, and swapTile keeps a reference to
                        // the one displaced from num so a later call in the same pass can place it
                        // again.
                        swapTile = TMJ.mapTiles[num];
                        TMJ.mapTiles[num] = TMJ.mapTiles[i2];
                        TMJ.mapTiles[i2] = swapTile;
                        break;
                    }
                }
                
                // A new request is made only when this slot has no running loader and no loader is
                // already pending for the same tile, so one tile is never fetched twice at once.
                if (!found && (requests[num] == null || requests[num].isDone()) && TileLoader.isPending(z, r, c) == false) {
                     //Request in background, unless a previous request for this slot is still running
                     requests[num] = new TileLoader(z, r, c, num);
                }
            }
        }
    }

    /**
     * Updates the stored record of each loaded tile and clears it.
     */
    protected static void saveTiles() {
        // Each record key is this prefix followed by zoom, "r", row, "c", column and ".tmj".
        final String strType = "tmjv:t3z";
        TileLoader.refreshCutoff();

        for (int i = 0; i < TMJ.mapTiles.length; i++) {
            if (TMJ.mapTiles[i] == null) {
                continue;
            }
            // The slot is checked again inside the lock, which covers a slot emptied between the
            // outer null test and taking the tile's lock.
            synchronized (TMJ.mapTiles[i]) {    
                if (TMJ.mapTiles[i] != null) {
                    String key = strType + TMJ.mapTiles[i].zoom + "r" + TMJ.mapTiles[i].row + "c" + TMJ.mapTiles[i].column + ".tmj";
                    FileStore.updateRecord(key, -1);
                    TMJ.mapTiles[i] = null;
                    TMJ.tileStatus[i] = 0;
                }
            }
        }
    }

    /**
     * Clear all tiles.
     */
    protected static void clearAll() {
        if (!Settings.vectorMapsEnabled) {
            return;
        }
        // When vector maps are off the method returns before this point, so resizeCache is not
        // reached either.
        TileLoader.refreshCutoff();

        for (int i = 0; i < TMJ.mapTiles.length; i++) {
            if (TMJ.mapTiles[i] != null) {
                synchronized (TMJ.mapTiles[i]) {
                    TMJ.mapTiles[i] = null;
                    TMJ.tileStatus[i] = 0;
                }
            }
        }

        // Leaves every array sized to the current Settings.tileCount, so a changed slot count
        // takes effect after clearing.
        resizeCache();
    }
    
    protected static void resizeCache() {
        // New tile, status and order arrays start empty. Requests are copied for the slots that
        // still exist, so loaders already running stay tracked, and any beyond the new length are
        // dropped.
        TMJ.mapTiles = new Tile[Settings.tileCount];

        TileLoader[] nRequest = new TileLoader[Settings.tileCount];
        System.arraycopy(requests, 0, nRequest, 0, Math.min(requests.length, nRequest.length));
        requests = nRequest;
        
        TMJ.tileStatus = new byte[Settings.tileCount];
        TMJ.tileOrder = new byte[Settings.tileCount];
    }
    
    protected static void clearStale() {
        if (!Settings.vectorMapsEnabled) {
            return;
        }
        TileLoader.refreshCutoff();
        
        for (int i = 0; i < TMJ.mapTiles.length; i++) {    
            // Removes tiles whose status is 0, 7 (not yet on the web), 8 (not cached) or 9 (decode
            // error), so that the next selectTiles pass requests them again.
            if (TMJ.mapTiles[i] != null && (TMJ.tileStatus[i] == 8 || TMJ.tileStatus[i] == 7 || TMJ.tileStatus[i] == 0 || TMJ.tileStatus[i] == 9)) {
                synchronized (TMJ.mapTiles[i]) {
                    TMJ.mapTiles[i] = null;
                    TMJ.tileStatus[i] = 0;
                }
            }
        }
    }

    protected static String describeTiles(boolean describe) {
        StringBuffer tDesc = new StringBuffer();
        long totalData = 0l;
        long totalItems = 0l;

        // The detailed report builds per-slot text first and inserts the totals at the front
        // afterwards, because the sums are only known once the loop ends.
        if (describe) {
            for (int i = 0; i < TMJ.mapTiles.length; i++) {
                if (TMJ.mapTiles[i] == null) {
                    tDesc.append(">Tile " + (i + 1) + ": Not Loaded\n\n");
                } else {
                    tDesc.append(">Tile " + (i + 1));
                    totalData += TMJ.mapTiles[i].dataSize;
                    // Bucket 1 is again left out of the item total, since its elements are already
                    // counted in another bucket.
                    totalItems += TMJ.mapTiles[i].items[0].length + TMJ.mapTiles[i].items[2].length + TMJ.mapTiles[i].items[3].length;
                    
                    if (TMJ.mapTiles[i].dataSize > 0) {
                        tDesc.append(" (" + Formatter.formatSize(TMJ.mapTiles[i].dataSize) + " " + (TMJ.mapTiles[i].items[0].length + TMJ.mapTiles[i].items[2].length + TMJ.mapTiles[i].items[3].length) + "itms)");
                    }

                    // A description starting with "<Desc" is not shown.
                    if (TMJ.mapTiles[i].description != null && !TMJ.mapTiles[i].description.startsWith("<Desc")) {
                        tDesc.append("\n" + TMJ.mapTiles[i].description);
                    }

                    tDesc.append("\nZoom: " + TMJ.mapTiles[i].zoom + ", Row: " + TMJ.mapTiles[i].row + ", Col: " + TMJ.mapTiles[i].column);
                    tDesc.append("\nCentre: " + Formatter.formatLocation(((TMJ.mapTiles[i].east + TMJ.mapTiles[i].west) / 2), ((TMJ.mapTiles[i].south + TMJ.mapTiles[i].north) / 2)));
                    tDesc.append("\nCreated: " + Formatter.formatDate(new Date(TMJ.mapTiles[i].timestamp), 14, true) + "\n");

                    switch (TMJ.tileStatus[i]) {
                        case 1: {
                            tDesc.append("Loaded from Web");
                            break;
                        }
                        case 2: {
                            tDesc.append("Loaded from Cache");
                            break;
                        }
                        case 3: {
                            tDesc.append("Loading started...");
                            break;
                        }
                        case 4: {
                            tDesc.append("Requested from web...");
                            break;
                        }
                        case 5: {
                            tDesc.append("Downloading from web...");
                            break;
                        }
                        case 6: {
                            tDesc.append("Web download failed.");
                            break;
                        }
                        case 7: {
                            tDesc.append("Not yet available on web.");
                            break;
                        }
                        case 8: {
                            tDesc.append("Not cached.");
                            break;
                        }
                        case 9: {
                            tDesc.append("Error decoding tile.");
                            break;
                        }
                    }

                    tDesc.append("\n\n");
                }
            }

            tDesc.insert(0, "Tiles: " + TMJ.mapTiles.length + "\nTotal Size: " + Formatter.formatSize(totalData) + "\nTotal Items: " + totalItems + "\n\n");
        } else {
            // The short form writes one character per slot: "=" for a slot with no loader,
            // otherwise that loader's state.
            for (int i = 0; i < TMJ.mapTiles.length; i++) {    
                if (requests[i] == null) {
                    tDesc.append("=");
                } else {
                    tDesc.append(requests[i].state);
                }
            }
        }

        return tDesc.toString();
    }
}
