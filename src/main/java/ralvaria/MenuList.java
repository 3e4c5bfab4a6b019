/*
 * Builds and holds one on-screen menu as a Vector of SettingItem rows. The rows, labels, initial
 * checks and title come from a numeric menu type and from global state in Settings, TrackStore,
 * BluetoothGpsReader, TMJ and the owning JourneyCanvas. Both constructors store the owner and call
 * buildMenu, which dispatches on the type, hands the remaining types to buildOptionsMenu, and adds
 * an "{empty}" row when nothing else was added. The canvas then drives selection, scrolling and
 * keypad letter search through the protected accessors. Map-index lists of more than 40 rows are
 * sorted on a background thread through run(); until that sort ends the locked flag is set and
 * isUnlocked() reports false.
 */
package ralvaria;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The menu rows are the Vector's own elements, and every element is cast to SettingItem on read,
 * so only SettingItem objects may be added. Methods reach the elements through super so that row
 * access does not depend on any overriding in this class.
 */
public final class MenuList extends Vector implements Runnable {
    /**
     * Starts true and is cleared by finishLoading, wrapText or markBuilt. Menus whose branch calls
     * none of these keep reporting isLoading() as true.
     */
    private boolean loading = true;
    /**
     * Set only by markBuilt, which runs in menus 12, 13, 44, 45, 46 and 85 and at the end of every
     * name sort.
     */
    private boolean built = false;
    /**
     * When set, dispose() asks TrackStore to rebuild its track sections after the rows are
     * dropped.
     */
    private boolean notifyOnClear = false;
    private boolean enabled = false;
    /**
     * Set to true while the POI category list (85) or a map index (42/43) is built, and cleared at
     * the end of sortItems. For lists sorted on the background thread it therefore stays true
     * until the sort finishes.
     */
    private boolean locked = false;
    /**
     * Set only for the street index (42). It makes the name sort remove rows whose title equals
     * their neighbour's, and sortItems resets it afterwards.
     */
    private boolean removeDuplicates = false;
    private boolean flagged = false;
    /**
     * Set by the five-argument constructor, and read by menu 92 to choose its short button labels.
     */
    protected boolean topLevel = false;
    private MenuList parent = null;
    private String title = "";
    private String searchText = "";
    /**
     * Lines of explanatory text that some menus show above their rows. It is null when the menu
     * has no text or when wrapping produced no lines.
     */
    private String[] wrappedLines = null;
    private short selectedIndex = 0;
    private short menuType = 0;
    private short scrollTop = 0;
    /**
     * Timestamp and code of the previous key press, used by handleKey to tell a repeated tap from
     * a new letter.
     */
    private long lastKeyTime = 0L;
    private int lastKey = 0;
    /**
     * Counts quick repeated taps of the same key and picks which letter of that key's group is
     * used.
     */
    private int keyRepeat = 0;
    /**
     * First row that keypad search looks at. Header rows and group rows placed before a sorted
     * block sit below this index, so a search never lands on them.
     */
    private int searchFrom = 0;
    private JourneyCanvas owner = null;
    /**
     * The row that opened this menu. Menu 19 reads its getNoneIndex() as a folder id, and menu 43
     * reads its getValue() as a type filter.
     */
    private SettingItem anchorItem = null;
    /**
     * Sort order for sortItems: 0 sorts by title, and any other value sorts by distance from the
     * smoothed current position. Map-index menus copy it from Settings.sortIndex.
     */
    private byte sortMode = 0;

    /**
     * Builds menuType immediately; anchorItem may be null except for menus that read it (19, and
     * 43 when filtering).
     */
    public MenuList(short menuType, SettingItem anchorItem, JourneyCanvas owner) {
        this.menuType = menuType;
        // A request for menu 5 is turned into menu 92 when any of the three license fields is null
        // or empty, so the account menu appears instead. For example, a set email and code with an
        // empty user name still give menu 92.
        if(this.menuType == 5 && (Settings.licenseEmail == null || Settings.licenseEmail.equals("") || Settings.licenseCode == null || Settings.licenseCode.equals("") || Settings.licenseUser == null || Settings.licenseUser.equals(""))) {
            this.menuType = 92;
        }

        this.owner = owner;
        this.anchorItem = anchorItem;
        this.buildMenu();
    }

    /**
     * Ignores the requested type, the anchor and both booleans, and always builds menu 92 as a
     * top-level menu with the short "Login"/"Sign-up"/"Not now" labels.
     */
    public MenuList(short menuType, SettingItem anchorItem, JourneyCanvas owner, boolean ignoredFirst, boolean ignoredSecond) {
        this.menuType = 92;
        this.owner = owner;
        this.anchorItem = null;
        this.flagged = false;
        // topLevel must be set before buildMenu runs, because menu 92 reads it while choosing
        // labels.
        this.topLevel = true;
        this.buildMenu();
    }

    protected final SettingItem itemAt(int index) {
        // Returns a fresh placeholder row titled "-" for an index at or past the end, so callers
        // drawing fixed-height pages need no bounds check. The index must not be negative, because
        // only the upper bound is tested before elementAt.
        return index < this.size()?(SettingItem)super.elementAt(index):new SettingItem("-", (short)0);
    }

    protected final SettingItem getSelectedItem() {
        // Reads selectedIndex without clamping, so the list must be non-empty. buildMenu keeps it
        // non-empty by adding "{empty}", but after dispose() this call throws.
        return (SettingItem)super.elementAt(this.selectedIndex);
    }

    private void finishLoading(boolean ignored) {
        this.loading = false;
    }

    protected final boolean isLoading() {
        return this.loading;
    }

    protected final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected final boolean isEnabled() {
        return this.enabled;
    }

    protected final boolean isFlagged() {
        return this.flagged;
    }

    private boolean isTopLevel() {
        return this.topLevel;
    }

    protected final boolean hasWrappedLines() {
        boolean result = false;
        if(this.wrappedLines != null) {
            result = true;
        }

        return result;
    }

    protected final String[] getWrappedLines() {
        return this.wrappedLines;
    }

    private void wrapText(String text) {
        // Wraps to the screen width minus a 20-pixel margin and one small cell, using the owner's
        // small and small-bold fonts.
        this.wrappedLines = TextPanel.wrapToArray(text, JourneyCanvas.screenWidth - 20 - JourneyCanvas.cellSizeSmall, this.owner.smallFont, this.owner.smallBoldFont);
        // An empty result is stored as null so that hasWrappedLines() reports false.
        if(this.wrappedLines.length == 0) {
            this.wrappedLines = null;
        } else {
            // One disabled row object is added several times, so every blank row is the same
            // instance and a change to one shows on all of them.
            SettingItem blank = new SettingItem(346, "Blank");
            blank.setEnabled(false);
            // reserve blank rows for the space taken by the wrapped text
            int blankRows = 1 + this.wrappedLines.length * JourneyCanvas.cellSizeSmall / JourneyCanvas.fontHeight4;
            while(blankRows-- > 0) {
                super.addElement(blank);
            }
        }

        // Clears loading even when no lines were produced.
        this.loading = false;
    }

    /**
     * Scans every row and, for each row where isRanged() is true, passes setWrap whether its value
     * equals the given one, so the matching row or rows get true and all other ranged rows get
     * false. Rows that are not ranged are left untouched.
     */
    protected final void setCheckedByValue(int value) {
        SettingItem item = null;

        for(int index = 0; index < this.size(); ++index) {
            item = (SettingItem)super.elementAt(index);
            if(item.isRanged()) {
                item.setWrap(item.getValue() == value);
            }
        }

    }

    private void markBuilt() {
        this.loading = false;
        this.built = true;
    }

    protected final boolean isBuilt() {
        return this.built;
    }

    protected final boolean isUnlocked() {
        // Negation of locked: it is false while a map-index or category list is being built or
        // sorted.
        boolean result = false;
        if(!this.locked) {
            result = true;
        }

        return result;
    }

    protected final String getSearchText() {
        return this.searchText;
    }

    /**
     * One-way switch: nothing in this class clears it again, so it stays on for the menu's
     * lifetime.
     */
    protected final void setNotifyOnClear() {
        this.notifyOnClear = true;
    }

    /**
     * Linear scan from searchFrom that selects the first row whose upper-cased title is
     * lexicographically at least the typed text. This assumes the rows from searchFrom on are
     * sorted by title. For example, with search text "C" and titles "Bank", "Cafe", "Dock", the
     * "Cafe" row is selected. If every title is smaller, the selection does not move.
     */
    private void selectFirstMatch() {
        SettingItem item = null;

        for(int index = this.searchFrom; index < this.size(); ++index) {
            item = (SettingItem)super.elementAt(index);
            // The title is upper-cased to match the keypad letters, which are all capitals, digits
            // or a space.
            if(item.getTitle().toUpperCase().compareTo(this.searchText) >= 0) {
                this.setSelectedIndex((short)index);
                break;
            }
        }

    }

    protected final void resetKeySearch() {
        this.searchText = "";
    }

    /**
     * Multi-tap text entry. A pause of more than 6 s starts a new search string. Pressing the same
     * key again within 1.5 s replaces the last letter with the next one in that key's group. Any
     * other press appends a new letter. For example, pressing 2 three times quickly gives "A",
     * then "B", then "C", and a fourth quick press gives "2". After each appended letter the list
     * jumps to the first matching row.
     */
    protected final void handleKey(int key, long time) {
        // Changes to search string over time
        if(time - this.lastKeyTime > 6000L) {
            this.searchText = "";
            this.keyRepeat = 0;
        } else if(time - this.lastKeyTime < 1500L && key == this.lastKey) {
            // Guards against trimming an empty string when the first press after a reset is itself
            // a quick repeat.
            if(this.searchText.length() > 0) {
                this.searchText = this.searchText.substring(0, this.searchText.length() - 1);
            }

            ++this.keyRepeat;
        } else {
            this.keyRepeat = 0;
        }

        String letters = null;
        if(key == 2) {
            letters = "ABC2";
        } else if(key == 3) {
            letters = "DEF3";
        } else if(key == 4) {
            letters = "GHI4";
        } else if(key == 5) {
            letters = "JKL5";
        } else if(key == 6) {
            letters = "MNO6";
        } else if(key == 7) {
            letters = "PQRS7";
        } else if(key == 8) {
            letters = "TUV8";
        } else if(key == 9) {
            letters = "WXYZ9";
        } else if(key == 11) {
            letters = " ";
        }

        if(letters != null) {
            // keyRepeat modulo the group size wraps around, so the sixth quick press of key 7
            // ("PQRS7") returns to "P".
            this.searchText = this.searchText + letters.charAt(this.keyRepeat % letters.length());
            this.selectFirstMatch();
        }

        // Recorded for every key, including keys with no letter group, so the next press is timed
        // against this one.
        this.lastKeyTime = time;
        this.lastKey = key;
    }

    protected final void setParent(MenuList parent) {
        this.parent = parent;
    }

    protected final MenuList getParent() {
        return this.parent;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the index of the first enabled row counting from the top, or 0 when no row is
     * enabled. Menu 92, for example, returns the first row after its disabled blank rows.
     */
    protected final int getLastSelectableIndex() {
        for(int index = 0; index < this.size(); ++index) {
            if(((SettingItem)super.elementAt(index)).isEnabled()) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Moves the selection to the first enabled row, but never past limit - 1, and resets the
     * scroll to the top. For example, with the first enabled row at 3 and a limit of 5, row 3 is
     * selected; with a limit of 2, row 1 is selected.
     */
    protected final void scrollToChecked(int limit) {
        int index;
        // With no enabled row the loop stops at size(), and the limit then decides the selection.
        for(index = 0; index < this.size() && !((SettingItem)super.elementAt(index)).isEnabled(); ++index) {
            ;
        }

        this.scrollTop = 0;
        this.selectedIndex = (short)Math.min(index, limit - 1);
    }

    /**
     * Chooses the first visible row in one of three ways. A list that fits on screen starts at 0.
     * With centring, the selection is kept in the middle but clamped at both ends. Otherwise an
     * explicit offset is clamped to the list. For example, with 20 rows and 7 visible (halfRows
     * 3): selection 2 gives top 0, selection 18 exceeds 20 - 7 + 3 = 16 and gives top 13, and
     * selection 10 gives top 7.
     */
    protected final void updateScroll(int offset, int visibleRows, boolean centreSelection) {
        int halfRows = visibleRows / 2;
        if(this.size() <= visibleRows) {
            this.scrollTop = 0;
        } else if(centreSelection) {
            if(this.selectedIndex < halfRows) {
                this.scrollTop = 0;
            } else if(this.selectedIndex > this.size() - visibleRows + halfRows) {
                this.scrollTop = (short)(this.size() - visibleRows);
            } else {
                this.scrollTop = (short)(this.selectedIndex - halfRows);
            }
        } else if(offset >= 0) {
            this.scrollTop = (short)Math.max(0, Math.min(offset, this.size() - visibleRows));
        }

    }

    protected final int getScrollTop() {
        return this.scrollTop;
    }

    /**
     * Negative indexes are ignored, and indexes past the end select the last row. On an empty list
     * that stores -1.
     */
    protected final void setSelectedIndex(short index) {
        if(index >= 0) {
            if(index < super.size()) {
                this.selectedIndex = index;
            } else {
                this.selectedIndex = (short)(super.size() - 1);
            }
        }

    }

    /**
     * Applies the smallest scroll change that keeps the selection on screen. For example, top 5,
     * selection 3 and 4 visible rows give max(min(5, 3), 0) = 3. Top 0, selection 9 and 4 visible
     * rows give max(0, 6) = 6.
     */
    protected final void keepSelectionVisible(int visibleRows) {
        this.scrollTop = (short)Math.max(Math.min(this.scrollTop, this.selectedIndex), this.selectedIndex - visibleRows + 1);
    }

    protected final int getSelectedIndex() {
        // Clamped because the list can shrink after selection, for example when the name sort
        // removes duplicate rows. It returns -1 on an empty list.
        return Math.min(this.selectedIndex, super.size() - 1);
    }

    protected final String getTitle() {
        return this.title;
    }

    protected final short getMenuId() {
        // Returns the final type, which may differ from the constructor argument because menu 5
        // can become 92.
        return this.menuType;
    }

    /**
     * Clears each row's text before dropping the rows. Rows shared between menus, such as
     * JourneyCanvas.btGpsItem and JourneyCanvas.disconnectPrompt in menus 9 and 91, are
     * cleared too. Selection, scroll position and search text are kept.
     */
    protected final void dispose() {
        // Each row's text is cleared before the rows are dropped.
        for(int index = 0; index < super.size(); ++index) {
            ((SettingItem)super.elementAt(index)).clearText();
        }

        super.removeAllElements();
        // trimToSize releases the backing array, so a disposed menu holds no row references.
        super.trimToSize();
        this.parent = null;
        this.title = "";
        // The rebuild runs after the rows are dropped, and only when setNotifyOnClear was called
        // on this menu.
        if(this.notifyOnClear) {
            TrackStore.rebuildTrackSections();
        }

    }

    private void setSearchFrom(int index) {
        this.searchFrom = index;
    }

    /**
     * Sorts the rows in place with a bubble sort. Each outer pass carries the smallest remaining
     * row backward to position start, and this takes quadratic time, which is why long lists are
     * sorted on a separate thread. Any exception, such as firstElement on an empty list, is
     * caught, and the clean-up after the try still runs. That clean-up clears locked and
     * removeDuplicates and appends the row count to the title.
     */
    private void sortItems(boolean repaintWhileSorting) {
        try {
            // The interval between repaints grows with the list but is never below 10 passes. For
            // example, 500 rows give a repaint every 25 passes, and 100 rows give one every 10.
            int repaintStep = Math.max(this.size() / 20, 10);
            int start = 0;
            // A first row with item id 342 is the "Sort by" header added by the map-index menus,
            // and it is kept out of the sort.
            if(((SettingItem)super.firstElement()).getItemId() == 342) {
                start = 1;
            }

            if(this.sortMode == 0) {
                // SORT BY NAME
                for(; start < this.size(); ++start) {
                    for(int index = this.size() - 1; index > start; --index) {
                        // String.compareTo is case-sensitive, so lower-case titles sort after all
                        // upper-case ones, even though keypad search compares upper-cased titles.
                        int comparison = ((SettingItem)super.elementAt(index)).getTitle().compareTo(((SettingItem)super.elementAt(index - 1)).getTitle());
                        if(comparison < 0) {
                            Object swap = super.elementAt(index);
                            super.setElementAt(super.elementAt(index - 1), index);
                            super.setElementAt(swap, index - 1);
                        } else if(this.removeDuplicates && comparison == 0) {
                            super.removeElementAt(index);
                            if(this.selectedIndex > index) {
                                --this.selectedIndex;
                            }
                        }
                    }

                    // The canvas is repainted during a background sort so progress shows, but
                    // never during the synchronous sorts made with repaintWhileSorting false.
                    if(repaintWhileSorting && start % repaintStep == 1) {
                        ((Canvas)this.owner).repaint();
                    }
                }

                // Only the name sort marks the list as built; a distance sort leaves built as it
                // was.
                this.markBuilt();
            } else {
                // SORT BY DISTANCE
                for(int index = this.size() - 1; index >= start; --index) {
                    // Each row's getValue() is used as an index into owner.menuItems, which the
                    // map-index build filled in the same order it numbered the rows. The header
                    // row is below start and so is never looked up.
                    SettingItem item = (SettingItem)super.elementAt(index);
                    MapElement element = (MapElement)this.owner.menuItems.elementAt(item.getValue());
                    // The distance from JourneyTracker.smoothedPoint to the element's origin is
                    // cached in the row's fraction field, so the compare loop below does no
                    // geometry.
                    item.fraction = (float)GeoPoint.distanceToPoint(JourneyTracker.smoothedPoint, element.originX, element.originY);
                }

                for(; start < this.size(); ++start) {
                    for(int index = this.size() - 1; index > start; --index) {
                        if(((SettingItem)super.elementAt(index)).fraction < ((SettingItem)super.elementAt(index - 1)).fraction) {
                            Object swap = super.elementAt(index);
                            super.setElementAt(super.elementAt(index - 1), index);
                            super.setElementAt(swap, index - 1);
                        }
                    }

                    if(repaintWhileSorting && start % repaintStep == 1) {
                        ((Canvas)this.owner).repaint();
                    }
                }
            }

            // Once sorted, the header row is re-enabled and the first real row is locked. A list
            // with only the header is left as it was.
            if(((SettingItem)super.firstElement()).getItemId() == 342 && this.size() > 1) {
                ((SettingItem)super.firstElement()).setEnabled(true);
                ((SettingItem)super.elementAt(1)).lock(true);
            }
        } catch (Exception ex) {}
        // These three lines run whether or not the sort threw. For example, a street index with 36
        // streets plus the header ends up titled "Street Index [37]", because the count includes
        // the header.
        this.locked = false;
        this.removeDuplicates = false;
        this.title = this.title + " [" + this.size() + "]";
    }

    /**
     * Body of the background sort thread started by the map-index menus. It repaints with
     * progress, then repaints once more after the sort so the final order shows.
     */
    public final void run() {
        this.sortItems(true);
        ((Canvas)this.owner).repaint();
    }

    // Build menu items
    protected final void buildMenu() {
        // Picks the set of display flags for the screen the owner is showing. Several option menus
        // read these flags for their checkboxes, and menu 14 also writes to them.
        boolean[] flags;
        if(this.owner.mode == 4) {
            flags = Settings.sectionFlagsD;
        } else if(this.owner.mode == 7) {
            flags = Settings.sectionFlagsF;
        } else if(this.owner.mode == 5) {
            flags = Settings.sectionFlagsE;
        } else if(this.owner.mode == 2) {
            flags = Settings.visibleSectionsB;
        } else if(this.owner.mode == 8) {
            flags = Settings.featureFlags;
        } else {
            flags = Settings.sectionFlagsC;
        }

        // Rebuilding starts from an empty list, so buildMenu can be called again on the same
        // object to refresh labels and checks.
        super.removeAllElements();
        // Scratch slots for rows. Slot numbers do not give the display order, which is fixed by
        // the order of the addElement calls, and some branches fill slots they never add.
        SettingItem[] items = new SettingItem[22];
        SettingItem item = null;
        int index;
        if(this.menuType == 12) {
            // SELECT WAYPOINT TYPE
            this.setTitle("Waypoint Type");
            this.markBuilt();

            // The category menus list 111 entries through the Settings.categoryIndexes order
            // table, and each row keeps the category's real index as its value.
            for(index = 0; index < 111; ++index) {
                item = new SettingItem(75, Settings.categoryNames[Settings.categoryIndexes[index]]);
                item.setRange(1, Settings.categoryIndexes[index]);
                super.addElement(item);
            }
        } else if(this.menuType == 45) {
            // NEW WAYPOINT TYPE
            this.setTitle("New Waypoint Type");
            this.markBuilt();

            // Negative entries in groupIndexes are skipped, so only defined groups get a row.
            for(index = 0; index < Settings.groupIndexes.length; ++index) {
                if(Settings.groupIndexes[index] >= 0) {
                    item = new SettingItem(43, Settings.categoryNames[Settings.groupIndexes[index]]);
                    item.setRange(1, Settings.groupIndexes[index]);
                    super.addElement(item);
                }
            }

            // Keypad search starts after the group rows and covers only the category block below
            // them.
            this.setSearchFrom(this.size());

            for(index = 0; index < 111; ++index) {
                item = new SettingItem(43, Settings.categoryNames[Settings.categoryIndexes[index]]);
                item.setRange(1, Settings.categoryIndexes[index]);
                // The first category row is locked only when group rows come before it.
                if(index == 0 && this.size() > 0) {
                    item.lock(true);
                }
                super.addElement(item);
            }
        } else if(this.menuType == 44) {
            // NEW WAYPOINT TYPE
            this.setTitle("New Waypoint Type");
            this.markBuilt();

            // Same layout as menu 45: defined group rows, then the category rows, differing only
            // in the row action.
            for(index = 0; index < Settings.groupIndexes.length; ++index) {
                if(Settings.groupIndexes[index] >= 0) {
                    item = new SettingItem(42, Settings.categoryNames[Settings.groupIndexes[index]]);
                    item.setRange(1, Settings.groupIndexes[index]);
                    super.addElement(item);
                }
            }

            this.setSearchFrom(this.size());

            for(index = 0; index < 111; ++index) {
                item = new SettingItem(42, Settings.categoryNames[Settings.categoryIndexes[index]]);
                item.setRange(1, Settings.categoryIndexes[index]);
                if(index == 0 && this.size() > 0) {
                    item.lock(true);
                }
                super.addElement(item);
            }
        } else if(this.menuType == 46) {
            // NEW WAYPOINT TYPE
            this.setTitle("New Waypoint Type");
            this.markBuilt();

            // Same layout as menus 44 and 45, with its own row action.
            for(index = 0; index < Settings.groupIndexes.length; ++index) {
                if(Settings.groupIndexes[index] >= 0) {
                    item = new SettingItem(178, Settings.categoryNames[Settings.groupIndexes[index]]);
                    item.setRange(1, Settings.groupIndexes[index]);
                    super.addElement(item);
                }
            }

            this.setSearchFrom(this.size());

            for(index = 0; index < 111; ++index) {
                item = new SettingItem(178, Settings.categoryNames[Settings.categoryIndexes[index]]);
                item.setRange(1, Settings.categoryIndexes[index]);
                if(index == 0 && this.size() > 0) {
                    item.lock(true);
                }
                super.addElement(item);
            }
        } else if(this.menuType == 35) {
            // WAYPOINT GROUP
            this.setTitle("Set Waypoint Group");
            // The waypoint's zoom field is used as its group number, so owner.selectedWaypoint
            // must be non-null for this menu. The row of the current group is built checked.
            int currentGroup = this.owner.selectedWaypoint.zoom;

            // Groups 1 to 8 get a row each, and every label shows the group's waypoint count from
            // TrackStore.categoryCounts.
            for(int group = 1; group <= 8; ++group) {
                item = new SettingItem(132, Settings.groupNames[group] + " [" + TrackStore.categoryCounts[group] + "]", true, group == currentGroup, group);
                super.addElement(item);
            }
        } else if(this.menuType == 36) {
            // ACTIVE WAYPOINT GROUPS
            this.setTitle("Set Active Groups");

            for(index = 1; index <= 8; ++index) {
                item = new SettingItem(133, Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]", true, Settings.visibleGroups[index]);
                item.setRange(9, index);
                super.addElement(item);
            }
        } else if(this.menuType == 56) {
            // NEAREST WPT GROUPS (TOOLS MENU)
            this.setTitle("Set Active Groups");

            // Unlike menu 36, the nearest-waypoint and alert group menus also list group 0, giving
            // nine rows.
            for(index = 0; index <= 8; ++index) {
                item = new SettingItem(206, Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]", true, Settings.nearestGroups[index]);
                item.setRange(9, index);
                super.addElement(item);
            }
        } else if(this.menuType == 57) {
            // ALERT WPT GROUPS (TOOLS MENU)
            this.setTitle("Active Alert Groups");

            for(index = 0; index <= 8; ++index) {
                item = new SettingItem(207, Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]", true, Settings.alertGroups[index]);
                item.setRange(9, index);
                super.addElement(item);
            }
        } else if(this.menuType == 13) {
            // SELECT WPT TYPES...
            this.setTitle("Select Type(s)");
            // Two hidden helper rows come first, and setSearchFrom(2) below keeps keypad search
            // past them.
            items[0] = new SettingItem(80, "Show All Types");
            items[1] = new SettingItem(81, "Invert Types");
            items[0].setVisible(false);
            items[1].setVisible(false);
            super.addElement(items[0]);
            super.addElement(items[1]);
            this.markBuilt();
            this.setSearchFrom(2);

            for(index = 0; index < 111; ++index) {
                item = new SettingItem(79, Settings.categoryNames[Settings.categoryIndexes[index]], true, Settings.visibleIconTypes[Settings.categoryIndexes[index]]);
                item.setRange(1, Settings.categoryIndexes[index]);
                if(index == 0) {
                    item.lock(true);
                }
                super.addElement(item);
            }
        } else if(this.menuType == 37) {
            // IMPORT WAYPOINTS
            this.setTitle("Import Waypoints (OZI):");

            // One row for each of groups 1 to 8, with the group number as the row's value.
            for(index = 1; index <= 8; ++index) {
                item = new SettingItem(136, "Import to " + Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]");
                item.setRange(10, index);
                super.addElement(item);
            }
        } else if(this.menuType == 38) {
            // EXPORT WAYPOINTS (OZI)
            this.setTitle("Export Waypoints (OZI):");

            for(index = 1; index <= 8; ++index) {
                item = new SettingItem(137, "Export from " + Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]");
                item.setRange(10, index);
                super.addElement(item);
            }

            // The extra row carries -1 instead of a group number and stands for all active groups.
            item = new SettingItem(137, "Export Active Groups");
            item.setRange(10, -1);
            super.addElement(item);
        } else if(this.menuType == 47) {
            // EXPORT WAYPOINTS (OSM/XML)
            this.setTitle("Export Waypoints (OSM/XML):");

            for(index = 1; index <= 8; ++index) {
                item = new SettingItem(183, "Export from " + Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]");
                item.setRange(10, index);
                super.addElement(item);
            }

            item = new SettingItem(183, "Export Active Groups");
            item.setRange(10, -1);
            super.addElement(item);
        } else if(this.menuType == 58) {
            // EXPORT WAYPOINTS (GPX)
            this.setTitle("Export Waypoints (GPX):");

            for(index = 1; index <= 8; ++index) {
                item = new SettingItem(210, "Export from " + Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]");
                item.setRange(10, index);
                super.addElement(item);
            }

            item = new SettingItem(210, "Export Active Groups");
            item.setRange(10, -1);
            super.addElement(item);
        } else if(this.menuType == 39) {
            // CLEAR WPTS
            this.setTitle("Clear Waypoints");

            for(index = 1; index <= 8; ++index) {
                item = new SettingItem(138, "Clear " + Settings.groupNames[index] + " [" + TrackStore.categoryCounts[index] + "]");
                item.setRange(11, index);
                super.addElement(item);
            }

            item = new SettingItem(138, "Clear All Waypoints");
            // -1 here stands for all groups, matching the "Clear All Waypoints" label.
            item.setRange(11, -1);
            super.addElement(item);
        } else if(this.menuType == 76) {
            // CURRENT LOCATION MENU
            items[0] = new SettingItem(169, "New Waypoint", (short)45);
            items[1] = new SettingItem(47, "Append to Route");
            items[2] = new SettingItem(170, "Send via SMS");
            items[2].lock(true);
            items[3] = new SettingItem(247, "View Coordinates...");
            items[3].setRange(0, 0);
            items[4] = new SettingItem("Related Websites", (short)74);
            // Without a valid fix, the rows that use the current position are disabled.
            if(!BluetoothGpsReader.fixValid) {
                items[0].setEnabled(false);
                items[1].setEnabled(false);
            }

            // The title follows the same rule as the "Filtered"/"Current" labels elsewhere: a
            // paused track with averaged display shows the filtered location.
            this.setTitle(Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Location":"Current Location");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
        } else if(this.menuType == 3) {
            // MAP CENTRE LOCATION MENU
            items[0] = new SettingItem(169, "New Waypoint", (short)44);
            items[1] = new SettingItem(44, "New Routept: Append");
            items[1].lock(true);
            items[2] = new SettingItem(45, "New Routept: Before Next");
            items[3] = new SettingItem(46, "New Routept: After Next");
            // Inserting relative to the next route point needs an active route and an active
            // point.
            if(TrackStore.activeRouteIndex < 0 || TrackStore.activeRoutePoint == null) {
                items[2].setEnabled(false);
                items[3].setEnabled(false);
            }

            items[7] = new SettingItem(265, "Navigate to (online)");
            // Rows that act on a position store the owner's mode, so the action knows which
            // screen's centre to use.
            items[7].setRange(0, this.owner.mode);
            items[4] = new SettingItem(174, "Send via SMS");
            items[4].lock(true);
            items[5] = new SettingItem(247, "View Coordinates...");
            items[5].setRange(0, this.owner.mode);
            items[6] = new SettingItem("Related Websites", (short)75);
            // Modes 3, 5 and 7 show the map centre's coordinates as the title, and every other
            // mode uses a fixed label.
            if(this.owner.mode == 3) {
                this.setTitle(Formatter.formatLocation(this.owner.mapScreen.latitude, this.owner.mapScreen.longitude));
            } else if(this.owner.mode == 5) {
                this.setTitle(Formatter.formatLocation(this.owner.mapScreen.latitude, this.owner.mapScreen.longitude));
            } else if(this.owner.mode == 7) {
                this.setTitle(Formatter.formatLocation(this.owner.mapScreen.latitude, this.owner.mapScreen.longitude));
            } else {
                this.setTitle("Map Location");
            }

            // items[7] is added before items[4]; display order is set here, not by slot number.
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[7]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
        } else if(this.menuType == 80) {
            // FIND PLACE MENU
            items[0] = new SettingItem(258, "Find Place...");
            items[1] = new SettingItem(259, "Previous Search...");
            // Fewer than three characters in the last query, or no query at all, disables
            // "Previous Search".
            if(TrackStore.lastPlaceQuery == null || TrackStore.lastPlaceQuery.length() < 3) {
                items[1].setEnabled(false);
            }

            String[] radii = new String[]{"Global", "< 5km", "< 20km", "< 50km", "< 100km", "< 500km", "< 1000km"};
            items[2] = new SettingItem(261, "Search Radius", radii, Settings.searchRadiusIndex, false);
            this.setTitle("Find Place/Address");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
        } else if(this.menuType == 92) {
            // LOGIN/SIGNUP/ENTER CODE MENU
            this.setTitle("TMJ Account");
            // The text is wrapped and its blank rows are added before the buttons, so the buttons
            // start below the text area.
            this.wrapText("To use the web-based functions (Live Tracking, online Maps, Waypoint Syncing, Auto-Routing and Geocoding) please Login to your TrackMyJourney account or Sign-up for a new Account.");
            if(this.isTopLevel()) {
                items[0] = new SettingItem(348, "Login");
                items[1] = new SettingItem(347, "Sign-up");
                items[2] = new SettingItem(0, "Not now");
            } else {
                items[0] = new SettingItem(348, "Login to Existing Account");
                items[1] = new SettingItem(347, "Sign-up for New Account (via phone Browser)");
                items[2] = new SettingItem(3, "Enter TMJ Device Code Manually");
            }

            // Only the first button is locked, in both label variants.
            items[0].lock(true);
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
        } else if(this.menuType == 5) {
            // LIVE TRACKING OPTION MENU
            if(TMJ.connection.isActive()) {
                items[0] = new SettingItem(2, "Disable Upload");
            } else {
                items[0] = new SettingItem(2, "Enable Upload");
            }

            items[1] = new SettingItem("Waypoint Synchronisation", (short)72);
            items[2] = new SettingItem("Download Route", (short)20);
            items[11] = new SettingItem("Find Place", (short)80);
            items[12] = new SettingItem(275, "Send Live Location", true, Settings.sendLiveLocation);
            items[3] = new SettingItem(21, "Send Track", true, Settings.uploadTrack);
            items[4] = new SettingItem(22, "Send Pts From Start", true, Settings.sendFromStart);
            items[4].setEnabled(Settings.uploadTrack);
            items[5] = new SettingItem(129, "Auto-Adjust Update Interval", true, Settings.autoAdjustInterval);
            items[6] = new SettingItem(142, "Only Send On New Trackpoint", true, Settings.sendOnNewPointOnly);
            items[7] = new SettingItem(116, "Enable Upload at Startup", true, Settings.uploadAtStartup);
            items[10] = new SettingItem(162, "Upload Track Only");
            if(!Settings.uploadTrack || !Settings.sendFromStart || TrackStore.lastFlaggedIndex == TrackStore.trackPointCount) {
                items[10].setEnabled(false);
            }

            String[] intervals = new String[]{"1 sec", "5 secs", "10 secs", "15 secs", "20 secs", "30 secs", "45 secs", "60 secs", "90 secs", "3 mins", "5 mins", "10 mins", "15 mins", "30 mins", "60 mins"};
            // The three shortest intervals are always removed, and the stored interval is raised
            // to at least 15 seconds to match.
            intervals[0] = null;
            intervals[1] = null;
            intervals[2] = null;
            Settings.updateInterval = (short)Math.max(15, Settings.updateInterval);
            // Unregistered use removes every interval below 60 seconds and raises the stored value
            // to at least 60.
            if(!Settings.registered) {
                intervals[0] = null;
                intervals[1] = null;
                intervals[2] = null;
                intervals[3] = null;
                intervals[4] = null;
                intervals[5] = null;
                intervals[6] = null;
                Settings.updateInterval = (short)Math.max(60, Settings.updateInterval);
            }

            // Maps the interval in seconds to the entry that starts its band. For example, 45
            // falls in [45, 60) and gives index 6, "45 secs"; 60 gives index 7, "60 secs"; 200
            // gives index 9, "3 mins".
            int intervalIndex;
            if(Settings.updateInterval < 5) {
                intervalIndex = 0;
            } else if(Settings.updateInterval < 10) {
                intervalIndex = 1;
            } else if(Settings.updateInterval < 15) {
                intervalIndex = 2;
            } else if(Settings.updateInterval < 20) {
                intervalIndex = 3;
            } else if(Settings.updateInterval < 30) {
                intervalIndex = 4;
            } else if(Settings.updateInterval < 45) {
                intervalIndex = 5;
            } else if(Settings.updateInterval < 60) {
                intervalIndex = 6;
            } else if(Settings.updateInterval < 90) {
                intervalIndex = 7;
            } else if(Settings.updateInterval < 180) {
                intervalIndex = 8;
            } else if(Settings.updateInterval < 300) {
                intervalIndex = 9;
            } else if(Settings.updateInterval < 600) {
                intervalIndex = 10;
            } else if(Settings.updateInterval < 900) {
                intervalIndex = 11;
            } else if(Settings.updateInterval < 1800) {
                intervalIndex = 12;
            } else if(Settings.updateInterval < 3600) {
                intervalIndex = 13;
            } else {
                intervalIndex = 14;
            }

            items[13] = new SettingItem(309, "Transmit Interval", intervals, intervalIndex, true);
            items[13].lock(true);
            this.setTitle("Web Link");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[11]);
            // The live-location setting is forced on while this menu is built, and its own
            // checkbox row is not among the rows added.
            Settings.sendLiveLocation = true;
            super.addElement(items[13]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
            super.addElement(items[7]);
            String[] httpMethods = new String[]{"0", "1", "2"};
            // In debug mode an extra row appears whose selection is read from
            // Settings.waypointSymbolSet.
            if(Settings.debugMode) {
                super.addElement(new SettingItem(279, "HTTP Connection Method", httpMethods, Settings.waypointSymbolSet, false));
            }
        } else if(this.menuType == 86) {
            // OPENCELLID OPTIONS
            this.setTitle("OpenCellID Options");
            // The explanation is wrapped and placed above the checkboxes, as in menu 92.
            this.wrapText("These functions are for submitting/retrieving location data to/from the OpenCellID.org project. The \'Send Location\' option will periodically submit your Live Location (Latitude/Longitude) and Cell ID (a unique reference identifying the transmitter that your phone is communicating with) to the project. If you are not happy providing this information, please untick the \'Send\' option.");
            items[0] = new SettingItem(297, "Send Location/Cell Info to OpenCellID.org", true, Settings.sendCellInfo);
            items[0].setVisible(true);
            items[1] = new SettingItem(298, "Get Location from OpenCellID.org", true, Settings.cellIdLocation);
            items[2] = new SettingItem(308, "Notify when Location Received", true, Settings.notifyCellLocation);
            super.addElement(items[0]);
            super.addElement(items[1]);
        } else if(this.menuType == 72) {
            // WAYPOINT SYNCHRONISATION OPTION MENU
            this.setTitle("Waypoint Synchronisation");
            super.addElement(new SettingItem(14, "Update Waypoints Now"));
            String[] syncOptions = new String[]{"No Sync", "Sync All", "< 1km", "< 5km", "< 10km", "< 25km", "< 50km", "< 100km"};

            // One row for each group from 1 to 8, each with a sync-range choice list starting at
            // Settings.waypointLevels for that group.
            for(index = 1; index < 9; ++index) {
                items[index] = new SettingItem(234, Settings.groupNames[index], syncOptions, Settings.waypointLevels[index], true);
                items[index].setRange(13, index);
                super.addElement(items[index]);
            }

            // items[1] is the first group row added, so the lock goes on the Group 1 row.
            items[1].lock(true);
            items[9] = new SettingItem(235, "Remove Distant Waypoints", true, Settings.removeDistantWaypoints);
            items[9].lock(true);
            super.addElement(items[9]);
        } else if(this.menuType == 23) {
            // UNITS OPTION MENU
            String[] options = new String[]{"Metric", "Imperial", "Nautical", "Miles/Metres"};
            items[0] = new SettingItem(98, "Distance", options, Settings.distanceUnit, false);
            options = new String[]{"KMH", "MPH", "KTS", "m/s", "min:sec/km", "min:sec/M"};
            items[1] = new SettingItem(99, "Speed", options, Settings.units, false);
            options = new String[]{"Metres", "Feet"};
            items[2] = new SettingItem(96, "Altitude", options, Settings.altitudeUnit, false);
            options = new String[]{"m/min", "m/s", "ft/min"};
            items[3] = new SettingItem(106, "Vert.Speed", options, Settings.headingMode, false);
            options = new String[]{"D\u00b0M\'S\"", "D\u00b0M.MMM\'", "D.DDDDD\u00b0", "D\u00b0M\'S.SSS\""};
            items[4] = new SettingItem(97, "Lat/Long", options, Settings.textSize, false);
            options = new String[]{"None", "UK Grid Ref (6)", "UK Grid Ref (8)", "UK Grid Ref (East/North)", "UTM (WGS84 Datum)", "UTM (ED50 Datum)"};
            items[5] = new SettingItem(246, "Sec. Coords", options, Settings.gridColor, false);
            options = new String[]{"Metric", "Imperial"};
            items[6] = new SettingItem(251, "Area", options, Settings.unitSystem, false);
            options = new String[]{"Angle (eg 10\u00b0)", "Percent (eg 17%)", "Ratio (eg 1:5)"};
            items[8] = new SettingItem(292, "Gradient", options, Settings.gradientUnit, false);
            options = new String[]{"True", "Magnetic"};
            items[7] = new SettingItem(281, "Bearings", options, Settings.magneticMode, false);
            items[7].lock(true);
            items[9] = new SettingItem(282, "Magnetic Variation (" + Formatter.formatCoordinate(Settings.magneticVariation, "EW") + ")");
            this.setTitle("Units");
            // Display order: Distance, Speed, Altitude, Vert.Speed, Area, Gradient, Lat/Long, Sec.
            // Coords, Bearings, then the magnetic variation entry.
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[6]);
            super.addElement(items[8]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[7]);
            super.addElement(items[9]);
        } else if(this.menuType == 40) {
            // SELECT INFO PAGE MAIN
            this.setTitle("Select Info Page");

            // The two stopwatch rows are added only when action code 91 appears among the owner's
            // action codes, and the loop stops at the first match.
            for(index = 0; index < this.owner.actionCodes.length; ++index) {
                if(this.owner.actionCodes[index] == 91) {
                    super.addElement(new SettingItem(232, Settings.stopwatchRunning?"Stopwatch STOP":"Stopwatch START"));
                    super.addElement(new SettingItem(233, "Stopwatch RESET"));
                    break;
                }
            }

            for(index = 0; index < Settings.sectionDefs.length; ++index) {
                if(Settings.sectionDefs[index] != null && Settings.sectionDefs[index].length() > 0) {
                    // Each section definition is read as delimited tokens; the first token is
                    // skipped and the second becomes the row label.
                    DelimitedReader reader = new DelimitedReader(Settings.sectionDefs[index]);
                    reader.nextToken();
                    SettingItem pageItem = new SettingItem(145, reader.nextToken());
                    pageItem.setRange(0, index);
                    // Index 0 is locked only when stopwatch rows were added before it.
                    if(index == 0 && this.size() > 0) {
                        pageItem.lock(true);
                    }

                    super.addElement(pageItem);
                }
            }

            items[0] = new SettingItem(307, "Auto-Hide Field Labels", true, Settings.autoHideLabels);
            items[0].lock(true);
            super.addElement(items[0]);
        } else if(this.menuType == 89) {
            // GAUGE OPTIONS
            this.setTitle("Gauge Options");
            items[0] = new SettingItem(333, "Dark Background", true, Settings.darkGaugeBackground);
            items[1] = new SettingItem(323, "Show Sun Location on Gauges", true, Settings.showSunOnGauges);
            super.addElement(items[0]);
            super.addElement(items[1]);

            // Only non-empty gauge definitions get a row, labelled with the first token and
            // carrying the definition's index.
            for(index = 0; index < Settings.gridDefs.length; ++index) {
                if(Settings.gridDefs[index] != null && Settings.gridDefs[index].length() > 0) {
                    DelimitedReader reader = new DelimitedReader(Settings.gridDefs[index]);
                    item = new SettingItem(344, reader.nextToken());
                    item.setRange(0, index);
                    if(index == 0) {
                        item.lock(true);
                    }

                    super.addElement(item);
                }
            }
        } else if(this.menuType == 20) {
            // DOWNLOAD ROUTE FOLDERS MENU
            this.setTitle("TMJ Folders");
            super.addElement(new SettingItem(85, "Update Route List"));

            // One row per stored folder, labelled with its name, carrying its id, and opening menu
            // 19.
            for(index = 0; index < TrackStore.markers.size(); ++index) {
                item = new SettingItem(87, ((IdSequence)TrackStore.markers.elementAt(index)).name, (short)19);
                item.setRange(2, ((IdSequence)TrackStore.markers.elementAt(index)).id);
                if(index == 0) {
                    item.lock(true);
                }

                super.addElement(item);
            }
        } else if(this.menuType == 19) {
            // DOWNLOAD ROUTE MENU
            this.setTitle("Download Route");

            // Routes come from TrackStore.annotations and are added in stored order.
            for(index = 0; index < TrackStore.annotations.size(); ++index) {
                Waypoint route = (Waypoint)TrackStore.annotations.elementAt(index);
                // Needs anchorItem, the folder row this menu was opened from. Only routes whose
                // count equals that row's folder id are listed.
                if(route.count == this.anchorItem.getNoneIndex()) {
                    item = new SettingItem(86, route.name);
                    item.setRange(3, route.index);
                    super.addElement(item);
                }
            }
        } else if(this.menuType == 21) {
            // SELECT MAP FILE MENU
            this.setTitle("Select Map");
            super.addElement(new SettingItem(90, "Locate Map File"));

            for(index = 0; index < Settings.historyList.length; ++index) {
                if(Settings.historyList[index] != null && !Settings.historyList[index].equals("")) {
                    item = new SettingItem(89, "..." + Settings.historyList[index].substring(Settings.historyList[index].lastIndexOf(47)));
                    item.setRange(3, index);
                    if(index == 0) {
                        item.lock(true);
                    }

                    super.addElement(item);
                }
            }

            items[0] = new SettingItem(319, "Cache Recent Tiles", true, Settings.cacheRecentTiles);
            items[0].lock(true);
            items[1] = new SettingItem(325, "Alternate Map Loading", true, Settings.alternateMapLoading);
            super.addElement(items[0]);
            super.addElement(items[1]);
        } else if(this.menuType == 81) {
            // MAP SOURCE SELECT
            this.setTitle("Map Source");
            items[0] = new SettingItem("Offline - Open Local File", (short)21);
            items[1] = new SettingItem("Online - Download from Web", (short)82);
            super.addElement(items[0]);
            super.addElement(items[1]);
            // A stored online source preselects the second row.
            if(Settings.mapSource > 0) {
                this.setSelectedIndex((short)1);
            }
        } else if(this.menuType == 82) {
            // MAP STYLE SELECT
            this.setTitle("Online Map Style");
            // null entries keep each style's position equal to its stored map-source number minus
            // one, while removing it from the list. For example, the entry at index 2 stores
            // mapSource 3.
            String[] styles = new String[]{"OSM \'Mapnik\'", null, "OSM CycleMap", "CloudMade \'TMJ/Fresh\'", null, "CloudMade \'Mobile\'", null, "CloudMade \'Midnight Commander\'", "CloudMade \'Fresh\'", "CloudMade \'NoNames\'"};

            for(index = 0; index < styles.length; ++index) {
                if(styles[index] != null) {
                    items[20] = new SettingItem(274, styles[index], true, Settings.mapSource == index + 1, index + 1);
                    items[20].setVisible(true);
                    super.addElement(items[20]);
                    // The row matching the current source is selected as it is added.
                    if(Settings.mapSource == index + 1) {
                        this.setSelectedIndex((short)(this.size() - 1));
                    }
                }
            }

            items[0] = new SettingItem(161, "Map Status...");
            items[0].lock(true);
            items[1] = new SettingItem(149, "Reload Current Tiles");
            items[2] = new SettingItem(277, "Use Small Tiles If Available (Not cached)", true, Settings.useSmallTiles);
            items[3] = new SettingItem(278, "Skip Intermediate Zoom Levels", true, Settings.skipZoomLevels);
            super.addElement(items[0]);
            super.addElement(items[1]);
            // Small tiles are forced off while this menu is built, and that checkbox row is not
            // added.
            Settings.useSmallTiles = false;
            super.addElement(items[3]);
        } else if(this.menuType == 9) {
            // GPS DEVICE OPTION MENU
            items[0] = new SettingItem(121, "Log Options", (short)32);
            items[1] = new SettingItem(148, "Enter Manual Connection URL");
            items[5] = new SettingItem(269, "Replay Log File");
            // Once NMEA sentences are arriving, entering a manual URL and replaying a log are
            // disabled.
            if(BluetoothGpsReader.sentenceReceived) {
                items[1].setEnabled(false);
                items[5].setEnabled(false);
            }

            items[2] = new SettingItem(173, Settings.trackPaused?"Un-Pause Track Recording":"Pause Track Recording");
            items[2].lock(true);
            items[3] = new SettingItem(176, "Auto Un-Pause after " + Formatter.formatHeight((double)Settings.profileDistance), true, Settings.autoUnpause);
            items[4] = new SettingItem(220, "Show Averaged Loc. when Paused", true, Settings.showAveragedWhenPaused);
            items[6] = new SettingItem("GPS Options", (short)88);
            if(Settings.internalGps) {
                this.setTitle("Internal GPS Device");
                // JourneyCanvas.disconnectPrompt and btGpsItem are static rows shared across
                // menus, so their state and text are common to every menu that shows them.
                super.addElement(JourneyCanvas.disconnectPrompt);
                super.addElement(new SettingItem(13, "Auto-Connect", true, Settings.autoConnectGps));
                super.addElement(items[0]);
                super.addElement(items[6]);
                super.addElement(items[2]);
                super.addElement(items[3]);
                super.addElement(items[4]);
            } else {
                this.setTitle("GPS Device");
                // When the shared Bluetooth row is enabled and its text does not start with
                // "Disc", a link to menu 91 is shown in its place.
                if(JourneyCanvas.btGpsItem.isEnabled() && !JourneyCanvas.btGpsItem.getPlainText().startsWith("Disc")) {
                    super.addElement(new SettingItem("Bluetooth GPS", (short)91));
                } else {
                    super.addElement(JourneyCanvas.btGpsItem);
                }

                super.addElement(items[1]);
                super.addElement(items[5]);
                super.addElement(new SettingItem(13, "Auto-Connect", true, Settings.autoConnectGps));
                super.addElement(items[0]);
                super.addElement(items[6]);
                super.addElement(items[2]);
                super.addElement(items[3]);
                super.addElement(items[4]);
            }
        } else if(this.menuType == 91) {
            // BLUETOOTH GPS OPTION MENU
            this.setTitle("Bluetooth GPS Device");
            super.addElement(JourneyCanvas.btGpsItem);

            // Each stored device shows only the text before its first '#'. A '#' at position 0
            // leaves the whole string.
            for(index = 0; index < Settings.recentGpsDevices.length; ++index) {
                if(Settings.recentGpsDevices[index] != null && Settings.recentGpsDevices[index].length() > 0) {
                    String deviceName = Settings.recentGpsDevices[index];
                    int separator = deviceName.indexOf("#");
                    if(separator > 0) {
                        deviceName = deviceName.substring(0, separator);
                    }

                    item = new SettingItem(343, deviceName);
                    item.setRange(0, index);
                    // Device rows can be picked only while the shared Bluetooth row is enabled and
                    // no sentence has arrived yet.
                    item.setEnabled(JourneyCanvas.btGpsItem.isEnabled() && !BluetoothGpsReader.sentenceReceived);
                    if(index == 0) {
                        item.lock(true);
                    }

                    super.addElement(item);
                }
            }

            // A size below 2 means only the shared Bluetooth row was added, so a disabled
            // placeholder stands in for the empty device list.
            if(this.size() < 2) {
                item = new SettingItem(343, "{ Recent GPS Devices }");
                item.setEnabled(false);
                item.lock(true);
                super.addElement(item);
            } else {
                item = new SettingItem(343, "Clear List");
                // -1 as the value marks "Clear List" apart from the device rows, whose values are
                // their slot indexes.
                item.setRange(0, -1);
                item.lock(true);
                super.addElement(item);
            }
        } else if(this.menuType == 32) {
            // GPS LOG OPTION MENU
            String[] options = new String[]{null, "NMEA Text", "GPX", "CSV/TXT", "Raw GPX"};
            items[0] = new SettingItem(122, "Log Type", options, Settings.logFormat, false);
            items[0].lock(true);
            options = new String[]{"On Startup", "Daily"};
            items[1] = new SettingItem(123, "Log Frequency", options, Settings.logNameMode, false);
            // This checkbox is shown ticked only when logFormat is 2, and can be changed only
            // then.
            items[3] = new SettingItem(336, "Include CellID/Signal", true, Settings.logNetworkInfo && Settings.logFormat == 2);
            items[3].setEnabled(Settings.logFormat == 2);
            items[4] = new SettingItem(337, "Log Active", true, Settings.logEnabled);
            String folderLabel;
            if(Settings.logFolder != null && !Settings.logFolder.equals("")) {
                folderLabel = Settings.logFolder;
                if(Settings.logFolder.startsWith("file:///")) {
                    folderLabel = Settings.logFolder.substring(8);
                }

                folderLabel = "Log Folder (" + folderLabel + ")";
            } else {
                folderLabel = "Log Folder...";
            }

            items[2] = new SettingItem(124, folderLabel);
            // While a log file is open, the type, frequency, cell-info and folder rows are
            // disabled; only "Log Active" stays editable.
            if(Settings.isLogOpen()) {
                items[0].setEnabled(false);
                items[1].setEnabled(false);
                items[3].setEnabled(false);
                items[2].setEnabled(false);
            }

            this.setTitle("GPS Log Options");
            super.addElement(items[4]);
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[3]);
            super.addElement(items[2]);
        } else if(this.menuType == 88) {
            // GPS OPTIONS
            items[0] = new SettingItem(330, Settings.internalGps?"Switch to Bluetooth GPS":"Switch to Internal GPS");
            // Switching GPS source is disabled once sentences are being received.
            items[0].setEnabled(!BluetoothGpsReader.sentenceReceived);
            if(Settings.internalGps) {
                // INTERNAL GPS OPTIONS
                this.setTitle("Internal GPS Options");
                items[1] = new SettingItem(328, "Allow Costs (Assisted-GPS)", true, Settings.allowGpsCosts);
                items[2] = new SettingItem(329, "Basic Connection", true, Settings.basicGpsCriteria);
                items[3] = new SettingItem(331, "Parse NMEA Data if Available", true, Settings.parseNmea);
                items[1].setEnabled(!BluetoothGpsReader.sentenceReceived);
                items[2].setEnabled(!BluetoothGpsReader.sentenceReceived);
                items[4] = new SettingItem(320, "Use Speed/Bearing from GPS", true, Settings.useGpsSpeed);
                items[5] = new SettingItem(321, "Use Extra Altitude Smoothing", true, Settings.extraAltitudeSmoothing);
                items[4].lock(true);
                super.addElement(items[0]);
                super.addElement(items[1]);
                super.addElement(items[2]);
                super.addElement(items[3]);
                super.addElement(items[4]);
                super.addElement(items[5]);
            } else {
                // BLUETOOTH/COM GPS OPTIONS
                this.setTitle("Bluetooth/COM GPS Options");
                super.addElement(items[0]);
                // Numeric rows for buffer, sleep time and timeout with their ranges; they are
                // disabled while data is flowing.
                items[10] = new SettingItem(301, "BT Buffer", "bytes", "", 0, Settings.mapMaxSize, 16, 512);
                items[10].lock(true);
                items[11] = new SettingItem(303, "BT Sleep Time", "ms", "", 0, Settings.markerSize, 10, 200);
                items[12] = new SettingItem(302, "BT Timeout", "s", "", 0, Settings.labelOffset, 4, 30);
                items[13] = new SettingItem(304, "Reset to Default");
                items[13].setVisible(false);
                items[10].setEnabled(!BluetoothGpsReader.sentenceReceived);
                items[11].setEnabled(!BluetoothGpsReader.sentenceReceived);
                items[12].setEnabled(!BluetoothGpsReader.sentenceReceived);
                // "Reset to Default" is enabled only when at least one of the three values differs
                // from 64, 50 or 10 and no data is flowing.
                items[13].setEnabled(!BluetoothGpsReader.sentenceReceived && (Settings.mapMaxSize != 64 || Settings.markerSize != 50 || Settings.labelOffset != 10));
                super.addElement(items[10]);
                super.addElement(items[11]);
                super.addElement(items[12]);
                super.addElement(items[13]);
                items[1] = new SettingItem(317, "BT/GPS Connection Sounds", true, Settings.soundEnabled);
                items[1].lock(true);
                super.addElement(items[1]);
                super.addElement(new SettingItem(320, "Use Speed/Bearing from GPS", true, Settings.useGpsSpeed));
                super.addElement(new SettingItem(321, "Use Extra Altitude Smoothing", true, Settings.extraAltitudeSmoothing));
            }
        } else if(this.menuType == 11) {
            // ROUTE POINT SUBMENU
            if(TrackStore.routePoints.size() == 0) {
                // NO ROUTE TO EDIT
                items[0] = new SettingItem(65, "Convert Track to Route");
                // Converting needs at least two track points.
                if(TrackStore.trackPoints.size() < 2) {
                    items[0].setEnabled(false);
                }

                items[1] = new SettingItem("Online Routing", (short)79);
                items[1].lock(true);
                this.setTitle("Route Point");
                super.addElement(items[0]);
                super.addElement(items[1]);
            } else {
                items[0] = new SettingItem(60, "Move Point Up In List");
                items[1] = new SettingItem(61, "Move Point Down In List");
                items[8] = new SettingItem(182, "Edit Point Location");
                // The "Start New Section" checkbox reflects the visible flag of the route point at
                // the map's selection, and is shown unticked when the selection is out of range.
                if(this.owner.mapScreen.selection >= 0 && this.owner.mapScreen.selection < TrackStore.routePoints.size()) {
                    items[2] = new SettingItem(62, "Start New Section", true, ((MapPoint)TrackStore.routePoints.elementAt(this.owner.mapScreen.selection)).visible);
                } else {
                    items[2] = new SettingItem(62, "Start New Section", true, false);
                }

                items[3] = new SettingItem(63, "Delete Point");
                items[4] = new SettingItem(64, "Reverse Entire Route");
                items[4].lock(true);
                items[5] = new SettingItem(66, "Circular Route", true, Settings.circularRoute);
                items[6] = new SettingItem(18, "Clear Route");
                items[7] = new SettingItem("View Options", (short)84);
                items[7].lock(true);
                items[9] = new SettingItem("Online Routing", (short)79);
                items[9].lock(true);
                this.setTitle("Route Point");
                super.addElement(items[0]);
                super.addElement(items[1]);
                super.addElement(items[8]);
                super.addElement(items[2]);
                super.addElement(items[3]);
                super.addElement(items[4]);
                super.addElement(items[5]);
                super.addElement(items[6]);
                super.addElement(items[9]);
                super.addElement(items[7]);
            }
        } else if(this.menuType == 15) {
            // FILE MENU
            items[0] = new SettingItem(0, "Import Waypoints", (short)60);
            items[1] = new SettingItem(0, "Export Waypoints", (short)63);
            items[2] = new SettingItem(0, "Import Route", (short)59);
            items[3] = new SettingItem(0, "Export Route", (short)62);
            items[4] = new SettingItem(0, "Import Track", (short)61);
            items[5] = new SettingItem(0, "Export Track", (short)64);
            items[7] = new SettingItem(305, "Export Track Summary");
            // Rows are locked at 2, 4, 6 and 7 (import route, import track, Unicode, summary).
            items[7].disable();
            items[6] = new SettingItem(94, "Use Unicode", true, Settings.useUtf8);
            items[2].lock(true);
            items[4].lock(true);
            items[6].lock(true);
            items[7].lock(true);
            // Route and track export are enabled only when points exist.
            items[3].setEnabled(TrackStore.routePointCount > 0);
            items[5].setEnabled(TrackStore.trackPointCount > 0);
            this.setTitle("File");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[7]);
            // The Unicode checkbox is shown only when Settings.showImportExport is set.
            if(Settings.showImportExport) {
                super.addElement(items[6]);
            }
        } else if(this.menuType == 60) {
            // IMPORT WAYPOINT SUBMENU
            this.setTitle("Import Waypoints");
            super.addElement(new SettingItem(0, "Import from OZI File", (short)37));
        } else if(this.menuType == 63) {
            // EXPORT WAYPOINT SUBMENU
            this.setTitle("Export Waypoints");
            super.addElement(new SettingItem(0, "Export to OZI File", (short)38));
            super.addElement(new SettingItem(0, "Export to OSM File", (short)47));
            // Each export row is passed to disable() once it has been added.
            super.addElement(new SettingItem(0, "Export to GPX File", (short)58));
            ((SettingItem)super.elementAt(0)).disable();
            ((SettingItem)super.elementAt(1)).disable();
            ((SettingItem)super.elementAt(2)).disable();
        } else if(this.menuType == 59) {
            // IMPORT ROUTE SUBMENU
            items[0] = new SettingItem(213, "Append to Existing", true, Settings.appendOnImport);
            items[0].lock(true);
            this.setTitle("Import Route");
            super.addElement(new SettingItem(67, "Import from OZI File"));
            super.addElement(new SettingItem(82, "Import from CSV File"));
            ((SettingItem)super.elementAt(0)).disable();
            ((SettingItem)super.elementAt(1)).disable();
            super.addElement(items[0]);
        } else if(this.menuType == 62) {
            // EXPORT ROUTE SUBMENU
            this.setTitle("Export Route");
            super.addElement(new SettingItem(69, "Export to OZI File"));
            super.addElement(new SettingItem(211, "Export to CSV File"));
            ((SettingItem)super.elementAt(0)).disable();
            ((SettingItem)super.elementAt(1)).disable();
        } else if(this.menuType == 61) {
            // IMPORT TRACK SUBMENU
            items[0] = new SettingItem(213, "Append to Existing", true, Settings.appendOnImport);
            items[0].lock(true);
            this.setTitle("Import Track");
            super.addElement(new SettingItem(140, "Import from CSV File"));
            super.addElement(new SettingItem(141, "Import from OZI File"));
            ((SettingItem)super.elementAt(0)).disable();
            ((SettingItem)super.elementAt(1)).disable();
            super.addElement(items[0]);
        } else if(this.menuType == 64) {
            // EXPORT TRACK SUBMENU
            this.setTitle("Export Track");
            super.addElement(new SettingItem(71, "Export to OZI File"));
            super.addElement(new SettingItem(72, "Export to GPX File"));
            super.addElement(new SettingItem(73, "Export to Google KML File"));
            super.addElement(new SettingItem(139, "Export to CSV File"));
            ((SettingItem)super.elementAt(0)).disable();
            ((SettingItem)super.elementAt(1)).disable();
            ((SettingItem)super.elementAt(2)).disable();
            ((SettingItem)super.elementAt(3)).disable();
        } else if(this.menuType == 16) {
            // WAYPOINT OPTIONS SUBMENU
            items[0] = new SettingItem(23, "Waypoint Names", true, flags[0]);
            items[1] = new SettingItem(24, "Waypoint Markers", true, flags[1]);
            items[2] = new SettingItem(25, "Plain Markers", true, flags[15]);
            items[3] = new SettingItem(40, "Large Icons", true, flags[8]);
            items[4] = new SettingItem(0, "Select Types", (short)13);
            items[4].lock(true);
            items[7] = new SettingItem(134, "Select Active Groups", (short)36);
            this.setTitle("Waypoint Options");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[7]);
        } else {
            // Types not matched above are handed on with the chosen flags and scratch slots.
            this.buildOptionsMenu(flags, items);
        }

        // Every menu type that adds no rows ends up with one disabled "{empty}" row, which keeps
        // getSelectedItem and the scroll arithmetic away from an empty list.
        if(this.size() == 0) {
            item = new SettingItem(0, "{empty}");
            item.setEnabled(false);
            super.addElement(item);
        }

    }

    /**
     * Second half of the type dispatch, using the same flags and slot array.
     */
    private void buildOptionsMenu(boolean[] flags, SettingItem[] items) {
        if(this.menuType == 6) {
            items[0] = new SettingItem(58, "Show Cap", true, Settings.tripFlags[2]);
            items[1] = new SettingItem(57, "Show Wall", true, Settings.tripFlags[1]);
            this.setTitle("3D Options");
            super.addElement(items[0]);
            super.addElement(items[1]);
        } else if(this.menuType == 24) {
            items[0] = new SettingItem(101, "Re-Align to " + (Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Loc.":"Current Loc."));
            items[1] = new SettingItem(102, "Reset Alignment");
            // Reset is disabled while both pan offsets are zero, and re-align needs a fix. This
            // branch leaves the title unchanged.
            if(Geodesy.panX == 0.0F && Geodesy.panY == 0.0F) {
                items[1].setEnabled(false);
            }

            if(!BluetoothGpsReader.fixValid) {
                items[0].setEnabled(false);
            }

            super.addElement(items[0]);
            super.addElement(items[1]);
        } else if(this.menuType == 25) {
            this.setTitle("Merge Track Sections");

            // Pairs run from section 1 to the last section, so section 0 is never offered. For
            // example, four sections (0 to 3) give the rows "Sec 1&2" and "Sec 2&3".
            for(int section = 1; section < TrackStore.trackSections.size() - 1; ++section) {
                GeoBounds current = (GeoBounds)TrackStore.trackSections.elementAt(section);
                GeoBounds next = (GeoBounds)TrackStore.trackSections.elementAt(section + 1);
                SettingItem mergeItem = new SettingItem(103, "Sec " + section + "&" + (section + 1) + " (" + current.countA + "+" + next.countA + "pts)");
                mergeItem.setRange(5, section);
                super.addElement(mergeItem);
            }
        } else if(this.menuType == 22) {
            // CLEAR TRACK SECTION MENU
            this.setTitle("Clear Track Section...");

            // Every section from 1 upward gets a row showing its point count, distance and time
            // range.
            for(int section = 1; section < TrackStore.trackSections.size(); ++section) {
                GeoBounds bounds = (GeoBounds)TrackStore.trackSections.elementAt(section);
                SettingItem sectionItem = new SettingItem(92, "Section " + section + ": " + bounds.countA + "pts/" + Formatter.formatDistance(bounds.statA) + " [" + Formatter.formatTimeRange(bounds.timeA, bounds.timeB) + "]");
                sectionItem.setRange(4, section);
                super.addElement(sectionItem);
            }
        } else if(this.menuType == 2) {
            // CLEAR MENU
            items[0] = new SettingItem(17, "Clear Track");
            items[1] = new SettingItem(93, "Clear Track Section", (short)22);
            items[2] = new SettingItem(18, "Clear Route");
            items[3] = new SettingItem(8, "Clear Waypoints", (short)39);
            items[4] = new SettingItem(9, "Clear Map Cache");
            this.setTitle("Clear...");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
        } else if(this.menuType == 10) {
            // WAYPOINT SUBMENU
            if(TrackStore.filteredWaypoints.size() > 0 && this.owner.selectedWaypoint != null) {
                Waypoint2 waypoint = this.owner.selectedWaypoint;
                items[0] = new SettingItem(169, "New Waypoint: " + (Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Loc.":"Current Loc."), (short)45);
                items[1] = new SettingItem(169, "New Waypoint: Enter Coords", (short)46);
                items[2] = new SettingItem(55, "Append to Route");
                items[2].lock(true);
                items[10] = new SettingItem(265, "Navigate to (online)");
                items[10].setRange(0, -1);
                // A second navigate row is added only when a different waypoint is active.
                if(TrackStore.activeWaypoint != null && TrackStore.activeWaypoint != waypoint) {
                    items[11] = new SettingItem(271, "Navigate to " + TrackStore.activeWaypoint.getName() + " (online)");
                    items[11].setRange(0, -1);
                } else {
                    items[11] = null;
                }

                items[3] = new SettingItem(171, "Send via SMS");
                items[4] = new SettingItem(222, waypoint.getActionLabel());
                // The action row is disabled when the waypoint's link type is zero or less.
                if(waypoint.getLinkType() <= 0) {
                    items[4].setEnabled(false);
                }

                items[5] = new SettingItem("Edit " + waypoint.label, (short)69);
                items[6] = new SettingItem(54, "Delete Waypoint");
                items[8] = new SettingItem(247, "View Coordinates...");
                items[8].setRange(0, -1);
                items[9] = new SettingItem("Related Websites", (short)77);
                items[12] = new SettingItem("Find Place (Online)", (short)80);
                items[12].lock(true);
                if(!BluetoothGpsReader.fixValid) {
                    items[0].setEnabled(false);
                }

                // For flagged waypoints the title starts with "Friend:", and only creation,
                // coordinates, websites and find are offered.
                if(this.owner.selectedWaypoint.flagged) {
                    this.setTitle("Friend: " + waypoint.label);
                    super.addElement(items[0]);
                    super.addElement(items[1]);
                    super.addElement(items[8]);
                    items[8].lock(true);
                    super.addElement(items[9]);
                } else {
                    this.setTitle("Waypoint: " + waypoint.label);
                    super.addElement(items[0]);
                    super.addElement(items[1]);
                    super.addElement(items[2]);
                    super.addElement(items[10]);
                    if(items[11] != null) {
                        super.addElement(items[11]);
                    }

                    super.addElement(items[3]);
                    super.addElement(items[4]);
                    super.addElement(items[8]);
                    super.addElement(items[9]);
                    // Waypoints whose zoom field (used as the group in menu 35) is 9 get no edit
                    // or delete rows.
                    if(waypoint.zoom != 9) {
                        super.addElement(items[5]);
                        super.addElement(items[6]);
                    }
                }

                super.addElement(items[12]);
            } else {
                items[0] = new SettingItem(169, "New Waypoint: " + (Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Loc.":"Current Loc."), (short)45);
                items[1] = new SettingItem(169, "New Waypoint: Enter Coords", (short)46);
                items[12] = new SettingItem("Find Place (Online)", (short)80);
                items[12].lock(true);
                if(!BluetoothGpsReader.fixValid) {
                    items[0].setEnabled(false);
                }

                this.setTitle("Waypoint");
                super.addElement(items[0]);
                super.addElement(items[1]);
                super.addElement(items[12]);
            }
        } else if(this.menuType == 69) {
            // EDIT WAYPOINT SUBMENU
            Waypoint2 waypoint = this.owner.selectedWaypoint;
            items[0] = new SettingItem(50, "Edit Name...");
            items[1] = new SettingItem(223, "Edit Description...");
            // The description editor is disabled for links longer than 512 characters.
            if(waypoint.link != null && waypoint.link.length() > 512) {
                items[1].setEnabled(false);
            }

            items[2] = new SettingItem(53, "Edit Type", (short)12);
            items[3] = new SettingItem(131, "Edit Group", (short)35);
            items[4] = new SettingItem(51, "Edit Latitude...");
            items[5] = new SettingItem(52, "Edit Longitude...");
            items[6] = new SettingItem(270, "Edit Altitude...");
            this.setTitle("Edit " + waypoint.label);
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
        } else if(this.menuType == 70) {
            // NEAREST WPT SUBMENU
            Waypoint2 waypoint = this.owner.selectedWaypoint;
            // The first row toggles: it deselects when this waypoint is already the active one,
            // and selects it otherwise.
            if(this.owner.selectedWaypoint == TrackStore.activeWaypoint) {
                items[0] = new SettingItem(168, "De-Select " + TrackStore.activeWaypoint.label);
            } else {
                items[0] = new SettingItem(168, "Select " + this.owner.selectedWaypoint.label);
            }

            items[1] = new SettingItem(222, waypoint.getActionLabel());
            if(waypoint.getLinkType() <= 0) {
                items[1].setEnabled(false);
            }

            items[2] = new SettingItem(247, "View Coordinates...");
            items[2].setRange(0, -1);
            items[3] = new SettingItem(55, "Append to Route");
            items[7] = new SettingItem(265, "Navigate to... (online)");
            items[7].setRange(0, -1);
            items[4] = new SettingItem(171, "Send via SMS");
            items[5] = new SettingItem("Edit " + waypoint.label, (short)69);
            items[6] = new SettingItem("Related Websites", (short)77);
            this.setTitle("Waypoint: " + waypoint.label);
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[6]);
            super.addElement(items[3]);
            super.addElement(items[7]);
            super.addElement(items[4]);
            super.addElement(items[5]);
        } else if(this.menuType == 71) {
            // NEAREST MAP ITEM SUBMENU
            if(!this.owner.mapScreen.selectedElement.isRoute()) {
                items[0] = new SettingItem(168, "Select " + this.owner.mapScreen.selectedElement.getLabel());
                items[2] = new SettingItem(247, "View Coordinates...");
                items[2].setRange(0, -2);
                items[3] = new SettingItem(243, "Append to Route");
                items[6] = new SettingItem(265, "Navigate to... (online)");
                items[6].setRange(0, -2);
                items[4] = new SettingItem(244, "Send via SMS");
                items[5] = new SettingItem("Related Websites", (short)78);
                items[7] = new SettingItem(267, "Convert to Waypoint");
                this.setTitle(this.owner.mapScreen.selectedElement.getLabel());
                super.addElement(items[0]);
                super.addElement(items[7]);
                super.addElement(items[2]);
                super.addElement(items[3]);
                super.addElement(items[6]);
                super.addElement(items[4]);
                super.addElement(items[5]);
            }
        } else if(this.menuType == 79) {
            // AUTO-ROUTE MENU
            items[0] = new SettingItem(253, "Calculate Route");
            // Calculation needs at least one route point. Only three rows are added, and voice
            // commands are forced off.
            items[0].setEnabled(TrackStore.routePoints.size() > 0);
            String[] methods = new String[]{"Driving (Quickest)", "Driving (Shortest)", "Cycling", "Walking"};
            items[1] = new SettingItem(252, "Method", methods, Settings.routingMethod, false);
            items[2] = new SettingItem(268, "Auto-Recalculate", true, Settings.autoRecalcRoute);
            items[3] = new SettingItem(273, "Voice Commands On", true, Settings.voiceCommands);
            items[3].lock(true);
            items[4] = new SettingItem(272, "Select Voices Folder...");
            this.setTitle("Auto-Routing");
            super.addElement(items[0]);
            super.addElement(items[2]);
            super.addElement(items[1]);
            Settings.voiceCommands = false;
        } else if(this.menuType == 1) {
            // MAIN MENU
            items[0] = new SettingItem("Display", (short)4);
            items[1] = new SettingItem("GPS", (short)9);
            items[2] = new SettingItem("Web", (short)5);
            items[3] = new SettingItem("Tools", (short)18);
            items[4] = new SettingItem("Clear", (short)2);
            items[5] = new SettingItem("File", (short)15);
            items[6] = new SettingItem("Settings", (short)52);
            items[8] = new SettingItem(5, "About...");
            items[7] = new SettingItem(1, "Exit");
            this.setTitle("Main Menu");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
            super.addElement(items[8]);
            super.addElement(items[7]);
        } else if(this.menuType == 52) {
            // SETTINGS MENU
            items[0] = new SettingItem("Activity Profile", (short)54);
            items[1] = new SettingItem("Units", (short)23);
            items[2] = new SettingItem("Define Shortcut Keys", (short)73);
            items[3] = new SettingItem("Debug Options (Advanced)", (short)68);
            items[7] = new SettingItem("More Settings", (short)87);
            items[7].lock(true);
            items[5] = new SettingItem(5, "About...");
            items[5].lock(true);
            items[6] = new SettingItem(300, "Enter Unlock Code...");
            this.setTitle("Settings");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[7]);
            // The unlock-code row is hidden when the license is registered and expires at least
            // 1,209,600,000 ms (14 days) after the current time, or after three or more invalid
            // codes.
            if((Settings.registered && Settings.licenseExpiry >= JourneyCanvas.currentTime + 1209600000L) || Settings.invalidCodeCount >= 3) {
                // Block unlock code attempts
            } else {
                super.addElement(items[6]);
            }

            super.addElement(items[5]);
        } else if(this.menuType == 87) {
            // MORE SETTINGS MENU
            items[0] = new SettingItem(310, "Screen Max Wdt/Hgt", "mm", "", 0, Settings.lineWidth, 20, 150);
            items[0].lock(true);
            items[1] = new SettingItem(311, "Users Weight", "kg", "", 0, (int)Settings.bodyWeight, 20, 200);
            items[2] = new SettingItem(312, "Sound Volume", "%", "Off", 0, Settings.soundVolume, 0, 100);
            items[2].setStep(10);
            items[3] = new SettingItem(313, "Keylock Timeout", "secs", "", 0, Settings.keyLockTimeout, 10, 180);
            String[] cacheSizes = new String[]{"256kB", "512kB", "1MB", "2MB", "4MB", "8MB", "16MB"};
            int cacheSizeIndex = 0;

            // Picks the first label whose threshold 256 * GeoPoint.power(2, i) is at least
            // logBufferSize; with no match the first label stays selected.
            for(int sizeIndex = 0; sizeIndex < cacheSizes.length; ++sizeIndex) {
                if(Settings.logBufferSize <= 256 * GeoPoint.power(2, sizeIndex)) {
                    cacheSizeIndex = sizeIndex;
                    break;
                }
            }

            // With a card cache folder set, the first label becomes "MemCard" and the size row is
            // shown disabled.
            if(Settings.tileCacheFolder == null) {
                items[4] = new SettingItem(314, "Map Cache Size", cacheSizes, cacheSizeIndex, true);
            } else {
                cacheSizes[0] = "MemCard";
                items[4] = new SettingItem(314, "Map Cache Size", cacheSizes, 0, true);
                items[4].setEnabled(false);
            }

            String[] fontSizes = new String[]{"Small", "Medium", "Large", "Extra Large", "Extra Small"};
            items[19] = new SettingItem(341, "Menu Font Size", fontSizes, Settings.fontSize, false);
            items[5] = new SettingItem(315, "Max Track Points", "pts", "No Track", 0, Settings.screenRefresh, 0, 15000);
            items[5].setStep(25);
            items[6] = new SettingItem("Backlight Control Method", (short)90);
            items[8] = new SettingItem(318, "Alert At Each Routepoint", true, Settings.routePointAlerts);
            items[13] = new SettingItem(322, "Include Gradient in Energy Calc", true, Settings.gradientInEnergy);
            items[14] = new SettingItem(334, "Confirm on Exit", true, Settings.confirmExit);
            items[15] = new SettingItem(324, "Confirm on Clear Track/Route", true, Settings.confirmClear);
            items[17] = new SettingItem(326, "Accept License At Startup", true, !Settings.mapOrientationFixed);
            items[18] = new SettingItem(332, "Enable Vector Maps", true, Settings.vectorMapsEnabled);
            items[8].lock(true);
            this.setTitle("Other Settings");
            this.finishLoading(false);
            super.addElement(new SettingItem(3, "Set TMJ Device Code..."));
            super.addElement(new SettingItem(349, "Connection Settings..."));
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            // Only registered use shows the track point limit; otherwise the limit is raised to at
            // least 150.
            if(Settings.registered) {
                super.addElement(items[5]);
            } else if(Settings.screenRefresh < 150) {
                Settings.screenRefresh = 150;
            }

            super.addElement(items[19]);
            super.addElement(items[6]);
            super.addElement(items[8]);
            super.addElement(items[13]);
            super.addElement(items[14]);
            super.addElement(items[15]);
            super.addElement(items[18]);
            super.addElement(items[17]);
        } else if(this.menuType == 90) {
            // BACKLIGHT CONTROL SUBMENU
            items[0] = new SettingItem(338, "Refresh Time", "s", "", -1, 5 * (Settings.backlightSettings / 5000), 10, 600);
            items[0].setStep(5);
            items[1] = new SettingItem(339, "Flicker on Refresh", true, (Settings.backlightSettings & 1) != 0);
            items[2] = new SettingItem(340, "Force Off", true, (Settings.backlightSettings & 2) != 0);
            items[3] = new SettingItem(335, "Brightness", "%", "", -1, Settings.backlightLevel, 5, 100);
            items[3].setStep(5);
            this.setTitle("Backlight Control");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
        } else if(this.menuType == 68) {
            // DEBUG OPTIONS SUBMENU
            items[0] = new SettingItem(7, "Show Debug Info", true, Settings.debugMode);
            items[1] = new SettingItem(84, "View Event Log");
            items[2] = new SettingItem(262, "Export Event Log");
            items[5] = new SettingItem(276, "Test HTTP POST");
            items[5].setEnabled(TMJ.connection.isActive());
            items[3] = new SettingItem(192, "Save Settings to Backup File");
            items[3].lock(true);
            items[4] = new SettingItem(230, "Load Settings from Backup File");
            if(Settings.tileCacheFolder == null) {
                items[6] = new SettingItem(286, "Select Map Cache Folder...");
            } else {
                items[6] = new SettingItem(287, "Revert to Builtin Map Cache");
            }

            items[6].lock(true);
            this.setTitle("Debug Options");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[6]);
        } else if(this.menuType == 73) {
            // SHORTCUT KEY MAPPINGS
            this.setTitle("Define Shortcut Keys");
            this.finishLoading(false);
            String[] actionNames = new String[]{"-None-", "Show/Hide Main Menu", "Shortcut Menu", "New Waypoint Current Loc.", "Pause/Unpause Track Recording", "Toggle Night Colours", "Start Slideshow", "Start New Track Section", "Take Geotagged Photo", "Record Geotagged Audio", "Send Location Via SMS", "Select Nearest Waypoint", "Select Activity Profile", "Start/Stop Stopwatch", "Reset Stopwatch", "Mimic [*] Key", "Mimic [#] Key", "Next Screen", "Previous Screen", "Lock Keypad", "Unlock Keypad", "Mimic [Up] Key", "Mimic [Down] Key", "Mimic [Left] Key", "Mimic [Right] Key", "Mimic [Fire] Key", "Toggle Backlight On/Off", "Select Screen"};
            items[0] = new SettingItem(240, "Test Keycode...");
            items[1] = new SettingItem(239, "Zero Key Action", actionNames, Settings.zeroKeyAction, true);
            items[1].setRange(0, -1);
            items[1].lock(true);
            String[] sensitivities = new String[]{"Slowest", "Slower", "Normal", "Faster", "Fastest"};
            items[2] = new SettingItem(289, "Keypad Sensitivity", sensitivities, Settings.labelMode, true);
            super.addElement(items[0]);
            super.addElement(items[2]);
            super.addElement(items[1]);

            // Twelve pairs of keycode and action rows follow the three fixed rows. The keycodes
            // come from Settings.keyCodes starting at slot 27, and both rows of a pair carry the
            // shortcut number as their value.
            for(int shortcut = 0; shortcut < 12; ++shortcut) {
                SettingItem keycodeItem = new SettingItem(238, "Shortcut " + (shortcut + 1) + " Keycode", "", "Disabled", 0, Settings.keyCodes[shortcut + 27], -255, 255);
                keycodeItem.lock(true);
                keycodeItem.setRange(0, shortcut);
                SettingItem actionItem = new SettingItem(239, "Action " + (shortcut + 1), actionNames, Settings.thresholdModes[shortcut], true);
                actionItem.setRange(0, shortcut);
                super.addElement(keycodeItem);
                super.addElement(actionItem);
            }
        } else if(this.menuType == 65) {
            // SHORTCUT MENU
            items[1] = new SettingItem(Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Location":"Current Location", (short)76);
            items[2] = new SettingItem(173, "Pause/UnPause Track Recording");
            items[3] = new SettingItem(6, "Night Colours", true, Settings.colorStyle != 0);
            items[4] = new SettingItem(48, "Start New Track Section");
            items[5] = new SettingItem(170, "Send Location via SMS");
            items[6] = new SettingItem(208, "Select Nearest Waypoint");
            items[7] = new SettingItem(232, Settings.stopwatchRunning?"Stopwatch STOP":"Stopwatch START");
            items[8] = new SettingItem(233, "Stopwatch RESET");
            String[] profileNames = new String[Settings.profiles.length];

            // Profiles whose text ends in "*" are removed from the choice list unless they are the
            // current profile. Each name is the text before the first comma, so every profile
            // string must contain a comma.
            for(int profile = 0; profile < profileNames.length; ++profile) {
                if(Settings.profiles[profile].endsWith("*") && profile != Settings.profileIndex) {
                    profileNames[profile] = null;
                } else {
                    profileNames[profile] = Settings.profiles[profile].substring(0, Settings.profiles[profile].indexOf(","));
                }
            }

            items[9] = new SettingItem(196, "Profile", profileNames, Settings.profileIndex, false);
            items[9].setVisible(false);
            items[0] = new SettingItem("More shortcuts...", (short)66);
            this.setTitle("Shortcuts (1)");
            this.setEnabled(true);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
            super.addElement(items[7]);
            super.addElement(items[8]);
            super.addElement(items[9]);
            super.addElement(items[0]);
        } else if(this.menuType == 66) {
            // SHORTCUT MENU 2
            items[1] = new SettingItem(217, "Show Main Menu");
            items[2] = new SettingItem(143, "Take Geotagged Photo");
            items[3] = new SettingItem(144, "Record Geotagged Audio");
            items[4] = new SettingItem(164, "Start Slideshow");
            items[5] = new SettingItem(4, "Backlight On", true, Settings.backlightOn);
            items[6] = new SettingItem(345, "Select Screen");
            this.setTitle("Shortcuts (2)");
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
        } else if(this.menuType == 67) {
            // STOPWATCH MENU
            items[0] = new SettingItem(232, Settings.stopwatchRunning?"Stopwatch STOP":"Stopwatch START");
            items[1] = new SettingItem(233, "Reset Stopwatch");
            String[] exitActions = new String[]{"Keep Running", "Pause", "Stop", "Stop and Reset"};
            items[2] = new SettingItem(237, "Action on Exit", exitActions, Settings.stopwatchExitAction, false);
            this.setTitle("Stopwatch");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
        } else if(this.menuType == 54) {
            // PROFILE/TRACK FILTER SUBMENU
            String[] options = new String[Settings.profiles.length];

            // Here every profile is listed, including those ending in "*".
            for(int profile = 0; profile < options.length; ++profile) {
                options[profile] = Settings.profiles[profile].substring(0, Settings.profiles[profile].indexOf(","));
            }

            items[0] = new SettingItem(196, "Profile", options, Settings.profileIndex, false);
            items[1] = new SettingItem(197, "Min Track Distance", "m", "Disabled", 0, Settings.profileInterval, 0, 500);
            items[2] = new SettingItem(198, "Min Track Time", "sec", "Disabled", 0, Settings.profileStopTime, 0, Settings.registered?60:30);
            items[3] = new SettingItem(201, "New Section Time", "sec", "Never", 19, Settings.profileFilter, 19, 600);
            items[5] = new SettingItem(202, "Unpause Distance", "m", "", -1, Settings.profileDistance, 25, 500);
            items[6] = new SettingItem(199, "Max Plan AutoPan Zoom", "m", "", -1, Settings.recordMinDistance, 25, 5000);
            // Speeds are stored in m/s and shown in tenths. For example, maxTrackSpeed 5 m/s gives
            // (int)(5 * 3.6 * 10 + 0.5) = 180, which is 18.0 kmh. The pace units 4 and 5 use kmh
            // and mph here, since a pace cannot be edited as a speed.
            if(Settings.units == 4) {
                items[4] = new SettingItem(200, "Max Track Speed", "kmh", "Disabled", 29, (int)(Settings.maxTrackSpeed * 3.6D * 10.0D + 0.5D), 29, 500);
                items[4].setTenths(10);
                items[7] = new SettingItem(203, "Track Target Speed", "kmh", "Disabled", 3, (int)(Settings.targetSpeed * 3.6D + 0.5D), 3, 100);
            } else if(Settings.units == 5) {
                items[4] = new SettingItem(200, "Max Track Speed", "mph", "Disabled", 29, (int)(Settings.maxTrackSpeed * 3.6D / 1.609344D * 10.0D + 0.5D), 29, 500);
                items[4].setTenths(10);
                items[7] = new SettingItem(203, "Track Target Speed", "mph", "Disabled", 3, (int)(Settings.targetSpeed * 3.6D / 1.609344D + 0.5D), 3, 100);
            } else {
                items[4] = new SettingItem(200, "Max Track Speed", Formatter.speedUnitLabel(), "Disabled", 29, (int)(Settings.maxTrackSpeed * Formatter.speedFactor() * 10.0D + 0.5D), 29, 500);
                items[4].setTenths(10);
                items[7] = new SettingItem(203, "Track Target Speed", Formatter.speedUnitLabel(), "Disabled", 3, (int)(Settings.targetSpeed * Formatter.speedFactor() + 0.5D), 3, 100);
            }

            items[8] = new SettingItem(231, "Show in Shortcut Menus", true, Settings.profileEnabled);
            items[10] = new SettingItem(264, "Route Distance Threshold", "m", "", -1, Settings.distanceLimit, 25, 2000);
            options = new String[]{"Driving (Quickest)", "Driving (Shortest)", "Cycling", "Walking"};
            items[11] = new SettingItem(252, "Routing Method", options, Settings.routingMethod, false);

            items[9] = new SettingItem(204, "Reset Profile to Default");
            // Reset is offered only for profiles whose name ends in "*".
            items[9].setEnabled((Settings.profileName.endsWith("*") ? true : false));
            items[9].setVisible(false);
            items[9].lock(true);
            items[1].lock(true);
            this.setTitle("Activity Profile");
            super.addElement(items[0]);
            super.addElement(items[9]);
            super.addElement(items[8]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
            super.addElement(items[7]);
            super.addElement(items[10]);
            super.addElement(items[11]);
        } else if(this.menuType == 4) {
            // DISPLAY OPTIONS SUBMENU
            items[0] = new SettingItem(20, "Lock Keypad");
            items[1] = new SettingItem(164, "Start Slideshow");
            items[2] = new SettingItem(4, "Backlight On", true, Settings.backlightOn);
            items[3] = new SettingItem(6, "Night Colours", true, Settings.colorStyle != 0);
            items[4] = new SettingItem(224, "Auto Night Colours", true, Settings.autoNightColours);
            items[5] = new SettingItem(130, "Auto KeyLock", true, Settings.autoKeyLock);
            items[6] = new SettingItem("Select Screen", (short)33);
            items[8] = new SettingItem("Configure Slideshow", (short)83);
            String[] frequencies = new String[]{"Low", "1fps", "2fps", "3fps", "4fps", "5fps"};
            items[7] = new SettingItem(167, "Screen Update Frequency", frequencies, Settings.columnCount, false);
            this.setTitle("Display Options");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[7]);
            super.addElement(items[8]);
            super.addElement(items[6]);
        } else if(this.menuType == 83) {
            // SLIDESHOW CONFIG SUBMENU
            this.setTitle("Configure Slideshow");
            this.finishLoading(false);

            // Builds one checkbox per slideshow page from bits of Settings.colorMask: first one
            // bit per info section, then five screen bits, then one per gauge, then Visualisation
            // and Graphs. With 6 sections and 3 gauges, for example, Map is bit 10 and Graphs bit
            // 15.
            int index;
            for(index = 0; index < Settings.sectionDefs.length; ++index) {
                DelimitedReader reader = new DelimitedReader(Settings.sectionDefs[index]);
                reader.nextToken();
                super.addElement(new SettingItem(290, "Info: " + reader.nextToken(), true, (Settings.colorMask & 1 << index) != 0));
            }
            super.addElement(new SettingItem(290, "Waypoints", true, (Settings.colorMask & 1 << Settings.sectionDefs.length) != 0));
            super.addElement(new SettingItem(290, "Route", true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 1) != 0));
            super.addElement(new SettingItem(290, "Plan", true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 2) != 0));
            super.addElement(new SettingItem(290, "Navigation", true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 3) != 0));
            super.addElement(new SettingItem(290, "Map", true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 4) != 0));

            for(index = 0; index < Settings.gridDefs.length; ++index) {
                DelimitedReader reader = new DelimitedReader(Settings.gridDefs[index]);
                super.addElement(new SettingItem(290, "Gauge: " + reader.nextToken(), true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 5 + index) != 0));
            }

            super.addElement(new SettingItem(290, "Visualisation", true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 5 + Settings.gridDefs.length) != 0));
            super.addElement(new SettingItem(290, "Graphs", true, (Settings.colorMask & 1 << Settings.sectionDefs.length + 6 + Settings.gridDefs.length) != 0));

            // Each row's value is set to its index before the frequency row is inserted at the
            // top, so values keep matching bit numbers even though the display shifts down by one.
            for(index = 0; index < this.size(); ++index) {
                ((SettingItem)super.elementAt(index)).setRange(0, index);
            }

            ((SettingItem)super.elementAt(0)).lock(true);
            items[0] = new SettingItem(291, "Slideshow Frequency", "secs", "", -1, Settings.zoomSetting, 3, 30);
            super.insertElementAt(items[0], 0);
        } else if(this.menuType == 33) {
            // SELECT SCREEN SUBMENU
            items[1] = new SettingItem(126, "Information");
            items[1].setRange(6, 1);
            items[2] = new SettingItem(126, "Waypoints");
            items[2].setRange(6, 2);
            items[3] = new SettingItem(126, "Route");
            items[3].setRange(6, 3);
            items[4] = new SettingItem(126, "Plan");
            items[4].setRange(6, 4);
            items[5] = new SettingItem(126, "Navigation");
            items[5].setRange(6, 5);
            items[6] = new SettingItem(126, "Map");
            items[6].setRange(6, 6);
            items[7] = new SettingItem(126, "Gauges");
            items[7].setRange(6, 7);
            items[8] = new SettingItem(126, "Visualisation");
            items[8].setRange(6, 8);
            items[9] = new SettingItem(126, "Graphs");
            items[9].setRange(6, 9);
            this.setTitle("Select Screen");
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
            super.addElement(items[7]);
            super.addElement(items[8]);
            super.addElement(items[9]);
        } else if(this.menuType == 14) {
            // AUTOPAN OPTIONS SUBMENU
            items[0] = new SettingItem(31, "Centred AutoPan", true, flags[5]);
            items[1] = new SettingItem(35, "Zoom with AutoPan", true, flags[9]);
            items[2] = new SettingItem(37, "Incl Current Trk Section", true, flags[11]);
            items[3] = new SettingItem(38, "Incl Remaining Route", true, flags[13]);
            items[4] = new SettingItem(36, "Incl Selected Wpt/Rte", true, flags[10]);
            // With the vector-map flag set and a back-buffer quality above 0, zooming with autopan
            // is unticked, disabled, and turned off in the shared flags array.
            if(flags[22] && Settings.qualityLevel > 0) {
                items[1].setWrap(false);
                items[1].setEnabled(false);
                flags[9] = false;
            }

            this.setTitle("AutoPan Options");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
        } else if(this.menuType == 18) {
            // TOOLS MAIN MENU
            items[0] = new SettingItem(65, "Convert Track to Route");
            items[1] = new SettingItem(76, "Simplify Track");
            items[2] = new SettingItem(48, "Start New Track Section");
            items[3] = new SettingItem(104, "Merge Sections", (short)25);
            items[4] = new SettingItem(111, "Speed Limits", (short)30);
            items[5] = new SettingItem(205, "Waypoint Tools", (short)55);
            items[6] = new SettingItem(233, "Stopwatch", (short)67);
            items[7] = new SettingItem(143, "Capture Geotagged Photo");
            items[8] = new SettingItem(144, "Record Geotagged Audio");
            items[9] = new SettingItem(163, "Take Screenshot");
            items[10] = new SettingItem(Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Location":"Current Location", (short)76);
            items[11] = new SettingItem(209, "Visit TMJ-Mobile Website");
            items[12] = new SettingItem(295, "Location/Track Report");
            this.setTitle("Tools");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
            super.addElement(items[7]);
            super.addElement(items[8]);
            super.addElement(items[10]);
            super.addElement(items[11]);
            super.addElement(items[12]);
        } else if(this.menuType == 74 || this.menuType == 75 || this.menuType == 77 || this.menuType == 78) {
            // OPEN EXTERNAL WEBPAGE MENUS
            items[0] = new SettingItem(250, "Map");
            items[1] = new SettingItem(245, "Panoramio (Nearby Photos)");
            items[2] = new SettingItem(254, "Wikipedia (Nearby Articles)");
            items[3] = new SettingItem(255, "Nearby Weather Observations");
            items[4] = new SettingItem(257, "Iridium Flare Predictor");
            items[5] = new SettingItem(256, "Local Star Chart");
            items[6] = new SettingItem(263, "FreeThePostcode Submission");
            items[7] = new SettingItem(280, "Lookup Magnetic Variation");
            // The second value tells the website action where the position comes from: the owner's
            // mode for the map centre (75), -1 for the selected waypoint (77), -2 for the selected
            // map element (78).
            if(this.menuType == 75) {
                items[0].setRange(0, this.owner.mode);
                items[1].setRange(0, this.owner.mode);
                items[2].setRange(0, this.owner.mode);
                items[3].setRange(0, this.owner.mode);
                items[4].setRange(0, this.owner.mode);
                items[5].setRange(0, this.owner.mode);
                items[6].setRange(0, this.owner.mode);
                items[7].setRange(0, this.owner.mode);
            } else if(this.menuType == 77) {
                items[0].setRange(0, -1);
                items[1].setRange(0, -1);
                items[2].setRange(0, -1);
                items[3].setRange(0, -1);
                items[4].setRange(0, -1);
                items[5].setRange(0, -1);
                items[6].setRange(0, -1);
                items[7].setRange(0, -1);
            } else if(this.menuType == 78) {
                items[0].setRange(0, -2);
                items[1].setRange(0, -2);
                items[2].setRange(0, -2);
                items[3].setRange(0, -2);
                items[4].setRange(0, -2);
                items[5].setRange(0, -2);
                items[6].setRange(0, -2);
                items[7].setRange(0, -2);
                // The map-element version adds an extra row at the top for non-route elements,
                // enabled only when the waypoint has an id above 0.
                if(this.owner.mapScreen.selectedElement != null && !this.owner.mapScreen.selectedElement.isRoute()) {
                    items[20] = new SettingItem(236, "Lookup OSM Data");
                    items[20].setEnabled(this.owner.mapScreen.selectedElement.waypoint.getOsmId() > 0);
                    super.addElement(items[20]);
                }
            }

            this.setTitle("Open in Browser");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[7]);
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[6]);
        } else if(this.menuType == 55) {
            // TOOLS WAYPOINT SUBMENU
            items[0] = new SettingItem(208, "Select Nearest Waypoint");
            items[1] = new SettingItem(0, "Nearest Wpt Groups", (short)56);
            items[2] = new SettingItem(214, "Proximity Alerts", true, Settings.proximityAlerts);
            items[2].lock(true);
            String[] proximityActions = new String[]{"Alert Msg", "Alarm Msg", "Select Wpt", "Alert & Select Wpt", "Alarm & Select Wpt", "Select if Nearer", "Alert & Sel. if Nearer", "Alarm & Sel. if Nearer"};
            items[3] = new SettingItem(215, "Action", proximityActions, Settings.proximityMode, false);
            items[4] = new SettingItem(216, "Alert Distance", "m", "", -1, Settings.proximityRadius, 25, 3000);
            items[5] = new SettingItem(0, "Alert Wpt Groups", (short)57);
            String[] reachedActions = new String[]{"Nothing", "De-Select", "Alert", "Alarm", "Alert & DeSel.", "Alarm & DeSel.", "Start New Section"};
            items[6] = new SettingItem(228, "Wpt Reached Action", reachedActions, Settings.waypointAlertMode, false);
            items[7] = new SettingItem(229, "Distance Threshold", "m", "", -1, Settings.mapPointLimit, 25, 3000);
            items[6].lock(true);
            this.setTitle("Waypoint Tools");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[6]);
            super.addElement(items[7]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
        } else if(this.menuType == 30) {
            // SPEED LIMIT MENU
            if(!Settings.registered) {
                Settings.minSpeedAlert = false;
                Settings.maxSpeedAlert = false;
            }

            items[0] = new SettingItem(113, "Maximum Speed Active", true, Settings.maxSpeedAlert);
            items[2] = new SettingItem(112, "Minimum Speed Active", true, Settings.minSpeedAlert);
            items[0].disable();
            items[2].disable();
            // Zero speeds are replaced by 1 and 2 m/s so the pace divisions below never divide by
            // zero.
            if(TrackStore.minTargetSpeed == 0.0D) {
                TrackStore.minTargetSpeed = 1.0D;
            }

            if(TrackStore.defaultTargetSpeed == 0.0D) {
                TrackStore.defaultTargetSpeed = 2.0D;
            }

            // For pace units the rows show whole minutes per km or per mile. For example,
            // defaultTargetSpeed 2 m/s gives (int)(1000 / 2 / 60) = 8 min/km.
            if(Settings.units == 4) {
                // min:sec/km
                items[1] = new SettingItem(115, "Max", Formatter.speedUnitLabel(), "", -1, (int)(1000.0D / TrackStore.defaultTargetSpeed / 60.0D), 1, 15);
                items[3] = new SettingItem(114, "Min", Formatter.speedUnitLabel(), "", -1, (int)(1000.0D / TrackStore.minTargetSpeed / 60.0D), 1, 15);
            } else if(Settings.units == 5) {
                // min:sec/M
                items[1] = new SettingItem(115, "Max", Formatter.speedUnitLabel(), "", -1, (int)(1609.344D / TrackStore.defaultTargetSpeed / 60.0D), 1, 15);
                items[3] = new SettingItem(114, "Min", Formatter.speedUnitLabel(), "", -1, (int)(1609.344D / TrackStore.minTargetSpeed / 60.0D), 1, 15);
            } else {
                items[1] = new SettingItem(115, "Max", Formatter.speedUnitLabel(), "", -1, (int)(TrackStore.defaultTargetSpeed * Formatter.speedFactor()), 5, 150);
                items[3] = new SettingItem(114, "Min", Formatter.speedUnitLabel(), "", -1, (int)(TrackStore.minTargetSpeed * Formatter.speedFactor()), 5, 150);
            }

            String[] alertTypes = new String[]{"Single", "Continuous"};
            items[4] = new SettingItem(135, "Alert Type", alertTypes, Settings.alertStyle, false);
            items[2].lock(true);
            items[4].lock(true);
            this.setTitle("Speed Limiter");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
        } else if(this.menuType == 29) {
            // GRAPH OPTIONS
            String[] axisModes = new String[]{"Points", "Distance", "Time", "Minutes"};
            items[0] = new SettingItem(109, "X-Axis", axisModes, Settings.chartMode, false);
            items[1] = new SettingItem(39, "Show Cursor", true, flags[6]);
            items[2] = new SettingItem(27, "Show Gridlines", true, flags[16]);
            items[3] = new SettingItem(26, "Show Section Markers", true, flags[2]);
            items[5] = new SettingItem(293, "Show Route Remaining", true, flags[26]);
            items[4] = new SettingItem(117, "Selected Point", (short)31);
            // "Selected Point" is disabled while the data screen has no selection.
            if(this.owner.dataScreen.getSelected() < 0) {
                items[4].setEnabled(false);
            }

            this.setTitle("Graph Settings");
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[5]);
            super.addElement(items[4]);
        } else if(this.menuType == 31) {
            // GRAPH PT SELECT
            int pointIndex;
            // The graph screen (mode 8) takes its point from the data screen, and the other
            // screens take it from the map's track index.
            if(this.owner.mode == 8) {
                pointIndex = this.owner.dataScreen.getSelected();
            } else {
                pointIndex = this.owner.mapScreen.trackIndex;
            }

            items[0] = new SettingItem(110, "Delete Selected Point");
            if(pointIndex < 0) {
                items[0].setEnabled(false);
            }

            if(pointIndex <= 0) { // Cannot split first track point
                items[1] = new SettingItem(118, "Start New Section");
                items[1].setEnabled(false);
            } else {
                // Points carrying flag 8 get "Merge Sections"; others get "Start New Section".
                items[1] = new SettingItem(118, ((GeoPoint)TrackStore.trackPoints.elementAt(pointIndex)).hasFlag(8)?"Merge Sections":"Start New Section");
            }

            items[2] = new SettingItem(119, "Show Point On Map");
            items[3] = new SettingItem(189, "Link Graph/Visualisation Pages", true, Settings.linkGraphPages);
            items[3].lock(true);
            this.setTitle("Selected Point");
            super.addElement(items[2]);
            super.addElement(items[0]);
            super.addElement(items[1]);
            super.addElement(items[3]);
        } else if(this.menuType == 34) {
            // SELECT MAP LAYER/ZOOM MENU
            this.setTitle("Select Map Layer");
            if(Settings.mapSource > 0) {
                // Tiles smaller than 256 add two zoom levels, and the label lookup shifts by the
                // same amount so a name stays on the same map detail. With no offset, zoom 1 reads
                // entry 2 (" - World"); with an offset of 2, zoom 3 reads entry 2 and zoom 20
                // reads entry 19.
                int zoomOffset = MapTile.getTileSize() < 256 ? 2 : 0;
                String[] zoomNames = new String[]{null, null, " - World", null, " - Continent", null, " - Country", null, " - Region", null, " - Connurbation", null, " - City", null, " - Town", null, " - Village", null, " - Street", null};
                this.setTitle("Map Zoom Level");

                for(int zoom = 1; zoom <= zoomOffset + 18; ++zoom) {
                    SettingItem zoomItem = new SettingItem(128, "Zoom " + zoom + (zoomNames[zoom - zoomOffset + 1] == null?"":zoomNames[zoom - zoomOffset + 1]), true, MapTile.getZoom() == zoom, zoom);
                    zoomItem.setVisible(true);
                    super.addElement(zoomItem);
                    // The row for the current zoom is selected as it is added.
                    if(MapTile.getZoom() == zoom) {
                        this.setSelectedIndex((short)(this.size() - 1));
                    }
                }

                this.finishLoading(false);
            } else if(Geofence.isReady() && Geofence.isLoaded()) {
                for(int region = 0; region < Geofence.fences.size(); ++region) {
                    GeoGridCell cell = (GeoGridCell)Geofence.fences.elementAt(region);
                    // Each offline layer shows its label and its size as pixelWidth * columns by
                    // pixelHeight * rows.
                    SettingItem layerItem = new SettingItem(128, cell.label + " (" + (int)(cell.pixelWidth * cell.columns) + "\u00d7" + (int)(cell.pixelHeight * cell.rows) + ")");
                    layerItem.setRange(7, region);
                    layerItem.setVisible(true);
                    super.addElement(layerItem);
                }
            }
        } else if(this.menuType == 41) {
            // VECTOR MAP OPTIONS
            items[1] = new SettingItem(150, "Map Style", (short)48);
            items[2] = new SettingItem(150, "Map Performance", (short)49);
            items[3] = new SettingItem(149, "Reload Current Map");
            items[4] = new SettingItem(161, "Map Status...");
            items[5] = new SettingItem(146, "Import Vector Map (TMJ)");
            items[5].lock(true);
            items[3].setEnabled(false);

            // "Reload Current Map" is enabled only if at least one vector tile is loaded.
            for(int tileIndex = 0; tileIndex < TMJ.mapTiles.length; ++tileIndex) {
                if(TMJ.mapTiles[tileIndex] != null) {
                    items[3].setEnabled(true);
                    break;
                }
            }

            items[3].lock(true);
            this.setTitle("Vector Map Options");
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[5]);
        } else if(this.menuType == 48) {
            // VECTOR MAP STYLE
            items[1] = new SettingItem(151, "Show Land Use", true, Settings.sectionFlagsH[5]);
            items[2] = new SettingItem(153, "Show Text Labels", true, Settings.sectionFlagsH[2]);
            items[3] = new SettingItem(154, "Show Labels/Icons", true, Settings.sectionFlagsH[3]);
            items[4] = new SettingItem(165, "Show Outlines", true, Settings.sectionFlagsH[7]);
            items[5] = new SettingItem(166, "Show Dotted Lines", true, Settings.sectionFlagsH[8]);
            items[6] = new SettingItem(179, "Larger Name Markers", true, Settings.sectionFlagsH[10]);
            items[7] = new SettingItem(184, "Highlight Missing Streetnames", true, Settings.sectionFlagsH[12]);
            items[8] = new SettingItem(180, "Greyscale", true, Settings.sectionFlagsH[11]);
            String[] contrasts = new String[]{"Normal", "Higher", "Maximum", "Lower"};
            items[9] = new SettingItem(181, "Contrast", contrasts, Settings.contrastIndex, false);
            items[10] = new SettingItem(218, "Grey Background", true, Settings.sectionFlagsH[14]);
            items[11] = new SettingItem(219, "Thicker Lines", true, Settings.sectionFlagsH[15]);
            items[12] = new SettingItem(241, "Show Street Names", true, Settings.sectionFlagsH[16]);
            items[13] = new SettingItem(266, "English Names If Available", true, Settings.sectionFlagsH[17]);
            items[14] = new SettingItem(288, "Show Current Street if Available", true, Settings.sectionFlagsH[19]);
            items[15] = new SettingItem(306, "Show Speed Limit if Available", true, Settings.sectionFlagsH[20]);
            this.setTitle("Vector Map Style");
            // Rows are added between writes to Settings.sectionFlagsH; those writes come after the
            // checkboxes were built and so are not reflected in this menu.
            super.addElement(items[1]);
            Settings.sectionFlagsH[16] = false;
            super.addElement(items[3]);
            Settings.sectionFlagsH[2] = Settings.sectionFlagsH[3];
            super.addElement(items[4]);
            super.addElement(items[5]);
            super.addElement(items[11]);
            // Larger name markers are switched on only for screens taller than 320 pixels.
            Settings.sectionFlagsH[10] = JourneyCanvas.screenHeight2 > 320;
            super.addElement(items[14]);
            items[7].lock(true);
            super.addElement(items[7]);
            super.addElement(items[8]);
            Settings.sectionFlagsH[14] = !Settings.sectionFlagsH[7];
            Settings.sectionFlagsH[17] = false;
            Settings.sectionFlagsH[20] = false;
            super.addElement(items[9]);
        } else if(this.menuType == 49) {
            // VECTOR MAP PERFORMANCE
            items[0] = new SettingItem(157, "Fixed Zoom Levels", true, !Settings.sectionFlagsH[6]);
            items[1] = new SettingItem(152, "Simplify When Scrolling", true, Settings.sectionFlagsH[1]);
            items[2] = new SettingItem(185, "Link Zoom on Plan/Nav/Route", true, Settings.sectionFlagsH[13]);
            items[3] = new SettingItem(155, "Draw Wireframe", true, Settings.sectionFlagsH[4]);
            String[] tileCounts = new String[]{null, "Minimal/1", null, null, "Standard/4", null, "Higher/6", null, null, "Maximum/9"};
            items[4] = new SettingItem(172, "Tiles to Load", tileCounts, Settings.tileCount, false);
            items[6] = new SettingItem(283, "Minimise Memory", true, Settings.sectionFlagsH[18]);
            String[] backBuffers = new String[]{"- None -", "Single/Small", "Single/Medium", "Double/Large"};
            items[7] = new SettingItem(284, "BackBuffer", backBuffers, Settings.qualityLevel, false);
            String[] detailLevels = new String[]{"Low", "Normal", "High"};
            items[5] = new SettingItem(158, "Map Detail", detailLevels, Settings.mapDetail, false);
            this.setTitle("Vector Map Performance");
            super.addElement(items[1]);
            super.addElement(items[2]);
            super.addElement(items[3]);
            super.addElement(items[4]);
            super.addElement(items[6]);
            super.addElement(items[5]);
            super.addElement(items[7]);
            items[7].lock(true);
        } else if(this.menuType == 85) {
            // POI Categories
            boolean[] categoryFound = new boolean[111];

            // Scans layers 0, 2 and 3 of every loaded tile for named elements without flag 8. An
            // area with index 16 or above marks its own category. A line, a type-7 element or an
            // area below index 16 marks category 0 ("No Category"). Other point elements mark
            // nothing.
            for(int tileIndex = 0; tileIndex < TMJ.mapTiles.length; ++tileIndex) {
                Tile tile;
                if((tile = TMJ.mapTiles[tileIndex]) != null) {
                    for(int layer = 0; layer < 4; ++layer) {
                        if(tile.items[layer] != null && layer != 1) {
                            for(int elementIndex = 0; elementIndex < tile.items[layer].length; ++elementIndex) {
                                MapElement element;
                                if((element = tile.items[layer][elementIndex]) != null && element.hasName() && !element.hasFlag(8)) {
                                    if(!element.isLine() && element.type != 7 && (!element.isArea() || element.getIndex() >= 16)) {
                                        if(element.isArea()) {
                                            categoryFound[element.getIndex()] = true;
                                        }
                                    } else {
                                        categoryFound[0] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Locked and marked built before the synchronous sort, which clears locked again and
            // appends the category count to the title.
            this.locked = true;
            this.setTitle("Map POI Categories");
            this.markBuilt();

            SettingItem categoryItem;
            for(int category = 1; category < 111; ++category) {
                if(categoryFound[category]) {
                    categoryItem = new SettingItem(Settings.categoryNames[category], (short)43);
                    categoryItem.setRange(1, category);
                    super.addElement(categoryItem);
                }
            }

            // categoryCount is taken after sorting, before the two extra top rows are inserted.
            // For example, 12 categories give "Map POI Categories [12]", and with both extra rows
            // the size is 14 and searchFrom is 2.
            this.sortItems(false);
            int categoryCount = this.size();
            if(categoryFound[0]) {
                categoryItem = new SettingItem("No Category", (short)43);
                categoryItem.setRange(0, 1);
                super.insertElementAt(categoryItem, 0);
            }

            // The lock goes on whichever row is first after the sort: "No Category" when it
            // exists, otherwise the first category.
            if(this.size() > 0) {
                ((SettingItem)super.elementAt(0)).lock(true);
            }

            super.insertElementAt(new SettingItem("All POIs", (short)43), 0);
            this.setSearchFrom(this.size() - categoryCount);
        } else {
            if(this.menuType == 42 || this.menuType == 43) {
                // owner.menuItems is replaced with the elements of this index, in the order their
                // rows will be numbered.
                this.owner.menuItems = new Vector(Tile.countItems(this.menuType == 42));
                int typeFilter = 0;
                boolean filterByType = false;
                // A nonzero anchor value on the POI index filters by that type, and values below
                // 16 become 0, which means any area with an index below 16.
                if(this.menuType == 43 && this.anchorItem != null && this.anchorItem.getValue() != 0) {
                    filterByType = true;
                    if((typeFilter = this.anchorItem.getValue()) < 16) {
                        typeFilter = 0;
                    }
                }

                String lastName = null;
                for(int tileIndex = 0; tileIndex < TMJ.mapTiles.length; ++tileIndex) {
                    Tile tile;
                    if((tile = TMJ.mapTiles[tileIndex]) != null) {
                        for(int layer = 0; layer < 4; ++layer) {
                            if(tile.items[layer] != null && layer != 1) {
                                for(int elementIndex = 0; elementIndex < tile.items[layer].length; ++elementIndex) {
                                    MapElement element;
                                    // Streets (42) take elements that are neither lines nor areas.
                                    // POIs (43) take areas that pass the type filter, and lines
                                    // only when no specific type is requested. An element is
                                    // skipped when its name equals the previously accepted name,
                                    // which removes only consecutive repeats.
                                    if((element = tile.items[layer][elementIndex]) != null && element.hasName() && !element.hasFlag(8) && (this.menuType == 43 && element.isArea() && (!filterByType || element.index == typeFilter || typeFilter == 0 && element.index < 16) && !element.getName().equals(lastName) || this.menuType == 43 && element.isLine() && (!filterByType || typeFilter == 0) && !element.getName().equals(lastName) || this.menuType == 42 && !element.isLine() && !element.isArea() && !element.getName().equals(lastName))) {
                                        this.owner.menuItems.addElement(element);
                                        lastName = element.getName();
                                    }
                                }
                            }
                        }
                    }
                }

                if(this.menuType == 42) {
                    this.setTitle("Street Index");
                } else {
                    this.setTitle("Map POI Index");
                }

                this.locked = true;
                this.removeDuplicates = this.menuType == 42;
                // The "Sort by" header appears only with more than one element, and keypad search
                // then starts below it.
                if(this.owner.menuItems.size() > 1) {
                    String[] sortOptions = new String[]{"Name", "Distance"};
                    items[0] = new SettingItem(342, "Sort by", sortOptions, Settings.sortIndex, false);
                    items[0].setEnabled(false);
                    super.addElement(items[0]);
                    this.setSearchFrom(1);
                }

                this.sortMode = Settings.sortIndex;

                for(int elementIndex = 0; elementIndex < this.owner.menuItems.size(); ++elementIndex) {
                    SettingItem elementItem = new SettingItem(159, ((MapElement)this.owner.menuItems.elementAt(elementIndex)).getName());
                    // A leading "The " is removed from POI titles so they sort and search under
                    // the next word.
                    if(this.menuType == 43 && elementItem.getTitle().startsWith("The ")) {
                        elementItem.setText(elementItem.getTitle().substring(4));
                    }

                    // The row value is the element's index in owner.menuItems, which is how the
                    // distance sort finds its element.
                    elementItem.setRange(12, elementIndex);
                    super.addElement(elementItem);
                }

                // long lists are sorted in the background
                if(this.size() <= 40) {
                    this.sortItems(false);
                } else {
                    Thread sortThread = new Thread(this);
                    sortThread.start();
                }
            } else if(this.menuType == 26) {
                // MAP OPTIONS
                items[0] = new SettingItem(39, "Show Crosshair", true, flags[6]);
                items[1] = new SettingItem(29, "Thicker Lines", true, flags[14]);
                items[2] = new SettingItem(26, "Track", true, flags[2]);
                items[10] = new SettingItem(293, "Route", true, flags[26]);
                items[3] = new SettingItem(28, "Loc/Wpt/Rte Info", true, flags[3]);
                items[4] = new SettingItem(33, "Show Direction", true, flags[12]);
                items[5] = new SettingItem(83, "Show Scale", true, flags[19]);
                items[6] = new SettingItem(175, "Remove Clutter when Scrolling", true, flags[21]);
                String[] autoPanModes = new String[]{"Centred", "Tethered", "Floating"};
                // AutoPan mode is taken from flags 5 and 20: both set gives Tethered (1), only 5
                // gives Centred (0), and neither gives Floating (2).
                int autoPanMode = 2;
                if(flags[5] && flags[20]) {
                    autoPanMode = 1;
                } else if(flags[5]) {
                    autoPanMode = 0;
                }

                items[7] = new SettingItem(91, "AutoPan", autoPanModes, autoPanMode, false);
                items[8] = new SettingItem(226, "Alternate Screen Layout", true, flags[25]);
                items[9] = new SettingItem(227, "Synchronise with Plan Page", true, Settings.syncPlanAndMap);
                this.setTitle("Map View Options");
                super.addElement(items[8]);
                super.addElement(items[0]);
                super.addElement(items[1]);
                super.addElement(items[2]);
                super.addElement(items[10]);
                super.addElement(items[3]);
                super.addElement(items[4]);
                super.addElement(items[5]);
                super.addElement(items[6]);
                super.addElement(items[7]);
                super.addElement(items[9]);
                String[] brightnessLevels = new String[]{"-3", "-2", "-1", "Normal", "+1", "+2", "+3"};
                // Brightness offsets from -3 to +3 are stored signed, and adding 3 maps them to
                // choice indexes 0 to 6.
                if(Settings.colorStyle != 0) {
                    super.addElement(new SettingItem(242, "Brightness (Night)", brightnessLevels, Settings.nightBrightness + 3, true));
                } else {
                    super.addElement(new SettingItem(242, "Brightness (Day)", brightnessLevels, Settings.dayBrightness + 3, true));
                }
            } else if(this.menuType == 27) {
                // PLAN OPTIONS
                items[0] = new SettingItem(39, "Show Crosshair", true, flags[6]);
                items[1] = new SettingItem(29, "Thicker Lines", true, flags[14]);
                items[2] = new SettingItem(26, "Track", true, flags[2]);
                items[11] = new SettingItem(293, "Route", true, flags[26]);
                items[3] = new SettingItem(28, "Loc/Wpt/Rte Info", true, flags[3]);
                items[4] = new SettingItem(27, "Lat/Long Grid", true, flags[16]);
                items[5] = new SettingItem(33, "Show Direction", true, flags[12]);
                items[6] = new SettingItem(83, "Show Scale", true, flags[19]);
                items[7] = new SettingItem(175, "Remove Clutter when Scrolling", true, flags[21]);
                items[9] = new SettingItem(226, "Alternate Screen Layout", true, flags[25]);
                items[10] = new SettingItem(227, "Synchronise with Map Page", true, Settings.syncPlanAndMap);
                items[8] = new SettingItem(156, "Show Vector Map", true, flags[22]);
                this.setTitle("Plan View Options");
                // "Show Vector Map" appears at the top only when vector maps are enabled.
                if(Settings.vectorMapsEnabled) {
                    super.addElement(items[8]);
                }

                super.addElement(items[9]);
                super.addElement(items[0]);
                super.addElement(items[1]);
                super.addElement(items[2]);
                super.addElement(items[11]);
                super.addElement(items[3]);
                super.addElement(items[4]);
                super.addElement(items[5]);
                super.addElement(items[6]);
                super.addElement(items[7]);
                super.addElement(items[10]);
            } else if(this.menuType == 84) {
                // ROUTE OPTIONS
                items[1] = new SettingItem(156, "Show Vector Map", true, flags[22]);
                items[2] = new SettingItem(26, "Track", true, flags[2]);
                items[6] = new SettingItem(294, "Split Vertically", true, Settings.splitVertically);
                items[7] = new SettingItem(23, "Waypoint Names", true, flags[0]);
                items[7].lock(true);
                items[8] = new SettingItem(24, "Waypoint Markers", true, flags[1]);
                this.setTitle("Route View Options");
                if(Settings.vectorMapsEnabled) {
                    super.addElement(items[1]);
                }

                super.addElement(items[2]);
                super.addElement(items[6]);
                super.addElement(items[7]);
                super.addElement(items[8]);
            } else if(this.menuType == 28) {
                // NAV OPTIONS
                items[1] = new SettingItem(29, "Thicker Lines", true, flags[14]);
                items[2] = new SettingItem(26, "Track", true, flags[2]);
                items[12] = new SettingItem(293, "Route", true, flags[26]);
                items[3] = new SettingItem(28, "Loc/Wpt/Rte Info", true, flags[3]);
                items[4] = new SettingItem(27, "Lat/Long Grid", true, flags[16]);
                items[5] = new SettingItem(33, "Show Direction", true, flags[12]);
                items[6] = new SettingItem(120, "Show Altitude", true, flags[18]);
                items[9] = new SettingItem(190, "Auto-scale Altitude", true, flags[23]);
                // Auto-scaling is enabled only while "Show Altitude" is ticked.
                items[9].setEnabled(flags[18]);
                items[7] = new SettingItem(175, "Remove Clutter when Scrolling", true, flags[21]);
                items[10] = new SettingItem(226, "Alternate Screen Layout", true, flags[25]);
                items[11] = new SettingItem(35, "Speed-Dependent Zooming", true, flags[9]);
                items[8] = new SettingItem(156, "Show Vector Map", true, flags[22]);
                this.setTitle("Nav View Options");
                if(Settings.vectorMapsEnabled) {
                    super.addElement(items[8]);
                }

                super.addElement(items[10]);
                super.addElement(items[1]);
                super.addElement(items[2]);
                super.addElement(items[12]);
                super.addElement(items[3]);
                super.addElement(items[4]);
                super.addElement(items[5]);
                super.addElement(items[6]);
                super.addElement(items[9]);
                super.addElement(items[7]);
                super.addElement(items[11]);
            } else if(this.menuType == 51) {
                // SMALL NAV OPTIONS
                items[1] = new SettingItem(29, "Thicker Lines", true, flags[14]);
                items[2] = new SettingItem(26, "Track", true, flags[2]);
                items[9] = new SettingItem(293, "Route", true, flags[26]);
                items[3] = new SettingItem(30, "Location Info", true, flags[4]);
                items[4] = new SettingItem(27, "Lat/Long Grid", true, flags[16]);
                items[5] = new SettingItem(33, "Show Direction", true, flags[12]);
                items[6] = new SettingItem(120, "Show Altitude", true, flags[18]);
                items[7] = new SettingItem(190, "Auto-scale Altitude", true, flags[23]);
                items[7].setEnabled(flags[18]);
                items[8] = new SettingItem(156, "Show Vector Map", true, flags[22]);
                this.setTitle("Nav View Options");
                if(Settings.vectorMapsEnabled) {
                    super.addElement(items[8]);
                }

                super.addElement(items[1]);
                super.addElement(items[2]);
                super.addElement(items[9]);
                super.addElement(items[3]);
                super.addElement(items[4]);
                super.addElement(items[5]);
                super.addElement(items[6]);
                super.addElement(items[7]);
            } else {
                if(this.menuType == 7 || this.menuType == 8 || this.menuType == 17 || this.menuType == 50) {
                    // Menu 17, or flag 17, starts with the current-location row; the others start
                    // with "Map Location".
                    if(this.menuType == 17 || flags[17]) {
                        items[0] = new SettingItem(Settings.trackPaused && Settings.showAveragedWhenPaused?"Filtered Location":"Current Location", (short)76);
                    } else {
                        items[0] = new SettingItem(49, "Map Location", (short)3);
                    }

                    items[1] = new SettingItem(32, "Waypoint Options", (short)16);
                    items[2] = new SettingItem(39, "Show Crosshair", true, flags[6]);
                    items[3] = new SettingItem(29, "Thicker Lines", true, flags[14]);
                    items[4] = new SettingItem(26, "Track", true, flags[2]);
                    items[5] = new SettingItem(28, "Loc/Wpt/Rte Info", true, flags[3]);
                    items[6] = new SettingItem(27, "Lat/Long Grid", true, flags[16]);
                    items[7] = new SettingItem(33, "Show Direction", true, flags[12]);
                    items[8] = new SettingItem(31, "Centred AutoPan", true, flags[5]);
                    items[9] = new SettingItem(34, "AutoPan Options", (short)14);
                    items[10] = new SettingItem(78, "Show Altitude", true, flags[18]);
                    items[11] = new SettingItem(83, "Show Scale", true, flags[19]);
                    items[12] = new SettingItem("Raster Map Source", (short)81);
                    items[14] = new SettingItem(100, "Re-Calibrate Map", (short)24);
                    items[15] = new SettingItem(127, Settings.mapSource > 0?"Set Map Zoom":"Select Map Layer", (short)34);
                    // Layer selection is disabled for offline maps until the geofence data is
                    // ready and loaded.
                    if(Settings.mapSource == 0 && (!Geofence.isReady() || !Geofence.isLoaded())) {
                        items[15].setEnabled(false);
                    }

                    items[16] = new SettingItem(150, "Vector Map Options", (short)41);
                    items[17] = new SettingItem(221, "Measurement Ruler");
                    items[19] = new SettingItem(225, "Item Highlighting", true, flags[24]);
                    // A selected map element replaces the first row with its own entry; a route
                    // also becomes owner.selectedWaypoint so that menu 70 acts on it.
                    if(this.owner.mapScreen.selectedElement.isSet()) {
                        if(this.owner.mapScreen.selectedElement.isRoute()) {
                            this.owner.selectedWaypoint = this.owner.mapScreen.selectedElement.route;
                            items[0] = new SettingItem(this.owner.mapScreen.selectedElement.getLabel(), (short)70);
                        } else {
                            items[0] = new SettingItem(this.owner.mapScreen.selectedElement.getLabel(), (short)71);
                        }

                        items[0].setRange(1, this.owner.mapScreen.selectedElement.getNumber());
                    }

                    if(this.menuType == 7) {
                        this.setTitle("Map Options");
                        super.addElement(items[0]);
                        super.addElement(items[12]);
                        super.addElement(items[15]);
                        super.addElement(items[1]);
                        super.addElement(new SettingItem(105, "View Options", (short)26));
                        super.addElement(items[17]);
                        // Re-calibration is offered only for offline maps (source 0).
                        if(Settings.mapSource == 0) {
                            super.addElement(items[14]);
                        }

                        super.addElement(items[19]);
                    } else if(this.menuType == 8) {
                        this.setTitle("Plan Options");
                        super.addElement(items[0]);
                        super.addElement(items[1]);
                        super.addElement(new SettingItem(105, "View Options", (short)27));
                        super.addElement(items[9]);
                        // The ruler row is added before slot 17 is reused for the street index, so
                        // the ruler and the index rows both appear.
                        super.addElement(items[17]);
                        if(Settings.vectorMapsEnabled) {
                            items[17] = new SettingItem(160, "Map Index: Streets", (short)42);
                            // The POI link opens the category menu (85) when more than 10 items
                            // exist, and the flat index (43) otherwise.
                            items[18] = new SettingItem(160, "Map Index: POI", Tile.countItems(false) > 10?(short)85:(short)43);
                            items[20] = new SettingItem(285, "Search Map Index");
                            items[16].lock(true);
                            items[19].lock(true);
                            if(!flags[22]) {
                                items[16].setEnabled(false);
                                items[17].setEnabled(false);
                                items[18].setEnabled(false);
                                items[20].setEnabled(false);
                            }

                            super.addElement(items[16]);
                            super.addElement(items[17]);
                            super.addElement(items[18]);
                            super.addElement(items[20]);
                        }

                        super.addElement(items[19]);
                    } else if(this.menuType == 17) {
                        this.setTitle("View Options");
                        super.addElement(items[0]);
                        super.addElement(items[1]);
                        super.addElement(new SettingItem(105, "View Options", (short)28));
                        if(Settings.vectorMapsEnabled) {
                            super.addElement(items[16]);
                        }

                        // items[16] was already added, so disabling it here still changes the row
                        // shown.
                        if(!flags[22]) {
                            items[16].setEnabled(false);
                        }
                    } else if(this.menuType == 50) {
                        // A valid track selection on this screen replaces the first row with a
                        // link to that trackpoint's menu, numbered from 1.
                        if(Settings.sectionFlagsF[17] && this.owner.mapScreen.trackIndex >= 0 && this.owner.mapScreen.trackIndex < TrackStore.trackPoints.size()) {
                            items[0] = new SettingItem(117, "Trackpoint #" + (this.owner.mapScreen.trackIndex + 1), (short)31);
                        }

                        this.setTitle("View Options");
                        super.addElement(items[0]);
                        super.addElement(items[1]);
                        super.addElement(new SettingItem(105, "View Options", (short)51));
                        super.addElement(items[17]);
                        if(Settings.vectorMapsEnabled) {
                            items[17] = new SettingItem(160, "Map Index: Streets", (short)42);
                            items[18] = new SettingItem(160, "Map Index: POI", Tile.countItems(false) > 10?(short)85:(short)43);
                            items[20] = new SettingItem(285, "Search Map Index");
                            items[16].lock(true);
                            items[19].lock(true);
                            if(!flags[22]) {
                                items[16].setEnabled(false);
                                items[17].setEnabled(false);
                                items[18].setEnabled(false);
                                items[20].setEnabled(false);
                            }

                            super.addElement(items[16]);
                            super.addElement(items[17]);
                            super.addElement(items[18]);
                            super.addElement(items[20]);
                        }

                        super.addElement(items[19]);
                        super.addElement(new SettingItem(191, "Play Track"));
                        super.addElement(new SettingItem(186, "Jump To Current Loc."));
                        items[20] = new SettingItem(188, "Fit Entire Track");
                        // "Fit Entire Track" needs more than two track points.
                        items[20].setEnabled(TrackStore.trackPoints.size() > 2);
                        super.addElement(items[20]);
                    }
                }
            }
        }

    }
}
