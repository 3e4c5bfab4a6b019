/*
 * Draws the map into an off-screen image larger than the canvas and paints that image on the
 * canvas, shifted by how far the view has moved since it was drawn. paintMap compares the
 * requested centre, scale and rotation with those of the last render. When the view leaves the
 * buffer margin, the scale or rotation changes, or a scheduled redraw falls due, it copies the
 * view into fields and calls renderBuffer, either directly (render modes 1 and 2) or on a
 * background thread. renderBuffer fills the background, draws the features of each visible route
 * layer band by band, contour lines, user markers, tracks and arrows, then swaps the back and
 * front images. All drawing goes through projectToScreen, whose result lands in the screenX and
 * screenY fields, so each caller reads them right after the call before projecting again.
 */
package ralvaria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MapRenderer - renders map features, routes, GPS tracks and markers into an off-screen buffer
 */
public final class MapRenderer implements Runnable
{
	// offset of the buffer image relative to the canvas
	private int offsetX;
	private int offsetY;
	// buffer size: 1.1, 2 or 1.5 times the canvas, depending on the render mode
	private int bufferWidth;
	private int bufferHeight;
	// 0 = no redraw pending, 1 = redraw now, larger = redraw at that frame
	private static int pendingRedraw = 1;

	private Image frontImage = null;      // finished map image that is painted on the canvas
	private Image backImage = null;       // image that is currently being rendered
	/**
	 * Supplies fonts, track line width and the redraw/skipOverlay state that paintMap and
	 * renderBuffer consult.
	 */
	private AlertScreen host = null;
	/**
	 * Non-null while a background render started by paintMap is running; run clears it when
	 * renderBuffer returns.
	 */
	private Thread renderThread = null;
	/**
	 * True for the whole of renderBuffer; paintMap starts no new render while it is set.
	 */
	private boolean rendering = false;

	public MapRenderer( AlertScreen parent )
	{
		// Read the buffer size from the current render mode so the first paint has valid
		// dimensions.
		new Object();
		zoomLevel = 0;
		host = parent;
		resizeBuffers();
	}

	/**
	 * Request an immediate redraw
	 */
	protected static void resetRedrawState()
	{
		// A value of 1 is always at or below the frame counter, so the next paintMap call redraws.
		pendingRedraw = 1;
	}

	/**
	 * Schedule a redraw the given number of frames ahead, keeping an earlier scheduled one
	 */
	protected static void scheduleRedraw(int frames)
	{
		// Keep whichever due frame is sooner: with frameCounter 100 and a render already due at
		// 105, scheduleRedraw(10) leaves 105, while scheduleRedraw(2) moves it to 102.
		if (pendingRedraw > 1) {
			pendingRedraw = Math.min(pendingRedraw, AlertScreen.frameCounter + frames);
			return;
		}
		// Nothing scheduled ahead (0 or 1), so the redraw becomes due the given number of frames
		// from now.
		pendingRedraw = AlertScreen.frameCounter + frames;
	}

	/**
	 * Turn a scheduled redraw into an immediate one
	 */
	protected static void expediteRedraw()
	{
		// Only a redraw scheduled for a later frame is pulled forward; 0 (nothing pending) stays
		// 0.
		if (pendingRedraw > 1) {
			pendingRedraw = 1;
		}
	}

	/**
	 * Duration of the last renderBuffer call in milliseconds, cut to a short.
	 */
	protected static short lastRenderMillis = 0;
	/**
	 * View used for the image now in frontImage; paintMap compares the requested view against
	 * these to find the pan offset and whether the image is still usable.
	 */
	private float lastScaleX;
	private float lastScaleY;
	private float lastCenterX;
	private float lastCenterY;
	private float lastRotation;
	/**
	 * View of the render in progress, copied in by paintMap before renderBuffer starts.
	 */
	private float scaleX;
	private float scaleY;
	private float centerX;
	private float centerY;
	/**
	 * Map-space bounds around the render centre; paintTracks skips markers and track spans outside
	 * them.
	 */
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	/**
	 * Sine and cosine of the render rotation; projectToScreen skips the rotation step when rotSin
	 * is zero.
	 */
	private float rotSin;
	private float rotCos;
	private float rotation;
	/**
	 * Scratch values of projectToScreen, kept as fields like the other work areas.
	 */
	private float rotatedY;
	private float rotatedX;
	private float rotTemp;
	/**
	 * Factor handed in by paintMap; the chevron code divides x offsets and multiplies y offsets by
	 * it.
	 */
	private float smoothing;
	/**
	 * Half thickness in pixels of the dashes drawn by drawDashedLine.
	 */
	private byte strokeWidth = 1;

	/**
	 * Output of projectToScreen, read right after each call.
	 */
	private int screenX,screenY;
	private int minScreenX,minScreenY;
	private int maxScreenX,maxScreenY;
	private int prevX,prevY;                        // previous point in polygon or point list
	private int nextX,nextY;                        // next point in polygon or point list
	private int thirdX,thirdY;
	private int fourthX,fourthY;
	// temporary work areas (local block variables are expensive)
	private int tempInt,segmentIndex;
	private double opacity,pixelScale;
	private double pointX1,controlX1,controlX2;
	private double pointY1,controlY1,controlY2;
	private double pointX2;
	private double pointY2;

	/**
	 * Index into ZoomLevels.scales, copied from RouteLayer.zoomIndex at the start of each render.
	 */
	private byte zoomLevel;
	/**
	 * Dash period and dash length for drawDashedLine; the contour code reuses the same two fields
	 * to hold its two line colours.
	 */
	private int dashLength;
	private int dashGap;
	/**
	 * Colour of the current feature; the contour code reuses it as its read offset into the packed
	 * points.
	 */
	private int strokeColor;

	/**
	 * Holds the bounding-box visibility result during feature drawing, and in paintTracks the
	 * colour choice for the current span.
	 */
	private boolean segmentVisible;

	public final void run()
	{
		// Clear the thread reference only after rendering, so paintMap sees a busy thread and asks
		// for another redraw instead of starting a second one.
		renderBuffer();
		renderThread = null;
	}

	/**
	 * Size the buffers for the current render mode
	 */
	protected final void resizeBuffers()
	{
		// Drop both images so the next paint creates them at the new size.
		frontImage = null;
		backImage = null;
		// With a 240x320 canvas, mode 1 gives 264x352, mode 2 gives 480x640 and any other mode
		// 360x480; the surplus is the margin the view can pan over before a redraw is needed.
		if (AppState.renderMode == 1) {
			bufferWidth = AlertScreen.canvasWidth * 11 / 10;
			bufferHeight = AlertScreen.canvasHeight * 11 / 10;
			return;
		}
		if (AppState.renderMode == 2) {
			bufferWidth = AlertScreen.canvasWidth << 1;
			bufferHeight = AlertScreen.canvasHeight << 1;
			return;
		}
		bufferWidth = AlertScreen.canvasWidth * 3 / 2;
		bufferHeight = AlertScreen.canvasHeight * 3 / 2;
	}

	/**
	 * Paint the map image, starting a new render whenever required
	 **/
	protected final void paintMap( Graphics g, double cx, double cy, double sx, double sy, int offx, int offy, float angle, float sin, float cos, double f )
	{
		// Pan since the last render in pixels: map x appears as screen vertical and map y as
		// screen horizontal, so the x difference is scaled by sy and the y difference by sx, the
		// same mapping projectToScreen uses.
		double deltaX = (lastCenterX - cx) * sy;
		double deltaY = (lastCenterY - cy) * sx;
		// Rotate the pan the same way projectToScreen rotates points, so the offsets match what is
		// on screen.
		if (angle != 0.0f) {
			double mid = (deltaY * cos) - (deltaX * sin);
			deltaX = (deltaY * sin) + (deltaX * cos);
			deltaY = mid;
		}

		// A scale change over 1% or a rotation change over 0.5 means the buffered image no longer
		// matches and cannot just be shifted.
		boolean zoom = (Math.abs(1.0 - (lastScaleX / sx)) > 0.01) || (Math.abs(1.0 - (lastScaleY / sy)) > 0.01) || (Math.abs(angle - lastRotation) > 0.5);
		// Redraw once the pan exceeds the spare margin on either side; with a 360-pixel-wide
		// buffer on a 240-pixel canvas, that is more than 60 pixels sideways.
		if (Math.abs(deltaY) > ((bufferWidth - AlertScreen.canvasWidth) / 2) || Math.abs(deltaX) > ((bufferHeight - AlertScreen.canvasHeight) / 2)) {
			// Mode 3 renders in the background, so the redraw is scheduled for the next frame
			// rather than forced at once.
			if (AppState.renderMode == 3) {
				scheduleRedraw(1);
			} else {
				pendingRedraw = 1;
			}
		}

		// Never start a render while one is running; in mode 1 a render also waits while the host
		// sets skipOverlay.
		if (!rendering && (AppState.renderMode > 1 || !host.skipOverlay)) {
			// Render when there is no image yet, when a redraw is due at or before this frame, or
			// when the view was zoomed or rotated.
			if (frontImage == null || ((pendingRedraw > 0 && pendingRedraw <= AlertScreen.frameCounter) || zoom)) {
				// Clear the request first, so that a later request made during the render is not
				// lost.
				pendingRedraw = 0;
				smoothing = (float) f;
				centerX = (float) cx;
				centerY = (float) cy;
				offsetX = offx;
				offsetY = offy;
				scaleX = (float) sx;
				scaleY = (float) sy;
				rotation = angle;
				rotSin = sin;
				rotCos = cos;
				// Bounds use the full buffer size as the half-range, so they span twice the buffer
				// in each direction; a 480-pixel-high buffer at scale 1000 gives centreX ±0.48.
				minX = centerX - (bufferHeight / scaleY);
				maxX = centerX + (bufferHeight / scaleY);
				minY = centerY - (bufferWidth / scaleX);
				maxY = centerY + (bufferWidth / scaleX);
				if (AppState.renderMode == 1 || AppState.renderMode == 2) {
					// Render and paint from the completed buffer immediately
					renderBuffer();
					// The synchronous render just matched the image to this view, so it may be
					// drawn below.
					zoom = false;
				} else {
					if (zoom) { // the old image no longer fits
						// Paint nothing instead of a wrongly scaled or rotated image while the
						// thread renders.
						frontImage = null;
					}
					if (renderThread == null) {
						renderThread = new Thread(this);
						renderThread.start();
					} else {
						// A thread is still finishing; ask again so the next frame retries.
						pendingRedraw = 1;
					}
				}
			}
		}
		// Paint the last finished image (possibly stale while a new one is rendered)
		if (frontImage != null) {
			// Recompute the offset, because a synchronous render above has just moved lastCenterX
			// and lastCenterY to this view.
			deltaX = (lastCenterX - cx) * sy;
			deltaY = (lastCenterY - cy) * sx;
			if (angle != 0.0f) {
				final double top = (deltaY * cos) - (deltaX * sin);
				deltaX = (deltaY * sin) + (deltaX * cos);
				deltaY = top;
			}
			if (!zoom) {
				// Centre the image on the canvas and shift it by the pan; if deltaY is 15, the
				// image is drawn 15 pixels right of centre.
				g.drawImage(frontImage, (AlertScreen.canvasWidth / 2) + (int) deltaY + offx, (AlertScreen.canvasHeight / 2) - (int) deltaX + offy, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Render the map for the current location to the buffer image
	 */
	private void renderBuffer()
	{
		rendering = true;
		// In mode 3 the back image may still be the front image, so a separate one is made to keep
		// the shown image unchanged while drawing.
		if (backImage == null || (AppState.renderMode == 3 && backImage == frontImage)) {
			backImage = Image.createImage(bufferWidth, bufferHeight);
		}
		final Graphics g = backImage.getGraphics();
		final long then = System.currentTimeMillis();
		// Clear the buffer with the background colour
		if (AppState.nightMode != 0) {
			g.setColor(0x000000);
		} else if (MapFeature.palette != null) {
			// Colour 1 of the feature palette, when one is loaded, is the land background.
			g.setColor(MapFeature.resolveColor(MapFeature.palette[1]));
		} else if (AppState.flags[14]) {
			g.setColor(0xdae1d9);
		} else {
			g.setColor(0xf2f2f2);
		}
		g.fillRect( 0, 0, bufferWidth, bufferHeight);

		final double mapScale = scaleX;
		MapFeature lastFeature = null;
		// Tell the host that a fresh render is under way.
		host.redrawing = false;

		// Default dash pattern; case 2 and the contour code overwrite these fields, and the new
		// values stay for the rest of the render.
		if (AppState.flags[10]) {
			dashLength = 6;
			dashGap = 3;
		} else {
			dashLength = 4;
			dashGap = 2;
		}

		zoomLevel = RouteLayer.zoomIndex;

		// Thicker dashes only at zoom index 10 on displays wider than 320 with flag 15 set.
		if (zoomLevel == 10 && AlertScreen.displayWidth > 320 && AppState.flags[15]) {
			strokeWidth = 2;
		} else {
			strokeWidth = 1;
		}

		RouteLayer routeOverlay;
		// number of features of the last band that are drawn
		int detailReduction = (int) (( ZoomLevels.scales[zoomLevel] * mapScale / AlertScreen.tileSize) * (ZoomLevels.scales[zoomLevel] * mapScale / AlertScreen.tileSize)) / 6;
		// Make a local copy so the overlay array cannot change while rendering
		final RouteLayer[] tempOverlaysMap = new RouteLayer[AppState.capRoutes && AppState.routeTotal > 4 ? 4 : TMJ.routeLayers.length];
		System.arraycopy( TMJ.routeLayers, 0, tempOverlaysMap, 0, tempOverlaysMap.length);
		try {
			// Outer loop over priority bands (land fill etc first)
			for (int band = 0; band < 5; ++band) {
				// Skip band 2 unless it is enabled
				if (band == 2 && !AppState.flags[7]) {
					// Jump to band 3; the loop increment then takes band 2's turn as band 3, so
					// the fifth iteration also runs band 4.
					band++;
				}
				for (int overlayIndex = 0; overlayIndex < tempOverlaysMap.length; ++overlayIndex) {
					if ((routeOverlay = tempOverlaysMap[overlayIndex]) == null || !routeOverlay.visible) {
						// Cleared only in this local copy, so later bands skip the layer without
						// checking it again.
						tempOverlaysMap[overlayIndex] = null; // ignore invisible overlays from now on
						continue;
					}
					// Compute the overlay bounding box in screen coordinates
					if (AlertScreen.viewMode == 3) {
						// Only two opposite corners are projected here; the test takes the first
						// corner as the left and lower edge and the second as the right and upper
						// edge (screen y grows downward).
						projectToScreen(routeOverlay.bboxX1, routeOverlay.bboxY1);
						prevX = screenX;
						prevY = screenY;
						projectToScreen(routeOverlay.bboxX2, routeOverlay.bboxY2);
						nextX = screenX;
						nextY = screenY;
						segmentVisible = nextX > 0 && prevX < bufferWidth && prevY > 0 && nextY < bufferHeight;
					} else {
						// All four corners are projected so a rotated box still gets a correct
						// screen-aligned extent.
						projectToScreen(routeOverlay.bboxX1, routeOverlay.bboxY1);
						prevX = screenX;
						prevY = screenY;
						projectToScreen(routeOverlay.bboxX2, routeOverlay.bboxY1);
						nextX = screenX;
						nextY = screenY;
						projectToScreen(routeOverlay.bboxX2, routeOverlay.bboxY2);
						thirdX = screenX;
						thirdY = screenY;
						projectToScreen(routeOverlay.bboxX1, routeOverlay.bboxY2);
						fourthX = screenX;
						fourthY = screenY;

						segmentVisible = true;
						minScreenX = Math.min(Math.min(prevX, nextX), Math.min(thirdX, fourthX));
						minScreenY = Math.min(Math.min(prevY, nextY), Math.min(thirdY, fourthY));
						maxScreenX = Math.max(Math.max(prevX, nextX), Math.max(thirdX, fourthX));
						maxScreenY = Math.max(Math.max(prevY, nextY), Math.max(thirdY, fourthY));
						// Visible when the projected box overlaps the buffer rectangle at all.
						segmentVisible = maxScreenX > 0 && minScreenX < bufferWidth && maxScreenY > 0 && minScreenY < bufferHeight;
					}

					// Only iterate the features if the bounding box is visible on screen
					if (segmentVisible) {
						final MapFeature[] features = routeOverlay.features[band];
						// Band 4 draws only the trailing detailReduction features, fewer at
						// smaller scales.
						final int startIndex = (band == 4) ? Math.max(0, features.length - detailReduction) : 0;
						for (int featureIndex = startIndex; featureIndex < features.length; ++featureIndex) {
							lastFeature = features[featureIndex];

							// Reset per feature; only case 3 changes it, and the polyline and case
							// 2 tests read it.
							opacity = 1.0;
							// Skip missing features, features with fewer than two coordinates, and
							// features with flag 8 unless the debug overlay is on.
							if (lastFeature == null || lastFeature.coords.length < 2 || (!AppState.debugOverlay && lastFeature.hasFlag(8))) {
								continue;
							}
							strokeColor = lastFeature.color;
							// Monochrome: convert the colour to grey
							if (AlertScreen.viewMode == 2) {
								// Average of the three channels: 0x336699 gives (51+102+153)/3 =
								// 102 = 0x66, so the colour becomes 0x666666.
								tempInt = (strokeColor >> 16 & 0xff) + (strokeColor >> 8 & 0xff) + (strokeColor & 0xff);
								tempInt /= 3;
								strokeColor = tempInt | (tempInt << 8) | (tempInt << 16);
							}
							switch (lastFeature.kind) {
							case 0: {
								// Point, drawn as a circle when it has a size
								final float[] parsedPoints = lastFeature.getPoints();
								g.setColor(strokeColor);
								projectToScreen(parsedPoints[0], parsedPoints[1]);
								prevX = screenX;
								prevY = screenY;
								// The radius is the projected length of the size offset along map
								// y; band 1 enlarges it by half.
								if (lastFeature.getSize() > 0.0f) {
									projectToScreen(parsedPoints[0], parsedPoints[1] + lastFeature.getSize());
									pointX1 = Math.abs(prevX - screenX);
									if (band == 1)
										pointX1 = pointX1 * 3.0 / 2.0;
									pointY1 = pointX1;
									// Skip circles under one pixel across; the filled disc gets an
									// outline in theme colour 1.
									if (pointX1 > 0.5) {
										g.fillArc(prevX - (int) pointX1, prevY - (int) pointY1, (int) (pointX1 * 2.0), (int) (pointY1 * 2.0), 0, 360);
										g.setColor(AppState.colorFor(1));
										g.drawArc(prevX - (int) pointX1, prevY - (int) pointY1, (int) (pointX1 * 2.0), (int) (pointY1 * 2.0), 0, 360);
									}
									// The radius stays in nextY after the point is drawn.
									nextY = (int) pointY1;
									continue;
								}
								nextY = 0;
								continue;
							}
							case 1:
								// Plain line: drawn by the polyline code after the switch.
								break;
							case 2:
								// opacity is still 1.0 here, so this branch depends only on flags
								// 8 and 15.
								if (opacity > 0.6 && AppState.flags[8] && AppState.flags[15]) {
									final float[] parsedPoints = lastFeature.getPoints();
									projectToScreen(parsedPoints[0], parsedPoints[1]);
									prevX = screenX;
									prevY = screenY;
									g.setColor(strokeColor);
									// Subtypes 20 to 29 become thick dashes: 20, 21, 22 and 25 get
									// period 16 with 12-pixel dashes, the others period 9 with
									// 5-pixel dashes.
									if (opacity > 0.9 && lastFeature.subType >= 20 && lastFeature.subType < 30) {
										// Thick dashed line
										if (lastFeature.subType != 20 && lastFeature.subType != 21 && lastFeature.subType != 22 && lastFeature.subType != 25) {
											dashLength = 9;
											dashGap = 5;
										} else {
											dashLength = 16;
											dashGap = 12;
										}
										segmentIndex = 0;
										for (int i = 2; i < parsedPoints.length; i += 2) {
											projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
											nextX = screenX;
											nextY = screenY;
											drawDashedLine(g, prevX, prevY, nextX, nextY, dashLength, dashGap);
											prevX = nextX;
											prevY = nextY;
										}
										continue;
									}
									g.setStrokeStyle(Graphics.DOTTED);
									for (int i = 2; i < parsedPoints.length; i += 2) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										nextX = screenX;
										nextY = screenY;
										g.drawLine(prevX, prevY, nextX, nextY);
										prevX = nextX;
										prevY = nextY;
									}
									g.setStrokeStyle(Graphics.SOLID);
									continue;
								}
								// Otherwise fall through to the polyline code as a dotted line,
								// which restores the solid style.
								g.setStrokeStyle(Graphics.DOTTED);
								break;
							case 3: {
								// Area drawn as a triangle strip
								opacity *= lastFeature.getSize() * mapScale;
								final float[] parsedPoints = lastFeature.getPoints();
								// Band 2 draws the strip in the alternate colour; the coordinates
								// come in pairs, four floats per cross-section.
								if (band == 2) {
									dashGap = 1;
									g.setColor(lastFeature.getAltColor());
									projectToScreen(parsedPoints[0], parsedPoints[1]);
									prevX = screenX;
									prevY = screenY;
									projectToScreen(parsedPoints[2], parsedPoints[3]);
									nextX = screenX;
									nextY = screenY;
									// Push each end of the pair one pixel further apart along both
									// axes, widening the strip; if prevX is 50 and nextX is 40,
									// they become 51 and 39.
									minScreenX = (prevX > nextX) ? dashGap : -(dashGap);
									minScreenY = (prevY > nextY) ? dashGap : -(dashGap);
									prevX += minScreenX;
									nextX -= minScreenX;
									prevY += minScreenY;
									nextY -= minScreenY;
									// Each new pair closes a quad with the previous pair, filled
									// as two triangles.
									for (int i = 4; i < parsedPoints.length; i += 4) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										thirdX = screenX;
										thirdY = screenY;
										projectToScreen(parsedPoints[i + 2], parsedPoints[i + 3]);
										fourthX = screenX;
										fourthY = screenY;

										minScreenX = (thirdX > fourthX) ? dashGap : -(dashGap);
										minScreenY = (thirdY > fourthY) ? dashGap : -(dashGap);
										thirdX += minScreenX;
										fourthX -= minScreenX;
										thirdY += minScreenY;
										fourthY -= minScreenY;
										g.fillTriangle(prevX, prevY, nextX, nextY, thirdX, thirdY);
										g.fillTriangle(nextX, nextY, thirdX, thirdY, fourthX, fourthY);
										prevX = thirdX;
										prevY = thirdY;
										nextX = fourthX;
										nextY = fourthY;
									}
								} else {
									// Flag 134217728 adds a border in a wider, differently
									// coloured strip drawn first, so the fill below covers its
									// centre.
									if (lastFeature.hasFlag(134217728)) {
										// Border around the strip
										dashGap = (AlertScreen.displayWidth > 320 && !lastFeature.hasFlag(16)) ? 2 : 1;
										if (lastFeature.color == 0) {
											g.setColor(AppState.colorFor(0));
										} else if (AppState.themeId == 3) {
											g.setColor(0x888888);
										} else {
											g.setColor(AppState.colorFor(20));
										}
										projectToScreen(parsedPoints[4], parsedPoints[5]);
										prevX = screenX;
										prevY = screenY;
										projectToScreen(parsedPoints[6], parsedPoints[7]);
										nextX = screenX;
										nextY = screenY;
										minScreenX = (prevX > nextX) ? dashGap : -(dashGap);
										minScreenY = (prevY > nextY) ? dashGap : -(dashGap);
										prevX += minScreenX;
										nextX -= minScreenX;
										prevY += minScreenY;
										nextY -= minScreenY;
										// The border strip starts at the second pair and stops
										// before the last one.
										for (int i = 8; i < parsedPoints.length - 4; i += 4) {
											projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
											thirdX = screenX;
											thirdY = screenY;
											projectToScreen(parsedPoints[i + 2], parsedPoints[i + 3]);
											fourthX = screenX;
											fourthY = screenY;

											minScreenX = (thirdX > fourthX) ? dashGap : -(dashGap);
											minScreenY = (thirdY > fourthY) ? dashGap : -(dashGap);
											thirdX += minScreenX;
											fourthX -= minScreenX;
											thirdY += minScreenY;
											fourthY -= minScreenY;
											g.fillTriangle(prevX, prevY, nextX, nextY, thirdX, thirdY);
											g.fillTriangle(nextX, nextY, thirdX, thirdY, fourthX, fourthY);
											prevX = thirdX;
											prevY = thirdY;
											nextX = fourthX;
											nextY = fourthY;
										}
									}
									projectToScreen(parsedPoints[0], parsedPoints[1]);
									prevX = screenX;
									prevY = screenY;
									projectToScreen(parsedPoints[2], parsedPoints[3]);
									nextX = screenX;
									nextY = screenY;
									g.setColor(strokeColor);
									// Fill as an ordinary triangle strip: each new vertex forms a
									// triangle with the two before it.
									for (int i = 4; i < parsedPoints.length; i += 2) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										thirdX = screenX;
										thirdY = screenY;
										g.fillTriangle(prevX, prevY, nextX, nextY, thirdX, thirdY);
										prevX = nextX;
										prevY = nextY;
										nextX = thirdX;
										nextY = thirdY;
									}
								}
								// Draw a chevron only on band 3 layers of detail 8 or more, for
								// flagged features whose size weighting exceeds 3.5 and whose box
								// spans more than 20 pixels.
								if (lastFeature.hasFlag(2048) && opacity > 3.5 && band == 3 && routeOverlay.detail >= 8 && ((lastFeature.maxX - lastFeature.minX) * scaleY > 20.0f || (lastFeature.maxY - lastFeature.minY) * scaleX > 20.0f)) {
									// Chevron across the middle of a large feature
									if (parsedPoints.length <= 16) {
										controlX1 = (parsedPoints[4] + parsedPoints[8]) / 2.0f;
										controlY1 = (parsedPoints[5] + parsedPoints[9]) / 2.0f;
										controlX2 = (parsedPoints[6] + parsedPoints[10]) / 2.0f;
										controlY2 = (parsedPoints[7] + parsedPoints[11]) / 2.0f;
									} else if (parsedPoints.length <= 28) {
										int index = parsedPoints.length / 4 / 2 - 1 << 2;
										controlX1 = parsedPoints[index];
										controlY1 = parsedPoints[index + 1];
										controlX2 = parsedPoints[index + 2];
										controlY2 = parsedPoints[index + 3];
									} else {
										int index = parsedPoints.length / 4 / 2 - 2 << 2;
										controlX1 = parsedPoints[index];
										controlY1 = parsedPoints[index + 1];
										controlX2 = parsedPoints[index + 2];
										controlY2 = parsedPoints[index + 3];
									}
									// Pull the two ends of the cross-section toward each other, to
									// 1/6 and 5/6 of its width on wide displays or 1/4 and 3/4
									// otherwise.
									if (AlertScreen.displayWidth > 320) {
										pointX1 = (controlX1 * 5.0 + controlX2) / 6.0;
										pointY1 = (controlY1 * 5.0 + controlY2) / 6.0;
										pointX2 = (controlX1 + controlX2 * 5.0) / 6.0;
										pointY2 = (controlY1 + controlY2 * 5.0) / 6.0;
									} else {
										pointX1 = (controlX1 * 3.0 + controlX2) / 4.0;
										pointY1 = (controlY1 * 3.0 + controlY2) / 4.0;
										pointX2 = (controlX1 + controlX2 * 3.0) / 4.0;
										pointY2 = (controlY1 + controlY2 * 3.0) / 4.0;
									}
									// Offset the midpoint perpendicular to the cross-section, 1.5
									// times its half-width on one side for the tip and 1.2 on the
									// other for the tail.
									controlX1 = (pointX1 + pointX2) / 2.0 + 1.5 * (pointY1 - pointY2) / smoothing;
									controlY1 = (pointY1 + pointY2) / 2.0 - 1.5 * (pointX1 - pointX2) * smoothing;
									controlX2 = (pointX1 + pointX2) / 2.0 - 1.2 * (pointY1 - pointY2) / smoothing;
									controlY2 = (pointY1 + pointY2) / 2.0 + 1.2 * (pointX1 - pointX2) * smoothing;
									g.setColor(MapFeature.outlineColor(strokeColor));
									projectToScreen(pointX1, pointY1);
									prevX = screenX;
									prevY = screenY;
									projectToScreen(pointX2, pointY2);
									nextX = screenX;
									nextY = screenY;
									projectToScreen(controlX1, controlY1);
									thirdX = screenX;
									thirdY = screenY;
									projectToScreen(controlX2, controlY2);
									fourthX = screenX;
									fourthY = screenY;
									// Two strokes from the ends to the tip form the arrowhead, and
									// the third runs from the tail to the tip.
									g.drawLine(prevX, prevY, thirdX, thirdY);
									g.drawLine(nextX, nextY, thirdX, thirdY);
									g.drawLine(fourthX, fourthY, thirdX, thirdY);
								}
								continue;
							}
							case 4: {
								// Polygon, filled as a fan or drawn as outline
								if (!AppState.flags[21] && lastFeature.hasFlag(1048576) || !AppState.flags[5] && !lastFeature.hasFlag(1048576)) {
									continue;
								}
								final float[] parsedPoints = lastFeature.getPoints();
								projectToScreen(parsedPoints[0], parsedPoints[1]);
								prevX = screenX;
								prevY = screenY;
								projectToScreen(parsedPoints[2], parsedPoints[3]);
								nextX = screenX;
								nextY = screenY;
								g.setColor(strokeColor);
								// Outline mode: the modulo wraps the index back through points 0
								// and 1, closing the ring.
								if (AppState.flags[4]) {
									if (AppState.debugOverlay) {
										g.drawRect(prevX - 2, prevY - 2, 4, 4);
									}
									g.drawLine(prevX, prevY, nextX, nextY);
									for (int i = 0; i < parsedPoints.length; i += 2) {
										projectToScreen(parsedPoints[(i + 4) % parsedPoints.length], parsedPoints[(i + 5) % parsedPoints.length]);
										thirdX = screenX;
										thirdY = screenY;
										g.drawLine(nextX, nextY, thirdX, thirdY);
										nextX = thirdX;
										nextY = thirdY;
									}
									continue;
								}
								// Fill as a fan: every triangle shares point 0.
								for (int i = 4; i < parsedPoints.length; i += 2) {
									projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
									thirdX = screenX;
									thirdY = screenY;
									g.fillTriangle(prevX, prevY, nextX, nextY, thirdX, thirdY);
									nextX = thirdX;
									nextY = thirdY;
								}
								continue;
							}
							case 5: {
								// Two parallel dotted lines
								final float[] parsedPoints = lastFeature.getPoints();
								projectToScreen(parsedPoints[0], parsedPoints[1]);
								prevX = screenX;
								prevY = screenY;
								projectToScreen(parsedPoints[2], parsedPoints[3]);
								nextX = screenX;
								nextY = screenY;
								g.setColor(strokeColor);
								g.setStrokeStyle(Graphics.DOTTED);
								// Coordinates come in pairs; each pair continues both lines one
								// step.
								for (int i = 4; i < parsedPoints.length; i += 4) {
									projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
									thirdX = screenX;
									thirdY = screenY;
									projectToScreen(parsedPoints[i + 2], parsedPoints[i + 3]);
									fourthX = screenX;
									fourthY = screenY;
									g.drawLine(prevX, prevY, thirdX, thirdY);
									g.drawLine(nextX, nextY, fourthX, fourthY);
									prevX = thirdX;
									prevY = thirdY;
									nextX = fourthX;
									nextY = fourthY;
								}
								g.setStrokeStyle(Graphics.SOLID);
								continue;
							}
							case 6:
								// Triangle list, filled or as wireframe
								if (!AppState.flags[21] && lastFeature.hasFlag(1048576) || !AppState.flags[5] && !lastFeature.hasFlag(1048576)) {
									continue;
								}
								// Six floats per triangle; when flag 4 asks for outlines,
								// wireframes are drawn only with the debug overlay on.
								if (!AppState.flags[4]) {
									final float[] parsedPoints = lastFeature.getPoints();
									g.setColor(strokeColor);
									for (int i = 0; i < parsedPoints.length; i += 6) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										prevX = screenX;
										prevY = screenY;
										projectToScreen(parsedPoints[i + 2], parsedPoints[i + 3]);
										nextX = screenX;
										nextY = screenY;
										projectToScreen(parsedPoints[i + 4], parsedPoints[i + 5]);
										thirdX = screenX;
										thirdY = screenY;
										g.fillTriangle(prevX, prevY, nextX, nextY, thirdX, thirdY);
									}
									continue;
								}
								if (AppState.debugOverlay) {
									final float[] parsedPoints = lastFeature.getPoints();
									g.setColor(strokeColor);
									for (int i = 0; i < parsedPoints.length; i += 6) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										prevX = screenX;
										prevY = screenY;
										projectToScreen(parsedPoints[i + 2], parsedPoints[i + 3]);
										nextX = screenX;
										nextY = screenY;
										projectToScreen(parsedPoints[i + 4], parsedPoints[i + 5]);
										thirdX = screenX;
										thirdY = screenY;
										g.drawLine(prevX, prevY, nextX, nextY);
										g.drawLine(nextX, nextY, thirdX, thirdY);
										g.drawLine(prevX, prevY, thirdX, thirdY);
									}
								}
								continue;
							case 7:
								// Text label with a halo
								if (AppState.flags[2]) {
									// Font indices 0 to 2 use the small font, 3 and 4 the medium
									// font, and any other the large font.
									if (lastFeature.getFontIndex() == 0) {
										g.setFont(host.smallFont);
									} else if (lastFeature.getFontIndex() == 1) {
										g.setFont(host.smallFont);
									} else if (lastFeature.getFontIndex() == 2) {
										g.setFont(host.smallFont);
									} else if (lastFeature.getFontIndex() == 3) {
										g.setFont(host.mediumFont);
									} else if (lastFeature.getFontIndex() == 4) {
										g.setFont(host.mediumFont);
									} else {
										g.setFont(host.largeFont);
									}
									final float[] parsedPoints = lastFeature.getPoints();
									projectToScreen(parsedPoints[0], parsedPoints[1]);
									// The halo is the text drawn one pixel left, right, up and
									// down in the halo colour before the text itself.
									g.setColor(MapFeature.textHaloColor());
									g.drawString(lastFeature.getText(), screenX - 1, screenY, Graphics.BASELINE | Graphics.HCENTER);
									g.drawString(lastFeature.getText(), screenX + 1, screenY, Graphics.BASELINE | Graphics.HCENTER);
									g.drawString(lastFeature.getText(), screenX, screenY - 1, Graphics.BASELINE | Graphics.HCENTER);
									g.drawString(lastFeature.getText(), screenX, screenY + 1, Graphics.BASELINE | Graphics.HCENTER);
									g.setColor(strokeColor);
									g.drawString(lastFeature.getText(), screenX, screenY, Graphics.BASELINE | Graphics.HCENTER);
								}
								continue;
							case 8: {
								// Closed outline
								final float[] parsedPoints = lastFeature.getPoints();
								projectToScreen(parsedPoints[0], parsedPoints[1]);
								prevX = screenX;
								prevY = screenY;
								// Keep the first point so the last segment can close the outline.
								thirdX = prevX;
								thirdY = prevY;
								g.setColor(strokeColor);
								for (int i = 2; i < parsedPoints.length; i += 2) {
									projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
									nextX = screenX;
									nextY = screenY;
									g.drawLine(prevX, prevY, nextX, nextY);
									prevX = nextX;
									prevY = nextY;
								}
								g.drawLine(prevX, prevY, thirdX, thirdY);
								continue;
							}
							case 9: {
								// Icon
								if (AlertScreen.viewMode == 2 && !AppState.optionalLayers[1]) {
									continue;
								}
								final float[] parsedPoints = lastFeature.getPoints();
								g.setColor(strokeColor);
								projectToScreen(parsedPoints[0], parsedPoints[1]);
								if (AppState.flags[3]) {
									// Band 1 draws a rounded backdrop one pixel larger than the
									// tile on each side instead of the icon.
									if (band == 1) {
										g.fillRoundRect(screenX - AlertScreen.tileSize / 2 - 1, screenY - AlertScreen.tileSize / 2 - 1, AlertScreen.tileSize + 2, AlertScreen.tileSize + 2, 4, 4);
										continue;
									}
									try {
										// The sheet is a grid eight icons wide: with tileSize 16,
										// icon 19 is column 3, row 2, read from (48, 32) as a
										// 15x15 region.
										g.drawRegion(AlertScreen.tileSheet, (lastFeature.iconIndex % 8) * AlertScreen.tileSize, (lastFeature.iconIndex / 8) * AlertScreen.tileSize, (AlertScreen.tileSize * 15) / 16, AlertScreen.tileSize * 15 / 16, 0, screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
									} catch (Exception e) {
									}
								}
								continue;
							}
							default:
								continue;
							}
							// Polylines
							if (opacity < 0.6) {
								g.setStrokeStyle(Graphics.SOLID);
							} else {
								final float[] parsedPoints = lastFeature.getPoints();
								projectToScreen(parsedPoints[0], parsedPoints[1]);
								prevX = screenX;
								prevY = screenY;
								g.setColor(strokeColor);

								// Two-pixel lines need flag 15 and full opacity; dotted lines
								// (kind 2) also need flag 8.
								if (AppState.flags[15] && opacity > 0.9 && (AppState.flags[8] || lastFeature.kind != 2)) {
									// Two pixels wide
									for (int i = 2; i < parsedPoints.length; i += 2) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										nextX = screenX;
										nextY = screenY;
										g.drawLine(prevX, prevY, nextX, nextY);
										// The second stroke is offset by one pixel across the
										// segment's main direction: down for mostly horizontal
										// segments, right for mostly vertical ones.
										if (Math.abs(prevX - nextX) > Math.abs(prevY - nextY)) {
											g.drawLine(nextX, nextY + 1, prevX, prevY + 1);
										} else {
											g.drawLine(nextX + 1, nextY, prevX + 1, prevY);
										}
										prevX = nextX;
										prevY = nextY;
									}
								} else {
									for (int i = 2; i < parsedPoints.length; i += 2) {
										projectToScreen(parsedPoints[i], parsedPoints[i + 1]);
										nextX = screenX;
										nextY = screenY;
										g.drawLine(prevX, prevY, nextX, nextY);
										prevX = nextX;
										prevY = nextY;
									}
								}
								// Restore the solid style, which a dotted case may have left on.
								g.setStrokeStyle(Graphics.SOLID);
							}
						}
					}
				}
				// Contours come after band 0; each packed byte maps to one screen axis alone,
				// which only holds without rotation.
				if (band == 0 && AppState.flags[22] && rotation == 0.0f) {
					// Contour lines, only drawn when the map is not rotated
					try {
						// fourthX is the minimum contour level drawn and thirdX the height
						// interval of highlighted lines: 25 at zoom 10, 50 at zoom 9 (which also
						// raises the minimum to 10), 100 at zoom 8 and 200 otherwise.
						fourthX = 5;
						if (zoomLevel == 10) {
							thirdX = 25;
						} else if (zoomLevel == 9) {
							thirdX = 50;
							fourthX = 10;
						} else if (zoomLevel == 8) {
							thirdX = 100;
						} else {
							thirdX = 200;
						}

						for (int overlayIndex = 0; overlayIndex < tempOverlaysMap.length; overlayIndex++) {
							if ((routeOverlay = tempOverlaysMap[overlayIndex]) != null && routeOverlay.visible && routeOverlay.packedPoints != null) {
								// Project two opposite corners of the layer box; a packed value
								// from 0 to 255 (stored value + 128) is placed linearly between
								// them.
								projectToScreen(routeOverlay.bboxX1, routeOverlay.bboxY1);
								pointX1 = screenX;
								pointY1 = screenY;
								projectToScreen(routeOverlay.bboxX2, routeOverlay.bboxY2);
								// coordinates are packed as bytes across the bounding box
								pointX2 = (screenX - pointX1) / 255.0;
								pointY2 = (screenY - pointY1) / 255.0;

								// Highlighted contour colour from theme colour 14 or palette entry
								// 7, with the ordinary contour colour derived from it.
								dashLength = AppState.colorFor(14);
								if (MapFeature.palette == null) {
									dashLength = AppState.colorFor(14);
								} else {
									dashLength = MapFeature.resolveColor(MapFeature.palette[7]);
								}
								dashGap = MapFeature.complementColor(dashLength);
								strokeColor = 0;
								// Each record is 4 header entries (level, height low, height high,
								// point count) plus 2 per point (y then x), so the offset advances
								// by 4 + 2 * count.
								while (strokeColor < routeOverlay.packedPoints.length) {
									tempInt = routeOverlay.packedPoints[strokeColor + 3] + 128; // number of points
									// Only records whose level is at least the minimum are drawn;
									// all records are stepped over either way.
									if (routeOverlay.packedPoints[strokeColor] >= fourthX) {
										thirdY = routeOverlay.packedPoints[strokeColor + 1] + 128 + (routeOverlay.packedPoints[strokeColor + 2] << 8); // height
										// A height that is a multiple of the interval gets the
										// highlight colour: with interval 50, height 150 is
										// highlighted and 160 is not.
										g.setColor((thirdY % thirdX) == 0 ? dashLength : dashGap);
										nextX = (int) (pointX1 + (routeOverlay.packedPoints[strokeColor + 5] + 128) * pointX2);
										nextY = (int) (pointY1 + (routeOverlay.packedPoints[strokeColor + 4] + 128) * pointY2);
										segmentIndex = 1;
										while (segmentIndex < tempInt) {
											prevX = (int) (pointX1 + (routeOverlay.packedPoints[strokeColor + 5 + (segmentIndex << 1)] + 128) * pointX2);
											prevY = (int) (pointY1 + (routeOverlay.packedPoints[strokeColor + 4 + (segmentIndex << 1)] + 128) * pointY2);
											g.drawLine(prevX, prevY, nextX, nextY);
											nextX = prevX;
											nextY = prevY;
											segmentIndex++;
										}
									}
									strokeColor += 4 + (tempInt << 1);
								}
							}
						}
					} catch (Exception e) {
						// A bad contour record is logged and ends only the contour pass; feature
						// drawing continues.
						AppState.logError(e.toString(), "CNTRS");
					}
				}
			}
		} catch (Exception e) {
			// Any other failure ends feature drawing, but tracks, markers and the buffer swap
			// below still happen.
			AppState.logError(e.toString() + (lastFeature == null ? "" : " " + lastFeature.describe()), "DBB");
		}

		// Draw markers and recorded tracks
		paintTracks(g);
		// Arrows are drawn only when there are any.
		if (TrackStore.arrows.size() > 0) {
			paintMarkers(g);
		}

		// Record the view this image was drawn for, so paintMap can offset it and detect changes.
		lastRotation = rotation;
		lastCenterX = centerX;
		lastCenterY = centerY;
		lastScaleY = scaleY;
		lastScaleX = scaleX;

		// Background modes swap images; the old front becomes the next back image, or a new one is
		// made if there was none.
		if (AppState.renderMode != 1 && AppState.renderMode != 2) {
			// Swap buffers and reuse the old front image
			final Image tempImage = frontImage;
			frontImage = backImage;
			if (tempImage == null) {
				backImage = Image.createImage(bufferWidth, bufferHeight);
			} else {
				backImage = tempImage;
			}
		} else {
			// Synchronous modes draw into and show the same image.
			frontImage = backImage;
		}

		lastRenderMillis = (short) (System.currentTimeMillis() - then);
		rendering = false;
	}

	/**
	 * Project map coordinates to buffer coordinates, applying scale and rotation.
	 * The result is stored in screenX and screenY.
	 */
	private void projectToScreen( double proj_x,double proj_y )
	{
		// Map x becomes screen vertical and map y screen horizontal: centre (10, 20), scale 100
		// and point (10.5, 20.2) give rotatedX 50 and rotatedY 20, so in a 360x480 buffer the
		// point lands at (200, 190).
		rotatedX = ((float) proj_x - centerX) * scaleY;
		rotatedY = ((float) proj_y - centerY) * scaleX;
		if (rotSin != 0.0f) {
			rotTemp = (rotatedY * rotCos) - (rotatedX * rotSin);
			rotatedX = (rotatedY * rotSin) + (rotatedX * rotCos);
			rotatedY = rotTemp;
		}
		screenX = (bufferWidth / 2) + (int) rotatedY;
		screenY = (bufferHeight / 2) - (int) rotatedX;
	}

	/**
	 * Draw a thick dashed line: a dash of the given length every period pixels
	 */
	private void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int period, int dash)
	{
		// Steps along the axis of larger extent, starting from the endpoint with the smaller
		// coordinate, and draws each dash as two triangles forming a band 2 * strokeWidth thick
		// across the other axis.
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			if (x2 > x1) {
				int dx = x2 - x1;
				int dy = y2 - y1;
				// Dashes start every period pixels and are cut at the end: period 9, dash 5 and
				// length 20 give dashes over 0-5, 9-14 and 18-20.
				for (int pos = 0; pos < dx; pos += period) {
					int end = Math.min(dx, pos + dash);
					// Offset on the minor axis at this position; the divisor is the larger extent
					// and is non-zero inside the loop.
					int startOffset = pos * dy / dx;
					int endOffset = end * dy / dx;
					g.fillTriangle(x1 + pos, y1 + startOffset + strokeWidth, x1 + end, y1 + endOffset + strokeWidth, x1 + end, y1 + endOffset - strokeWidth);
					g.fillTriangle(x1 + pos, y1 + startOffset - strokeWidth, x1 + pos, y1 + startOffset + strokeWidth, x1 + end, y1 + endOffset - strokeWidth);
				}
			} else {
				int dx = x1 - x2;
				int dy = y1 - y2;
				for (int pos = 0; pos < dx; pos += period) {
					int end = Math.min(dx, pos + dash);
					int startOffset = pos * dy / dx;
					int endOffset = end * dy / dx;
					g.fillTriangle(x2 + pos, y2 + startOffset + strokeWidth, x2 + end, y2 + endOffset + strokeWidth, x2 + end, y2 + endOffset - strokeWidth);
					g.fillTriangle(x2 + pos, y2 + startOffset - strokeWidth, x2 + pos, y2 + startOffset + strokeWidth, x2 + end, y2 + endOffset - strokeWidth);
				}
			}
		} else if (y2 > y1) {
			int dx = x2 - x1;
			int dy = y2 - y1;
			for (int pos = 0; pos < dy; pos += period) {
				int end = Math.min(dy, pos + dash);
				int startOffset = pos * dx / dy;
				int endOffset = end * dx / dy;
				g.fillTriangle(x1 + startOffset + strokeWidth, y1 + pos, x1 + endOffset + strokeWidth, y1 + end, x1 + endOffset - strokeWidth, y1 + end);
				g.fillTriangle(x1 + startOffset - strokeWidth, y1 + pos, x1 + startOffset + strokeWidth, y1 + pos, x1 + endOffset - strokeWidth, y1 + end);
			}
		} else {
			int dx = x1 - x2;
			int dy = y1 - y2;
			for (int pos = 0; pos < dy; pos += period) {
				int end = Math.min(dy, pos + dash);
				int startOffset = pos * dx / dy;
				int endOffset = end * dx / dy;
				g.fillTriangle(x2 + startOffset + strokeWidth, y2 + pos, x2 + endOffset + strokeWidth, y2 + end, x2 + endOffset - strokeWidth, y2 + end);
				g.fillTriangle(x2 + startOffset - strokeWidth, y2 + pos, x2 + startOffset + strokeWidth, y2 + pos, x2 + endOffset - strokeWidth, y2 + end);
			}
		}
	}

	/**
	 * Paint user markers and recorded GPS tracks
	 */
	private void paintTracks(final Graphics g)
	{
		// Mode 3 has its own set of layer switches.
		boolean[] layerFlags = AlertScreen.viewMode == 3 ? AppState.layerFlagsMode3 : AppState.layerFlagsDefault;
		// Markers
		if (TrackStore.markers.size() > 0 && layerFlags[1]) {
			Marker markerDist;
			// Markers are walked from last to first, so earlier markers are painted on top.
			for (int markerIndex = TrackStore.markers.size(); markerIndex > 0; --markerIndex) {
				markerDist = (Marker) TrackStore.markers.elementAt(markerIndex - 1);
				// Draw a marker if its kind is visible (or its index is outside the kind table),
				// it is not the selected marker, and it lies strictly inside the render bounds.
				if ((markerDist.iconIndex < 0 || markerDist.iconIndex >= AppState.visibleKinds.length || AppState.visibleKinds[markerDist.iconIndex]) && markerDist != TrackStore.selectedMarker && markerDist.position.x > minX && markerDist.position.x < maxX && markerDist.position.y > minY && markerDist.position.y < maxY) {
					projectToScreen(markerDist.position.x, markerDist.position.y);
					prevX = screenX;
					prevY = screenY;
					// Icon indices 0 to 127 use a sprite sheet unless layer flag 15 turns icons
					// off; flag 8 picks the larger icon sheet.
					if (markerDist.iconIndex >= 0 && markerDist.iconIndex < 128 && AlertScreen.tileSize > 0 && !layerFlags[15]) { // icon from the sprite sheet
						try {
							if (layerFlags[8]) {
								ChunkReader.drawSprite(g, AlertScreen.iconSheet, (markerDist.iconIndex % 8) * AlertScreen.iconSize, (markerDist.iconIndex / 8) * AlertScreen.iconSize, (AlertScreen.iconSize * 15) / 16, AlertScreen.iconSize * 15 / 16, prevX, prevY, Graphics.VCENTER | Graphics.HCENTER);
							} else {
								ChunkReader.drawSprite(g, AlertScreen.tileSheet, (markerDist.iconIndex % 8) * AlertScreen.tileSize, (markerDist.iconIndex / 8) * AlertScreen.tileSize, (AlertScreen.tileSize * 15) / 16, AlertScreen.tileSize * 15 / 16, prevX, prevY, Graphics.VCENTER | Graphics.HCENTER);
							}
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					} else if (markerDist.style != 0) { // small square instead of an icon
						if (layerFlags[8]) {
							g.setColor(AppState.colorFor(8));
							g.fillRoundRect(prevX - 4, prevY - 4, 8, 8, 3, 3);
							g.setColor(AppState.colorFor(1));
							g.drawRoundRect(prevX - 4, prevY - 4, 8, 8, 3, 3);
						} else {
							g.setColor(AppState.colorFor(8));
							g.fillRoundRect(prevX - 2, prevY - 2, 4, 4, 1, 1);
							g.setColor(AppState.colorFor(1));
							g.drawRoundRect(prevX - 2, prevY - 2, 4, 4, 1, 1);
						}
					}
				}
			}
		}

		// Recorded tracks
		segmentVisible = false;
		// Spans from index 1 are drawn, and only when more than one track exists.
		if (TrackStore.trackCount > 1 && layerFlags[2]) {
			PathSpan trackDist;
			for (int trackIndex = 1; trackIndex < TrackStore.spans.size(); ++trackIndex) {
				trackDist = (PathSpan) TrackStore.spans.elementAt(trackIndex);
				// A span is drawn only when its whole box lies strictly inside the render bounds.
				if (trackDist.maxPoint.x < maxX && trackDist.minPoint.x > minX && trackDist.maxPoint.y < maxY && trackDist.minPoint.y > minY) {
					final int startIndex = trackDist.startIndex;
					final int endIndex = trackDist.endIndex;
					// Odd spans use colour 2 and even spans colour 3, so neighbouring spans
					// differ.
					segmentVisible = trackIndex % 2 != 0; // alternate the colour of consecutive spans

					if (startIndex < endIndex) {
						GeoPoint pt = (GeoPoint) TrackStore.points.elementAt(startIndex);
						projectToScreen(pt.x, pt.y);
						nextX = screenX;
						nextY = screenY;
						if (!host.plainTrackStyle) {
							// mark the start of the span
							g.setColor(AppState.colorFor(0));
							g.fillRect(nextX - 2, nextY - 2, 4, 4);
							g.setColor(AppState.colorFor(segmentVisible ? 2 : 3));
							g.drawRect(nextX - 2, nextY - 2, 4, 4);
						} else {
							g.setColor(AppState.colorFor(segmentVisible ? 2 : 3));
						}

						// skip points so that roughly every third pixel gets a point
						pixelScale = scaleX * (((PathSpan) TrackStore.spans.elementAt(trackIndex)).length / (endIndex - startIndex)) / 111319.0;
						tempInt = (int) Math.max(1.0, 3.0 / pixelScale);
						for (int i = startIndex + tempInt; i < endIndex; i += tempInt) {
							pt = (GeoPoint) TrackStore.points.elementAt(i);
							projectToScreen(pt.x, pt.y);
							maxScreenX = Math.abs(nextX - screenX);
							maxScreenY = Math.abs(nextY - screenY);
							// A point is joined only once it lies more than lineHalfWidth from the
							// last drawn point on some axis; nearer points are skipped and the
							// distance keeps growing from that point.
							if (maxScreenX > host.lineHalfWidth || maxScreenY > host.lineHalfWidth) {
								// Layer flag 14 draws thick lines as two triangles lineHalfWidth
								// either side; otherwise one-pixel lines.
								if (layerFlags[14]) {
									if (maxScreenX > maxScreenY) {
										g.fillTriangle(nextX, nextY + host.lineHalfWidth, screenX, screenY + host.lineHalfWidth, screenX, screenY - host.lineHalfWidth);
										g.fillTriangle(nextX, nextY + host.lineHalfWidth, nextX, nextY - host.lineHalfWidth, screenX, screenY - host.lineHalfWidth);
									} else {
										g.fillTriangle(nextX + host.lineHalfWidth, nextY, screenX + host.lineHalfWidth, screenY, screenX - host.lineHalfWidth, screenY);
										g.fillTriangle(nextX + host.lineHalfWidth, nextY, nextX - host.lineHalfWidth, nextY, screenX - host.lineHalfWidth, screenY);
									}
								} else {
									g.drawLine(nextX, nextY, screenX, screenY);
								}
								nextX = screenX;
								nextY = screenY;
							}
						}
						// last point of the span
						pt = (GeoPoint) TrackStore.points.elementAt(endIndex);
						projectToScreen(pt.x, pt.y);

						if (layerFlags[14]) {
							if (Math.abs(nextX - screenX) > Math.abs(nextY - screenY)) {
								g.fillTriangle(nextX, nextY + host.lineHalfWidth, screenX, screenY + host.lineHalfWidth, screenX, screenY - host.lineHalfWidth);
								g.fillTriangle(nextX, nextY + host.lineHalfWidth, nextX, nextY - host.lineHalfWidth, screenX, screenY - host.lineHalfWidth);
							} else {
								g.fillTriangle(nextX + host.lineHalfWidth, nextY, screenX + host.lineHalfWidth, screenY, screenX - host.lineHalfWidth, screenY);
								g.fillTriangle(nextX + host.lineHalfWidth, nextY, nextX - host.lineHalfWidth, nextY, screenX - host.lineHalfWidth, screenY);
							}
						} else {
							g.drawLine(nextX, nextY, screenX, screenY);
						}
						nextX = screenX;
						nextY = screenY;
						g.setColor(AppState.colorFor(segmentVisible ? 2 : 3));
					}
				}
			}
		}
	}

	/**
	 * Render pre-calculated lines; draws into the front image when no graphics is given
	 */
	protected final void paintMarkers(Graphics g)
	{
		// With no graphics given, draw straight onto the finished front image, or do nothing if
		// none exists yet.
		if (g == null) {
			if (frontImage == null) {
				return;
			}
			g = frontImage.getGraphics();
		}
		float[] marker;
		for (int markerIndex = 0; markerIndex < TrackStore.arrows.size(); ++markerIndex) {
			marker = (float[]) TrackStore.arrows.elementAt(markerIndex);
			// Each arrow is a float array: entry 4 is a colour index, rounded to nearest; entries
			// 5 and 6 are the first point, and from entry 8 every three floats give a point whose
			// first two are x and y.
			g.setColor(AppState.trackColors[(int) (marker[4] + 0.5)]);
			projectToScreen(marker[5], marker[6]);
			prevX = screenX;
			prevY = screenY;
			for (int i = 8; i < marker.length; i += 3) {
				projectToScreen(marker[i], marker[i + 1]);
				// Each segment is drawn two pixels thick as two triangles, widened across its main
				// direction.
				if (Math.abs(prevX - screenX) > Math.abs(prevY - screenY)) {
					g.fillTriangle(prevX, prevY + 1, screenX, screenY + 1, screenX, screenY - 1);
					g.fillTriangle(prevX, prevY + 1, prevX, prevY - 1, screenX, screenY - 1);
				} else {
					g.fillTriangle(prevX + 1, prevY, screenX + 1, screenY, screenX - 1, screenY);
					g.fillTriangle(prevX + 1, prevY, prevX - 1, prevY, screenX - 1, screenY);
				}
				prevX = screenX;
				prevY = screenY;
			}
		}
	}

}
