/*
 * Paints menu screens on a MIDP canvas: a three-by-three grid of numbered tiles, and scrollable
 * lists of setting items with optional title bar, search text and wrapped text lines. The list
 * layout comes from the static screen size and font-height fields rather than from measured fonts,
 * so changing those statics moves every box and row. drawListPage paints the parent list behind
 * the current one before painting the current list itself. It also works through instance fields
 * (boxY, bStart, align2, scratch, highlighted and others) that are overwritten for each row, so
 * their values only hold within one row of one pass.
 */
package ralvaria;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JourneyCanvas extends Canvas implements Runnable
{
    /**
     * Default screen size in pixels; every layout sum below reads these statics, so changing them
     * moves all boxes.
     */
    protected static int width = 176;
    protected static int height = 220;
    protected static int height2 = 320;
    protected static int height3 = 240;
    
    protected Font font1 = Font.getFont(Font.FACE_SYSTEM,                          Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Font font2 = Font.getFont(Font.FACE_SYSTEM,                          Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font   font3 = Font.getFont(Font.FACE_SYSTEM,                          Font.STYLE_PLAIN, Font.SIZE_LARGE);
    protected Font font4 = Font.getFont(Font.FACE_SYSTEM,                          Font.STYLE_BOLD, Font.SIZE_SMALL);
    protected Font font5 = Font.getFont(Font.FACE_SYSTEM,                          Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    protected Font font6 = Font.getFont(Font.FACE_SYSTEM,                          Font.STYLE_BOLD, Font.SIZE_LARGE);

    private Font font7 = Font.getFont  (Font.FACE_SYSTEM,                          Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font font8 = Font.getFont  (Font.FACE_SYSTEM,                          Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Row pitches used by the list: fontHeight is the wrapped-text line height, fontHeight4 the
     * height of one item row.
     */
    protected static short fontHeight  = 16;
    protected static short fontHeight2 = 24;
    protected static short fontHeight3 = 32;
    protected static short fontHeight4 = 32;
    
    /**
     * Extra vertical offset added to every item row; when non-zero, separator lines are also drawn
     * between rows of non-top-level lists.
     */
    private static byte style = 0;
    
    private int align;
    private int rate;
    private int rate2;
    private int boxY;
    private int bStart;
    private int align2;
    private int valueWidth;
    private int selectedColor;
    private int color;
    private int scratch;
    
    private String label = null;
    
    private double turn;
    private double accel;
    private double distance;
    private double beta;
    
    private boolean highlighted;

    /**
     * Set when the canvas should be repainted.
     */
    boolean needsRedraw = true;
    
    
    protected static float[] buffer = new float[1800];

    protected boolean showLabels = false;
    protected boolean debugMode = false;
    
    /**
     * Width kept for the "1." to "0." shortcut numbers; item text is shifted right by this much
     * when numbers are shown.
     */
    private byte charWidth = 20;

    /**
     * Index of the highlighted main-menu tile; -1 matches none of the tile indexes 0 to 8, so no
     * tile is highlighted.
     */
    private byte focusIndex = -1;

    protected boolean inList = false;

    /**
     * Number of item rows shown at once before the list scrolls.
     */
    private int numberOfRows = 5;

    /**
     * Only when the list being drawn is this menu does drawListPage also paint its parent behind
     * it.
     */
    private MenuList currentMenu = null;


    /**
     * Waypoints looked up by an item's getNoneIndex value when its start value is 12.
     */
    protected Vector menuItems = null;


    /**
     * Icon sheet read in square cells of size pixels, eight cells per row, as the icon code below
     * indexes it.
     */
    protected static Image image;
    protected static byte size;
    
    // Three-by-three grid of numbered tiles for the main screens
    private void drawMainMenu(Graphics g)
    {
        // With the default statics sz is 7 * 240 / 8 = 210 and each cell is 70; pos2 is (220 -
        // 210) / 2 = 5 and pos is (176 - 210) / 2 = -17, so with these values the grid is wider
        // than the default width.
        int sz = 7 * JourneyCanvas.height3 / 8;
        int cell = sz / 3;
        int pos = (JourneyCanvas.width - sz) / 2;
        int pos2 = (JourneyCanvas.height - sz) / 2;
        String[] labels = {"INFO", "WPTS", "ROUTE", "PLAN", "NAV", "MAP", "GAUGE", "VIS", "GRAPH"};
        int[] colors = {0xeeeeee, 0x88ff88, 0xffaa88, 0xff88ff, 0xffff00, 0xaaccff, 0x4444aa, 0xaa0044, 0x44aa44};
        
        for (int i = 0; i < 9; ++i) {
            // Tile i sits at column i % 3 and row i / 3, e.g. tile 5 is column 2, row 1.
            int x = pos + (i % 3) * cell;
            int y = pos2 + (i / 3) * cell;

            g.setColor(JourneyCanvas.lookupValue(13));
            // A shadow is drawn at offset sz / 40 (5 px for sz 210) and the coloured face at
            // offset sz / 80 (2 px), so the shadow shows at the lower right.
            g.fillRoundRect(x + sz / 40, y + sz / 40, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
            g.setColor(colors[i]);
            g.fillRoundRect(x + sz / 80, y + sz / 80, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
            
            if (i == focusIndex) {
                g.setColor(JourneyCanvas.lookupValue(1));
                g.drawRoundRect(x + sz / 80, y + sz / 80, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
                g.setColor(JourneyCanvas.lookupValue(2));
                // The inner panel is inset twice the shadow offset (10 px) and is 4 * 5 + 1 = 21
                // px smaller than the cell, i.e. 49 px for a 70 px cell.
                g.fillRoundRect(x + (sz / 40 << 1), y + (sz / 40 << 1), cell - (sz / 40 << 2) - 1, cell - (sz / 40 << 2) - 1, sz / 40 << 1, sz / 40 << 1);
                g.setColor(JourneyCanvas.lookupValue(21));
            } else {
                g.setColor(JourneyCanvas.lookupValue(1));
                g.drawRoundRect(x + sz / 80, y + sz / 80, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
                g.setColor(JourneyCanvas.lookupValue(0));
                g.fillRoundRect(x + (sz / 40 << 1), y + (sz / 40 << 1), cell - (sz / 40 << 2) - 1, cell - (sz / 40 << 2) - 1, sz / 40 << 1, sz / 40 << 1);
                g.setColor(JourneyCanvas.lookupValue(1));
            }

            g.setFont(font6);
            // The tile number's baseline is the cell centre, and the label below is drawn from the
            // top just under it, so the two stack about the centre line.
            g.drawString("" + (i + 1), x + cell / 2, y + cell / 2, Graphics.BASELINE | Graphics.HCENTER);
            g.setFont(font4);
            g.drawString(labels[i], x + cell / 2, y + cell / 2 + sz / 80, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Draws a menu list; a submenu is drawn over its parent list
    private void drawListPage(final Graphics g, final MenuList menu, final boolean flag) {
        // Nothing is drawn unless list mode is on and a menu is given; flag marks the list that
        // has focus, which gets the highlight and a 4 px shift.
        if (!inList || menu == null)
            return;
        
        int length;

        // Only the direct parent is painted, unfocused: the recursive call passes the parent,
        // which is not currentMenu, so the recursion stops after one level.
        if (menu.getParent() != null && menu == currentMenu)
            drawListPage(g, menu.getParent(), false);
        
        length = menu.size();
        // Runs before getScrollTop is read so that the visible window already contains the
        // selection.
        menu.keepSelectionVisible(numberOfRows);
        
        int start;
        int first;
        int last;
        // When items overflow, the window starts at the scroll top and shows numberOfRows rows, so
        // every index up to scrollTop + numberOfRows - 1 must be a valid item.
        if (length > numberOfRows) {
            start = 2 * fontHeight4;
            first = menu.getScrollTop();
            last = first + numberOfRows;
        } else {
            // Short lists are centred vertically, shifted down half a row to leave space for the
            // title bar; with 3 items this is (220 - 96 + 32) / 2 = 78.
            start = (JourneyCanvas.height - length * fontHeight4 + fontHeight4) / 2;
            first = 0;
            last = length;
        }
        
        int dx = 0;
        
        // The focused list is drawn 4 px to the right of its parent, so the parent frame stays
        // visible beside it.
        if (flag) 
            dx = 4;
        
        if (flag)
            g.setColor(JourneyCanvas.lookupValue(1));
        else 
            g.setColor(JourneyCanvas.lookupValue(14));

        if (!menu.getTitle().equals("")) {
            // The title bar is a rounded box two rows tall that starts one row above the list; the
            // frame drawn next covers its lower half.
            g.fillRoundRect(4 + dx, start - 6 - fontHeight4, JourneyCanvas.width - 12, fontHeight4 * 2, fontHeight4, fontHeight4);
        }

        // The outer frame is width - 12 wide (164 px by default) and 12 px taller than the visible
        // rows; the inner fill is inset 2 px on every side.
        g.fillRect(4 + dx, start - 6, JourneyCanvas.width - 12, (last - first) * fontHeight4 + 12);
        
        if (flag) 
            g.setColor(JourneyCanvas.lookupValue(0));
        else 
            g.setColor(JourneyCanvas.lookupValue(13));
            
        g.fillRect(6 + dx, start - 4, JourneyCanvas.width - 16, (last - first) * fontHeight4 + 8);
        
        if (!menu.getTitle().equals("")) {
            g.setFont(font8);
            g.setColor(JourneyCanvas.lookupValue(13));
            // The anchor arguments 1 and 16 equal Graphics.HCENTER and Graphics.TOP, matching the
            // centred x passed here; item rows pass 4, which equals Graphics.LEFT.
            drawScrollingText(g, menu.getTitle(), JourneyCanvas.width / 2 + dx - 2, start - 3 - fontHeight4 + style, JourneyCanvas.width - 16, 1, 16, true);
        }
        
        if (menu.isBuilt()) {
            // Lists that are built show the typed search text at the left of the title bar, or the
            // placeholder "abc" in another colour when nothing has been typed.
            if (menu.getSearchText().length() > 0) {
                g.setFont(font8);
                g.setColor(JourneyCanvas.lookupValue(11));
                g.drawString(menu.getSearchText(), 8 + dx, start - 6 - fontHeight4, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setFont(font7);
                g.setColor(JourneyCanvas.lookupValue(0));
                g.drawString("abc", 8 + dx, start - 6 - fontHeight4, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (menu.hasWrappedLines()) {
            final String[] array = menu.getWrappedLines();
            // The text and background colours of wrapped lines swap with the colour scheme.
            if (Settings.colorScheme == 0) {
                selectedColor = JourneyCanvas.lookupValue(1);
                color = 0xffffcc;
            } else {
                selectedColor = 0xffffcc;
                color = JourneyCanvas.lookupValue(0);
            }
            // Precedence gives (fontHeight4 - (n * fontHeight % fontHeight4)) / 2: an odd line
            // count n gives (32 - 16) / 2 = 8, an even count gives 32 / 2 = 16.
            align = (fontHeight4 - array.length * fontHeight % fontHeight4) / 2;
            g.setFont(font1);
            for (int i = 0; i < array.length; ++i) {
                // Wrapped lines are 16 px tall but scroll by whole 32 px rows, so a scroll top of
                // 1 hides the first two lines.
                final int ty = i * fontHeight - first * fontHeight4;
                final int bty = (i + 1) * fontHeight;
                // A line is drawn only when it starts at or below the list top and its bottom edge
                // is less than last * fontHeight4.
                if (ty >= 0) {
                    if (bty < last * fontHeight4) {
                        g.setColor(color);
                        g.fillRect(8 + dx, start + ty + align, JourneyCanvas.width - 20, fontHeight);
                        g.setColor(selectedColor);
                        // Empty lines still get their background bar but no text, since the check
                        // comes after the fill.
                        if (array[i].length() < 1) {
                            continue;
                        }
                        // A leading '>' marks a line shown in bold; the marker itself is removed
                        // before drawing.
                        if (array[i].charAt(0) == '>') {
                            g.setFont(font4);
                            g.drawString(array[i].substring(1), 10 + dx + fontHeight / 2, start + ty + align, Graphics.LEFT | Graphics.TOP);
                            g.setFont(font1);
                        }
                        else {
                            g.drawString(array[i], 10 + dx + fontHeight / 2, start + ty + align, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
        
        // Size of the check box, radio button and arrow markers on the right
        align2 = Math.min(3 * fontHeight2 / 4, (fontHeight4 - (style << 1) << 1) / 3);
        
        for (int l = first; l < last; ++l) {
                final int dl = l - first;
                final SettingItem item = menu.itemAt(l);
                // boxY is the row's top edge plus style, while bStart is the row's vertical
                // centre, used to centre icons and markers.
                boxY = start + dl * fontHeight4 + style;
                bStart = start + dl * fontHeight4 + fontHeight4 / 2;

                // Items with this id get no drawing at all, but their row slot is still kept
                // empty.
                if (item.getItemId() != 346) {

                    // Locked items get a line above the row, doubled when style is non-zero.
                    if (item.isLocked()) {
                        g.setColor(JourneyCanvas.lookupValue(1));
                        g.drawLine(6 + dx, boxY - 1 - style, JourneyCanvas.width - 11 + dx, boxY - 1 - style);
                        if (style > 0) {
                            g.drawLine(6 + dx, boxY - 2 - style, JourneyCanvas.width - 11 + dx, boxY - 2 - style);
                        }
                    } else if (style > 0 && !menu.topLevel) {
                        g.setColor(JourneyCanvas.lookupValue(13));
                            g.drawLine(6 + dx, boxY - 1 - style, JourneyCanvas.width - 11 + dx, boxY - 1 - style);
                    }

                    highlighted = false;
                    if (item.isEnabled()) {
                        // The highlight is drawn only in the focused list; the parent drawn behind
                        // shows no highlight bar.
                        if (l == menu.getSafeSelectedIndex() && flag) {
                            g.setColor(JourneyCanvas.lookupValue(2));
                            if (menu.topLevel) {
                                g.fillRoundRect(8 + dx, boxY - style + 1, JourneyCanvas.width - 20, fontHeight4 - 3, fontHeight4 - 3, fontHeight4 - 3);
                            }
                            else {
                                g.fillRect(6 + dx, boxY - style, JourneyCanvas.width - 16, fontHeight4 - 1);
                            }
                            g.setColor(JourneyCanvas.lookupValue(0));
                            // highlighted goes to drawScrollingText so the selected row's text can
                            // be treated differently.
                            highlighted = true;
                        }
                        else if (menu.topLevel) {
                            g.setColor(JourneyCanvas.lookupValue(13));
                            g.fillRoundRect(8 + dx, boxY - style + 1, JourneyCanvas.width - 20, fontHeight4 - 3, fontHeight4 - 3, fontHeight4 - 3);
                            g.setColor(JourneyCanvas.lookupValue(2));
                            g.drawRoundRect(8 + dx, boxY - style + 1, JourneyCanvas.width - 20, fontHeight4 - 3, fontHeight4 - 3, fontHeight4 - 3);
                            g.setColor(JourneyCanvas.lookupValue(1));
                        }
                        else {
                            g.setColor(JourneyCanvas.lookupValue(1));
                        }
                    }
                    else {
                        if (l == menu.getSafeSelectedIndex() && flag) {
                            g.setColor(JourneyCanvas.lookupValue(13));
                            g.fillRect(6 + dx, boxY - style, JourneyCanvas.width - 16, fontHeight4);
                            highlighted = true;
                        }
                        // Disabled items use a fixed colour for text and markers regardless of
                        // selection.
                        g.setColor(8421504);
                    }
                    g.setFont(font8);
                    if (item.isActive() && item.getStartValue() == 1) {
                        // The icon index picks column index % 8 and row index / 8 of the sheet,
                        // e.g. index 10 with size 16 reads (32, 16), cropped to 15 x 15; the index
                        // is only used when it is between 0 and 132 and size is positive.
                        if (item.getNoneIndex() >= 0 && item.getNoneIndex() < 133 && size > 0) {
                            drawImageRegion(g, image, (item.getNoneIndex() % 8) * size, (item.getNoneIndex() / 8) * size, 15 * size / 16, 15 * size / 16, 7 + dx, bStart, 0x6);
                        }
                        drawScrollingText(g, item.toString(), 8 + dx + size, boxY + 1, JourneyCanvas.width - size - 16 - align2, 4, 16, highlighted);
                    }
                    else if (item.isActive() && item.getStartValue() == 12) {
                        Waypoint waypoint = (Waypoint) menuItems.elementAt(item.getNoneIndex());
                        // Append bearing and distance from the current position once
                        if (menu.showsDistances() && !item.getTitle().endsWith(")")) {
                            // 0.0F means not yet cached, so a bearing of exactly zero is computed
                            // again on each pass; the distance is always computed fresh when the
                            // suffix is added.
                            if (item.cachedBearing == 0.0F) {
                                item.cachedBearing = (float) GeoPoint.bearing(Gps.position, waypoint.latitude, waypoint.longitude);
                            }
                            distance = GeoPoint.distance(Gps.position, waypoint.latitude, waypoint.longitude);
                            item.setText(new StringBuffer().append(item.toString()).append("  (").append(TextFormat.formatBearing(item.cachedBearing))
                                    .append(" ").append(TextFormat.formatDistance(distance, true)).append(")").toString());
                        }
                        if (waypoint.type == 9 && size > 0) {
                            drawImageRegion(g, image, waypoint.iconIndex % 8 * size, waypoint.iconIndex / 8 * size, 15 * size / 16, 15 * size / 16, 7 + dx, bStart, 0x6);
                            drawScrollingText(g, item.toString(), 8 + dx + size, boxY + 1, JourneyCanvas.width - size - 20, 4, 16, highlighted);
                        }
                        else if (waypoint.hasRoundedMarker()) {
                            // Each marker branch saves the current colour in scratch and puts it
                            // back, so the item text keeps the row colour chosen above.
                            scratch = g.getColor();
                            g.setColor(waypoint.color);
                            g.fillRoundRect(7 + dx, bStart - size / 2 - 2, size - 4, size - 4, size / 4, size / 4);
                            g.setColor(0);
                            g.drawRoundRect(7 + dx, bStart - size / 2 - 2, size - 4, size - 4, size / 4, size / 4);
                            g.setColor(scratch);
                            drawScrollingText(g, item.toString(), 8 + dx + size, boxY + 1, JourneyCanvas.width - size - 20, 4, 16, highlighted);
                        }
                        else if (waypoint.type == 7) {
                            // This type always uses the sheet cell at column 4, row 1 (x = size <<
                            // 2, y = size).
                            drawImageRegion(g, image, size << 2, size, 15 * size / 16, 15 * size / 16, 7 + dx, bStart, 0x6);
                            drawScrollingText(g, item.toString(), 8 + dx + size, boxY + 1, JourneyCanvas.width - size - 20, 4, 16, highlighted);
                        }
                        else if (waypoint.type == 0) {
                            scratch = g.getColor();
                            g.setColor(waypoint.color);
                            g.fillArc(7 + dx, bStart - size / 2 - 2, size - 4, size - 4, 0, 360);
                            g.setColor(0);
                            g.drawArc(7 + dx, bStart - size / 2 - 2, size - 4, size - 4, 0, 360);
                            g.setColor(scratch);
                            drawScrollingText(g, item.toString(), 8 + dx + size, boxY + 1, JourneyCanvas.width - size - 20, 4, 16, highlighted);
                        }
                        else {
                            scratch = g.getColor();
                            g.setColor(waypoint.color);
                            g.fillRect(7 + dx, bStart - size / 2, size - 1, size - 1);
                            g.setColor(0);
                            g.drawRect(7 + dx, bStart - size / 2, size - 1, size - 1);
                            g.setColor(scratch);
                            // The square marker's text starts 3 px further right than in the other
                            // marker branches.
                            drawScrollingText(g, item.toString(), dx + size + 11, boxY + 1, JourneyCanvas.width - size - 20, 4, 16, highlighted);
                        }
                    }
                    else {
                        // Rows 1 to 9 are numbered, and a tenth row is numbered 0 only when the
                        // menu is enabled: (1 + 9) % 10 gives "0.".
                        if (menu.isLoading() && (l < 9 || (l < 10 && menu.isEnabled()))) {
                            g.drawString(String.valueOf((1 + l) % 10) + ".", 8 + dx + charWidth, boxY + 1, Graphics.RIGHT | Graphics.TOP);
                        }
                            if (item.isNumeric() || item.isRanged()) {
                                g.setFont(font7);
                            }
                        if (menu.isLoading()) {
                            // scratch is reused here as the text indent: charWidth when numbers
                            // are shown, 0 otherwise.
                            scratch = charWidth;
                        }
                        else {
                            scratch = 0;
                        }
                            if (item.isChoice()) {
                                // The value is drawn right-aligned just left of the marker area,
                                // and the label's width shrinks by its width, e.g. with align2 18,
                                // no indent and a 40 px value the label gets 176 - 18 - 30 - 40 =
                                // 88 px.
                                valueWidth = font8.stringWidth(item.getLabel());
                                g.drawString(item.getLabel(), dx + JourneyCanvas.width - align2 - 14, boxY + 1, Graphics.RIGHT | Graphics.TOP);
                                g.setFont(font7);
                                drawScrollingText(g, item.getText() + ":", dx + scratch + 10, boxY + 1, JourneyCanvas.width - align2 - scratch - 30 - valueWidth, 4, 16, highlighted);
                            }
                            else if (item.isComposite()) {
                                // Same layout as a choice, with 4 px more gap and the item title
                                // used as the label.
                                valueWidth = font8.stringWidth(item.getDisplayValue()) + 4;
                                g.drawString(item.getDisplayValue(), dx - 14 + JourneyCanvas.width - align2, boxY + 1, Graphics.RIGHT | Graphics.TOP);
                                g.setFont(font7);
                                drawScrollingText(g, item.getTitle() + ":", dx + scratch + 10, boxY + 1, JourneyCanvas.width - align2 - scratch - 30 - valueWidth, 4, 16, highlighted);
                            }
                            else if (!item.hasFlags() && !item.isNumeric() && !item.isRanged()) {
                                // Top-level rows centre their text at mid-width (anchor 1) instead
                                // of starting at the left.
                                if (menu.topLevel) {
                                    drawScrollingText(g, item.toString(), dx + JourneyCanvas.width / 2, boxY + 1, JourneyCanvas.width - scratch - 20 - dx, 1, 16, highlighted);
                                }
                                else {
                                    drawScrollingText(g, item.toString(), dx + scratch + 10, boxY + 1, JourneyCanvas.width - scratch - 20 - dx, 4, 16, highlighted);
                                }
                            }
                            else {
                                // Numeric, ranged and flagged items keep room for the marker of
                                // width align2 on the right.
                                drawScrollingText(g, item.toString(), dx + scratch + 10, boxY + 1, JourneyCanvas.width - align2 - scratch - 12, 4, 16, highlighted);
                            }
                    }
                    if (item.hasFlags()) {
                        // Flagged items get a right-pointing arrow align2 wide ending 12 px from
                        // the right edge.
                        g.fillTriangle(dx + JourneyCanvas.width - align2 - 12, bStart - align2 / 2, dx + JourneyCanvas.width - align2 - 12, bStart + align2 / 2, dx + JourneyCanvas.width - 12, bStart);
                    }
                    if (item.isNumeric()) {
                        g.setColor(JourneyCanvas.lookupValue(0));
                        g.fillRect(JourneyCanvas.width - align2 - 14 + dx, bStart - align2 / 2, align2, align2);
                        g.setColor(item.isEnabled() ? JourneyCanvas.lookupValue(1) : 8421504);
                        g.drawRect(JourneyCanvas.width - align2 - 14 + dx, bStart - align2 / 2, align2, align2);
                        // When isWrap is true, a three-pixel-thick cross is drawn inside the
                        // numeric box: three parallel lines for each diagonal.
                        if (item.isWrap()) {
                            g.drawLine(dx + JourneyCanvas.width - align2 - 12, bStart - align2 / 2 + 2, dx + JourneyCanvas.width - 16, bStart + align2 / 2 - 2);
                            g.drawLine(dx + JourneyCanvas.width - align2 - 11, bStart - align2 / 2 + 2, dx + JourneyCanvas.width - 16, bStart + align2 / 2 - 3);
                            g.drawLine(dx + JourneyCanvas.width - align2 - 12, bStart - align2 / 2 + 3, dx + JourneyCanvas.width - 17, bStart + align2 / 2 - 2);
                            g.drawLine(dx + JourneyCanvas.width - align2 - 12, bStart + align2 / 2 - 2, dx + JourneyCanvas.width - 16, bStart - align2 / 2 + 2);
                            g.drawLine(dx + JourneyCanvas.width - align2 - 11, bStart + align2 / 2 - 2, dx + JourneyCanvas.width - 16, bStart - align2 / 2 + 3);
                            g.drawLine(dx + JourneyCanvas.width - align2 - 12, bStart + align2 / 2 - 3, dx + JourneyCanvas.width - 17, bStart - align2 / 2 + 2);
                        }
                    }
                    else if (item.isRanged()) {
                        g.setColor(JourneyCanvas.lookupValue(0));
                        g.fillArc(JourneyCanvas.width - align2 - 14 + dx, bStart - align2 / 2, align2, align2, 0, 360);
                        g.setColor(JourneyCanvas.lookupValue(1));
                        g.drawArc(JourneyCanvas.width - align2 - 14 + dx, bStart - align2 / 2, align2, align2, 0, 360);
                        // When isWrap is true, a ranged item's circle gets a filled inner dot
                        // inset 2 px.
                        if (item.isWrap()) {
                            g.drawArc(JourneyCanvas.width - align2 - 12 + dx, bStart - align2 / 2 + 2, align2 - 4, align2 - 4, 0, 360);
                            g.fillArc(JourneyCanvas.width - align2 - 12 + dx, bStart - align2 / 2 + 2, align2 - 4, align2 - 4, 0, 360);
                        }
                    }
                    else if (item.isChoice() || item.isComposite()) {
                        // Choice and composite markers are coloured by selection alone, in the
                        // focused list and in the parent drawn behind it.
                        g.setColor((l == menu.getSafeSelectedIndex()) ? JourneyCanvas.lookupValue(13) : JourneyCanvas.lookupValue(14));
                        // Multiline items get a left-pointing triangle before the right arrow, the
                        // others a 2 px bar, so the marker reads as a pair.
                        if (item.isMultiline()) {
                            g.fillTriangle(dx + JourneyCanvas.width - align2 / 2 - 14, bStart + align2 / 2, dx + JourneyCanvas.width - align2 / 2 - 14, bStart - align2 / 2, dx + JourneyCanvas.width - align2 - 14, bStart);
                        }
                        else {
                            g.fillRect(dx + JourneyCanvas.width - align2 / 2 - 16, bStart - align2 / 2, 2, align2);
                        }
                        g.fillTriangle(dx + JourneyCanvas.width - align2 / 2 - 12, bStart - align2 / 2, dx + JourneyCanvas.width - align2 / 2 - 12, bStart + align2 / 2, dx + JourneyCanvas.width - 12, bStart);
                    }
                }
            }

        // An up arrow 16 px wide and 5 px tall at the list top shows that rows are hidden above.
        if (first > 0) {
            g.setColor(JourneyCanvas.lookupValue(1));
            g.fillTriangle(JourneyCanvas.width / 2, start - 3, JourneyCanvas.width / 2 - fontHeight / 2, start + fontHeight / 3 - 2, JourneyCanvas.width / 2 + fontHeight / 2, start + fontHeight / 3 - 2);
        }
        // The down arrow sits at the bottom of the full numberOfRows window; this branch is only
        // reached when the list overflows and that window is full.
        if (last < length) {
            g.setColor(JourneyCanvas.lookupValue(1));
            g.fillTriangle(JourneyCanvas.width / 2, numberOfRows * fontHeight4 + start + 2, JourneyCanvas.width / 2 - fontHeight / 2, numberOfRows * fontHeight4 + start - fontHeight / 3 + 1, JourneyCanvas.width / 2 + fontHeight / 2, numberOfRows * fontHeight4 + start - fontHeight / 3 + 1);
        }
    }
    
}
