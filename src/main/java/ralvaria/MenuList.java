/*
 * Builds and holds one screen's menu as a Vector of MenuItem rows, chosen by a numeric menu type.
 * The constructors fix menuType and call buildItems, which empties the list and refills it from
 * the global settings in AppState, the data in TrackData and the views reached through the Alerts
 * canvas; the less common types are handed to addModeItems. The same object then tracks the
 * selected row and scroll offset, and turns multi-tap keypad presses into an upper-case prefix
 * that jumps to the first matching row. Lists of places and waypoints are ordered by sortItems
 * from sortStart onward, alphabetically or by ground distance from projection: lists of up to 40
 * rows sort inline, longer ones on a new Thread that runs this object. The ready, complete and
 * sorting flags, the canvas's nearbyItems vector and the static lookupMode are state that outlives
 * the build and is read back through getters or by other classes.
 */
package ralvaria;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Extends the raw Vector, so the rows are the list's own elements, reached through elementAt and
 * cast to MenuItem. Implementing Runnable lets buildItems pass this same object to a Thread, so a
 * long list can sort itself while the caller returns.
 */
public final class MenuList extends Vector implements Runnable
{
    /**
     * Static, so every list shares it: building type 95 sets it to 0, type 99 to 1 and type 101 to
     * 2, and the most recent such build wins for all instances.
     */
    protected static byte lookupMode = 0;                                      // Keyboard linear lookup state

    /**
     * Only this initializer sets it to true; clearReady, setText and markComplete only ever clear
     * it, so once any of them has run, isReady stays false for the life of this object.
     */
    private boolean ready = true;                                              // Cleared once the menu has been (re)built
    /**
     * Set by markComplete. Types 12, 13, 44 to 46 and 85 call it while building, and an
     * alphabetical sort calls it when it finishes; a distance sort does not touch it.
     */
    private boolean complete;                                                  // true if menu has been fully constructed
    /**
     * Read only by clearItems, which then asks TrackData to clean up route waypoints after the
     * rows have been removed.
     */
    private boolean hasPendingCleanup;                                         // true if route waypoints are cleaned up when the menu is cleared
    private boolean collapsed;                                                 // true if menu can be part-collapsed
    /**
     * Raised by the type 85 and map-index builds before they sort, and lowered at the end of every
     * sortItems call, including the early return for short lists and the path after a logged
     * exception; isIdle reports its inverse.
     */
    private boolean sorting;                                                   // menu requires sorting
    /**
     * Honoured only by the alphabetical branch of sortItems, where a label equal to its neighbour
     * is removed. Only the street index (type 42) sets it, and every sort resets it, so a later
     * resort keeps duplicates.
     */
    private boolean removeDuplicates;                                          // if set all subsequent duplicate items in list will be removed
    private boolean noTitle;                                                   // true if title should not be displayed
    /**
     * Set by the five-argument constructor; buildItems reads it for type 92 to choose the shorter
     * sign-up rows with a "Not now" row.
     */
    protected boolean compact;                                                 // true if the short form of the account menu is shown

    /**
     * Chosen in buildItems from AppState.sortMode: mode 2 takes the current view centre from the
     * canvas, any other mode the current tracked point; type 107 uses the canvas's nearby-search
     * centre. sortItems measures every sorted row against this point.
     */
    protected GeoLocation projection;                                          // Reference point for distance sorting

    /**
     * Only stored and returned here; clearItems drops it to null.
     */
    private MenuList parentMenu;                                               // Parent menu to return to
    /**
     * Replaced by setTitle during a build, reset to "" by clearItems, and extended by sortItems
     * with a bracketed row count such as " [12]".
     */
    private String title = "";                                                 // Title of the menu
    /**
     * Upper-case letters, digits and spaces from the keypad, compared against upper-cased labels
     * in selectMatchingItem; emptied by clearTypedText and whenever more than six seconds pass
     * between presses.
     */
    private String typedText = "";                                             // Current key sequence for keypad searching
    /**
     * Non-null only when setText wrapped at least one line; callers reach it through hasTextLines
     * and getTextLines.
     */
    private String[] textLines;                                                // Additional text shown above the menu

    /**
     * Row index into this Vector. setSelectedIndex clamps it to the last row, but selectDefault,
     * sortItems and the camera-format build assign it directly.
     */
    private short selectedIndex;                                               // Index of currently selected option
    private short menuType;                                                    // Derived from the origin menu item type
    /**
     * Row shown at the top of the window; updateScroll and clampScroll keep it between 0 and the
     * row count minus the visible rows.
     */
    private short scrollOffset;                                                // Index of the item at the top of the screen

    /**
     * Key timing state for handleKeyPress: the time and code of the previous key, and how many
     * times in a row the same key has come within 1.5 seconds.
     */
    private long lastKeyTime;                                                  // Time when last key pressed
    private int lastKey;                                                       // Keycode pressed last
    private int pressCount;                                                    // Number of times same key pressed
    /**
     * Count of fixed rows at the top that sorting never moves and keypad search skips; buildItems
     * sets it per type, for example 2 for the type filter and 1 after a "Sort by" row.
     */
    private int sortStart;                                                     // Item index from which sorting/searching starts

    /**
     * Besides repainting during a background sort, buildItems reads much of its input through this
     * reference: the selected waypoint, the map and graph views, the nearby item list it also
     * replaces, and the current view centre.
     */
    private Alerts canvas;                                                     // Used to re-draw display while the list is sorted
    /**
     * The row that opened this menu. Its value picks the folder, group, category filter or
     * relation to list for types 19, 43, 96, 102, 104 and 105; the five-argument constructor
     * leaves it null.
     */
    private MenuItem parentItem;
    /**
     * 0 sorts by label, any other value by ground distance from projection. Copied from
     * AppState.sortMode for type 96 and the map indexes, and fixed at 2 for type 107.
     */
    private byte sortMode;

    /**
     * One static placeholder with an empty label, returned by itemAt for every out-of-range index
     * of every list, so all callers share the same instance.
     */
    private static MenuItem emptyItem = new MenuItem( "", (short) 0 );

	/**
	 * canvas and parentItem have to be assigned before buildItems runs, because many branches read
	 * them while filling the rows.
	 */
	public MenuList( final short type, final MenuItem item, final Alerts canvas )
	{
		menuType = type;

		// Show the account menu instead of the web menu if login not set
		if ( menuType == 5 && ( AppState.userName == null || AppState.userName.equals( "" )
				|| AppState.password == null || AppState.password.equals( "" )
				|| AppState.deviceCode == null || AppState.deviceCode.equals( "" ) ) )
		{
			// Any of the three login values null or empty swaps the web menu for the account menu;
			// a set user name with an empty device code still yields type 92.
			menuType = 92;
		}

		this.canvas = canvas;
		parentItem = item;

		// Rows are built immediately, so on return the list is titled and filled, and for long
		// waypoint or map-index lists a background sort may already be running.
		buildItems();
	}

	// Constructor for the short form of the account menu
	public MenuList( final short type, final MenuItem item, final Alerts canvas, final boolean flag1, final boolean flag2 )
	{
		menuType = 92;

		this.canvas = canvas;
		parentItem = null;
		noTitle = false;
		compact = true;

		buildItems();
	}

	/**
	 * Returns the item at {menuIndex}, or an empty item if out of range
	 */
	protected final MenuItem itemAt( final int menuIndex )
	{
		// Both bounds are checked, so callers can ask for rows past either end without an
		// exception.
		if ( ( menuIndex >= 0 ) && ( menuIndex < size() ) )
			return (MenuItem) super.elementAt( menuIndex );

		return emptyItem;
	}

	/**
	 * Gets the currently selected option
	 */
	protected final MenuItem selectedItem()
	{
		// No range check here: Vector.elementAt throws for an index at or past the size. A
		// finished build never leaves the list empty, because buildItems adds a disabled "{empty}"
		// row to an empty list.
		return (MenuItem) super.elementAt( selectedIndex );
	}

	/**
	 * The argument is not read; every call simply clears ready.
	 */
	private void clearReady( final boolean r )
	{
		ready = false;
	}

	/**
	 * True only until the first build step that clears ready; nothing in this class sets it back.
	 */
	protected final boolean isReady()
	{
		return ready;
	}

	/**
	 * Sets the menu as being partly 'collapsed'
	 */
	protected final void setCollapsed( final boolean s )
	{
		collapsed = s;
	}

	protected final boolean isCollapsed()
	{
		return collapsed;
	}

	protected final boolean isNoTitle()
	{
		return noTitle;
	}

	private boolean isCompact()
	{
		return compact;
	}

	/**
	 * Returns true if a page of text is set
	 */
	protected final boolean hasTextLines()
	{
		// Equivalent to a null test on textLines, which setText leaves null when wrapping produced
		// no lines.
		if ( textLines != null )
			return true;

		return false;
	}

	protected final String[] getTextLines()
	{
		return textLines;
	}

	/**
	 * Set a page of text onto the current menu (eg for help page display)
	 */
	private void setText( final String t )
	{
		// First, wrap the text
		textLines = TextWrapper.wrap( t, Alerts.menuWidth - 20 - Alerts.lineHeight, canvas.font, canvas.boldFont );

		// If any text returned, add blank items to make room for it
		if ( textLines.length == 0 )
		{
			// Wrapping produced nothing, so no text block remains and no placeholder rows are
			// added.
			textLines = null;
		}
		else
		{
			// One disabled item is added repeatedly, so every placeholder row is the same object;
			// the rows only reserve height for the text above the real entries.
			final MenuItem item = new MenuItem( 346, "Blank" );
			item.setEnabled( false );

			// Rows needed to cover the text height, rounded down plus one: 7 wrapped lines at a
			// line height of 14 and a row height of 20 give 98 / 20 = 4, plus 1, so 5 blank rows.
			// Callers invoke setText before adding their own rows, so these blanks come first.
			int numScreenLines = 1 + ( textLines.length * Alerts.lineHeight ) / Alerts.rowHeight;

			// The post-decrement makes the body run exactly numScreenLines times.
			while ( numScreenLines -- > 0 )
			{
				addElement( item );
			}
		}

		ready = false;
	}

	/**
	 * Gives checkbox rows radio behaviour: the row whose value equals type is checked and every
	 * other checkbox row unchecked; rows without a checkbox are left as they are.
	 */
	protected final void markByType( final int type )
	{
		MenuItem m;

		for ( int i = 0; i < size(); i ++ )
		{
			m = (MenuItem) super.elementAt( i );

			if ( m.hasCheckbox() )
			{
				m.setChecked( m.getValue() == type );
			}
		}
	}

	/**
	 * Called when sorting completes
	 */
	private void markComplete()
	{
		// Clears ready as well as raising complete; nothing in this class lowers complete again.
		ready = false;
		complete = true;
	}

	/**
	 * True once markComplete has run on this object, either during the build or at the end of an
	 * alphabetical sort.
	 */
	protected final boolean isComplete()
	{
		return complete;
	}

	/**
	 * Returns whether background sorting has finished
	 */
	protected final boolean isIdle()
	{
		// Only the type 85 and map-index builds raise the sorting flag, and sortItems always
		// lowers it, so this turns true when such a sort has returned.
		if ( ! sorting )
			return true;

		return false;
	}

	/**
	 * Get the string built up for keypad alphabetical search
	 */
	protected final String getTypedText()
	{
		// Returns the prefix being typed so it can be shown alongside the list.
		return typedText;
	}

	/**
	 * Sets a flag to clean up route waypoints when the menu is cleared
	 */
	protected final void enableCleanup()
	{
		// Once set, every later clearItems call also triggers the route waypoint cleanup.
		hasPendingCleanup = true;
	}

	/**
	 * Selects the first matching item in the menu for current {typedText}
	 */
	private void selectMatchingItem()
	{
		// Relies on the rows from sortStart being in alphabetical order: it stops at the first
		// label whose trimmed, upper-cased form sorts at or after typedText. With "BR" and labels
		// "Abbey", "Bath", "Bristol", "BATH" sorts before "BR" and "BRISTOL" after it, so Bristol
		// is selected. When no label qualifies the selection stays where it was.
		MenuItem item;

		for ( int i = sortStart; i < size(); i ++ )
		{
			item = (MenuItem) super.elementAt( i );

			// String.compareTo compares character values, so a label that merely sorts after the
			// prefix, such as "CARDIFF" for "BR", also matches when no label starts with the
			// prefix.
			if ( item.getLabel().trim().toUpperCase().compareTo( typedText ) >= 0 )
			{
				// setSelectedIndex only accepts values inside the list, and the loop index always
				// is.
				setSelectedIndex( (short) i );
				return;
			}
		}
	}

	/**
	 * Clears the menu's key sequence history
	 */
	protected final void clearTypedText()
	{
		// Only the prefix is emptied; the press count and key timing stay, so a quick repeat of
		// the last key still appends that key's next letter.
		typedText = "";
	}

	/**
	 * Processes key presses for alpha-numeric keypad searching of loaded menu
	 */
	protected final void handleKeyPress( final int keyCode, final long keyTime )
	{
		// More than six seconds since the previous key starts a new word: the prefix is emptied
		// and the press count reset, even when the same key is pressed again.
		if ( keyTime - lastKeyTime > 6000L )                             // Clear buffer after timeout
		{
			typedText = "";
			pressCount = 0;
		}
		else if ( ( keyTime - lastKeyTime < 1500L )                      // Same key pressed again quickly
				&& ( keyCode == lastKey ) )
		{
			// The same key within 1.5 seconds cycles through its letters: the character added by
			// the previous press is removed here and replaced below by the next one. Pressing 2
			// three times quickly gives "A", then "B", then "C".
			if ( typedText.length() > 0 )
			{
				typedText = typedText.substring( 0, typedText.length() - 1 );    // Remove previous key
			}
			// Counts consecutive quick presses; the modulo below wraps it, so a fifth quick press
			// of 2 (count 4 over four characters) returns to "A".
			pressCount ++;
		}
		else
		{
			// A different key, or the same key after 1.5 to 6 seconds, appends the key's first
			// character instead of replacing the last one.
			pressCount = 0;
		}

		String toAppend = null;

		// Key 1 carries only its digit; the chain below starts with a separate if, so keyCode 1
		// keeps "1".
		if ( keyCode == 1 )
			toAppend = "1";

		// Each string lists the letters and then the digit in multi-tap order; keys 7 and 9 have
		// five characters, the others four.
		if ( keyCode == 2 )
			toAppend = "ABC2";
		else if ( keyCode == 3 )
			toAppend = "DEF3";
		else if ( keyCode == 4 )
			toAppend = "GHI4";
		else if ( keyCode == 5 )
			toAppend = "JKL5";
		else if ( keyCode == 6 )
			toAppend = "MNO6";
		else if ( keyCode == 7 )
			toAppend = "PQRS7";
		else if ( keyCode == 8 )
			toAppend = "TUV8";
		else if ( keyCode == 9 )
			toAppend = "WXYZ9";

		// Space character
		else if ( keyCode == 11 )
			toAppend = " ";

		// Keys other than 1 to 9 and 11 append nothing and leave the selection alone, but still
		// update the timing state below.
		if ( toAppend != null )
		{
			// Append relevant char based on number of presses
			typedText += toAppend.charAt( pressCount % toAppend.length() );

			// The selection follows every keystroke, so the list jumps as the prefix grows.
			selectMatchingItem();
		}

		// Recorded after processing so the next press is timed against this one; an unmapped key
		// also breaks a same-key chain because lastKey changes.
		lastKeyTime = keyTime;
		lastKey = keyCode;
	}

	/**
	 * Stored only; clearItems drops the reference again.
	 */
	protected final void setParentMenu( final MenuList sender )
	{
		parentMenu = sender;
	}

	protected final MenuList getParentMenu()
	{
		return parentMenu;
	}

	private void setTitle( final String title )
	{
		this.title = title;
	}

	/**
	 * Returns the index of the default item in the menu (or 0 if none set)
	 */
	protected final int indexOfDefault()
	{
		// Returns 0 both when no row is default and when row 0 is the default.
		for ( int i = 0; i < size(); i ++ )
		{
			if ( ( (MenuItem) elementAt( i ) ).isDefault() )
				return i;
		}

		return 0;
	}

	/**
	 * Selects the default item (limited to {maxDisplayed} - 1)
	 */
	protected final void selectDefault( final int maxDisplayed )
	{
		// Finds the first default row; when none exists i ends equal to the size and the selection
		// falls back to 0.
		int i = 0;

		for ( ; i < size(); i ++ )
		{
			if ( ( (MenuItem) elementAt( i ) ).isDefault() )
				break;
		}

		// The scroll is always reset to the top, so the selection is clamped into the first page
		// instead of scrolling: a default at row 7 with 5 visible rows selects row 4.
		scrollOffset = 0;
		selectedIndex = (short) Math.min( i < size() ? i : 0, maxDisplayed - 1 );
	}

	/**
	 * Updates the scroll offset; if {ignoreScroll} the offset is derived from the selected item
	 */
	protected final void updateScroll( final int direction, final int maxDisplayed, final boolean ignoreScroll )
	{
		// Half the visible rows; with ignoreScroll the window is placed so the selection sits near
		// its middle. For 30 rows and 10 visible (spread 5): selection 3 gives offset 0, selection
		// 12 gives 7, and selection 28 exceeds 30 - 10 + 5 = 25 so the last page, offset 20, is
		// used.
		final int rangeSpread = maxDisplayed / 2;

		// Everything fits in the window, so the offset is 0 whatever the other arguments say.
		if ( size() <= maxDisplayed )
		{
			scrollOffset = 0;
		}
		else if ( ignoreScroll )
		{
			if ( selectedIndex < rangeSpread )
			{
				scrollOffset = 0;
			}
			else if ( selectedIndex > size() - maxDisplayed + rangeSpread )
			{
				scrollOffset = (short) ( size() - maxDisplayed );
			}
			else
			{
				scrollOffset = (short) ( selectedIndex - rangeSpread );
			}
		}
		else if ( direction >= 0 )
		{
			// Otherwise direction is taken as the wanted top row and clamped to the valid range:
			// 25 with 30 rows and 10 visible becomes 20. A negative direction leaves the offset
			// unchanged.
			scrollOffset = (short) Math.max( 0, Math.min( direction, size() - maxDisplayed ) );
		}
	}

	protected final int getScrollOffset()
	{
		return scrollOffset;
	}

	protected final void setSelectedIndex( final short val )
	{
		// Negative values are ignored and values past the end select the last row, so on an empty
		// list the stored index becomes -1.
		if ( val < 0 )
			return;
		else if ( val < super.size() )
			selectedIndex = val;
		else
			selectedIndex = (short) ( super.size() - 1 );
	}

	/**
	 * Update the scroll offset of menu to show the selected item
	 */
	protected final void clampScroll( final int rows )
	{
		// Moves the window only as far as needed to show the selection among the given rows:
		// offset 0, selection 7 and 5 rows give max(min(0, 7), 7 - 5 + 1) = 3; offset 6 with
		// selection 2 gives max(2, -2) = 2.
		scrollOffset = (short) Math.max( Math.min( scrollOffset, selectedIndex ), selectedIndex - rows + 1 );
	}

	protected final int getSafeSelectedIndex()
	{
		// Covers a selection left past the end after rows were removed; an empty list yields -1.
		return Math.min( selectedIndex, super.size() - 1 );
	}

	protected final String getTitleText()
	{
		return title;
	}

	protected final short getMenuType()
	{
		return menuType;
	}

	/**
	 * Clears all items in the Vector
	 */
	protected final void clearItems()
	{
		// Each row's dispose is called before the rows are dropped. Selection, scroll offset, text
		// lines, sortStart and the flags are not reset here.
		for ( int i = 0; i < super.size(); i ++ )
		{
			( (MenuItem) super.elementAt( i ) ).dispose();
		}

		super.removeAllElements();
		// Releases the Vector's spare capacity after emptying it.
		super.trimToSize();

		parentMenu = null;
		title = "";

		// The route cleanup runs only for lists on which enableCleanup was called, and only after
		// the rows are gone.
		if ( hasPendingCleanup )
			TrackData.cleanupRouteWaypoints();
	}

	/**
	 * Returns the (first) index of the item with the value requested, or 0
	 */
	protected final int indexOfItemType( final int val )
	{
		// Returns 0 both for no match and for a match on row 0, like indexOfDefault.
		for ( int i = 0; i < size(); i ++ )
		{
			if ( ( (MenuItem) elementAt( i ) ).getValue() == val )
				return i;
		}

		return 0;
	}

	/**
	 * Sets the index of the first item to be sorted (items above it are fixed)
	 */
	private void setSortStart( final int val )
	{
		// The same index is where keypad search begins.
		sortStart = val;
	}

	/**
	 * Sorts the items from {sortStart}, alphabetically or by distance from {projection}
	 */
	private void sortItems( final boolean repaint )
	{
		// Nothing to order; the flags are still lowered so isIdle turns true, but no count is
		// added to the title and the list is not marked complete.
		if ( size() < 2 )
		{
			sorting = false;
			removeDuplicates = false;
			return;
		}

		try
		{
			// Repaint interval in passes: 300 rows give 15, 50 rows give max(2, 10) = 10. With
			// repaint on, the screen refreshes after passes 1, 11, 21 and so on.
			final int refreshRate = Math.max( size() / 20, 10 );
			Object tmp;

			// Rows before sortStart never take part, so fixed header rows keep their place.
			int i = sortStart;

			if ( sortMode == 0 )     // Alphabetical
			{
				int c;

				// Bubble sort: each outer pass leaves the smallest remaining label at row i.
				// During a background sort the rows shift while other code may read them.
				for ( ; i < size(); i ++ )
				{
					// Walks from the last row up to i + 1, comparing each row with the one above
					// it.
					for ( int j = size() - 1; j > i; j -- )
					{
						// Plain String.compareTo orders by character value and is case-sensitive,
						// so "Zoo" sorts before "apple".
						c = ( (MenuItem) elementAt( j ) ).getLabel().compareTo(
								( (MenuItem) elementAt( j - 1 ) ).getLabel() );
						// The smaller label moves up one place.
						if ( c < 0 )
						{
							tmp = elementAt( j );
							setElementAt( elementAt( j - 1 ), j );
							setElementAt( tmp, j - 1 );
						}
						else if ( removeDuplicates && ( c == 0 ) )
						{
							// Equal neighbours remove the later row, shortening the list; because
							// bubbling brings equal labels together, later comparisons can drop
							// more copies. A selection past the removed row moves up one so it
							// stays on the same item.
							removeElementAt( j );
							// Update selected index if earlier in list
							if ( selectedIndex > j )
								selectedIndex --;
						}
					}

					// Periodic repaint only when the caller asked for it: run passes true, the
					// inline builds false.
					if ( repaint && ( i % refreshRate == 1 ) )
						canvas.repaint();
				}

				// Only this branch marks the list complete; a distance sort leaves complete as it
				// was.
				markComplete();
			}
			else                             // Distance from projection
			{
				// Waypoint lists (type 96) encode the source in each row's value: 0 or more
				// indexes TrackData.waypoints, while a negative value v indexes the search results
				// at -1 - v, so -3 reads entry 2. This matches the -i - 1 values set when search
				// results are listed.
				if ( menuType == 96 )
				{
					Waypoint w;

					// Keys are computed for every row from the end down to sortStart before any
					// row moves, so each row is measured once per sort.
					for ( int j = size() - 1; j >= i; j -- )
					{
						final MenuItem item = (MenuItem) elementAt( j );

						final int index = item.getValue();

						if ( index >= 0 )
							w = (Waypoint) TrackData.waypoints.elementAt( index );
						else                                    // Search result
							w = (Waypoint) TrackData.searchResults.elementAt( - 1 - index );

						// The ground distance becomes the row's sort key, stored as a float.
						item.sortKey = (float) GeoLocation.groundDistance( projection, w.position );

						final double bearing = GeoLocation.bearingBetween( projection, w.position );

						// The distance and compass point are appended in parentheses after two
						// spaces to the row's toString text; each sort of the list appends them
						// again.
						item.setLabel( item.toString()
								+ "  ("
								+ TrackFormat.formatDistanceShort( item.sortKey )
								+ " " + TrackFormat.compassPoint( bearing, true ) + ")" );
					}
				}
				else
				{
					// Other map lists store an index into canvas.nearbyItems as the row value, set
					// with link 12 when the index rows are made; distance is taken to the
					// feature's centre coordinates.
					for ( int j = size() - 1; j >= i; j -- )
					{
						final MenuItem item = (MenuItem) elementAt( j );
						final MapFeature pt = (MapFeature) canvas.nearbyItems.elementAt( item.getValue() );

						item.sortKey = (float) GeoLocation.groundDistance( projection, pt.centerX, pt.centerY );
					}
				}

				// Same bubble sort on the float keys, nearest first; this mode removes no
				// duplicates.
				for ( ; i < size(); i ++ )
				{
					for ( int j = size() - 1; j > i; j -- )
					{
						// Strict less-than leaves equal distances in their current relative order.
						if ( ( (MenuItem) elementAt( j ) ).sortKey
								< ( (MenuItem) elementAt( j - 1 ) ).sortKey )
						{
							tmp = elementAt( j );
							setElementAt( elementAt( j - 1 ), j );
							setElementAt( tmp, j - 1 );
						}
					}

					// Same repaint schedule as the alphabetical branch.
					if ( repaint && ( i % refreshRate == 1 ) )
						canvas.repaint();
				}
			}

			// Mark the first sorted item if the list starts with the 'sort by' item
			if ( ( ( (MenuItem) firstElement() ).getCode() == 342 )
					&& ( size() > 1 ) )
			{
				( (MenuItem) firstElement() ).setEnabled( true );
				( (MenuItem) elementAt( sortStart ) ).setDefault( true );
			}

			// Update title with number of items
			title += " [" + ( size() - sortStart ) + "]";
		}
		catch ( final Exception e )
		{
			// The sort stops where it failed and the exception text is logged; the rows keep
			// whatever order was reached.
			AppState.log( e.toString(), "STMU" );
		}

		// Runs after success or a logged exception, so isIdle turns true either way. On success
		// the title gained a count of rows from sortStart: 13 rows with one fixed row add " [12]",
		// and sorting the same list again appends a second count.
		sorting = false;
		removeDuplicates = false;
	}

	/**
	 * Runs the sort in a background thread
	 */
	public final void run()
	{
		// Thread entry point started by buildItems for lists over 40 rows; it sorts with periodic
		// repaints and then repaints once more so the final order and title appear.
		sortItems( true );

		canvas.repaint();
	}

	/**
	 * Creates the item list for the current menu type
	 */
	protected final void buildItems()
	{
		// Picks the flag array of the screen that is current now; addModeItems receives it as
		// flags, so view-option checkboxes reflect the screen the menu was opened from, with map
		// flags for any screen not listed.
		final boolean[] options;

		if ( Alerts.currentScreen == Alerts.PLAN )
			options = AppState.planFlags;
		else if ( Alerts.currentScreen == Alerts.VIS )
			options = AppState.modeFlags;
		else if ( Alerts.currentScreen == Alerts.NAV )
			options = AppState.altFeatureFlags;
		else if ( Alerts.currentScreen == Alerts.ROUTE )
			options = AppState.routeFlags;
		else if ( Alerts.currentScreen == Alerts.GRAPHS )
			options = AppState.flags;
		else
			options = AppState.mapFlags;

		// Removes rows without disposing them, unlike clearItems; title, sortStart and selection
		// are not reset here, so each branch sets what it needs.
		removeAllElements();

		// Scratch slots for building rows. Slot numbers are reused differently in each branch, and
		// the order of addElement calls, not the slot number, sets the row order; slots a branch
		// never fills stay null.
		final MenuItem[] m = new MenuItem[ 22 ];
		MenuItem item;

		if ( menuType == 12 )                                          // Waypoint type index
		{
			setTitle( "Waypoint Type" );
			// markComplete runs before any row exists, which also clears ready.
			markComplete();

			// All 111 waypoint types in the display order given by AppState.waypointTypeOrder;
			// each row's link and icon use the type number, not the loop index.
			for ( int i = 0; i < 111; i ++ )
			{
				item = new MenuItem( 75, AppState.waypointTypeNames[AppState.waypointTypeOrder[i]] );
				item.setLink( 1, AppState.waypointTypeOrder[i] );
				item.setIcon( AppState.waypointTypeOrder[i] );
				addElement( item );
			}
		}
		else if ( menuType == 45 || menuType == 44 || menuType == 46 )   // Waypoint type index for new waypoint
		{
			// Maps the menu type to the action on every row: 45 gives 43, 44 gives 42 and 46 gives
			// 178.
			final int action = menuType == 45 ? 43 : menuType == 44 ? 42 : 178;

			setTitle( "New Waypoint Type" );
			markComplete();

			// Recently used types first
			for ( int i = 0; i < AppState.recentItems.length; i ++ )
			{
				// Negative entries mark unused slots in the recent list.
				if ( AppState.recentItems[i] >= 0 )
				{
					item = new MenuItem( action, AppState.waypointTypeNames[AppState.recentItems[i]] );
					item.setLink( 1, AppState.recentItems[i] );
					item.setIcon( AppState.recentItems[i] );
					addElement( item );
				}
			}

			// The recent rows become fixed rows, so keypad search covers only the full list below
			// them.
			setSortStart( size() );

			for ( int i = 0; i < 111; i ++ )
			{
				item = new MenuItem( action, AppState.waypointTypeNames[AppState.waypointTypeOrder[i]] );
				item.setLink( 1, AppState.waypointTypeOrder[i] );
				item.setIcon( AppState.waypointTypeOrder[i] );

				// The first row of the full list is marked default only when recent rows sit above
				// it.
				if ( i == 0 && size() > 0 )
					item.setDefault( true );

				addElement( item );
			}
		}
		else if ( menuType == 35 )                                     // Waypoint group index
		{
			setTitle( "Set Waypoint Group" );

			// Current group of the selected waypoint; the row with that number starts checked, and
			// every row's value is its group number.
			final byte grp = canvas.selectedWaypoint.category;

			for ( int i = 1; i <= 8; i ++ )
			{
				addElement( new MenuItem( 132,
						AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]",
						true, i == grp, i ) );
			}
		}
		else if ( menuType == 36 )                                     // Waypoint groups to display
		{
			setTitle( "Set Active Groups" );

			// Groups 1 to 9 are offered here, each linked by number.
			for ( int i = 1; i <= 9; i ++ )
			{
				item = new MenuItem( 133,
						AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]",
						true, AppState.categoryVisible[i] );
				item.setLink( 9, i );

				// Only the last row, group 9, is default.
				if ( i == 9 )
					item.setDefault( true );

				addElement( item );
			}
		}
		else if ( menuType == 56 )
		{
			setTitle( "Set Active Groups" );

			// These two lists start at group 0 and stop at 8.
			for ( int i = 0; i <= 8; i ++ )
			{
				item = new MenuItem( 206,
						AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]",
						true, AppState.nearestEnabled[i] );
				item.setLink( 9, i );
				addElement( item );
			}
		}
		else if ( menuType == 57 )
		{
			setTitle( "Active Alert Groups" );

			for ( int i = 0; i <= 8; i ++ )
			{
				item = new MenuItem( 207,
						AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]",
						true, AppState.categoryEnabled[i] );
				item.setLink( 9, i );
				addElement( item );
			}
		}
		else if ( menuType == 13 )                                     // Waypoint type filter
		{
			setTitle( "Select Type(s)" );

			m[0] = new MenuItem( 80, "Show All Types" );
			m[1] = new MenuItem( 81, "Invert Types" );

			m[0].setCloseOnSelect( false );
			m[1].setCloseOnSelect( false );

			addElement( m[0] );
			addElement( m[1] );

			// Marked complete before the type rows are added.
			markComplete();

			// Sort starts after the fixed items
			setSortStart( 2 );

			// The two action rows stay on top because sortStart is 2; keypad search runs over the
			// types only.
			for ( int i = 0; i < 111; i ++ )
			{
				item = new MenuItem( 79,
						AppState.waypointTypeNames[AppState.waypointTypeOrder[i]],
						true,
						AppState.visibleTypes[AppState.waypointTypeOrder[i]] );

				item.setLink( 1, AppState.waypointTypeOrder[i] );
				item.setIcon( AppState.waypointTypeOrder[i] );

				if ( i == 0 )
					item.setDefault( true );

				addElement( item );
			}
		}
		else if ( menuType == 37 )
		{
			setTitle( "Import Waypoints (OZI):" );

			for ( int i = 1; i <= 8; i ++ )
			{
				item = new MenuItem( 136,
						"Import to " + AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]" );
				// Link 10 carries the group number.
				item.setLink( 10, i );
				addElement( item );
			}
		}
		else if ( menuType == 38 || menuType == 47 || menuType == 58 )
		{
			// The three export formats share one row layout; only the title and action code
			// differ.
			final int action;

			if ( menuType == 38 )
			{
				setTitle( "Export Waypoints (OZI):" );
				action = 137;
			}
			else if ( menuType == 47 )
			{
				setTitle( "Export Waypoints (OSM/XML):" );
				action = 183;
			}
			else
			{
				setTitle( "Export Waypoints (GPX):" );
				action = 210;
			}

			for ( int i = 1; i <= 8; i ++ )
			{
				item = new MenuItem( action,
						"Export from " + AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]" );
				item.setLink( 10, i );
				addElement( item );
			}

			// Link value -1 stands for all active groups rather than one numbered group.
			item = new MenuItem( action, "Export Active Groups" );
			item.setLink( 10, -1 );
			addElement( item );
		}
		else if ( menuType == 39 )
		{
			setTitle( "Clear Waypoints" );

			for ( int i = 1; i <= 8; i ++ )
			{
				item = new MenuItem( 138,
						"Clear " + AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]" );
				item.setLink( 11, i );
				addElement( item );
			}

			item = new MenuItem( 138, "Clear All Waypoints" );
			// Link -1 again means all groups, here for clearing.
			item.setLink( 11, -1 );
			addElement( item );
		}
		else if ( menuType == 76 )                                     // Current location menu
		{
			m[0] = new MenuItem( "New Waypoint", (short) 45 );
			m[1] = new MenuItem( 47, "Append to Route" );
			m[2] = new MenuItem( 170, "Send via SMS" );
			m[2].setDefault( true );
			m[5] = new MenuItem( 170, "Send via E-mail" );
			m[5].setLink( 0, 1 );
			m[3] = new MenuItem( 247, "View Coordinates..." );
			m[3].setLink( 0, 0 );
			m[4] = new MenuItem( "Related Websites", (short) 74 );

			// Rows that need a live fix are disabled while no receiver is connected.
			if ( ! GpsBluetoothReader.connected )
			{
				m[0].setEnabled( false );
				m[1].setEnabled( false );
			}

			// "Filtered Location" only when recording is paused and averaged display is on.
			setTitle( AppState.paused && AppState.showAveraged ? "Filtered Location" : "Current Location" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
		}
		else if ( menuType == 3 )                                      // Map location menu
		{
			// Type 3 is the menu for a picked map position: waypoint creation, route point
			// insertion, navigation, sending and viewing.
			m[0] = new MenuItem( "New Waypoint", (short) 44 );
			m[1] = new MenuItem( 44, "New Routept: Append" );
			m[1].setDefault( true );
			m[2] = new MenuItem( 45, "New Routept: Before Next" );
			m[3] = new MenuItem( 46, "New Routept: After Next" );

			// Inserting before or after the next route point needs both a next route index and an
			// active route point.
			if ( TrackData.nextRouteIndex < 0 || TrackData.activeRoutePoint == null )
			{
				m[2].setEnabled( false );
				m[3].setEnabled( false );
			}

			m[7] = new MenuItem( 265, "Navigate to..." );
			// The link records which screen the menu was opened from; the coordinate and
			// current-location rows below do the same.
			m[7].setLink( 0, Alerts.currentScreen );
			m[7].setIcon( 130 );
			m[7].setDefault( true );

			// Routing method row, selected at the stored method index.
			m[10] = new MenuItem( 252, "Method", AppState.routingMethodNames, AppState.routingMethod, false );

			m[4] = new MenuItem( 174, "Send via SMS" );
			m[4].setDefault( true );
			m[9] = new MenuItem( 174, "Send via E-mail" );
			m[9].setLink( 0, 1 );

			m[5] = new MenuItem( 247, "View Coordinates..." );
			m[5].setLink( 0, Alerts.currentScreen );

			m[6] = new MenuItem( "Related Websites", (short) 75 );
			m[8] = new MenuItem( 352, "Set as Current Location" );
			m[8].setLink( 0, Alerts.currentScreen );

			// Each view keeps its own centre coordinates, and the title shows those of the current
			// screen; other screens get a plain title.
			if ( Alerts.currentScreen == Alerts.MAP )
			{
				setTitle( TrackFormat.formatLatLon( canvas.mapView.mapLatitude, canvas.mapView.mapLongitude ) );
			}
			else if ( Alerts.currentScreen == Alerts.NAV )
			{
				setTitle( TrackFormat.formatLatLon( canvas.mapView.navLatitude, canvas.mapView.navLongitude ) );
			}
			else if ( Alerts.currentScreen == Alerts.VIS )
			{
				setTitle( TrackFormat.formatLatLon( canvas.mapView.visLatitude, canvas.mapView.visLongitude ) );
			}
			else
			{
				setTitle( "Map Location" );
			}

			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[7] );
			addElement( m[10] );
			addElement( m[4] );

			// Offered only while no GPS sentence has been parsed.
			if ( ! GpsBluetoothReader.sentenceParsed )
			{
				addElement( m[8] );
			}

			addElement( m[5] );
			addElement( m[6] );
		}
		else if ( menuType == 80 )                                     // Find place menu
		{
			m[0] = new MenuItem( 258, "Find Place..." );
			m[0].setIcon( 130 );
			m[1] = new MenuItem( 259, "Previous Search..." );

			// Enabled only when the stored search text has at least three characters.
			if ( TrackData.sketchText == null || TrackData.sketchText.length() < 3 )
			{
				m[1].setEnabled( false );
			}

			// The stored search radius is the index into these labels.
			final String[] distances = { "Global", "< 1km", "< 5km", "< 20km", "< 50km", "< 100km", "< 500km", "< 1000km" };
			m[2] = new MenuItem( 261, "Search Radius", distances, AppState.searchRadius, true );

			setTitle( "Find Place/Address" );
			addElement( m[0] );
			addElement( m[2] );

			// Past searches
			for ( int i = 0; i < AppState.recentSearches.length; i ++ )
			{
				if ( AppState.recentSearches[i] != null )
				{
					// Null slots are skipped, so row positions can differ from slot numbers; the
					// link keeps the slot number plus one, and row 0 is default only if slot 0 is
					// filled.
					item = new MenuItem( 259, AppState.recentSearches[i] );

					if ( i == 0 )
						item.setDefault( true );

					// 1-based index of past search
					item.setLink( 0, i + 1 );
					addElement( item );
				}
			}
		}
		else if ( menuType == 92 )                                     // Web login details
		{
			setTitle( "TMJ Account" );

			// Text is set before any row is added, so the placeholder rows come first and the
			// buttons follow below the wrapped text.
			setText( "To use the web-based functions (Live Tracking, Online Maps, Waypoint Syncing, Auto-Routing and Geocoding) please "
					+ "enter your existing TrackMyJourney account details or Sign-up for a new Account." );

			// The compact form offers sign-up, entering details and a "Not now" row; the full form
			// offers sign-up, a login row only with debug info on, and entering details. m[2] is
			// added last in both.
			if ( isCompact() )
			{
				m[0] = new MenuItem( 347, "Sign-up *" );
				m[1] = new MenuItem( 3, "Enter Login Details" );
				m[2] = new MenuItem( 0, "Not now" );
				addElement( m[0] );
				addElement( m[1] );
			}
			else
			{
				m[0] = new MenuItem( 347, "Sign-up for New Account" );
				m[1] = new MenuItem( 348, "Login to Existing Account" );
				m[2] = new MenuItem( 3, "Enter Login Details" );
				addElement( m[0] );

				if ( AppState.debugInfo )
				{
					addElement( m[1] );
				}
			}

			addElement( m[2] );
			m[0].setDefault( true );
		}
		else if ( menuType == 5 )                                      // Web features menu
		{
			// The first row toggles web access, its label following the current engine state.
			if ( TMJ.engine.isEnabled() )
			{
				m[0] = new MenuItem( 2, "Disable Web" );
			}
			else
			{
				m[0] = new MenuItem( 2, "Enable Web" );
			}

			m[0].setIcon( 130 );

			m[1] = new MenuItem( "Waypoint Synchronisation", (short) 72 );
			m[1].setDefault( true );
			m[2] = new MenuItem( "Download Route", (short) 99 );
			m[11] = new MenuItem( "Find Place", (short) 80 );

			// Checkbox rows start from their stored on/off settings.
			m[12] = new MenuItem( 275, "Send Live Location", true, AppState.sendLiveLocation );
			m[3] = new MenuItem( 21, "Send Track", true, AppState.sendTrack );
			m[4] = new MenuItem( 22, "Send Pts From Start", true, AppState.sendFromStart );
			// Enabled only while track sending is on.
			m[4].setEnabled( AppState.sendTrack );
			m[5] = new MenuItem( 129, "Auto-Adjust Update Interval", true, AppState.autoAdjustInterval );
			m[6] = new MenuItem( 142, "Only Send On New Trackpoint", true, AppState.sendOnNewTrackpoint );
			m[7] = new MenuItem( 116, "Enable Web at Startup", true, AppState.webAtStartup );
			m[10] = new MenuItem( 162, "Upload Track Only" );

			// Disabled unless both sending options are on and the current track index plus one
			// differs from the track point count.
			if ( ! AppState.sendTrack || ! AppState.sendFromStart || TrackData.currentTrackIndex + 1 == TrackData.trackPointCount )
			{
				m[10].setEnabled( false );
			}

			// Interval labels, indexed 0 to 14 by selIndex below.
			final String[] times = { "1 sec", "5 secs", "10 secs", "15 secs", "20 secs", "30 secs", "45 secs", "60 secs",
					"90 secs", "3 mins", "5 mins", "10 mins", "15 mins", "30 mins", "60 mins" };

			// The first three labels are always nulled, matching the 15-second floor applied
			// below: the first remaining label, index 3, is "15 secs".
			times[0] = null;
			times[1] = null;
			times[2] = null;

			// Opening this menu writes the stored interval, raising anything below 15 seconds to
			// 15.
			AppState.transmitInterval = (short) Math.max( 15, AppState.transmitInterval );

			// Longer minimum interval when not unlocked
			if ( ! AppState.unlocked )
			{
				// Without unlock every label up to "60 secs" is nulled and the floor becomes 90
				// seconds, the first label left, at index 8.
				times[0] = null;
				times[1] = null;
				times[2] = null;
				times[3] = null;
				times[4] = null;
				times[5] = null;
				times[6] = null;
				times[7] = null;

				AppState.transmitInterval = (short) Math.max( 90, AppState.transmitInterval );
			}

			int selIndex;

			// Maps the interval in seconds to the label at or below it: 120 falls under 180 and
			// selects 8, "90 secs"; 600 falls under 900 and selects 11, "10 mins"; 3600 or more
			// selects 14, "60 mins".
			if ( AppState.transmitInterval < 5 )
				selIndex = 0;
			else if ( AppState.transmitInterval < 10 )
				selIndex = 1;
			else if ( AppState.transmitInterval < 15 )
				selIndex = 2;
			else if ( AppState.transmitInterval < 20 )
				selIndex = 3;
			else if ( AppState.transmitInterval < 30 )
				selIndex = 4;
			else if ( AppState.transmitInterval < 45 )
				selIndex = 5;
			else if ( AppState.transmitInterval < 60 )
				selIndex = 6;
			else if ( AppState.transmitInterval < 90 )
				selIndex = 7;
			else if ( AppState.transmitInterval < 180 )
				selIndex = 8;
			else if ( AppState.transmitInterval < 300 )
				selIndex = 9;
			else if ( AppState.transmitInterval < 600 )
				selIndex = 10;
			else if ( AppState.transmitInterval < 900 )
				selIndex = 11;
			else if ( AppState.transmitInterval < 1800 )
				selIndex = 12;
			else if ( AppState.transmitInterval < 3600 )
				selIndex = 13;
			else
				selIndex = 14;

			// The interval row is marked default.
			m[13] = new MenuItem( 309, "Transmit Interval", times, selIndex, true );
			m[13].setDefault( true );

			setTitle( "Web Link" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[11] );
			addElement( m[13] );
			addElement( m[3] );
			addElement( m[12] );
			addElement( m[4] );
			addElement( m[5] );

			addElement( new MenuItem( 398, "Finish Upload before Exit", true, AppState.finishUploadBeforeExit ) );

			addElement( m[6] );
			addElement( m[7] );

			// The HTTP method choice appears only with debug info on.
			final String[] httpOptions = { "0", "1", "2" };

			if ( AppState.debugInfo )
			{
				addElement( new MenuItem( 279, "HTTP Connection Method", httpOptions, AppState.httpMethod, false ) );
			}
		}
		else if ( menuType == 86 )                                     // OpenCellID.org menu
		{
			setTitle( "OpenCellID Options" );

			setText( "These functions are for submitting/retrieving location data to/from the OpenCellID.org project. The 'Send Location' option will periodically submit your Live Location (Latitude/Longitude) and Cell ID (a unique reference identifying the transmitter that your phone is communicating with) to the project. If you are not happy providing this information, please untick the 'Send' option." );

			m[0] = new MenuItem( 297, "Send Location/Cell Info to OpenCellID.org", true, AppState.cellFallback );
			m[0].setCloseOnSelect( true );
			m[1] = new MenuItem( 298, "Get Location from OpenCellID.org", true, AppState.cellIdAllowed );
			m[2] = new MenuItem( 308, "Notify when Location Received", true, AppState.notifyOpenCellIdLocation );
			addElement( m[0] );
			addElement( m[1] );
		}
		else if ( menuType == 72 )                                     // Waypoint synchronise options
		{
			setTitle( "Waypoint Synchronisation" );

			m[0] = new MenuItem( 14, "Update Waypoints Now" );
			m[0].setIcon( 130 );
			addElement( m[0] );

			// Each group's stored sync level indexes these labels.
			final String[] syncLabels = { "No Sync", "Sync All", "Upload Only", "< 500m", "< 1km", "< 2km", "< 5km", "< 10km",
					"< 15km", "< 25km", "< 50km", "< 100km", "< 250km" };

			// Named groups as options
			for ( int i = 1; i < 9; i ++ )
			{
				// Groups 1 to 8, each linked by group number.
				m[i] = new MenuItem( 234, AppState.groupNames[i], syncLabels, AppState.waypointLevels[i], true );
				m[i].setLink( 13, i );
				addElement( m[i] );
			}

			m[1].setDefault( true );

			// Both this row and the first group row are marked default.
			m[9] = new MenuItem( 235, "Remove Distant Waypoints", true, AppState.pruneWaypoints );
			m[9].setDefault( true );

			m[10] = new MenuItem( 367, "Upload Automatically", true, AppState.autoUpload );
			addElement( m[9] );
			addElement( m[10] );
		}
		else if ( menuType == 23 )                                     // Units options
		{
			final String[] disMode = { "Metric", "Imperial", "Nautical", "Miles/Metres" };
			// Each unit setting is the selected index into its label array.
			m[0] = new MenuItem( 98, "Distance", disMode, AppState.distanceUnit, false );
			final String[] velMode = { "KMH", "MPH", "KTS", "m/s", "min:sec/km", "min:sec/M" };
			m[1] = new MenuItem( 99, "Speed", velMode, AppState.speedUnit, false );
			final String[] altMode = { "Metres", "Feet" };
			m[2] = new MenuItem( 96, "Altitude", altMode, AppState.altitudeUnit, false );
			final String[] vertMode = { "m/min", "m/s", "ft/min" };
			m[3] = new MenuItem( 106, "Vert.Speed", vertMode, AppState.verticalSpeedUnit, false );
			final String[] latMode = { "D\u00b0M'S\"", "D\u00b0M.MMM'", "D.DDDDD\u00b0", "D\u00b0M'S.SSS\"" };
			m[4] = new MenuItem( 97, "Lat/Long", latMode, AppState.coordFormat, false );
			final String[] altCoords = { "None", "UK Grid Ref (6)", "UK Grid Ref (8)", "UK Grid Ref (10)",
					"UK Grid Ref (East/North)", "UTM (WGS84 Datum)", "UTM (ED50 Datum)" };
			m[5] = new MenuItem( 246, "Sec. Coords", altCoords, AppState.gridFormat, false );
			final String[] areaMeasure = { "Metric", "Imperial" };
			m[6] = new MenuItem( 251, "Area", areaMeasure, AppState.areaUnit, false );
			final String[] gradientMode = { "Angle (eg 10\u00b0)", "Percent (eg 17%)", "Ratio (eg 1:5)" };
			m[8] = new MenuItem( 292, "Gradient", gradientMode, AppState.gradientFormat, false );
			final String[] brgMode = { "True", "Magnetic" };
			m[7] = new MenuItem( 281, "Bearings", brgMode, AppState.bearingMode, false );
			m[7].setDefault( true );
			// The stored variation is formatted with E/W hemisphere letters inside the label.
			m[9] = new MenuItem( 282, "Magnetic Variation (" + TrackFormat.formatCoordinate( AppState.magneticVariation, "EW" ) + ")" );

			setTitle( "Units" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[6] );
			addElement( m[8] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[7] );
			addElement( m[9] );
		}
		else if ( menuType == 40 )                                     // Information page selection
		{
			setTitle( "Select Info Page" );

			// Stopwatch rows are added once, at the top, if any info field holds 91; the break
			// stops after the first match.
			for ( int i = 0; i < canvas.infoFields.length; i ++ )
			{
				if ( canvas.infoFields[i] == 91 )                       // Stopwatch items if a stopwatch field is shown
				{
					addElement( new MenuItem( 232, AppState.stopwatchRunning ? "Stopwatch STOP" : "Stopwatch START" ) );
					addElement( new MenuItem( 233, "Stopwatch RESET" ) );
					break;
				}
			}

			for ( int i = 0; i < AppState.infoPageDefs.length; i ++ )
			{
				// Add page if not blank
				if ( AppState.infoPageDefs[i] != null && AppState.infoPageDefs[i].length() > 0 )
				{
					// Empty page definitions are skipped; the first token is read and discarded
					// and the second becomes the label.
					final Tokenizer params = new Tokenizer( AppState.infoPageDefs[i] );

					params.next();

					item = new MenuItem( 145, params.next() );
					item.setLink( 0, i );

					// Page 0 is marked default only when stopwatch rows sit above it.
					if ( i == 0 && size() > 0 )
						item.setDefault( true );

					addElement( item );
				}
			}

			m[0] = new MenuItem( 307, "Auto-Hide Field Labels", true, AppState.autoHideLabels );
			m[0].setDefault( true );
			addElement( m[0] );
		}
		else if ( menuType == 89 )                                     // Gauges menu
		{
			setTitle( "Gauges Menu" );

			// Checked for any non-zero theme.
			m[0] = new MenuItem( 333, "Dark Background", true, AppState.theme != 0 );
			m[1] = new MenuItem( 323, "Show Sun/Moon/Planets", true, AppState.showOverlays );
			m[2] = new MenuItem( 247, "View Coordinates..." );
			m[2].setLink( 0, 0 );

			// Without an active trial the overlay row is shown unchecked and disabled.
			if ( ! SkyCalculator.isTrialActive() )
			{
				m[1].setEnabled( false );
				m[1].setChecked( false );
			}

			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );

			for ( int i = 0; i < AppState.gaugeDefs.length; i ++ )
			{
				// Add gauge if not blank
				if ( AppState.gaugeDefs[i] != null && AppState.gaugeDefs[i].length() > 0 )
				{
					// For gauges the first token of the definition is the label, unlike info
					// pages.
					final Tokenizer params = new Tokenizer( AppState.gaugeDefs[i] );

					item = new MenuItem( 344, params.next() );
					item.setLink( 0, i );

					if ( i == 0 )
						item.setDefault( true );

					addElement( item );
				}
			}
		}
		else if ( menuType == 100 )
		{
			setTitle( "Download Route" );

			addElement( new MenuItem( "Calculate Route To", (short) 99 ) );
			addElement( new MenuItem( "Existing Route from TMJ Account", (short) 20 ) );
		}
		else if ( menuType == 20 )                                     // Web route folders
		{
			setTitle( "TMJ Folders" );

			m[0] = new MenuItem( 85, "Update Route List" );
			m[0].setIcon( 130 );
			m[0].setCloseOnSelect( false );

			addElement( m[0] );

			// One row per route folder, linked to the folder's value; the first folder is default.
			for ( int i = 0; i < TrackData.overlays.size(); i ++ )
			{
				item = new MenuItem( ( (RouteFolder) TrackData.overlays.elementAt( i ) ).name, (short) 19 );
				// This value becomes parentItem's value in the type 19 list, which filters routes
				// by it.
				item.setLink( 2, ( (RouteFolder) TrackData.overlays.elementAt( i ) ).value );

				if ( i == 0 )
					item.setDefault( true );

				addElement( item );
			}
		}
		else if ( menuType == 19 )                                     // Routes in a web folder
		{
			setTitle( "Download Route" );

			for ( int i = 0; i < TrackData.markers.size(); i ++ )
			{
				final RouteFile rf = (RouteFile) TrackData.markers.elementAt( i );

				// Routes are kept only when their count field equals the folder value of the
				// opening row.
				if ( rf.count == parentItem.getValue() )
				{
					item = new MenuItem( 86, rf.name );
					item.setLink( 3, rf.size );
					item.setIcon( 130 );
					addElement( item );
				}
			}
		}
		else if ( menuType == 21 )                                     // Map file selection
		{
			setTitle( "Select Map" );

			// The two fixed rows come before the recent map files.
			addElement( new MenuItem( 90, "Open TMJ Map File" ) );
			addElement( new MenuItem( 391, "Select z/c/r Folder" ) );

			for ( int i = 0; i < AppState.recentMapFiles.length; i ++ )
			{
				if ( AppState.recentMapFiles[i] != null && ( ! AppState.recentMapFiles[i].equals( "" ) ) )
				{
					// Entries ending in '/' are folders: the search for '/' starts before the
					// trailing one, so "maps/osm/" shows as ".../osm/", while a file such as
					// "maps/uk.map" shows as ".../uk.map".
					if ( AppState.recentMapFiles[i].toUpperCase().endsWith( "/" ) )
					{
						// Folder: show last path part including trailing '/'
						item = new MenuItem( 89, "..." + AppState.recentMapFiles[i].substring( AppState.recentMapFiles[i].lastIndexOf( '/',
								AppState.recentMapFiles[i].length() - 2 ) ) );
					}
					else
					{
						item = new MenuItem( 89, "..." + AppState.recentMapFiles[i].substring( AppState.recentMapFiles[i].lastIndexOf( '/' ) ) );
					}

					// The link keeps the slot number in the recent list, so skipped empty slots do
					// not shift it.
					item.setLink( 3, i );

					if ( i == 0 )
						item.setDefault( true );

					addElement( item );
				}
			}

			// Both caching rows are checkboxes on stored settings and are marked default only on
			// the first.
			m[0] = new MenuItem( 319, "Cache Recent Tiles", true, AppState.cacheEnabled );
			m[0].setDefault( true );

			m[1] = new MenuItem( 325, "Alternate Map Loading", true, AppState.alternateMapLoading );

			addElement( m[0] );
			addElement( m[1] );

			// Map style -1 disables and unchecks both caching rows.
			if ( AppState.onlineMapStyle == -1 )
			{
				m[0].setEnabled( false );
				m[0].setChecked( false );
				m[1].setEnabled( false );
				m[1].setChecked( false );
			}
		}
		else if ( menuType == 81 )                                     // Map source options
		{
			setTitle( "Map Source" );

			m[0] = new MenuItem( "Offline - Open Local File", (short) 21 );
			m[1] = new MenuItem( "Online - Download from Web", (short) 82 );
			addElement( m[0] );
			addElement( m[1] );

			// With an online style active, the online row starts selected.
			if ( AppState.onlineMapStyle > 0 )
				setSelectedIndex( (short) 1 );
		}
		else if ( menuType == 82 )                                     // Online map styles
		{
			setTitle( "Online Map Style" );

			m[0] = new MenuItem( 161, "Map Status..." );
			m[1] = new MenuItem( 149, "Reload Current Tiles" );
			m[2] = new MenuItem( 278, "Skip Intermediate Zoom Levels", true, AppState.oddZoomStep );

			final String[] reloadLabels = { "Off", "Always", "Minutely", "Hourly", "Daily", "Weekly", "Monthly" };

			m[3] = new MenuItem( 393, "Auto-Reload", reloadLabels, AppState.ageIndex, false );

			addElement( m[0] );
			addElement( m[1] );

			// Auto-reload appears only when a file cache folder is set.
			if ( AppState.fileCacheRoot != null )
				addElement( m[3] );

			addElement( m[2] );

			for ( int i = 0; i < AppState.onlineMapNames.length; i ++ )
			{
				if ( AppState.onlineMapNames[i] != null )
				{
					// Online styles are numbered from 1, so slot i is style i + 1; the checkbox
					// marks the active style and the row value is the style number.
					m[20] = new MenuItem( 274, AppState.onlineMapNames[i], true, AppState.onlineMapStyle == i + 1, i + 1 );
					m[20].setCloseOnSelect( true );

					if ( i == 0 )
						m[20].setDefault( true );

					addElement( m[20] );

					// Select the active style
					if ( AppState.onlineMapStyle == i + 1 )
					{
						// Selects the row just added, so the active style is highlighted when the
						// menu opens.
						setSelectedIndex( (short) ( size() - 1 ) );
					}
				}
			}
		}
		else if ( menuType == 9 )                                      // GPS menu
		{
			m[0] = new MenuItem( "Log Options", (short) 32 );
			m[1] = new MenuItem( 148, "Enter Manual Connection URL" );
			m[5] = new MenuItem( 269, "Replay Log File" );

			// Once a GPS sentence has been parsed, manual URL entry and log replay are disabled.
			if ( GpsBluetoothReader.sentenceParsed )
			{
				m[1].setEnabled( false );
				m[5].setEnabled( false );
			}

			// The label follows the current pause state.
			m[2] = new MenuItem( 173, AppState.paused ? "Un-Pause Track Recording" : "Pause Track Recording" );
			m[2].setDefault( true );

			// The label includes the stored unpause distance formatted in the current units.
			m[3] = new MenuItem( 176, "Auto Un-Pause after " + TrackFormat.formatDistance( (double) AppState.unpauseDistance ),
					true, AppState.autoUnpause );

			m[4] = new MenuItem( 220, "Show Averaged Loc. when Paused", true, AppState.showAveraged );

			m[6] = new MenuItem( "GPS Options", (short) 88 );

			setTitle( "GPS Device" );

			// The shared device row heads the list, unless it is marked default and its detail
			// does not start with "Disc"; then a row carrying type 91, the device list built
			// below, takes its place.
			if ( Alerts.gpsDeviceItem.isDefault() )
			{
				if ( ! Alerts.gpsDeviceItem.getDetail().startsWith( "Disc" ) )
				{
					addElement( new MenuItem( "Bluetooth GPS", (short) 91 ) );
				}
				else
				{
					addElement( Alerts.gpsDeviceItem );
				}
			}
			else
			{
				addElement( Alerts.gpsDeviceItem );
			}

			addElement( m[1] );
			addElement( m[5] );
			addElement( new MenuItem( 13, "Auto-Connect", true, AppState.autoConnect ) );
			addElement( m[0] );
			addElement( m[6] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
		}
		else if ( menuType == 91 )                                     // Bluetooth GPS devices
		{
			setTitle( "Bluetooth GPS Device" );
			addElement( Alerts.gpsDeviceItem );

			for ( int i = 0; i < AppState.recentDevices.length; i ++ )
			{
				if ( AppState.recentDevices[i] != null && AppState.recentDevices[i].length() > 0 )
				{
					// Only the part before '#' is shown, so "Logger#abc" becomes "Logger"; a '#'
					// at position 0 keeps the whole string.
					String s = AppState.recentDevices[i];
					final int indexOf = s.indexOf( "#" );

					// Show only the part before '#'
					if ( indexOf > 0 )
						s = s.substring( 0, indexOf );

					item = new MenuItem( 343, s );
					item.setLink( 0, i );
					// Recent devices are selectable only when the device row is default and no
					// sentence has been parsed.
					item.setEnabled( Alerts.gpsDeviceItem.isDefault() && ! GpsBluetoothReader.sentenceParsed );

					if ( i == 0 )
						item.setDefault( true );

					addElement( item );
				}
			}

			// Only the device row was added, so a disabled placeholder is shown; otherwise a
			// "Clear List" row with link -1 follows the devices.
			if ( size() < 2 )
			{
				item = new MenuItem( 343, "{ Recent GPS Devices }" );
				item.setEnabled( false );
				item.setDefault( true );
				addElement( item );
			}
			else
			{
				item = new MenuItem( 343, "Clear List" );
				item.setLink( 0, -1 );
				item.setDefault( true );
				addElement( item );
			}
		}
		else if ( menuType == 32 )                                     // GPS log options
		{
			// Index 0 has no label.
			final String[] logTypes = { null, "NMEA Text", "GPX", "CSV/TXT", "Raw GPX", "Raw CSV/TXT" };
			m[0] = new MenuItem( 122, "Log Type", logTypes, AppState.logType, false );
			m[0].setDefault( true );
			final String[] logFrequency = { "On Startup", "Daily" };
			m[1] = new MenuItem( 123, "Log Frequency", logFrequency, AppState.logFrequency, false );
			// Cell info logging applies to log type 2 only: the row is checked only when both hold
			// and enabled only for that type.
			m[3] = new MenuItem( 336, "Include CellID/Signal", true, AppState.logCellInfo && AppState.logType == 2 );
			m[3].setEnabled( AppState.logType == 2 );
			m[4] = new MenuItem( 337, "Log Active", true, AppState.logActive );

			final String folder;

			if ( AppState.logFolder != null && ! AppState.logFolder.equals( "" ) )
			{
				folder = "Log Folder ("
						+ ( AppState.logFolder.startsWith( "file:///" ) ? AppState.logFolder.substring( 8 ) : AppState.logFolder ) + ")";
			}
			else
			{
				folder = "Log Folder...";
			}

			m[2] = new MenuItem( 124, folder );

			// Log settings are locked while a log is open or logging is active.
			if ( AppState.isLogOpen() || AppState.logActive )
			{
				m[0].setEnabled( false );
				m[1].setEnabled( false );
				m[3].setEnabled( false );
				m[2].setEnabled( false );
			}

			setTitle( "GPS Log Options" );
			addElement( m[4] );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[3] );
			addElement( m[2] );
		}
		else if ( menuType == 88 )                                     // Bluetooth GPS options
		{
			// The label offers switching to whichever receiver is not in use.
			m[0] = new MenuItem( 330, AppState.internalGps ? "Switch to Bluetooth GPS" : "Switch to Internal GPS" );
			m[0].setEnabled( ! GpsBluetoothReader.sentenceParsed );
			m[0].setCloseOnSelect( false );

			setTitle( "Bluetooth/COM GPS Options" );

			// The three tuning rows are editable only before any GPS sentence has been parsed.
			m[10] = new MenuItem( 301, "BT Buffer", "bytes", "", 0, AppState.bufferSize, 16, 512 );
			m[10].setDefault( true );
			m[11] = new MenuItem( 303, "BT Sleep Time", "ms", "", 0, AppState.btPollDelay, 10, 200 );
			m[12] = new MenuItem( 302, "BT Timeout", "s", "", 0, AppState.dataTimeout, 4, 30 );
			// Reset is enabled only when no sentence has been parsed and a value differs from 64,
			// 50 or 10; a buffer of 128 enables it.
			m[13] = new MenuItem( 304, "Reset to Default" );
			m[13].setCloseOnSelect( false );

			m[10].setEnabled( ! GpsBluetoothReader.sentenceParsed );
			m[11].setEnabled( ! GpsBluetoothReader.sentenceParsed );
			m[12].setEnabled( ! GpsBluetoothReader.sentenceParsed );

			// Allow reset only if any value differs from the default
			m[13].setEnabled( ! GpsBluetoothReader.sentenceParsed
					&& ( AppState.bufferSize != 64 || AppState.btPollDelay != 50 || AppState.dataTimeout != 10 ) );

			addElement( m[10] );
			addElement( m[11] );
			addElement( m[12] );
			addElement( m[13] );

			m[1] = new MenuItem( 317, "BT/GPS Connection Sounds", true, AppState.soundEnabled );
			m[1].setDefault( true );
			addElement( m[1] );

			addElement( new MenuItem( 320, "Use Speed/Bearing from GPS", true, AppState.useGpsSpeedBearing ) );
			addElement( new MenuItem( 321, "Use Extra Altitude Smoothing", true, AppState.extraAltitudeSmoothing ) );
			addElement( new MenuItem( 395, "Show GPS Status Symbol", true, AppState.showGpsStatus ) );
		}
		else if ( menuType == 11 )                                     // Route menu
		{
			// With no route points only conversion and online routing are offered; conversion
			// needs at least two track points.
			if ( TrackData.routePoints.size() == 0 )
			{
				m[0] = new MenuItem( 65, "Convert Track to Route" );

				if ( TrackData.trackPoints.size() < 2 )
				{
					m[0].setEnabled( false );
				}

				m[1] = new MenuItem( "Online Routing", (short) 79 );
				m[1].setDefault( true );

				setTitle( "Route Menu" );
				addElement( m[0] );
				addElement( m[1] );
			}
			else
			{
				// Editing rows for the selected route point.
				m[0] = new MenuItem( 60, "Move Point Up In List" );
				m[1] = new MenuItem( 61, "Move Point Down In List" );
				m[8] = new MenuItem( 182, "Edit Point Location" );

				// The "Start New Section" checkbox mirrors the selected route point's valid field
				// when the selection lies inside the route, and is unchecked otherwise.
				if ( canvas.mapView.selectedRoutePoint >= 0 && canvas.mapView.selectedRoutePoint < TrackData.routePoints.size() )
					m[2] = new MenuItem( 62, "Start New Section", true,
							( (GeoPoint) TrackData.routePoints.elementAt( canvas.mapView.selectedRoutePoint ) ).valid );
				else
					m[2] = new MenuItem( 62, "Start New Section", true, false );

				m[3] = new MenuItem( 63, "Delete Point" );
				m[4] = new MenuItem( 64, "Reverse Entire Route" );
				m[4].setDefault( true );
				m[5] = new MenuItem( 66, "Circular Route", true, AppState.wrapRoute );
				m[6] = new MenuItem( 18, "Clear Route" );
				m[7] = new MenuItem( "View Options", (short) 84 );
				m[7].setDefault( true );

				m[9] = new MenuItem( "Online Routing", (short) 79 );
				m[9].setDefault( true );

				// The label toggles on whether a route point is active.
				m[10] = new MenuItem( 376, TrackData.activeRoutePoint == null ? "Start Routing" : "Stop Routing" );
				m[10].setDefault( true );

				setTitle( "Route Menu" );
				addElement( m[0] );
				addElement( m[1] );
				addElement( m[8] );
				addElement( m[2] );
				addElement( m[3] );
				addElement( m[10] );
				addElement( m[4] );
				addElement( m[5] );
				addElement( m[6] );
				addElement( m[9] );
				addElement( m[7] );
			}
		}
		else if ( menuType == 15 )                                     // File menu
		{
			m[0] = new MenuItem( "Import Waypoints", (short) 60 );
			m[1] = new MenuItem( "Export Waypoints", (short) 63 );
			m[2] = new MenuItem( "Import Route", (short) 59 );
			m[3] = new MenuItem( "Export Route", (short) 62 );
			m[4] = new MenuItem( "Import Track", (short) 61 );
			m[5] = new MenuItem( "Export Track", (short) 64 );
			m[7] = new MenuItem( 305, "Export Track Summary" );
			m[7].setStarred();
			m[6] = new MenuItem( 94, "Use Unicode", true, AppState.utf8Enabled );

			m[2].setDefault( true );
			m[4].setDefault( true );
			m[6].setDefault( true );
			m[7].setDefault( true );

			// Export rows are enabled only when there is a route or track to export.
			m[3].setEnabled( TrackData.routeCount > 0 );
			m[5].setEnabled( TrackData.trackPointCount > 0 );

			setTitle( "File" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[7] );

			// The Unicode option is added only where supported.
			if ( AppState.utf8Supported )
				addElement( m[6] );
		}
		else if ( menuType == 60 )
		{
			setTitle( "Import Waypoints" );
			addElement( new MenuItem( "Import from OZI File", (short) 37 ) );
		}
		else if ( menuType == 63 )
		{
			setTitle( "Export Waypoints" );
			addElement( new MenuItem( "Export to OZI File", (short) 38 ) );
			addElement( new MenuItem( "Export to OSM File", (short) 47 ) );
			// Of the three export rows only the GPX row is starred.
			addElement( new MenuItem( "Export to GPX File", (short) 58 ) );
			( (MenuItem) elementAt( 2 ) ).setStarred();
		}
		else if ( menuType == 59 )
		{
			m[0] = new MenuItem( 212, "Append to Existing", true, AppState.clearOnImport );
			m[0].setDefault( true );
			setTitle( "Import Route" );
			addElement( new MenuItem( 67, "Import from OZI File" ) );
			addElement( new MenuItem( 82, "Import from CSV File" ) );
			( (MenuItem) elementAt( 0 ) ).setStarred();
			( (MenuItem) elementAt( 1 ) ).setStarred();
			addElement( m[0] );
		}
		else if ( menuType == 62 )
		{
			setTitle( "Export Route" );
			addElement( new MenuItem( 69, "Export to OZI File" ) );
			addElement( new MenuItem( 211, "Export to CSV File" ) );
			( (MenuItem) elementAt( 0 ) ).setStarred();
			( (MenuItem) elementAt( 1 ) ).setStarred();
		}
		else if ( menuType == 61 )
		{
			m[0] = new MenuItem( 213, "Append to Existing", true, AppState.appendImport );
			m[0].setDefault( true );
			setTitle( "Import Track" );
			addElement( new MenuItem( 140, "Import from CSV File" ) );
			addElement( new MenuItem( 141, "Import from OZI File" ) );
			( (MenuItem) elementAt( 0 ) ).setStarred();
			( (MenuItem) elementAt( 1 ) ).setStarred();
			addElement( m[0] );
		}
		else if ( menuType == 64 )
		{
			setTitle( "Export Track" );
			addElement( new MenuItem( 71, "Export to OZI File" ) );
			addElement( new MenuItem( 72, "Export to GPX File" ) );
			addElement( new MenuItem( 73, "Export to Google KML File" ) );
			addElement( new MenuItem( 139, "Export to CSV File" ) );
			( (MenuItem) elementAt( 0 ) ).setStarred();
			( (MenuItem) elementAt( 1 ) ).setStarred();
			( (MenuItem) elementAt( 2 ) ).setStarred();
			( (MenuItem) elementAt( 3 ) ).setStarred();
		}
		else if ( menuType == 16 )                                     // Waypoint display options
		{
			// Checkboxes read the current screen's flag array at the indices shown.
			m[0] = new MenuItem( 23, "Waypoint Names", true, options[0] );
			m[1] = new MenuItem( 24, "Waypoint Markers", true, options[1] );
			m[2] = new MenuItem( 25, "Plain Markers", true, options[15] );
			m[3] = new MenuItem( 40, "Large Icons", true, options[8] );

			m[4] = new MenuItem( "Select Types", (short) 13 );
			m[4].setDefault( true );

			m[7] = new MenuItem( "Select Active Groups", (short) 36 );

			setTitle( "Waypoint Options" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[7] );
		}
		else
		{
			// Every type not matched above is handled there; a type neither method matches ends
			// with no rows.
			addModeItems( options, m );
		}

		// Guarantees at least one row after any build, so selectedItem always has a row 0; the
		// placeholder is disabled.
		if ( size() == 0 )
		{
			item = new MenuItem( 0, "{empty}" );
			item.setEnabled( false );
			addElement( item );
		}
	}

	// Builds the remaining menu types
	private void addModeItems( final boolean[] flags, final MenuItem[] m )
	{
		MenuItem item;

		if ( menuType == 6 )
		{
			m[0] = new MenuItem( 58, "Show Cap", true, AppState.perspectiveOptions[2] );
			m[1] = new MenuItem( 57, "Show Wall", true, AppState.perspectiveOptions[1] );

			setTitle( "3D Options" );
			addElement( m[0] );
			addElement( m[1] );
		}
		else if ( menuType == 24 )                                     // Map calibration
		{
			// The label follows the paused and averaged state, like the location titles.
			m[0] = new MenuItem( 101, "Re-Align to " + ( AppState.paused && AppState.showAveraged ? "Filtered Loc." : "Current Loc." ) );
			m[1] = new MenuItem( 102, "Reset Alignment" );

			// Reset is disabled while both offsets are exactly zero.
			if ( MapTransform.offsetX == 0.0F && MapTransform.offsetY == 0.0F )
			{
				m[1].setEnabled( false );
			}

			if ( ! GpsBluetoothReader.connected )
			{
				m[0].setEnabled( false );
			}

			addElement( m[0] );
			addElement( m[1] );
		}
		else if ( menuType == 25 )                                     // Merge track sections
		{
			setTitle( "Merge Track Sections" );

			// Pairs adjacent sections from 1 upward, skipping section 0: four sections give "Sec
			// 1&2" and "Sec 2&3". The link holds the first section of the pair.
			for ( int i = 1; i < TrackData.trackSections.size() - 1; i ++ )
			{
				final BoundingBox s1 = (BoundingBox) TrackData.trackSections.elementAt( i );
				final BoundingBox s2 = (BoundingBox) TrackData.trackSections.elementAt( i + 1 );

				item = new MenuItem( 103, "Sec " + i + "&" + ( i + 1 ) + " ("
						+ s1.pointCount + "+" + s2.pointCount + "pts)" );
				item.setLink( 5, i );
				addElement( item );
			}

			m[0] = new MenuItem( 48, "Start New Track Section" );

			// Starting a new section is default only when merge rows precede it.
			if ( size() > 0 )
				m[0].setDefault( true );

			addElement( m[0] );
		}
		else if ( menuType == 22 )                                     // Clear track section
		{
			setTitle( "Clear Track Section..." );

			// Section 0 is skipped here too; each link is the section number.
			for ( int i = 1; i < TrackData.trackSections.size(); i ++ )
			{
				final BoundingBox s = (BoundingBox) TrackData.trackSections.elementAt( i );

				item = new MenuItem( 92, "Section " + i + ": " + s.pointCount + "pts/"
						+ TrackFormat.formatDistanceShort( s.distance )
						+ " [" + ( s.firstPoint == null ? "-" : TrackFormat.formatLatLon( s.firstPoint.latitude, s.firstPoint.longitude )) + "]" );
				item.setLink( 4, i );
				addElement( item );
			}
		}
		else if ( menuType == 2 )                                      // Clear menu
		{
			m[0] = new MenuItem( 17, "Clear Track" );
			m[1] = new MenuItem( "Clear Track Section", (short) 22 );
			m[2] = new MenuItem( 18, "Clear Route" );
			m[3] = new MenuItem( "Clear Waypoints", (short) 39 );
			m[4] = new MenuItem( 9, "Clear Map Cache" );

			setTitle( "Clear..." );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
		}
		else if ( menuType == 10 )                                     // Waypoint menu
		{
			// The full waypoint menu needs a selected waypoint and at least one shown waypoint;
			// otherwise only creation and search rows appear.
			if ( TrackData.shownWaypoints.size() > 0 && canvas.selectedWaypoint != null )
			{
				final Waypoint wpt = canvas.selectedWaypoint;

				m[0] = new MenuItem( "New Waypoint: "
						+ ( AppState.paused && AppState.showAveraged ? "Filtered Loc." : "Current Loc." ), (short) 45 );
				m[1] = new MenuItem( "New Waypoint: Enter Coords", (short) 46 );
				m[2] = new MenuItem( 55, "Append to Route" );
				m[2].setDefault( true );
				m[10] = new MenuItem( 265, "Navigate to..." );
				m[10].setLink( 0, -1 );
				m[10].setIcon( 130 );
				m[10].setDefault( true );

				// A second navigation row appears only when a different waypoint is active.
				if ( TrackData.activeWaypoint != null && TrackData.activeWaypoint != wpt )
				{
					m[11] = new MenuItem( 271, "Navigate to " + TrackData.activeWaypoint.getDisplayName() );
					m[11].setLink( 0, -1 );
					m[11].setIcon( 130 );
				}
				else
				{
					m[11] = null;
				}

				m[3] = new MenuItem( 171, "Send via SMS" );
				m[14] = new MenuItem( 171, "Send via E-mail" );
				m[14].setLink( 0, 1 );
				m[4] = new MenuItem( 222, wpt.getActionLabel() );

				// The action row is disabled when the waypoint's content type is 0 or less.
				if ( wpt.getContentType() <= 0 )
				{
					m[4].setEnabled( false );
				}

				m[5] = new MenuItem( "Edit " + wpt.name, (short) 69 );
				m[6] = new MenuItem( 54, "Delete Waypoint" );
				m[8] = new MenuItem( 247, "View Coordinates..." );
				m[8].setLink( 0, -1 );
				m[9] = new MenuItem( "Related Websites", (short) 77 );
				m[12] = new MenuItem( "Find Place (Online)", (short) 80 );
				m[12].setDefault( true );
				// The label names the other page: Map when page mode is 5, Plan otherwise.
				m[13] = new MenuItem( 373, "Show on " + ( canvas.pageMode == 5 ? "Map" : "Plan" ) );
				m[13].setLink( 0, -1 );

				if ( ! GpsBluetoothReader.connected )
				{
					m[0].setEnabled( false );
				}

				// Waypoints with flag 1 get a shorter menu titled "User:" with no route, send or
				// edit rows.
				if ( canvas.selectedWaypoint.hasFlag( 1 ) )
				{
					setTitle( "User: " + wpt.name );
					addElement( m[0] );
					addElement( m[1] );
					addElement( m[8] );
					addElement( m[13] );
					m[8].setDefault( true );
					addElement( m[9] );
				}
				else
				{
					setTitle( "Waypoint: " + wpt.name );
					addElement( m[0] );
					addElement( m[1] );
					addElement( m[2] );
					addElement( m[10] );

					if ( m[11] != null )
						addElement( m[11] );

					// Routing method row at the stored method index.
					addElement( new MenuItem( 252, "Method", AppState.routingMethodNames, AppState.routingMethod, false ) );
					m[3].setDefault( true );
					addElement( m[3] );
					addElement( m[4] );
					addElement( m[13] );
					addElement( m[8] );
					addElement( m[9] );

					// Groups 0 and 9 get no edit or delete rows.
					if ( wpt.category != 9 && wpt.category != 0 )
					{
						addElement( m[5] );
						addElement( m[6] );
					}
				}

				addElement( m[12] );
			}
			else
			{
				m[0] = new MenuItem( "New Waypoint: "
						+ ( AppState.paused && AppState.showAveraged ? "Filtered Loc." : "Current Loc." ), (short) 45 );
				m[1] = new MenuItem( "New Waypoint: Enter Coords", (short) 46 );
				m[12] = new MenuItem( "Find Place (Online)", (short) 80 );
				m[12].setDefault( true );

				if ( ! GpsBluetoothReader.connected )
				{
					m[0].setEnabled( false );
				}

				setTitle( "Waypoint" );
				addElement( m[0] );
				addElement( m[1] );
				addElement( m[12] );
			}
		}
		else if ( menuType == 69 )                                     // Edit waypoint
		{
			final Waypoint wpt = canvas.selectedWaypoint;

			m[0] = new MenuItem( 50, "Edit Name & Location..." );
			m[1] = new MenuItem( 223, "Edit Description..." );

			// Descriptions longer than 512 characters cannot be edited here.
			if ( wpt.description != null && wpt.description.length() > 512 )
			{
				m[1].setEnabled( false );
			}

			m[2] = new MenuItem( "Set Type", (short) 12 );
			m[3] = new MenuItem( "Set Group", (short) 35 );
			m[4] = new MenuItem( 51, "Edit Latitude..." );
			m[5] = new MenuItem( 52, "Edit Longitude..." );
			m[6] = new MenuItem( 270, "Edit Altitude..." );

			setTitle( "Edit " + wpt.name );
			addElement( m[0] );
			addElement( m[2] );
			addElement( m[3] );
		}
		else if ( menuType == 70 )                                     // Highlighted waypoint
		{
			final Waypoint wpt = canvas.selectedWaypoint;

			// The first row deselects the waypoint when it is already the active one, otherwise
			// selects it.
			if ( canvas.selectedWaypoint == TrackData.activeWaypoint )
			{
				m[0] = new MenuItem( 168, "De-Select " + TrackData.activeWaypoint.name );
			}
			else
			{
				m[0] = new MenuItem( 168, "Select " + canvas.selectedWaypoint.name );
			}

			m[1] = new MenuItem( 222, wpt.getActionLabel() );

			if ( wpt.getContentType() <= 0 )
			{
				m[1].setEnabled( false );
			}

			m[2] = new MenuItem( 247, "View Coordinates..." );
			m[2].setLink( 0, -1 );
			m[3] = new MenuItem( 55, "Append to Route" );
			m[7] = new MenuItem( 265, "Navigate to..." );
			m[7].setLink( 0, -1 );
			m[7].setIcon( 130 );
			m[7].setDefault( true );
			m[4] = new MenuItem( 171, "Send via SMS" );
			m[4].setDefault( true );
			m[8] = new MenuItem( 171, "Send via E-mail" );
			m[8].setLink( 0, 1 );
			m[5] = new MenuItem( "Edit " + wpt.name, (short) 69 );
			m[6] = new MenuItem( "Related Websites", (short) 77 );

			setTitle( "Waypoint: " + wpt.name );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[6] );
			addElement( m[3] );
			addElement( m[7] );
			addElement( new MenuItem( 252, "Method", AppState.routingMethodNames, AppState.routingMethod, false ) );
			addElement( m[4] );

			if ( wpt.category != 9 && wpt.category != 0 )
			{
				addElement( m[5] );
			}
		}
		else if ( menuType == 71 )                                     // Highlighted map item
		{
			// Only non-waypoint highlights get rows; a waypoint highlight leaves the list empty,
			// so it ends with the "{empty}" row.
			if ( ! canvas.mapView.highlight.isWaypoint() )
			{
				final MapFeature feature = canvas.mapView.highlight.segment;

				m[0] = new MenuItem( 168, "Select " + canvas.mapView.highlight.getName() );
				m[2] = new MenuItem( 247, "View Coordinates..." );
				m[2].setLink( 0, -2 );
				m[3] = new MenuItem( 243, "Append to Route" );
				m[6] = new MenuItem( 265, "Navigate to..." );
				m[6].setLink( 0, -2 );
				m[6].setIcon( 130 );
				m[6].setDefault( true );
				m[4] = new MenuItem( 244, "Send via SMS" );
				m[4].setDefault( true );
				m[9] = new MenuItem( 244, "Send via E-mail" );
				m[9].setLink( 0, 1 );
				m[5] = new MenuItem( "Related Websites", (short) 78 );
				m[7] = new MenuItem( 267, "Convert to Waypoint" );
				m[8] = new MenuItem( "OSM Relations", (short) 103 );

				// Include the speed limit if known
				if ( feature.speedLimit != 0 )
				{
					// A known speed limit code is converted and appended to the title in
					// "(SL:...)".
					setTitle( canvas.mapView.highlight.getName() + " (SL:"
							+ TrackFormat.formatSpeed( TrackFormat.speedFromCode( (byte) feature.speedLimit ), true ) + ")" );
				}
				else
				{
					setTitle( canvas.mapView.highlight.getName() );
				}

				// The lookup row needs flag 524288 and a positive id; it is added first so it
				// heads the list.
				if ( feature.hasFlag( 524288 ) && feature.getOsmId() > 0L )
				{
					m[1] = new MenuItem( 366, "Lookup Embedded Info" );

					final int icon = feature.getCategory();

					// The label changes for categories 53, 54 and 33, or when the feature has no
					// info entries.
					if ( icon == 53 || icon == 54 || icon == 33 || feature.getInfoCount() == 0 )
					{
						m[1].setLabel( "Lookup Timetable" );
					}

					m[1].setIcon( 130 );
					addElement( m[1] );
				}

				addElement( m[0] );
				addElement( m[7] );
				addElement( m[2] );
				addElement( m[3] );
				addElement( m[6] );
				addElement( new MenuItem( 252, "Method", AppState.routingMethodNames, AppState.routingMethod, false ) );
				addElement( m[4] );
				addElement( m[5] );
				addElement( m[8] );
			}
		}
		else if ( menuType == 79 )                                     // Auto-routing
		{
			m[0] = new MenuItem( 253, "Calculate Route" );
			// Calculation needs at least one route point.
			m[0].setEnabled( TrackData.routePoints.size() > 0 );
			m[1] = new MenuItem( 252, "Method", AppState.routingMethodNames, AppState.routingMethod, false );
			m[2] = new MenuItem( 268, "Auto-Recalculate", true, AppState.autoRecalculate );
			m[3] = new MenuItem( 273, "Voice Commands On", true, AppState.voiceCommands );
			m[3].setDefault( true );
			m[4] = new MenuItem( 272, "Select Voices Folder..." );
			m[5] = new MenuItem( "Download Route", (short) 99 );
			m[5].setDefault( true );

			setTitle( "Auto-Routing" );
			addElement( m[0] );
			addElement( m[2] );
			addElement( m[1] );
			addElement( m[5] );
			addElement( m[3] );
		}
		else if ( menuType == 1 )                                      // Main menu
		{
			// Each row except Exit carries the type of a menu built in this class, for example 9
			// for GPS and 52 for Settings.
			m[0] = new MenuItem( "Display", (short) 4 );
			m[1] = new MenuItem( "GPS", (short) 9 );
			m[2] = new MenuItem( "Web", (short) 5 );
			m[3] = new MenuItem( "Tools", (short) 18 );
			m[4] = new MenuItem( "Clear", (short) 2 );
			m[5] = new MenuItem( "File", (short) 15 );
			m[6] = new MenuItem( "Settings", (short) 52 );
			m[7] = new MenuItem( "Help", (short) 98 );
			m[8] = new MenuItem( 1, "Exit" );

			setTitle( "Main Menu" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[8] );
		}
		else if ( menuType == 98 )                                     // Help menu
		{
			m[0] = new MenuItem( 353, "Getting Started" );

			m[1] = new MenuItem( 371, "Online Support" );
			m[1].setIcon( 130 );

			m[4] = new MenuItem( 209, "TMJ Website Login" );
			m[4].setIcon( 130 );

			m[2] = new MenuItem( 5, "About..." );

			setTitle( "Help" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[4] );
			addElement( m[2] );
		}
		else if ( menuType == 52 )                                     // Settings menu
		{
			m[0] = new MenuItem( "Activity Profile", (short) 54 );
			m[1] = new MenuItem( "Units", (short) 23 );
			m[2] = new MenuItem( "Define Shortcut Keys", (short) 73 );
			m[3] = new MenuItem( "Debug Options (Advanced)", (short) 68 );
			m[7] = new MenuItem( "Other Settings", (short) 87 );
			m[7].setDefault( true );
			m[5] = new MenuItem( 300, "Enter Unlock Code..." );

			setTitle( "Settings" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[7] );

			// Unlock code entry while not unlocked or within two weeks of installation, limited attempts
			if ( ( ! AppState.unlocked || AppState.unlockCodeTime < Alerts.installTime + 1209600000L )
					&& AppState.unlockAttempts < 3 )
			{
				// Three or more attempts hide the unlock row.
				addElement( m[5] );
			}
		}
		else if ( menuType == 87 )                                     // Other settings
		{
			m[0] = new MenuItem( 310, "Screen Max Wdt/Hgt", "mm", "", 0, AppState.screenSizeMm, 20, 150 );
			m[0].setDefault( true );
			m[1] = new MenuItem( 311, "Users Mass", "kg", "", 0, (int) AppState.bodyMass, 20, 200 );
			m[2] = new MenuItem( 312, "Sound Volume", "%", "Off", 0, AppState.volume, 0, 100 );
			m[2].setStep( 10 );

			m[3] = new MenuItem( 313, "Keylock Timeout", "secs", "", 0, AppState.keylockTimeout, 10, 180 );

			final String[] cacheSize = { "256kB", "512kB", "1MB", "2MB", "4MB", "8MB", "16MB" };

			// Select the smallest size holding the current setting
			int val = 0;

			// Picks the smallest size holding the stored limit, 256 × 2^i kB: 1500 kB stops at i =
			// 3, "2MB". A limit above 16384 kB never matches and leaves index 0.
			for ( int i = 0; i < cacheSize.length; i ++ )
			{
				if ( AppState.cacheLimitKb <= 256 * GeoLocation.power( 2, i ) )
				{
					val = i;
					break;
				}
			}

			if ( AppState.fileCacheRoot == null )
			{
				m[4] = new MenuItem( 314, "Map Cache Size", cacheSize, val, true );
			}
			else
			{
				// With a file cache the first label becomes "MemCard", index 0 is shown and the
				// row is disabled.
				cacheSize[0] = "MemCard";
				m[4] = new MenuItem( 314, "Map Cache Size", cacheSize, 0, true );
				m[4].setEnabled( false );
			}

			final String[] fonts = { "Small", "Medium", "Large", "Extra Large", "Extra Small" };
			m[19] = new MenuItem( 341, "Menu Font Size", fonts, AppState.menuFontSize, false );

			m[5] = new MenuItem( 315, "Max Track Points", "pts", "No Track", 0, AppState.maxTrackPoints, 0, 15000 );
			m[5].setStep( 25 );

			m[6] = new MenuItem( "Backlight Control Method", (short) 90 );
			m[8] = new MenuItem( 318, "Alert At Each Routepoint", true, AppState.routepointAlertOn );
			m[13] = new MenuItem( 322, "Include Gradient in Energy Calc", true, AppState.gradientInEnergy );
			m[14] = new MenuItem( 334, "Confirm on Exit", true, AppState.confirmExit );
			m[15] = new MenuItem( 324, "Confirm on Clear Track/Route", true, AppState.confirmClear );
			m[17] = new MenuItem( 326, "Accept License At Startup", true, AppState.licenseRequired );
			m[18] = new MenuItem( 332, "Enable Vector Maps", true, AppState.vectorMapsEnabled );

			m[8].setDefault( true );
			setTitle( "Other Settings" );
			// Clears ready for this list.
			clearReady( false );

			addElement( new MenuItem( 3, "Set TMJ Device Code..." ) );

			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );

			// The track point limit row appears only when unlocked; otherwise opening this menu
			// raises the stored limit to at least 150.
			if ( AppState.unlocked )
				addElement( m[5] );
			else if ( AppState.maxTrackPoints < 150 )
				AppState.maxTrackPoints = 150;

			addElement( m[19] );

			if ( AppState.debugInfo )
			{
				addElement( new MenuItem( "Photo Capture Format", (short) 93 ) );
			}

			addElement( m[8] );
			addElement( m[13] );
			addElement( m[14] );
			addElement( m[15] );
			addElement( m[18] );
			addElement( m[17] );
		}
		else if ( menuType == 97 )                                     // Connection method
		{
			setTitle( "Connection Method" );

			// All connection rows share one action and carry their method number as value, checked
			// when it matches the stored method; they are added in a different order from their
			// numbers.
			m[0] = new MenuItem( 369, "Default (Use Phone Settings)", true, AppState.connectionMethod == 0, 0 );
			m[5] = new MenuItem( 369, "Direct TCP", true, AppState.connectionMethod == 5, 5 );
			m[4] = new MenuItem( 369, "Enterprise Server (BES/MDS)", true, AppState.connectionMethod == 4, 4 );
			m[1] = new MenuItem( 369, "WAP 2.0", true, AppState.connectionMethod == 1, 1 );
			m[2] = new MenuItem( 369, "WiFi", true, AppState.connectionMethod == 2, 2 );
			m[3] = new MenuItem( 349, "Manual Settings (WAP 1.0)...", true, AppState.connectionMethod == 3, 3 );

			m[6] = new MenuItem( 374, "Test Web Connection" );
			m[6].setDefault( true );

			m[7] = new MenuItem( 389, "Auto-detect WiFi", true, AppState.autoDetectWifi );
			m[7].setDefault( true );

			addElement( m[0] );
			addElement( m[1] );
			addElement( m[5] );
			addElement( m[4] );
			addElement( m[2] );
			addElement( m[3] );

			addElement( m[7] );

			addElement( m[6] );
		}
		else if ( menuType == 90 )                                     // Backlight control
		{
			// The stored mode packs a refresh time and two option bits: the time shows as 5 ×
			// (mode / 5000) with integer division, bit 1 is flicker and bit 2 force-off. A mode of
			// 30003 shows 30 s with both options on.
			m[0] = new MenuItem( 338, "Refresh Time", "s", "", -1, 5 * ( AppState.backlightMode / 5000 ), 10, 600 );
			m[0].setStep( 5 );

			m[1] = new MenuItem( 339, "Flicker on Refresh", true, ( AppState.backlightMode & 1 ) != 0 );
			m[2] = new MenuItem( 340, "Force Off", true, ( AppState.backlightMode & 2 ) != 0 );
			m[3] = new MenuItem( 335, "Brightness", "%", "", -1, AppState.brightness, 5, 100 );
			m[3].setStep( 5 );

			setTitle( "Backlight Control" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
		}
		else if ( menuType == 93 )                                     // Camera capture formats
		{
			setTitle( "Camera Capture Format" );

			// The platform reports snapshot encodings as one space-separated property, or null
			// when it offers none.
			final String sList = System.getProperty( "video.snapshot.encodings" );

			if ( sList != null )
			{
				final Tokenizer sTok = new Tokenizer( sList, " " );
				String s;

				while ( sTok.hasMore() )
				{
					// Each token becomes a row; when it equals the stored format, size() before
					// addElement is that row's future index, so it becomes the selection.
					s = sTok.next();
					m[0] = new MenuItem( 350, s );

					if ( s.equals( AppState.photoFormat ) )
						selectedIndex = (short) size();

					addElement( m[0] );
				}
			}
			else
			{
				m[0] = new MenuItem( 350, "Cannot retrieve available formats" );
				m[0].setEnabled( false );
				addElement( m[0] );
			}
		}
		else if ( menuType == 68 )                                     // Debug options
		{
			m[0] = new MenuItem( 7, "Show Debug Info", true, AppState.debugInfo );
			m[1] = new MenuItem( 84, "View Event Log" );
			m[2] = new MenuItem( 262, "Export Event Log" );
			m[8] = new MenuItem( 394, "AutoSave Event Log", true, AppState.eventLogAutoSave );

			m[5] = new MenuItem( 276, "Test HTTP POST" );
			m[5].setEnabled( TMJ.engine.isEnabled() );

			m[3] = new MenuItem( 192, "Save Settings to Backup File" );
			m[3].setDefault( true );
			m[4] = new MenuItem( 230, "Load Settings from Backup File" );

			// The cache row offers choosing a folder or reverting, depending on whether a cache
			// folder is set.
			if ( AppState.fileCacheRoot == null )
				m[6] = new MenuItem( 286, "Select Map Cache Folder..." );
			else
				m[6] = new MenuItem( 287, "Revert to Builtin Map Cache" );

			m[6].setDefault( true );

			m[7] = new MenuItem( 374, "Test Web Connection" );
			m[7].setDefault( true );

			setTitle( "Debug Options" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[8] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[6] );
			addElement( m[7] );
		}
		else if ( menuType == 73 )                                     // Shortcut keys
		{
			setTitle( "Define Shortcut Keys" );
			clearReady( false );

			// Labels indexed by the stored action number for the zero key and every shortcut.
			final String[] keyLabels = { "-None-", "Show/Hide Main Menu", "Shortcut Menu", "New Waypoint Current Loc.",
					"Pause/Unpause Track Recording", "Toggle Night Colours", "Start Slideshow",
					"Start New Track Section", "Take Geotagged Photo", "Record Geotagged Audio",
					"Send Location Via SMS", "Select Nearest Waypoint", "Select Activity Profile",
					"Start/Stop Stopwatch", "Reset Stopwatch", "Mimic [*] Key", "Mimic [#] Key",
					"Next Screen", "Previous Screen", "Lock Keypad", "Unlock Keypad", "Mimic [Up] Key",
					"Mimic [Down] Key", "Mimic [Left] Key", "Mimic [Right] Key", "Mimic [Fire] Key",
					"Toggle Backlight On/Off", "Select Screen", "Enable Web", "Save Temporary Waypoint",
					"Start/Stop Routing", "Find Place Online", "Show Time" };

			m[0] = new MenuItem( 240, "Test Keycode..." );

			// The zero-key row carries link -1, apart from the numbered shortcut rows.
			m[1] = new MenuItem( 239, "Zero Key Action", keyLabels, AppState.zeroKeyAction, true );
			m[1].setLink( 0, -1 );
			m[1].setDefault( true );

			final String[] sensitivity = { "Slowest", "Slower", "Normal", "Faster", "Fastest" };

			m[2] = new MenuItem( 289, "Keypad Sensitivity", sensitivity, AppState.keypadSensitivity, true );
			m[3] = new MenuItem( 370, "Keys Summary..." );

			addElement( m[0] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[1] );

			// Fifteen shortcuts, each a key-code row followed by its action row; after the four
			// fixed rows, shortcut k occupies rows 4 + 2k and 5 + 2k. Key codes are read from slot
			// keyId + 27, so shortcut 1 uses slot 27.
			for ( int keyId = 0; keyId < 15; keyId ++ )
			{
				item = new MenuItem( 238,
						"Shortcut " + ( keyId + 1 ) + " Keycode",
						"",
						"Disabled",
						0,
						AppState.keyCodes[keyId + 27],
						-255,
						255 );

				item.setDefault( true );
				item.setLink( 0, keyId );

				final MenuItem action = new MenuItem( 239, "Action " + ( keyId + 1 ), keyLabels, AppState.keyActions[keyId], true );
				action.setLink( 0, keyId );

				// Key code & corresponding key action
				addElement( item );
				addElement( action );
			}
		}
		else if ( menuType == 65 )                                     // Shortcuts (1)
		{
			m[1] = new MenuItem( AppState.paused && AppState.showAveraged ? "Filtered Location" : "Current Location", (short) 76 );
			m[2] = new MenuItem( 173, "Pause/UnPause Track Recording" );
			m[3] = new MenuItem( 6, "Night Colours", true, AppState.displayTheme != 0 );
			m[4] = new MenuItem( 48, "Start New Track Section" );
			m[5] = new MenuItem( 376, TrackData.activeRoutePoint == null ? "Start Routing" : "Stop Routing" );
			m[5].setEnabled( TrackData.routePoints.size() > 0 );
			m[6] = new MenuItem( 208, "Select Nearest Waypoint" );
			m[7] = new MenuItem( 232, AppState.stopwatchRunning ? "Stopwatch STOP" : "Stopwatch START" );
			m[8] = new MenuItem( 233, "Stopwatch RESET" );

			// Profile names (hidden profiles marked with '*' except the current one)
			final String[] profiles = new String[AppState.profiles.length];

			// Labels are the text before the first comma, so "Cycling,..." shows "Cycling";
			// profiles ending in '*' are nulled unless current.
			for ( int i = 0; i < profiles.length; i ++ )
			{
				if ( AppState.profiles[i].endsWith( "*" ) && i != AppState.profileIndex )
					profiles[i] = null;
				else
					profiles[i] = AppState.profiles[i].substring( 0, AppState.profiles[i].indexOf( "," ) );
			}

			// Profile selector at the current profile index.
			m[9] = new MenuItem( 196, "Profile", profiles, AppState.profileIndex, false );
			m[9].setCloseOnSelect( false );
			m[0] = new MenuItem( "More shortcuts...", (short) 66 );

			setTitle( "Shortcuts (1)" );
			// This menu is flagged as partly collapsible.
			setCollapsed( true );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[8] );
			addElement( m[9] );
			addElement( m[0] );
		}
		else if ( menuType == 66 )                                     // Shortcuts (2)
		{
			m[1] = new MenuItem( 217, "Show Main Menu" );
			m[2] = new MenuItem( 143, "Take Geotagged Photo" );
			m[3] = new MenuItem( 144, "Record Geotagged Audio" );
			m[4] = new MenuItem( 164, "Start Slideshow" );
			m[5] = new MenuItem( 4, "Backlight On", true, AppState.backlightOn );
			m[6] = new MenuItem( 345, "Select Screen" );
			m[7] = new MenuItem( 368, "Save Temporary Waypoint" );
			m[8] = new MenuItem( 170, "Send Location via SMS" );
			m[2].setEnabled( false );
			m[3].setEnabled( false );

			setTitle( "Shortcuts (2)" );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[8] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
		}
		else if ( menuType == 67 )                                     // Stopwatch
		{
			m[0] = new MenuItem( 232, AppState.stopwatchRunning ? "Stopwatch STOP" : "Stopwatch START" );
			m[1] = new MenuItem( 233, "Reset Stopwatch" );

			final String[] exitActions = { "Keep Running", "Pause", "Stop", "Stop and Reset" };
			m[2] = new MenuItem( 237, "Action on Exit", exitActions, AppState.stopwatchExitAction, false );

			setTitle( "Stopwatch" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
		}
		else if ( menuType == 54 )                                     // Activity profile
		{
			final String[] sLabels = new String[AppState.profiles.length];

			for ( int i = 0; i < sLabels.length; i ++ )
			{
				sLabels[i] = AppState.profiles[i].substring( 0, AppState.profiles[i].indexOf( "," ) );
			}

			m[0] = new MenuItem( 196, "Profile", sLabels, AppState.profileIndex, false );
			m[1] = new MenuItem( 197, "Min Track Distance", "m", "Disabled", 0, AppState.minTrackDistance, 0, 500 );
			// The upper bound for minimum track time is 60 seconds when unlocked and 30 otherwise.
			m[2] = new MenuItem( 198, "Min Track Time", "sec", "Disabled", 0, AppState.minTrackTime, 0, AppState.unlocked ? 60 : 30 );
			m[3] = new MenuItem( 201, "New Section Time", "sec", "Never", 19, AppState.newSectionTime, 19, 600 );
			m[5] = new MenuItem( 202, "Unpause Distance", "m", "", -1, AppState.unpauseDistance, 25, 500 );
			m[6] = new MenuItem( 199, "Default Plan Zoom Level", "", "", -1, AppState.planZoomLevel, 60, 109 );
			m[6].setDivisor( 10 );

			// Pace units are entered as km/h or mph
			if ( AppState.speedUnit == 4 )
			{
				// Pace units (4 and 5) edit speeds in km/h or mph. Multiplying by 3.6 turns metres
				// per second into km/h, kept in tenths with rounding and shown with one decimal
				// through setDivisor(10): 5.0 gives 5 × 3.6 × 10 + 0.5 = 180.5, stored 180, shown
				// 18.0. Target speed is rounded to whole units.
				m[4] = new MenuItem( 200, "Max Track Speed", "kmh", "Disabled", 29,
						(int) ( AppState.maxTrackSpeed * 3.6 * 10.0 + 0.5 ), 29, 500 );
				m[4].setDivisor( 10 );
				m[7] = new MenuItem( 203, "Track Target Speed", "kmh", "Disabled", 3,
						(int) ( AppState.targetSpeed * 3.6 + 0.5 ), 3, 100 );
			}
			else if ( AppState.speedUnit == 5 )
			{
				// Dividing by 1.609344 converts km/h to mph: 5.0 becomes 11.18 mph, kept as 112
				// tenths.
				m[4] = new MenuItem( 200, "Max Track Speed", "mph", "Disabled", 29,
						(int) ( AppState.maxTrackSpeed * 3.6 / 1.609344 * 10.0 + 0.5 ), 29, 500 );
				m[4].setDivisor( 10 );
				m[7] = new MenuItem( 203, "Track Target Speed", "mph", "Disabled", 3,
						(int) ( AppState.targetSpeed * 3.6 / 1.609344 + 0.5 ), 3, 100 );
			}
			else
			{
				// Other units use the current speed unit's label and factor.
				m[4] = new MenuItem( 200, "Max Track Speed", TrackFormat.speedUnitLabel(), "Disabled", 29,
						(int) ( AppState.maxTrackSpeed * TrackFormat.speedUnitFactor() * 10.0 + 0.5 ), 29, 500 );
				m[4].setDivisor( 10 );
				m[7] = new MenuItem( 203, "Track Target Speed", TrackFormat.speedUnitLabel(), "Disabled", 3,
						(int) ( AppState.targetSpeed * TrackFormat.speedUnitFactor() + 0.5 ), 3, 100 );
			}

			m[8] = new MenuItem( 231, "Show in Shortcut Menus", true, AppState.showInShortcuts );
			m[10] = new MenuItem( 264, "Route Distance Threshold", "m", "", -1, AppState.arrivalRadius, 25, 2000 );
			m[11] = new MenuItem( 252, "Routing Method", AppState.routingMethodNames, AppState.routingMethod, false );
			m[12] = new MenuItem( 388, "Vehicle Mass", "kg", "n/a", 0, AppState.vehicleMass, 0, 500000000 );
			m[12].setStep( 0 );

			m[9] = new MenuItem( 204, "Reset Profile to Default" );
			// Reset is offered only for a profile whose stored text ends in '*'.
			m[9].setEnabled( AppState.currentProfile.endsWith( "*" ) );
			m[9].setCloseOnSelect( false );
			m[9].setDefault( true );

			m[1].setDefault( true );

			setTitle( "Activity Profile" );
			addElement( m[0] );
			addElement( m[9] );
			addElement( m[8] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[10] );
			addElement( m[11] );
			addElement( m[12] );
		}
		else if ( menuType == 4 )                                      // Display options
		{
			m[0] = new MenuItem( 20, "Lock Keypad" );
			m[1] = new MenuItem( 164, "Start Slideshow" );
			m[2] = new MenuItem( 4, "Backlight On", true, AppState.backlightOn );
			m[3] = new MenuItem( 6, "Night Colours", true, AppState.displayTheme != 0 );
			m[4] = new MenuItem( 224, "Auto Night Colours", true, AppState.autoNightColours );
			m[5] = new MenuItem( 130, "Auto KeyLock", true, AppState.autoKeyLock );
			m[6] = new MenuItem( "Select Screen", (short) 33 );
			m[8] = new MenuItem( "Configure Slideshow", (short) 83 );

			final String[] formats = { "Low", "1fps", "2fps", "3fps", "4fps", "5fps" };
			m[7] = new MenuItem( 167, "Screen Update Frequency", formats, AppState.screenUpdateRate, false );

			setTitle( "Display Options" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[7] );
			addElement( m[8] );
			addElement( m[6] );
		}
		else if ( menuType == 83 )                                     // Slideshow pages
		{
			setTitle( "Configure Slideshow" );
			clearReady( false );

			// One checkbox per info page, page i on bit i of the slideshow mask. Fixed pages
			// follow at bits n to n + 4 and gauges from n + 5, n being the page count: with 4
			// pages and 3 gauges, Waypoints is bit 4, Map bit 8, gauges bits 9 to 11,
			// Visualisation 12 and Graphs 13.
			for ( int i = 0; i < AppState.infoPageDefs.length; i ++ )
			{
				final Tokenizer params = new Tokenizer( AppState.infoPageDefs[i] );

				params.next();
				addElement( new MenuItem( 290, "Info: " + params.next(), true,
						( AppState.slideshowPages & ( 1 << i ) ) != 0 ) );
			}

			addElement( new MenuItem( 290, "Waypoints", true, ( AppState.slideshowPages & ( 1 << AppState.infoPageDefs.length ) ) != 0 ) );
			addElement( new MenuItem( 290, "Route", true, ( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 1 ) ) ) != 0 ) );
			addElement( new MenuItem( 290, "Plan", true, ( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 2 ) ) ) != 0 ) );
			addElement( new MenuItem( 290, "Navigation", true, ( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 3 ) ) ) != 0 ) );
			addElement( new MenuItem( 290, "Map", true, ( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 4 ) ) ) != 0 ) );

			for ( int i = 0; i < AppState.gaugeDefs.length; i ++ )
			{
				final Tokenizer params = new Tokenizer( AppState.gaugeDefs[i] );

				addElement( new MenuItem( 290, "Gauge: " + params.next(),
						true, ( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 5 + i ) ) ) != 0 ) );
			}

			addElement( new MenuItem( 290, "Visualisation", true,
					( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 5 + AppState.gaugeDefs.length ) ) ) != 0 ) );
			addElement( new MenuItem( 290, "Graphs", true,
					( AppState.slideshowPages & ( 1 << ( AppState.infoPageDefs.length + 6 + AppState.gaugeDefs.length ) ) ) != 0 ) );

			// Link each item to its bit index
			for ( int i = 0; i < size(); i ++ )
				( (MenuItem) elementAt( i ) ).setLink( 0, i );

			( (MenuItem) elementAt( 0 ) ).setDefault( true );

			// Links were set before this row is inserted, so each checkbox's link still equals its
			// bit while its row index is one higher.
			m[0] = new MenuItem( 291, "Slideshow Frequency", "secs", "", -1, AppState.slideshowInterval, 3, 30 );

			// Inserted at the top after the linking loop, so the frequency row carries no bit
			// link.
			insertElementAt( m[0], 0 );
		}
		else if ( menuType == 33 )                                     // Select screen
		{
			m[1] = new MenuItem( 126, "Information" );
			// Screen rows link screen numbers 1 to 9.
			m[1].setLink( 6, 1 );
			m[2] = new MenuItem( 126, "Waypoints" );
			m[2].setLink( 6, 2 );
			m[3] = new MenuItem( 126, "Route" );
			m[3].setLink( 6, 3 );
			m[4] = new MenuItem( 126, "Plan" );
			m[4].setLink( 6, 4 );
			m[5] = new MenuItem( 126, "Navigation" );
			m[5].setLink( 6, 5 );
			m[6] = new MenuItem( 126, "Map" );
			m[6].setLink( 6, 6 );
			m[7] = new MenuItem( 126, "Gauges" );
			m[7].setLink( 6, 7 );
			m[8] = new MenuItem( 126, "Visualisation" );
			m[8].setLink( 6, 8 );
			m[9] = new MenuItem( 126, "Graphs" );
			m[9].setLink( 6, 9 );

			setTitle( "Select Screen" );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[8] );
			addElement( m[9] );
		}
		else if ( menuType == 14 )                                     // AutoPan options
		{
			m[0] = new MenuItem( 31, "Centred AutoPan", true, flags[5] );
			m[1] = new MenuItem( 35, "Zoom with AutoPan", true, flags[9] );
			m[2] = new MenuItem( 37, "Incl Current Trk Section", true, flags[11] );
			m[3] = new MenuItem( 38, "Incl Remaining Route", true, flags[13] );
			m[4] = new MenuItem( 36, "Incl Selected Wpt/Rte", true, flags[10] );

			// No zooming with AutoPan while a vector map back buffer is used
			if ( flags[22] && AppState.displayMode > 0 )
			{
				m[1].setChecked( false );
				m[1].setEnabled( false );
				// Also clears flags[9] in the current screen's flag array, so the zoom setting
				// itself is switched off, not only shown unchecked.
				flags[9] = false;
			}

			setTitle( "AutoPan Options" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
		}
		else if ( menuType == 18 )                                     // Tools menu
		{
			m[1] = new MenuItem( 76, "Simplify Track" );
			m[3] = new MenuItem( "Merge Track Sections", (short) 25 );
			m[4] = new MenuItem( "Speed Limits", (short) 30 );
			m[5] = new MenuItem( "Waypoint Tools", (short) 55 );
			// The stopwatch row also carries type 67, the stopwatch menu built further down.
			m[6] = new MenuItem( 233, "Stopwatch", (short) 67 );
			m[7] = new MenuItem( 143, "Capture Geotagged Photo" );
			m[7].setEnabled( false );
			m[8] = new MenuItem( 144, "Record Geotagged Audio" );
			m[8].setEnabled( false );
			m[9] = new MenuItem( 163, "Take Screenshot" );
			// The label follows the paused and averaged state.
			m[10] = new MenuItem( AppState.paused && AppState.showAveraged ? "Filtered Location" : "Current Location", (short) 76 );
			m[12] = new MenuItem( 295, "Location/Track Report" );

			setTitle( "Tools" );
			addElement( m[1] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[8] );
			addElement( m[10] );
			addElement( m[12] );
		}
		else if ( menuType == 74 || menuType == 75 || menuType == 77 || menuType == 78 )   // Related websites
		{
			m[0] = new MenuItem( 250, "Map" );
			m[1] = new MenuItem( 245, "Panoramio (Nearby Photos)" );
			m[2] = new MenuItem( 254, "Wikipedia (Nearby Articles)" );
			m[3] = new MenuItem( 255, "Nearby Weather Observations" );
			m[5] = new MenuItem( 256, "Local Star Chart" );
			m[6] = new MenuItem( 263, "Other..." );
			m[7] = new MenuItem( 280, "Lookup Magnetic Variation" );

			// The link records where the location comes from: the current screen for type 75, -1
			// for type 77, -2 for type 78, none for type 74. Waypoint menus open 77, highlighted
			// map items 78, and the map location menu 75.
			if ( menuType == 75 )
			{
				m[0].setLink( 0, Alerts.currentScreen );
				m[1].setLink( 0, Alerts.currentScreen );
				m[2].setLink( 0, Alerts.currentScreen );
				m[3].setLink( 0, Alerts.currentScreen );
				m[5].setLink( 0, Alerts.currentScreen );
				m[6].setLink( 0, Alerts.currentScreen );
				m[7].setLink( 0, Alerts.currentScreen );
			}
			else if ( menuType == 77 )
			{
				m[0].setLink( 0, -1 );
				m[1].setLink( 0, -1 );
				m[2].setLink( 0, -1 );
				m[3].setLink( 0, -1 );
				m[5].setLink( 0, -1 );
				m[6].setLink( 0, -1 );
				m[7].setLink( 0, -1 );
			}
			else if ( menuType == 78 )
			{
				m[0].setLink( 0, -2 );
				m[1].setLink( 0, -2 );
				m[2].setLink( 0, -2 );
				m[3].setLink( 0, -2 );
				m[5].setLink( 0, -2 );
				m[6].setLink( 0, -2 );
				m[7].setLink( 0, -2 );

				// Raw-data rows appear only for a non-waypoint highlight and are added before the
				// common rows, so they head the list.
				if ( canvas.mapView.highlight != null && ! canvas.mapView.highlight.isWaypoint() )
				{
					m[20] = new MenuItem( 236, "Lookup Raw OSM Data" );
					m[20].setEnabled( canvas.mapView.highlight.segment.getOsmId() > 0L );
					addElement( m[20] );
					m[21] = new MenuItem( 366, "Lookup Embedded Website" );
					m[21].setEnabled( canvas.mapView.highlight.segment.hasFlag( 524288 )
							&& canvas.mapView.highlight.segment.getOsmId() > 0L );
					addElement( m[21] );
				}
			}

			setTitle( "Open in Browser" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[7] );
			addElement( m[5] );
			addElement( m[6] );
		}
		else if ( menuType == 55 )                                     // Waypoint tools
		{
			m[0] = new MenuItem( 208, "Select Nearest Waypoint" );
			m[1] = new MenuItem( "Nearest Wpt Groups", (short) 56 );
			m[2] = new MenuItem( 214, "Proximity Alerts", true, AppState.proximityAlerts );
			m[2].setDefault( true );

			final String[] alertActions = { "Alert Msg", "Alarm Msg", "Select Wpt", "Alert & Select Wpt",
					"Alarm & Select Wpt", "Select if Nearer", "Alert & Sel. if Nearer",
					"Alarm & Sel. if Nearer" };
			// Action row at the stored alert mode index.
			m[3] = new MenuItem( 215, "Action", alertActions, AppState.alertMode, false );
			m[4] = new MenuItem( 216, "Alert Distance", "m", "", -1, AppState.proximityRadius, 25, 3000 );
			m[5] = new MenuItem( "Alert Wpt Groups", (short) 57 );

			final String[] reachedActions = { "Nothing", "De-Select", "Alert", "Alarm", "Alert & DeSel.", "Alarm & DeSel.",
					"Start New Section" };
			m[6] = new MenuItem( 228, "Wpt Reached Action", reachedActions, AppState.waypointAlertMode, false );
			m[7] = new MenuItem( 229, "Distance Threshold", "m", "", -1, AppState.waypointRadius, 25, 3000 );
			m[6].setDefault( true );

			setTitle( "Waypoint Tools" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
		}
		else if ( menuType == 30 )                                     // Speed limiter
		{
			// Without unlock both speed alerts are switched off in the stored settings whenever
			// this menu opens.
			if ( ! AppState.unlocked )
			{
				AppState.minSpeedActive = false;
				AppState.maxSpeedActive = false;
			}

			m[0] = new MenuItem( 113, "Maximum Speed Active", true, AppState.maxSpeedActive );
			m[2] = new MenuItem( 112, "Minimum Speed Active", true, AppState.minSpeedActive );
			m[0].setStarred();
			m[2].setStarred();

			// Zero values are replaced with 1.0 and 2.0, so the pace formulas below never divide
			// by zero.
			if ( TrackData.minSpeed == 0.0 )
			{
				TrackData.minSpeed = 1.0;
			}

			if ( TrackData.speedLimit == 0.0 )
			{
				TrackData.speedLimit = 2.0;
			}

			// Pace units are shown as minutes per km/mile
			if ( AppState.speedUnit == 4 )
			{
				// Pace in minutes per km is 1000 / speed / 60: a limit of 2.0 gives 8.33,
				// truncated to 8.
				m[1] = new MenuItem( 115, "Max", TrackFormat.speedUnitLabel(), "", -1, (int) ( 1000.0 / TrackData.speedLimit / 60.0 ), 1, 15 );
				m[3] = new MenuItem( 114, "Min", TrackFormat.speedUnitLabel(), "", -1, (int) ( 1000.0 / TrackData.minSpeed / 60.0 ), 1, 15 );
			}
			else if ( AppState.speedUnit == 5 )
			{
				// Per mile uses 1609.344: a limit of 2.0 gives 13.4, truncated to 13.
				m[1] = new MenuItem( 115, "Max", TrackFormat.speedUnitLabel(), "", -1, (int) ( 1609.344 / TrackData.speedLimit / 60.0 ), 1, 15 );
				m[3] = new MenuItem( 114, "Min", TrackFormat.speedUnitLabel(), "", -1, (int) ( 1609.344 / TrackData.minSpeed / 60.0 ), 1, 15 );
			}
			else
			{
				// Other units multiply the stored speed by the current unit's factor.
				m[1] = new MenuItem( 115, "Max", TrackFormat.speedUnitLabel(), "", -1, (int) ( TrackData.speedLimit * TrackFormat.speedUnitFactor() ), 5, 150 );
				m[3] = new MenuItem( 114, "Min", TrackFormat.speedUnitLabel(), "", -1, (int) ( TrackData.minSpeed * TrackFormat.speedUnitFactor() ), 5, 150 );
			}

			final String[] alertTypes = { "Single", "Continuous" };
			m[4] = new MenuItem( 135, "Alert Type", alertTypes, AppState.alertSoundMode, false );
			m[2].setDefault( true );
			m[4].setDefault( true );

			setTitle( "Speed Limiter" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
		}
		else if ( menuType == 29 )                                     // Graphs menu
		{
			final String[] axisModes = { "Points", "Distance", "Time", "Minutes" };
			m[0] = new MenuItem( 109, "X-Axis", axisModes, AppState.axisMode, false );
			m[1] = new MenuItem( 39, "Show Cursor", true, flags[6] );
			m[2] = new MenuItem( 27, "Show Gridlines", true, flags[16] );
			m[3] = new MenuItem( 26, "Show Section Markers", true, flags[2] );
			m[5] = new MenuItem( 293, "Show Route Remaining", true, flags[26] );
			m[4] = new MenuItem( "Selected Point", (short) 31 );

			// The selected point row is disabled when the graph has no selection.
			if ( canvas.graphView.getSelectedIndex() < 0 )
				m[4].setEnabled( false );

			setTitle( "Graphs Menu" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[5] );
			addElement( m[4] );
		}
		else if ( menuType == 31 )                                     // Selected trackpoint
		{
			// The point comes from the graph view on the graph screen and from the map view
			// elsewhere.
			final int point = Alerts.currentScreen == Alerts.GRAPHS ? canvas.graphView.getSelectedIndex() : canvas.mapView.selectedTrackPoint;

			m[0] = new MenuItem( 110, "Delete Selected Point" );

			if ( point < 0 )
			{
				m[0].setEnabled( false );
			}

			// Point 0 cannot start a section; for later points the label offers merging when the
			// point has flag 8.
			if ( point <= 0 )
			{
				m[1] = new MenuItem( 118, "Start New Section" );
				m[1].setEnabled( false );
			}
			else
			{
				m[1] = new MenuItem( 118, ( (GeoLocation) TrackData.trackPoints.elementAt( point ) ).hasFlag( 8 )
						? "Merge Sections" : "Start New Section" );
			}

			m[2] = new MenuItem( 119, "Show Point On Map" );
			m[3] = new MenuItem( 189, "Link Graph/Visualisation Pages", true, AppState.linkGraphPages );
			m[3].setDefault( true );

			setTitle( "Selected Point" );
			addElement( m[2] );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[3] );
		}
		else if ( menuType == 94 )                                     // Map sketching
		{
			// The label toggles on whether sketching is in progress.
			m[0] = new MenuItem( 355, canvas.sketching ? "Stop Drawing" : "Draw Sketch" );
			m[1] = new MenuItem( 357, "Undo Last" );
			m[2] = new MenuItem( 356, "Clear All" );
			m[3] = new MenuItem( 360, "Status..." );
			m[4] = new MenuItem( 359, "Convert/Append to Route" );
			m[5] = new MenuItem( 358, "Export to GPX" );
			m[1].setDefault( true );
			m[3].setDefault( true );
			m[4].setDefault( true );

			// Without sketches every row except drawing is disabled.
			if ( TrackData.sketches.size() <= 0 )
			{
				m[1].setEnabled( false );
				m[2].setEnabled( false );
				m[3].setEnabled( false );
				m[4].setEnabled( false );
				m[5].setEnabled( false );
			}

			setTitle( "Map Sketching" );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
		}
		else if ( menuType == 34 )                                     // Map layer / zoom level
		{
			setTitle( "Select Map Layer" );

			// Online maps list zoom levels; otherwise the loaded vector map layers are listed.
			if ( AppState.onlineMapStyle != 0 )
			{
				// Indexed by zoom level: odd levels 1 to 17 get a suffix, so zoom 11 reads "Zoom
				// 11 - City". The array has 25 entries, so zoom levels up to 24 can be listed.
				final String[] zoomNames = { null, " - World", null, " - Continent", null, " - Country", null,
						" - Region", null, " - Connurbation", null, " - City", null, " - Town", null,
						" - Village", null, " - Street", null, null, null, null, null, null, null };

				setTitle( "Map Zoom Level" );

				// Each row's value is its zoom level; the current level is checked.
				for ( int i = AppState.minZoom; i <= AppState.maxZoom; i ++ )
				{
					item = new MenuItem( 128,
							"Zoom " + i + ( zoomNames[i] == null ? "" : zoomNames[i] ), true, MapTile.getZoom() == i, i );
					item.setCloseOnSelect( true );
					addElement( item );

					if ( MapTile.getZoom() == i )
					{
						// Selects the row just added for the current zoom.
						setSelectedIndex( (short) ( size() - 1 ) );
					}
				}

				clearReady( false );
			}
			else if ( VectorMap.hasMaps() && VectorMap.maps.size() > 0 )
			{
				for ( int i = 0; i < VectorMap.maps.size(); i ++ )
				{
					final MapItem layer = (MapItem) VectorMap.maps.elementAt( i );

					// The label shows the layer name and its size, tile count times tile size in
					// each direction, truncated to int.
					item = new MenuItem( 128, layer.name + " (" + (int) ( layer.tilesX * layer.tileWidth )
							+ "\u00d7" + (int) ( layer.tilesY * layer.tileHeight ) + ")" );
					// Link 7 carries the layer's index in VectorMap.maps.
					item.setLink( 7, i );
					item.setCloseOnSelect( true );
					addElement( item );
				}
			}
		}
		else if ( menuType == 41 )                                     // Vector map options
		{
			m[1] = new MenuItem( "Map Style", (short) 48 );
			m[2] = new MenuItem( "Map Performance", (short) 49 );
			m[3] = new MenuItem( 149, "Reload Current Map" );
			m[4] = new MenuItem( 161, "Map Status..." );
			m[5] = new MenuItem( 146, "Import Vector Map (TMJ)" );
			m[5].setDefault( true );
			m[6] = new MenuItem( 372, "Auto-Reload Old Tiles", true, AppState.autoReloadOldTiles > 0 );
			m[6].setStarred();
			m[7] = new MenuItem( "Items with Websites", (short) 101 );
			m[7].setDefault( true );
			m[7].setIcon( 130 );
			m[8] = new MenuItem( "OSM Relations", (short) 102 );
			m[8].setLink( 0, -1 );

			// Reload only if any vector map is loaded
			m[3].setEnabled( false );

			// Reload is enabled if any tile slot holds a loaded tile.
			for ( int i = 0; i < TMJ.tiles.length; i ++ )
			{
				if ( TMJ.tiles[i] != null )
				{
					m[3].setEnabled( true );
					break;
				}
			}

			m[3].setDefault( true );

			setTitle( "Vector Map Options" );
			addElement( m[1] );
			addElement( m[2] );

			if ( AppState.colourSchemes != null )
			{
				addElement( new MenuItem( "Colour Scheme", (short) 106 ) );
			}

			addElement( m[3] );
			addElement( m[4] );
			addElement( m[7] );
			addElement( m[8] );

			if ( AppState.debugInfo )
			{
				addElement( m[6] );
			}
		}
		else if ( menuType == 48 )                                     // Vector map style
		{
			m[1] = new MenuItem( 151, "Show Land Use", true, AppState.vectorStyle[5] );
			m[16] = new MenuItem( 361, "Show Buildings", true, AppState.vectorStyle[21] );
			m[2] = new MenuItem( 153, "Show Text Labels", true, AppState.vectorStyle[2] );
			m[3] = new MenuItem( 154, "Show Labels/Icons", true, AppState.vectorStyle[3] );
			m[4] = new MenuItem( 165, "Show Outlines", true, AppState.vectorStyle[7] );
			m[5] = new MenuItem( 166, "Show Dotted Lines", true, AppState.vectorStyle[8] );
			m[6] = new MenuItem( 179, "Larger Name Markers", true, AppState.vectorStyle[10] );
			m[7] = new MenuItem( 184, "Highlight Missing Streetnames", true, AppState.vectorStyle[12] );
			m[8] = new MenuItem( 180, "Greyscale", true, AppState.vectorStyle[11] );

			final String[] contrast = { "Normal", "Higher", "Maximum", "Lower" };
			m[9] = new MenuItem( 181, "Contrast", contrast, AppState.contrast, false );
			m[10] = new MenuItem( 218, "Grey Background", true, AppState.vectorStyle[14] );
			m[11] = new MenuItem( 219, "Thicker Lines", true, AppState.vectorStyle[15] );
			m[12] = new MenuItem( 241, "Show Street Names", true, AppState.vectorStyle[16] );
			m[13] = new MenuItem( 266, "English Names If Available", true, AppState.vectorStyle[17] );
			m[14] = new MenuItem( 288, "Show Current Street if Available", true, AppState.vectorStyle[19] );
			m[15] = new MenuItem( 306, "Show Speed Limit if Available", true, AppState.vectorStyle[20] );
			m[17] = new MenuItem( 382, "Show Contour Lines", true, AppState.vectorStyle[22] );

			setTitle( "Vector Map Style" );
			addElement( m[1] );
			addElement( m[16] );
			addElement( m[12] );
			addElement( m[3] );
			addElement( m[2] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[11] );
			addElement( m[6] );
			addElement( m[14] );
			addElement( m[17] );

			// Contour lines are offered only on the map screen; elsewhere the row is unchecked and
			// disabled.
			if ( Alerts.currentScreen != Alerts.MAP )
			{
				m[17].setChecked( false );
				m[17].setEnabled( false );
			}

			m[7].setDefault( true );
			addElement( m[7] );
			addElement( m[10] );
			addElement( m[13] );
			addElement( m[15] );
			addElement( m[9] );
		}
		else if ( menuType == 49 )                                     // Vector map performance
		{
			m[0] = new MenuItem( 157, "Fixed Zoom Levels", true, ! AppState.vectorStyle[6] );
			m[1] = new MenuItem( 152, "Simplify When Scrolling", true, AppState.vectorStyle[1] );
			m[2] = new MenuItem( 185, "Link Zoom on Plan/Nav/Route", true, AppState.vectorStyle[13] );
			m[3] = new MenuItem( 155, "Draw Wireframe", true, AppState.vectorStyle[4] );

			final String[] tileCounts = { null, "Minimal/1", null, null, "Standard/4", null, "Higher/6", null, null,
					"Maximum/9" };
			m[4] = new MenuItem( 172, "Tiles to Load", tileCounts, AppState.tilesToLoad, false );
			m[6] = new MenuItem( 283, "Minimise Memory", true, AppState.vectorStyle[18] );

			final String[] buffers = { "- None -", "Single/Small", "Single/Medium", "Double/Large" };
			m[7] = new MenuItem( 284, "BackBuffer", buffers, AppState.displayMode, false );

			final String[] detail = { "Low", "Normal", "High" };
			m[5] = new MenuItem( 158, "Map Detail", detail, AppState.mapDetail, false );
			m[8] = new MenuItem( 383, "Only Draw 4 Tiles", true, AppState.drawFourTiles );
			// Enabled only for more than 4 tiles; below 4 it is also unchecked, while exactly 4
			// keeps its check mark but is disabled.
			m[8].setEnabled( AppState.tilesToLoad > 4 );

			if ( AppState.tilesToLoad < 4 )
			{
				m[8].setChecked( false );
			}

			m[9] = new MenuItem( 387, "Concurrent Threads", "", "", -1, AppState.threadCount, 1, 9 );

			setTitle( "Vector Map Performance" );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[8] );
			addElement( m[6] );
			addElement( m[5] );

			if ( AppState.debugInfo )
			{
				addElement( m[9] );
			}

			addElement( m[7] );
			m[7].setDefault( true );
		}
		else if ( menuType == 106 )                                    // Colour schemes
		{
			setTitle( "Colour Scheme" );
			// The default style is value 0, checked when no scheme is stored.
			addElement( new MenuItem( 385, "Default Style", true, AppState.colorScheme == 0, 0 ) );

			if ( AppState.colourSchemes != null )
			{
				// Record store names are read once and reused for every scheme.
				final String[] stores = RecordStore.listRecordStores();

				for ( int i = 0; i < AppState.colourSchemes.length; i ++ )
				{
					// Scheme values are 1-based, leaving 0 for the default style.
					m[0] = new MenuItem( 385, AppState.colourSchemes[i], true, AppState.colorScheme == i + 1, i + 1 );

					// Mark schemes not yet downloaded
					if ( ! TMJ.engine.isEnabled() )
					{
						boolean found = false;

						for ( int j = 0; j < stores.length; j ++ )
						{
							// A scheme counts as present when a record store named with a fixed
							// prefix followed by its number exists; when the web engine is off, a
							// missing one marks the row with icon 130.
							if ( stores[j].equals( "TMJColourTable" + ( i + 1 ) ) )
							{
								found = true;
								break;
							}
						}

						if ( ! found )
						{
							m[0].setIcon( 130 );
						}
					}

					m[0].setCloseOnSelect( true );
					addElement( m[0] );
				}
			}
		}
		else if ( menuType == 96 )                                     // Go to waypoint
		{
			setTitle( "Go To Waypoint" );

			// A value of 0 lists the groups, each row reopening this type with its group number;
			// group 0 appears only when it holds waypoints, with value -1.
			if ( parentItem.getValue() == 0 )
			{
				// List the groups first
				for ( int i = 1; i <= 8; i ++ )
				{
					item = new MenuItem( AppState.groupNames[i] + " [" + TrackData.groupCounts[i] + "]", (short) 96 );
					item.setLink( 9, i );
					addElement( item );
				}

				if ( TrackData.groupCounts[0] > 0 )
				{
					item = new MenuItem( AppState.groupNames[0] + " [" + TrackData.groupCounts[0] + "]", (short) 96 );
					item.setLink( 9, -1 );
					addElement( item );
				}
			}
			else
			{
				// A value of -1 maps to group 0, and 9 selects the search results.
				final int group = Math.max( 0, parentItem.getValue() );

				final String[] sortModes = { "Name", "Dist: Curr.Loc", "Dist: Map Centre" };
				// The "Sort by" row shows the stored mode but starts disabled; sortItems enables
				// it after sorting, because it is the first row.
				m[0] = new MenuItem( 342, "Sort by", sortModes, AppState.sortMode, false );
				m[0].setEnabled( false );
				addElement( m[0] );
				setSortStart( 1 );

				sortMode = AppState.sortMode;

				// Distance sorts measure from the view centre in mode 2, otherwise from the
				// current point.
				if ( sortMode == 2 )
				{
					projection = canvas.getViewCentre( Alerts.currentScreen );
				}
				else
				{
					projection = JourneyTracker.currentPoint;
				}

				if ( group == 9 )                                      // Search results
				{
					for ( int i = 0; i < TrackData.searchResults.size(); i ++ )
					{
						final Waypoint w = (Waypoint) TrackData.searchResults.elementAt( i );

						item = new MenuItem( 362, w.name );
						// Search results get values -1, -2 and so on, which sortItems tells apart
						// from waypoint indexes.
						item.setLink( 9, - i - 1 );
						item.setIcon( w.kind );
						addElement( item );
					}
				}
				else
				{
					for ( int i = 0; i < TrackData.waypoints.size(); i ++ )
					{
						final Waypoint w = (Waypoint) TrackData.waypoints.elementAt( i );

						if ( w.category == group )
						{
							item = new MenuItem( 362, w.name );
							item.setLink( 9, i );
							item.setIcon( w.kind );
							addElement( item );
						}
					}
				}

				// Sort long lists in the background
				if ( size() <= 40 )
				{
					// Up to 40 rows, the header included, sort on this thread; longer lists start
					// a thread on this object and the build returns with the rows still unsorted.
					sortItems( false );
				}
				else
				{
					new Thread( this ).start();
				}
			}
		}
		else if ( menuType == 95 || menuType == 99 )                   // Go to location / route destination
		{
			if ( menuType == 95 )
			{
				setTitle( "Go To Location" );
				// The shared lookupMode is set by which of the two menus is being built.
				lookupMode = 0;
			}
			else
			{
				setTitle( "Download Route To..." );
				lookupMode = 1;
			}

			m[1] = new MenuItem( 364, "Enter Coordinates..." );
			m[2] = new MenuItem( "Waypoints", (short) 96 );

			if ( menuType == 95 )
			{
				// The label depends on whether a receiver is connected.
				m[0] = new MenuItem( 186, GpsBluetoothReader.connected ? "Current GPS Position" : "Last GPS Position" );
			}
			else
			{
				// For route download the first row is the routing method instead of the GPS
				// position.
				m[0] = new MenuItem( 252, "Method", AppState.routingMethodNames, AppState.routingMethod, false );
				m[1].setDefault( true );
			}

			addElement( m[0] );
			addElement( m[1] );

			if ( TrackData.activeWaypoint != null )
			{
				item = new MenuItem( 362, TrackData.activeWaypoint.name );
				// Value -999999 marks the active waypoint row.
				item.setLink( 9, -999999 );
				item.setIcon( TrackData.activeWaypoint.kind );
				addElement( item );
			}

			// The destination row appears only while routing is active and the route has points.
			if ( TrackData.activeRoutePoint != null && ! TrackData.routePoints.isEmpty() )
			{
				item = new MenuItem( 396, "Route Destination" );
				item.setIcon( 108 );
				addElement( item );
			}

			addElement( m[2] );

			// Map-index rows need vector maps enabled and shown on this screen.
			if ( AppState.vectorMapsEnabled && flags[22] )
			{
				m[17] = new MenuItem( "Map Index: Streets", (short) 42 );
				// More than 15 POIs lead to the category list (type 85), otherwise straight to the
				// POI index (type 43).
				m[18] = new MenuItem( "Map Index: POI", VectorTile.countItems( false ) > 15 ? (short) 85 : (short) 43 );
				m[21] = new MenuItem( "Map Index: Relations", (short) 105 );
				m[21].setLink( 0, -2 );
				m[19] = new MenuItem( 285, "Search Map & Waypoints..." );
				m[17].setDefault( true );
				m[19].setDefault( true );
				addElement( m[17] );
				addElement( m[18] );
				addElement( m[21] );
				addElement( m[19] );
			}
			else
			{
				m[19] = new MenuItem( 285, "Search Waypoints..." );
				m[19].setDefault( true );
				addElement( m[19] );
			}

			addElement( new MenuItem( "Find Place Online", (short) 80 ) );

			if ( TrackData.searchResults.size() > 0 )
			{
				// Value 9 reopens type 96 on the search results.
				m[20] = new MenuItem( "Search Results [" + TrackData.searchResults.size() + "]", (short) 96 );
				m[20].setLink( 9, 9 );
				addElement( m[20] );
			}

			if ( menuType == 99 )
			{
				m[3] = new MenuItem( "Web Folders", (short) 20 );
				m[3].setDefault( true );
				addElement( m[3] );
			}
		}
		else if ( menuType == 85 )                                     // Map POI categories
		{
			// One flag per waypoint type number, raised when any visible loaded feature falls into
			// that category; features with flag 8 are ignored.
			final boolean[] found = new boolean[111];

			for ( int i = 0; i < TMJ.tiles.length; i ++ )
			{
				final VectorTile map = TMJ.tiles[i];

				if ( map != null )
				{
					// Layers 0, 3 and 4 are scanned; 1 and 2 are skipped.
					for ( int layer = 0; layer < 5; layer ++ )
					{
						if ( map.itemsByType[layer] != null && layer != 2 && layer != 1 )
						{
							for ( int j = 0; j < map.itemsByType[layer].length; j ++ )
							{
								final MapFeature feature = map.itemsByType[layer][j];

								if ( feature != null && feature.visible && ! feature.hasFlag( 8 ) )
								{
									// Flag 1048576 marks a building and type 0 a railway station.
									// Other non-area features except type 7 count only as POIs of
									// category 16 or more; areas, type 7 and POIs below 16 count
									// as miscellaneous.
									if ( feature.hasFlag( 1048576 ) )
									{
										found[1] = true;            // Buildings
									}
									else if ( feature.type == 0 )
									{
										found[2] = true;            // Railway stations
									}
									else if ( ! feature.isArea() && feature.type != 7
											&& ( ! feature.isPoi() || feature.getCategory() >= 16 ) )
									{
										if ( feature.isPoi() )
										{
											found[feature.getCategory()] = true;
										}
									}
									else
									{
										found[0] = true;            // Miscellaneous
									}
								}
							}
						}
					}
				}
			}

			// Marked as sorting before the rows exist; the alphabetical sort below lowers the flag
			// and marks the list complete.
			sorting = true;
			setTitle( "Map POI Categories" );
			markComplete();

			// Categories from 16 upward in number order, each linked to its category.
			for ( int i = 16; i < 111; i ++ )
			{
				if ( found[i] )
				{
					item = new MenuItem( AppState.waypointTypeNames[i], (short) 43 );
					item.setLink( 1, i );
					item.setIcon( i );
					addElement( item );
				}
			}

			// The railway row joins the sorted range, so it lands alphabetically among the
			// categories; its link -3 is the railway filter of the POI index.
			if ( found[2] )
			{
				item = new MenuItem( "Railway Station", (short) 43 );
				item.setLink( 0, -3 );
				item.setIcon( 33 );
				insertElementAt( item, 0 );
			}

			// The title count added here covers only the rows present at this point.
			sortItems( false );

			// Size of the sorted block, used below to count the rows inserted above it.
			final int sortedSize = size();

			if ( size() > 0 )
			{
				( (MenuItem) elementAt( 0 ) ).setDefault( true );
			}

			// Buildings and then Miscellaneous are inserted at the top, so Miscellaneous ends
			// first; links -2 and -1 select them in the POI index.
			if ( found[1] )
			{
				item = new MenuItem( "Buildings", (short) 43 );
				item.setLink( 0, -2 );
				insertElementAt( item, 0 );
			}

			if ( found[0] )
			{
				item = new MenuItem( "Miscellaneous", (short) 43 );
				item.setLink( 0, -1 );
				insertElementAt( item, 0 );
			}

			// The new first row is marked default too, so two rows can be default.
			if ( size() > 0 )
			{
				( (MenuItem) elementAt( 0 ) ).setDefault( true );
			}

			// "All POIs", with no link, always heads the list.
			insertElementAt( new MenuItem( "All POIs", (short) 43 ), 0 );
			// The fixed rows are everything inserted after sorting: 10 sorted categories plus
			// Buildings, Miscellaneous and All POIs give 13 - 10 = 3.
			setSortStart( size() - sortedSize );
		}
		else if ( menuType == 42 || menuType == 43 || menuType == 101 || menuType == 104 )   // Map indexes
		{
			OsmRelation relation = null;

			// Replaces the canvas's nearby list; rows made below store indexes into it, and
			// distance sorting reads it back.
			canvas.nearbyItems = new Vector( VectorTile.countItems( menuType == 42 ) );

			int categoryFilter = 0;
			boolean filtered = false;

			if ( menuType == 101 )
			{
				lookupMode = 2;
			}

			// A non-zero parent value filters the POI index: -1 miscellaneous, -2 buildings, -3
			// railway stations, or a category of 16 and up.
			if ( menuType == 43 && parentItem != null && parentItem.getValue() != 0 )
			{
				filtered = true;
				categoryFilter = parentItem.getValue();

				// Values 1 to 15 are turned into 0.
				if ( categoryFilter < 16 && categoryFilter > 0 )
				{
					categoryFilter = 0;
				}
			}

			String lastName = null;
			String name = null;

			// Members of one relation, found by id in every loaded tile's relation list.
			if ( menuType == 104 )                                     // Members of a relation
			{
				final int relationId = parentItem.getValue();

				new MapFeature();

				for ( int i = 0; i < TMJ.tiles.length; i ++ )
				{
					final VectorTile map = TMJ.tiles[i];

					if ( map != null && map.pois != null )
					{
						for ( int j = 0; j < map.pois.length; j ++ )
						{
							if ( map.pois[j] != null && map.pois[j].id == relationId )
							{
								relation = map.pois[j];

								for ( int k = 0; k < map.pois[j].members.length; k ++ )
								{
									final MapFeature feature = map.pois[j].members[k];

									// Skip consecutive members of kind 9 with the same name
									if ( feature != null && ( feature.type != 9
											|| ! ( name = feature.text() ).equalsIgnoreCase( lastName ) ) && ! feature.hasFlag( 8 ) )
									{
										// Members are added in order; the name comparison only
										// applies to type 9 members.
										canvas.nearbyItems.addElement( feature );
										lastName = name;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				for ( int i = 0; i < TMJ.tiles.length; i ++ )
				{
					final VectorTile map = TMJ.tiles[i];

					if ( map != null )
					{
						for ( int layer = 0; layer < 5; layer ++ )
						{
							if ( map.itemsByType[layer] != null && layer != 2 && layer != 1 )
							{
								for ( int j = 0; j < map.itemsByType[layer].length; j ++ )
								{
									final MapFeature feature = map.itemsByType[layer][j];

									// A visible feature without flag 8 is kept in four cases: type
									// 43 POIs passing the category filter, type 43 areas passing
									// the buildings or miscellaneous filter, type 42 features that
									// are neither area nor POI, or type 101 features with flag
									// 524288 and a positive id. The first three also drop a
									// feature whose text equals the previously kept one.
									if ( feature != null && feature.visible && ! feature.hasFlag( 8 )
											&& ( menuType == 43 && feature.isPoi()
													&& ( feature.type != 0 || categoryFilter == -3 || ! filtered )
													&& ( ! filtered || feature.getCategory() == categoryFilter
															|| categoryFilter == -1 && feature.getCategory() < 16
															|| feature.type == 0 && categoryFilter == -3 )
													&& ! feature.text().equals( lastName )
											|| menuType == 43 && feature.isArea()
													&& ( ! filtered
															|| categoryFilter == -1 && ! feature.hasFlag( 1048576 )
															|| categoryFilter == -2 && feature.hasFlag( 1048576 ) )
													&& ! feature.text().equals( lastName )
											|| menuType == 42 && ! feature.isArea() && ! feature.isPoi()
													&& ! feature.text().equals( lastName )
											|| menuType == 101 && feature.hasFlag( 524288 ) && feature.osmId > 0L ) )
									{
										canvas.nearbyItems.addElement( feature );
										// Only consecutive equal names in scan order are dropped
										// this way; for the street index the sort removes the
										// rest.
										lastName = feature.text();
									}
								}
							}
						}
					}
				}
			}

			// The title follows the index type.
			if ( menuType == 42 )
			{
				setTitle( "Street Index" );
			}
			else if ( menuType == 101 )
			{
				setTitle( "Lookup Information" );
			}
			else
			{
				setTitle( "Map POI Index" );
			}

			sorting = true;
			// Only the street index removes equal labels during an alphabetical sort.
			removeDuplicates = menuType == 42;

			// A "Sort by" header appears only for two or more items and becomes the one fixed row.
			if ( canvas.nearbyItems.size() > 1 )
			{
				final String[] sortModes = { "Name", "Dist: Curr.Loc", "Dist: Map Centre" };
				m[0] = new MenuItem( 342, "Sort by", sortModes, AppState.sortMode, false );
				m[0].setEnabled( false );
				addElement( m[0] );
				setSortStart( 1 );
			}

			// A relation list gets a highlight toggle and, with vectorStyle[12], a data lookup
			// row; each raises sortStart so it stays above the members.
			if ( menuType == 104 && relation != null )
			{
				setTitle( relation.name );
				m[1] = new MenuItem( 377, "Highlight this Relation", true, false );
				// Checked when the relation's id is among the loaded ids.
				m[1].setChecked( VectorTile.loadedIds.contains( new Integer( relation.id ) ) );
				m[1].setLink( 0, relation.id );
				m[1].setIcon( relation.getIcon() );
				addElement( m[1] );
				sortStart ++;

				if ( AppState.vectorStyle[12] )
				{
					m[2] = new MenuItem( 381, "Lookup OSM Data" );
					m[2].setLink( 0, relation.id );
					m[2].setIcon( 130 );
					addElement( m[2] );
					sortStart ++;
				}
			}

			sortMode = AppState.sortMode;

			if ( sortMode == 2 )
			{
				projection = canvas.getViewCentre( Alerts.currentScreen );
			}
			else
			{
				projection = JourneyTracker.currentPoint;
			}

			for ( int i = 0; i < canvas.nearbyItems.size(); i ++ )
			{
				// Each row's value is its index in nearbyItems, which distance sorting uses to
				// find the feature.
				item = new MenuItem( 159, ( (MapFeature) canvas.nearbyItems.elementAt( i ) ).text() );

				// Ignore a leading "The " when sorting POIs by name
				if ( sortMode == 0 && menuType != 42 && item.getLabel().startsWith( "The " ) )
				{
					// Alphabetical POI lists drop a leading "The ", so "The Crown" sorts as
					// "Crown"; street names keep it.
					item.setLabel( item.getLabel().substring( 4 ) );
				}

				item.setLink( 12, i );
				addElement( item );
			}

			// Sort long lists in the background
			if ( size() <= 40 )
			{
				// Same 40-row threshold as the waypoint list.
				sortItems( false );
			}
			else
			{
				new Thread( this ).start();
			}
		}
		else if ( menuType == 107 )                                    // Objects nearby
		{
			setTitle( canvas.nearbyItems.size() + " Objects Nearby" );

			// Fixed to distance mode around the nearby-search centre; this branch starts no sort.
			sortMode = 2;
			projection = canvas.nearbyCentre;

			for ( int i = 0; i < canvas.nearbyItems.size(); i ++ )
			{
				final PointSelection obj = (PointSelection) canvas.nearbyItems.elementAt( i );

				item = new MenuItem( 392, obj.getLabel() );

				if ( obj.isFeature() )
				{
					item.setIcon( obj.getIcon() );
					// Features link with 16 and other objects with 15, both by index into
					// nearbyItems.
					item.setLink( 16, i );
				}
				else
				{
					// Non-feature objects get no icon.
					item.setLink( 15, i );
				}

				addElement( item );
			}
		}
		else if ( menuType == 103 )                                    // Relations of the highlighted item
		{
			setTitle( "Highlight OSM Relations" );

			if ( canvas.mapView.highlight != null && ! canvas.mapView.highlight.isWaypoint() )
			{
				final MapFeature feature = canvas.mapView.highlight.segment;

				try
				{
					// Only the first tile's relations are searched.
					if ( TMJ.tiles[0] != null && TMJ.tiles[0].pois != null )
					{
						for ( int i = 0; i < TMJ.tiles[0].pois.length; i ++ )
						{
							final OsmRelation rel = TMJ.tiles[0].pois[i];

							if ( rel != null && rel.members != null )
							{
								for ( int j = 0; j < rel.members.length; j ++ )
								{
									// A relation is listed when the highlighted feature is one of
									// its members by identity; break avoids listing it twice.
									if ( rel.members[j] == feature )
									{
										item = new MenuItem( 377, rel.name, true, false );
										item.setChecked( VectorTile.loadedIds.contains( new Integer( rel.id ) ) );
										item.setLink( 0, rel.id );
										item.setIcon( rel.getIcon() );
										addElement( item );
										break;
									}
								}
							}
						}
					}
				}
				catch ( final Exception e )
				{
					AppState.log( e.toString(), "VMRM" );
				}
			}

			// Sorts in the mode held by sortMode, which this branch does not set.
			sortItems( false );
		}
		else if ( menuType == 102 || menuType == 105 )                 // OSM relations
		{
			int parentId = -1;

			if ( parentItem != null )
			{
				parentId = parentItem.getValue();
			}

			// Over 15 relations without a specific parent value: one row per relation type, each
			// reopening this same menu type with the type code as value.
			if ( parentId < 0 && VectorTile.countPois() > 15 )
			{
				// Many relations: list the parent relations only
				setTitle( "Highlight OSM Relations" );

				try
				{
					for ( int i = 0; i < TMJ.tiles.length; i ++ )
					{
						if ( TMJ.tiles[i] != null && TMJ.tiles[i].pois != null )
						{
							for ( int j = 0; j < TMJ.tiles[i].pois.length; j ++ )
							{
								final OsmRelation rel = TMJ.tiles[i].pois[j];

								if ( rel != null )
								{
									boolean exists = false;

									if ( size() > 0 )
									{
										for ( int k = 0; k < size(); k ++ )
										{
											// Rows are compared by value, so a type code seen in
											// an earlier tile is not added twice.
											if ( ( (MenuItem) elementAt( k ) ).getValue() == rel.typeCode )
											{
												exists = true;
												break;
											}
										}
									}

									if ( ! exists )
									{
										item = new MenuItem( rel.getTypeName(), menuType );
										item.setLink( 0, rel.typeCode );
										item.setIcon( rel.getIcon() );
										addElement( item );
									}
								}
							}
						}
					}
				}
				catch ( final Exception e )
				{
					AppState.log( e.toString(), "VMRM" );
				}
			}
			else
			{
				// Parent -1 lists every relation for highlighting, -2 every relation as
				// components, and any other value only relations of that type code.
				if ( parentId == -1 )
				{
					setTitle( "Highlight OSM Relations" );
				}
				else if ( parentId == -2 )
				{
					setTitle( "OSM Relation Components" );
				}
				else
				{
					setTitle( OsmRelation.typeNameOf( parentId ) );
				}

				try
				{
					for ( int i = 0; i < TMJ.tiles.length; i ++ )
					{
						if ( TMJ.tiles[i] != null && TMJ.tiles[i].pois != null )
						{
							for ( int j = 0; j < TMJ.tiles[i].pois.length; j ++ )
							{
								final OsmRelation rel = TMJ.tiles[i].pois[j];

								if ( rel != null && ( parentId < 0 || parentId == rel.typeCode ) )
								{
									boolean exists = false;

									if ( size() > 0 )
									{
										for ( int k = 0; k < size(); k ++ )
										{
											// Deduplicated by relation id across tiles.
											if ( ( (MenuItem) elementAt( k ) ).getValue() == rel.id )
											{
												exists = true;
												break;
											}
										}
									}

									if ( ! exists )
									{
										// Type 105 rows open the members list (type 104); type 102
										// rows are highlight checkboxes.
										if ( menuType == 105 )
										{
											item = new MenuItem( rel.name, (short) 104 );
										}
										else
										{
											item = new MenuItem( 377, rel.name, true, false );
											item.setChecked( VectorTile.loadedIds.contains( new Integer( rel.id ) ) );
										}

										item.setLink( 0, rel.id );
										item.setIcon( rel.getIcon() );
										addElement( item );
									}
								}
							}
						}
					}
				}
				catch ( final Exception e )
				{
					AppState.log( e.toString(), "VMRM" );
				}
			}

			// Sorted before the control rows are inserted, so the controls stay above the sorted
			// block.
			sortItems( false );

			if ( parentId == -1 )
			{
				item = new MenuItem( 378, "Clear All" );
				item.setLink( 0, 0 );
				insertElementAt( item, 0 );
				// Clearing is enabled only while some relation is highlighted.
				item.setEnabled( VectorTile.loadedIds.size() > 0 );

				final String[] colours = { "<Default>", "<Alternate>", "Black", "White", "Red", "Yellow",
						"Green", "Blue" };
				// Colour and width rows take positions 1 and 2, below "Clear All".
				insertElementAt( new MenuItem( 379, "Highlight Colour", colours, AppState.highlightColour, false ), 1 );

				final String[] widths = { "Normal", "Thick", "Thin" };
				insertElementAt( new MenuItem( 380, "Highlight Width", widths, AppState.highlightWidth, false ), 2 );

				// With at least one relation, the first relation row becomes default and the three
				// control rows are fixed.
				if ( size() > 3 )
				{
					( (MenuItem) elementAt( 3 ) ).setDefault( true );
					setSortStart( 3 );
				}
			}
		}
		else if ( menuType == 26 )                                     // Map view options
		{
			m[0] = new MenuItem( 39, "Show Crosshair", true, flags[6] );
			m[1] = new MenuItem( 29, "Thicker Lines", true, flags[14] );
			m[2] = new MenuItem( 26, "Track", true, flags[2] );
			m[10] = new MenuItem( 293, "Route", true, flags[26] );
			m[3] = new MenuItem( 28, "Loc/Wpt/Rte Info", true, flags[3] );
			m[4] = new MenuItem( 33, "Show Direction", true, flags[12] );
			m[5] = new MenuItem( 83, "Show Scale", true, flags[19] );
			m[6] = new MenuItem( 175, "Remove Clutter when Scrolling", true, flags[21] );

			final String[] autoPanModes = { "Centred", "Tethered", "Floating" };
			int mode = 2;

			// AutoPan mode from two flags: 5 and 20 give Tethered (1), 5 alone Centred (0),
			// otherwise Floating (2).
			if ( flags[5] && flags[20] )
			{
				mode = 1;
			}
			else if ( flags[5] )
			{
				mode = 0;
			}

			m[7] = new MenuItem( 91, "AutoPan", autoPanModes, mode, false );
			m[8] = new MenuItem( 226, "Alternate Screen Layout", true, flags[25] );
			m[9] = new MenuItem( 227, "Synchronise with Plan Page", true, AppState.syncPlanMap );

			setTitle( "Map View Options" );
			addElement( new MenuItem( "Waypoint Options", (short) 16 ) );
			addElement( m[7] );
			addElement( m[8] );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[10] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[9] );
		}
		else if ( menuType == 27 )                                     // Plan view options
		{
			m[0] = new MenuItem( 39, "Show Crosshair", true, flags[6] );
			m[1] = new MenuItem( 29, "Thicker Lines", true, flags[14] );
			m[2] = new MenuItem( 26, "Track", true, flags[2] );
			m[11] = new MenuItem( 293, "Route", true, flags[26] );
			m[3] = new MenuItem( 28, "Loc/Wpt/Rte Info", true, flags[3] );
			m[4] = new MenuItem( 27, "Lat/Long Grid", true, flags[16] );
			m[5] = new MenuItem( 33, "Show Direction", true, flags[12] );
			m[6] = new MenuItem( 83, "Show Scale", true, flags[19] );
			m[7] = new MenuItem( 175, "Remove Clutter when Scrolling", true, flags[21] );
			m[9] = new MenuItem( 226, "Alternate Screen Layout", true, flags[25] );
			m[10] = new MenuItem( 227, "Synchronise with Map Page", true, AppState.syncPlanMap );
			// Offered only when vector maps are enabled.
			m[8] = new MenuItem( 156, "Show Vector Map", true, flags[22] );

			setTitle( "Plan View Options" );
			addElement( new MenuItem( "Waypoint Options", (short) 16 ) );
			addElement( new MenuItem( "AutoPan Options", (short) 14 ) );

			if ( AppState.vectorMapsEnabled )
				addElement( m[8] );

			addElement( m[9] );
			addElement( m[0] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[11] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[10] );
		}
		else if ( menuType == 84 )                                     // Route view options
		{
			m[1] = new MenuItem( 156, "Show Vector Map", true, flags[22] );
			m[2] = new MenuItem( 26, "Track", true, flags[2] );
			m[6] = new MenuItem( 294, "Split Vertically", true, AppState.splitVertically );
			m[7] = new MenuItem( 23, "Waypoint Names", true, flags[0] );
			m[7].setDefault( true );
			m[8] = new MenuItem( 24, "Waypoint Markers", true, flags[1] );

			setTitle( "Route View Options" );

			if ( AppState.vectorMapsEnabled )
				addElement( m[1] );

			addElement( m[2] );
			addElement( m[6] );
			addElement( m[7] );
			addElement( m[8] );
			addElement( new MenuItem( 191, "Play Route" ) );
		}
		else if ( menuType == 28 )                                     // Navigation view options
		{
			m[1] = new MenuItem( 29, "Thicker Lines", true, flags[14] );
			m[2] = new MenuItem( 26, "Track", true, flags[2] );
			m[12] = new MenuItem( 293, "Route", true, flags[26] );
			m[3] = new MenuItem( 28, "Loc/Wpt/Rte Info", true, flags[3] );
			m[4] = new MenuItem( 27, "Lat/Long Grid", true, flags[16] );
			m[5] = new MenuItem( 33, "Show Direction", true, flags[12] );
			m[6] = new MenuItem( 120, "Show Altitude", true, flags[18] );
			m[9] = new MenuItem( 190, "Auto-scale Altitude", true, flags[23] );
			m[9].setEnabled( flags[18] );
			m[7] = new MenuItem( 175, "Remove Clutter when Scrolling", true, flags[21] );
			m[10] = new MenuItem( 226, "Alternate Screen Layout", true, flags[25] );
			m[11] = new MenuItem( 35, "Speed-Dependent Zooming", true, flags[9] );

			if ( AppState.unlocked )
			{
				final String[] modes = { "Off", "On", "On+Alt", "Terrain" };
				final int mode;

				// Vector map mode from three flags: 22 off gives Off; 22 on with 27 off gives On;
				// 27 with 28 gives Terrain; 27 alone gives On+Alt.
				if ( ! flags[22] )
					mode = 0;
				else if ( ! flags[27] )
					mode = 1;
				else if ( flags[28] )
					mode = 3;
				else
					mode = 2;

				m[8] = new MenuItem( 156, "Show Vector Map", modes, mode, false );

				// With flag 27 altitude is forced on and locked, and auto-scale is enabled
				// whatever flag 18 holds.
				if ( flags[27] )
				{
					m[6].setEnabled( false );
					m[6].setChecked( true );
					m[9].setEnabled( true );
				}

				// With the vector map on, the grid row is locked and shows flag 28.
				if ( flags[22] )
				{
					m[4].setEnabled( false );
					m[4].setChecked( flags[28] );
				}
			}
			else
			{
				m[8] = new MenuItem( 156, "Show Vector Map", true, flags[22] );
			}

			setTitle( "Nav View Options" );
			addElement( new MenuItem( "Waypoint Options", (short) 16 ) );

			if ( AppState.vectorMapsEnabled )
				addElement( m[8] );

			addElement( m[10] );
			addElement( m[1] );
			addElement( m[2] );
			addElement( m[12] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[9] );
			addElement( m[7] );
			addElement( m[11] );
		}
		else if ( menuType == 51 )                                     // Visualisation view options
		{
			m[1] = new MenuItem( 29, "Thicker Lines", true, flags[14] );
			m[2] = new MenuItem( 26, "Track", true, flags[2] );
			m[9] = new MenuItem( 293, "Route", true, flags[26] );
			m[3] = new MenuItem( 30, "Location Info", true, flags[4] );
			m[4] = new MenuItem( 27, "Lat/Long Grid", true, flags[16] );
			m[5] = new MenuItem( 33, "Show Direction", true, flags[12] );
			m[6] = new MenuItem( 120, "Show Altitude", true, flags[18] );
			m[7] = new MenuItem( 190, "Auto-scale Altitude", true, flags[23] );
			m[7].setEnabled( flags[18] );

			if ( AppState.unlocked )
			{
				final String[] modes = { "Off", "On", "On+Alt", "Terrain" };
				final int mode;

				if ( ! flags[22] )
					mode = 0;
				else if ( ! flags[27] )
					mode = 1;
				else if ( flags[28] )
					mode = 3;
				else
					mode = 2;

				// Same mode derivation as the navigation options.
				m[8] = new MenuItem( 156, "Show Vector Map", modes, mode, false );

				if ( flags[27] )
				{
					m[6].setEnabled( false );
					m[6].setChecked( true );
					m[7].setEnabled( true );
				}

				if ( flags[22] )
				{
					m[4].setEnabled( false );
					m[4].setChecked( flags[28] );
				}
			}
			else
			{
				m[8] = new MenuItem( 156, "Show Vector Map", true, flags[22] );
			}

			setTitle( "Nav View Options" );
			addElement( new MenuItem( "Waypoint Options", (short) 16 ) );

			if ( AppState.vectorMapsEnabled )
				addElement( m[8] );

			addElement( m[1] );
			addElement( m[2] );
			addElement( m[9] );
			addElement( m[3] );
			addElement( m[4] );
			addElement( m[5] );
			addElement( m[6] );
			addElement( m[7] );
		}
		else if ( menuType == 7 || menuType == 8 || menuType == 17 || menuType == 50 )   // Map/plan/nav/visualisation menus
		{
			// The navigation menu and screens with flag 17 start with the current location; the
			// others start with the picked map location.
			if ( menuType != 17 && ! flags[17] )
			{
				m[0] = new MenuItem( "Map Location", (short) 3 );
			}
			else
			{
				m[0] = new MenuItem( AppState.paused && AppState.showAveraged ? "Filtered Location" : "Current Location", (short) 76 );
			}

			m[2] = new MenuItem( "Go To Location", (short) 95 );
			m[3] = new MenuItem( 29, "Thicker Lines", true, flags[14] );
			m[4] = new MenuItem( 26, "Track", true, flags[2] );
			m[5] = new MenuItem( 28, "Loc/Wpt/Rte Info", true, flags[3] );
			m[6] = new MenuItem( 27, "Lat/Long Grid", true, flags[16] );
			m[7] = new MenuItem( 33, "Show Direction", true, flags[12] );
			m[8] = new MenuItem( 31, "Centred AutoPan", true, flags[5] );
			m[10] = new MenuItem( 78, "Show Altitude", true, flags[18] );
			m[11] = new MenuItem( 83, "Show Scale", true, flags[19] );
			m[12] = new MenuItem( "Raster Map Source", (short) 81 );
			m[14] = new MenuItem( "Re-Calibrate Map", (short) 24 );
			// The label depends on whether an online style is active.
			m[15] = new MenuItem( AppState.onlineMapStyle != 0 ? "Set Map Zoom" : "Select Map Layer", (short) 34 );

			// Layer selection is disabled offline when no vector map is loaded.
			if ( AppState.onlineMapStyle == 0 && ( ! VectorMap.hasMaps() || VectorMap.maps.size() == 0 ) )
			{
				m[15].setEnabled( false );
			}

			m[16] = new MenuItem( "Vector Map Options", (short) 41 );
			m[17] = new MenuItem( 221, "Measurement Ruler" );
			m[19] = new MenuItem( 225, "Item Highlighting", true, flags[24] );

			// Replace the location item with the highlighted item
			if ( canvas.mapView.highlight.isSet() )
			{
				if ( canvas.mapView.highlight.isWaypoint() )
				{
					// Stores the highlighted waypoint on the canvas, where the type 70 build reads
					// it.
					canvas.selectedWaypoint = canvas.mapView.highlight.waypoint;
					m[0] = new MenuItem( canvas.mapView.highlight.getName(), (short) 70 );
					m[0].setIcon( canvas.mapView.highlight.getIcon() );
				}
				else
				{
					m[0] = new MenuItem( canvas.mapView.highlight.getName(), (short) 71 );
					// Link 14 with value 0 marks the highlighted feature row.
					m[0].setLink( 14, 0 );
				}
			}

			if ( menuType == 7 )
			{
				setTitle( "Map Menu" );
				addElement( m[0] );
				addElement( m[2] );
				addElement( m[17] );

				// Sketching is offered only when the canvas reports pointer events.
				if ( canvas.hasPointerEvents() )
				{
					addElement( new MenuItem( "Sketching", (short) 94 ) );
				}

				m[12].setDefault( true );
				addElement( m[12] );
				addElement( m[15] );
				m[1] = new MenuItem( "View Options", (short) 26 );
				m[1].setDefault( true );
				addElement( m[1] );

				// Re-calibration is offered only for offline raster maps.
				if ( AppState.onlineMapStyle == 0 )
				{
					addElement( m[14] );
				}

				m[19].setDefault( true );
				addElement( m[19] );
			}
			else if ( menuType == 8 )
			{
				setTitle( "Plan Menu" );
				addElement( m[0] );
				addElement( m[2] );
				addElement( m[17] );

				if ( canvas.hasPointerEvents() )
				{
					addElement( new MenuItem( "Sketching", (short) 94 ) );
				}

				m[1] = new MenuItem( "View Options", (short) 27 );
				m[1].setDefault( true );
				addElement( m[1] );

				if ( AppState.vectorMapsEnabled )
				{
					if ( ! flags[22] )
					{
						m[16].setEnabled( false );
					}

					addElement( m[16] );
				}

				m[19].setDefault( true );
				addElement( m[19] );
			}
			else if ( menuType == 17 )
			{
				setTitle( "Navigation View Menu" );
				addElement( m[0] );
				m[1] = new MenuItem( "View Options", (short) 28 );
				m[1].setDefault( true );
				addElement( m[1] );

				if ( AppState.vectorMapsEnabled )
				{
					addElement( m[16] );
				}

				// m[16] is the row already added, so disabling it afterwards still changes the
				// shown row.
				if ( ! flags[22] )
				{
					m[16].setEnabled( false );
				}
			}
			else if ( menuType == 50 )
			{
				// With flag 17 and a valid selected trackpoint, the first row opens that point's
				// menu (type 31), numbered from 1.
				if ( AppState.modeFlags[17] && canvas.mapView.selectedTrackPoint >= 0
						&& canvas.mapView.selectedTrackPoint < TrackData.trackPoints.size() )
				{
					m[0] = new MenuItem( "Trackpoint #" + ( canvas.mapView.selectedTrackPoint + 1 ), (short) 31 );
				}

				setTitle( "Visualisation Menu" );
				addElement( m[0] );
				addElement( m[2] );
				addElement( m[17] );
				m[1] = new MenuItem( "View Options", (short) 51 );
				m[1].setDefault( true );
				addElement( m[1] );

				if ( AppState.vectorMapsEnabled )
				{
					if ( ! flags[22] )
					{
						m[16].setEnabled( false );
					}

					addElement( m[16] );
				}

				m[19].setDefault( true );
				addElement( m[19] );
				m[20] = new MenuItem( 188, "Fit Entire Track" );
				// Fitting needs more than two track points.
				m[20].setEnabled( TrackData.trackPoints.size() > 2 );
				m[20].setDefault( true );
				addElement( m[20] );
				addElement( new MenuItem( 191, "Play Track" ) );
			}
		}
	}
}
