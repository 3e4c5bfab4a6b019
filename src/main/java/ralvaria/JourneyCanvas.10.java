/*
 * Turns phone key presses into screen actions for the journey tracker and holds the state shared
 * by all screens. processKey stamps the time and maps the raw key through translateKey. It also
 * builds a repeat-acceleration value, alertType, and a count of consecutive presses of the same
 * command, lastAlertType. The command then passes through a fixed chain of layers, and the first
 * one that is active consumes it and returns: the followingLive key sequence, the open menu
 * (inEditMode with currentMenu), the text panel, and focus mode. The global screen-switch commands
 * run before focus mode, and keys that get that far then reach the per-mode handler, which may
 * hand off to mapScreen, dataScreen or helpScreen. Static fields such as currentTime, alertType
 * and activeListIndex are written here and read by those screen objects, so each must be set
 * before the handler that reads it runs.
 */
package ralvaria;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas of TrackMyJourney: draws the screens and handles key input.
 */
public final class JourneyCanvas extends Canvas implements Runnable{

    // Display dimensions
    protected static int screenWidth = 176;
    protected static int largeScreenHeight = 320;
    protected static int screenHeight2 = 240;

    // Font objects
    protected Font smallFont = Font.getFont(0, 0, 8);
    protected Font mediumFont = Font.getFont(0, 0, 0);
    private Font largeFont = Font.getFont(0, 0, 16);
    protected Font smallBoldFont = Font.getFont(0, 1, 8);
    protected Font mediumBoldFont = Font.getFont(0, 1, 0);
    private Font fallbackFont = Font.getFont(0, 0, 8);
    private Font bodyFont = Font.getFont(0, 1, 8);

    // Row/header metrics
    protected static short cellSizeSmall = 16;
    protected static short headerHeight = 24;
    protected static short cellSizeLarge = 32;
    protected static short rowHeight = 32;

    // Runtime state
    private int lastKeyCount;
    private int menuIndex;
    private int frameCounter3;
    private int tickCount;
    /**
     * Scratch slot for direct digit selection in a menu; -1 means the key named no item.
     */
    private int selectedIndex;
    private int ackCounter;
    private String statusText = null;
    private double lastDistance;
    private double cosBearing;
    private double altitude;
    private double arrowOffset;

    /**
     * Set after switching to modes 3, 4 and 7 so those screens rebuild their drawing.
     */
    boolean needsRedraw = true;

    /**
     * 4 × 450 = 1800 floats, allocated once when the class loads and shared by every instance
     * because the field is static.
     */
    protected static float[] sampleBuffer = new float[4 * 450];

    /** Non-null while a text panel is showing; key events go to it first. */
    private static TextPanel activeAlert = null;
    /**
     * While true, auto-repeated keys do not queue a repaint at the end of processKey.
     */
    private boolean busy = false;
    /**
     * In route mode 2, the arrow commands 12–15 move the selected route point's coordinates
     * instead of the selection; any other command that falls through the inner switch clears it.
     */
    protected boolean dragging = false;
    /**
     * Changes how command 8 cycles mapScreen.modeIndex in mode 7: with it set, only 0 and 2
     * alternate.
     */
    protected boolean animating = false;
    /**
     * Cleared whenever commands 4, 5, 6 or 8 switch into a map mode.
     */
    protected boolean clearRequested = false;
    private boolean searchStarted = false;
    protected boolean gestureDone = false;
    private boolean connecting = false;
    private byte charWidth = 20;
    /**
     * A value of -1 means focus mode is off; 0–8 are cells of a 3 × 3 grid stepped by the arrow
     * commands, and digits or select turn a cell into a display mode.
     */
    private byte focusIndex = -1;

    /**
     * Previous command that reached the end of processKey; compared with the next non-repeat
     * command to count same-key presses.
     */
    private int lastAction = 0;
    /** True while the menu is open. */
    protected boolean inEditMode = false;
    /**
     * When set, every key is consumed by the short state sequence at the top of processKey until
     * command 26 or the exit keys clear it.
     */
    private boolean followingLive = false;
    /**
     * Part of the followingLive sequence: set by commands 10, 22 or 23, after which 17, 18, 3 or
     * 21 leave the sequence.
     */
    private boolean followingPaused = false;
    /**
     * Toggled by keys inside the followingLive sequence that are not exit keys.
     */
    private boolean gpsTimeout = false;
    protected boolean canDraw = true;
    private short keyCode = 0;
    /**
     * Number of menu rows on screen, used to wrap, page and scroll currentMenu.
     */
    private int visibleRows = 5;
    protected static SettingItem gpsSearchPrompt;

    /** The menu currently shown. */
    private MenuList currentMenu = null;
    /**
     * Released together with the menu chain whenever the menu closes.
     */
    protected Vector menuItems = null;
    /**
     * Taken from the waypoint list cursor when a menu opens with command 17 or 18, so menu items
     * can act on it.
     */
    protected Waypoint selectedWaypoint;
    private long hintTimeout = 10000L;
    /**
     * Stamped with currentTime after navigation and screen-switch keys; it is static, so other
     * code can read when the user last moved.
     */
    private static long shortPause = 0L;
    private MIDlet midlet;

    protected boolean running = true;
    /**
     * Current display mode. Values 0–8 select the per-screen handler, and command 18 also maps
     * mode 10 to a menu.
     */
    protected byte mode = 0;
    /**
     * Starts at 5; the waypoint list compares it with 5 to decide whether "show on map" opens mode
     * 5 or mode 3.
     */
    private byte lastMode = 5;
    /**
     * Slot 0 holds the slide index for mode 0, cycled over Settings.slideDefs. Slot 3 holds the
     * grid page for mode 6, cycled over Settings.gridDefs.
     */
    private int[] argValues = new int[10];
    private byte columnCount2 = 1;
    /**
     * Cleared at the start of every key command.
     */
    private static String flashMessage;
    private static long frameDelayMs;
    /** Set to the current time at the start of each key command. */
    protected static long currentTime;
    /**
     * Time of the previous key. It is compared with Settings.refreshDelay to detect idle time and
     * is passed to letter search.
     */
    private static long lastEventTime;
    /**
     * Set to 500 ms after each key press in route mode 2.
     */
    protected static long deadlineTime;
    /**
     * Repeat acceleration from 0 to 100. It resets to 0 on a fresh press and is passed as a step
     * size to menu items and screen handlers.
     */
    protected static byte alertType;
    /**
     * Counts consecutive fresh presses of the same command, wrapping at 100. Modes 3 and 8 use its
     * parity to alternate between two actions.
     */
    private static byte lastAlertType;
    /**
     * Waypoint category 0–9 shown in list mode 1. It also indexes menuSlots and is static, so
     * TrackStore.rebuildCategoryList can use it.
     */
    protected static byte activeListIndex;
    /**
     * Sort direction for the waypoint list, flipped by command 2 while the list is showing.
     */
    private boolean ascending = true;
    /**
     * Cursor row in TrackStore.filteredWaypoints. It persists across modes, so menus opened
     * elsewhere still pick up this waypoint.
     */
    private int listIndex = 0;
    private int listPageSize = 40;
    /**
     * First visible list row; kept so that listIndex lies within listScrollTop to listScrollTop +
     * listVisibleCount - 1.
     */
    private int listScrollTop = 0;
    private short listVisibleCount = 10;
    /**
     * Saved cursor row per waypoint category, one slot for each of the 10 activeListIndex values,
     * restored when the category changes.
     */
    private short[] menuSlots = new short[10];
    private static String alertText;
    /**
     * Screen objects that receive the command once this canvas has routed it by mode: dataScreen
     * for mode 8, helpScreen for mode 6, and mapScreen for modes 2–5 and 7.
     */
    protected ChartRenderer dataScreen = null;
    private InstrumentPanel helpScreen = null;
    protected Geodesy mapScreen = null;

    // -----------------------------------------------------------------------
    // Private helper methods
    // -----------------------------------------------------------------------

    /**
     * Handles one key command; repeat is true for an auto-repeated key.
     */
    private void processKey(int command, boolean repeat){
        // Once running is false, every key is ignored and nothing repaints.
        if( !running ){
            return;
        }

        // Reset on every key; a handler may clear it to suppress the repaint at the end of
        // processKey.
        canDraw = true;
        // Stamped before any handler runs, because the handlers and screen objects read the static
        // field rather than the clock.
        currentTime = System.currentTimeMillis();
        flashMessage = null;

        // After an idle gap longer than refreshDelay seconds, and with recalcOnStart set, the menu
        // closes and followingLive turns on. The same key then falls into that sequence below.
        // With refreshDelay 30, a key after 31000 ms of quiet is consumed there.
        if( Settings.recalcOnStart && !followingLive && currentTime - lastEventTime > Settings.refreshDelay * 1000 ){
            followingLive = true;
            inEditMode = false;
        }

        // Acceleration tracking: faster key-repeat builds alertType up to 100
        command = translateKey(command);
        if( !repeat ){
            alertType = 0;
        } else{
            if( Settings.labelMode == 0 ){
                alertType = (byte)Math.min(100, alertType + 10);
            } else if( Settings.labelMode == 1 ){
                alertType = (byte)Math.min(100, alertType + 20);
            } else{
                alertType = 100;
            }
        }

        // Updated only after the idle check above, so that check measures the gap since the
        // previous key.
        lastEventTime = currentTime;

        // The first press of a command leaves the count at 0, a second fresh press of the same
        // command gives 1 and a third gives 2. A repeat event or a different command resets it to
        // 0.
        if( command == lastAction && !repeat ){
            lastAlertType = (byte)((lastAlertType + 1) % 100);
        } else{
            lastAlertType = 0;
        }

        // While followingLive is set, keys only step through the sequence that clears it
        if( followingLive ){
            // Command 26 always leaves the sequence. Otherwise, when not paused, commands 10, 22
            // and 23 set paused and timeout, and after that 17, 18, 3 or 21 leave. Any other key
            // clears paused and flips gpsTimeout, so a wrong key restarts the sequence.
            if( command == 26 ){
                followingLive = false;
                followingPaused = false;
            } else if( followingPaused && (command == 17 || command == 18 || command == 3 || command == 21) ){
                followingLive = false;
                followingPaused = false;
            } else if( !followingPaused && (command == 10 || command == 23 || command == 22) ){
                gpsTimeout = true;
                followingPaused = true;
            } else if( gpsTimeout ){
                gpsTimeout = false;
                followingPaused = false;
            } else if( !gpsTimeout ){
                gpsTimeout = true;
                followingPaused = false;
            }

            // The key is consumed here; serviceRepaints makes the redraw happen before processKey
            // returns.
            repaint();
            serviceRepaints();
            return;
        }

        // Command 25 starts the followingLive sequence from normal use; unlike the other early
        // exits, it only queues the repaint.
        if( command == 25 ){
            followingLive = true;
            followingPaused = false;
            repaint();
            return;
        }

        // --- Menu navigation (inEditMode) ---
        if( inEditMode ){
            // Snapshot of the acceleration, used as the step size for choice and number items.
            byte passes = alertType;
            int command2 = command;
            JourneyCanvas dismiss = this;
            // The menu handles every command except 19, 20, 18, and 0 on a menu with no zero-key
            // item; those commands close it instead. A menu reporting isFinished takes every
            // command.
            if( command2 != 19 && command2 != 20 && command2 != 18 && (command2 != 0 || dismiss.currentMenu.hasZeroKeyItem()) || dismiss.currentMenu.isFinished() ){
                if( command2 == 12 ){
                    // move up
                    dismiss.currentMenu.resetKeySearch();
                    // With headers, moving up from index 0 wraps to the last item only when the
                    // whole menu fits in visibleRows; longer menus stop at the top.
                    if( dismiss.currentMenu.hasHeaders() ){
                        if( dismiss.currentMenu.getSelectedIndex() > 0 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() - 1));
                        } else if( dismiss.currentMenu.size() <= dismiss.visibleRows ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.size() - 1));
                        }

                        // For a type-346 item, scrolling moves the first visible row back by one
                        // instead of following the selection. At the very top of a short menu, the
                        // selection jumps to the last item.
                        if( dismiss.currentMenu.getSelectedItem().getType() != 346 ){
                            dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                        } else if( dismiss.currentMenu.getFirstVisible() > 0 ){
                            dismiss.currentMenu.updateScroll(dismiss.currentMenu.getFirstVisible() - 1, dismiss.visibleRows, false);
                        } else if( dismiss.currentMenu.size() <= dismiss.visibleRows ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.size() - 1));
                            dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                        }
                    } else{
                        // Without headers, moving up always wraps: index 0 goes to size - 1.
                        if( dismiss.currentMenu.getSelectedIndex() > 0 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() - 1));
                        } else{
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.size() - 1));
                        }

                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    }

                    shortPause = currentTime;
                } else if( command2 == 13 ){
                    // move down
                    dismiss.currentMenu.resetKeySearch();
                    // With headers, moving down past the end lands on getLastSelectableIndex
                    // rather than wrapping to the top.
                    if( dismiss.currentMenu.hasHeaders() ){
                        if( dismiss.currentMenu.getSelectedIndex() < dismiss.currentMenu.size() - 1 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() + 1));
                        } else{
                            dismiss.currentMenu.setSelectedIndex((short)dismiss.currentMenu.getLastSelectableIndex());
                        }

                        // If down lands on a type-346 item, the selection skips ahead. A short
                        // menu jumps to the last selectable item. Otherwise it goes to max(index +
                        // 1, firstVisible + 1 + visibleRows / 2): with firstVisible 4 and 5 rows,
                        // a move to 5 becomes 7.
                        if( dismiss.currentMenu.getSelectedItem().getType() == 346 ){
                            if( dismiss.currentMenu.size() <= dismiss.visibleRows ){
                                dismiss.currentMenu.setSelectedIndex((short)dismiss.currentMenu.getLastSelectableIndex());
                            } else{
                                dismiss.currentMenu.setSelectedIndex((short)Math.max(dismiss.currentMenu.getSelectedIndex() + 1, dismiss.currentMenu.getFirstVisible() + 1 + dismiss.visibleRows / 2));
                            }
                        }

                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    } else{
                        // Without headers, moving down from the last item wraps to 0.
                        if( dismiss.currentMenu.getSelectedIndex() < dismiss.currentMenu.size() - 1 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() + 1));
                        } else{
                            dismiss.currentMenu.setSelectedIndex((short)0);
                        }

                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    }

                    shortPause = currentTime;
                } else if( command2 == 17 ){
                    // Command 17 on an enabled item steps a choice forward; any other item type
                    // closes the menu, so the release block below runs after applyItem.
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() ){
                        if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                            dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                        } else{
                            dismiss.inEditMode = false;
                        }

                        // In menus 65 and 66, the selected row 0–8 is written straight into
                        // Settings.colorScheme or Settings.pointSize.
                        if( dismiss.currentMenu.getMenuId() == 65 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.colorScheme = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        if( dismiss.currentMenu.getMenuId() == 66 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.pointSize = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    }
                } else if( command2 == 16 ){
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() ){
                        // Command 16 keeps the menu open for submenus, choices, toggles, numbers
                        // and items whose closesMenu is false; all other items close it after
                        // applyItem.
                        dismiss.inEditMode = dismiss.currentMenu.getSelectedItem().isSubmenu() || dismiss.currentMenu.getSelectedItem().isChoice() || dismiss.currentMenu.getSelectedItem().isToggle() || dismiss.currentMenu.getSelectedItem().isNumber() || !dismiss.currentMenu.getSelectedItem().closesMenu();
                        if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                            dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                        }

                        if( dismiss.currentMenu.getSelectedItem().isNumber() ){
                            dismiss.currentMenu.getSelectedItem().increaseNumber(passes);
                        }

                        if( dismiss.currentMenu.getMenuId() == 65 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.colorScheme = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        if( dismiss.currentMenu.getMenuId() == 66 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.pointSize = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    }
                } else if( command2 == 15 ){
                    dismiss.currentMenu.resetKeySearch();

                    // step the value forward if the item takes one, else page down
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() && (dismiss.currentMenu.getSelectedItem().acceptsRightKey() || dismiss.currentMenu.getSelectedItem().isChoice() || dismiss.currentMenu.getSelectedItem().isNumber()) ){
                        if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                            dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                        }

                        if( dismiss.currentMenu.getSelectedItem().isNumber() ){
                            dismiss.currentMenu.getSelectedItem().increaseNumber(passes);
                        }

                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    } else if( dismiss.currentMenu.size() > 10 ){
                        dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() + dismiss.visibleRows - 1));
                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    }
                } else if( command2 == 14 ){
                    dismiss.currentMenu.resetKeySearch();

                    // step the value back, else return to the parent menu
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() && dismiss.currentMenu.getSelectedItem().isChoice() && dismiss.currentMenu.getSelectedItem().canStepBack() ){
                        dismiss.currentMenu.getSelectedItem().previousChoice(passes);
                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    } else if( dismiss.currentMenu.getSelectedItem().isEnabled() && dismiss.currentMenu.getSelectedItem().isNumber() && dismiss.currentMenu.getSelectedItem().canStepBack() ){
                        dismiss.currentMenu.getSelectedItem().decreaseNumber(passes);
                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    } else if( !dismiss.currentMenu.isFinished() ){
                        if( dismiss.currentMenu.getParent() != null ){
                            MenuList x = dismiss.currentMenu;
                            dismiss.currentMenu = dismiss.currentMenu.getParent();
                            x.dispose();
                        } else{
                            dismiss.inEditMode = false;
                        }
                    }
                } else if( dismiss.currentMenu.isLetterSearch() ){
                    // number keys search items by letter
                    dismiss.currentMenu.handleLetterKey(command2, lastEventTime);
                } else{
                    // select item by direct number
                    int ch = command2;
                    byte result = 0;
                    // Commands 27–38 index Settings.thresholdModes at 0–11; a value of 2 closes
                    // the menu. Any other command leaves result at 0.
                    if( ch >= 27 && ch <= 38 ){
                        result = Settings.thresholdModes[ch - 27];
                    }
                    if( result == 2 ){
                        dismiss.inEditMode = false;
                    }
                    else {
                        dismiss.selectedIndex = -1;
                        // Digits 1–9 pick rows 0–8, and 0 picks row 9 only when the menu has a
                        // zero-key item. A row at or past size() is ignored.
                        if( command2 == 1 ){
                            dismiss.selectedIndex = 0;
                        } else if( command2 == 2 ){
                            dismiss.selectedIndex = 1;
                        } else if( command2 == 3 ){
                            dismiss.selectedIndex = 2;
                        } else if( command2 == 4 ){
                            dismiss.selectedIndex = 3;
                        } else if( command2 == 5 ){
                            dismiss.selectedIndex = 4;
                        } else if( command2 == 6 ){
                            dismiss.selectedIndex = 5;
                        } else if( command2 == 7 ){
                            dismiss.selectedIndex = 6;
                        } else if( command2 == 8 ){
                            dismiss.selectedIndex = 7;
                        } else if( command2 == 9 ){
                            dismiss.selectedIndex = 8;
                        } else if( command2 == 0 && dismiss.currentMenu.hasZeroKeyItem() ){
                            dismiss.selectedIndex = 9;
                        }

                        if( dismiss.selectedIndex >= 0 && dismiss.selectedIndex < dismiss.currentMenu.size() ){
                            dismiss.currentMenu.setSelectedIndex((short)dismiss.selectedIndex);
                            if( dismiss.currentMenu.getSelectedItem().isEnabled() ){
                                // A digit-picked item keeps the menu open only if it is a choice
                                // or number that does not close the menu; everything else closes
                                // it after one step and applyItem.
                                dismiss.inEditMode = (dismiss.currentMenu.getSelectedItem().isChoice() || dismiss.currentMenu.getSelectedItem().isNumber()) && !dismiss.currentMenu.getSelectedItem().closesMenu();
                                if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                                    dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                                }

                                if( dismiss.currentMenu.getSelectedItem().isNumber() ){
                                    dismiss.currentMenu.getSelectedItem().increaseNumber(passes);
                                }

                                dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                            }
                        }
                    }
                }
            } else{
                dismiss.inEditMode = false;
            }

            // Once the menu has closed, the parent chain is walked from the current menu upward,
            // disposing each one. menuItems is then emptied, trimmed and dropped, and currentMenu
            // is nulled so the next command opens a fresh menu.
            if( !dismiss.inEditMode && dismiss.currentMenu != null ){
                // release all open menus
                MenuList x = dismiss.currentMenu;
                while( x != null ){
                    MenuList y = x.getParent();
                    x.dispose();
                    x = y;
                }

                if( dismiss.currentMenu.getParent() != null ){
                    dismiss.currentMenu.getParent().dispose();
                }

                dismiss.currentMenu.dispose();
                if( dismiss.menuItems != null ){
                    dismiss.menuItems.removeAllElements();
                    dismiss.menuItems.trimToSize();
                    dismiss.menuItems = null;
                }

                dismiss.currentMenu = null;
            }

            // The menu layer consumes the key, so neither the screen handlers nor lastAction see
            // it.
            repaint();
            serviceRepaints();
            return;
        }

        // --- Text panel overlay (keys 12-15 scroll, any other key dismisses) ---
        if( activeAlert != null ){
            int key2 = command;
            Canvas doNothing1 = this;
            // Keys 14 and 15 call the same scroll methods as 12 and 13 but pass true. Exceptions
            // from the panel are swallowed, so a failing scroll still repaints and returns.
            try{
                if( key2 == 12 && activeAlert != null ){
                    activeAlert.scrollUp(false);
                } else if( key2 == 14 && activeAlert != null ){
                    activeAlert.scrollUp(true);
                } else if( key2 == 13 && activeAlert != null ){
                    activeAlert.scrollDown(false);
                } else if( key2 == 15 && activeAlert != null ){
                    activeAlert.scrollDown(true);
                } else{
                    activeAlert = null;
                }
            } catch( Exception exception ){
            }

            doNothing1.repaint();
            doNothing1.serviceRepaints();
            return;
        }

        // Screen-switch commands run before focus mode and the per-mode switch, so after setMode
        // the same command also reaches the new mode's handler. For example, command 3 ends in the
        // mode 2 handler, which clears dragging.
        switch( command ){
            case 0:
                // Command 0 and commands 27–38 run the action configured for that key in Settings.
                runCommand(command, Settings.zeroKeyAction);
                break;
            case 1: {
                JourneyCanvas b = this;
                if( mode == 0 ){
                    // Pressing 1 again in mode 0 advances the slide cyclically: with 3 slideDefs,
                    // index 2 goes to 0. From another mode it switches to mode 0 at the saved
                    // slide.
                    b.argValues[0] = (b.argValues[0] + 1) % Settings.slideDefs.length;
                } else{
                    b.setMode((byte)0);
                }

                b.loadSlideData();
                shortPause = currentTime;
                break;
            }
            case 2: {
                JourneyCanvas b = this;
                // An empty filtered list is rebuilt first so the list screen has entries.
                if( TrackStore.filteredWaypoints.size() == 0 ){
                    TrackStore.rebuildCategoryList();
                }

                try{
                    // In mode 1 the sort order flips while the cursor stays on the same waypoint,
                    // found again by indexOf after sorting. If that waypoint's zoom differs from
                    // the current category, the category switches to it and the list is rebuilt.
                    if( b.mode == 1 ){
                        b.ascending = !b.ascending;
                        Waypoint x = (Waypoint)TrackStore.filteredWaypoints.elementAt(b.listIndex);
                        TrackStore.sortWaypoints(b.ascending, false);
                        Waypoint v = x;
                        JourneyCanvas b2 = b;
                        if( activeListIndex != v.zoom ){
                            activeListIndex = v.zoom;
                            TrackStore.rebuildCategoryList();
                        }

                        b2.listIndex = TrackStore.filteredWaypoints.indexOf(v);
                        // Centres the cursor: listIndex 20 with 10 visible rows gives max(0, 1 +
                        // 20 - 5) = 16. Neither correction applies, since 20 is not below 16 and
                        // is below 16 + 9.
                        b2.listScrollTop = Math.max(0, 1 + b2.listIndex - b2.listVisibleCount / 2);
                        if( b2.listIndex < b2.listScrollTop ){
                            b2.listScrollTop = b2.listIndex;
                        }

                        if( b2.listIndex >= b2.listScrollTop + b2.listVisibleCount - 1 ){
                            b2.listScrollTop = b2.listIndex - b2.listVisibleCount + 1;
                        }
                    } else if( TrackStore.filteredWaypoints.size() < 100 ){
                        TrackStore.sortWaypoints(b.ascending, false);
                    } else{
                        new ActionThread(b, (short)12, b.ascending ? 1 : 0);
                    }
                } catch( Exception e ){
                    // A failure is logged under "WPTSELECT", and the mode still switches to the
                    // list.
                    Settings.logError(e.toString(), "WPTSELECT");
                }

                b.setMode((byte)1);
                shortPause = currentTime;
                break;
            }
            case 3: {
                JourneyCanvas b = this;
                if( mode == 2 ){
                    // Pressing 3 again in route mode moves to the nearest route point and selects
                    // it when one exists.
                    TrackStore.advanceToNearestRoutePoint();
                    if( TrackStore.activeRouteIndex >= 0 ){
                        b.mapScreen.selection = TrackStore.activeRouteIndex;
                    }
                } else if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    b.mapScreen.zoomFactor = MathUtils.smoothValue(b.mapScreen.zoomFactor, TMJ.mapTiles[0].loaderThread);
                    b.mapScreen.displayScale = b.mapScreen.zoomFactor * Geodesy.metersPerUnit;
                }

                // Data-screen selections below -1 encode a route point as -2 - index, the encoding
                // command 9 writes. Decoding clamps to the route: a selection of -5 gives point 3.
                if( b.mode == 8 && Settings.sectionFlagsG[26] && TrackStore.activeRoutePoint != null && b.dataScreen.getSelected() < -1 ){
                    b.mapScreen.selection = Math.max(0, Math.min(-b.dataScreen.getSelected() - 2, TrackStore.routePoints.size() - 1));
                }

                b.setMode((byte)2);
                shortPause = currentTime;
                break;
            }
            case 4: {
                JourneyCanvas b = this;
                clearRequested = false;
                // Leaving mode 5 with routing enabled and a non-zero preview point moves the map
                // centre to the preview. Zero latitude and longitude together count as no preview.
                if( b.mode == 5 && Settings.routeEnabled && (Settings.currentProfile > 0 || b.mapScreen.routeLine != null && Geofence.fences.size() > 0) && (b.mapScreen.previewLatitude != 0.0D || b.mapScreen.previewLongitude != 0.0D) ){
                    Settings.sectionFlagsC[17] = Settings.sectionFlagsE[17];
                    b.mapScreen.latitude = b.mapScreen.previewLatitude;
                    b.mapScreen.longitude = b.mapScreen.previewLongitude;
                    Geodesy.setLatitude(b.mapScreen.latitude);
                    b.mapScreen.scale = b.mapScreen.zoom * Geodesy.metersPerUnit;
                } else if( b.mode == 3 ){
                    // A second, fourth and so on consecutive press of 4 in mode 3 runs a full
                    // mapScreen update. The first press of a run resets zoom from screenWidth ÷
                    // profileDistance × 111319 ÷ metersPerUnit and does a lighter update.
                    if( (lastAlertType % 2) == 1 ){
                        Settings.sectionFlagsC[17] = false;
                        b.mapScreen.update(true, true, true, true, true, true, false);
                    } else{
                        Settings.sectionFlagsC[17] = false;
                        b.mapScreen.zoom = (double)JourneyCanvas.screenWidth / Settings.profileDistance * 111319.0D / Geodesy.metersPerUnit;
                        b.mapScreen.scale = b.mapScreen.zoom * Geodesy.metersPerUnit;
                        b.mapScreen.update(true, false, false, false, false, false, false);
                    }
                } else if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    b.mapScreen.zoom = MathUtils.smoothValue(b.mapScreen.zoom, TMJ.mapTiles[0].loaderThread);
                    b.mapScreen.scale = b.mapScreen.zoom * Geodesy.metersPerUnit;
                }

                b.setMode((byte)3);
                b.needsRedraw = true;
                break;
            }
            case 5: {
                JourneyCanvas b = this;
                clearRequested = false;
                if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    // Smoothing is done on rawZoom × 0.85 and the result divided back: a rawZoom
                    // of 100 is smoothed as 85, and the result is divided by 0.85.
                    b.mapScreen.rawZoom = MathUtils.smoothValue(b.mapScreen.rawZoom * 0.85D, TMJ.mapTiles[0].loaderThread) / 0.85D;
                    b.mapScreen.zoomPx = b.mapScreen.rawZoom * Geodesy.metersPerUnit;
                }

                b.setMode((byte)4);
                b.needsRedraw = true;
                break;
            }
            case 6: {
                JourneyCanvas b = this;
                clearRequested = false;
                if( b.mode == 5 ){
                    // Inside an enabled geofence, the preview centres on the smoothed GPS point.
                    // Otherwise it centres on the fence bounds' midpoint: south 10 and north 12
                    // give latitude 11.
                    if( Geofence.isEnabled() && Geofence.containsPoint(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude) ){
                        b.mapScreen.previewLatitude = JourneyTracker.smoothedPoint.latitude;
                        b.mapScreen.previewLongitude = JourneyTracker.smoothedPoint.longitude;
                    } else if( Geofence.isEnabled() && Geofence.hasBounds() ){
                        Settings.sectionFlagsE[17] = false;
                        b.mapScreen.previewLatitude = (Geofence.bounds().south + Geofence.bounds().north) / 2.0D;
                        b.mapScreen.previewLongitude = (Geofence.bounds().west + Geofence.bounds().east) / 2.0D;
                    }
                } else if( b.mode == 3 && Settings.routeEnabled ){
                    Settings.sectionFlagsE[17] = Settings.sectionFlagsC[17];
                    if( Settings.sectionFlagsH[18] ){
                        Tile.clearAll();
                    }

                    b.mapScreen.previewLatitude = b.mapScreen.latitude;
                    b.mapScreen.previewLongitude = b.mapScreen.longitude;
                } else if( Settings.sectionFlagsH[18] ){
                    Tile.clearAll();
                }
                b.setMode((byte)5);
                // Tile size is refreshed after the mode change, for the mode now active.
                MapTile.updateTileSize();
                break;
            }
            case 7: {
                JourneyCanvas b = this;
                // Pressing 7 again in mode 6 advances the grid page cyclically over
                // Settings.gridDefs; from another mode it opens mode 6 at the saved page.
                if( mode == 6 ){
                    b.argValues[3] = (b.argValues[3] + 1) % Settings.gridDefs.length;
                } else{
                    b.setMode((byte)6);
                }

                b.helpScreen.loadPage(b.argValues[3]);
                break;
            }
            case 8: {
                JourneyCanvas b = this;
                clearRequested = false;
                if( b.mode == 7 ){
                    // Without animation modeIndex cycles 0→1→2→0; with animation it alternates
                    // between 0 and 2, and a 1 goes to 0.
                    if( !b.animating ){
                        b.mapScreen.modeIndex = (byte)((b.mapScreen.modeIndex + 1) % 3);
                    } else if( b.mapScreen.modeIndex == 0 ){
                        b.mapScreen.modeIndex = 2;
                    } else{
                        b.mapScreen.modeIndex = 0;
                    }

                    // In modeIndex 2 with a following track point, bearing is baseBearing minus
                    // the bearing from the current to the next track point. It is then wrapped
                    // into -180…180: 10 - 300 = -290 becomes 70.
                    if( Settings.sectionFlagsF[17] && b.mapScreen.modeIndex == 2 && b.mapScreen.routeIndex >= 0 && b.mapScreen.routeIndex < TrackStore.trackPoints.size() - 1 ){
                        try{
                            b.mapScreen.bearing = b.mapScreen.baseBearing - (int)TrackPoint.bearing((TrackPoint)TrackStore.trackPoints.elementAt(b.mapScreen.routeIndex), (TrackPoint)TrackStore.trackPoints.elementAt(b.mapScreen.routeIndex + 1));

                            while( b.mapScreen.bearing > 180.0F ){
                                b.mapScreen.bearing -= 360.0F;
                            }

                            while( b.mapScreen.bearing < -180.0F ){
                                b.mapScreen.bearing += 360.0F;
                            }
                        } catch( Exception e ){
                            System.out.print("2-" + e.toString());
                        }
                    }
                } else if( b.mode == 8 ){
                    // Coming from the data screen, the map's route index follows the data screen
                    // selection unless flag G[17] is set.
                    if( !Settings.sectionFlagsG[17] && Settings.sectionFlagsF[17] ){
                        b.mapScreen.routeIndex = b.dataScreen.getSelected();
                    }
                } else if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    b.mapScreen.tilt = MathUtils.smoothValue(b.mapScreen.tilt, TMJ.mapTiles[0].loaderThread);
                    b.mapScreen.tiltDeg = b.mapScreen.tilt * Geodesy.metersPerUnit;
                }

                b.setMode((byte)7);
                b.needsRedraw = true;
                break;
            }
            case 9: {
                JourneyCanvas b = this;
                if( mode == 8 ){
                    Settings.sectionFlagsG[17] = false;
                    // Alternate presses of 9 in mode 8 rebuild the axes at the first section
                    // (count even) or the last section (count odd).
                    if( (lastAlertType % 2) == 0 ){
                        b.dataScreen.rebuildAxes(true, 0);
                    } else{
                        b.dataScreen.rebuildAxes(true, TrackStore.trackSections.size() - 1);
                    }
                } else if( b.mode == 7 ){
                    if( !Settings.sectionFlagsG[17] && Settings.sectionFlagsF[17] ){
                        b.dataScreen.scrollToIndex(b.mapScreen.routeIndex);
                    }
                } else if( b.mode == 2 && Settings.sectionFlagsG[26] && TrackStore.activeRoutePoint != null && !Settings.sectionFlagsG[17] && b.mapScreen.selection >= TrackStore.activeRouteIndex ){
                    b.dataScreen.scrollToIndex(-2 - b.mapScreen.selection);
                }

                b.setMode((byte)8);
                break;
            }
            case 17: {
                JourneyCanvas dismiss2 = this;
                shortPause = currentTime;
                // Command 17 opens menu 1 from any mode and records the waypoint under the list
                // cursor even when the list is not showing.
                if( dismiss2.listIndex >= 0 && dismiss2.listIndex < TrackStore.filteredWaypoints.size() ){
                    dismiss2.selectedWaypoint = (Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss2.listIndex);
                }

                dismiss2.currentMenu = new MenuList((short)1, null, dismiss2);
                dismiss2.inEditMode = true;
                dismiss2.updateCurrentPosition();
                break;
            }
            case 18: {
                JourneyCanvas dismiss2 = this;
                int menuType = 0;
                // Each display mode has its own menu id; mode 9 and any unlisted mode open no
                // menu, and the key only stamps shortPause.
                if( dismiss2.mode == 0 ){
                    menuType = 40;
                } else if( dismiss2.mode == 3 ){
                    menuType = 8;
                } else if( dismiss2.mode == 1 ){
                    menuType = 10;
                } else if( dismiss2.mode == 10 ){
                    menuType = 6;
                } else if( dismiss2.mode == 5 ){
                    menuType = 7;
                } else if( dismiss2.mode == 2 ){
                    menuType = 11;
                } else if( dismiss2.mode == 4 ){
                    menuType = 17;
                } else if( dismiss2.mode == 6 ){
                    menuType = 89;
                } else if( dismiss2.mode == 7 ){
                    menuType = 50;
                } else if( dismiss2.mode == 8 ){
                    menuType = 29;
                }

                if( menuType > 0 ){
                    if( dismiss2.listIndex >= 0 && dismiss2.listIndex < TrackStore.filteredWaypoints.size() ){
                        dismiss2.selectedWaypoint = (Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss2.listIndex);
                    }

                    dismiss2.currentMenu = new MenuList((short)menuType, null, dismiss2);
                    dismiss2.inEditMode = true;
                    dismiss2.updateCurrentPosition();
                }

                shortPause = currentTime;
                break;
            }
            case 27:
                runCommand(command, Settings.thresholdModes[0]);
                break;
            case 28:
                runCommand(command, Settings.thresholdModes[1]);
                break;
            case 29:
                runCommand(command, Settings.thresholdModes[2]);
                break;
            case 30:
                runCommand(command, Settings.thresholdModes[3]);
                break;
            case 31:
                runCommand(command, Settings.thresholdModes[4]);
                break;
            case 32:
                runCommand(command, Settings.thresholdModes[5]);
                break;
            case 33:
                runCommand(command, Settings.thresholdModes[6]);
                break;
            case 34:
                runCommand(command, Settings.thresholdModes[7]);
                break;
            case 35:
                runCommand(command, Settings.thresholdModes[8]);
                break;
            case 36:
                runCommand(command, Settings.thresholdModes[9]);
                break;
            case 37:
                runCommand(command, Settings.thresholdModes[10]);
                break;
            case 38:
                runCommand(command, Settings.thresholdModes[11]);
                break;
            default:
                break;
        }

        // --- Focus mode: keys move the focus, digits or select switch display mode ---
        if( focusIndex >= 0 ){
            int key3 = command;
            JourneyCanvas doNothing2 = this;
            if( key3 != 19 && key3 != 20 && key3 != 18 && key3 != 0 ){
                // Focus moves on a 3 × 3 grid numbered 0–8. Up adds 6 mod 9 (1 → 7), down adds 3,
                // left adds 8 (0 → 8) and right adds 1 (8 → 0), so left and right run on across
                // rows.
                if( key3 == 12 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 6) % 9);
                } else if( key3 == 13 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 3) % 9);
                } else if( key3 == 14 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 8) % 9);
                } else if( key3 == 15 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 1) % 9);
                } else if( key3 == 1 ){
                    doNothing2.setMode((byte)0);
                } else if( key3 == 2 ){
                    doNothing2.setMode((byte)1);
                } else if( key3 == 3 ){
                    doNothing2.setMode((byte)2);
                } else if( key3 == 4 ){
                    doNothing2.setMode((byte)3);
                } else if( key3 == 5 ){
                    doNothing2.setMode((byte)4);
                } else if( key3 == 6 ){
                    doNothing2.setMode((byte)5);
                } else if( key3 == 7 ){
                    doNothing2.setMode((byte)6);
                } else if( key3 == 8 ){
                    doNothing2.setMode((byte)7);
                } else if( key3 == 9 ){
                    doNothing2.setMode((byte)8);
                }
                // activate focused item
                else if( key3 == 16 || key3 == 17 ){
                    doNothing2.setMode(doNothing2.focusIndex);
                }
            } else{
                doNothing2.focusIndex = -1;
            }

            // Focus mode consumes the key, so the per-mode handler and lastAction are skipped.
            doNothing2.repaint();
            doNothing2.serviceRepaints();
            return;
        }

        // --- Per-screen key handling by display mode ---
        modeSwitch:
        switch( mode ){
            case 0:
                moveSelection(command, repeat);
                break;
            case 1: {
                boolean b2 = repeat;
                int x2 = command;
                JourneyCanvas dismiss3 = this;
                switch( x2 ){
                    case 10:
                        // show selected waypoint on the map
                        if( TrackStore.filteredWaypoints.size() > 0 && dismiss3.listIndex < TrackStore.filteredWaypoints.size() ){
                            dismiss3.mapScreen.latitude = ((Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.latitude;
                            dismiss3.mapScreen.longitude = ((Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.longitude;
                            dismiss3.mapScreen.previewLatitude = ((Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.latitude;
                            dismiss3.mapScreen.previewLongitude = ((Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.longitude;
                            if( dismiss3.lastMode == 5 && (Settings.currentProfile > 0 || Geofence.fences.size() > 0 && Geofence.containsPoint(dismiss3.mapScreen.latitude, dismiss3.mapScreen.longitude) ) ){
                                dismiss3.setMode((byte)5);
                                Settings.sectionFlagsE[17] = false;
                            } else{
                                dismiss3.setMode((byte)3);
                                Geodesy.setLatitude(dismiss3.mapScreen.latitude);
                                dismiss3.mapScreen.scale = dismiss3.mapScreen.zoom * Geodesy.metersPerUnit;
                                Settings.sectionFlagsC[17] = false;
                            }
                        }
                        break;
                    case 11:
                        // Opens an input screen with code 9 for the row under the cursor.
                        new InputScreen(dismiss3.midlet, dismiss3, 9, dismiss3.listIndex).show();
                        break;
                    case 12:
                        // scroll up
                        if( dismiss3.listIndex > 0 ){
                            if( JourneyCanvas.alertType > 70 && TrackStore.filteredWaypoints.size() > 30 ){
                                dismiss3.listIndex = Math.max(0, dismiss3.listIndex - 5);
                            } else if( JourneyCanvas.alertType > 40 && TrackStore.filteredWaypoints.size() > 20 ){
                                dismiss3.listIndex = Math.max(0, dismiss3.listIndex - 3);
                            } else{
                                --dismiss3.listIndex;
                            }

                            if( dismiss3.listIndex < dismiss3.listScrollTop ){
                                dismiss3.listScrollTop = dismiss3.listIndex;
                            }
                        } else if( !b2 ){
                            dismiss3.listIndex = Math.max(TrackStore.filteredWaypoints.size() - 1, 0);
                            dismiss3.listScrollTop = Math.max(dismiss3.listIndex - dismiss3.listVisibleCount + 1, 0);
                        }

                        shortPause = currentTime;
                        break;
                    case 13:
                        // scroll down
                        if( dismiss3.listIndex < TrackStore.filteredWaypoints.size() - 1 ){
                            if( JourneyCanvas.alertType > 70 && TrackStore.filteredWaypoints.size() > 30 ){
                                dismiss3.listIndex = Math.min(dismiss3.listIndex + 5, TrackStore.filteredWaypoints.size() - 1);
                            } else if( JourneyCanvas.alertType > 40 && TrackStore.filteredWaypoints.size() > 20 ){
                                dismiss3.listIndex = Math.min(dismiss3.listIndex + 3, TrackStore.filteredWaypoints.size() - 1);
                            } else{
                                ++dismiss3.listIndex;
                            }

                            // At scrollTop 0 with 10 visible rows, index 9 keeps top 0 and index
                            // 10 makes it 1.
                            if( dismiss3.listIndex >= dismiss3.listScrollTop + dismiss3.listVisibleCount - 1 ){
                                dismiss3.listScrollTop = dismiss3.listIndex - dismiss3.listVisibleCount + 1;
                            }
                        } else if( !b2 ){
                            dismiss3.listIndex = 0;
                            dismiss3.listScrollTop = 0;
                        }

                        shortPause = currentTime;
                        break;
                    case 14:
                        // previous category
                        dismiss3.menuSlots[activeListIndex] = (short)dismiss3.listIndex;
                        // Left steps the category back by one (adding 9 mod 10). Category 0 is
                        // skipped when there are no default waypoints and 9 when there are no
                        // search results, so 0 can go to 9 and then to 8. A held key stops at
                        // category 1.
                        if( !b2 || activeListIndex > 1 ){
                            activeListIndex = (byte)(((activeListIndex + 9) % 10));
                        }

                        if( activeListIndex == 0 && TrackStore.defaultWaypointCount == 0 ){
                            activeListIndex = 9;
                        }

                        if( activeListIndex == 9 && TrackStore.searchResults.size() == 0 ){
                            activeListIndex = 8;
                        }

                        dismiss3.listIndex = dismiss3.menuSlots[activeListIndex];
                        TrackStore.rebuildCategoryList();
                        TrackStore.sortWaypoints(dismiss3.ascending, false);
                        break;
                    case 15:
                        // next category
                        dismiss3.menuSlots[activeListIndex] = (short)dismiss3.listIndex;
                        // Right steps the category forward. A held key stops at 8, an empty search
                        // skips 9 to 0, and no default waypoints skips 0 to 1.
                        if( !b2 || activeListIndex < 8 ){
                            activeListIndex = (byte)((activeListIndex + 1) % 10);
                        }

                        if( activeListIndex == 9 && TrackStore.searchResults.size() == 0 ){
                            activeListIndex = 0;
                        }

                        if( activeListIndex == 0 && TrackStore.defaultWaypointCount == 0 ){
                            activeListIndex = 1;
                        }

                        dismiss3.listIndex = dismiss3.menuSlots[activeListIndex];
                        TrackStore.rebuildCategoryList();
                        TrackStore.sortWaypoints(dismiss3.ascending, false);
                        break;
                    case 16:
                        // toggle selected waypoint as the active one
                        if( TrackStore.filteredWaypoints.size() > 0 ){
                            // Pressing select on the active waypoint clears it. Any other row
                            // becomes active, and the bearing to it is recomputed.
                            if( TrackStore.activeWaypoint == (Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex) ){
                                TrackStore.activeWaypoint = null;
                            } else{
                                TrackStore.setActiveWaypoint((Waypoint)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex));
                                JourneyTracker.updateWaypointBearing();
                            }
                        } else{
                            TrackStore.activeWaypoint = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                boolean z = repeat;
                int x3 = command;
                JourneyCanvas b = this;
                // Set on every key in this mode, before the empty-route check.
                b.deadlineTime = currentTime + 500L;
                // With no route points this break leaves the mode switch, so dragging keeps its
                // value.
                if( TrackStore.routePoints.size() == 0 ){
                    break;
                }

                switch( x3 ){
                    case 10:
                        // 0.8 and 1.25 are reciprocals, so one zoom-in followed by one zoom-out
                        // returns to the same factor.
                        b.mapScreen.zoomFactor *= 0.8D;
                        b.mapScreen.displayScale = b.mapScreen.zoomFactor * Geodesy.metersPerUnit;
                        break modeSwitch;
                    case 11:
                        b.mapScreen.zoomFactor *= 1.25D;
                        b.mapScreen.displayScale = b.mapScreen.zoomFactor * Geodesy.metersPerUnit;
                        break modeSwitch;
                    case 12:
                        // Latitude moves by 3 ÷ displayScale per press, 0.003 at a scale of 1000.
                        // The point's ECEF form is refreshed and its mode reset to 0 before the
                        // route is recalculated.
                        if( b.dragging ){
                            // shift the selected point
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.latitude += 3.0D / b.mapScreen.displayScale;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // move selection up
                            if( b.mapScreen.selection > 0 ){
                                --b.mapScreen.selection;
                                if( b.mapScreen.selection < b.mapScreen.scrollTop ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection;
                                }
                            } else if( b.mapScreen.selection == 0 && !z ){
                                b.mapScreen.selection = TrackStore.routePoints.size() - 1;
                            }
                        }
                        break modeSwitch;
                    case 13:
                        if( b.dragging ){
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.latitude -= 3.0D / b.mapScreen.displayScale;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // move selection down
                            if( b.mapScreen.selection < TrackStore.routePoints.size() - 1 ){
                                ++b.mapScreen.selection;
                                // Keeps the selection within the pageRows rows shown from
                                // scrollTop.
                                if( b.mapScreen.selection >= b.mapScreen.scrollTop + b.mapScreen.pageRows - 1 ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection - b.mapScreen.pageRows + 1;
                                }
                            } else if( b.mapScreen.selection == TrackStore.routePoints.size() - 1 && !z ){
                                b.mapScreen.selection = 0;
                            }
                        }
                        break modeSwitch;
                    case 14:
                        // Longitude moves by 3 ÷ zoomFactor, unlike latitude, which uses
                        // displayScale.
                        if( b.dragging ){
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.longitude -= 3.0D / b.mapScreen.zoomFactor;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // selection up by 10
                            if( b.mapScreen.selection > 0 ){
                                b.mapScreen.selection -= 10;
                                if( b.mapScreen.selection < 0 ){
                                    b.mapScreen.selection = 0;
                                }

                                if( b.mapScreen.selection < b.mapScreen.scrollTop ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection;
                                }
                            }
                        }
                        break modeSwitch;
                    case 15:
                        if( b.dragging ){
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.longitude += 3.0D / b.mapScreen.zoomFactor;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).point.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // selection down by 10
                            if( b.mapScreen.selection < TrackStore.routePoints.size() - 1 ){
                                b.mapScreen.selection += 10;
                                if( b.mapScreen.selection > TrackStore.routePoints.size() - 1 ){
                                    b.mapScreen.selection = TrackStore.routePoints.size() - 1;
                                }

                                if( b.mapScreen.selection >= b.mapScreen.scrollTop + b.mapScreen.pageRows - 1 ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection - b.mapScreen.pageRows + 1;
                                }
                            }
                        }
                        break modeSwitch;
                    case 16:
                        // Select toggles the active route point: choosing it again resets the
                        // route state. The route is recalculated either way.
                        if( !b.dragging ){
                            if( TrackStore.activeRoutePoint == (MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection) ){
                                TrackStore.resetRouteState();
                            } else{
                                TrackStore.setActiveRoutePoint(b.mapScreen.selection);
                            }
                            TrackStore.recalculateRoute();
                            break modeSwitch;
                        }
                        // Select while dragging, and any other command, drop out to the line below
                        // and end dragging.
                        break;
                    default:
                        break;
                }

                b.dragging = false;
                break;
            }
            case 3:
                mapScreen.handleKey(command, alertType);
                break;
            case 4:
                mapScreen.handleMove(command, alertType);
                break;
            case 5:
                mapScreen.handleZoom(command, alertType);
                break;
            case 6: {
                int key = command;
                JourneyCanvas b = this;
                // Left steps the page back, but any result below 2 wraps to the last page; with 6
                // gridDefs, page 2 goes to 5. Pages 0 and 1 are reached only with up and down.
                if( key == 14 ){
                    b.argValues[3] = (b.argValues[3] + Settings.gridDefs.length - 1) % Settings.gridDefs.length;
                    if( b.argValues[3] < 2 ){
                        b.argValues[3] = Settings.gridDefs.length - 1;
                    }
                } else if( key == 15 ){
                    // Right steps forward, and a wrap below 2 lands on 2: with 6 gridDefs, page 5
                    // goes to 2.
                    b.argValues[3] = (b.argValues[3] + 1) % Settings.gridDefs.length;
                    if( b.argValues[3] < 2 ){
                        b.argValues[3] = 2;
                    }
                } else if( key == 12 ){
                    // Up and down both toggle between pages 0 and 1; from page 4, (4 + 1) % 2
                    // gives 1.
                    b.argValues[3] = (b.argValues[3] + 1) % 2;
                } else if( key == 13 ){
                    b.argValues[3] = (b.argValues[3] + 1) % 2;
                } else if( key == 16 ){
                    Settings.showRouteNames = !Settings.showRouteNames;
                }

                b.helpScreen.loadPage(b.argValues[3]);
                break;
            }
            case 7:
                mapScreen.handleRotate(command, alertType);
                break;
            case 8:
                dataScreen.handleKey(command, alertType);
                break;
            default:
                break;
        }

        // The layers that return early (the followingLive sequence, menu, text panel, focus mode)
        // leave lastAction unchanged, so same-key counting sees only commands that reach this
        // point.
        lastAction = command;
        // Auto-repeated keys queue a repaint only when not busy and never wait for it; a fresh
        // press also calls serviceRepaints so the screen is drawn before returning.
        if( canDraw && (!repeat || !busy) ){
            repaint();
        }

        if( !repeat && canDraw ){
            serviceRepaints();
        }

    }
}
