/*
 * Draws a scrollable chart of the recorded track with two bands. One band plots each point's
 * heading field against a speed-labelled axis, the other plots altitude, and the x axis is chosen
 * by Settings.chartMode: point index, distance, clock time or elapsed time. rebuildAxes turns the
 * track, section and route data held in TrackStore into a visible window (viewOffset plus span)
 * and three Axis ranges. paint then draws the grid, one or two bands via paintBand depending on
 * fillMode, the tick labels and a header. paintBand picks the point under the middle of the screen
 * and stores it in selected, which the header drawn later in the same paint reads. Key and drag
 * input move only the window; featureFlags[17] is a live mode that pins the window to the newest
 * data and ignores scrolling.
 */
package ralvaria;

import com.nokia.mid.ui.DeviceControl;

import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class ChartRenderer
{
	/**
	 * Canvas that supplies the fonts and the text drawing helpers; screen sizes are read from
	 * JourneyCanvas statics.
	 */
	private JourneyCanvas view;

	/**
	 * Axis value at the left screen edge, in the units of the current mode: points, distance
	 * units, or milliseconds in both time modes.
	 */
	private double viewOffset = 0.0;
	/**
	 * Axis units covered by the full screen width; every rebuildAxes call raises it to a per-mode
	 * minimum if it has fallen below.
	 */
	private double span = 1.0;
	private Axis xAxis = null, yAxis = null, histAxis = null;
	/**
	 * -1 means nothing is selected, an index >= 0 is a track point, and -routeIndex - 2 is a route
	 * point, so route index 0 is stored as -2. Only paintBand writes this field.
	 */
	private int selected = -1;
	/**
	 * 0 shows both bands split, 1 only the speed band (type 6), 2 only the altitude band (type 3);
	 * cycled by handleKey.
	 */
	private byte fillMode = 0;
	private String title = "";

	/**
	 * Drag anchor: the offset and pointer x recorded by saveScroll(true), which later
	 * saveScroll(false) calls measure from.
	 */
	private double savedOffset;
	private int savedX;

	/**
	 * Scratch values shared by paint, rebuildAxes and paintBand. rebuildAxes sets dataWidth to the
	 * part of the span that holds data; paintBand later reuses the same field for the last
	 * section's statC.
	 */
	private double tick, gridTick, dataWidth;
	/**
	 * Column state for paintBand: lastX/lastY is the previous column and prevX/olderY the one
	 * before it. markX/markY is the selection marker, with markY measured up from the band bottom.
	 */
	private int pixelX, lastX, prevX, markX;
	private int pixelY, lastY, olderY, markY;
	/**
	 * markIndex uses the same encoding as selected; counter counts the columns drawn in a section
	 * and is reused as the dimmed route fill colour.
	 */
	private int index, color, counter, markIndex, segmentIndex;
	/**
	 * Set once a band has placed a selection marker in the current pass.
	 */
	private boolean hasMark;

	/**
	 * Keeps the canvas whose fonts and text helpers paint and paintBand draw with.
	 */
	public ChartRenderer(JourneyCanvas canvas)
	{
		this.view = canvas;
		this.view.smallFont.stringWidth("100.123456°E");
	}

	/**
	 * Returns the selection found during the last paint, encoded as described for selected.
	 */
	protected final int getSelected()
	{
		return this.selected;
	}

	/**
	 * Centres the chart on a track point (index >= 0) or on a route point
	 * (encoded as -routeIndex - 2).
	 */
	protected final void scrollToIndex(int point)
	{
		// In live mode rebuildAxes positions the window itself, so centring requests are ignored.
		if (Settings.featureFlags[17])
		{
			return;
		}
		// Builds the axes and a valid span first, since the centring below subtracts half the
		// span.
		if (this.xAxis == null)
		{
			this.rebuildAxes(true, 0);
		}
		if (point >= 0)
		{
			// A track point's x value minus half the span puts it at screen centre. Example: in
			// distance mode, a point at 1500 with span 400 gives viewOffset 1300.
			this.viewOffset = ChartRenderer.valueAt(point) - this.span / 2.0;
			return;
		}
		else if (point < -1 && TrackStore.activeRoutePoint != null)
		{
			// Decodes the route index: -2 becomes 0 and -5 becomes 3.
			int routeIndex = -point - 2;
			MapPoint routePoint = (MapPoint) TrackStore.routePoints.elementAt(routeIndex);
			switch (Settings.chartMode)
			{
			case 0:
				// Point mode places the route after the last track point, one unit per route point
				// counted from the active one. Example: 50 track points, route point 7, active
				// index 3 and span 20 give 44, centring on 54.
				this.viewOffset = TrackStore.trackPoints.size() + routeIndex - TrackStore.activeRouteIndex - this.span / 2.0;
				return;
			case 1:
				// Route points carry distance along the route in accuracy. The distance ahead is
				// routePoint minus the active point plus routePointDistance, and it is added after
				// the recorded distance.
				this.viewOffset = TrackStore.totalTrackDistance + routePoint.location.accuracy - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routePointDistance
						- this.span / 2.0;
				return;
			case 2:
				// Both time modes turn the route distance still ahead into milliseconds by
				// dividing by the last section's statC and multiplying by 1000. When statC is 0.2
				// or less the window is left unchanged.
				if (((GeoBounds) TrackStore.trackSections.lastElement()).statC > 0.2)
				{
					// Clock time: the estimated milliseconds are added to the current time,
					// shifted by the same constant that valueAt subtracts.
					this.viewOffset = JourneyCanvas.currentTime - 1009843200000L + 1000.0 * (routePoint.location.accuracy - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routePointDistance)
							/ ((GeoBounds) TrackStore.trackSections.lastElement()).statC - this.span / 2.0;
					return;
				}
				break;
			case 3:
				if (((GeoBounds) TrackStore.trackSections.lastElement()).statC > 0.2)
				{
					// Elapsed time: the estimate is added to the first section's timeC rather than
					// to the current time.
					this.viewOffset = ((GeoBounds) TrackStore.trackSections.firstElement()).timeC + 1000.0 * (routePoint.location.accuracy - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routePointDistance)
							/ ((GeoBounds) TrackStore.trackSections.lastElement()).statC - this.span / 2.0;
				}
				break;
			}
		}

	}

	private void pan(double pixels)
	{
		// The argument is a fraction of the span, not pixels. handleKey passes 0.01 plus 0.001 per
		// repeat, so with span 200 one press moves the window by 2 units; rebuildAxes then moves
		// xAxis to match.
		this.viewOffset += this.span * pixels;
		this.rebuildAxes(false, 0);
	}

	private void zoom(double factor)
	{
		// Scales the span about the screen centre. Example: offset 0, span 100 and factor 1.1 give
		// offset -5 and span 110, so the centre stays at 50. Factors below 1 zoom in, and
		// rebuildAxes may raise the span back to the mode minimum.
		this.viewOffset += this.span * 0.5 * (1.0 - factor);
		this.span *= factor;
		this.rebuildAxes(false, 0);
	}

	protected final void paint(Graphics graphics)
	{
		graphics.setColor(Settings.colorFor(0));
		graphics.fillRect(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);

		// The first frame builds everything, and live mode re-runs rebuildAxes each frame so the
		// window follows new data. Otherwise the vertical ranges are only widened once the data
		// outgrows them, leaving the chosen window alone.
		if (this.xAxis == null)
		{
			this.rebuildAxes(true, 0);
		}
		else if (Settings.featureFlags[17])
		{
			this.rebuildAxes(false, 0);
		}
		else
		{
			// The speed range grows to the first section's statD once the recorded maximum speed
			// passes the axis top.
			if (this.histAxis.maxValue < TrackStore.maxSpeed)
			{
				this.histAxis.setRange(0.0, ((GeoBounds) TrackStore.trackSections.firstElement()).statD);
			}
			// The altitude range is reset when the first section's bounds fall outside it, or when
			// the route's highest point does while the route is shown (featureFlags[26]). In that
			// case the top is raised to the route maximum.
			if (this.yAxis.minValue > ((GeoBounds) TrackStore.trackSections.firstElement()).minBound.altitude
					|| this.yAxis.maxValue < ((GeoBounds) TrackStore.trackSections.firstElement()).maxBound.altitude
					|| (this.yAxis.maxValue < TrackStore.routeMaxBounds.altitude && TrackStore.activeRoutePoint != null && Settings.featureFlags[26]))
			{
				this.yAxis.setRange(((GeoBounds) TrackStore.trackSections.firstElement()).minBound.altitude,
						(TrackStore.activeRoutePoint != null && Settings.featureFlags[26]) ? Math.max(((GeoBounds) TrackStore.trackSections.firstElement()).maxBound.altitude,
								TrackStore.routeMaxBounds.altitude) : ((GeoBounds) TrackStore.trackSections.firstElement()).maxBound.altitude);
			}
		}

		graphics.setColor(Settings.colorFor(20));
		// Footer strip behind the x labels, cellSizeSmall - 2 pixels tall.
		graphics.fillRect(0, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall + 2, JourneyCanvas.screenWidth, JourneyCanvas.cellSizeSmall - 2);

		// Fine vertical grid every gridStep, with short ticks in the footer; with featureFlags[6]
		// the lines stop below the two header rows.
		if (Settings.featureFlags[16])
		{
			for (tick = this.xAxis.start; tick < this.xAxis.end; tick += this.xAxis.gridStep)
			{
				pixelX = (int) (JourneyCanvas.screenWidth * this.toFraction(tick));
				graphics.setColor(Settings.colorFor(19));
				if (Settings.featureFlags[6])
				{
					graphics.drawLine(pixelX, JourneyCanvas.headerHeight << 1, pixelX, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall);
				}
				else
				{
					graphics.drawLine(pixelX, 0, pixelX, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall);
				}
				graphics.setColor(Settings.colorFor(14));
				graphics.drawLine(pixelX, JourneyCanvas.screenHeight, pixelX, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall + 2);
			}
		}
		// featureFlags[6] reserves 2 * headerHeight at the top for the header. In split mode the
		// altitude band is interactive and takes the lower half, and the speed band takes the
		// upper half with one pixel between them.
		if (Settings.featureFlags[6])
		{
			if (this.fillMode == 1)
			{
				this.paintBand(graphics, (byte) 6, 0, 2 * JourneyCanvas.headerHeight, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall
						- 2 * JourneyCanvas.headerHeight, true);
			}
			else if (this.fillMode == 2)
			{
				this.paintBand(graphics, (byte) 3, 0, 2 * JourneyCanvas.headerHeight, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall
						- 2 * JourneyCanvas.headerHeight, true);
			}
			else
			{
				this.paintBand(graphics, (byte) 3, 0, (JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall) / 2 + JourneyCanvas.headerHeight + 1, JourneyCanvas.screenWidth,
						(JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall) / 2 - JourneyCanvas.headerHeight, true);

				this.paintBand(graphics, (byte) 6, 0, 2 * JourneyCanvas.headerHeight, JourneyCanvas.screenWidth, (JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall) / 2
						- JourneyCanvas.headerHeight - 1, false);
			}
		}
		else
		{
			// Without a header the bands use the whole height above the footer.
			if (this.fillMode == 1)
			{
				this.paintBand(graphics, (byte) 6, 0, 0, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall, true);
			}
			else if (this.fillMode == 2)
			{
				this.paintBand(graphics, (byte) 3, 0, 0, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall, true);
			}
			else
			{
				this.paintBand(graphics, (byte) 3, 0, (JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall) / 2 + 1, JourneyCanvas.screenWidth, (JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall) / 2,
						true);

				this.paintBand(graphics, (byte) 6, 0, 0, JourneyCanvas.screenWidth, (JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall) / 2 - 1, false);
			}

		}
		// Labels and stronger lines every labelStep, in a format chosen by mode. Negative values
		// get no label, except in clock-time mode.
		if (Settings.featureFlags[16])
		{
			graphics.setFont(this.view.smallBoldFont);

			for (tick = this.xAxis.start; tick < this.xAxis.end; tick += this.xAxis.labelStep)
			{
				pixelX = (int) (JourneyCanvas.screenWidth * this.toFraction(tick));
				graphics.setColor(Settings.colorFor(18));
				if (Settings.featureFlags[6])
				{
					graphics.drawLine(pixelX, JourneyCanvas.headerHeight << 1, pixelX, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall);
				}
				else
				{
					graphics.drawLine(pixelX, 0, pixelX, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall);
				}
				graphics.setColor(Settings.colorFor(21));

				// time axis values are kept relative to 2002-01-01 00:00 UTC
				if (Settings.chartMode == 0 && tick >= 0.0)
				{
					graphics.drawString(String.valueOf((int) tick), pixelX, JourneyCanvas.screenHeight - 2, Graphics.HCENTER | Graphics.BASELINE);
				}
				else if (Settings.chartMode == 2)
				{
					// Label detail follows the window width: one format below 120000 ms, another
					// below 2E08 ms, and a third beyond; the second argument of formatDate selects
					// among them.
					if (this.span < 120000.0)
					{
						graphics.drawString(Formatter.formatDate(new Date((long) tick + 1009843200000L), 2, true), pixelX, JourneyCanvas.screenHeight - 2, Graphics.HCENTER
								| Graphics.BASELINE);
					}
					else if (this.span < 2E08)
					{
						graphics.drawString(Formatter.formatDate(new Date((long) tick + 1009843200000L), 12, true), pixelX, JourneyCanvas.screenHeight - 2, Graphics.HCENTER
								| Graphics.BASELINE);
					}
					else
					{
						graphics.drawString(Formatter.formatDate(new Date((long) tick + 1009843200000L), 15, true), pixelX, JourneyCanvas.screenHeight - 2, Graphics.HCENTER
								| Graphics.BASELINE);
					}
				}
				else if (Settings.chartMode == 3 && tick >= 0.0)
				{
					graphics.drawString(Formatter.formatDuration((long) tick), pixelX, JourneyCanvas.screenHeight - 2, Graphics.HCENTER | Graphics.BASELINE);
				}
				else if (Settings.chartMode == 1 && tick >= 0.0)
				{
					graphics.drawString(Formatter.formatDistance(tick), pixelX, JourneyCanvas.screenHeight - 2, Graphics.HCENTER | Graphics.BASELINE);
				}

			}
		}
		graphics.setFont(this.view.smallFont);
		graphics.setColor(Settings.colorFor(20));
		// The footer patch behind the title is sized with smallBoldFont and the title is
		// right-aligned on it.
		index = this.view.smallBoldFont.stringWidth(this.title);
		graphics.fillRect(JourneyCanvas.screenWidth - index, JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall + 2, index, JourneyCanvas.cellSizeSmall - 2);
		graphics.setColor(0x449944);
		graphics.drawString(this.title, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BASELINE);

		// The header shows a selected track point, a selected route point while the route is
		// shown, live readings in live mode, or an empty bar. Selection headers are not shown in
		// live mode.
		if (Settings.featureFlags[6])
		{
			// selected is checked against the current point count before elementAt is called.
			if (!Settings.featureFlags[17] && this.selected >= 0 && this.selected < TrackStore.trackPoints.size())
			{
				graphics.setColor(Settings.dimColor(Settings.colorFor(2), false));
				graphics.fillRect(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.headerHeight << 1);
				graphics.setColor(Settings.colorFor(21));
				GeoPoint geoPoint = (GeoPoint) TrackStore.trackPoints.elementAt(this.selected);
				// First row: the heading field formatted as a speed, the distance along the track
				// and the time, each in a third of the width. Second row: coordinates and
				// altitude; the 1-based point number sits just under the header.
				view.drawSplitTextWidth(graphics, Formatter.formatSpeed(geoPoint.heading, true), view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth / 6, 1, JourneyCanvas.screenWidth / 3, 1,
						Graphics.TOP);
				view.drawSplitTextWidth(graphics, Formatter.formatDistance(geoPoint.accuracy), view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth / 2, 1, JourneyCanvas.screenWidth / 3, 1,
						Graphics.TOP);
				view.drawSplitTextWidth(graphics, Formatter.formatDate(new Date(geoPoint.time), 11, true), view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth * 5 / 6, 1,
						JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				graphics.setFont(this.view.smallFont);
				graphics.drawString(Formatter.formatCoordinate(geoPoint.latitude, "NS") + " " + Formatter.formatCoordinate(geoPoint.longitude, "EW"), JourneyCanvas.screenWidth / 3, JourneyCanvas.headerHeight, Graphics.TOP
						| Graphics.HCENTER);
				view.drawSplitTextWidth(graphics, Formatter.formatHeight(geoPoint.altitude), view.smallBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth * 5 / 6, JourneyCanvas.headerHeight,
						JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				graphics.setFont(this.view.smallBoldFont);
				view.drawHighlightedText(graphics, "[" + String.valueOf(this.selected + 1) + "]", JourneyCanvas.screenWidth - 1, (JourneyCanvas.headerHeight << 1) + 1, Graphics.RIGHT | Graphics.TOP,
						Settings.colorFor(1), 0);
			}
			else if (TrackStore.activeRoutePoint != null && Settings.featureFlags[26] && !Settings.featureFlags[17] && this.selected < -1 && this.selected > -TrackStore.routePoints.size() - 2)
			{
				// Route point header; the range check keeps -selected - 2 below
				// routePoints.size().
				graphics.setColor(Settings.dimColor(Settings.colorFor(17), Settings.colorScheme == 0));
				graphics.fillRect(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.headerHeight << 1);

				GeoPoint geoPoint = ((MapPoint) TrackStore.routePoints.elementAt(-this.selected - 2)).location;

				graphics.setColor(Settings.colorFor(1));
				// Distance still to go to this route point, then that distance plus the recorded
				// track distance; the accuracy field holds distance along the route.
				view.drawSplitTextWidth(graphics, "+" + Formatter.formatDistance(geoPoint.accuracy - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routePointDistance), view.mediumBoldFont, view.smallFont, " ",
						JourneyCanvas.screenWidth / 6, 1, JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				view.drawSplitTextWidth(graphics, Formatter.formatDistance(geoPoint.accuracy - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routePointDistance + TrackStore.totalTrackDistance),
						view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth / 2, 1, JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);

				graphics.setFont(view.mediumBoldFont);
				// Arrival estimate: the remaining distance divided by statC, times 1000, added to
				// currentTime; shows "-" when statC is 0.2 or less.
				if (((GeoBounds) TrackStore.trackSections.lastElement()).statC > 0.2)
				{
					graphics.drawString(
							"("
									+ Formatter
											.formatDate(
													new Date(JourneyCanvas.currentTime
															+ (long) (1000.0 * (geoPoint.accuracy - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routePointDistance) / ((GeoBounds) TrackStore.trackSections.lastElement()).statC)),
													12, true) + ")", JourneyCanvas.screenWidth * 5 / 6, 1, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					graphics.drawString("-", JourneyCanvas.screenWidth * 5 / 6, 1, Graphics.TOP | Graphics.HCENTER);
				}

				graphics.setFont(this.view.smallFont);
				graphics.drawString(Formatter.formatCoordinate(geoPoint.latitude, "NS") + " " + Formatter.formatCoordinate(geoPoint.longitude, "EW"), JourneyCanvas.screenWidth / 3, JourneyCanvas.headerHeight,
						Graphics.TOP | Graphics.HCENTER);
				view.drawSplitTextWidth(graphics, Formatter.formatHeight(geoPoint.altitude), view.smallBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth * 5 / 6, JourneyCanvas.headerHeight,
						JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				graphics.setFont(this.view.smallBoldFont);
				// -selected - 1 is the 1-based route index: selected -5 is route index 3, shown as
				// [4].
				view.drawHighlightedText(graphics, "[" + String.valueOf(-this.selected - 1) + "]", JourneyCanvas.screenWidth - 1, (JourneyCanvas.headerHeight << 1) + 1, Graphics.RIGHT | Graphics.TOP,
						Settings.colorFor(1), 0);
			}
			else if (Settings.featureFlags[17] && Settings.featureFlags[6])
			{
				// Live header: current speed, total distance and Formatter field 5 on the first
				// row, then the smoothed position and altitude.
				graphics.setColor(Settings.colorFor(13));
				graphics.fillRect(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.headerHeight << 1);
				graphics.setColor(Settings.colorFor(1));
				view.drawSplitTextWidth(graphics, Formatter.formatSpeed(TrackStore.currentSpeed, true), view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth / 6, 1,
						JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				graphics.setFont(this.view.smallFont);
				graphics.drawString(Formatter.formatCoordinate(JourneyTracker.smoothedPoint.latitude, "NS") + " " + Formatter.formatCoordinate(JourneyTracker.smoothedPoint.longitude, "EW"),
						JourneyCanvas.screenWidth / 3, JourneyCanvas.headerHeight, Graphics.TOP | Graphics.HCENTER);
				view.drawSplitTextWidth(graphics, Formatter.formatHeight(JourneyTracker.smoothedPoint.altitude), view.smallBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth * 5 / 6,
						JourneyCanvas.headerHeight, JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				view.drawSplitTextWidth(graphics, Formatter.formatDistance(TrackStore.totalTrackDistance), view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth / 2, 1,
						JourneyCanvas.screenWidth / 3, 1, Graphics.TOP);
				view.drawSplitTextWidth(graphics, Formatter.fieldValue(5), view.mediumBoldFont, view.smallFont, " ", JourneyCanvas.screenWidth * 5 / 6, 1, JourneyCanvas.screenWidth / 3, 1,
						Graphics.TOP);
			}
			else
			{
				graphics.setColor(Settings.colorFor(13));
				graphics.fillRect(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.headerHeight << 1);
			}

		}
		// A ring in the lower-left corner shows that live mode is on.
		if (Settings.featureFlags[17])
		{
			graphics.setColor(Settings.colorFor(1));
			graphics.fillArc(1, JourneyCanvas.screenHeight - 16, 15, 15, 0, 360);
			graphics.setColor(Settings.colorFor(0));
			graphics.fillArc(3, JourneyCanvas.screenHeight - 14, 11, 11, 0, 360);
		}
	}

	/**
	 * With rebuild set, or on first use, recreates the x axis for the mode and fits the window to
	 * section focus. It then clamps span, updates the vertical ranges where needed and, in live
	 * mode, pins the window to the newest data. A negative focus means section 0.
	 */
	protected final void rebuildAxes(boolean rebuild, int focus)
	{
		if (this.xAxis == null || rebuild)
		{
			if (Settings.chartMode == 0)
			{
				this.xAxis = new Axis(22);
				this.title = "Points";
			}
			else if (Settings.chartMode == 1)
			{
				this.xAxis = new Axis(10);
				this.title = "Distance";
			}
			else if (Settings.chartMode == 2)
			{
				this.xAxis = new Axis(5);
				this.title = "Time";
			}
			else if (Settings.chartMode == 3)
			{
				this.xAxis = new Axis(14);
				this.title = "Elapsed";
			}
			this.xAxis.setDivisions(4);
		}
		// Fitting needs at least one track point; with an empty track the previous window is kept.
		if (rebuild && TrackStore.trackPoints.size() > 0)
		{
			if (focus < 0)
			{
				focus = 0;
			}
			// The section's extreme points are looked up with indexOf; a -1 result falls back to
			// the first or the last point.
			int start = TrackStore.trackPoints.indexOf(((GeoBounds) TrackStore.trackSections.elementAt(focus)).minPoint);
			int end = TrackStore.trackPoints.indexOf(((GeoBounds) TrackStore.trackSections.elementAt(focus)).maxPoint);

			if (start < 0)
			{
				start = 0;
			}
			if (end < 0)
			{
				end = TrackStore.trackPoints.size() - 1;
			}
			this.viewOffset = ChartRenderer.valueAt(start);
			double offset2;
			// Live mode stretches the right end by (screenWidth + cellSizeSmall) / screenWidth.
			// Example: width 240, cell 20 and end value 120 give 130.
			if (Settings.featureFlags[17])
			{
				offset2 = (double) (JourneyCanvas.screenWidth + JourneyCanvas.cellSizeSmall) / (double) JourneyCanvas.screenWidth * ChartRenderer.valueAt(end);
			}
			else
			{
				offset2 = ChartRenderer.valueAt(end);
			}
			// For the whole track (focus 0) with an active route, the window also covers the
			// remaining route. That is the route point count in point mode, the distance to go in
			// distance mode, and that distance turned into milliseconds via statC in both time
			// modes.
			if (focus == 0 && TrackStore.activeRoutePoint != null)
			{
				if (Settings.chartMode == 0)
				{
					offset2 += TrackStore.routePoints.size() - TrackStore.activeRouteIndex;
				}
				else if (Settings.chartMode == 1)
				{
					offset2 += TrackStore.routePointDistance - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routeLength;
				}
				else if (((GeoBounds) TrackStore.trackSections.lastElement()).statC > 0.2)
				{
					offset2 += 1000.0 * (TrackStore.routePointDistance - TrackStore.activeRoutePoint.location.accuracy + TrackStore.routeLength) / ((GeoBounds) TrackStore.trackSections.lastElement()).statC;
				}
			}
			this.span = offset2 - this.viewOffset;
		}
		// Minimum spans: 10 points, 60000 ms in both time modes, and 200 distance units; only the
		// limit for the current mode is checked.
		if ((Settings.chartMode == 0) && this.span < 10.0)
		{
			this.span = 10.0;
		}
		else if ((Settings.chartMode == 2) && this.span < 60000.0)
		{
			this.span = 60000.0;
		}
		else if ((Settings.chartMode == 3) && this.span < 60000.0)
		{
			this.span = 60000.0;
		}
		else if ((Settings.chartMode == 1) && this.span < 200.0)
		{
			this.span = 200.0;
		}
		double min, max;
		// The upper bound also takes in the current smoothed altitude, so the live marker stays in
		// range.
		min = ((GeoBounds) TrackStore.trackSections.firstElement()).minBound.altitude;
		max = Math.max(JourneyTracker.smoothedPoint.altitude, ((GeoBounds) TrackStore.trackSections.firstElement()).maxBound.altitude);

		// While a route is active, its segment bounds widen the altitude range too.
		if (TrackStore.activeRoutePoint != null)
		{
			min = Math.min(min, TrackStore.segmentMinBounds.altitude);
			max = Math.max(max, TrackStore.segmentMaxBounds.altitude);
		}
		// histAxis and yAxis are created once and kept across mode changes; only their ranges
		// change after that.
		if (this.histAxis == null)
		{
			// (screenHeight / cellSizeSmall) / 3 divisions suit the split layout of fillMode 0;
			// handleKey changes this when the mode changes.
			this.histAxis = new Axis(6, (JourneyCanvas.screenHeight / JourneyCanvas.cellSizeSmall) / 3);
		}
		// The speed range runs from 0 to the larger of the current speed and the first section's
		// statD.
		if (rebuild || this.histAxis.maxValue < TrackStore.maxSpeed)
		{
			this.histAxis.setRange(0.0, Math.max(TrackStore.currentSpeed, ((GeoBounds) TrackStore.trackSections.firstElement()).statD));
		}
		if (this.yAxis == null)
		{
			this.yAxis = new Axis(3, 5);
		}
		// yAxis is reset to min..max on rebuild, or when the first section's altitude bounds leave
		// it.
		if (rebuild || this.yAxis.minValue > ((GeoBounds) TrackStore.trackSections.firstElement()).minBound.altitude || this.yAxis.maxValue < ((GeoBounds) TrackStore.trackSections.firstElement()).maxBound.altitude)
		{
			this.yAxis.setRange(min, max);
		}
		// dataWidth is the part of the span left of the last cellSizeSmall pixels. With the route
		// shown in live mode only 66% of that is used, so the route ahead fits on the right.
		this.dataWidth = this.span * ((double) (JourneyCanvas.screenWidth - JourneyCanvas.cellSizeSmall) / JourneyCanvas.screenWidth);
		if (TrackStore.activeRoutePoint != null && Settings.featureFlags[26] && Settings.featureFlags[17])
		{
			this.dataWidth *= 0.66;
		}

		// In live mode each branch sets viewOffset so the newest value lands dataWidth from the
		// left edge. Example in point mode: 101 points, span 50, width 240 and cell 20 give
		// dataWidth 45.83 and viewOffset 54.17, so point 100 sits at pixel 220.
		if (Settings.chartMode == 0)
		{
			if (Settings.featureFlags[17])
			{
				this.viewOffset = TrackStore.trackPoints.size() - 1 - this.dataWidth;
			}
			this.xAxis.setRange(this.viewOffset, this.viewOffset + this.span);
		}
		else if (Settings.chartMode == 2)
		{
			if (Settings.featureFlags[17])
			{
				this.viewOffset = JourneyTracker.currentPoint.time - 1009843200000L - this.dataWidth;
			}
			this.xAxis.setRange(this.viewOffset, this.viewOffset + this.span);
		}
		else if (Settings.chartMode == 3)
		{
			if (Settings.featureFlags[17])
			{
				// Elapsed mode takes the first section's timeB minus timeA as the newest value.
				this.viewOffset = ((GeoBounds) TrackStore.trackSections.firstElement()).timeB - ((GeoBounds) TrackStore.trackSections.firstElement()).timeA - this.dataWidth;
			}
			this.xAxis.setRange(this.viewOffset, this.viewOffset + this.span);
		}
		else if (Settings.chartMode == 1)
		{
			if (Settings.featureFlags[17])
			{
				this.viewOffset = TrackStore.totalTrackDistance - this.dataWidth;
			}
			this.xAxis.setRange(this.viewOffset, this.viewOffset + this.span);
		}

	}

	private double toFraction(final double value)
	{
		// Gives 0 at the left edge and 1 at the right, and values outside 0..1 off screen.
		// Example: offset 40, span 20 and value 50 give 0.5.
		return (value - this.viewOffset) / this.span;
	}

	protected final void setMode(final byte mode)
	{
		// Changes the global mode and refits to the whole track; the focus of -1 is treated as
		// section 0.
		Settings.chartMode = mode;
		this.rebuildAxes(true, -1);
	}

	private static double valueAt(int index)
	{
		// Returns the x value of a track point in the current mode. That is the index itself, the
		// time shifted by the clock-label constant, milliseconds since the first section's timeA,
		// or, for mode 1 and any other mode, the accuracy field read as distance. elementAt throws
		// for indices outside the track in every mode but point mode.
		switch (Settings.chartMode)
		{
		case 0:
			return index;
		case 2:
			return ((GeoPoint) TrackStore.trackPoints.elementAt(index)).time - 1009843200000L;
		case 3:
			return ((GeoPoint) TrackStore.trackPoints.elementAt(index)).time - ((GeoBounds) TrackStore.trackSections.firstElement()).timeA;
		default:
			return ((GeoPoint) TrackStore.trackPoints.elementAt(index)).accuracy;
		}
	}

	private void paintBand(Graphics g, byte type, int x, int y,
			int width, int height, boolean interactive)
	{
		// Draws one band in the rectangle starting at y. Type 6 plots the heading field on
		// histAxis and type 3 plots altitude on yAxis. Only an interactive band chooses a new
		// selection; a non-interactive band marks the point already selected.
		if (this.xAxis == null || this.yAxis == null || this.histAxis == null)
		{
			this.rebuildAxes(true, 0);
		}
		// Resets per-band state so a marker or column position from the previous band does not
		// carry over.
		pixelY = 0;
		hasMark = false;
		lastX = prevX = 0;

		g.setClip(0, y, width, height);
		if (type == 6)
		{
			if (Settings.featureFlags[16])
			{
				g.setColor(Settings.colorFor(19));

				// Speed values map linearly from 0 at the bottom to maxValue at the top; grid
				// values at or below minValue are skipped.
				for (gridTick = this.histAxis.start; gridTick < this.histAxis.maxValue; gridTick += this.histAxis.gridStep)
				{
					if (gridTick > this.histAxis.minValue)
					{
						pixelY = y + height - (int) (height * gridTick / this.histAxis.maxValue);
						g.drawLine(0, pixelY, width + 0, pixelY);
					}
				}
			}
		}
		else if (type == 3 && Settings.featureFlags[16])
		{
			g.setColor(Settings.colorFor(19));

			for (gridTick = this.yAxis.start; gridTick < this.yAxis.maxValue; gridTick += this.yAxis.gridStep)
			{
				if (gridTick > this.yAxis.minValue)
				{
					pixelY = y + height - (int) (height * (gridTick - this.yAxis.minValue) / (this.yAxis.maxValue - this.yAxis.minValue));
					g.drawLine(0, pixelY, width + 0, pixelY);
				}
			}
		}
		int maxPixelX = 0;
		int top = 0;
		int index3 = 0;
		// Sections from index 1 on are drawn, while section 0 supplies the overall bounds used
		// elsewhere. countB and countC are a section's first and last point indices.
		if (TrackStore.trackPoints.size() > 1 && TrackStore.trackSections.size() > 0)
		{
			for (segmentIndex = 1; segmentIndex < TrackStore.trackSections.size(); ++segmentIndex)
			{
				int start = ((GeoBounds) TrackStore.trackSections.elementAt(segmentIndex)).countB;
				int end = ((GeoBounds) TrackStore.trackSections.elementAt(segmentIndex)).countC;
				pixelX = (int) (width * this.toFraction(ChartRenderer.valueAt(start)));
				lastX = (int) (width * this.toFraction(ChartRenderer.valueAt(end)));

				// A section is drawn only if it overlaps the screen horizontally and covers at
				// least one pixel.
				if (pixelX < JourneyCanvas.screenWidth && lastX > 0 & end > start & lastX > pixelX)
				{
					// The band's label is drawn at the start of section 1 when that section is
					// visible.
					if (segmentIndex == 1)
					{
						g.setFont(this.view.largeBoldFont);
						g.setColor(Settings.colorFor(13));
						g.drawString(Formatter.fieldLabel(type), pixelX, y + height / 2, Graphics.BASELINE | Graphics.LEFT);
					}
					// Neighbouring sections alternate between two outline colours.
					color = (segmentIndex % 2 == 0) ? Settings.colorFor(2) : Settings.colorFor(3);
					counter = 0;
					int step = Math.max(1, 2 * ((GeoBounds) TrackStore.trackSections.elementAt(segmentIndex)).countA / (lastX - pixelX));
					// -999 makes the first point start a new column.
					lastX = -999;
					// skip the points left of the visible area
					for (index = start; index < end && this.toFraction(ChartRenderer.valueAt(index)) < 0.0; ++index)
					{
					}
					// points closer than 3 pixels are merged into one column showing their maximum
					for (index = Math.max(start, 10 * (index / 10) - 10) - 1; index < end && lastX < width;)
					{
						// The column loop starts from the first visible index rounded down to a
						// multiple of ten, minus ten, minus one because the do-while increments
						// first. Example: a first visible index of 57 starts at 39, so points
						// 40..56 draw the line entering from the left edge. pixelY starts very low
						// so any point raises it.
						pixelY = -99999999;
						do
						{
							++index;
							pixelX = (int) (width * this.toFraction(ChartRenderer.valueAt(index)));
							if (type == 6)
							{
								// top is the point's height in pixels above the band bottom. For
								// altitude it is only updated when the first section's altitude
								// extent is above zero.
								top = (int) (height * ((GeoPoint) TrackStore.trackPoints.elementAt(index)).heading / this.histAxis.maxValue);
							}
							else if (type == 3 && ((GeoBounds) TrackStore.trackSections.firstElement()).extent.altitude > 0.0f)
							{
								top = (int) (height * (((GeoPoint) TrackStore.trackPoints.elementAt(index)).altitude - this.yAxis.minValue) / (this.yAxis.maxValue - this.yAxis.minValue));
							}
							// Keeps the highest value in the column; the interactive band also
							// records where that peak sits and its point index, for selection.
							if (top > pixelY)
							{
								pixelY = top;
								if (interactive)
								{
									maxPixelX = pixelX;
									index3 = index;
								}
							}
							// The non-interactive band marks the point chosen earlier in the same
							// paint by the interactive band, which is painted first in split mode.
							if (!interactive && index == this.selected)
							{
								markX = pixelX;
								markY = pixelY;
								markIndex = this.selected;
								hasMark = true;
							}
						}
						while ((pixelX - lastX) < 3 && index < end && pixelX < JourneyCanvas.screenWidth);
						if (type == 6)
						{
							g.setColor(Settings.colorFor(9));
						}
						else if (type == 3 && ((GeoBounds) TrackStore.trackSections.firstElement()).extent.altitude > 0.0f)
						{
							g.setColor(Settings.colorFor(11));
						}
						// Fills between the previous column and this one. Columns more than 2
						// pixels apart get a trapezoid of two triangles and 1 or 2 pixels apart
						// get vertical lines; a zero or negative gap, from a column cut short,
						// gets only a line and only if higher.
						if (counter > 0)
						{
							if ((pixelX - lastX) > 2)
							{
								g.fillTriangle(lastX, y + height - lastY + 1, lastX, y + height, pixelX + 1, y + height);
								g.fillTriangle(pixelX + 1, y + height - pixelY + 1, lastX, y + height - lastY + 1, pixelX + 1, y + height);
							}
							else if (pixelX == lastX + 2)
							{
								g.drawLine(pixelX - 1, y + height, pixelX - 1, y + height - ((pixelY + lastY) / 2) + 1);
								g.drawLine(pixelX, y + height, pixelX, y + height - pixelY + 1);
							}
							else if (pixelX == lastX + 1)
							{
								g.drawLine(pixelX, y + height, pixelX, y + height - pixelY + 1);

							}
							else if (pixelY > lastY)
							{
								g.drawLine(pixelX, y + height, pixelX, y + height - pixelY + 1);

							}
							// The outline runs one column behind the fill, from prevX to lastX,
							// and is drawn twice for a 2-pixel line so it lies over both
							// neighbouring fills.
							if (counter > 1)
							{
								g.setColor(color);
								g.drawLine(prevX, y + height - olderY, lastX, y + height - lastY);
								g.drawLine(prevX, y + height - olderY + 1, lastX, y + height - lastY + 1);
							}
						}
						++counter;

						// Selection rule: a peak in (width/3, width/2] always takes the mark, so
						// the last such column wins, while a peak in (width/2, 2*width/3] takes it
						// only if nothing is marked yet. Example at width 240: peaks at 100 and
						// 118 leave 118 marked; with none up to 120, the first peak in 121..160 is
						// kept.
						if (interactive && Settings.featureFlags[6] && !Settings.featureFlags[17] && maxPixelX > width / 3 && (maxPixelX <= width / 2 || (maxPixelX <= width * 2 / 3 && !hasMark)))
						{
							hasMark = true;
							markX = maxPixelX;
							markY = pixelY;
							markIndex = index3;
						}
						// Shifts the column history so the next pass can draw the outline one
						// column behind.
						prevX = lastX;
						olderY = lastY;
						lastX = pixelX;
						lastY = pixelY;
					}
					// With at least three columns, closes the outline with the last segment and a
					// drop to the bottom.
					if (counter > 2)
					{
						g.setColor(color);
						g.drawLine(prevX, y + height - olderY, lastX, y + height - lastY);
						g.drawLine(prevX, y + height - olderY + 1, lastX, y + height - lastY + 1);
						g.drawLine(lastX, y + height - lastY, lastX, y + height);
					}
					// featureFlags[2] marks each section start with a dotted line and the section
					// number.
					if (Settings.featureFlags[2])
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(color);
						pixelX = (int) (width * this.toFraction(ChartRenderer.valueAt(start)));

						g.drawLine(pixelX - 1, y, pixelX - 1, y + height);
						g.setStrokeStyle(Graphics.SOLID);
						g.setFont(this.view.smallFont);
						this.view.drawHighlightedText(g, String.valueOf(segmentIndex), pixelX - 2, y + height - 2, Graphics.RIGHT | Graphics.BASELINE, Settings.colorFor(14), 0);
					}
					if (index > 1)
					{
						g.setColor(color);
						g.drawLine(prevX, y + height - olderY, lastX, y + height - lastY);
						g.drawLine(prevX, y + height - olderY + 1, lastX, y + height - lastY + 1);
						g.drawLine(lastX, y + height, lastX, y + height - lastY);
					}
				}
			}
		}
		if (type == 6)
		{
			// Target speed lines: the minimum gets a dotted companion line just below it, the
			// maximum one just above it.
			if (Settings.minSpeedAlert)
			{
				g.setColor(Settings.colorFor(22));
				pixelY = y + height - (int) (height * TrackStore.minTargetSpeed / this.histAxis.maxValue);
				g.drawLine(0, pixelY, width + 0, pixelY);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(0, pixelY + 1, width + 0, pixelY + 1);
				g.setStrokeStyle(Graphics.SOLID);
			}
			if (Settings.maxSpeedAlert)
			{
				g.setColor(Settings.colorFor(22));
				pixelY = y + height - (int) (height * TrackStore.defaultTargetSpeed / this.histAxis.maxValue);
				g.drawLine(0, pixelY, width + 0, pixelY);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(0, pixelY - 1, width + 0, pixelY - 1);
				g.setStrokeStyle(Graphics.SOLID);
			}
			if (Settings.featureFlags[16])
			{
				g.setFont(this.view.smallBoldFont);
				// Labels are skipped within a third of a cell of either band edge so the text
				// stays inside the band.
				for (gridTick = this.histAxis.start; gridTick < this.histAxis.maxValue; gridTick += this.histAxis.labelStep)
				{
					if (gridTick > this.histAxis.minValue)
					{
						pixelY = y + height - (int) (height * gridTick / this.histAxis.maxValue);
						g.setColor(Settings.colorFor(18));
						g.drawLine(0, pixelY, width + 0, pixelY);
						if (pixelY > y + JourneyCanvas.cellSizeSmall / 3 && pixelY < y + height - JourneyCanvas.cellSizeSmall / 3)
						{
							this.view.drawHighlightedText(g, Formatter.formatSpeed(gridTick, true), 1, pixelY - JourneyCanvas.cellSizeSmall / 2, Graphics.LEFT | Graphics.TOP, Settings.colorFor(14), 0);
						}
					}
				}
			}
		}
		else if (type == 3 && this.yAxis.extent() > 0.0)
		{
			// From here dataWidth holds the last section's statC, which turns route distance into
			// milliseconds below.
			dataWidth = ((GeoBounds) TrackStore.trackSections.lastElement()).statC;

			// the remaining route is drawn ahead of the recorded track
			if (TrackStore.activeRoutePoint != null && Settings.featureFlags[26] && TrackStore.activeRouteIndex < TrackStore.routePoints.size() - 1
					&& (Settings.chartMode == 0 || Settings.chartMode == 1 || dataWidth > 0.2))
			{
				if (Settings.chartMode == 0)
				{
					// tick is the x shift added to each route point. In point mode route point i
					// lands at trackPoints.size() - activeRouteIndex + i, so the active point
					// follows the last track point.
					tick = TrackStore.trackPoints.size() - TrackStore.activeRouteIndex;
				}
				else if (Settings.chartMode == 1)
				{
					// Distance mode: the route distance shift, plus the last track point's
					// distance when there are points.
					tick = TrackStore.routePointDistance - TrackStore.activeRoutePoint.location.accuracy;
					if (TrackStore.trackPoints.size() > 0)
					{
						tick += ((GeoPoint) TrackStore.trackPoints.lastElement()).accuracy;
					}
				}
				else
				{
					byte modeCopy = Settings.chartMode;
					// The time modes keep the bare distance shift, and each point is converted to
					// milliseconds in the loop.
					tick = TrackStore.routePointDistance - TrackStore.activeRoutePoint.location.accuracy;
				}
				// color is the route line colour, and counter is reused to hold its dimmed fill.
				color = Settings.colorFor(17);
				counter = Settings.dimColor(color, Settings.colorScheme == 0);

				// lastY -1 means there is nothing to join to. Otherwise drawing starts at the last
				// track point so the route meets the track. Here lastX and lastY are absolute
				// screen coordinates.
				if (TrackStore.trackPoints.size() == 0 || Settings.chartMode == 2)
				{
					lastX = 0;
					lastY = -1;
				}
				else
				{
					lastX = (int) (width * this.toFraction(ChartRenderer.valueAt(TrackStore.trackPoints.size() - 1)));
					lastY = y + height - (int) (height * (((GeoPoint) TrackStore.trackPoints.lastElement()).altitude - this.yAxis.minValue) / (this.yAxis.maxValue - this.yAxis.minValue));
				}
				for (index = TrackStore.activeRouteIndex; index < TrackStore.routePoints.size(); ++index)
				{
					MapPoint routePoint = (MapPoint) TrackStore.routePoints.elementAt(index);
					switch (Settings.chartMode)
					{
					case 0:
						pixelX = (int) (width * this.toFraction(index + tick));
						break;
					case 1:
						pixelX = (int) (width * this.toFraction(routePoint.location.accuracy + tick));
						break;
					case 2:
						pixelX = (int) (width * this.toFraction(JourneyCanvas.currentTime - 1009843200000L + 1000.0 * (routePoint.location.accuracy + tick) / dataWidth));
						break;
					case 3:
						pixelX = (int) (width * this.toFraction(((GeoBounds) TrackStore.trackSections.firstElement()).timeB - ((GeoBounds) TrackStore.trackSections.firstElement()).timeA + 1000.0 * (routePoint.location.accuracy + tick)
								/ dataWidth));
						break;
					}
					// Absolute screen y of the route point's altitude.
					pixelY = y + height - (int) (height * (routePoint.location.altitude - this.yAxis.minValue) / (this.yAxis.maxValue - this.yAxis.minValue));
					// With nothing to join to, the first route point only sets the starting
					// position.
					if (index == TrackStore.activeRouteIndex && lastY < 0)
					{
						lastX = pixelX;
						lastY = pixelY;
					}
					else if ((pixelX - lastX) > 2 || pixelY > lastY || index == TrackStore.activeRouteIndex)
					{
						// A segment is drawn when more than 2 pixels separate it from the last
						// one, when pixelY exceeds lastY, or for the active point. Drawing stops
						// once the previous point lies past the right edge.
						if (lastX > width)
						{
							break;
						}
						g.setColor(counter);
						g.fillTriangle(pixelX, pixelY, lastX, lastY, lastX, y + height);
						g.fillTriangle(lastX, y + height, pixelX, y + height, pixelX, pixelY);
						g.setColor(color);
						g.drawLine(pixelX, pixelY, lastX, lastY);
						g.drawLine(pixelX, pixelY - 1, lastX, lastY - 1);
						lastX = pixelX;
						lastY = pixelY;
					}
					// Same middle-third rule as for track columns. Route picks are stored as
					// -index - 2, and markY is turned into height above the bottom.
					if (interactive && Settings.featureFlags[6] && !Settings.featureFlags[17] && pixelX > width / 3 && (pixelX <= width / 2 || (pixelX <= width * 2 / 3 && !hasMark)))
					{
						hasMark = true;
						markX = lastX;
						markY = y + height - pixelY;
						markIndex = -index - 2;
					}
				}
				// Dotted double line at the last route position computed in the loop.
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(pixelX, y, pixelX, y + height);
				g.drawLine(pixelX + 1, y, pixelX + 1, y + height);
				g.setStrokeStyle(Graphics.SOLID);

			}
			if (Settings.featureFlags[16])
			{
				g.setFont(this.view.smallBoldFont);
				g.setColor(Settings.colorFor(18));
				for (gridTick = this.yAxis.start; gridTick < this.yAxis.maxValue; gridTick += this.yAxis.labelStep)
				{
					if (gridTick > this.yAxis.minValue)
					{
						pixelY = y + height - (int) (height * (gridTick - this.yAxis.minValue) / (this.yAxis.maxValue - this.yAxis.minValue));
						g.drawLine(0, pixelY, width + 0, pixelY);
						if (pixelY > y + JourneyCanvas.cellSizeSmall / 3 && pixelY < y + height - JourneyCanvas.cellSizeSmall / 3)
						{
							g.setColor(Settings.colorFor(1));
							this.view.drawHighlightedText(g, Formatter.formatHeight(gridTick), 1, pixelY - JourneyCanvas.cellSizeSmall / 2, Graphics.LEFT | Graphics.TOP, Settings.colorFor(14), 0);
							g.setColor(Settings.colorFor(18));
						}
					}
				}
			}
		}
		// Live marker for the current value while BluetoothGpsReader.fixValid is true. It is an
		// arrow at two thirds of the width minus a cell when the route is shown, otherwise a strip
		// in the right-hand cell that rebuildAxes keeps free of data.
		if (BluetoothGpsReader.fixValid && Settings.featureFlags[17])
		{
			if (type == 6)
			{
				pixelY = y + height - (int) (height * TrackStore.currentSpeed / this.histAxis.maxValue);
			}
			else if (type == 3 && ((GeoBounds) TrackStore.trackSections.firstElement()).extent.altitude > 0.0f)
			{
				pixelY = y + height - (int) (height * (JourneyTracker.smoothedPoint.altitude - this.yAxis.minValue) / (this.yAxis.maxValue - this.yAxis.minValue));
			}
			if (TrackStore.activeRoutePoint != null && Settings.featureFlags[26])
			{
				pixelX = (JourneyCanvas.screenWidth << 1) / 3 - JourneyCanvas.cellSizeSmall;
				g.setColor(Settings.colorFor(1));
				g.drawLine(pixelX, y, pixelX, y + height);
				g.fillTriangle(pixelX, pixelY, pixelX + JourneyCanvas.cellSizeSmall, pixelY - JourneyCanvas.cellSizeSmall / 3, pixelX + JourneyCanvas.cellSizeSmall, pixelY + JourneyCanvas.cellSizeSmall / 3);
			}
			else
			{
				g.setColor(Settings.colorFor(20));
				pixelX = JourneyCanvas.screenWidth - JourneyCanvas.cellSizeSmall;
				g.fillRect(pixelX, y, JourneyCanvas.cellSizeSmall, height);

				g.setColor(Settings.colorFor(21));
				g.fillTriangle(pixelX, pixelY, pixelX + JourneyCanvas.cellSizeSmall, pixelY - JourneyCanvas.cellSizeSmall / 3, pixelX + JourneyCanvas.cellSizeSmall, pixelY + JourneyCanvas.cellSizeSmall / 3);

			}
		}
		if (Settings.featureFlags[6] && hasMark)
		{
			// Marker: a 3-pixel bar up to the value with a short crossbar, then dotted lines above
			// it; the picked index becomes the selection.
			g.setColor(Settings.colorFor(1));
			g.drawLine(markX + 1, y + height, markX + 1, y + height - markY);
			g.drawLine(markX - 1, y + height, markX - 1, y + height - markY);
			g.drawLine(markX, y + height, markX, y + height - markY);
			g.drawLine(markX - 6, y + height - markY, markX + 6, y + height - markY);
			g.setColor(Settings.colorFor(18));
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(markX + 1, y, markX + 1, y + height - markY);
			g.drawLine(markX - 1, y, markX - 1, y + height - markY);
			g.drawLine(markX, y, markX, y + height - markY);
			g.setStrokeStyle(Graphics.SOLID);
			this.selected = markIndex;
		}
		else if (interactive)
		{
			// The interactive band clears the selection when no column lay in the middle third.
			this.selected = -1;
		}
		// Restores the full clip before drawing the band borders, which lie on its edges.
		g.setClip(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
		g.setColor(Settings.colorFor(1));
		g.drawLine(0, y, 0 + width, y);
		g.drawLine(0, y + height, width + 0, y + height);
		g.setColor(Settings.colorFor(0));
		g.drawLine(0, y - 1, width + 0, y - 1);
	}

	protected final void saveScroll(boolean save, int x)
	{
		// Live mode ignores dragging.
		if (Settings.featureFlags[17])
		{
			return;
		}
		if (save)
		{
			this.savedOffset = this.viewOffset;
			this.savedX = x;
		}
		else
		{
			// Moves the window so the content follows the pointer. Example: span 1000, width 250
			// and the pointer moved 50 pixels right lower viewOffset by 200.
			this.viewOffset = savedOffset + ((double) (this.savedX - x) * this.span / (double) JourneyCanvas.screenWidth);
		}
	}

	/**
	 * Action 10 zooms out and 11 zooms in by 10%, 14 and 15 pan back and forward, 16 toggles live
	 * mode, and 12 and 13 cycle fillMode forward and back.
	 */
	protected final void handleKey(int gameAction, byte repeat)
	{
		// The pan step grows with held-key repeats: 1% of the span plus 0.1% per repeat.
		final double pan = 0.01 + (double) repeat * 0.001;
		switch (gameAction)
		{
		case 10:
			this.zoom(1.1);
			return;
		case 11:
			this.zoom(0.9);
			return;
		case 14:
			this.pan(-pan);
			return;
		case 15:
			this.pan(pan);
			return;
		case 16:
			Settings.featureFlags[17] = !Settings.featureFlags[17];
			return;
		case 12:
			// Only the first press cycles, so a held key does not spin through the modes: 0, 1, 2,
			// 0 forward, while action 13 adds 2 modulo 3 to step back.
			if (repeat == 0)
			{
				this.fillMode = (byte) ((this.fillMode + 1) % 3);
				// Full-height bands get screenHeight / cellSizeSmall divisions and split bands a
				// third of that; 320 and 20 give 16 or 5. The axes must already exist from
				// rebuildAxes.
				this.yAxis.setDivisions((JourneyCanvas.screenHeight / JourneyCanvas.cellSizeSmall) / (this.fillMode > 0 ? 1 : 3));
				this.histAxis.setDivisions((JourneyCanvas.screenHeight / JourneyCanvas.cellSizeSmall) / (this.fillMode > 0 ? 1 : 3));
			}
			return;
		case 13:
			if (repeat == 0)
			{
				this.fillMode = (byte) ((this.fillMode + 2) % 3);
				this.yAxis.setDivisions((JourneyCanvas.screenHeight / JourneyCanvas.cellSizeSmall) / (this.fillMode > 0 ? 1 : 3));
				this.histAxis.setDivisions((JourneyCanvas.screenHeight / JourneyCanvas.cellSizeSmall) / (this.fillMode > 0 ? 1 : 3));
			}
			return;
		default:
		}
	}

	public ChartRenderer()
	{
	}

	protected static void setLights(boolean onOff)
	{
		// Turning on: with bit 0 of backlightSettings set, light 0 is first set to 0, then to
		// backlightLevel.
		if (onOff)
		{
			if ((Settings.backlightSettings & 1) == 1)
			{
				DeviceControl.setLights(0, 0);
			}
			DeviceControl.setLights(0, Settings.backlightLevel);
		}
		else if ((Settings.backlightSettings & 2) == 2)
		{
			DeviceControl.setLights(0, 0);
		}
	}

	/**
	 * Builds a 10 digit device id from the handset IMEI; the last digit is 1
	 * when no IMEI was available and the current time was used instead.
	 */
	protected static String getDeviceId()
	{
		try
		{
			String data = null;
			// System properties are tried in turn until one yields something other than null, the
			// text "null" or an empty string.
			data = System.getProperty("com.imei");
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("phone.imei");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("com.nokia.IMEI");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("com.nokia.mid.imei");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("com.sonyericsson.imei");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("IMEI");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("com.motorola.IMEI");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("com.samsung.imei");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("com.siemens.imei");
			}
			if (data == null || data.equals("null") || data.equals(""))
			{
				data = System.getProperty("imei");
			}
			// A value shorter than 10 characters counts as missing. The fallback hashes the
			// current time with the platform name, so calls at different times can give different
			// ids.
			if (data == null || data.equals("null") || data.equals("") || data.length() < 10)
			{
				final String dati = "" + System.currentTimeMillis() + System.getProperty("microedition.platform");
				// abs(hash) % 900000000 + 100000000 lies in 100000000..999999999 for a
				// non-negative hash, and the appended digit makes 10 characters.
				return String.valueOf(100000000 + (Math.abs(dati.hashCode()) % 900000000)) + "1";
			}
			final String dati = data + System.getProperty("microedition.platform");
			// Suffix 0 marks an id derived from the property value, hashed together with the
			// platform name.
			return String.valueOf(100000000 + (Math.abs(dati.hashCode()) % 900000000)) + "0";
		}
		catch (Exception e)
		{
			// Any exception while reading properties also yields a time-based id ending in 1.
			final String dati = "" + System.currentTimeMillis() + System.getProperty("microedition.platform");
			return String.valueOf(100000000 + (Math.abs(dati.hashCode()) % 900000000)) + "1";
		}
	}
}
