/*
 * Turns key presses and touch gestures on the journey canvas into actions. Key codes are looked up
 * in Settings.thresholds, and the matching index goes to processKey. A press records where and
 * when it happened, then picks one target in a fixed order: the 3x3 grid overlay, the open menu,
 * an alert, a slide button, or the handler for the current mode. Drags stay idle until they pass
 * dragThreshold, then lock to one axis for the rest of the gesture. A release with no axis locked
 * counts as a tap. The connecting flag makes the drag and release of an already handled press do
 * nothing.
 */
package ralvaria;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UI controller and main canvas; handles input, screen navigation, and coordinates between all UI components.
 */
public final class JourneyCanvas extends Canvas implements Runnable {
	/**
	 * Layout sizes used by the hit tests below; screenHeight2 sets the scale of the 3x3 grid and
	 * of the drag step sizes rather than any drawn height.
	 */
	protected static int screenWidth = 176;
	protected static int screenHeight = 220;
	protected static int screenHeight2 = 240;
	protected static short headerHeight = 24;
	protected static short rowHeight = 32;
	/**
	 * When set, presses go to this alert, vertical drags scroll it and a tap dismisses it.
	 */
	private static TextPanel activeAlert = null;
	private boolean busy = false;
	protected boolean dragging = false;
	protected boolean animating = false;
	protected boolean clearRequested = false;
	private boolean awaitingKeyMap = false;
	protected boolean gestureDone = false;
	/**
	 * Set when a press has already been handled (a grid cell, or going back or closing a menu), so
	 * the drag and release of the same gesture return at once.
	 */
	private boolean connecting = false;
	/**
	 * -1 means the grid overlay is closed; 0 to 8 is the selected cell, counted row by row.
	 */
	private byte focusIndex = -1;
	protected boolean inEditMode = false;
	private int visibleRows = 5;
	private int lastKeyCode = 0;
	private MenuList currentMenu = null;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private float dragStartValue;
	private float dragStartOffset;
	private short activeSlot = 16;
	/**
	 * Reset on every press to activeSlot / 2 (8 px with the default 16), to rowHeight inside a
	 * menu, and halved again to 4 in modes 0 and 6.
	 */
	private byte dragThreshold = 20;
	private SoftButton activeSlide = null;
	private static SoftButton[] slideButtons = null;
	protected byte mode = 0;
	private int[] argValues = new int[10];
	// Last pointer position
	private int colorIndex = 0;
	/**
	 * Together with colorIndex, holds the pointer position of the last press or drag event that
	 * got past the threshold check.
	 */
	private int cursorEnd = 0;
	/**
	 * 0 until the first drag past the threshold, then 1 for horizontal or 2 for vertical; still 0
	 * at release means the gesture was a tap.
	 */
	private byte dragAxis = 0;
	/**
	 * 1 when a press already moved the list selection, so the release does not also select; 2 when
	 * a mode 2 press fell on the other half of the screen.
	 */
	private byte pressAction = 0;
	private String debugText = null;

	protected static long currentTime;
	private static long lastRepaintTime;
	private static long lastEventTime;
	private static long lastPressTime;

	private static int inputState;

	protected static byte activeListIndex;
	private boolean ascending = true;
	private int listIndex = 0;
	private int listScrollTop = 0;

	private short listVisibleCount = 10;
	private byte itemStep = 20;
	/**
	 * Holds the listIndex to restore for each activeListIndex when a horizontal drag switches
	 * lists.
	 */
	private short[] menuSlots = new short[10];

	protected ChartRenderer dataScreen = null;
	private InstrumentPanel helpScreen = null;
	protected Geodesy mapScreen = null;

	// Draws a string along the line (x1,y1)-(x2,y2), one character at a time
	protected static boolean drawSlantedString(Graphics g, String s, Font f, int x1, int y1, int x2, int y2) {
		if (s == null || s.length() == 0)
			return false;
		g.setFont(f);
		if (Settings.proximityAlertActive)
			g.drawLine(x1, y1, x2, y2);
		if (s.length() < 4) { // short labels are drawn level at the midpoint
			g.drawString(s, (x1 + x2) / 2, (y1 + y2) / 2, Graphics.HCENTER | Graphics.BASELINE);
			return true;
		}
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			int stringWidth = f.stringWidth(s);
			if (Math.abs(x1 - x2) < stringWidth) // line too short for the text
				return false;
			int baseLine = f.getHeight() / 2;

			// Swapping the ends makes x grow along the line, so xPosition can walk the characters
			// from left to right.
			byte xMultiplier = (byte) (x1 > x2 ? -1 : 1);
			if (xMultiplier < 0) {
				// draw from left to right
				int tempX = x2;
				x2 = x1;
				x1 = tempX;
				int tempY = y2;
				y2 = y1;
				y1 = tempY;
			}

			if (x2 < 0 || x1 > screenWidth)
				return false;
			float yRatio = (float) (y2 - y1) / (float) (x2 - x1);
			// Centres the text on the line's midpoint; e.g. (10,50)-(110,70) with a 40 px string
			// gives yRatio 0.2, xOffset 40 and yOffset (120 - 8) / 2 = 56.
			int xOffset = (x1 + x2 - stringWidth) / 2;
			int yOffset = (y1 + y2 - (int) (yRatio * stringWidth)) / 2;
			int xPosition = 0;
			for (int i = 0; i < s.length(); i++) {
				int characterWidth = f.charWidth(s.charAt(i));
				// Moving half the width before drawing and the rest (rounded up) after adds up to
				// exactly the width: 5 gives 2 + 3, 6 gives 3 + 3, so each HCENTER draw lands on
				// the character's centre.
				xPosition += characterWidth / 2;
				g.drawString(s.substring(i, i + 1), xOffset + xPosition, yOffset + (int) (yRatio * xPosition) - baseLine,
						Graphics.TOP | Graphics.HCENTER);
				if (Settings.proximityAlertActive)
					g.drawRect(xOffset + xPosition - characterWidth / 2,
							yOffset + (int) (yRatio * xPosition) - baseLine, characterWidth, baseLine * 2);
				xPosition += (characterWidth + 1) / 2;
			}
		} else {
			// Steep lines: upper-case characters stacked along the line
			String upperCase = s.toUpperCase();
			// Here dx/dy is between 0 and 1, so the baseline is scaled by 1 down to 0.6; a
			// baseline of 12 gives 12 on a vertical line and (int) 7.2 = 7 at 45 degrees.
			int charHeight = (int) (f.getBaselinePosition() * (2.5 - (double) Math.abs(x1 - x2) / (double) Math.abs(y1 - y2)) / 2.5);
			if (Math.abs(y1 - y2) < charHeight * upperCase.length()) // line too short for the text
				return false;
			int baseLine = f.getBaselinePosition() / 2;
			if (x2 < 0 || x1 > screenWidth)
				return false;
			float slope = (float) (x1 - x2) / (float) (y1 - y2);
			// Negating charHeight reverses the y stepping for these lines; the offsets below use
			// the signed value, so the stack stays centred.
			if (slope < -0.25)
				charHeight = -charHeight;
			// Centres the whole column of characters on the line's midpoint, using the signed
			// total height.
			int xOffset = (x1 + x2 - (int) (slope * charHeight * upperCase.length())) / 2;
			int yOffset = (y1 + y2 - charHeight * upperCase.length()) / 2;
			for (int i = 0; i < upperCase.length(); i++) {
				g.drawString(upperCase.substring(i, i + 1),
						xOffset + (int) (i * charHeight * slope),
						yOffset + i * charHeight - baseLine,
						Graphics.TOP | Graphics.HCENTER);
				if (Settings.proximityAlertActive)
					g.drawRect(xOffset + (int) (i * charHeight * slope) - 8,
							yOffset + i * charHeight - baseLine, 16, Math.abs(charHeight));
			}
		}
		return true;
	}

	protected final void keyPressed(int keyCode) {
		// Every key press clears the pointer input state and the finished-gesture flag.
		inputState = 0;
		gestureDone = false;
		lastKeyCode = keyCode;

		// A one-shot key-info mode: the next key is reported in an alert, with the name found at
		// the same index in Settings.keyNames, instead of being acted on.
		if (awaitingKeyMap) {
			String thisLabel = "None";
			for (int i = 0; i < Settings.thresholds.length; i++) {
				if (Settings.thresholds[i] == keyCode) {
					thisLabel = Settings.keyNames[i];
					break;
				}
			}
			showAlert("Key Info", "KeyCode=" + keyCode + "\nCurrently mapped to [" + thisLabel + "]\n", (byte) 1, 0);
			awaitingKeyMap = false;
		} else {
			// The first matching index goes to processKey; codes that are not mapped are ignored.
			for (int i = 0; i < Settings.thresholds.length; i++) {
				if (Settings.thresholds[i] == keyCode) {
					processKey(i, false);
					break;
				}
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		debugText = "Pressed: X=" + x + ",Y=" + y;
		currentTime = System.currentTimeMillis();
		awaitingKeyMap = false;
		colorIndex = x;
		cursorEnd = y;
		lastPressTime = currentTime;
		activeSlide = null;
		pressAction = 0;
		connecting = false;
		lastEventTime = lastPressTime;
		dragAxis = 0;
		// Each gesture starts from the default threshold; the branches below may raise or lower
		// it.
		dragThreshold = (byte) (activeSlot / 2);
		inputState = 0;
		boolean showFrame = false;

		try {
			if (focusIndex >= 0) {
				// Select a cell of the 3x3 grid centred on the screen
				if (x >= screenWidth / 2 - screenHeight2 * 7 / 16 && x < screenWidth / 2 + screenHeight2 * 7 / 16
						&& y >= screenHeight / 2 - screenHeight2 * 7 / 16 && y < screenHeight / 2 + screenHeight2 * 7 / 16) {
					// With screenHeight2 240 the grid spans 105 px each side of centre and each
					// cell is 70 px; a press at (88,110) gives column 1 and row 1, so cell 1 + 3 =
					// 4, the centre.
					focusIndex = (byte) ((x - screenWidth / 2 + screenHeight2 * 7 / 16) / (screenHeight2 * 7 / 24)
							+ (y - +screenHeight / 2 + screenHeight2 * 7 / 16) / (screenHeight2 * 7 / 24) * 3);
				} else {
					focusIndex = -1;
					connecting = true;
				}
				showFrame = true;

			} else if (inEditMode) {
				int pixelFactor = rowHeight;
				int topMargin;
				// A menu longer than visibleRows starts two rows down; a shorter one is centred,
				// e.g. 3 items give (220 - 96 + 32) / 2 = 78.
				if (currentMenu.size() > visibleRows)
					topMargin = rowHeight << 1;
				else
					topMargin = (((screenHeight - currentMenu.size() * rowHeight) + rowHeight) / 2);
				// The row is clamped to both the visible rows and the menu length, so a press
				// below the last item selects the last item.
				int keyIndex = Math.min(Math.min((y - topMargin) / pixelFactor, visibleRows - 1), currentMenu.size() - 1);
				// The hit band reaches a third of a row beyond the first and last rows; presses
				// outside it go back on the left half and close the menu otherwise.
				if (y > topMargin - rowHeight / 3 && (y < topMargin + Math.min(visibleRows, currentMenu.size()) * rowHeight
						+ rowHeight / 3)) {
					currentMenu.setSelectedIndex((short) (currentMenu.getScrollTop() + keyIndex));
				} else if (currentMenu.getParent() != null && x < screenWidth / 2) {
					// Back to the parent menu
					if (!currentMenu.isFlagged()) {
						MenuList hidden = currentMenu;
						currentMenu = currentMenu.getParent();
						hidden.reset();
					}
					connecting = true;
				} else {
					// Close the menu
					if (!currentMenu.isFlagged()) {
						inEditMode = false;
						currentMenu.reset();
					}
					connecting = true;
				}
				showFrame = true;
				// Menu drags must move a full row before they count.
				dragThreshold = (byte) rowHeight;
			} else if (activeAlert == null) {
				if (slideButtons != null) {
					for (int i = 0; i < slideButtons.length; i++) {
						if (slideButtons[i] != null && slideButtons[i].contains(x, y)) {
							activeSlide = slideButtons[i];
							break;
						}
					}
				}
				if (activeSlide != null) {
					showFrame = true;
					animating = false;
					inputState = 0;
					clearRequested = false;
					awaitingKeyMap = false;
					dragging = false;
				} else if (mode == 3 && Settings.sectionFlagsC[24]) {
					mapScreen.panning = false;
					mapScreen.pressX = x;
					mapScreen.pressY = y;
					mapScreen.startFracY = (float) mapScreen.yToFraction(y, mapScreen.yMin, mapScreen.yMax);
					mapScreen.startFracX = (float) mapScreen.xToFraction(x, mapScreen.xMin, mapScreen.xMax);
					showFrame = true;
				} else if (mode == 1) {
					// A press below the selection moves it back two rows but never above the
					// current one; e.g. top 0, y 124, step 20 gives 5, and with listIndex 1 that
					// becomes 3.
					int scrollied = Math.max(0, listScrollTop + (y - headerHeight) / itemStep);
					if (scrollied > listIndex)
						scrollied = Math.max(listIndex, scrollied - 2);
					scrollied = Math.min(TrackStore.filteredWaypoints.size() - 1, scrollied);
					if (scrollied != listIndex) {
						listIndex = scrollied;
						pressAction = 1;
					}
					showFrame = true;
				} else if (mode == 2 && TrackStore.routePoints.size() > 0) {
					// With Settings.showSatellites the list is the left half of the screen,
					// otherwise the top half.
					if (Settings.showSatellites && x < screenWidth / 2
							|| !Settings.showSatellites && y < screenHeight / 2) {
						// A press during a drag only ends it; connecting makes the rest of the
						// gesture do nothing.
						if (dragging) {
							dragging = false;
							connecting = true;
						} else {
							int indexFound = Math.max(0, mapScreen.topIndex + y / mapScreen.rowPixels);
							if (Settings.showSatellites && indexFound > mapScreen.selectedIndex)
								indexFound = Math.max(mapScreen.selectedIndex, indexFound - 2);
							indexFound = Math.min(TrackStore.routePoints.size() - 1, indexFound);
							if (indexFound != mapScreen.selectedIndex) {
								mapScreen.selectedIndex = indexFound;
								pressAction = 1;
							}
						}
						showFrame = true;
					} else {
						// A later vertical drag then moves selectedIndex, and a release while
						// dragging resets that point.
						pressAction = 2;
					}
				} else if (mode == 0 || mode == 6) {
					dragThreshold /= 2;
				}
			}
		} catch (Exception e) {
			// Errors are logged with the tag "PD", and the frame below is still repainted if one
			// was requested.
			Settings.logError(e.toString(), "PD");
		}

		if (showFrame) {
			repaint();
			// Paints the change before the handler returns, so the highlight shows before any drag
			// arrives.
			serviceRepaints();
		}
	}

	protected final void pointerDragged(int x, int y) {
		debugText = "Dragged: X=" + x + ",Y=" + y;
		lastEventTime = currentTime = System.currentTimeMillis();
		boolean showFrame = true;
		if (connecting)
			return;

		try {
			// Moves under the threshold are ignored while the menu, grid or a slide button is
			// active, or within 100 ms of the last event; otherwise the first drag event locks the
			// axis right away.
			if (dragAxis == 0 && ((inEditMode || focusIndex >= 0 || activeSlide != null || currentTime - lastPressTime < 100)
					&& Math.max(Math.abs(colorIndex - x), Math.abs(cursorEnd - y)) < dragThreshold)) {
				return;
			} else if (focusIndex >= 0) {
				// Dragging on the open grid cancels it instead of selecting a cell.
				focusIndex = -1;
				connecting = true;
				repaint();
			} else if (inEditMode) {
				if (dragAxis == 0) {
					// Stored in columns of screenHeight2 / 20 = 12 px; each drag event that lands
					// in another column changes the value by exactly one step, however far it
					// moved.
					dragStartX = x / (screenHeight2 / 20);
					dragStartY = cursorEnd;
					dragStartOffset = currentMenu.getScrollTop();
					dragStartValue = 0;
				} else if (dragAxis == 2) {
					// Vertical drag scrolls the menu
					short itemValue = (short) (dragStartOffset + (dragStartY - y) / rowHeight);
					// A menu that fits on screen does not scroll, and no repaint is requested.
					if (visibleRows < currentMenu.size() && itemValue != currentMenu.getScrollTop()) {
						currentMenu.updateScroll(itemValue, visibleRows, false);
					} else {
						showFrame = false;
					}
				} else if (dragAxis == 1) {
					// Horizontal drag changes the value of the selected item
					int stepValue;
					stepValue = (x / (screenHeight2 / 20));
					if (stepValue > dragStartX) {
						if (currentMenu.getSelectedItem().isComposite()) {
							currentMenu.getSelectedItem().increase(0);
							handleCommand(currentMenu.getSelectedItem());
						} else if (currentMenu.getSelectedItem().isChoice()) {
							currentMenu.getSelectedItem().selectNext(0);
							handleCommand(currentMenu.getSelectedItem());
						}
					} else if (stepValue < dragStartX) {
						if (currentMenu.getSelectedItem().isComposite()) {
							currentMenu.getSelectedItem().decrease(0);
							handleCommand(currentMenu.getSelectedItem());
						} else if (currentMenu.getSelectedItem().isChoice()) {
							currentMenu.getSelectedItem().selectPrevious(0);
							handleCommand(currentMenu.getSelectedItem());
						}
					}
					dragStartX = stepValue;
				}
			} else if (activeAlert != null) {
				if (dragAxis == 0) {
					dragStartX = colorIndex;
					dragStartY = cursorEnd;
					dragStartOffset = activeAlert.getTopLine();
				}
				// Scrolls the alert by whole lines from the line it showed when the drag started.
				activeAlert.setTopLine((int) (dragStartOffset + (dragStartY - y) / activeAlert.getLineHeight()));
			} else {
				if (mode == 3) {
					mapScreen.panning = true;
					// Each gesture method first gets true with the press point to set its origin,
					// then false with every new position.
					if (dragAxis == 0)
						mapScreen.panGesture(true, colorIndex, cursorEnd);
					mapScreen.panGesture(false, x, y);
				} else if (mode == 4) {
					if (dragAxis == 0)
						mapScreen.rotateGesture(true, colorIndex, cursorEnd);
					mapScreen.rotateGesture(false, x, y);
					if (busy)
						showFrame = false;
				} else if (mode == 5) {
					if (dragAxis == 0)
						mapScreen.zoomGesture(true, colorIndex, cursorEnd);
					mapScreen.zoomGesture(false, x, y);
				} else if (mode == 8) {
					if (dragAxis == 0)
						dataScreen.saveScroll(true, colorIndex);
					dataScreen.saveScroll(false, x);
				} else if (mode == 7) {
					if (dragAxis == 0)
						mapScreen.panGestureAxis(true, colorIndex, cursorEnd, dragAxis);
					mapScreen.panGestureAxis(false, x, y, dragAxis);
					if (busy)
						showFrame = false;
				} else if (mode == 1) {
					if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartOffset = listScrollTop;
						dragStartValue = activeListIndex;
					} else if (dragAxis == 1) {
						// Horizontal drag switches the list
						int itemValue = (int) (dragStartValue + (dragStartX - x) / (screenHeight2 / 10));
						// The lower bound is 1 when defaultWaypointCount is zero; the upper bound
						// is 8 when there are no search results and 9 otherwise.
						itemValue = Math.max(TrackStore.defaultWaypointCount == 0 ? 1 : 0, itemValue);
						itemValue = Math.min(TrackStore.searchResults.size() == 0 ? 8 : 9, itemValue);
						if (itemValue != activeListIndex) {
							activeListIndex = (byte) itemValue;
							// Restores the saved selection for the chosen list, then rebuilds and
							// re-sorts its contents.
							listIndex = menuSlots[activeListIndex];
							TrackStore.rebuildCategoryList();
							TrackStore.sortWaypoints(ascending, false);
						}
					} else {
						// Vertical drag scrolls the list, keeping the selection visible
						listScrollTop = Math.max(0,
								Math.max(
										listIndex - listVisibleCount + 1,
										Math.min((TrackStore.filteredWaypoints.size() - listVisibleCount),
												Math.min(listIndex, (int) dragStartOffset + (dragStartY - y) / itemStep)
												)));
					}
				} else if (mode == 2) {
					if (dragging) {
						if (dragAxis == 0)
							mapScreen.scrollGesture(true, colorIndex, cursorEnd);
						mapScreen.scrollGesture(false, x, y);
						if (busy)
							showFrame = false;
					} else if (pressAction == 2) {
						if (dragAxis == 0) {
							dragStartX = colorIndex;
							dragStartY = cursorEnd;
							dragStartOffset = mapScreen.selectedIndex;
						} else {
							// Each 12 px moved upward moves the selection one route point further,
							// clamped to the route.
							mapScreen.selectedIndex = Math.max(0, Math.min((TrackStore.routePoints.size() - 1),
									(int) dragStartOffset + (dragStartY - y) / (screenHeight2 / 20)));
						}
					} else if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartOffset = mapScreen.topIndex;
					} else {
						// Keeps the selected point between the top row and the last row of the
						// page, and never scrolls past the end of the route or above 0.
						mapScreen.topIndex = Math.max(0,
								Math.max(
										mapScreen.selectedIndex - mapScreen.pageSize + 1,
										Math.min(TrackStore.routePoints.size() - mapScreen.pageSize,
												Math.min(mapScreen.selectedIndex, (int) dragStartOffset + (dragStartY - y) / mapScreen.rowPixels)
												)));
					}
				} else if (mode == 0) {
					int keyIndex = argValues[0];
					if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartValue = argValues[0];
						dragStartOffset = Settings.unusedIntA;
					} else if (dragAxis == 1) {
						// Each 15 px (screenHeight2 / 16) moved to the left steps the index,
						// clamped to the range of Settings.unusedList.
						keyIndex = Math.max(0,
								Math.min((int) dragStartValue + (dragStartX - x) / (screenHeight2 / 16), Settings.unusedList.length - 1));
					} else {
						// Adding ten times the section count keeps the sum positive before the
						// modulo, so upward drags of up to ten full cycles (24 px a step) still
						// wrap correctly.
						Settings.unusedIntA = (((int) dragStartOffset + TrackStore.trackSections.size() * 10
								+ (y - dragStartY) / (screenHeight2 / 10)) % TrackStore.trackSections.size());
					}
					// Slide data is reloaded only when the index actually changes.
					if (keyIndex != argValues[0]) {
						argValues[0] = keyIndex;
						loadSlideData();
					}
				} else if (mode == 6) {
					int keyIndex = argValues[3];
					if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartOffset = argValues[3];
					} else if (dragAxis == 1) {
						// Cycles through the entries from index 2 on
						keyIndex = 2 + ((int) dragStartOffset - 2 + Settings.gridDefs.length * 5 - 10
								+ (x - dragStartX) / (screenHeight2 / 10)) % (Settings.gridDefs.length - 2);
					} else {
						// Alternates between 0 and 1 every 40 px (screenHeight2 / 6); adding 100
						// keeps the sum positive for upward drags.
						keyIndex = ((int) dragStartOffset + 100 + (y - dragStartY) / (screenHeight2 / 6)) % 2;
					}
					if (keyIndex != argValues[3]) {
						argValues[3] = keyIndex;
						helpScreen.loadPage(argValues[3]);
					}
				}
				// Limit repaints while dragging
				if (currentTime - lastRepaintTime < 100 || busy)
					showFrame = false;
			}
			// Decided from the first qualifying move only; e.g. moving 10 px across and 4 px down
			// locks the drag to horizontal.
			if (dragAxis == 0) {
				// Lock the drag to its dominant axis: 1 horizontal, 2 vertical
				dragAxis = (byte) (Math.abs(x - colorIndex) > Math.abs(y - cursorEnd) ? 1 : 2);
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "PD");
		}
		if (showFrame)
			repaint();
		// The early returns above skip this, so while the drag stays under the threshold it is
		// measured from the press point.
		colorIndex = x;
		cursorEnd = y;
		lastPressTime = currentTime;
	}

	protected final void pointerReleased(int x, int y) {
		debugText = "Released: X=" + x + ",Y=" + y;
		lastEventTime = currentTime;
		// Set on every release, whatever the gesture was.
		mapScreen.panning = true;
		try {
			if (connecting) {
				return;
			} else if (dragAxis == 0) {
				// A tap without dragging
				if (focusIndex >= 0) {
					// Grid cells 0 to 8 become key indexes 1 to 9.
					processKey(1 + focusIndex, false);
					focusIndex = -1;
				} else if (inEditMode) {
					processKey(16, false);
				} else if (activeAlert != null) {
					activeAlert = null;
				} else if (activeSlide != null) {
					// Button id -1 opens the grid with the current mode's cell selected; -2 opens
					// a new root menu; any other id goes to processKey as a key index.
					if (activeSlide.buttonId == -1) {
						inEditMode = false;
						focusIndex = mode;
						repaint();
					} else if (activeSlide.buttonId == -2) {
						currentMenu = new MenuList((short) 65, null, this);
						inEditMode = true;
					} else {
						processKey(activeSlide.buttonId, false);
					}
				} else if (mode == 1) {
					if (pressAction == 0)
						processKey(16, false);
				} else if (mode == 2) {
					if (pressAction == 0)
						processKey(16, false);
				} else if (mode == 0 || mode == 6) {
					// A tap on the right half sends key index 15, on the left half 14.
					if (x > screenWidth / 2)
						processKey(15, false);
					else
						processKey(14, false);
				}
			} else if (mode == 2 && pressAction == 2 && dragging) {
				((MapPoint) TrackStore.routePoints.elementAt(mapScreen.selectedIndex)).point.reset();
				((MapPoint) TrackStore.routePoints.elementAt(mapScreen.selectedIndex)).mode = 0;
				// A point dragged in mode 2 has just been reset and set to mode 0, so the route is
				// recalculated.
				TrackStore.recalculateRoute();
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "PD");
		}
		// Clearing the axis and the slide button here readies the next gesture, even when the
		// handling above threw.
		dragAxis = 0;
		activeSlide = null;
		repaint();
		serviceRepaints();
	}
}
