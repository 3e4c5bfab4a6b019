/*
 * Draws a page of instrument gauges on the screen. loadPage reads a page definition from
 * Settings.gridDefs into a layout code, a column count and per-cell instrument codes, building one
 * Axis per cell. paintCells then splits the screen into equal cells, fills each with a background,
 * and passes each cell to paintInstrument. paintInstrument picks a branch by instrument code and
 * draws a dial from live values in TrackStore, BluetoothGpsReader and Formatter. All drawing
 * geometry lives in instance fields that every branch and cell reuses as scratch space, so one
 * paint pass must finish before another starts. The constructor loads page 0 before any paint, and
 * the VSI branch may reload the current page while painting to rescale.
 */
package ralvaria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Encapsulates functionality for a Middle Pane.
 * Provides methods to draw Instrument values and bar charts.
 */
public final class InstrumentPanel {
  /**
   * Owner of the fonts and of the text helpers used here (drawSplitTextWidth, drawSplitLabel);
   * also the source of the static screen size and cell metrics.
   */
  private JourneyCanvas canvas;
  /**
   * Cells per row, read from token 2 of the page definition. paintCells divides the screen width
   * by it and uses it for the checkerboard, so it must be at least 1.
   */
  private int columns = 1;
  /**
   * Number of cells on the page, read from token 3. It must not exceed 10, the length of
   * instruments and axes. It must also be at least columns, because paintCells divides by
   * numInstruments / columns.
   */
  private int numInstruments = 4;
  /**
   * Font set selector read from token 1: 1 and 2 use the small font as primary, and any other
   * value switches to small bold and large bold.
   */
  private int layout = 1;
  /**
   * paintCells recomputes this and rowHeight on every paint, so these starting values only matter
   * before the first paint.
   */
  private int colWidth = 80;
  private int rowHeight = 40;
  /**
   * Index into Settings.gridDefs of the page now shown. paintCells also adds it to the
   * checkerboard parity, so consecutive pages swap which cells are shaded.
   */
  private int pageNumber = 0;
  /**
   * Field code for each cell, in cell order. Only the first numInstruments entries are meaningful;
   * later ones may hold codes from an earlier, larger page.
   */
  private int[] instruments = new int[10];
  /**
   * One scale per cell, parallel to instruments. Only the speed and VSI branches of
   * paintInstrument read maxValue, gridStep and labelStep from it.
   */
  private Axis[] axes = new Axis[10];
  /**
   * Set on every paint from the layout code. Used for dial labels and as the second font passed to
   * the split-text helpers.
   */
  private Font primaryFont;
  private Font boldFont;
  /**
   * Satellite history being drawn in the GPS view. It is held in a field and not a local, so it
   * stays set to the last satellite drawn.
   */
  private PositionHistory sample = null;
  /**
   * Shared double scratch for trigonometry. radians is often reused as a length, such as an arrow
   * tip distance or a ring diameter, and sinTheta and cosTheta sometimes hold already-scaled
   * offsets.
   */
  private double sinTheta, cosTheta, radius, arrowWidth, angle, radians,
      radius2, radius3;
  /**
   * Shared int scratch for pixel coordinates. x4 and y4 also carry the previous point between loop
   * iterations when connected tracks are drawn.
   */
  private int x2, x3, x4, x5, x6, y2, y3, y4, y5, y6, index, r, r2,
      sample_index;
  /**
   * Set in the GPS branch from the cell width. It switches between the detailed sky plot with bar
   * chart and a compact single-line value.
   */
  private boolean showSatellites;

  public InstrumentPanel(JourneyCanvas canvas) {
    // The canvas must be stored before loadPage, which does not use it, and before any paint,
    // which does.
    this.canvas = canvas;
    // Populates layout, columns, numInstruments, instruments and axes, so paintCells never runs
    // against an unloaded page.
    loadPage(0);
  }


  /**
   * Paint the panel with Instruments, bar charts or graphics
   *
   * @param g Graphics target.
   */
  protected final void paintCells(Graphics g) {
    // Integer division, so leftover pixels on the right stay unpainted. For example, screenWidth
    // 240 with 2 columns gives 120 each.
    colWidth = JourneyCanvas.screenWidth / columns;
    // The row count is numInstruments / columns in integer division. With 4 instruments in 2
    // columns and screenHeight 300, each row is 150 pixels; 5 instruments in 2 columns would still
    // give 2 rows, and the fifth cell would fall below the screen.
    rowHeight = JourneyCanvas.screenHeight / (numInstruments / columns);
    int foreColor;
    int backColor;

    // Larger layout codes trade label size for value size; the bold font chosen here is also the
    // default label font in paintInstrument.
    if (layout == 1) {
      primaryFont = canvas.smallFont;
      boldFont = canvas.smallBoldFont;
    } else if (layout == 2) {
      primaryFont = canvas.smallFont;
      boldFont = canvas.mediumBoldFont;
    } else {
      primaryFont = canvas.smallBoldFont;
      boldFont = canvas.largeBoldFont;
    }
    // Cell i sits at column i % columns and row i / columns. With 2 columns, cell 3 is at column
    // 1, row 1, so x2 = colWidth and y2 = rowHeight.
    for (int i = 0; i < numInstruments; i++) {
      x2 = i % columns * colWidth;
      y2 = i / columns * rowHeight;
      // Either setting selects white text on dark fills; otherwise it is black text on light
      // fills.
      if (Settings.darkGaugeBackground || Settings.colorStyle != 0) {
        foreColor = 0xFFFFFF;
        // Checkerboard parity is (pageNumber + i + ((1 - columns % 2) * i) / columns) % 2. With an
        // even column count the extra term equals the row index, so rows alternate; with 2 columns
        // and page 0, cells 0 and 3 are shaded. With an odd count the term is 0, and i alone
        // already alternates across row breaks. A single-instrument page is never shaded.
        if (numInstruments > 1 && ((pageNumber + i +
           (1 - columns % 2) * i / columns) % 2) == 0) {
          backColor = 0x444444;
        } else {
          backColor = 0x000000;
        }
      } else {
        foreColor = 0x000000;
        if (numInstruments > 1 && ((pageNumber + i +
            (1 - columns % 2) * i / columns) % 2) == 0) {
          backColor = 0xDDDDDD;
        } else {
          backColor = 0xFFFFFF;
        }
      }
      // The background must be filled before paintInstrument, which draws on top of it without
      // clearing.
      g.setColor(backColor);
      g.fillRect(x2, y2, colWidth, rowHeight);
      paintInstrument(g, i, x2, y2, colWidth, rowHeight, foreColor);
    }
    // Resets the clip to the whole screen after all cells are drawn, so any clip left by the
    // drawing helpers does not limit later painting by the caller.
    g.setClip(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
  }


  /**
   * Load a given instrument page by number
   *
   * @param newPage Page number
   */
  protected final void loadPage(int newPage) {
    // Set before parsing because Settings.gridDefs is indexed by it; newPage must be a valid index
    // into that array.
    pageNumber = newPage;
    // Tokens 1 to 3 of the definition are integers for layout, columns and cell count. Tokens from
    // 4 onward name one field per cell. A non-numeric header token makes Integer.parseInt throw,
    // and pageNumber is already changed by then.
    DelimitedReader p = new DelimitedReader(Settings.gridDefs[pageNumber]);
    layout = Integer.parseInt(p.getToken(1));
    columns = Integer.parseInt(p.getToken(2));
    numInstruments = Integer.parseInt(p.getToken(3));
    Axis axis;
    // A new Axis is built for every cell on each load, so autoscaled ranges reflect TrackStore as
    // it is at load time and stay fixed until the next load.
    for (int i = 0; i < numInstruments; i++) {
      // Settings.fieldCode turns the name token into the numeric code that paintInstrument and
      // Formatter switch on.
      instruments[i] = Settings.fieldCode(p.getToken(i + 4));
      axis = new Axis(instruments[i]);
      // Speed scale is max(3, 1.1 × maxSpeed). A maxSpeed of 20 gives 0..22, and a maxSpeed of 1
      // gives 0..3. The range only grows when the page is reloaded.
      if (instruments[i] == 6) {
        // Speed - autoscale depending on max speed seen.
        axis.setRange(0, Math.max(3.0, TrackStore.maxSpeed * 1.1));
        axis.setDivisions(12);
      } else if (instruments[i] == 29 || // Heading-up compass
        instruments[i] == 23 || // Compass
        instruments[i] == 24 || // Bearing
        instruments[i] == 72) { // Gradient
        axis.setRange(0, 360);
        axis.setDivisions(12);
      } else if (instruments[i] == 3) {  //Trip
        axis.setRange(0, 100);
        axis.setDivisions(10);
      } else if (instruments[i] == 28) {  // VSI
        // Autoscale for altitude.
        if (TrackStore.peakVerticalSpeed < 1 / Formatter.unitFactor()) {
          // This ladder picks the first step of 1, 5, 10, 50 ... 10000 that exceeds peakVerticalSpeed,
          // each step divided by unitFactor. With unitFactor 1, a peakVerticalSpeed of 320 gives a range
          // of 0..500. Above the last step the range becomes 1.2 * peakVerticalSpeed / unitFactor.
          axis.setRange(0, 1 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 5 / Formatter.unitFactor()) {
          axis.setRange(0, 5 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 10 / Formatter.unitFactor()) {
          axis.setRange(0, 10 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 50 / Formatter.unitFactor()) {
          axis.setRange(0, 50 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 100 / Formatter.unitFactor()) {
          axis.setRange(0, 100 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 500 / Formatter.unitFactor()) {
          axis.setRange(0, 500 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 1000 / Formatter.unitFactor()) {
          axis.setRange(0, 1000 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 5000 / Formatter.unitFactor()) {
          axis.setRange(0, 5000 / Formatter.unitFactor());
        } else if (TrackStore.peakVerticalSpeed < 10000 / Formatter.unitFactor()) {
          axis.setRange(0, 10000 / Formatter.unitFactor());
        } else {
          axis.setRange(0, 1.2 * TrackStore.peakVerticalSpeed /
            Formatter.unitFactor());
        }
        // Five divisions whatever rung of the ladder was picked.
        axis.setDivisions(5);
      }
      // Codes not listed above keep whatever range and divisions the Axis constructor gave them.
      axes[i] = axis;
    }
  }


  /**
   * Paint a distinct Instrument type
   *
   * @param g       Graphics object
   * @param i       index
   * @param x       left x
   * @param y       top y
   * @param width   pod width
   * @param height  pod height
   * @param colFore foreground color to draw text
   */
  private void paintInstrument(Graphics g, int i, int x, int y, int width,
                               int height, int colFore) {
    // Dial centre. radius is half of the smaller of the width and two thirds of the height,
    // leaving a third of the height for labels. For a 120×150 cell, (150 << 1) / 3 = 100, so
    // radius is 50.
    x2 = x + width / 2;
    radius = Math.min(width, (height << 1) / 3) * 0.5;
    index = (int)radius;
    y2 = y + height / 2;
    g.setColor(colFore);

    // Default to bold font for instrument labels.
    g.setFont(boldFont);

    // Each branch below draws one gauge type; a code with no branch leaves just the background.
    if (instruments[i] == 23) { // Compass
      // Shrinks the dial so the label line above and the value line below fit: height / 2 − 1.5
      // font heights. With height 300 and a 12-pixel font, the limit is 150 − 18 = 132.
      radius = Math.min(radius, height / 2 - primaryFont.getHeight() * 3 / 2);
      index = (int)radius;
      // Cells taller than two thirds of the screen count as large throughout this method. With
      // screenHeight 300 the cell must be over 200 pixels, so a full-height cell qualifies and a
      // half-height one does not. Large cells put label and value on one top line, and their
      // bottom is kept for waypoint and route labels.
      if (height > 4 * JourneyCanvas.screenHeight / 6) {
        canvas.drawSplitTextWidth(g,
          Formatter.fieldLabel(instruments[i]) + ":\u00A0" +
            Formatter.fieldValue(instruments[i]), boldFont,
          primaryFont, " ", x2, y + 1, width, Graphics.HCENTER, Graphics.TOP);
      } else {
        g.drawString(Formatter.fieldLabel(instruments[i]), x2, y + 1,
          Graphics.TOP | Graphics.HCENTER);
        canvas.drawSplitTextWidth(g, Formatter.fieldValue(instruments[i]),
          boldFont, primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
          Graphics.BOTTOM);
      }
      // The dial face is 0.8 × radius, with tick marks inside it and the cardinal letters just
      // outside.
      r = (int)(radius * 0.8);
      // In magnetic mode the variation is subtracted from every bearing drawn on this dial, so the
      // pointers rotate while N, S, E and W stay fixed.
      double declination = Settings.magneticMode == 1 ?
        -Settings.magneticVariation : 0;
      // Fill Compass circular dial
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(colFore);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      r = (int)(radius * 0.75);
      g.setColor(0x888888);
      // Inner ring
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      radius2 = radius * 0.75;
      radius3 = radius * 0.65;
      // Angles use sin for x and −cos for y, so 0° is straight up and angles grow clockwise on a
      // screen whose y axis points down. This gives 16 short ticks from 0.65 to 0.75 of the
      // radius.
      for (angle = 0; angle < 360; angle = angle + 22.5) {
        radians = Math.toRadians(angle);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
      }
      g.setColor(Settings.colorFor(1));
      radius2 = radius * 0.8;
      radius3 = radius * 0.6;
      // Four longer ticks at the cardinal points, from 0.6 to 0.8 of the radius.
      for (angle = 0; angle < 360; angle = angle + 90) {
        radians = Math.toRadians(angle);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
      }

      if (Settings.showSunOnGauges &&
        height > 4 * JourneyCanvas.screenHeight / 6) {
        // Draw day track
        g.setColor(Settings.colorFor(12));
        g.setStrokeStyle(Graphics.DOTTED);
        // Each sunEvents row gives an angle in column 0 and a value in column 1 that is drawn
        // radially: 0 sits at 0.7 × radius and 90 at the centre. The loop stops at the first
        // negative column-1 entry or after 24 rows. x4 and y4 hold the previous point, and the
        // index > 0 test keeps a stale point from being joined.
        for (index = 0; index < 24 && TrackStore.sunEvents[index][1] >= 0;
             index++) {
          radians = Math.toRadians(TrackStore.sunEvents[index][0] + declination);
          radius2 = radius * 0.7 * (1.0 -
            TrackStore.sunEvents[index][1] / 90.0);
          sinTheta = radius2 * Math.sin(radians);
          cosTheta = radius2 * Math.cos(radians);
          x3 = x2 + (int)sinTheta;
          y3 = y2 - (int)cosTheta;
          if (index > 0) {
            g.drawLine(x3, y3, x4, y4);
          }
          x4 = x3;
          y4 = y3;
        }
        g.setStrokeStyle(Graphics.SOLID);

        // Draw sun
        if (TrackStore.lastSunAltitude > -12) {
          radians = Math.toRadians(TrackStore.sunAzimuth + declination);
          radius2 = radius * 0.7 * (1 -
            Math.max(0, TrackStore.lastSunAltitude) / 90.0);
          x3 = x2 + (int)(radius2 * Math.sin(radians));
          y3 = y2 - (int)(radius2 * Math.cos(radians));
          // Sun/Moon disc
          if (TrackStore.lastSunAltitude > 0.00) {
            g.setColor(0xFFFF00);
          } else if (TrackStore.lastSunAltitude > -6.5) {
            g.setColor(0xFF8000);
          } else {
            g.setColor(0xFF0000);
          }
          g.fillArc(x3 - 4, y3 - 4, 8, 8, 0, 360);
          g.setColor(Settings.colorFor(1));
          // radians now holds the outline ring diameter, min(8, 4 + 0.75 × radius − radius2). With
          // radius 40 and the sun at altitude 0, radius2 = 28, giving 4 + 30 − 28 = 6. With radius
          // 100 the value always exceeds 8, so the cap applies.
          radians = Math.min(8, 4 + radius * 0.75 - radius2);
          g.drawArc(x3 - (int)(radians / 2), y3 - (int)(radians / 2),
            (int)radians, (int)radians, 0, 360);
          // Sun daytime shadow
          if (TrackStore.lastSunAltitude > 0.00) {
            // Day
            radians = Math.sin(Math.toRadians(TrackStore.sunAzimuth +
              declination));
            radius2 = Math.cos(Math.toRadians(TrackStore.sunAzimuth +
              declination));
            g.setColor(0xFFFF00);
            g.drawLine(x2 + (int)(radius * 0.82 * radians),
              y2 - (int)(radius * 0.82 * radius2),
              x2 + (int)(radius * 0.98 * radians),
              y2 - (int)(radius * 0.98 * radius2));
            g.setColor(0x888888);
            g.drawLine(x2 - (int)(radius * 0.82 * radians),
              y2 + (int)(radius * 0.82 * radius2),
              x2 - (int)(radius * 0.98 * radians),
              y2 + (int)(radius * 0.98 * radius2));
          }
        }
      }

      g.setColor(colFore);
      g.setFont(primaryFont);
      // The letters sit at 0.82 × radius. r is half the baseline height, used to centre E and W
      // vertically on the dial's horizontal line.
      index = (int)(radius * 0.82);
      // Base line adjustment
      r = g.getFont().getBaselinePosition() / 2;
      g.drawString("N", x2, y2 - index, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString("S", x2, y2 + index, Graphics.TOP | Graphics.HCENTER);
      g.drawString("W", x2 - index, y2 - r, Graphics.TOP | Graphics.RIGHT);
      g.drawString("E", x2 + index, y2 - r, Graphics.TOP | Graphics.LEFT);
      // The magnetic marker is drawn at the upper right, offset 0.86 × radius on both axes; large
      // cells spell it out and small ones use one letter.
      if (Settings.magneticMode == 1) {
        g.setColor(0x888888);
        g.drawString(
          (height > 4 * JourneyCanvas.screenHeight / 6) ? "MAG" : "M",
          x2 + (int)(radius * 0.86),
          y2 - (int)(radius * 0.86),
          Graphics.BASELINE | Graphics.HCENTER);
      }
      // Pointer construction used throughout this method: points 3 and 5 are base corners set
      // radius3 either side of the centre along (cos, sin), the perpendicular to the pointer.
      // Points 4 and 6 are those corners moved radius2 along the pointer. Two triangles fill that
      // shaft, and a third caps it at distance radians. With radius 100 pointing up, the base
      // spans x2 ± 5, the shaft reaches y2 − 60, and the tip reaches y2 − 70.
      if (TrackStore.activeWaypoint != null) {
        // Draw bearing pointer
        angle = Math.toRadians(TrackStore.activeBearing + declination);
        g.setColor(0x00DD00);
        radius2 = radius * 0.6;
        radius3 = radius / 20;
        radians = radius * 0.7;
        sinTheta = Math.sin(angle);
        cosTheta = Math.cos(angle);
        x3 = x2 + (int)(radius3 * cosTheta);
        y3 = y2 + (int)(radius3 * sinTheta);
        x4 = x3 + (int)(radius2 * sinTheta);
        y4 = y3 - (int)(radius2 * cosTheta);
        x5 = x2 - (int)(radius3 * cosTheta);
        y5 = y2 - (int)(radius3 * sinTheta);
        x6 = x5 + (int)(radius2 * sinTheta);
        y6 = y5 - (int)(radius2 * cosTheta);
        g.fillTriangle(x3, y3, x4, y4, x5, y5);
        g.fillTriangle(x4, y4, x5, y5, x6, y6);
        g.fillTriangle(x4, y4, x6, y6,
          x2 + (int)(radians * sinTheta),
          y2 - (int)(radians * cosTheta));
        // The waypoint name scrolls along the bottom left; it gets half the width when a route
        // point's labels also use the right half. Field values 24 and 25 are stacked above it, one
        // header height and one large cell apart.
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Label bearing
          g.setColor(Settings.colorFor(8));
          g.setFont(canvas.mediumBoldFont);
          JourneyCanvas.drawScrollingText(g, TrackStore.activeWaypoint.getName(),
            x + 1, y + height, (TrackStore.activeRoutePoint == null) ?
              width : width / 2, Graphics.LEFT, Graphics.BOTTOM, true);
          canvas.drawSplitTextWidth(g,
            Formatter.fieldValue(24),
            boldFont, primaryFont, " ", x + 1, y +
              height - JourneyCanvas.headerHeight, width, Graphics.LEFT,
            Graphics.BOTTOM);
          canvas.drawSplitTextWidth(g,
            Formatter.fieldValue(25),
            boldFont, primaryFont, " ", x + 1, y + height - JourneyCanvas.headerHeight -
              JourneyCanvas.cellSizeLarge, width, Graphics.LEFT,
            Graphics.BOTTOM);
        }
      }
      // Same pointer shape as the bearing pointer, in a different colour. It is drawn afterwards,
      // so it covers the bearing pointer where they overlap.
      if (TrackStore.activeRoutePoint != null) {
        // Draw route point pointer
        angle = Math.toRadians(TrackStore.routePointBearing + declination);
        g.setColor(0xDD0000);
        radius2 = radius * 0.6;
        radius3 = radius / 20;
        radians = radius * 0.7;
        sinTheta = Math.sin(angle);
        cosTheta = Math.cos(angle);
        x3 = x2 + (int)(radius3 * cosTheta);
        y3 = y2 + (int)(radius3 * sinTheta);
        x4 = x3 + (int)(radius2 * sinTheta);
        y4 = y3 - (int)(radius2 * cosTheta);
        x5 = x2 - (int)(radius3 * cosTheta);
        y5 = y2 - (int)(radius3 * sinTheta);
        x6 = x5 + (int)(radius2 * sinTheta);
        y6 = y5 - (int)(radius2 * cosTheta);
        g.fillTriangle(x3, y3, x4, y4, x5, y5);
        g.fillTriangle(x4, y4, x5, y5, x6, y6);
        g.fillTriangle(x4, y4, x6, y6,
          x2 + (int)(radians * sinTheta),
          y2 - (int)(radians * cosTheta));
        // Route labels are right-aligned at the cell's right edge. Field 41 sits at the bottom and
        // field 42 one large cell height above it, mirroring the waypoint labels on the left.
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Label route point
          g.setColor(Settings.colorFor(16));
          g.setFont(canvas.largeBoldFont);
          canvas.drawSplitTextWidth(g, Formatter.fieldValue(41), boldFont,
            primaryFont, " ", x + width - 1, y +
              height, width, Graphics.RIGHT, Graphics.BOTTOM);
          canvas.drawSplitTextWidth(g, Formatter.fieldValue(42),
            boldFont, primaryFont, " ", x + width - 1, y + height - JourneyCanvas.cellSizeLarge,
            width, Graphics.RIGHT, Graphics.BOTTOM);
        }
      }
      // Draw heading pointer
      angle = Math.toRadians(TrackStore.headingDegrees + declination);
      // The heading pointer is drawn after the other pointers so it stays on top. It is slightly
      // longer (tip at 0.75 × radius) and narrower (half-width radius / 25).
      g.setColor(0x0000FF);
      radius2 = radius * 0.65;
      radius3 = radius / 25;
      radians = radius * 0.75;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      // Draw dot in centre of dial.
      radius3 = radius / 18;
      // The centre hub, radius / 18, is drawn last so it covers where the pointer bases meet.
      g.fillArc(x2 - (int)radius3, y2 - (int)radius3,
        (int)radius3 << 1, (int)radius3 << 1, 0, 360);

    } else if (instruments[i] == 29) {
      // Heading-up compass: the dial turns with the heading
      if (height > 4 * JourneyCanvas.screenHeight / 6) {
        canvas.drawSplitTextWidth(g,
          Formatter.fieldLabel(instruments[i]) + ":\u00A0" +
            Formatter.fieldValue(instruments[i]), boldFont,
          primaryFont, " ", x2, y + 1, width, Graphics.HCENTER, Graphics.TOP);
      } else {
        g.drawString(Formatter.fieldLabel(instruments[i]), x2, y + 1,
          Graphics.TOP | Graphics.HCENTER);
        canvas.drawSplitTextWidth(g, Formatter.fieldValue(instruments[i]),
          boldFont, primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
          Graphics.BOTTOM);
      }
      // Every angle on this dial is offset by −heading, minus the variation in magnetic mode. The
      // current heading therefore always points straight up. With heading 90 and no variation,
      // north is drawn at −90°, to the left.
      double declination = -TrackStore.headingDegrees - (Settings.magneticMode ==
       1 ? Settings.magneticVariation : 0);
      // An outer ring at 0.86 × radius is drawn under the 0.8 × radius dial face, leaving a band
      // for the fixed heading marker drawn at the end.
      r = (int)(radius * 0.86);
      g.setColor(Settings.colorFor(21));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(Settings.colorFor(20));
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      r = (int)(radius * 0.8);
      g.setColor(Settings.colorFor(11));
      // Fill dial
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(Settings.colorFor(1));
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      radius2 = radius * 0.8;
      radius3 = radius * 0.7;
      // The same 16 ticks as the fixed compass, but rotated by the offset and drawn between 0.7
      // and 0.8 of the radius.
      for (angle = 0; angle < 360; angle = angle + 22.5) {
        radians = Math.toRadians(angle + declination);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
      }

      g.setFont(primaryFont);
      // Draw north needle
      angle = Math.toRadians(declination);
      radius2 = radius * 0.7;
      radius3 = radius / 8.0;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      // Red arrow
      g.setColor(0xFF0000);
      g.fillTriangle(x2 + (int)(radius2 * sinTheta),
        y2 - (int)(radius2 * cosTheta),
        x2 + (int)(radius3 * cosTheta),
        y2 + (int)(radius3 * sinTheta),
        x2 - (int)(radius3 * cosTheta),
        y2 - (int)(radius3 * sinTheta));
      // South half of the needle
      g.setColor(Settings.colorFor(21));
      g.fillTriangle(x2 - (int)(radius2 * sinTheta),
        y2 + (int)(radius2 * cosTheta),
        x2 + (int)(radius3 * cosTheta),
        y2 + (int)(radius3 * sinTheta),
        x2 - (int)(radius3 * cosTheta),
        y2 - (int)(radius3 * sinTheta));
      g.setColor(Settings.colorFor(1));
      radius2 = radius * 0.6;
      // Base line adjustment for the cardinal labels
      r = g.getFont().getBaselinePosition() / 2;
      // Four degree labels at 0.6 × radius rotate with the dial. Subtracting r lifts each one by
      // half a baseline so it centres on its point.
      for (angle = 0; angle < 360; angle += 90) {
        radians = Math.toRadians(angle + declination);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawString(
          Formatter.formatDegrees(angle, false),
          x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta) - r,
          Graphics.TOP | Graphics.HCENTER);
      }
      if (Settings.magneticMode == 1) {
        g.setColor(0x888888);
        g.drawString(
          (height > 4 * JourneyCanvas.screenHeight / 6) ? "MAG" : "M",
          x2 + (int)(radius * 0.86),
          y2 - (int)(radius * 0.86),
          Graphics.BASELINE | Graphics.HCENTER);
      }

      // Same sun plot as the fixed compass, but on the 0.8 × radius scale, rotated by the heading
      // offset, and without the rim shadow ticks.
      if (Settings.showSunOnGauges &&
        height > 4 * JourneyCanvas.screenHeight / 6) {
        // Draw day track
        g.setColor(Settings.colorFor(12));
        g.setStrokeStyle(Graphics.DOTTED);
        for (index = 0; index < 24 && TrackStore.sunEvents[index][1] >= 0;
             index++) {
          radians = Math.toRadians(TrackStore.sunEvents[index][0] + declination);
          radius2 = radius * 0.8 * (1 - TrackStore.sunEvents[index][1] / 90.0);
          sinTheta = radius2 * Math.sin(radians);
          cosTheta = radius2 * Math.cos(radians);
          x3 = x2 + (int)sinTheta;
          y3 = y2 - (int)cosTheta;
          if (index > 0) {
            g.drawLine(x3, y3, x4, y4);
          }
          x4 = x3;
          y4 = y3;
        }
        g.setStrokeStyle(Graphics.SOLID);

        // Draw sun
        if (TrackStore.lastSunAltitude > -12) {
          radians = Math.toRadians(TrackStore.sunAzimuth + declination);
          radius2 = radius * 0.8 * (1 - Math.max(0,
              TrackStore.lastSunAltitude) / 90.0);
          x3 = x2 + (int)(radius2 * Math.sin(radians));
          y3 = y2 - (int)(radius2 * Math.cos(radians));
          // Sun/Moon disc
          if (TrackStore.lastSunAltitude > 0.00) {
            g.setColor(0xFFFF00);
          } else if (TrackStore.lastSunAltitude > -6.5) {
            g.setColor(0xFF8000);
          } else {
            g.setColor(0xFF0000);
          }
          g.fillArc(x3 - 4, y3 - 4, 8, 8, 0, 360);
          g.setColor(Settings.colorFor(1));
          radians = Math.min(8, 4 + radius * 0.8 - radius2);
          g.drawArc(x3 - (int)(radians / 2), y3 - (int)(radians / 2),
            (int)radians, (int)radians, 0, 360);
        }
      }
      // Waypoint pointer reaching 0.8 × radius, with its own hub dot; it is rotated by the same
      // offset, so it reads relative to the heading.
      if (TrackStore.activeWaypoint != null) {
        // Draw bearing pointer
        angle = Math.toRadians(TrackStore.activeBearing + declination);
        g.setColor(0x00DD00);
        radius2 = radius * 0.6;
        radius3 = radius / 20;
        radians = radius * 0.8;
        sinTheta = Math.sin(angle);
        cosTheta = Math.cos(angle);
        x3 = x2 + (int)(radius3 * cosTheta);
        y3 = y2 + (int)(radius3 * sinTheta);
        x4 = x3 + (int)(radius2 * sinTheta);
        y4 = y3 - (int)(radius2 * cosTheta);
        x5 = x2 - (int)(radius3 * cosTheta);
        y5 = y2 - (int)(radius3 * sinTheta);
        x6 = x5 + (int)(radius2 * sinTheta);
        y6 = y5 - (int)(radius2 * cosTheta);
        g.fillTriangle(x3, y3, x4, y4, x5, y5);
        g.fillTriangle(x4, y4, x5, y5, x6, y6);
        g.fillTriangle(x4, y4, x6, y6,
          x2 + (int)(radians * sinTheta),
          y2 - (int)(radians * cosTheta));
        g.fillArc(x2 - (int)radius3, y2 - (int)radius3,
          (int)radius3 << 1, (int)radius3 << 1, 0, 360);
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Label bearing
          g.setColor(Settings.colorFor(8));
          g.setFont(canvas.mediumBoldFont);
          JourneyCanvas.drawScrollingText(g, TrackStore.activeWaypoint.getName(), x + 1,
            y + height, (TrackStore.activeRoutePoint == null) ? width :
              width / 2, Graphics.LEFT, Graphics.BOTTOM, true);
          canvas.drawSplitTextWidth(g,
            Formatter
              .fieldValue(24),
            boldFont, primaryFont, " ", x + 1, y +
              height - JourneyCanvas.headerHeight, width, Graphics.LEFT,
            Graphics.BOTTOM);
          canvas.drawSplitTextWidth(g,
            Formatter
              .fieldValue(25),
            boldFont, primaryFont, " ", x + 1, y + height - JourneyCanvas.headerHeight -
              JourneyCanvas.cellSizeLarge, width, Graphics.LEFT,
            Graphics.BOTTOM);
        }
      }
      // Route point pointer, built the same way as the waypoint pointer and drawn after it, with
      // its labels right-aligned.
      if (TrackStore.activeRoutePoint != null) {
        // Draw route point pointer
        angle = Math.toRadians(TrackStore.routePointBearing + declination);
        g.setColor(0xDD0000);
        radius2 = radius * 0.6;
        radius3 = radius / 20;
        radians = radius * 0.8;
        sinTheta = Math.sin(angle);
        cosTheta = Math.cos(angle);
        x3 = x2 + (int)(radius3 * cosTheta);
        y3 = y2 + (int)(radius3 * sinTheta);
        x4 = x3 + (int)(radius2 * sinTheta);
        y4 = y3 - (int)(radius2 * cosTheta);
        x5 = x2 - (int)(radius3 * cosTheta);
        y5 = y2 - (int)(radius3 * sinTheta);
        x6 = x5 + (int)(radius2 * sinTheta);
        y6 = y5 - (int)(radius2 * cosTheta);
        g.fillTriangle(x3, y3, x4, y4, x5, y5);
        g.fillTriangle(x4, y4, x5, y5, x6, y6);
        g.fillTriangle(x4, y4, x6, y6,
          x2 + (int)(radians * sinTheta),
          y2 - (int)(radians * cosTheta));
        g.fillArc(x2 - (int)radius3, y2 - (int)radius3,
          (int)radius3 << 1, (int)radius3 << 1, 0, 360);
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Label route point
          g.setColor(Settings.colorFor(16));
          g.setFont(canvas.largeBoldFont);
          canvas.drawSplitTextWidth(g, Formatter.fieldValue(41), boldFont,
            primaryFont, " ", x + width - 1, y +
              height, width, Graphics.RIGHT, Graphics.BOTTOM);
          canvas.drawSplitTextWidth(g,
            Formatter.fieldValue(42),
            boldFont, primaryFont, " ", x + width - 1, y + height - JourneyCanvas.cellSizeLarge,
            width, Graphics.RIGHT, Graphics.BOTTOM);
        }
      }
      // Fixed heading marker at the top of the dial
      g.setColor(Settings.colorFor(1));
      // The fixed marker at the top does not rotate. A triangle points inward from 0.85 × radius
      // to 0.7 × radius, a line runs from the centre up to 0.85 × radius, and a blue cap reaches
      // the full radius. With radius 100, the inner tip is at y2 − 70 and the cap tip at y2 − 100.
      radius2 = radius * 0.85;
      radius3 = radius * 0.7;
      g.fillTriangle(x2, y2 - (int)radius3, x2 + 5, y2 -
        (int)radius2, x2 - 5, y2 - (int)radius2);
      g.drawLine(x2, y2, x2, y2 - (int)radius2);
      g.setColor(0x0000FF);
      radius3 = radius;
      g.fillTriangle(x2, y2 - (int)radius3, x2 + 5, y2 -
        (int)radius2, x2 - 5, y2 - (int)radius2);

    } else if (instruments[i] == 24) { // Bearing
      // Label at the top and value at the bottom, with no large-cell variant.
      g.drawString(Formatter.fieldLabel(instruments[i]), x2, y + 1, Graphics.TOP | Graphics.HCENTER);
      canvas.drawSplitTextWidth(g, Formatter.fieldValue(instruments[i]),
        boldFont, primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
        Graphics.BOTTOM);
      // The dial is 0.7 × radius, but radius is then reassigned below, so the arrow is sized from
      // the cell width and not the dial.
      r = (int)(radius * 0.7);
      // Fill dial
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(0x888888);
      // Dial border
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      // Draw bearing arrow in centre of dial.
      angle = Math.toRadians(TrackStore.activeBearing);
      g.setColor(0xFF0000);
      // Arrow length is 0.4 × width and half-width a fifth of that. Unlike the compass branches,
      // activeBearing is drawn with no magnetic correction. Changing radius here affects only this
      // call, because the start of paintInstrument recomputes it.
      radius = width * 0.4;
      arrowWidth = radius / 5.0;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      g.fillTriangle(x2 + (int)(radius * sinTheta),
        y2 - (int)(radius * cosTheta),
        x2 + (int)(arrowWidth * cosTheta),
        y2 + (int)(arrowWidth * sinTheta),
        x2 - (int)(arrowWidth * cosTheta),
        y2 - (int)(arrowWidth * sinTheta));
    } else if (instruments[i] == 6) { // Speed
      // r = 0.73 × radius is the dial face. It also places the value, which in large cells is
      // centred between the dial bottom and the cell bottom.
      g.drawString(Formatter.fieldLabel(instruments[i]), x2, y + 1, Graphics.TOP | Graphics.HCENTER);
      r = (int)(radius * 0.73);
      // The value centre is (y + height + y2 + r + fontHeight) / 2, and its height budget is
      // (height / 2 − r) × 3 / 5. With y 0, height 300, y2 150, r 73 and a 12-pixel font, that
      // gives a centre of 267 and a budget of 46 pixels.
      if (height > 4 * JourneyCanvas.screenHeight / 6) {
        canvas.drawSplitLabel(g, Formatter.fieldValue(instruments[i]), boldFont, " ", x2,
          (y + height + y2 + r + primaryFont.getHeight()) / 2, width,
          (height / 2 - r) * 3 / 5, 1, 2);
      } else {
        canvas.drawSplitTextWidth(g, Formatter.fieldValue(instruments[i]), boldFont, primaryFont, " ",
         x2, y + height, width, Graphics.HCENTER, Graphics.BOTTOM);
      }
      // Speedometer dial circle
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(0x888888);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      r = (int)(radius * 0.7);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      angle = Math.toRadians(TrackStore.currentSpeed * 10.0 - 180.0);
      g.setColor(0x00BB00);
      arrowWidth = radius / 8.0;
      // Draw tick marks.
      radius2 = radius * 0.7;
      radius3 = radius * 0.65;
      g.setColor(0x888888);
      // The scale spans 300° clockwise from 200°, so 0 sits at 200° and maxValue at 500° (140°),
      // leaving a 60° gap near the bottom. The loop variable holds a speed, not an angle. gridStep
      // must be positive or the loop never ends.
      for (angle = 0; angle <= axes[i].maxValue; angle += axes[i].gridStep) {
        radians = Math.toRadians(200.0 + angle * 300.0 / axes[i].maxValue);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));

      }
      g.setFont(primaryFont);
      r = primaryFont.getHeight() / 2;
      radius2 = radius * 0.7;
      radius3 = radius * 0.6;

      // Major ticks every labelStep, with numbers placed 1.2 times further out than the tick ends.
      // Values are multiplied by speedFactor before formatting, so the axis itself stays in stored
      // units.
      for (angle = 0; angle <= axes[i].maxValue; angle += axes[i].labelStep) {
        radians = Math.toRadians(200.0 + angle * 300.0 / axes[i].maxValue);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.setColor(Settings.colorFor(1));
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
        g.setColor(colFore);
        g.drawString(Formatter.formatNumber(angle *
            Formatter.speedFactor(), 0),
          x2 + (int)(radius2 * sinTheta * 1.2),
          y2 - (int)(radius2 * cosTheta * 1.2) + r,
          Graphics.BOTTOM | Graphics.HCENTER);
      }

      // Target markers are dotted radial lines from 0.2 to 0.6 of the radius. Each is drawn only
      // when its setting is on and the target lies below maxValue, so it cannot wrap past the
      // scale end.
      radius2 = radius * 0.6;
      radius3 = radius * 0.2;
      // Draw Minimum target speed marker
      if (Settings.minSpeedAlert &&
        TrackStore.minTargetSpeed < axes[i].maxValue) {
        g.setColor(0xDD0000);
        radians = Math.toRadians(200.0 + TrackStore.minTargetSpeed * 300.0 /
          axes[i].maxValue);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(x2 + (int)(radius2 * sinTheta), y2 -
            (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta), y2 -
            (int)(radius3 * cosTheta));
        g.setStrokeStyle(Graphics.SOLID);
      }
      // Draw default target speed marker
      if (Settings.maxSpeedAlert &&
        TrackStore.defaultTargetSpeed < axes[i].maxValue) {
        g.setColor(0x0066DD);
        radians = Math.toRadians(200.0 + TrackStore.defaultTargetSpeed * 300.0 /
          axes[i].maxValue);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(x2 + (int)(radius2 * sinTheta), y2 -
            (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta), y2 -
            (int)(radius3 * cosTheta));
        g.setStrokeStyle(Graphics.SOLID);
      }
      // Draw speed needle
      g.setColor(Settings.colorFor(1));
      // Maps speed onto the 300° arc. With maxValue 22, a speed of 11 gives 200 + 150 = 350°, just
      // left of top. Nothing clamps it, so speeds above maxValue sweep past the last tick.
      angle = Math.toRadians(200.0 + TrackStore.currentSpeed * 300.0 /
        axes[i].maxValue);
      radians = radius * 0.65;
      radius2 = radius * 0.55;
      radius3 = radius * 0.04;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      // Moves both base corners back by radius2 / 3 against the needle direction, giving a tail
      // behind the hub. With radius 60, the shaft runs 33 pixels forward and the tail 11 pixels
      // back.
      x3 -= (int)(radius2 * sinTheta / 3.0);
      y3 += (int)(radius2 * cosTheta / 3.0);
      x5 -= (int)(radius2 * sinTheta / 3.0);
      y5 += (int)(radius2 * cosTheta / 3.0);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      // Outlines one edge of the shaft, from the tail to the shaft end.
      g.drawLine(x3, y3, x4, y4);
      // Fill circle at centre
      radius3 = radius / 15.0;
      g.setColor(0x888888);
      // The hub covers the tail and shaft where they cross the centre.
      g.fillArc(x2 - (int)radius3,
        y2 - (int)radius3,
        (int)radius3 << 1,
        (int)radius3 << 1, 0, 360);
      g.setColor(Settings.colorFor(1));
      g.drawArc(x2 - (int)radius3,
        y2 - (int)radius3,
        (int)radius3 << 1,
        (int)radius3 << 1, 0, 360);
    } else if (instruments[i] == 28) {  // VSI
      // The header is the fixed text VSI, not the field label used by the other gauges.
      g.drawString("VSI", x2, y + 1, Graphics.TOP | Graphics.HCENTER);
      r = (int)(radius * 0.73);
      if (height > 4 * JourneyCanvas.screenHeight / 6) {
        canvas.drawSplitLabel(g, Formatter.fieldValue(instruments[i]),
          boldFont, " ", x2,
          (y + height + y2 + r + primaryFont.getHeight()) / 2, width,
          (height / 2 - r) * 3 / 5, 1, 2);
      } else {
        canvas.drawSplitTextWidth(g, Formatter.fieldValue(instruments[i]), boldFont,
          primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
          Graphics.BOTTOM);
      }
      // Rescale if exceed autoscale range
      if (TrackStore.peakVerticalSpeed > axes[i].maxValue * 1.25 ||
        (TrackStore.peakVerticalSpeed < axes[i].maxValue * 0.1 && axes[i].maxValue > 2)) {
        loadPage(pageNumber);
      }
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(0x888888);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      r = (int)(radius * 0.7);
      // Arcs start at 3 o'clock and run counter-clockwise. Drawing 320° from 20° leaves a 40° gap
      // centred on the right, where the pointer rests at zero.
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 20, 320);

      g.setColor(0x00BB00);
      arrowWidth = radius / 8.0;
      // Draw tick marks.
      radius2 = radius * 0.7;
      radius3 = radius * 0.6;
      g.setColor(0x888888);

      // A value v maps to −90 + 160 × v / maxValue degrees: 0 points left and maxValue lands at
      // 70°, upper right. Each tick is drawn twice, the second with cos negated, which mirrors it
      // below the horizontal line for descent.
      for (angle = 0; angle <= axes[i].maxValue; angle += axes[i].gridStep) {
        radians = Math.toRadians(-90.0 + angle * 160.0 / axes[i].maxValue);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        // Ticks above and below gauge centreline.
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 + (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 + (int)(radius3 * cosTheta));
      }
      g.setColor(Settings.colorFor(1));
      g.setFont(primaryFont);
      r = g.getFont().getHeight() / 2;
      radius2 = radius * 0.7;
      radius3 = radius * 0.5;
      for (angle = 0; angle <= axes[i].maxValue; angle += axes[i].labelStep) {
        radians = Math.toRadians(-90.0 + angle * 160.0 / axes[i].maxValue);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 + (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 + (int)(radius3 * cosTheta));
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Display value above and below gauge centreline.
          g.setColor(colFore);
          // Labels appear only in large cells; values are multiplied by unitFactor so they read in
          // display units like the axis ladder.
          g.drawString(Formatter.formatNumber(angle * Formatter.unitFactor(),
              0),
            x2 + (int)(radius2 * sinTheta * 1.2),
            y2 - (int)(radius2 * cosTheta * 1.2) + r,
            Graphics.BOTTOM | Graphics.HCENTER);
          g.drawString(Formatter.formatNumber(angle * Formatter.unitFactor(),
              0),
            x2 + (int)(radius2 * sinTheta * 1.2),
            y2 + (int)(radius2 * cosTheta * 1.2) + r,
            Graphics.BOTTOM | Graphics.HCENTER);
          g.setColor(Settings.colorFor(1));
        }
      }
      // Draw pointer, clamped to the scale
      angle = TrackStore.verticalSpeed * 160.0 / axes[i].maxValue;
      // The pointer is clamped to ±160°, the scale ends, and turns red when clamped; otherwise it
      // keeps the colour set for the labels. With maxValue 500 and a vertical speed of 600, the
      // raw 192 becomes 160.
      if (angle > 160.0) {
        angle = 160.0;
        g.setColor(0xBB0000);
      } else if (angle < -160.0) {
        angle = -160.0;
        g.setColor(0xBB0000);
      }
      angle = Math.toRadians(angle - 90.0);
      radians = radius * 0.6;
      radius2 = radius * 0.4;
      radius3 = radius * 0.05;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      // In cells under 100 pixels wide, a line from the shaft tip to the centre keeps the thin
      // pointer visible.
      if (width < 100) {
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2, y2);
      }
      // Fill circle at centre
      g.fillArc(x2 - (int)(radius3 * 2.0), y2 - (int)(radius3 * 2.0),
        (int)(radius3 * 4.0), (int)(radius3 * 4.0), 0, 360);
    } else if (instruments[i] == 72) {  // Gradient
      r = (int)(radius * 0.85);
      if (height > 4 * JourneyCanvas.screenHeight / 6) {
        // In large cells with an active waypoint or route point, the value joins the header,
        // because the bottom corners hold those points' labels.
        if (TrackStore.activeRoutePoint != null || TrackStore
          .activeWaypoint != null) {
          canvas.drawSplitTextWidth(g,
            "Gradient:\u00A0" + Formatter.fieldValue(instruments[i]),
            boldFont,
            primaryFont, " ", x2, y + 1, width, Graphics.HCENTER, Graphics.TOP);
        } else {
          g.drawString("Gradient", x2, y + 1,
            Graphics.TOP | Graphics.HCENTER);
          canvas.drawSplitLabel(g, Formatter.fieldValue(instruments[i]),
            boldFont, " ",
            x2, (y + height + y2 + r + primaryFont.getHeight()) / 2, width,
            (height / 2 - r) * 3 / 5, 1, 2);
        }
      } else {
        g.drawString("Gradient", x2, y + 1, Graphics.TOP | Graphics.HCENTER);
        canvas.drawSplitTextWidth(g,
          Formatter.fieldValue(instruments[i]), boldFont, primaryFont, " ",
          x2, y + height, width, Graphics.HCENTER, Graphics.BOTTOM);
      }
      // The half-dial opens to the right, so its centre moves left by 0.4 × radius. With radius 50
      // it shifts 20 pixels. The compound assignment truncates the double back to int.
      x2 -= radius * 0.40;
      // Background half circle
      g.setColor(Settings.colorFor(11));
      // fillArc from 270° for 180° counter-clockwise covers the right half, from 6 o'clock up to
      // 12 o'clock.
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 270, 180);
      g.setColor(0x888888);
      // Shadow border
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 270, 180);
      g.drawLine(x2, y2 - r, x2, y2 + r);

      g.setColor(Settings.colorFor(11));
      // A small full circle of r / 3 at the pivot, with only its left half outlined.
      g.fillArc(x2 - (r / 3), y2 - (r / 3), (r << 1) / 3, (r << 1) / 3, 0,
        360);
      g.setColor(0x888888);
      // Shadow border
      g.drawArc(x2 - (r / 3), y2 - (r / 3), (r << 1) / 3, (r << 1) / 3, 90,
        180);

      r = (int)(radius * 0.8);
      // Shadow border
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 90, -180);
      g.setColor(0x00BB00);
      arrowWidth = radius / 8.0;
      // Draw tick marks
      radius2 = radius * 0.8;
      radius3 = radius * 0.75;
      g.setColor(0x888888);
      // Ticks every 10° from top (−90 → 0°) to bottom (+90 → 180°). The scale is symmetric, with 0
      // at 3 o'clock.
      for (angle = -90; angle <= 90; angle += 10) {
        radians = Math.toRadians(90 + angle);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
      }
      // Text labels
      g.setFont(primaryFont);
      r = g.getFont().getHeight() / 2;
      radius2 = radius * 0.85;
      radius3 = radius * 0.7;
      // Labels every 30° print the absolute value, so the side reads 90, 60, 30, 0, 30, 60, 90
      // from top to bottom.
      for (angle = -90; angle <= 90; angle = angle + 30) {
        radians = Math.toRadians(90 + angle);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.setColor(Settings.colorFor(1));
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          g.setColor(colFore);
          g.drawString(
            Formatter.formatNumber(Math.abs(angle), 0),
            x2 + (int)(radius2 * sinTheta * 1.1),
            y2 - (int)(radius2 * cosTheta * 1.1) + r,
            Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      radius3 = radius / 10.0;
      // Draw dot in centre of dial.
      g.setColor(Settings.colorFor(14));
      g.fillArc(x2 - (int)radius3, y2 - (int)radius3, (int)(radius3 * 2.0),
        (int)(radius3 * 2.0), 0, 360);
      // Arc showing the current gradient, magnified ten times
      angle = Math.toDegrees(MathUtils.atan(TrackStore.lastGradient)) * 10.0;
      angle = Math.max(Math.min(angle, 90.0), -90.0);
      r = (int)(radius * 0.825);
      if (angle > 1.0) {
        g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, (int)angle);
      } else if (angle < -1.0) {
        g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 360 + (int)angle,
          -(int)angle);
      }
      if (TrackStore.activeWaypoint != null && TrackStore.waypointGradient != 0) {
        // Draw Ascent arrow
        angle = Math.PI / 2 - MathUtils.atan(TrackStore.waypointGradient);
        radius2 = radius * 0.7;
        radians = radius * 0.8;
        radius3 = radius * 0.05;
        g.setColor(0x00DD00);
        sinTheta = Math.sin(angle);
        cosTheta = Math.cos(angle);
        x3 = x2 + (int)(radius3 * cosTheta);
        y3 = y2 + (int)(radius3 * sinTheta);
        x4 = x3 + (int)(radius2 * sinTheta);
        y4 = y3 - (int)(radius2 * cosTheta);
        x5 = x2 - (int)(radius3 * cosTheta);
        y5 = y2 - (int)(radius3 * sinTheta);
        x6 = x5 + (int)(radius2 * sinTheta);
        y6 = y5 - (int)(radius2 * cosTheta);
        x3 = x3 - (int)(radius2 * sinTheta / 3.0);
        y3 = y3 + (int)(radius2 * cosTheta / 3.0);
        x5 = x5 - (int)(radius2 * sinTheta / 3.0);
        y5 = y5 + (int)(radius2 * cosTheta / 3.0);
        g.fillTriangle(x4, y4, x6, y6,
          x2 + (int)(radians * sinTheta),
          y2 - (int)(radians * cosTheta));
        // Large cells show the waypoint name and its gradient at the bottom left, sharing the
        // layout used by the compass labels.
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Display value
          g.setColor(Settings.colorFor(8));
          g.setFont(canvas.mediumBoldFont);
          JourneyCanvas.drawScrollingText(g, TrackStore.activeWaypoint.getName(),
            x + 1, y + height,
            (TrackStore.activeRoutePoint == null) ? width : width / 2,
            Graphics.LEFT, Graphics.BOTTOM, true);
          canvas.drawSplitTextWidth(g,
            Formatter.formatGradient(TrackStore.waypointGradient),
            boldFont, primaryFont, " ", x + 1, y +
              height - JourneyCanvas.headerHeight, width, Graphics.LEFT,
            Graphics.BOTTOM);
        }
      }

      // The route point arrowhead is built the same way in its own colour, with its gradient shown
      // at the bottom right.
      if (TrackStore.activeRoutePoint != null &&
        TrackStore.routePointGradient != 0) {
        // Draw Descent arrow
        angle = Math.PI / 2 - MathUtils.atan(TrackStore.routePointGradient);
        radius2 = radius * 0.7;
        radians = radius * 0.8;
        radius3 = radius * 0.05;
        g.setColor(0xDD0000);
        sinTheta = Math.sin(angle);
        cosTheta = Math.cos(angle);
        x3 = x2 + (int)(radius3 * cosTheta);
        y3 = y2 + (int)(radius3 * sinTheta);
        x4 = x3 + (int)(radius2 * sinTheta);
        y4 = y3 - (int)(radius2 * cosTheta);
        x5 = x2 - (int)(radius3 * cosTheta);
        y5 = y2 - (int)(radius3 * sinTheta);
        x6 = x5 + (int)(radius2 * sinTheta);
        y6 = y5 - (int)(radius2 * cosTheta);
        x3 = x3 - (int)(radius2 * sinTheta / 3.0);
        y3 = y3 + (int)(radius2 * cosTheta / 3.0);
        x5 = x5 - (int)(radius2 * sinTheta / 3.0);
        y5 = y5 + (int)(radius2 * cosTheta / 3.0);
        g.fillTriangle(x4, y4, x6, y6,
          x2 + (int)(radians * sinTheta),
          y2 - (int)(radians * cosTheta));
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          // Display value
          g.setColor(Settings.colorFor(16));
          canvas.drawSplitTextWidth(g,
            Formatter.formatGradient(TrackStore.routePointGradient),
            boldFont, primaryFont, " ", x + width - 1,
            y + height, width, Graphics.RIGHT, Graphics.BOTTOM);
        }
      }

      // Draw current gradient arrow last
      angle = Math.PI / 2 - MathUtils.atan(TrackStore.lastGradient);
      radius2 = radius * 0.7;
      radians = radius * 0.75;
      radius3 = radius / 30.0;
      g.setColor(Settings.colorFor(1));
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      x3 = x3 - (int)(radius2 * sinTheta / 3.0);
      y3 = y3 + (int)(radius2 * cosTheta / 3.0);
      x5 = x5 - (int)(radius2 * sinTheta / 3.0);
      y5 = y5 + (int)(radius2 * cosTheta / 3.0);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      g.drawLine(x3, y3, x4, y4);

    } else if (instruments[i] == 3) {  // Trip
      g.drawString(Formatter.fieldLabel(instruments[i]), x2, y + 1, Graphics.TOP | Graphics.HCENTER);
      // r = 0.95 × radius is the outer ring and r2 = 0.5 × radius the inner circle. In large cells
      // the value is centred between the dial bottom and the cell bottom.
      r = (int)(radius * 0.95);
      r2 = (int)(radius * 0.5);
      if (height > 4 * JourneyCanvas.screenHeight / 6) {
        canvas.drawSplitLabel(g,
          Formatter.fieldValue(instruments[i]), boldFont, " ",
          x2, (y + height + y2 + r) / 2, width,
          (height / 2 - r) * 3 / 5, 1, 2);
      } else {
        canvas.drawSplitTextWidth(g,
          Formatter.fieldValue(instruments[i]), boldFont, primaryFont, " ",
          x2, y + height, width, Graphics.HCENTER, Graphics.BOTTOM);
      }
      // Fill odometer dial
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(Settings.colorFor(9));
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      r = (int)(radius * 0.9);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      // Inner circle
      g.setColor(Settings.colorFor(0));
      g.drawArc(x2 - r2, y2 - r2, r2 << 1, r2 << 1, 0, 360);

      // Draw minor tick marks
      g.setColor(0x888888);
      radius2 = radius * 0.9;
      radius3 = radius * 0.85;
      r = g.getFont().getHeight() / 2;
      // 50 minor ticks at 7.2° each, five between every pair of digits.
      for (angle = 0; angle < 50; angle++) {
        radians = Math.toRadians(angle * 7.2);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
      }

      g.setFont(primaryFont);
      // Draw numbers around edge
      g.setColor(Settings.colorFor(1));
      radius2 = radius * 0.9;
      radius3 = radius * 0.76;
      r = g.getFont().getHeight() / 2;
      // Digits 0 to 9 every 36°, drawn at 0.63 × radius (0.9 × 0.7), inside their major ticks.
      for (angle = 0; angle < 10; angle++) {
        radians = Math.toRadians(angle * 36);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
        g.drawString(Formatter.formatNumber(angle, 0),
          x2 + (int)(radius2 * sinTheta * 0.7),
          y2 - (int)(radius2 * cosTheta * 0.7) + r,
          Graphics.BOTTOM | Graphics.HCENTER);
      }
      // Draw short pointer
      g.setColor(0x000088);
      // The three pointers turn 0.36°, 3.6° and 36° per unit of totalTrackDistance × speedFactor:
      // one revolution per 1000, 100 and 10 units. For 12.5 units the long pointer sits at 450°
      // (90°, digit 2.5), the medium at 45° (digit 1.25) and the short at 4.5°.
      angle = Math.toRadians(TrackStore.totalTrackDistance * 0.36 *
        Formatter.speedFactor());
      radius2 = radius * 0.15;
      radius3 = radius / 20;
      radians = radius * 0.3;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      // The short pointer's shaft widens toward its head by half of radius3 on each side, making
      // it stubbier than the other two.
      x4 = x3 + (int)(radius2 * sinTheta) + (int)(radius3 * cosTheta * 0.5);
      y4 = y3 - (int)(radius2 * cosTheta) + (int)(radius3 * sinTheta * 0.5);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta) - (int)(radius3 * cosTheta * 0.5);
      y6 = y5 - (int)(radius2 * cosTheta) - (int)(radius3 * sinTheta * 0.5);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      // Draw medium pointer
      g.setColor(0x0000BB);
      angle = Math.toRadians(TrackStore.totalTrackDistance * 3.6 *
        Formatter.speedFactor());
      radius2 = radius * 0.5;
      radius3 = radius / 30;
      radians = radius * 0.6;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      // Draw long pointer
      g.setColor(0x0000FF);
      angle = Math.toRadians(TrackStore.totalTrackDistance * 36.0F *
        Formatter.speedFactor());
      radius2 = radius * 0.8;
      radius3 = radius / 45;
      radians = radius * 0.85;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));

      // A centre line along the long pointer keeps it visible when its body is thinner than a
      // pixel.
      g.drawLine(x2, y2,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));
      // Fill small circle at centre
      radius3 = radius / 18.0;
      g.setColor(Settings.colorFor(0));
      g.fillArc(x2 - (int)radius3, y2 - (int)radius3,
        (int)radius3 << 1, (int)radius3 << 1, 0, 360);
      g.setColor(0x888888);
      g.drawArc(x2 - (int)radius3, y2 - (int)radius3,
        (int)radius3 << 1, (int)radius3 << 1, 0, 360);
    } else if (instruments[i] == 5) {  // Clock
      g.drawString("Clock", x2, y + 1, Graphics.TOP | Graphics.HCENTER);
      // Uses the GPS time when the fix time is valid. Otherwise formatDate gets null, and the
      // trailing asterisk marks the value as not GPS time.
      if (BluetoothGpsReader.fixTimeValid) {
        canvas.drawSplitTextWidth(g, Formatter.formatDate(
            BluetoothGpsReader.lastDataTime, 1, true), boldFont,
          primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
          Graphics.BOTTOM);
      } else {
        canvas.drawSplitTextWidth(g, Formatter.formatDate(null, 1, true) + "*",
          boldFont, primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
          Graphics.BOTTOM);
      }
      r = (int)(radius * 0.95);
      r2 = (int)(radius * 0.5);
      // Fill clock face
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      g.setFont(primaryFont);
      // Draw minute tick marks
      g.setColor(0x888888);
      radius2 = radius * 0.95;
      radius3 = radius * 0.9;
      r = g.getFont().getHeight() / 2;
      // 60 minute ticks at 6° each between 0.9 and 0.95 of the radius.
      for (angle = 0; angle < 60; angle++) {
        radians = Math.toRadians(angle * 6);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
      }

      g.setColor(Settings.colorFor(14));
      radius2 = radius * 0.95;
      radius3 = radius * 0.85;
      r = g.getFont().getHeight() / 2;
      // Hour marks start at 30° and are labelled angle + 1, so 1 sits at 30° and 12 at 360°,
      // straight up. Numbers appear only in large cells.
      for (angle = 0; angle < 12; angle++) {
        radians = Math.toRadians(30 + angle * 30);
        sinTheta = Math.sin(radians);
        cosTheta = Math.cos(radians);
        g.drawLine(x2 + (int)(radius2 * sinTheta),
          y2 - (int)(radius2 * cosTheta),
          x2 + (int)(radius3 * sinTheta),
          y2 - (int)(radius3 * cosTheta));
        if (height > 4 * JourneyCanvas.screenHeight / 6) {
          g.drawString(Formatter.formatNumber(angle + 1, 0),
            x2 + (int)(radius2 * sinTheta * 0.8),
            y2 - (int)(radius2 * cosTheta * 0.8) + r,
            Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      g.setColor(0x888888);
      r = (int)(radius * 0.95);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      r = (int)(radius * 0.90);
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      // Fill small circle at centre
      radius3 = radius / 10.0;
      g.setColor(Settings.colorFor(1));
      g.fillArc(x2 - (int)radius3, y2 - (int)radius3,
        (int)radius3 << 1, (int)radius3 << 1, 0, 360);
      g.setColor(Settings.colorFor(1));
      // Draw hours hand
      if (BluetoothGpsReader.fixTimeValid) {
        // timeFraction is a fraction of a day, and 720° × fraction turns the hour hand twice per
        // day. At fraction 0.5 the hand is at 360°, pointing up.
        angle = Math.toRadians(720 * Formatter.timeFraction(BluetoothGpsReader
          .lastDataTime, true));
      } else {
        angle = Math.toRadians(720 * Formatter.timeFraction(null, true));
      }
      radius2 = radius * 0.4;
      radius3 = radius / 20;
      radians = radius * 0.5;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));

      // Draw minutes hand
      if (BluetoothGpsReader.fixTimeValid) {
        // 8640 = 24 × 360, so the minute hand turns once per hour. At fraction 0.5 it is at 4320°,
        // again pointing up.
        angle = Math.toRadians(8640 * Formatter.timeFraction(BluetoothGpsReader
          .lastDataTime, true));
      } else {
        angle = Math.toRadians(8640 * Formatter.timeFraction(null, true));
      }
      radius2 = radius * 0.7;
      radius3 = radius / 30;
      radians = radius * 0.8;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.fillTriangle(x4, y4, x6, y6,
        x2 + (int)(radians * sinTheta),
        y2 - (int)(radians * cosTheta));

      // Draw seconds hand
      if (BluetoothGpsReader.fixTimeValid) {
        // Truncating 86400 × fraction to whole seconds before multiplying by 6° makes the second
        // hand step once a second instead of sweeping.
        angle = Math.toRadians(6 * (int)(86400 * Formatter.timeFraction(BluetoothGpsReader
          .lastDataTime, true)));
      } else {
        angle = Math.toRadians(6 * (int)(86400 * Formatter.timeFraction(
          null, true)));
      }
      radius2 = radius * 0.8;
      radius3 = radius / 45;
      radians = radius * 0.85;
      sinTheta = Math.sin(angle);
      cosTheta = Math.cos(angle);
      x3 = x2 + (int)(radius3 * cosTheta);
      y3 = y2 + (int)(radius3 * sinTheta);
      x4 = x3 + (int)(radius2 * sinTheta);
      y4 = y3 - (int)(radius2 * cosTheta);
      x5 = x2 - (int)(radius3 * cosTheta);
      y5 = y2 - (int)(radius3 * sinTheta);
      x6 = x5 + (int)(radius2 * sinTheta);
      y6 = y5 - (int)(radius2 * cosTheta);
      // The second hand has only the shaft triangles and a tail pulled back radius2 / 3, with no
      // head, and an outline line on one edge.
      x3 = x3 - (int)(radius2 * sinTheta / 3.0);
      y3 = y3 + (int)(radius2 * cosTheta / 3.0);
      x5 = x5 - (int)(radius2 * sinTheta / 3.0);
      y5 = y5 + (int)(radius2 * cosTheta / 3.0);
      g.fillTriangle(x3, y3, x4, y4, x5, y5);
      g.fillTriangle(x4, y4, x5, y5, x6, y6);
      g.drawLine(x3, y3, x4, y4);
      // Dot at centre
      radius3 = radius / 20.0;
      g.setColor(0x888888);
      // The hub is drawn after all three hands so it covers their bases.
      g.fillArc(x2 - (int)radius3, y2 - (int)radius3,
        (int)radius3 << 1, (int)radius3 << 1, 0, 360);
      g.setColor(Settings.colorFor(1));
      g.drawArc(x2 - (int)radius3, y2 - (int)radius3,
        (int)radius3 << 1, (int)radius3 << 1, 0, 360);
    } else if (instruments[i] == 8) {  // GPS view
      // r = 0.85 × radius is the sky plot, where the value 0 maps to the rim and 90 to the centre.
      // r2 is half the small font's height, used for label offsets and dot sizes.
      g.drawString(Formatter.fieldLabel(instruments[i]), x2, y + 1, Graphics.TOP | Graphics.HCENTER);
      y2 = y + (int)(height * 0.5);
      r = (int)(radius * 0.85);
      g.setFont(canvas.smallFont);
      g.getFont().stringWidth("00");
      r2 = g.getFont().getHeight() / 2;
      g.setColor(Settings.colorFor(11));
      g.fillArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);

      // Only show full detail when the cell is wide enough
      showSatellites = r2 * 20 < width;
      g.setStrokeStyle(Graphics.DOTTED);
      if (showSatellites) {
        // Draw position history of each entry
        for (index = 0; index < BluetoothGpsReader.satellitesInView; index++) {
          // satelliteIds[index] indexes satellites. Null entries are skipped, and a trail needs at
          // least two history points.
          sample = BluetoothGpsReader.satellites[BluetoothGpsReader.satelliteIds[index]];
          if (sample != null && sample.historyCount >= 2) {
            // Each history point uses getY as a clockwise-from-up angle in degrees and getX as a
            // radial value, 90 at the centre. A dot of radius r2 − 3 marks each point, and
            // consecutive points are joined with dotted lines.
            for (sample_index = 0; sample_index < sample.historyCount; sample_index++) {
              radians = Math.toRadians(sample.getY(sample_index));
              radius2 = radius * 0.85 * (1 - sample.getX(sample_index) / 90.0);
              sinTheta = radius2 * Math.sin(radians);
              cosTheta = radius2 * Math.cos(radians);
              radians = r2 - 3;
              g.setColor(Settings.colorFor(12));
              g.fillArc(x2 + (int)(sinTheta - radians), y2 -
                  (int)(cosTheta + radians),
                (int)(radians * 2), (int)(radians * 2), 0, 360);
              x3 = x2 + (int)sinTheta;
              y3 = y2 - (int)cosTheta;
              g.setColor(Settings.colorFor(14));
              if (sample_index > 0) {
                g.drawLine(x3, y3, x4, y4);
              }
              x4 = x3;
              y4 = y3;
            }
          }
        }
      }
      g.setStrokeStyle(Graphics.SOLID);
      g.setColor(Settings.colorFor(1));
      // Plot rings at r, 2r / 3 and r / 3, plus north–south and east–west crosshairs, are drawn
      // over the trails so they stay visible.
      g.drawArc(x2 - r, y2 - r, r << 1, r << 1, 0, 360);
      g.setColor(0x888888);
      g.drawArc(x2 - ((r << 1) / 3),
        y2 - ((r << 1) / 3),
        ((r << 2) / 3),
        ((r << 2) / 3),
        0, 360);
      g.drawArc(x2 - (r / 3),
        y2 - (r / 3),
        ((r << 1) / 3),
        ((r << 1) / 3),
        0, 360);

      g.drawLine(x2, y2 - r, x2, y2 + r);
      g.drawLine(x2 - r, y2, x2 + r, y2);
      g.setColor(Settings.colorFor(1));
      g.drawString("N", x2, y2 - r + 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("S", x2, y2 + r - 1, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString("E", x2 + r - 1, y2 + r2, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawString("W", x2 - r + 1, y2 + r2, Graphics.BOTTOM | Graphics.LEFT);

      // Draw day track
      if (showSatellites &&
        Settings.showSunOnGauges) {
        g.setColor(Settings.colorFor(12));
        g.setStrokeStyle(Graphics.DOTTED);
        for (index = 0; index < 24 && TrackStore.sunEvents[index][1] >= 0;
             index++) {
          radians = Math.toRadians(TrackStore.sunEvents[index][0]);
          radius2 = radius * 0.85 * (1 - TrackStore.sunEvents[index][1] / 90.0);
          sinTheta = radius2 * Math.sin(radians);
          cosTheta = radius2 * Math.cos(radians);
          x3 = x2 + (int)sinTheta;
          y3 = y2 - (int)cosTheta;
          if (index > 0) {
            g.drawLine(x3, y3, x4, y4);
          }
          x4 = x3;
          y4 = y3;
        }
        g.setStrokeStyle(Graphics.SOLID);

        // Draw sun
        if (TrackStore.lastSunAltitude > -12) {
          radians = Math.toRadians(TrackStore.sunAzimuth);
          radius2 = radius * 0.85 * (1 - Math.max(0,
              TrackStore.lastSunAltitude) / 90.0);
          x3 = x2 + (int)(radius2 * Math.sin(radians));
          y3 = y2 - (int)(radius2 * Math.cos(radians));
          // Sun/Moon disc
          if (TrackStore.lastSunAltitude > 0.00) {
            g.setColor(0xFFFF00);
          } else if (TrackStore.lastSunAltitude > -6.5) {
            g.setColor(0xFF8000);
          } else {
            g.setColor(0xFF0000);
          }
          g.fillArc(x3 - 4, y3 - 4, 8, 8, 0, 360);
          g.setColor(Settings.colorFor(1));
          radians = Math.min(8, 4 + radius * 0.85 - radius2);
          g.drawArc(x3 - (int)(radians / 2), y3 - (int)(radians / 2),
            (int)radians, (int)radians, 0, 360);
        }
      }
      // Bar width for the signal strength chart
      radius3 = (double)width / BluetoothGpsReader.satellitesInView;
      // When satellitesInView is 0 the bar width above is infinite, but this loop, the only place it is
      // used, then runs zero times.
      for (index = 0; index < BluetoothGpsReader.satellitesInView; index++) {
        // satellites is indexed by id, while satelliteInUse is indexed by list position, so both
        // lookups rely on index and satelliteIds staying aligned.
        sample = BluetoothGpsReader.satellites[BluetoothGpsReader.satelliteIds[index]];
        // Draw the satellite position graphically.
        if (sample != null) {
          // The current position uses lastY as the angle and lastX on the same radial scale as the
          // trails. The dot radius is r2 + 2 in full detail and 3 pixels otherwise.
          radians = Math.toRadians(sample.lastY);
          radius2 = radius * 0.85 * (1 - sample.lastX / 90.0);
          sinTheta = radius2 * Math.sin(radians);
          cosTheta = radius2 * Math.cos(radians);
          radians = (showSatellites ? r2 + 2 : 3.0);
          // The colour comes from lastZ as a fraction of maxSignal; the cast makes the division
          // floating-point.
          g.setColor(JourneyCanvas.colorForFraction((double)sample.lastZ /
            BluetoothGpsReader.maxSignal));
          // Satellites in use get a filled coloured dot with an outline. Others get a coloured
          // ring with a light centre inset 2 pixels.
          if (BluetoothGpsReader.satelliteInUse[index]) {
            g.fillArc(x2 + (int)(sinTheta - radians),
              y2 - (int)(cosTheta + radians),
              (int)(radians * 2), (int)(radians * 2), 0, 360);
            g.setColor(Settings.colorFor(1));
            g.drawArc(x2 + (int)(sinTheta - radians),
              y2 - (int)(cosTheta + radians),
              (int)(radians * 2), (int)(radians * 2), 0, 360);
          } else {
            g.fillArc(x2 + (int)(sinTheta - radians),
              y2 - (int)(cosTheta + radians),
              (int)(radians * 2), (int)(radians * 2), 0, 360);
            g.setColor(0xEEEECC);
            g.fillArc(x2 + (int)(sinTheta - radians) + 2,
              y2 - (int)(cosTheta + radians) + 2,
              (int)(radians * 2) - 4, (int)(radians * 2) - 4, 0, 360);
          }
          g.setColor(0);
          if (showSatellites) {
            // The id is centred on the dot, shifted down half a font height.
            g.drawString(String.valueOf(BluetoothGpsReader.satelliteIds[index]),
              x2 + (int)sinTheta,
              y2 - (int)cosTheta + r2, Graphics.BOTTOM | Graphics.HCENTER);
            // Signal strength bar chart
            radians = 0.95 * (y + height - y2 - r) *
              sample.lastZ / BluetoothGpsReader.maxSignal;
            // radians now holds the bar height: 0.95 * (y + height - y2 - r), scaled by lastZ /
            // maxSignal. For a cell at y = 0 with height 200, y2 100 and r 40, the bar is at
            // most 57 px.
            if (BluetoothGpsReader.satelliteInUse[index]) {
              // Bar colour follows the same lastZ / maxSignal fraction as the dot; satellites not
              // in use get a plain light bar.
              g.setColor(JourneyCanvas.colorForFraction(
                (double)sample.lastZ / BluetoothGpsReader.maxSignal));
            } else {
              g.setColor(0xEEEECC);
            }
            // Bars sit side by side from the cell's left edge, each radius3 wide, with their
            // bottoms 1 pixel above the cell bottom. With width 120 and 8 satellites, each bar is
            // 15 pixels.
            g.fillRect(x + (int)(index * radius3), y + height -
                (int)radians - 1,
              (int)radius3, (int)radians);
            g.setColor(0);
            g.drawRect(x + (int)(index * radius3), y + height -
                (int)radians - 1,
              (int)radius3, (int)radians);

            // Ids under bars are printed only for satellites in use, over the bar bottoms.
            if (BluetoothGpsReader.satelliteInUse[index]) {
              g.drawString(String.valueOf(BluetoothGpsReader.satelliteIds[index]),
                x + (int)(index * radius3 + radius3 / 2),
                y + height - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
          }
        }
      }
      // Narrow cell: show the value as a single line instead
      if (!showSatellites) {
        // In compact mode there are no bars or ids, so the field value is shown as a single line
        // at the bottom.
        g.setColor(0xEEEEEE);
        canvas.drawSplitTextWidth(g, Formatter.fieldValue(instruments[i]), boldFont,
          primaryFont, " ", x2, y + height, width, Graphics.HCENTER,
          Graphics.BOTTOM);
      }
    }
  }
}
