/*
 * Holds one map feature (its coordinate array, bounding box, display colour, name and bit flags),
 * prepares it once in the constructor from the global Settings, then answers drawing and selection
 * queries. The constructor fixes the origin, capitalises the name, computes the bounds that
 * hitTest relies on, and derives the colour through the white-flag, contrast, greyscale, night,
 * highlight and black-to-grey rules in that order. hitTest checks the bounds first, then applies a
 * type-specific distance test against the origin, the polyline segments or the centres of paired
 * outline points. simplify turns the paired-outline types 3 and 5 into a plain centre line, and
 * setOsmId may label unnamed elements with their OSM id.
 */
package ralvaria;

public final class MapElement
{
    // Internal static variables
    private final static boolean [] areaTypes = { true, false, false, false,  false, false, false, true,  false, true,  false, false, false, false, false };
    private final static boolean [] lineTypes = { false, false, false, false, true,  false, true,  false, true,  false, false, false, false, false, false };
    /**
     * Flat pairs, with x values at even indexes and y values at odd ones.
     */
    protected float [] points = null;              // The points that make up the map element
    protected float [] altPoints = null;           // A second set of points
    protected short type = 0;                      // Element type index
    protected int color;                           // The on-screen colour for this element
    private int flags;                            // Bit flags for this map element
    protected int index = 0;                       // An index into the type names
    private int osmId = 0;                        // The OSM node/way ID
    protected int nameHash = 0;                    // A hash of the element name (if defined)
    /**
     * The bounds start inverted so the first point in the constructor's loop replaces them; with
     * an empty points array they stay inverted and hitTest rejects every position.
     */
    protected float minX = 90.0f;    // Minimum latitude of the element
    protected float maxX = -90.0f;   // Maximum latitude
    protected float minY = 180.0f;   // Minimum longitude
    protected float maxY = -180.0f;  // Maximum longitude
    protected float originX = 0.0f;  // Exact origin latitude
    protected float originY = 0.0f;  // Exact origin longitude
    protected float secondX = 0.0f;  // Second marker latitude
    protected float secondY = 0.0f;  // Second marker longitude
    protected float lineOffset = 0.0f;
    private float lineWidth = 0.0f; // The line width for linear elements
    protected boolean visible = true; // Is the object visible / selectable?
    protected boolean selectable = true;
    /**
     * Areas get 0 in the constructor; all other elements keep 500.
     */
    protected short drawPriority = 500; // A priority score for drawing
    private String name = null;                    // The name/label for this element (if any)

    public MapElement(short _type, int _color, String _name,
                         int _flags, int _index, float _lineWidth,
                         double firstX, double firstY, double secondX, double secondY,
                         float [] pixelPoints)
    {
        this.type = _type;
        this.points = pixelPoints;
        this.flags = _flags;
        this.index = _index;
        this.lineWidth = _lineWidth;

        // Pre-process the map element from type, flags and colour.  Determines suitable
        // element colours and sets any allowable user-view options.
        int alpha = (_color & 0xFF000000) >> 6;
        // Only the RGB part of the supplied colour feeds the element colour, so color never
        // carries an alpha byte.
        int noAlphaColor = _color & 0x00FFFFFF;
        // Indexes of 111 and above are reset so that getDisplayName falls back to category name 0.
        if (this.type == 9 && this.index >= 111) {
            this.index = 0;
        }
        if (this.isArea()) {
            // Area elements take their origin from the first point, which needs at least two
            // floats in points; the firstX to secondY arguments are then ignored.
            this.originX = this.points[0];
            this.originY = this.points[1];
            this.secondX = this.secondY = 0.0f;
        } else {
            this.originX = (float)firstX;
            this.originY = (float)firstY;
            this.secondX = (float)secondX;
            this.secondY = (float)secondY;
        }
        if (_name == null || _name.length() == 0) {
            this.name = null;
        } else if (_name.length() == 1) {
            // Display single-letter names as upper case
            this.name = _name.toUpperCase();
        } else {
            // Otherwise upper-case the first letter of the name
            this.name = _name.substring(0, 1).toUpperCase() + _name.substring(1);
        }

        // Store a hash of the name in the element
        nameHash = name != null ? this.name.hashCode() : 0;

        // Find the overall element height and width in degrees
        for (int r = 0; r < this.points.length; r += 2) {
            this.minX = Math.min(this.minX, this.points[r]);
            this.maxX = Math.max(this.maxX, this.points[r]);
            this.minY = Math.min(this.minY, this.points[r+1]);
            this.maxY = Math.max(this.maxY, this.points[r+1]);
        }

        // Flag 16 elements turn white when sectionFlagsH[14] is set or in any non-zero colour
        // style (off-white 0xEEEEEE in the latter), clearing flag 4; in the default style with
        // dayBrightness above zero, type 3 instead takes colour 21 from Settings and sets flag 4.
        if (this.hasFlag(16)) {
            // Change colours to white (off-white in night mode)
            if (Settings.sectionFlagsH[14] || Settings.colorStyle != 0) {
                noAlphaColor = 0x00FFFFFF;
                this.setFlag(4, false);
                if (Settings.colorStyle != 0) {
                    noAlphaColor = 0x00EEEEEE;
                }
            }
            if (Settings.dayBrightness > 0 && this.type == 3 && Settings.colorStyle == 0) {
                noAlphaColor = Settings.colorFor(21);
                this.setFlag(4, true);
            }
        }
        this.color = noAlphaColor;

        // Channel processing runs for greyscale, any contrast setting, or line types; otherwise
        // color keeps the value set above.
        if (Settings.sectionFlagsH[11] || Settings.contrastIndex > 0 || this.isLine()) {
            int colR = (noAlphaColor >> 16) & 0x00FF;
            int colG = (noAlphaColor >> 8) & 0x00FF;
            int colB = noAlphaColor & 0x00FF;
            // Contrast 1 squares each channel over 256, e.g. 200 becomes 156; contrast 2 applies
            // this three times (200, 156, 121, 94), darkening mid tones much more; contrast 3
            // moves channels halfway toward white in the default style or halves them otherwise.
            if (Settings.contrastIndex == 1) {
                colR = (colR * colR) / 256;
                colG = (colG * colG) / 256;
                colB = (colB * colB) / 256;
            } else if (Settings.contrastIndex == 2) {
                colR = (((colR * colR) / 256 * colR) / 256 * colR) / 256; 
                colG = (((colG * colG) / 256 * colG) / 256 * colG) / 256;
                colB = (((colB * colB) / 256 * colB) / 256 * colB) / 256;
            } else if (Settings.contrastIndex == 3) {
                if (Settings.colorStyle == 0) {
                    colR = 128 + (colR / 2);
                    colG = 128 + (colG / 2);
                    colB = 128 + (colB / 2);
                } else {
                    colR = colR / 2;
                    colG = colG / 2;
                    colB = colB / 2;
                }
            }
            // Greyscale weights red 0.3, green 0.5 and blue 0.2, e.g. (200, 100, 50) gives (600 +
            // 500 + 100) / 10 = 120 for all three channels.
            if (Settings.sectionFlagsH[11]) {
                colR = (colR * 3 + colG * 5 + colB * 2) / 10;
                colG = colR; colB = colR;
            }
            // In non-default colour styles lines are darkened to a third after the other steps.
            if (Settings.colorStyle != 0 && this.isLine()) {
                colR = colR / 3; colG = colG / 3; colB = colB / 3;
            }
            this.color = (colR << 16) | (colG << 8) | colB;
        }
        // With sectionFlagsH[12] set, flag 4096 elements override every earlier colour with green
        // and swap flag 16 for flag 4.
        if (Settings.sectionFlagsH[12]) {
            if (this.hasFlag(4096)) {
                 if (this.hasFlag(16)) {
                     this.setFlag(16, false);
                     this.setFlag(4, true);
                 }
                 // Highlight in green
                 if (Settings.colorStyle == 0) {
                     this.color = 0x00FF00;
                 } else {
                     this.color = 0x88FF88;
                 }
            }
        }
        // A black result is replaced by grey in non-default styles.
        if (Settings.colorStyle != 0 && this.color == 0) {
            this.color = 0x666666;
        }

        if (this.isArea()) {
            this.drawPriority = 0;
        }
    }

    /**
     * Channels summing over 400 are halved toward black, the rest are moved halfway to white, e.g.
     * 0xFFFFFF gives 0x7F7F7F and 0x000000 gives 0x808080.
     */
    protected static int lightenColor(int rgb)
    {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        if (red + green + blue > 400) {
            red = red / 2; green = green / 2; blue = blue / 2;
        } else {
            red = 128 + red / 2; green = 128 + green / 2; blue = 128 + blue / 2;
        }
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Scales every channel by a factor chosen by contrastIndex: a third for 1, zero for 2, three
     * quarters for 3 and half otherwise, e.g. 0x00FF00 gives 0x007F00 by default.
     */
    protected final int dimmedColor()
    {
        switch(Settings.contrastIndex) {
            case 1: return (((color >> 16) & 0xFF) / 3) << 16 | (((color >> 8) & 0xFF) / 3) << 8 | ((color & 0xFF) / 3);
            case 2: return 0;
            case 3: return (((color >> 16) & 0xFF) * 3 / 4) << 16 | (((color >> 8) & 0xFF) * 3 / 4) << 8 | ((color & 0xFF) * 3 / 4);
            default: return (((color >> 16) & 0xFF) >> 1) << 16 | (((color >> 8) & 0xFF) >> 1) << 8 | ((color & 0xFF) >> 1);
        }
    }

    protected final void simplify()
    {
        // Only types 3 and 5 store each node as two points (four floats); other types are left
        // untouched.
        if (this.type != 3 && this.type != 5) {
            return;
        }
        // Each node's two points are averaged into one centre point, so 4N floats become 2N. For
        // type 3 the first node is skipped: 12 floats (three nodes) give nodes 1 and 2 as four
        // floats, while type 5 gives all three as six floats.
        int feFirstPoint = 0;
        int feTerminalPoint = this.points.length / 2;
        int nodesCount = this.points.length / 2;
        if (this.type == 3) {
            feFirstPoint = 2;
            feTerminalPoint = this.points.length / 2 - 1;
            nodesCount = this.points.length / 2 - 2;
        }
        float [] feaPoints = new float[nodesCount];
        for (int p = feFirstPoint; p < feTerminalPoint; p+=2) {
            // p counts floats in the output, so p << 1 is the start of the matching node in the
            // input.
            feaPoints[p - feFirstPoint] = (this.points[p << 1] + this.points[(p << 1) + 2]) / 2.0f;
            feaPoints[p + 1 - feFirstPoint] = (this.points[(p << 1) + 1] + this.points[(p << 1) + 3]) / 2.0f;
        }
        this.points = feaPoints;
        // From here on the element is tested and drawn as type 1, a polyline.
        this.type = 1; // Just a basic line
    }

    protected final void setOsmId(int id)
    {
        this.osmId = id;
        // Only unnamed elements (nameHash 0) with a non-zero origin are labelled, and only when
        // sectionFlagsH[12] is set; an id of 0 never produces a name.
        if (Settings.sectionFlagsH[12] && this.osmId != 0 && this.nameHash == 0
                && (this.originX != 0 || this.originY != 0)) {
            // Flag 4194304 gives a node label for any type, while flag 2097152 labels only types 3
            // and 5 as ways; both then set flags 32 and 128.
            if (this.hasFlag(4194304)) {
                this.name = "OSM Node " + this.osmId;
                this.nameHash = this.name.hashCode();
                this.setFlag(32, true);
                this.setFlag(128, true);
            } else if (this.hasFlag(2097152) &&
                       (this.type == 3 || this.type == 5)) {
                this.name = "OSM Way " + this.osmId;
                this.nameHash = this.name.hashCode();
                this.setFlag(32, true);
                this.setFlag(128, true);
            }
        }
    }

    protected final int getOsmId()
    {
        return this.osmId;
    }

    protected final boolean isArea()
    {
        return MapElement.areaTypes[this.type];
    }

    protected final boolean isLine()
    {
        return MapElement.lineTypes[this.type];
    }

    protected final short getType()
    {
        return this.type;
    }

    protected final String getName()
    {
        return this.name;
    }

    /**
     * Falls back to the category name at index for type 9, and to "No Name" otherwise; the stored
     * name is not changed.
     */
    protected final String getDisplayName()
    {
        if (this.name != null && this.name.length() > 0) {
            return this.name;
        }
        if (this.type == 9) {
            return Settings.categoryNames[this.index];
        }
        return "No Name";
    }

    protected final void setName(String _name)
    {
        this.name = _name;
    }

    protected final boolean hasName()
    {
        return (this.name == null || this.name.length() <= 0) ? false : true;
    }

    protected final boolean hasFlag(int flg)
    {
        return (this.flags & flg) != 0;
    }

    protected final float getLineWidth()
    {
        return this.lineWidth;
    }

    /**
     * Clearing uses XOR only when the bit is set, which for the single-bit values passed here
     * matches flags &= ~bit.
     */
    private void setFlag(int bit, boolean on)
    {
        if (on) {
            this.flags |= bit;
        } else {
            if ((this.flags & bit) != 0) {
                this.flags ^= bit;
            }
        }
    }

    protected final int getIndex()
    {
        return this.index;
    }

    /**
     * Returns the field itself, so callers share the element's array; simplify replaces it with a
     * new one.
     */
    protected final float[] getPoints()
    {
        return this.points;
    }

    protected final float [] getAltPoints()
    {
        return this.altPoints;
    }

    protected final int getColor()
    {
        return this.color;
    }

    protected final void resetColor(int c)
    {
        this.color = 0x88;
    }

    /**
     * Produces e.g. "Park P12A0 OSM42 0xff00": name, point and alt-point float counts, OSM id and
     * unpadded hex colour.
     */
    protected final String describe()
    {
        return this.getDisplayName() + " P" + this.points.length +
                 "A" + (this.altPoints == null ? 0 : this.altPoints.length) + " OSM" +
                 (this.osmId) +
                 " 0x" +
                 (Integer.toHexString(this.color));
    }

    /**
     * x and y are in the same units and order as points; positions outside the bounding box fail
     * at once, before any per-type test.
     */
    protected final boolean hitTest(double x, double y, float adjFactor)
    {
        if (this.minX > x || this.maxX < x ||
            this.minY > y || this.maxY < y) {
            return false;
        }
        float px, py, cx, cy;
        switch(this.type) {
            case 0: case 4: case 6: case 8: case 9: {
                // Point-like types match within 0.0018 of the origin, compared as squared
                // distances to avoid a square root.
                final float tolerance = 0.0009f * 2;
                float square = tolerance * tolerance;
                if ((float)((x - this.originX) * (x - this.originX) +
                            (y - this.originY) * (y - this.originY)) < square) {
                    return true;
                }
                break;
            }
            case 1: case 2: {
                final float tolerance = 0.00045f * 2;
                float square = tolerance * tolerance;
                px = this.points[0];
                py = this.points[1];
                // Each segment is tested only when the position lies inside its box; the squared
                // cross product over the squared segment length gives the squared perpendicular
                // distance, compared with 0.0009 squared.
                for (int n = 2; n < this.points.length; n += 2) {
                    cx = this.points[n];
                    cy = this.points[n+1];
                    if (x >= Math.min(px, cx) && x <= Math.max(px, cx) &&
                        y >= Math.min(py, cy) && y <= Math.max(py, cy)) {
                        float dist = (float)Math.abs((((y - py) * (cx - px)) - ((cy - py) * (x - px))) *
                                                      (((y - py) * (cx - px)) - ((cy - py) * (x - px)))) /
                                       ((cy - py) * (cy - py) + (cx - px) * (cx - px));
                        if (dist < square) {
                            return true;
                        }
                    }
                    px = cx;
                    py = cy;
                }
                break;
            }
            case 3: case 5: {
                // Outline types rebuild the centre line from point pairs as simplify does, with a
                // tolerance of twice the line width.
                float radius = this.lineWidth * 2;
                float square = radius * radius;
                px = (this.points[0] + this.points[2]) / 2.0f;
                py = (this.points[1] + this.points[3]) / 2.0f;
                for (int n = 4; n < this.points.length; n += 4) {
                    cx = (this.points[n] + this.points[n+2]) / 2.0f;
                    cy = (this.points[n+1] + this.points[n+3]) / 2.0f;
                    if (x + square >= Math.min(px, cx) && x - square <= Math.max(px, cx) &&
                        y + square >= Math.min(py, cy) && y - square <= Math.max(py, cy)) {
                        float dist = (float)Math.abs((((y - py) * (cx - px)) - ((cy - py) * (x - px))) *
                                                      (((y - py) * (cx - px)) - ((cy - py) * (x - px)))) /
                                       ((cy - py) * (cy - py) + (cx - px) * (cx - px));
                        if (dist < square) {
                            return true;
                        }
                    }
                    px = cx;
                    py = cy;
                }
                break;
            }
            // Type 7 and any other unlisted type are never matched.
            case 7: default: {
                break;
            }
        }
        return false;
    }
}
