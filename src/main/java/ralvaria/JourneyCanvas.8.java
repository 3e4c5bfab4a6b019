/*
 * Draws a waypoint list screen on a MIDP Canvas. A strip of tabs runs across the top, and below it
 * a window of rows from AppState.filteredWaypoints. The row at listIndex is expanded to show
 * status text, an icon and a direction arrow, and a scroll bar is drawn when the list overflows.
 * Static helpers clip text and animate it when it is too wide, draw a string split at a separator
 * in two fonts, and tile a background image behind highlighted text. Animation comes from the
 * static currentTime, frameCounter2 and actionStartTime, so moving text only changes when those
 * values change between paints. Many int and double fields are scratch values that one drawing
 * step writes and the next step reads.
 */
package ralvaria;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout is computed from the static screenWidth and screenHeight. These start at 176 by 220 and
 * are read by every fill, clip and centering calculation below.
 */
public final class JourneyCanvas extends Canvas implements Runnable {
    protected static int screenWidth = 176;
    protected static int screenHeight = 220;
    protected static int maxScreenSize = 320;
    /**
     * The MIDP Font constants here are face 0 = FACE_SYSTEM, style 0 = plain and 1 = bold, and
     * size 8 = small, 0 = medium and 16 = large. drawSplitTextWidth relies on these size values
     * when it steps a font down.
     */
    protected Font smallFont = Font.getFont(0, 0, 8);
    protected Font mediumFont = Font.getFont(0, 0, 0);
    protected Font smallBoldFont = Font.getFont(0, 1, 8);
    protected Font mediumBoldFont = Font.getFont(0, 1, 0);
    protected Font largeBoldFont = Font.getFont(0, 1, 16);
    /**
     * Height of the tab strip. It is also reused inside each row as the offset to the label
     * baseline (cellY + headerHeight - 3).
     */
    protected static short headerHeight = 24;
    private int cellX;
    private int cellY;
    /**
     * Width of the left column that holds the short distance and the arrow: the small bold width
     * of "1999km" plus cellX. It is recomputed on every paint.
     */
    private int distanceColumnWidth;
    private int lastKeyCount;
    private int dragStartX2;
    private int arrowTipY;
    private int arrowDeltaX;
    private int arrowDeltaY;
    private int arrowBaseX;
    private int arrowBaseY;
    private int refreshCounter;
    /**
     * Despite its name, this holds the pixel width of one collapsed tab in the header.
     */
    private int selectedIndex;
    /**
     * First tab index to draw: 0 when AppState.defaultWaypointCount is positive, otherwise 1,
     * which hides tab 0.
     */
    private int cutIndex;
    /**
     * One past the last tab index: 10 when search results exist (adding tab 9), otherwise 9.
     */
    private int frameCounter3;
    /**
     * Number of visible tabs. The active tab gets whatever width the frameCount - 1 collapsed tabs
     * leave over.
     */
    private int frameCount;
    private int itemColor;
    private String statusText = null;
    private double lastDistance;
    private double cosBearing;
    private double bearingRadians;
    private double arrowLength;
    private double altitude;
    private double arrowOffset;
    /**
     * drawScrollingText reads only indices 0 to 355 in steps of 5, because it takes 5 * k modulo
     * 360.
     */
    protected static float[] cosTable = new float[1800];
    /**
     * Reference time for text animation. Scroll offsets grow with currentTime - actionStartTime.
     */
    private static long actionStartTime = 0L;
    protected static Image logoImage;
    protected static Image iconImage;
    /**
     * Indexed by lookupValue(15), which must therefore yield 0 or 1, and the chosen image must be
     * loaded before fillBackgroundTiles runs.
     */
    private Image[] backgroundTiles = new Image[2];
    private Font customFont = null;
    private Font gaugeFont = null;
    private int cellHeight = 40;
    /**
     * Clock read by drawWaypointList for recency colors and the 4-second link/coordinate toggle,
     * and by drawScrollingText for animation.
     */
    protected static long currentTime;
    protected static int frameCounter2;
    /**
     * Index of the active tab. It also picks the row color scheme: tab 0 and tab 9 use
     * channel-swapped variants.
     */
    protected static byte activeListIndex;
    private int listIndex = 0;
    /**
     * Extra height added to rows below the expanded one. It is reset to 0 each paint and set to 2
     * * itemStep once the selected row is drawn.
     */
    private int listPageSize = 40;
    /**
     * Index in filteredWaypoints of the first visible row. It is kept between paints, so the
     * window stays put while the selection moves inside it.
     */
    private int listScrollTop = 0;
    private short listVisibleCount = 10;
    protected static byte selectedIconSize;
    protected static byte normalIconSize;
    /**
     * Height in pixels of one collapsed row. The expanded row is three times this.
     */
    private byte itemStep = 20;

    /**
     * Paints the whole screen in this order: background, tab header, rows until the screen bottom
     * is passed, then either the scroll bar or the empty-list message. It reads AppState and
     * Settings directly and keeps listIndex and listScrollTop between paints.
     */
    private void drawWaypointList(final Graphics graphics) {
        graphics.setColor(lookupValue(0));
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(lookupValue(1));
        // This must be zeroed before the row loop, or every row would be shifted down by last
        // paint's expansion.
        listPageSize = 0;
        cellX = 2;
        distanceColumnWidth = smallBoldFont.stringWidth("1999km") + cellX;
        // Clamps the selection to the last waypoint. An empty list leaves listIndex at 0, and the
        // loop then draws only filler stripes.
        if (listIndex >= AppState.filteredWaypoints.size() ){
            listIndex = Math.max(0, AppState.filteredWaypoints.size()-1);
        }
        // Re-centres the window only when the selection has left it. For example, with 30
        // waypoints, listIndex 25 and 10 visible rows, the top becomes max(0, min(20, 20)) = 20.
        // With 5 waypoints the top is always clamped to 0. Row shading is then seeded from the
        // parity of listScrollTop.
        if (listIndex < listScrollTop || listIndex >= listScrollTop + listVisibleCount) {
            listScrollTop = Math.max(0, Math.min(listIndex - listVisibleCount / 2, AppState.filteredWaypoints.size() - listVisibleCount));
        }
        // rows alternate between two background shades
        boolean shadeRow = listScrollTop % 2 == 0;

        // Collapsed tab width is the width of "2. " on screens wider than 120 pixels, otherwise a
        // fixed 9 pixels.
        if (screenWidth > 120) {
            selectedIndex = smallFont.stringWidth("2. ");
        } else {
            selectedIndex = 9;
        }
        if (AppState.defaultWaypointCount > 0) {
            this.cutIndex = 0;
        } else {
            this.cutIndex = 1;
        }
        // one extra tab when there are search results
        if (AppState.searchResults.size() > 0) {
            frameCounter3 = 10;
        } else {
            frameCounter3 = 9;
        }
        // With tabs 0 to 8 shown, frameCount is 9. Without tab 0 and with search results (tabs 1
        // to 9) it is also 9.
        frameCount = frameCounter3 - this.cutIndex;

        graphics.setFont(smallFont);

        graphics.setColor(lookupValue(13));
        graphics.fillRect(0, 2, screenWidth, headerHeight - 3);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 4);
        graphics.drawLine(0, headerHeight - 1, screenWidth, headerHeight - 1);
        graphics.setColor(lookupValue(1));
        int tab = this.cutIndex;
        // Tabs up to the active one are packed from the left edge and later tabs from the right
        // edge. For example, width 176, tab width 12, 9 tabs and active tab 3 give tab 3 at x 36
        // with width 176 - 8 * 12 = 80, and tab 4 at 176 - 5 * 12 = 116, exactly where the active
        // tab ends.
        while (tab < frameCounter3) {
            if (tab <= activeListIndex) {
                dragStartX2 = (tab - this.cutIndex) * selectedIndex;
            } else {
                dragStartX2 = screenWidth - (frameCounter3 - tab) * selectedIndex;
            }
            if (tab == activeListIndex) {
                // Tabs 0 and 9 take the channel-swapped form of lookupValue(9). The row loop uses
                // the same transforms, so the list colors match the active tab.
                if (tab == 0) {
                    graphics.setColor(swapRedBlue(lookupValue(9)));
                } else if (tab == 9) {
                    graphics.setColor(swapGreenBlue(lookupValue(9)));
                } else {
                    graphics.setColor(lookupValue(10));
                }
                // The same expression screenWidth - (frameCount - 1) * selectedIndex gives the
                // active tab's width here, its right corner triangle, and its centred label.
                graphics.fillRect(dragStartX2 + 1, 0, screenWidth - (frameCount - 1) * selectedIndex - 1, headerHeight);
                graphics.setColor(0);
                graphics.drawLine(dragStartX2, 2, dragStartX2, headerHeight - 2);
                graphics.fillTriangle(dragStartX2, 0, dragStartX2, 4, dragStartX2 + 4, 0);
                graphics.fillTriangle(dragStartX2 + (screenWidth - (frameCount - 1) * selectedIndex), 0, dragStartX2 + (screenWidth - (frameCount - 1) * selectedIndex), 3, dragStartX2 + (screenWidth - (frameCount - 1) * selectedIndex) - 3, 0);
                graphics.setFont(smallBoldFont);
                graphics.setColor(lookupValue(1));

                // Indices below 9 show Settings.groupNames with AppState.categoryCounts, and index
                // 9 shows the search result count. Align 1 is Graphics.HCENTER, so x is the centre
                // of the active tab.
                drawScrollingText( graphics, (tab < 9) ? (Settings.groupNames[tab] + " [" + AppState.categoryCounts[tab] + "]") : ("Search Results [" + AppState.searchResults.size() + "]"), dragStartX2 + (screenWidth - (frameCount - 1) * selectedIndex)/2, headerHeight -1, screenWidth - (frameCount - 1) * selectedIndex - 4, 1, Graphics.BOTTOM, true );

                graphics.setFont(smallFont);
            } else {
                graphics.setColor(0);
                graphics.drawLine(dragStartX2, 2, dragStartX2, headerHeight - 2);
                graphics.setColor(lookupValue(1));

                // Collapsed tabs show only a short marker: "L" for 0, "R" for 9, or the index
                // itself.
                graphics.drawString((tab == 0 ? "L" : (tab == 9) ? "R" : String.valueOf(tab)), dragStartX2 + selectedIndex / 2, headerHeight, Graphics.BOTTOM | Graphics.HCENTER );
            }
            ++tab;

        }
        cellY = 0;
        int row = 0;
        // The loop tests the previous row's top, so it keeps drawing until a row starts at or past
        // the screen bottom. Rows beyond the list become filler stripes.
        while ( cellY < screenHeight) {
            // Example with itemStep 20 and headerHeight 24: row 0 starts at 24. If row 1 is
            // selected it starts at 44 and is 60 tall. Row 2 then starts at 24 + 40 + 40 = 104,
            // just below it.
            cellY = headerHeight + itemStep * row + listPageSize;
            // A real waypoint is drawn only if the row is inside the visible count and its index
            // lies inside the filtered list.
            if (row < listVisibleCount && row + listScrollTop < AppState.filteredWaypoints.size()) {
                // initCoords is called before any of the waypoint's fields are read below.
                final Waypoint2 waypoint;
                (waypoint = (Waypoint2)AppState.filteredWaypoints.elementAt(row + listScrollTop)).initCoords();
                // Unflagged waypoints use lookupValue(1). Flagged ones use lookupValue(14) when
                // older than 86400000 ms (24 hours), lookupValue(1) when older than 300000 ms (5
                // minutes), and a fixed literal color when more recent.
                if (!waypoint.flagged) {
                    itemColor = lookupValue(1);
                } else if (waypoint.location.time < currentTime - 86400000L) {
                    itemColor = lookupValue(14);
                } else if (waypoint.location.time < currentTime - 300000L) {
                    itemColor = lookupValue(1);
                } else {
                    itemColor = 8912896;
                }
                if (row + listScrollTop == listIndex) {
                    // Setting this here both triples the selected row's height and shifts every
                    // later row down by two steps.
                    listPageSize = itemStep << 1;
                    if (AppState.activeWaypoint == waypoint) {
                        graphics.setColor(lookupValue(8));
                    } else {
                        graphics.setColor(lookupValue(11));
                    }

                    // The fill leaves a one-pixel gap at top and bottom, giving 58 pixels with
                    // itemStep 20. The outline starts at x = -1 so its left edge is off-screen.
                    graphics.fillRect( 0,
                                        cellY+1,
                                        screenWidth,
                                        itemStep + listPageSize -2);

                    graphics.setColor(lookupValue(1));
                    graphics.drawRect( -1,
                                        cellY+1,
                                        screenWidth,
                                        itemStep + listPageSize -2);

                    graphics.setFont(smallFont);
                    // alternate every 4 seconds between the link and the coordinates
                    switch ((int)((currentTime / 4000L) % 2L)) {
                        // Case 0 falls through to default when the link is null or empty, so the
                        // coordinates are shown instead of a blank line.
                        case 0: {
                            if (waypoint.link != null && waypoint.link.length() > 0) {
                                this.statusText = waypoint.link;
                                break;
                            }
                        }
                        default: {
                            // Altitude is appended only when it is not exactly 0.0f.
                            this.statusText = Formatter.formatCoordinate(waypoint.location.latitude, "NS") + "  " + Formatter.formatCoordinate(waypoint.location.longitude, "EW") + ((waypoint.location.altitude == 0.0f) ? "" : (" Alt=" + Formatter.formatAltitude(waypoint.location.altitude)));
                            break;
                        }
                    }
                    // When another waypoint is active, the line is prefixed with the distance and
                    // bearing from this waypoint to it, separated by a bullet.
                    if (AppState.activeWaypoint != waypoint && AppState.activeWaypoint != null) {
                        this.statusText = "Dist. to " + AppState.activeWaypoint.getName() + " = " + Formatter.formatDistance(GeoMath.greatCircleDistance(waypoint.location, AppState.activeWaypoint.location)) + " " + Formatter.formatBearing(GeoMath.bearing(waypoint.location, AppState.activeWaypoint.location), true) + " \u2022 " + this.statusText;
                    }

                    // Status text goes on the lowest line of the expanded row, listPageSize pixels
                    // below its top. Align 4 is Graphics.LEFT.
                    drawScrollingText( graphics, this.statusText, distanceColumnWidth, cellY+listPageSize+1, screenWidth - distanceColumnWidth -3, 4, Graphics.TOP, true );
                    // Flagged waypoints with a timestamp alternate between the time and the
                    // distance/bearing every 4 steps of frameCounter2. Others always show mapY
                    // through formatDistance and mapX through formatBearing.
                    if (waypoint.flagged && waypoint.location.time > 0L && frameCounter2 / 4 % 2 == 0) {
                        this.statusText = Formatter.formatTime(waypoint.location.time, 9);
                    } else {
                        this.statusText = Formatter.formatDistance(waypoint.mapY) + " " + Formatter.formatBearing(waypoint.mapX, true);
                    }
                    graphics.setColor(itemColor);
                    // Icons are drawn only for iconType 1 to 127, and only when an icon size is
                    // configured.
                    if (waypoint.iconType > 0 && waypoint.iconType < 128 && selectedIconSize > 0) {
                        graphics.setFont(mediumBoldFont);
                        // The sheet has 8 icons per row. For example, iconType 11 with size 32
                        // reads from (96, 32) and crops to 30 by 30 pixels (15/16 of the cell).
                        drawImageRegion( graphics,
                                        logoImage,
                                selectedIconSize*(waypoint.iconType % 8),
                                selectedIconSize*(waypoint.iconType / 8),
                                (selectedIconSize*15)/16,
                                (selectedIconSize*15)/16,
                                           distanceColumnWidth + 2,
                                           cellY+headerHeight,
                                           Graphics.VCENTER | Graphics.HCENTER );

                        drawScrollingText( graphics,
                                waypoint.label,
                                distanceColumnWidth + selectedIconSize/2,
                                cellY+headerHeight-1,
                                screenWidth - distanceColumnWidth - selectedIconSize/2 - 3,
                                4, Graphics.BASELINE,
                                true);

                        graphics.setFont(smallBoldFont);
                        graphics.drawString( this.statusText,
                                distanceColumnWidth+ selectedIconSize/2,
                                   cellY+headerHeight+3,
                                   Graphics.TOP | Graphics.LEFT );
                    } else {
                        graphics.setFont(mediumBoldFont);
                        drawScrollingText( graphics, waypoint.label,
                                distanceColumnWidth,
                                cellY+headerHeight-1,
                                screenWidth - distanceColumnWidth - 3,
                                4, Graphics.BASELINE,
                                true);

                        graphics.setFont(smallBoldFont);
                        graphics.drawString(this.statusText, distanceColumnWidth, cellY+headerHeight+3, Graphics.TOP | Graphics.LEFT );
                    }
                    // direction arrow in the left column
                    this.bearingRadians = Math.toRadians(waypoint.mapX - AppState.lastDescent);
                    // The arrow angle is mapX minus AppState.lastDescent in radians. Here
                    // lastDistance holds its sine and cosBearing its cosine, so 0 points up and 90
                    // degrees points right on the downward-y screen.
                    graphics.setColor(lookupValue(1));
                    this.arrowLength = (distanceColumnWidth / 2);
                    this.altitude = (distanceColumnWidth / 2) - 2;
                    this.arrowOffset = (distanceColumnWidth / 6);
                    this.lastDistance = Math.sin(this.bearingRadians);
                    this.cosBearing = Math.cos(this.bearingRadians);
                    // Half the expanded row height: (20 + 40) / 2 = 30 with itemStep 20. This is
                    // the arrow's vertical centre.
                    refreshCounter = (itemStep + listPageSize) / 2;
                    // The two base points lie arrowOffset on either side of the column centre,
                    // perpendicular to the direction (cos, sin). The arrowDelta values step
                    // altitude pixels along the direction (sin, -cos).
                    dragStartX2 = distanceColumnWidth / 2 + (int)(this.arrowOffset * this.cosBearing);
                    arrowTipY = cellY + refreshCounter + (int)(this.arrowOffset * this.lastDistance);
                    arrowDeltaX = (int)(this.altitude * this.lastDistance);
                    arrowDeltaY = -(int)(this.altitude * this.cosBearing);
                    arrowBaseX = distanceColumnWidth / 2 - (int)(this.arrowOffset * this.cosBearing);
                    arrowBaseY = cellY + refreshCounter - (int)(this.arrowOffset * this.lastDistance);
                    // The first triangle has its base moved back by altitude and its tip half
                    // arrowLength ahead, forming the shaft. The second has its base at the centre
                    // and its tip a full arrowLength ahead, forming the head.
                    graphics.fillTriangle(dragStartX2 - arrowDeltaX, arrowTipY - arrowDeltaY, arrowBaseX - arrowDeltaX, arrowBaseY - arrowDeltaY, distanceColumnWidth / 2 + (int)(this.arrowLength * this.lastDistance) / 2, cellY + refreshCounter - (int)(this.arrowLength * this.cosBearing) / 2);
                    graphics.fillTriangle(dragStartX2, arrowTipY, arrowBaseX, arrowBaseY, distanceColumnWidth / 2 + (int)(this.arrowLength * this.lastDistance), cellY + refreshCounter - (int)(this.arrowLength * this.cosBearing));
                } else {
                    // Ordinary rows alternate between lookupValue(9) and lookupValue(10), swapped
                    // for tabs 0 and 9. The active waypoint overrides this with lookupValue(8).
                    if (activeListIndex == 0) {
                        if (shadeRow) {
                            graphics.setColor(swapRedBlue(lookupValue(9)));
                        } else {
                            graphics.setColor(swapRedBlue(lookupValue(10)));
                        }
                    } else if (activeListIndex == 9) {
                        if (shadeRow) {
                            graphics.setColor(swapGreenBlue(lookupValue(9)));
                        } else {
                            graphics.setColor(swapGreenBlue(lookupValue(10)));
                        }
                    } else if (shadeRow) {
                        graphics.setColor(lookupValue(9));
                    } else {
                        graphics.setColor(lookupValue(10));
                    }
                    // The active waypoint keeps its override color even in a collapsed row, and it
                    // also gets an outline.
                    if (AppState.activeWaypoint == waypoint) {
                        graphics.setColor(lookupValue(8));
                    }

                    graphics.fillRect( 0,
                                    cellY +1,
                                    screenWidth,
                                    itemStep -1);

                    graphics.setColor(lookupValue(1));
                    if (AppState.activeWaypoint == waypoint) {
                        graphics.drawRect( -1,
                                        cellY +1,
                                        screenWidth,
                                        itemStep -1);
                    }
                    graphics.setFont(smallFont);
                    // The short distance is right-aligned so it ends 2 pixels inside the left
                    // column, on the same baseline as the label.
                    graphics.drawString( Formatter.formatShortDistance(waypoint.mapY),
                                        distanceColumnWidth -2,
                                        cellY+headerHeight-3,
                                        Graphics.BASELINE | Graphics.RIGHT );
                    graphics.setColor(itemColor);
                    graphics.setFont(smallBoldFont);
                    // Collapsed rows use iconImage with normalIconSize and the same 8-per-row
                    // indexing. The label starts after the icon instead of at the column edge.
                    if (waypoint.iconType > 0 && waypoint.iconType < 128 && normalIconSize > 0) {
                        drawImageRegion( graphics,
                                iconImage,
                                normalIconSize*(waypoint.iconType % 8),
                                normalIconSize*(waypoint.iconType / 8),
                                (normalIconSize*15)/16,
                                (normalIconSize*15)/16,
                                distanceColumnWidth -1+ normalIconSize/2,
                                cellY+(headerHeight << 1)/3,
                                Graphics.VCENTER | Graphics.HCENTER );

                        graphics.drawString(waypoint.label,
                                distanceColumnWidth + normalIconSize,
                                cellY+headerHeight-3,
                                Graphics.BASELINE | Graphics.LEFT );
                    } else {
                        graphics.drawString( waypoint.label,
                                            distanceColumnWidth,
                                            cellY+headerHeight-3,
                                            Graphics.BASELINE | Graphics.LEFT );
                    }
                    // Shading toggles only after collapsed and filler rows, not after the expanded
                    // row, so the stripes keep alternating around it.
                    shadeRow = (!shadeRow);
                }
            } else {
                // Filler rows below the list keep the stripe pattern, so the whole screen stays
                // covered.
                if (activeListIndex == 0) {
                    if (shadeRow) {
                        graphics.setColor(swapRedBlue(lookupValue(9)));
                    } else {
                        graphics.setColor(swapRedBlue(lookupValue(10)));
                    }
                } else if (activeListIndex == 9) {
                    if (shadeRow) {
                        graphics.setColor(swapGreenBlue(lookupValue(9)));
                    } else {
                        graphics.setColor(swapGreenBlue(lookupValue(10)));
                    }
                } else if (shadeRow) {
                    graphics.setColor(lookupValue(9));
                } else {
                    graphics.setColor(lookupValue(10));
                }

                graphics.fillRect( 0,
                        cellY +1,
                        screenWidth,
                        itemStep -1);
                shadeRow = (!shadeRow);
            }
            ++row;
        }
        // The scroll bar appears only when the list fills at least the window. This also keeps the
        // division by size below from seeing zero.
        if (AppState.filteredWaypoints.size() >= listVisibleCount) {
            // scroll bar
            graphics.setColor(lookupValue(9));
            graphics.fillRect( screenWidth-2,
				headerHeight,
				2,
				screenHeight - headerHeight);

            graphics.setColor(128);
            // The thumb's position and length scale by the list size. For example, a 196-pixel
            // track, 40 waypoints and top 20 give a thumb at y 24 + 98 = 122, 49 pixels long.
            graphics.fillRect( screenWidth-3,
				headerHeight + ((screenHeight - headerHeight )*listScrollTop)/AppState.filteredWaypoints.size(),
				3,
				((screenHeight - headerHeight )*listVisibleCount)/AppState.filteredWaypoints.size() );


            graphics.setColor(lookupValue(1));
            // Up and down triangles appear only when there are rows hidden above or below the
            // window.
            if (listScrollTop > 0){
                graphics.fillTriangle(  screenWidth -10,
					headerHeight,
					screenWidth -15,
					headerHeight + itemStep/3,
					screenWidth - 5,
					headerHeight + itemStep/3);
            }
            if (listScrollTop + listVisibleCount < AppState.filteredWaypoints.size()) {
                graphics.fillTriangle(  screenWidth - 10,
					screenHeight,
					screenWidth - 15,
					screenHeight - itemStep/3,
					screenWidth - 5,
					screenHeight - itemStep/3);
            }
        } else if (AppState.filteredWaypoints.size() == 0) {
            // With no waypoints the message is centred roughly halfway down the row area.
            graphics.setColor(lookupValue(14));
            graphics.setFont(smallFont);
            graphics.drawString( "{No Waypoints}", screenWidth/2, headerHeight + itemStep * (listVisibleCount/ 2) + mediumFont.getBaselinePosition(), Graphics.BASELINE | Graphics.HCENTER );
        }
    }

    // swaps the red and blue channels of an RGB color
    protected static int swapRedBlue(final int color) {
        // Bits above 23 are dropped. For example, 0x112233 becomes 0x332211.
        return ((color >> 16 & 0xFF) | (color >> 8 & 0xFF) << 8 | (color & 0xFF) << 16);
    }

    // rotates the channels of an RGB color: R<-G, G<-B, B<-R
    private static int swapGreenBlue(final int color) {
        // Bits above 23 are dropped. For example, 0x112233 gives 0x113322: red stays, and green
        // and blue trade places.
        return ((color >> 8 & 0xFF) | (color & 0xFF) << 8 | (color >> 16 & 0xFF) << 16);
    }

    /**
     * Draws text as two parts split at the first separator: the head in font and the tail in
     * suffixFont, placed side by side. It returns the total width used, or maxWidth when the text
     * was handed to drawScrollingText.
     */
    protected final int drawSplitTextWidth(final Graphics graphics, final String text, Font font, final Font suffixFont, final String separator, final int x, int y, final int maxWidth, final int align, final int anchor) {
        int stringWidth = 0;
        // A null separator, or a separator at index 0 or not found, sends the whole text down the
        // single-font branch.
        int stringSplitIndex = ( separator == null ? 0 : text.indexOf(separator));
        try {
            // Any exception in the try block is printed and swallowed. The return value is then
            // whatever stringWidth held when it was thrown.
            lastKeyCount = cellY + this.customFont.getBaselinePosition() / 2 + this.cellHeight / 2 + this.gaugeFont.getBaselinePosition() / 2 - 1;
            if (stringSplitIndex > 0) {
                final String substring = text.substring(stringSplitIndex + 1);
                final String substring2 = text.substring(0, stringSplitIndex);
                // shrink the first font if the text does not fit
                if ((stringWidth = font.stringWidth(substring2) + suffixFont.stringWidth(substring)) > maxWidth && font.getSize() == 16) {
                    font = Font.getFont(font.getFace(), font.getStyle(), 0);
                    stringWidth = font.stringWidth(substring2) + suffixFont.stringWidth(substring);
                } else if (stringWidth > maxWidth && font.getSize() == 0) {
                    font = Font.getFont(font.getFace(), font.getStyle(), 8);
                    stringWidth = font.stringWidth(substring2) + suffixFont.stringWidth(substring);
                }
                int drawX;
                // Align 4 (LEFT) starts at x, align 8 (RIGHT) ends at x, and anything else centres
                // the combined width on x.
                if (align == 4) {
                    drawX = x;
                } else if (align == 8) {
                    drawX = x - stringWidth;
                } else {
                    drawX = x - stringWidth / 2;
                }
                graphics.setFont(font);
                // The head is anchored left at drawX, and the tail is anchored right at drawX +
                // stringWidth + 1, so the two parts abut.
                graphics.drawString(substring2, drawX, y, anchor | Graphics.LEFT);
                graphics.setFont(suffixFont);
                // When the sizes differ, the tail's y is moved by the baseline difference so both
                // parts line up under the chosen anchor.
                if (font.getSize() != suffixFont.getSize()) {
                    if (anchor == Graphics.BASELINE) {
                        --y;
                    } else if (anchor == Graphics.BOTTOM) {
                        y -= font.getBaselinePosition() - suffixFont.getBaselinePosition() - 2;
                    } else if (anchor == Graphics.TOP) {
                        y += font.getBaselinePosition() - suffixFont.getBaselinePosition() - 1;
                    }
                }
                // The tail is drawn with suffixFont as set above.
                graphics.drawString(substring, drawX + stringWidth + 1, y, anchor | Graphics.RIGHT);
            } else {
                // This branch measures with font but draws with the Graphics' current font unless
                // it shrinks one size, so callers set font beforehand.
                stringWidth = font.stringWidth(text);
                if (stringWidth > maxWidth && font.getSize() == 16) {
                    graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 0));
                    stringWidth = graphics.getFont().stringWidth(text);
                }

                if (stringWidth > maxWidth && font.getSize() == 0) {
                    graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 8));
                    stringWidth = graphics.getFont().stringWidth(text);
                }
                // Text still too wide after shrinking is passed to drawScrollingText clipped to
                // maxWidth, and the reported width is capped at maxWidth.
                if (stringWidth > maxWidth) {
                    stringWidth = maxWidth;
                    drawScrollingText( graphics,
                                        text,
                                        x,
                                        y,
                                        maxWidth,
                                        align,
                                        anchor,
                                        true );
                } else {
                    graphics.drawString( text, x, y, anchor | align);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringWidth;
    }

    /**
     * Draws the head in largeBoldFont at a size chosen by TextRenderer, followed by the tail in
     * font, centred on centerX. Without a split the whole text is centred.
     */
    protected final void drawSplitLabel(final Graphics graphics, final String text, final Font font, final String splitText, final int centerX, final int baseY, final int maxTotalWidth, final int bestFontSize, final int ignoredFlags, final int ignoredValue) {
        int splitIndex;
        if ( (splitIndex=text.indexOf(splitText)) > 0) {
            final String substring = text.substring(splitIndex + 1);
            final String substring2 = text.substring(0, splitIndex);
            final int stringWidth = font.stringWidth(substring);
            // Size is the smaller of two-thirds of bestFontSize and the space per head character,
            // rounded down to a multiple of 3. For example, best 30, total 150, tail 30 and a
            // 5-character head give min(20, 24) = 20, which becomes 18.
            final int min = 3*(Math.min((bestFontSize*2)/3, (maxTotalWidth - stringWidth ) / substring2.length())/3);
            final int measureText = TextRenderer.measureText(substring2, min, mediumBoldFont);
            final int leftX = centerX - (measureText + stringWidth)/2;
            TextRenderer.drawText(graphics, substring2, largeBoldFont, min, leftX , baseY, Graphics.LEFT, 2);
            graphics.setFont(font);
            graphics.drawString( substring,
                                leftX + measureText +1,
                                baseY - font.getBaselinePosition()/2,
                                Graphics.TOP | Graphics.LEFT );
        } else {
            // An empty text makes text.length() zero here, and the division throws
            // ArithmeticException.
            final int min = 3*(Math.min((bestFontSize*2)/3, maxTotalWidth / text.length())/3);
            TextRenderer.drawText(graphics, text, largeBoldFont, min, centerX , baseY, Graphics.HCENTER, 2);
        }
    }



    /**
     * Covers the rectangle with the background tile chosen by lookupValue(15). It draws one
     * cropped copy when the tile is large enough, otherwise it tiles and crops the last column and
     * row.
     */
    protected final void fillBackgroundTiles( final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (backgroundTiles[lookupValue(15)].getWidth() >= width && backgroundTiles[lookupValue(15)].getHeight() >= height) {
            drawImageRegion( graphics,
                            backgroundTiles[lookupValue(15)],
                            0,
                            0,
                            width,
                            height,
                            x,
                            y,
                            0
			     );
        } else {
            // For example, a 16 by 16 tile over a 40 by 20 area gives columns 16, 16 and 8 pixels
            // wide and rows 16 and 4 pixels high.
            int i = 0;
            while (i < width) {
                for (int j = 0; j < height; j += backgroundTiles[lookupValue(15)].getHeight()) {
                    drawImageRegion( graphics,
                                    backgroundTiles[lookupValue(15)],
                                    0,
                                    0,
                                    Math.min(width - i, backgroundTiles[lookupValue(15)].getWidth()),
                                    Math.min(height - j, backgroundTiles[lookupValue(15)].getHeight()),
                                    i + x,
                                    j + y,
                                    0
				);
                }
                i += backgroundTiles[lookupValue(15)].getWidth();
            }
        }
    }

    /**
     * Transform 0 is Sprite.TRANS_NONE, so the region is copied unrotated.
     */
    protected static void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY, final int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, anchor);
    }

    /**
     * Paints the background tiles under the text, two pixels wider than the text and two pixels
     * shorter than the font height, then draws the text in textColor.
     */
    protected final void drawHighlightedText( final Graphics graphics, final String text, final int x, final int y, final int anchor, final int textColor, final int backgroundColor) {
        final int stringWidth = graphics.getFont().stringWidth(text);
        graphics.setColor(backgroundColor);
        // Only these six anchors get a background. Any other anchor draws the text alone.
        if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == 0) {
            fillBackgroundTiles(graphics, x - 1, y + 1, stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            fillBackgroundTiles(graphics, x - stringWidth - 1, y + 1, stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            fillBackgroundTiles(graphics, x - stringWidth / 2 - 1, y + 1, stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.BOTTOM | Graphics.HCENTER)) {
            fillBackgroundTiles(graphics, x - stringWidth / 2 - 1, y + 1 - graphics.getFont().getHeight(), stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            fillBackgroundTiles(graphics, x - 1, y + 1 - graphics.getFont().getHeight(), stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.BASELINE | Graphics.RIGHT)) {
            fillBackgroundTiles(graphics, x - stringWidth - 1, y + 1 - graphics.getFont().getBaselinePosition(), stringWidth + 2, graphics.getFont().getHeight() - 2);
        }
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws text clipped to maxWidth; text that is too wide swings back and forth
    // (slightly too wide) or runs as a ticker (much too wide).
    protected static void drawScrollingText( final Graphics graphics, 
								final String s,
								final int x, 
								final int y, 
								final int maxWidth, 
								final int align,
								final int anchor, 
								boolean scrolling) {
        // Three cases: text that fits is drawn as is. Text overflowing by under 50 pixels swings
        // within a clip. Wider text runs as a looping ticker. For LEFT and RIGHT x is the box's
        // left edge, and for HCENTER it is the box's centre.
        final int stringWidth;
        // Align 8 (RIGHT) anchors at x + maxWidth, so the right edge of the box is used.
        if ((stringWidth = graphics.getFont().stringWidth(s)) <= maxWidth) {
            graphics.drawString(s, x + ((align == 8) ? maxWidth : 0), y, align | anchor);
        } else if (stringWidth < maxWidth + 50) {
            final String string = s + " ";
            final int stringWidth2 = graphics.getFont().stringWidth(string);
            int offset = 0; 

	    if ( scrolling ) {
		// The table index advances by 5 every 20 ms and wraps at 360, so one swing cycle lasts 72
		// steps or 1440 ms. When scrolling is false the offset stays 0 and the start of the text
		// shows.
		offset = (int)( ((1.0f - cosTable[(int)( (5L * ((currentTime -actionStartTime) / 20L))%360L )])*(stringWidth2 - maxWidth))/2.0f );
	    }

	    if ( align != Graphics.HCENTER ) {
		graphics.setClip(x, 0, maxWidth , screenHeight );
                graphics.drawString( string, 
					x - offset,
					y, 
					Graphics.LEFT | anchor);
		// The clip is reset to the full screen, not restored, so any clip the caller set is lost.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    } else {
		graphics.setClip(x -maxWidth/2, 0, maxWidth , screenHeight );
                graphics.drawString( string, 
					x - maxWidth/2 - offset,
					y, 
					Graphics.LEFT | anchor);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    }
        } else {
            // A bullet separator is appended, and the string is drawn twice so the part scrolled
            // off the left is already following on the right.
            final String string2 = s + "  \u2022  ";
            final int stringWidth3 = graphics.getFont().stringWidth(string2);

	    int offset = 0;
	    if ( scrolling ) {
		// The offset moves one pixel per 30 ms and wraps at one copy's width. For example, a
		// 300-pixel copy repeats every 9000 ms with no visible jump.
		offset = (int)(( currentTime - actionStartTime) / 30) % stringWidth3;
	    }
	    if ( align == Graphics.HCENTER ) {
		graphics.setClip(x -maxWidth/2, 0, maxWidth , screenHeight );
                // Both alignments draw from the box's left edge minus the offset, inside a clip
                // exactly maxWidth wide.
                graphics.drawString( string2 + string2, 
					x - maxWidth/2 - offset,
					y, 
					Graphics.LEFT | anchor );
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    } else {
		graphics.setClip(x, 0, maxWidth , screenHeight );
                graphics.drawString( string2 + string2, 
					x - offset,
					y, 
					Graphics.LEFT | anchor );
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    }
        }
    }
}
