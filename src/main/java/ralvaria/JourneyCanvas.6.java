/*
 * Renders each frame of the journey-tracking screen on a phone canvas. The frame is built from
 * shared static state kept in Settings, TrackStore, JourneyTracker and BluetoothGpsReader, plus
 * this instance's layout fields. The base layer depends on `mode`: either a grid of data tiles
 * with a page header, or a screen drawn by mapScreen, dataScreen, helpScreen or the waypoint list.
 * Overlays are then drawn on top in a fixed order (banners, warnings, one kind of menu, lock and
 * exit notices, debug readouts, then activity markers), so whatever is drawn later covers what
 * came before. Each layer has its own try block, so a failing layer is logged with a short tag and
 * the layers after it still draw.
 */
package ralvaria;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class JourneyCanvas extends Canvas implements Runnable {

    /**
     * Default screen size in pixels that all layout arithmetic divides up; for example, a 4-row
     * grid gets (220-24)/4 = 49-pixel-high tiles.
     */
    protected static int screenWidth  = 176;
    protected static int screenHeight = 220;
    protected static int largeScreenHeight = 320;

    protected Font smallFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font largeFont        = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    protected Font smallBoldFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);
    protected Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
    protected Font largeBoldFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_LARGE);
    private Font altSmallFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font altSmallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);

    /**
     * Pixel sizes that serve both as layout steps (header bar height, debug row spacing) and as
     * the thresholds that pick tile fonts in paint.
     */
    protected static short cellSizeSmall = 16;
    protected static short headerHeight  = 24;
    protected static short cellSizeLarge = 32;

    /**
     * Scratch coordinates rewritten for every tile and overlay within one paint call; they carry
     * no meaning between frames.
     */
    private int cellX;
    private int cellY;
    private int textY;
    /**
     * Reused as scratch: it holds a string's pixel width while wrapping tile text and serves as
     * the loop index while drawing soft buttons.
     */
    private int selectedIndex;
    private int cutIndex;
    private String messageText = null;
    private double storedValue;
    private double secondStoredValue;
    private String processingBuffer;
    private String processingBuffer2;
    private String processingBuffer3;
    protected static float[] valueTable = new float[1800];
    /**
     * The only message box; while it is full screen it replaces the whole base layer, and it is
     * cleared once its deadline has passed.
     */
    private static MessageBox messageBox = null;
    /**
     * Set to true at the start of paint and back to false at the end, so it reads true only while
     * a frame is being drawn.
     */
    private boolean busy = false;
    protected boolean extraFlag = false;
    protected boolean blinkState = false;
    private boolean anyScreenKeyDown = false;
    protected boolean showDebugHUD = false;
    /**
     * Frame count during which the profile-name banner is shown; each painted frame lowers it by
     * one.
     */
    private byte profileTimer = 0;
    private byte alertIndex = -1;
    protected int paintCount = 0;
    protected boolean menuVisible = false;
    private boolean keypadLocked = false;
    private boolean hasMenuKey = false;
    private boolean showLockMessage = false;
    private short scrollHint = 0;
    private int stepCount = 5;
    private int lastKeyCode = 0;
    private MenuList currentMenu = null;
    protected Vector menuItems = null;
    private SoftButton currentButton = null;
    private static SoftButton[] buttons = null;
    private long freeMemory = 0L;
    private MIDlet midlet;
    protected boolean running = true;
    private Font labelFont = null;
    private Font dataFont = null;
    private Font tileFont = null;
    private int lastBlinkState = 0;
    /**
     * Selects the base layer: 0 is the tile grid, 1 the waypoint list, 3/5/2/4/7 map views, 6
     * help, 8 the data chart, 9 a plain fill, and 10 draws no base layer.
     */
    protected byte mode = 0;
    /**
     * Element 0 is the current page, used to pick the header highlight slot and the special WPT
     * and route titles.
     */
    private int[] pageIndices = new int[10];
    /**
     * Grid shape: cellCount tiles are laid out over a columns-by-rows grid, and a tile may span
     * several cells.
     */
    private byte columns = 1;
    private byte rows = 4;
    private byte cellCount = 4;
    private byte layoutStyle = 1;
    private int cellWidth = 80;
    private int cellHeight = 40;
    private int backColor = 0;
    private int foreColor = 16777215;
    /**
     * While this is non-zero, soft buttons are not drawn.
     */
    private byte dragAxis = 0;
    /**
     * Per-tile arrays: actionCodes picks which Formatter label and value a tile shows, and
     * actionParams gives how many grid cells the tile spans horizontally.
     */
    protected int[] actionCodes = new int[20];
    private int[] actionParams = new int[20];
    private String title = "";
    private String debugBuf = null;
    private static String recentEventText;
    private static int autoRefreshTimer;
    private static long lastUpdateTime;
    protected static long currentTime;
    private static long lastRepaintTime;
    private static long lastEventTime;
    protected static long deadlineTime;
    private static long lastPressTime;
    protected static int autoRefreshTimer2;
    protected static byte globalAlertLevel;
    private boolean firstRun = true;
    private static String savedText;
    protected DataChart dataScreen = null;
    private HelpScreen helpScreen = null;
    protected Geodesy mapScreen = null;


    /**
     * Runs once per repaint and reads only shared state; the only state it changes is frame
     * counters, timers, the blink marker, recentEventText and an expired messageBox.
     */
    public final void paint(Graphics g) {
        lastRepaintTime = currentTime = System.currentTimeMillis();
        // An alert level is dropped once more than 500 ms have passed since the last event.
        if(globalAlertLevel > 0 && lastRepaintTime - lastEventTime > 500L) globalAlertLevel = 0;
        // The debug HUD stays on until deadlineTime passes.
        showDebugHUD = deadlineTime > lastRepaintTime;
        // Wraps at 20000 so the counter never overflows; its value drives the one-pixel progress
        // dot drawn at the end of the frame.
        paintCount = (paintCount+1)%20000;
        busy = true;

        try {
            // A full-screen message box hides the base layer entirely, so none of it is drawn
            // underneath.
            if(messageBox == null || !messageBox.isFullScreen()) {
                if(mode == 0) {
                    // keep the section index within the available track sections
                    Settings.sectionIndex %= TrackStore.trackSections.size();
                    // With fewer than 3 sections, page cycling is turned off and the first section
                    // is always used.
                    if(TrackStore.trackSections.size() < 3) {
                        Settings.sectionIndex = 0;
                    }

                    // True unless the compass is shown with the HUD off; tile labels are drawn
                    // only when this is true, and it also raises the font-size thresholds below.
                    boolean largeDisplay = Settings.showMapCompass && !showDebugHUD ? false : true;
                    int titleTextColour;

                    // Style 0 uses the foreground colour for header text and shaded tiles; any
                    // other style uses the background colour for header text and a flat tile fill.
                    if(Settings.colorStyle == 0) {
                        titleTextColour = foreColor;
                    }
                    else {
                        titleTextColour = backColor;
                    }

                    g.setColor(backColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Example: 2 columns and 4 rows on 176x220 give cellWidth 88 and cellHeight
                    // (220-24)/4 = 49.
                    cellWidth = screenWidth/columns;
                    cellHeight = (screenHeight-headerHeight) / rows;

                    // Font tiers run from largest to smallest. With cellHeight 49 and labels on,
                    // the first test fails (49 > 24+32 = 56 is false) and the second passes (49 >
                    // 16+32 = 48), giving small bold labels and large bold data. Layout 4 always
                    // uses the small plain font.
                    if(layoutStyle != 4) {
                        if(cellHeight > headerHeight*(largeDisplay?1:0)+cellSizeLarge) {
                            labelFont = smallBoldFont;
                            dataFont  = largeBoldFont;
                            tileFont  = smallBoldFont;
                        }
                        else if(cellHeight > cellSizeSmall*(largeDisplay?1:0)+cellSizeLarge) {
                            labelFont = smallBoldFont;
                            dataFont  = largeBoldFont;
                            tileFont  = smallBoldFont;
                        }
                        else if(cellHeight > cellSizeSmall*(largeDisplay?1:0)+headerHeight+4) {
                            labelFont = smallBoldFont;
                            dataFont  = mediumBoldFont;
                            tileFont  = smallBoldFont;
                        }
                        else if(cellHeight > cellSizeSmall*(largeDisplay?2:1)) {
                            labelFont = smallFont;
                            dataFont  = smallBoldFont;
                            tileFont  = smallFont;
                        }
                        else {
                            labelFont = smallFont;
                            dataFont  = smallFont;
                            tileFont  = smallFont;
                        }
                    }
                    else {
                        labelFont = smallFont;
                        dataFont  = smallFont;
                        tileFont  = smallFont;
                    }

                    g.setColor(titleTextColour);
                    // The header bar is drawn first, then a lighter block marks the current page's
                    // slot.
                    g.fillRect(0, 0, screenWidth, cellSizeSmall+2);
                    g.setColor(Settings.lightenColor(titleTextColour));
                    // The header is split evenly among page titles. Example: 4 titles on page 2
                    // put the highlight at x = 2*176/4 = 88 with width 44.
                    g.fillRect(pageIndices[0]*screenWidth/Settings.pageTitles.length, 0, screenWidth/Settings.pageTitles.length, cellSizeSmall+2);
                    g.setColor(lookupValue(0));
                    g.setFont(smallBoldFont);
                    // Page 2 shows the active waypoint name and page 3 shows route progress; every
                    // other page shows the plain title.
                    if(pageIndices[0] == 2 && TrackStore.activeWaypoint != null) {
                        drawClippedText(g, "WPT: "+TrackStore.activeWaypoint.getName(), screenWidth/2, 1, screenWidth, 16, 1, true);
                    }
                    else if(pageIndices[0] == 3 && TrackStore.routePoints.size() > 0) {
                        if(TrackStore.activeRoutePoint == null) {
                            g.drawString(title+" ("+TrackStore.routePoints.size()+" pts)", screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                        }
                        else if(TrackStore.routeState == 0) {
                            g.drawString(title+" ("+Formatter.valueText(44)+" complete)", screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                        }
                        else {
                            g.drawString(title+" (pt "+(TrackStore.activeRouteIndex+1)+" of "+TrackStore.routePoints.size()+")", screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                        }
                    }
                    else {
                        g.drawString(title, screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                    }

                    int offset = 0;

                    // offset counts grid cells already used, not tiles, so a tile that spans
                    // several cells pushes later tiles along. Example: with 2 columns and spans
                    // {2,1,1}, tile 0 fills row 0, tile 1 starts at offset 2 (x=0, second row),
                    // and tile 2 at offset 3 (x=88).
                    for(int tile = 0; tile < cellCount; tile++) {
                        cellX = (offset % columns)*cellWidth;
                        cellY = (offset / columns)*cellHeight+headerHeight;

                        if(Settings.colorStyle != 0) {
                            g.setColor(foreColor);
                            // The tile width is the spanned cells minus a gap of 1 pixel when
                            // there are more than 2 columns and 2 otherwise; the inner fill is
                            // inset a few more pixels to leave a border.
                            g.fillRoundRect(cellX+1, cellY, cellWidth*actionParams[tile]-(columns > 2 ? 1 : 2), cellHeight-1, 8, 8);
                            g.setColor(lookupValue(0));
                            g.fillRoundRect(cellX+2, cellY+1, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5), cellHeight-4, 7, 7);
                        }
                        else {
                            g.setColor(foreColor);
                            g.fillRoundRect(cellX+1, cellY, cellWidth*actionParams[tile]-(columns > 2 ? 1 : 2), cellHeight-1, 8, 8);
                            // Style 0 stacks three progressively lighter rounded fills, each
                            // smaller than the last, to shade the tile from top to bottom.
                            textY = cellSizeSmall/2;
                            g.setColor(0x00E3E3E3);
                            g.fillRoundRect(cellX+2, cellY+1, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5), cellHeight-4, 7, 7);
                            g.setColor(0x00F3F3F3);
                            g.fillRoundRect(cellX+2, cellY+3, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5)-3, cellHeight-textY, 7, 7);
                            g.setColor(0x00FFFFFF);
                            g.fillRoundRect(cellX+2, cellY+3, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5)-4, cellHeight/12, 7, 7);
                        }

                        // Moves cellX from the tile's left edge to its horizontal centre, because
                        // every text call below is centred on cellX.
                        cellX += cellWidth*actionParams[tile]/2;

                        if(largeDisplay) {
                            g.setColor(lookupValue(1));
                            g.setFont(labelFont);
                            g.drawString(Formatter.labelText(actionCodes[tile]), cellX, cellY+1, Graphics.HCENTER|Graphics.TOP);
                        }

                        g.setFont(dataFont);
                        g.setColor(titleTextColour);

                        // Layout 4 wraps the value over as many lines as fit below the label, with
                        // at least one line; any text left after the last line is not drawn.
                        if(layoutStyle == 4) {
                            int lineNumber = 0;
                            int maxLines   = Math.max((cellHeight-labelFont.getHeight())/dataFont.getHeight(), 1);
                            String cellStr  = Formatter.valueText(actionCodes[tile]);

                            while(lineNumber < maxLines && cellStr.length() > 0) {
                                selectedIndex = dataFont.stringWidth(cellStr);
                                if(selectedIndex > cellWidth) {
                                    // Cuts in proportion to the overflow, minus 4 characters to
                                    // make room for the ellipsis. Example: a 30-character string
                                    // 120 pixels wide in an 88-pixel cell gives 30*88/120 - 4 = 18
                                    // characters plus "...", and the rest carries over to the next
                                    // line.
                                    cutIndex = cellStr.length()*cellWidth/selectedIndex-4;
                                    g.drawString(cellStr.substring(0, cutIndex)+"...", cellX, cellY+labelFont.getHeight()+(dataFont.getHeight()-1)*lineNumber, Graphics.HCENTER|Graphics.TOP);
                                    cellStr = cellStr.substring(cutIndex);
                                    lineNumber++;
                                }
                                else {
                                    g.drawString(cellStr, cellX, cellY+labelFont.getHeight()+(dataFont.getHeight()-1)*lineNumber, Graphics.HCENTER|Graphics.TOP);
                                    // Setting lineNumber to maxLines ends the loop once the
                                    // remaining text fits on one line.
                                    lineNumber = maxLines;
                                }
                            }
                        }
                        else if(layoutStyle == 5 && columns == actionParams[tile] && cellHeight-labelFont.getHeight()-8 > dataFont.getHeight()) {
                            String cellStr = Formatter.valueText(actionCodes[tile]);
                            textY = cellY+((largeDisplay?1:0)*labelFont.getHeight()+cellHeight)/2-1;
                            drawSplitLabel(g, cellStr, largeBoldFont, " ", cellX, textY, cellWidth*actionParams[tile]-4, cellHeight-(largeDisplay?1:0)*labelFont.getHeight()-8, Graphics.HCENTER, Graphics.VCENTER);
                        }
                        else {
                            String cellStr = Formatter.valueText(actionCodes[tile]);
                            // Centres the data baseline in the part of the tile below the label.
                            // Example, with a label baseline of 12 and a data baseline of 20 at
                            // cellY 24 and cellHeight 49: textY = 24 + 6 + 24 + 10 - 1 = 63.
                            textY = cellY+(largeDisplay?1:0)*labelFont.getBaselinePosition()/2+cellHeight/2+dataFont.getBaselinePosition()/2-1;
                            drawSplitTextWidth(g, cellStr, dataFont, tileFont, " ", cellX, textY, cellWidth*actionParams[tile]-1, Graphics.HCENTER, Graphics.BASELINE);
                        }

                        // Advances by the tile's span so the next tile starts after every cell
                        // this one covers.
                        offset += actionParams[tile];
                    }
                }
                else if(mode == 3) {
                    mapScreen.paintMap(g);
                }
                else if(mode == 1) {
                    drawWaypointList(g);
                }
                else if(mode == 6) {
                    helpScreen.paintCells(g);
                }
                else if(mode != 10) {
                    if(mode == 5) {
                        if(Settings.currentProfile > 0) mapScreen.paintZoomProfile(g);
                        else                            mapScreen.paintZoom(g);
                    }
                    else if(mode == 2) {
                        mapScreen.paintHelp(g);
                    }
                    else if(mode == 4) {
                        mapScreen.paintInteractive(g);
                    }
                    else if(mode == 7) {
                        mapScreen.paintTrackHistory(g);
                    }
                    else if(mode == 8) {
                        dataScreen.draw(g);
                    }
                    else if(mode == 9) {
                        g.setColor(lookupValue(0));
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        } catch (Exception e) {
            Settings.logError(e.toString(), "P1");
            e.printStackTrace();
        }

        try {
            // The profile-name banner takes priority over the speed warning while its frame
            // countdown lasts.
            if(profileTimer > 0) {
                g.setFont(smallBoldFont);

                processingBuffer = "Profile: "+Settings.profileName;
                cellX = smallBoldFont.stringWidth(processingBuffer);

                g.setColor(0xFFFF00);
                g.fillRoundRect(screenWidth/2-cellX/2-8, screenHeight/4-6, cellX+16, cellSizeSmall+12, 8, 8);
                g.setColor(0x000000);
                g.drawRoundRect(screenWidth/2-cellX/2-8, screenHeight/4-6, cellX+16, cellSizeSmall+12, 8, 8);
                g.drawString(processingBuffer, screenWidth/2, screenHeight/4, Graphics.HCENTER|Graphics.TOP);
                profileTimer--;
            }
            else if(Settings.profileVerticalSpeed > 0.1 && TrackStore.currentSpeed > Settings.profileVerticalSpeed*1.05 && TrackStore.smoothedSpeed > Settings.profileVerticalSpeed && JourneyTracker.smoothedPoint.time-JourneyTracker.anchorPoint.time > 1000*Settings.profileStopTime) {

                processingBuffer = "Profile: "+Settings.profileName;
                processingBuffer2 = "Max Speed: "+Formatter.formatSpeed(Settings.profileVerticalSpeed, true);
                processingBuffer3 = "Curr.Speed: "+Formatter.formatSpeed(TrackStore.currentSpeed, true);
                // The box is sized to the widest of the three lines; the lines are drawn at one,
                // two and three cellSizeSmall steps starting a quarter of the way down the screen.
                cellX = Math.max(smallBoldFont.stringWidth(processingBuffer), Math.max(smallFont.stringWidth(processingBuffer2), smallBoldFont.stringWidth(processingBuffer3)));

                g.setColor(0xFF4444);
                g.fillRoundRect(screenWidth/2-cellX/2-4, screenHeight/4-2, cellX+8, cellSizeSmall*3+4, 7, 7);
                g.setColor(0x000000);
                g.drawRoundRect(screenWidth/2-cellX/2-4, screenHeight/4-2, cellX+8, cellSizeSmall*3+4, 7, 7);
                g.setFont(smallBoldFont);
                g.drawString(processingBuffer, screenWidth/2, screenHeight/4, Graphics.HCENTER|Graphics.TOP);
                g.drawString(processingBuffer3, screenWidth/2, screenHeight/4+(cellSizeSmall<<1), Graphics.HCENTER|Graphics.TOP);
                g.setFont(smallFont);
                g.drawString(processingBuffer2, screenWidth/2, screenHeight/4+cellSizeSmall, Graphics.HCENTER|Graphics.TOP);
            }
        } catch (Exception e) {}

        try {
            // Event text is shown while autoRefreshTimer exceeds autoRefreshTimer2; after that it
            // is set to null so later frames skip this test.
            if(recentEventText != null && autoRefreshTimer > autoRefreshTimer2) {
                g.setFont(smallBoldFont);
                drawHighlightedText(g, recentEventText, screenWidth/2, 4, Graphics.HCENTER|Graphics.TOP, lookupValue(1), lookupValue(0));
            }
            else if(recentEventText != null) recentEventText = null;
        } catch (Exception e) {}

        try {
            // When the last GPS data time is past Settings.licenseExpiry, a bordered panel filling
            // almost the whole screen covers everything drawn so far with a fixed notice.
            if(BluetoothGpsReader.lastDataTime.getTime() > Settings.licenseExpiry) {
                g.setColor(0xFFFF00);
                g.fillRoundRect(8, 8, screenWidth-16, screenHeight-16, 12, 12);
                g.setColor(0x000000);
                g.drawRoundRect(8, 8, screenWidth-16, screenHeight-16, 12, 12);
                g.drawRoundRect(10, 10, screenWidth-20, screenHeight-20, 10, 10);
                g.setFont(smallBoldFont);
                g.drawString("PROGRAM EXPIRED!", screenWidth/2, screenHeight/2-(cellSizeSmall<<2)-4, Graphics.HCENTER|Graphics.BASELINE);
                g.setFont(smallFont);
                g.drawString("This beta version of", screenWidth/2, screenHeight/2-cellSizeSmall*3, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("TMJ-Mobile has now", screenWidth/2, screenHeight/2-(cellSizeSmall<<1), Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("expired. Please visit", screenWidth/2, screenHeight/2-cellSizeSmall, Graphics.HCENTER|Graphics.BASELINE);
                g.setFont(smallBoldFont);
                g.drawString("http://www.", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("gpslogger", screenWidth/2, screenHeight/2+cellSizeSmall, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString(".example/mobile", screenWidth/2, screenHeight/2+(cellSizeSmall<<1), Graphics.HCENTER|Graphics.BASELINE);
                g.setFont(smallFont);
                g.drawString("to download the", screenWidth/2, screenHeight/2+cellSizeSmall*3, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("latest version.", screenWidth/2, screenHeight/2+(cellSizeSmall<<2), Graphics.HCENTER|Graphics.BASELINE);
            }
        } catch (Exception e) {
            Settings.logError(e.toString(), "P2");
        }

        if(Settings.showPauseWarning) {
            try {
                g.setFont(smallBoldFont);
                drawHighlightedText(g, "TRACK RECORDING PAUSED!", screenWidth/2, screenHeight*5/6, Graphics.HCENTER|Graphics.BOTTOM, 0xFF0000, lookupValue(1));

                if(Settings.showGpsPosition) {
                    // The second line sits just below the pause warning and shows the distance
                    // moved from the anchor fix against the minimum recording distance.
                    drawHighlightedText(g, "(WAITING FOR "+Formatter.formatDistance(GeoPoint.greatCircleDistance(JourneyTracker.smoothedPoint, JourneyTracker.anchorPoint))+" > "+Formatter.formatDistance((double) Settings.recordMinDistance)+")", screenWidth/2, screenHeight*5/6, Graphics.HCENTER|Graphics.TOP, 0xFF0000, lookupValue(1));
                }
            } catch (Exception e) {
                Settings.logError(e.toString(), "P2.5");
            }
        }

        // Only one of these is drawn per frame, in priority order: message box, alert menu, list
        // menu, then soft buttons.
        if(messageBox != null) {
            try {
                messageBox.isFullScreen();
                messageBox.paint(g, lookupValue(1), lookupValue(0));
                // A deadline of 0 never expires here; a positive deadline clears the box on the
                // first frame drawn after it.
                if(messageBox.deadline > 0L && messageBox.deadline < currentTime) {
                    messageBox = null;
                }
            } catch (Exception e) {
                Settings.logError(e.toString(), "P2.6");
            }
        }
        else if(alertIndex >= 0) {
            try {
                drawMainMenu(g);
            } catch (Exception e) {
                Settings.logError(e.toString(), "PSS");
            }
        }
        else if(menuVisible) {
            try {
                drawListPage(g, currentMenu, true);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P3");
            }
        }
        else if(buttons != null && dragAxis == 0 && currentButton != null) {
            try {
                for(selectedIndex=0; selectedIndex < buttons.length; selectedIndex++) {
                    // The selected button is drawn highlighted, and the last argument is true for
                    // 900 ms after the last press.
                    if(buttons[selectedIndex] != null) buttons[selectedIndex].draw(g, buttons[selectedIndex] == currentButton, currentTime-lastPressTime < 900L);
                }
            } catch (Exception e) {
                Settings.logError(e.toString(), "PB");
            }
        }

        if(keypadLocked && showLockMessage) {
            try {
                g.setFont(smallBoldFont);
                g.setColor(lookupValue(13));
                g.fillRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                g.setColor(lookupValue(1));
                g.drawRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                // The unlock hint names the Menu key on devices that have one and the star key
                // otherwise.
                if(hasMenuKey) g.drawString("Press (Menu) to", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
                else           g.drawString("Press (*) to",    screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
                g.drawString("Unlock Keypad",                 screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P4");
            }
        }

        if(anyScreenKeyDown) {
            try {
                g.setFont(smallBoldFont);
                g.setColor(lookupValue(13));
                g.fillRoundRect(screenWidth/8, screenHeight/2-4, screenWidth*3/4, cellSizeSmall+8, 12, 12);
                g.setColor(lookupValue(1));
                g.drawRoundRect(screenWidth/8, screenHeight/2-4, screenWidth*3/4, cellSizeSmall+8, 12, 12);
                g.drawString("Waiting for Key Press...", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P4-2");
            }
        }

        // The exit notice is drawn after the menus and lock notices so that it is on top of them
        // while the app shuts down.
        if(!running) {
            try {
                g.setFont(smallBoldFont);
                g.setColor(0xDDEEFF);
                g.fillRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                g.setColor(lookupValue(20));
                g.drawRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                g.drawString("Exiting TMJ-Mobile",                                   screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
                g.drawString(((TMJ) midlet).statusText,                              screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
                g.drawString("Please wait...",                                       screenWidth/2, screenHeight/2+cellSizeSmall, Graphics.HCENTER|Graphics.TOP);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P5");
            }
        }

        // Debug rows are shown only for 7 s after the last event. They stack upward from the
        // bottom edge in cellSizeSmall steps, and the optional buffer is drawn at the top-left
        // corner.
        if(Settings.debugMode && running && currentTime-lastEventTime < 7000L) {
            try {
                g.setFont(smallBoldFont);
                if(debugBuf != null) drawHighlightedText(g, debugBuf,                                            1, 1,                      Graphics.LEFT|Graphics.TOP, lookupValue(1), lookupValue(0));
                if(Settings.alertsEnabled) drawHighlightedText(g, "VMP:"+Tile.describeTiles(false), 1, screenHeight-cellSizeSmall*6, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                drawHighlightedText(g, "LPS:"+TrackStore.lastFlaggedIndex,                                            1, screenHeight-cellSizeSmall*5, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                // MSPF is the time from the start of this paint call to this point, in
                // milliseconds, which gives the frame cost so far.
                drawHighlightedText(g, "MSPF:"+(System.currentTimeMillis()-lastRepaintTime)+" WPRX:"+TrackStore.nearbyWaypoints.size(),                          1, screenHeight-(cellSizeSmall<<2), Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                drawHighlightedText(g, "MEM:"+Formatter.valueText(30)+","+Formatter.formatSize(freeMemory), 1, screenHeight-cellSizeSmall*3, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                drawHighlightedText(g, "KC:"+lastKeyCode+", SPD:"+Formatter.formatDecimal(TrackStore.smoothedSpeed, 1)+"/"+Formatter.formatDecimal(TrackStore.referenceSpeed, 1),  1, screenHeight-(cellSizeSmall<<1), Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));

                drawHighlightedText(g, "WEB:"+TMJ.connection.getStatus(), 1, screenHeight-cellSizeSmall, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));

                drawHighlightedText(g, "CACHE:"+FileStore.entryCount+"/"+Formatter.formatSize(FileStore.usedSize)+"/"+Formatter.formatSize(FileStore.sizeLimit), 1, screenHeight,                  Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
            } catch (Exception e) {
                Settings.logError(e.toString(), "P6");
            }
        }

        // Draws two opposed red triangles in a small white box on the right edge to show that the
        // view can scroll.
        if(scrollHint > 0) {
            try {
                g.setColor(0xFFFFFF);
                g.fillRoundRect(screenWidth-14, screenHeight/2-8, 12, 16, 3, 3);
                g.setColor(0xFF0000);

                // down and up arrows
                g.fillTriangle(screenWidth-12, screenHeight/2-6, screenWidth-8, screenHeight/2+2, screenWidth-4, screenHeight/2-6);
                g.fillTriangle(screenWidth-12, screenHeight/2+6, screenWidth-8, screenHeight/2-2, screenWidth-4, screenHeight/2+6);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P7");
            }
        }

        // toggle the activity marker whenever new GPS data has arrived
        if(lastBlinkState != BluetoothGpsReader.byteCounter) {
            lastBlinkState = BluetoothGpsReader.byteCounter;
            blinkState = !blinkState;
        }
        if(blinkState) {
            g.setColor(0xFF0000);
            g.fillRect(screenWidth-4, screenHeight-4, 4, 4);
        }

        // A one-pixel dot moves along the bottom row by one pixel per frame, in whatever colour
        // was set last, so each repaint can be seen on screen.
        g.fillRect(paintCount%screenWidth, screenHeight-1, 1, 1);

        // This line is reached only if the blink and dot steps above throw nothing, because they
        // are outside any try block.
        busy = false;
    }
}
