/*
 * Projects the elements of loaded map tiles into an off-screen image larger than the screen, then
 * draws that image shifted by how far the view has moved since it was rendered. paint compares the
 * requested origin, scale and rotation with the values cached from the last render. It starts a
 * new render only when the buffer margin is used up, the scale drifts by more than 1%, the
 * rotation changes by more than 0.5, or the static dirty flag is set. Quality levels 1 and 2
 * render synchronously into one image; other levels render on a background thread into a back
 * image that is swapped with the display image when done. renderRoute walks four layers over a
 * snapshot of the tile array, skips tiles whose projected corners miss the buffer, and draws each
 * element by its type through the scratch fields that project shares.
 */
package ralvaria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Renders the map tiles into an off-screen buffer, directly or on a background thread

public final class RouteRenderer implements Runnable {

	/**
	 * Set true for the whole of renderRoute; paint will not start another render while it is set.
	 */
	private boolean rendering = false; // render thread is busy
	/**
	 * Origin, scale and rotation that the current displayImage was rendered with. They are written
	 * only at the end of renderRoute, and paint uses them both to decide on a re-render and to
	 * offset the buffered image.
	 */
	private float cachedScaleX, cachedScaleY, cachedOriginX, cachedOriginY, cachedRotation;

	/**
	 * screenX and screenY are the output of project and are read right after each call; offsetX
	 * and offsetY keep the pixel offsets passed to paint when the render started.
	 */
	private int screenX, screenY, offsetX, offsetY; // Actual screen location
	/**
	 * Buffer size in pixels, set by resizeBuffers from the screen size and quality level; it is
	 * also the centre used by project and the range used in the tile visibility tests.
	 */
	private int bufferWidth, bufferHeight;

	/**
	 * Static, so markDirty can force a re-render on the next paint; it is cleared when a render is
	 * started, not when it finishes.
	 */
	static private boolean dirty = true; // Display forced dirty

// Constants and temporary variables used for rendering
	private float scaleX, scaleY;

	/**
	 * Copied from Tile.zoomLevel at render start and used to index MathUtils.scaleTable.
	 */
	private byte detailLevel;

	/**
	 * Parameters frozen for one render. paint copies its arguments here only when no render is
	 * running, so a background render keeps using the values it started with.
	 */
	private float originX, originY; // For rotation and projection, for frozen render
	private float rotation, sinRotation, cosRotation;
	/**
	 * Skew factor for the side points of direction markers: their horizontal offsets are divided
	 * by it and their vertical offsets multiplied by it.
	 */
	private float tilt;

	/**
	 * paint draws displayImage and renderRoute draws into backImage. At quality 1 and 2 they end
	 * up as the same image; at other levels they are swapped after each render.
	 */
	private Image displayImage = null; // for display
	private Image backImage = null;; // For buffer
	private JourneyCanvas mapCanvas = null;
	private Thread renderThread = null;

        /**
         * Scratch screen coordinates shared by project calls within renderRoute; what each holds
         * depends on the element type (after a type 0 point, endY holds the circle radius).
         */
        private int startX, startY, endX, endY, thirdX, thirdY, fourthX, fourthY, minX, minY, maxX, maxY; // Screen coordinates
        private int color, grey, lineWidth;
	private float tempX, tempY, tempSwap;
	/**
	 * Scratch model-space values for the direction marker: two points near the middle of a ribbon
	 * and the points derived from them.
	 */
	private double smoothX1, smoothY1, smoothX2, smoothY2, controlX1, controlY1, controlX2, controlY2;

	private boolean visible;
	/**
	 * Reset to 1.0 for each element; for type 3 ribbons it becomes line width times horizontal
	 * scale, and the marker is drawn only when it exceeds 2.
	 */
	private double strokeAlpha;

	/**
	 * Only the buffer size is set here; renderRoute creates the images on first use.
	 */
	public RouteRenderer(JourneyCanvas inMapCanvas) {
		mapCanvas = inMapCanvas;
		resizeBuffers();
	}

	/**
	 * Makes the next paint start a render even if the view has not moved.
	 */
	static protected void markDirty() {
		dirty = true;
	}

	private final Object lock = new Object();

	// Project the point
	private void project(double inX, double inY) {
		// The first argument drives the vertical axis through scaleY and the second drives the
		// horizontal axis through scaleX, both relative to the frozen origin. The result is
		// rotated, centred in the buffer and flipped so larger values go up. Example with a
		// 360x480 buffer, origin (10, 20), both scales 2 and no rotation: project(11, 25) gives
		// tempY 2 and tempX 10, so screenX is 190 and screenY is 238.
		tempY = (((float) (inX) - originX) * scaleY);
		tempX = (((float) (inY) - originY) * scaleX);
		if (sinRotation != 0) {
			// 2D rotation of (tempX, tempY); tempSwap holds the new X so the old X is still
			// available for computing the new Y.
			tempSwap = cosRotation * tempX - sinRotation * tempY;
			tempY = sinRotation * tempX + cosRotation * tempY;
			tempX = tempSwap;
		}
		// The cast truncates toward zero before centring; Y is subtracted because screen rows grow
		// downwards.
		screenX = (int) tempX + bufferWidth / 2;
		screenY = bufferHeight / 2 - (int) tempY;
	}

	// Paint into a buffer and draw the stored buffer
	protected final void paint(Graphics inGraphics, double inX, double inY, double inScaleX, double inScaleY, int inOffsetX, int inOffsetY, float inRotation, float inSinRotation, float inCosRotation, double inTilt) {
		// These locals shadow the float fields tempX and tempY, so paint leaves renderRoute's
		// scratch state alone. deltaX and deltaY are the pixel shift between the cached render
		// origin and the requested one, using the same axis swap and rotation as project.
		double deltaX, deltaY, tempX, tempY;
		// Where do we need to draw the map if not changing the screen?
		deltaY = (cachedOriginX - inX) * inScaleY;
		deltaX = (cachedOriginY - inY) * inScaleX;
		if (inRotation != 0) {
			tempX = inCosRotation * deltaX - inSinRotation * deltaY;
			tempY = inSinRotation * deltaX + inCosRotation * deltaY;
			deltaX = tempX;
			deltaY = tempY;
		}
		// Check whether scale differs by more than 1% or rotation by more than 0.5 from the buffered render
		boolean rescale = (Math.abs(1 - cachedScaleX / inScaleX) > 0.01) || (Math.abs(1 - cachedScaleY / inScaleY) > 0.01) || (Math.abs(inRotation - cachedRotation) > 0.5);
		// Only render when quality is above 1 or debug mode is off
		if (!rendering && renderThread == null && (Settings.qualityLevel > 1 || !mapCanvas.debugMode) &&
			(displayImage == null || dirty || rescale || 
			Math.abs(deltaX) > (bufferWidth - JourneyCanvas.screenWidth) / 2 ||
			Math.abs(deltaY) > (bufferHeight - JourneyCanvas.screenHeight) / 2)) {
			// Need to start a new render
			dirty = false;
			// Reached when no render is running and there is no image, the dirty flag is set, the
			// scale or rotation has drifted, or the view has moved past the margin. Scale drift
			// example: cached 2.0 against requested 2.03 gives |1 - 0.985| = 0.015, which is over
			// 0.01. Margin example: a 240-pixel-wide screen at quality 3 has a 360-pixel buffer,
			// so a shift of more than 60 pixels starts a render.
			tilt = (float) inTilt;
			// Store the constants for this rendering
			originX = (float) inX;
			originY = (float) inY;
			scaleX = (float) inScaleX;
			scaleY = (float) inScaleY;
			offsetX = inOffsetX;
			offsetY = inOffsetY;
			rotation = inRotation;
			sinRotation = inSinRotation;
			cosRotation = inCosRotation;
			// Direct render
			if (Settings.qualityLevel == 1 || Settings.qualityLevel == 2) {
				// The synchronous render has just updated the cached values, so the new buffer
				// matches the request and rescale is cleared to let it be drawn below.
				renderRoute();
				rescale = false;
			} else {
				// Render later so flag current rendering as now dirty and hence not to be used
				if (rescale)
					displayImage = null;
				// When rescale is set, the stale image was dropped above and nothing is drawn
				// until the thread publishes a matching one; otherwise the old image keeps being
				// panned in the meantime. run clears renderThread when the render is done.
				if (renderThread == null) {
					renderThread = new Thread(this);
					renderThread.start();
				}
			}
		}
		// While a background render runs, the cached values still describe the image on show,
		// because renderRoute updates them only at its end.
		if (displayImage != null) {
			// Figure out offset of the buffered image
			deltaX = (cachedOriginY - inY) * inScaleX;
			deltaY = (cachedOriginX - inX) * inScaleY;
			if (inRotation != 0) {
				tempX = inCosRotation * deltaX - inSinRotation * deltaY;
				tempY = inSinRotation * deltaX + inCosRotation * deltaY;
				deltaX = tempX;
				deltaY = tempY;
			}
			// Only draw the buffer if it still matches the current scale and rotation
			if (!rescale) {
				// The image centre goes to the screen centre plus the shift and the caller's
				// offsets; deltaY is subtracted because screen Y grows downwards. While rescale
				// holds, nothing is drawn rather than a buffer at the wrong scale or angle.
				inGraphics.drawImage(displayImage, JourneyCanvas.screenWidth / 2 + (int) deltaX + inOffsetX, JourneyCanvas.screenHeight / 2 - (int) deltaY + inOffsetY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Dropping both images makes the next paint start a render, because displayImage is null, and
	 * makes renderRoute allocate a back image at the new size.
	 */
	protected final void resizeBuffers() {
		displayImage = null;
		backImage = null;
		// Size buffer by quality: 1.1, 2 or 1.5 times the screen
		if (Settings.qualityLevel == 1) {
			// Example for a 240x320 screen: quality 1 gives 264x352 (a truncated tenth added),
			// quality 2 gives 480x640 by a left shift, and any other level gives 360x480.
			bufferWidth = JourneyCanvas.screenWidth;
			bufferWidth += bufferWidth / 10;
			bufferHeight = JourneyCanvas.screenHeight;
			bufferHeight += bufferHeight / 10;
		} else if (Settings.qualityLevel == 2) {
			bufferWidth = JourneyCanvas.screenWidth;
			bufferWidth <<= 1;
			bufferHeight = JourneyCanvas.screenHeight;
			bufferHeight <<= 1;
		} else {
			bufferWidth = JourneyCanvas.screenWidth;
			bufferWidth += bufferWidth / 2;
			bufferHeight = JourneyCanvas.screenHeight;
			bufferHeight += bufferHeight / 2;
		}
	}

	/**
	 * Body of the background render thread started by paint.
	 */
	public final void run() {
		renderRoute();
		// Clearing the reference lets paint start the next background render.
		renderThread = null;
	}

	/**
	 * Draws every visible element of every loaded tile into backImage using the frozen parameters,
	 * then stores those parameters in the cached fields and publishes the image. It shares its
	 * scratch fields with project, so two renders at once would overwrite each other's
	 * coordinates; paint prevents this through rendering and renderThread.
	 */
	private void renderRoute() {
            Graphics backGraphics;

		rendering = true;
		// Create screen image
		if (backImage == null || (Settings.qualityLevel == 3 && backImage == displayImage)) {
			// A new back image is made when none exists, or at quality 3 when back and display are
			// the same image, as they are after a quality 1 or 2 render; drawing into that image
			// would change the visible picture mid-render.
			backImage = Image.createImage(bufferWidth, bufferHeight);
		}
		{
			backGraphics = backImage.getGraphics();
			if (Settings.sectionFlagsH[14] && Settings.colorStyle == 0)
				backGraphics.setColor(14344665); // Tinted background
			else if (Settings.colorStyle == 0)
				backGraphics.setColor(15921906); // Light grey background
			else {
				backGraphics.setColor(0); // Black
			}
            // Clears the whole buffer, so areas without tiles show the background colour.
            backGraphics.fillRect(0, 0, bufferWidth, bufferHeight); // Fill bckgnd
		}

		// THE MAIN OBJECTIVE OF THIS CLASS !!!
		final double out_scaleX = scaleX;
        float coordinates[];
        MapElement element2 = null;
        int k;

		mapCanvas.needsRedraw = false;
		// lineWidth starts each render at 3 or 2; the ribbon code later lowers it to 1 or 2 as a
		// pixel widening and does not restore it within the render.
		if (Settings.sectionFlagsH[10])
            lineWidth = 3;
		else
			lineWidth = 2;
		detailLevel = Tile.zoomLevel;

		// Squares scaleTable[detailLevel] times scale divided by the icon size, truncates to int
		// and divides by 6. A ratio of 12.5 gives 156 / 6 = 26, so layer 3 of each visible tile
		// draws only its last 26 elements.
		final int renderCount = (int) (MathUtils.scaleTable[detailLevel] * out_scaleX / JourneyCanvas.normalIconSize * (MathUtils.scaleTable[detailLevel] * out_scaleX / JourneyCanvas.normalIconSize)) / 6;
		// Copy the map tile pointers
		Tile[] mapTiles = new Tile[TMJ.mapTiles.length];
		// Shallow copy of the tile array: entries nulled below and changes made to TMJ.mapTiles
		// during the render do not affect each other.
		System.arraycopy(TMJ.mapTiles, 0, mapTiles, 0, mapTiles.length);
        try {
		// Layers run from 0 to 3, so later layers paint over earlier ones; layer 1 is skipped by
		// bumping m to 2 when sectionFlagsH[7] is off.
		for (int m = 0, i; m < 4; m++) { // Draw the four layers in order
			if (m == 1 && !Settings.sectionFlagsH[7])
				m++;
			for (i = 0; i < mapTiles.length; i++) {
				Tile tile;
				// Empty or unloaded entries are nulled only in the local copy, through the else at
				// the end of this loop.
				if ((tile = mapTiles[i]) != null && tile.loaded) {
					// Check if any of the tile is on visible area
					if (mapCanvas.mode == 3) {
						// Project two opposite corners of the tile
						project(tile.west, tile.south);
						// Mode 3 tests only two projected corners: south-west becomes start and
						// north-east becomes end, so with Y flipped startY is the bottom edge and
						// endY the top edge. The test relies on the corners keeping that order on
						// screen.
						startX = screenX;
						startY = screenY;
						project(tile.east, tile.north);
						endX = screenX;
						endY = screenY;
						visible = (endX > 0 && startX < bufferWidth && startY > 0 && endY < bufferHeight);
					} else {
						// Get extents of all four corners
						project(tile.west, tile.south);
						// Other modes take the bounding box of all four projected corners, which
						// stays correct when the tile is rotated; a tile that is partly inside
						// counts as visible.
						startX = screenX;
						startY = screenY;
						project(tile.east, tile.south);
						endX = screenX;
						endY = screenY;
						project(tile.east, tile.north);
						thirdX = screenX;
						thirdY = screenY;
						project(tile.west, tile.north);
						fourthX = screenX;
						fourthY = screenY;
						visible = true;
						minX = Math.min(Math.min(startX, endX), Math.min(thirdX, fourthX));
						minY = Math.min(Math.min(startY, endY), Math.min(thirdY, fourthY));
						maxX = Math.max(Math.max(startX, endX), Math.max(thirdX, fourthX));
						maxY = Math.max(Math.max(startY, endY), Math.max(thirdY, fourthY));
						// Check if some or all of the tile is in visible range
						visible = (maxX > 0 && minX < bufferWidth && maxY > 0 && minY < bufferHeight);
					}
					if (visible) {
						// Step through all elements in tile for this layer
						MapElement mapElements[] = tile.items[m];
						int start;
						// If renderCount is 0, start equals the length and nothing in layer 3 is
						// drawn; max keeps start at 0 when renderCount exceeds the length.
						if (m == 3) // In the last layer only draw the last renderCount elements
							start = Math.max(0, mapElements.length - renderCount);
						else
							start = 0;
						for (; start < mapElements.length; start++) {
							element2 = mapElements[start];
							strokeAlpha = 1.0;
							// Check we have a valid object
							if (element2 != null && element2.points.length >= 2 && (Settings.showVertices || !element2.hasFlag(8))) {
								// Get its colour ready
								color = element2.color;
								// Mode 2 replaces the colour with the mean of its three RGB bytes
								// in every channel, dropping any top byte: 0x336699 gives (51 +
								// 102 + 153) / 3 = 102, which is 0x666666.
								if (mapCanvas.mode == 2) { // Show as greyscale
									grey = (color >> 16) & 0xff;
									grey += (color >> 8) & 0xff;
									grey += color & 0xff;
									grey /= 3;
									color = (grey << 0) | (grey << 8) | (grey << 16);
								}
								// Only types 1 and 2 leave the switch through break and reach the
								// polyline drawing after it; every other type draws itself and
								// continues with the next element.
								switch (element2.type) {
									case 0:
										coordinates = element2.getPoints();
                                                                                backGraphics.setColor(color);
										project(coordinates[0], coordinates[1]);
										startX = screenX;
										startY = screenY;
										// A point is a circle whose pixel radius is the horizontal
										// distance between the point and the point shifted by its
										// line width in the second coordinate; a radius of 0.5
										// pixel or less draws nothing.
										if (element2.getLineWidth() > 0) {
                                                                                        project(coordinates[0], coordinates[1] + element2.getLineWidth());
											smoothX1 = Math.abs(startX - screenX);
                                            smoothY1 = smoothX1;
                                            if (smoothX1 > 0.5) {
                                                                                                backGraphics.fillArc(startX - (int)smoothX1, startY - (int)smoothY1, (int)(smoothX1 * 2), (int)(smoothY1 * 2), 0, 360);
                                                                                                // Outline in style colour 1 over the filled disc.
                                                                                                backGraphics.setColor(Settings.colorFor(1));
                                                                                                backGraphics.drawArc(startX - (int)smoothX1, startY - (int)smoothY1, (int)(smoothX1 * 2), (int)(smoothY1 * 2), 0, 360);
                                            }
                                            endY = (int)smoothY1;
										} else {
                                            endY = 0;
                                        }
                                        continue;
                                    case 1:
                                            break;
                                    case 2:
                                           // Type 2 lines become dotted when sectionFlagsH[8] is
                                           // on; the polyline code sets the stroke back to SOLID
                                           // afterwards.
                                           if (Settings.sectionFlagsH[8])
                                                   backGraphics.setStrokeStyle(Graphics.DOTTED);
                                            break;
                                    case 3:
										// Width 1.5 at scale 2 gives 3 here, which passes the
										// marker threshold of 2.
										strokeAlpha *= element2.getLineWidth() * out_scaleX;
										coordinates = element2.getPoints();
										if (m == 1) { // Lanes
											// Lanes are quads between consecutive cross-sections
											// of four floats each (one edge point, then the
											// other), filled in the dimmed colour. Each loop step
											// reads four floats, so a length that is not a
											// multiple of four throws, and the catch below ends
											// the render.
											lineWidth = 1;
                                                                                        backGraphics.setColor(element2.dimmedColor());
											project(coordinates[0], coordinates[1]);
											startX = screenX;
											startY = screenY;
											project(coordinates[2], coordinates[3]);
											endX = screenX;
											endY = screenY;
											// Pushes the two edge points apart by lineWidth on
											// each axis: start (100, 50) and end (90, 60) with
											// lineWidth 1 become (101, 49) and (89, 61).
											minX = (startX > endX ? lineWidth : -lineWidth);
											minY = (startY > endY ? lineWidth : -lineWidth);
											startX += minX;
											endX -= minX;
											startY += minY;
											endY -= minY;
											for (int index = 4; index < coordinates.length; index += 4) {
												project(coordinates[index], coordinates[index + 1]);
												thirdX = screenX;
												thirdY = screenY;
												project(coordinates[index + 2], coordinates[index + 3]);
												fourthX = screenX;
												fourthY = screenY;
												minX = (thirdX > fourthX ? lineWidth : -lineWidth);
												minY = (thirdY > fourthY ? lineWidth : -lineWidth);
												thirdX += minX;
												fourthX -= minX;
												thirdY += minY;
												fourthY -= minY;
												// Two triangles cover the quad between the previous
												// cross-section and this one.
												backGraphics.fillTriangle(startX, startY, endX, endY, thirdX, thirdY);
												backGraphics.fillTriangle(endX, endY, thirdX, thirdY, fourthX, fourthY);
												// The widened cross-section becomes the start of the
												// next quad.
												startX = thirdX;
												startY = thirdY;
												endX = fourthX;
												endY = fourthY;
											}
										} else {
											// Draw an outline underneath flagged elements
											if (element2.hasFlag(134217728)) {
												// The rim under flagged ribbons widens by 2 on
												// screens taller than 320 unless flag 16 is set, and
												// by 1 otherwise. It is filled before the main
												// colour, so only the widened margin stays visible.
												if (JourneyCanvas.largeScreenHeight > 320 && !element2.hasFlag(16))
													lineWidth = 2;
												else
													lineWidth = 1;
												// Outline colour depends on whether the element has a colour
												if (element2.color == 0)
                                                                                                    backGraphics.setColor(Settings.colorFor(0));
												else
                                                                                                    backGraphics.setColor(Settings.colorFor(20));
												// The rim starts at the second cross-section (index
												// 4), and its loop stops before the last one, so the
												// two end cross-sections get no rim.
												project(coordinates[4], coordinates[5]);
												startX = screenX;
												startY = screenY;
												project(coordinates[6], coordinates[7]);
												endX = screenX;
												endY = screenY;
												minX = (startX > endX ? lineWidth : -lineWidth);
												minY = (startY > endY ? lineWidth : -lineWidth);
												startX += minX;
												endX -= minX;
												startY += minY;
												endY -= minY;
												for (int index = 8; index < coordinates.length - 4; index += 4) {
													project(coordinates[index], coordinates[index + 1]);
													thirdX = screenX;
													thirdY = screenY;
													project(coordinates[index + 2], coordinates[index + 3]);
													fourthX = screenX;
													fourthY = screenY;
													minX = (thirdX > fourthX ? lineWidth : -lineWidth);
													minY = (thirdY > fourthY ? lineWidth : -lineWidth);
													thirdX += minX;
													fourthX -= minX;
													thirdY += minY;
													fourthY -= minY;
													backGraphics.fillTriangle(startX, startY, endX, endY, thirdX, thirdY);
													backGraphics.fillTriangle(endX, endY, thirdX, thirdY, fourthX, fourthY);
													startX = thirdX;
													startY = thirdY;
													endX = fourthX;
													endY = fourthY;
												}
											}
											// Now actual main colour
											project(coordinates[0], coordinates[1]);
											// The main fill treats the points as a triangle strip:
											// each new point forms a triangle with the previous
											// two, so points p0 to p5 give p0p1p2, p1p2p3, p2p3p4
											// and p3p4p5.
											startX = screenX;
											startY = screenY;
											project(coordinates[2], coordinates[3]);
											endX = screenX;
											endY = screenY;
                                                                                        backGraphics.setColor(color);
											for (int j = 4; j < coordinates.length; j += 2) {
												// Draw as a triangle strip
												project(coordinates[j], coordinates[j + 1]);
												thirdX = screenX;
												thirdY = screenY;
												backGraphics.fillTriangle(startX, startY, endX, endY, thirdX, thirdY);
												startX = endX;
												startY = endY;
												endX = thirdX;
												endY = thirdY;
											}
										}
										// Now draw a marker on flagged elements
										if (element2.hasFlag(2048) && strokeAlpha > 2 && m != 1 && tile.zoom >= 8) {
                                                                                        int index;

											// Get a couple of points around the centre
											if (coordinates.length <= 16) {
												// The direction marker needs strokeAlpha above 2, a
												// layer other than lanes, and tile zoom 8 or more.
												// With up to four cross-sections, the two middle
												// points average cross-sections 1 and 2. Otherwise a
												// middle cross-section is picked: 24 floats give
												// index (3 - 1) * 4 = 8, and 40 floats give (5 - 2)
												// * 4 = 12.
												controlX1 = (coordinates[4] + coordinates[8]) / 2f;
												controlY1 = (coordinates[5] + coordinates[9]) / 2f;
												controlX2 = (coordinates[6] + coordinates[10]) / 2f;
												controlY2 = (coordinates[7] + coordinates[11]) / 2f;
											} else if (coordinates.length <= 28) {
												index = (coordinates.length / 4 / 2 - 1) << 2;
												controlX1 = coordinates[index];
												controlY1 = coordinates[index + 1];
												controlX2 = coordinates[index + 2];
												controlY2 = coordinates[index + 3];
											} else {
												index = (coordinates.length / 4 / 2 - 2) << 2;
												controlX1 = coordinates[index];
												controlY1 = coordinates[index + 1];
												controlX2 = coordinates[index + 2];
												controlY2 = coordinates[index + 3];
											}
											// Now pick a couple of points to get triangle pointing to
											if (JourneyCanvas.largeScreenHeight > 320) {
												// The points move toward each other, to 1/6 and 5/6
												// of their span on screens taller than 320 and to
												// 1/4 and 3/4 otherwise, so the marker covers two
												// thirds or half of the cross-section.
												smoothX1 = (5*controlX1 + controlX2) / 6f;
												smoothY1 = (5*controlY1 + controlY2) / 6f;
												smoothX2 = (controlX1 + 5*controlX2) / 6f;
												smoothY2 = (controlY1 + 5*controlY2) / 6f;
											} else {
												smoothX1 = (3*controlX1 + controlX2) / 4f;
												smoothY1 = (3*controlY1 + controlY2) / 4f;
												smoothX2 = (controlX1 + 3*controlX2) / 4f;
												smoothY2 = (controlY1 + 3*controlY2) / 4f;
											}
											// Now get point slightly to side
											controlX1 = (smoothX1 + smoothX2) / 2f + (smoothY1 - smoothY2) * 1.5/ tilt;
											// The side points sit on the perpendicular through the
											// midpoint, 1.5 and 1.2 times the distance between the
											// two points, on opposite sides; X offsets are divided
											// by tilt and Y offsets multiplied by it.
											controlY1 = (smoothY1 + smoothY2) / 2f - (smoothX1 - smoothX2) * 1.5 * tilt;
											controlX2 = (smoothX1 + smoothX2) / 2f - (smoothY1 - smoothY2) * 1.2/ tilt;
											controlY2 = (smoothY1 + smoothY2) / 2f + (smoothX1 - smoothX2) * 1.2 * tilt;
											// Draw the marker lines
                                                                                        backGraphics.setColor(MapElement.lightenColor(color));
											project(smoothX1, smoothY1);
											startX = screenX;
											startY = screenY;
											project(smoothX2, smoothY2);
											endX = screenX;
											endY = screenY;
											project(controlX1, controlY1);
											thirdX = screenX;
											thirdY = screenY;
											project(controlX2, controlY2);
											fourthX = screenX;
											fourthY = screenY;
                                                                                        // Two lines from the inner points meet at the first
                                                                                        // side point to form the arrowhead, and a third line
                                                                                        // joins the second side point to that tip.
                                                                                        backGraphics.drawLine(startX, startY, thirdX, thirdY);
                                                                                        backGraphics.drawLine(endX, endY, thirdX, thirdY);
                                                                                        backGraphics.drawLine(fourthX, fourthY, thirdX, thirdY);
                                        }
                                        continue;
                                    case 4:
										// Type 4 polygons are outlined when sectionFlagsH[4] is on
										// and fan-filled otherwise.
										coordinates = element2.getPoints();
										project(coordinates[0], coordinates[1]);
										startX = screenX;
										startY = screenY;
										project(coordinates[2], coordinates[3]);
										endX = screenX;
										endY = screenY;
                                                                                backGraphics.setColor(color);
										if (Settings.sectionFlagsH[4]) {
											if (Settings.showVertices)
                                                                                                backGraphics.drawRect(startX - 2, startY - 2, 4, 4);
                                                                                        backGraphics.drawLine(startX, startY, endX, endY);
											// The wrapped index closes the ring: with four points
											// (8 floats), after p0-p1 the loop draws p1-p2, p2-p3,
											// p3-p0 and then p0-p1 again.
											for (k = 0; k < coordinates.length; k += 2) {
												project(coordinates[(k + 4) % coordinates.length], coordinates[(k + 5) % coordinates.length]);
												thirdX = screenX;
												thirdY = screenY;
												backGraphics.drawLine(endX, endY, thirdX, thirdY);
												endX = thirdX;
												endY = thirdY;
											}
										} else {
											// Fan from the first point: each triangle is p0, the
											// previous point and the next one, so p0 to p4 give
											// p0p1p2, p0p2p3 and p0p3p4.
											for (k = 4; k < coordinates.length; k += 2) {
												// Draw as a triangle fan
												project(coordinates[k], coordinates[k + 1]);
												thirdX = screenX;
												thirdY = screenY;
												backGraphics.fillTriangle(startX, startY, endX, endY, thirdX, thirdY);
												endX = thirdX;
												endY = thirdY;
											}
										}
										continue;
                                    case 5:
										coordinates = element2.getPoints();
										project(coordinates[0], coordinates[1]);
										startX = screenX;
										startY = screenY;
										project(coordinates[2], coordinates[3]);
										endX = screenX;
										endY = screenY;
										// Draw two dotted edges
                                                                                backGraphics.setColor(color);
                                                                                backGraphics.setStrokeStyle(Graphics.DOTTED);
										// Points pair up by cross-section as in ribbons, but only
										// the two side edges are drawn, dotted, and the stroke
										// goes back to SOLID after the loop.
										for (k = 4; k < coordinates.length; k += 4) {
											project(coordinates[k], coordinates[k + 1]);
											thirdX = screenX;
											thirdY = screenY;
											project(coordinates[k + 2], coordinates[k + 3]);
											fourthX = screenX;
											fourthY = screenY;
                                                                                        backGraphics.drawLine(startX, startY, thirdX, thirdY);
                                                                                        backGraphics.drawLine(endX, endY, fourthX, fourthY);
                                                                                        startX = thirdX;
											startY = thirdY;
                                            endX = fourthX;
                                            endY = fourthY;
                                        }
                                        backGraphics.setStrokeStyle(Graphics.SOLID);
                                            continue;
									case 6:
                                        if (Settings.sectionFlagsH[4])
                                            continue;
										coordinates = element2.getPoints();
                                                                                backGraphics.setColor(color);
										// Six floats make one independent triangle, unlike the
										// strip and fan cases above.
										for (k = 0; k < coordinates.length; k += 6) {
											// Draw individual triangles directly
											project(coordinates[k], coordinates[k + 1]);
											startX = screenX;
											startY = screenY;
											project(coordinates[k + 2], coordinates[k + 3]);
											endX = screenX;
											endY = screenY;
											project(coordinates[k + 4], coordinates[k + 5]);
											thirdX = screenX;
											thirdY = screenY;
											// Draw triangle
                                                                                        backGraphics.fillTriangle(startX, startY, endX, endY, thirdX, thirdY);
                                                                                }
                                            continue;
                                    case 7:
										// Labels are drawn only when sectionFlagsH[2] is on; index
										// 0 to 2 use the small font, 3 and 4 small bold, and any
										// other index medium bold.
										if (Settings.sectionFlagsH[2]) {
											if (element2.getIndex() == 0)
                                            	backGraphics.setFont(mapCanvas.smallFont);
											else if (element2.getIndex() == 1)
                                            	backGraphics.setFont(mapCanvas.smallFont);
											else if (element2.getIndex() == 2)
                                            	backGraphics.setFont(mapCanvas.smallFont);
											else if (element2.getIndex() == 3)
                                            	backGraphics.setFont(mapCanvas.smallBoldFont);
											else if (element2.getIndex() == 4)
                                            	backGraphics.setFont(mapCanvas.smallBoldFont);
                                            else
                                            	backGraphics.setFont(mapCanvas.mediumBoldFont);
											coordinates = element2.getPoints();
											project(coordinates[0], coordinates[1]);
                                                                                        // The name is drawn four times, shifted one pixel
                                                                                        // left, right, up and down, in style colour 0 to
                                                                                        // form a halo, then once in the element colour on
                                                                                        // top.
                                                                                        backGraphics.setColor(Settings.colorFor(0));
                                                                                        backGraphics.drawString(element2.getName(), screenX - 1, screenY, Graphics.BASELINE | Graphics.HCENTER);
                                                                                        backGraphics.drawString(element2.getName(), screenX + 1, screenY, Graphics.BASELINE | Graphics.HCENTER);
                                                                                        backGraphics.drawString(element2.getName(), screenX, screenY - 1, Graphics.BASELINE | Graphics.HCENTER);
                                                                                        backGraphics.drawString(element2.getName(), screenX, screenY + 1, Graphics.BASELINE | Graphics.HCENTER);
                                                                                backGraphics.setColor(color);
                                                                                backGraphics.drawString(element2.getName(), screenX, screenY, Graphics.BASELINE | Graphics.HCENTER);
                                        }
                                                                        continue;
                                    case 8:
										coordinates = element2.getPoints();
										project(coordinates[0], coordinates[1]);
										startX = screenX;
										startY = screenY;
										// The first projected point is kept in thirdX and thirdY
										// so the last edge can close the ring back to it.
										thirdX = startX;
										thirdY = startY;
                                                                                backGraphics.setColor(color);
										for (k = 2; k < coordinates.length; k += 2) {
											// Draw edges of a closed polygon
											project(coordinates[k], coordinates[k + 1]);
											endX = screenX;
											endY = screenY;
                                                                                        backGraphics.drawLine(startX, startY, endX, endY);
                                                                                        startX = endX;
											startY = endY;
										}
                                                                                backGraphics.drawLine(startX, startY, thirdX, thirdY);
                                            continue;
                                    case 9:
										// In greyscale mode, icons are hidden unless
										// visibleSectionsB[1] is set.
										if (mapCanvas.mode == 2 && !Settings.visibleSectionsB[1])
											continue;
										coordinates = element2.getPoints();
                                                                                backGraphics.setColor(color);
										project(coordinates[0], coordinates[1]);
										if (Settings.sectionFlagsH[3])
											// Draw icon from the icon sheet
											try {
                                                                                                            // The icon sheet is a grid eight icons wide, so
                                                                                                            // index 10 is column 2, row 1; only 15/16 of a cell
                                                                                                            // is copied, e.g. 15 pixels of a 16-pixel cell. An
                                                                                                            // exception from drawRegion, such as for a region
                                                                                                            // outside the sheet, is swallowed and the icon is
                                                                                                            // simply missing.
                                                                                                            backGraphics.drawRegion(JourneyCanvas.smallWaypointIcons, 
                                                                                                                element2.index % 8 * JourneyCanvas.normalIconSize,
                                                                                                                element2.index / 8 * JourneyCanvas.normalIconSize, 
                                                                                                                JourneyCanvas.normalIconSize * 15 / 16, 
                                                                                                                JourneyCanvas.normalIconSize * 15 / 16, 
                                                                                                                Sprite.TRANS_NONE, 
                                                                                                                screenX, 
                                                                                                                screenY, 
                                                                                                                Graphics.HCENTER | Graphics.VCENTER);
											} catch (Exception e) {}
                                                                                continue;
                                     default:
										continue;
								}
								// If drawings are very transparent, don't bother showing them
                                if (strokeAlpha < 0.6) {
                                                        // Below 0.6 nothing is drawn, but the stroke is
                                                        // still reset to SOLID so a dotted style set for
                                                        // type 2 does not carry over to the next element.
                                                        backGraphics.setStrokeStyle(Graphics.SOLID);
                                } else {
									// Draw the element as a polyline
									coordinates = element2.getPoints();
									project(coordinates[0], coordinates[1]);
									startX = screenX;
									startY = screenY;
                                                                        backGraphics.setColor(color);
									// Draw a double width line when the feature is on
									if (Settings.sectionFlagsH[15] && strokeAlpha > 0.9 && (Settings.sectionFlagsH[8] || element2.type != 2)) {
										// Doubled lines need sectionFlagsH[15] and strokeAlpha
										// above 0.9; type 2 lines are doubled only when
										// sectionFlagsH[8] makes them dotted.
										for (k = 2; k < coordinates.length; k += 2) {
											// Thicken each segment by one pixel
											project(coordinates[k], coordinates[k + 1]);
											endX = screenX;
											endY = screenY;
                                                                                        backGraphics.drawLine(startX, startY, endX, endY);
											// The copy is offset by one pixel across the segment's
											// main direction: mostly horizontal segments get a
											// copy one row lower, steeper ones a copy one column
											// to the right.
											if (Math.abs(startX - endX) > Math.abs(startY - endY)) {
                                                                                                backGraphics.drawLine(endX, endY + 1, startX, startY + 1);
                                                            } else {
                                                                                                backGraphics.drawLine(endX + 1, endY, startX + 1, startY);
                                            }
                                            startX = endX;
                                            startY = endY;
				                        }
									} else {
										// Single-pixel polyline through the points in order;
										// unlike type 8, it is not closed.
										for (k = 2; k < coordinates.length; k += 2) {
											// Draw edges of a polygon
											project(coordinates[k], coordinates[k + 1]);
											endX = screenX;
											endY = screenY;
                                                                                        backGraphics.drawLine(startX, startY, endX, endY);
											startX = endX;
											startY = endY;
                                        }
									}
                                    // Reset after every polyline so a dotted style does not carry
                                    // over.
                                    backGraphics.setStrokeStyle(Graphics.SOLID);
								}
							}
						}
					}
				} else
					mapTiles[i] = null; // Tile missing or not loaded
			}
		}
        } catch (Exception e) {
            // Any exception ends the whole render early and is only logged, with the description
            // of the last element reached, if any; the partly drawn buffer is still published
            // below.
            Settings.logError(e.toString() + ((element2 == null) ? "" : " " + element2.describe()), "DBB");
        }
        // Store values at end of render
		cachedRotation = rotation;
		// The cached values now describe the image about to be published; paint uses them for
		// re-render decisions and offsets.
		cachedOriginX = originX;
		cachedOriginY = originY;
		cachedScaleY = scaleY;
		cachedScaleX = scaleX;
		if (Settings.qualityLevel == 1 || Settings.qualityLevel == 2)
			displayImage = backImage;
		else {
			// Swap buffers
			Image tempImage = displayImage;
			// At quality 1 and 2 the back image is published as is, so the next render draws
			// straight into the image on show. At other levels the old display image is reused as
			// the next back image, or a fresh one is created on the first swap.
			displayImage = backImage;
			if (tempImage == null)
				backImage = Image.createImage(bufferWidth, bufferHeight);
			else
				backImage = tempImage;
		}
		// Cleared last, after the image is published, so paint can start another render.
		rendering = false;
	}
}
