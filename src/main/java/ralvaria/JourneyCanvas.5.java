/*
 * Derives the screen size, fonts and row metrics a canvas uses for layout from getWidth, getHeight
 * and Settings.altitudeUnit. computeLayout picks a font pair and row height first, then derives
 * row counts and column sizes from them. Last, it hands off to mapScreen if one is set, and calls
 * setMode.
 */
package ralvaria;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// The main LCDUI Canvas that draws the application's screens.
public final class JourneyCanvas extends Canvas implements Runnable {
    /**
     * These are static defaults that computeLayout overwrites, shared by every instance.
     */
    protected static int scrW = 176;
    protected static int scrH = 220;

    /**
     * This pair always holds the longer side as width and the shorter side as height, whatever the
     * orientation.
     */
    protected static int scrWLandscape = 320;
    protected static int scrHLandscape = 240;

    protected Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Font midFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    protected Font smallBFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    protected Font midBFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    protected Font largeBFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Font fanF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Font dataF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    protected static short smallRowHeight = 16;
    protected static short midRowHeight = 24;
    protected static short largeRowHeight = 32;
    protected static short rowHeightBF = 32;
    private static byte physRowBF = 0;

    private byte regionW = 20;
    private int rowReg = 5;
    private short activeMaxCol = 16;
    private short aSnFontSml = 32;
    protected byte mode = 0;
    private short maxLDW = 10;
    private byte saveAlt = 20;

    protected MapScreen mapScreen = null;

    // Recomputes screen size, fonts and row metrics from the current size setting.
    private void computeLayout() {
        scrW = getWidth();
        scrH = getHeight();
        TMJ.screenSize = (short) scrW;

        // For example, 176x220 gives 220 wide and 176 high.
        scrWLandscape = Math.max(scrW, scrH);
        scrHLandscape = Math.min(scrW, scrH);

        // Values other than 1 to 4 fall through to the small-font default branch.
        if (Settings.altitudeUnit == 2) {
            fanF = largeFont;
            dataF = largeBFont;
            rowHeightBF = (short) (largeRowHeight + 5);
            physRowBF = 0;
            regionW = (byte) dataF.stringWidth("8.");
        } else if (Settings.altitudeUnit == 1) {
            fanF = midFont;
            dataF = midBFont;
            rowHeightBF = (short) (midRowHeight + 4);
            physRowBF = 0;
            regionW = (byte) dataF.stringWidth("8.");
        } else if (Settings.altitudeUnit == 3) {
            fanF = largeFont;
            dataF = largeBFont;
            rowHeightBF = (short) (largeRowHeight + midRowHeight);
            // This offset is half of midRowHeight, so 12 with the default of 24.
            physRowBF = (byte) (midRowHeight / 2);
            regionW = (byte) dataF.stringWidth("8.");
        } else if (Settings.altitudeUnit == 4) {
            // This value is measured with the previous dataF and then replaced by the fanF width
            // below, so only the second one stays.
            regionW = (byte) dataF.stringWidth("8.");
            fanF = smallFont;
            dataF = smallFont;
            rowHeightBF = smallRowHeight;
            physRowBF = 0;
            regionW = (byte) fanF.stringWidth("8.");
        } else {
            fanF = smallFont;
            dataF = smallBFont;
            rowHeightBF = (short) (smallRowHeight + 3);
            physRowBF = 0;
            regionW = (byte) dataF.stringWidth("8.");
        }
        // For example, height 220 with the default row height of 19 gives 220/19 = 11, minus 2, so
        // 9 rows.
        rowReg = scrH / rowHeightBF - 2;
        saveAlt = (byte) (midRowHeight + 2);
        // With the defaults, saveAlt is 26, so this gives (220-24)/26 = 7, minus 2, so 5.
        maxLDW = (short) ((scrH - midRowHeight) / saveAlt - 2);

        // The cast truncates, so a font height of 15 gives 37 here and 52 below.
        activeMaxCol = (short) (dataF.getHeight() * 2.5);
        aSnFontSml = (short) (dataF.getHeight() * 3.5);

        if (mapScreen != null) {
            mapScreen.computeLayout();
        }
        // The mode is unchanged and is passed only after every metric above is set.
        setMode(mode);
    }
}
