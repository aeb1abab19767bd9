package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Renders compact battle command and target menus with grid navigation support.
 */
public final class BattleMenu {
	private static final String[] COMMANDS = {"攻击", "技能", "防御", "物品", "逃跑"};

	/** Vertical padding inserted between item rows. */
	public int rowPadding = 5;

	/**
	 * Panel height in pixels for the five-item battle command popup.
	 */
	private static final int PANEL_HEIGHT = GameText.fontHeight * 5 + 10;

	/** Left edge of the menu in screen space. */
	public int originX;

	/** Top edge of the menu in screen space. */
	public int originY;

	/** Visible grid row count. */
	public int rows;

	/** Menu grid column count. */
	public int cols;

	/** Visible item label cell width. */
	public int cellWidth;

	/** Visible item label cell height. */
	public int cellHeight;

	/** Global focused menu for key routing. */
	public static BattleMenu focused;

	/** Drawn labels for the current grid. */
	public String[] items;

	/** Total item count across all rows. */
	public int itemCount;

	/** Currently selected item index. */
	public int selected = -1;

	/** Whether the menu highlights the active selection and reacts to keys. */
	public boolean highlightEnabled = true;

	/** Whether to draw the filled panel background before the items. */
	public boolean showBackground = true;

	/** Whether labels should clip to one fixed-width cell. */
	public boolean clipText = false;

	/** First visible row of the item grid. */
	public int scrollRow;

	/** Total row count of the cached item grid. */
	public int totalRows;

	/** Whether navigation stops at the grid edges instead of wrapping around. */
	public boolean stopAtEdges;

	/** Whether to render with reduced row spacing. */
	public boolean compact = false;

	/** Whether the menu is currently visible and drawable. */
	public boolean visible = true;

	/** Whether the menu is in the simple battle command list mode. */
	public boolean commandMode = false;

	/**
	 * When true, draw the help panel for the currently selected skill (desc).
	 */
	public boolean showDescription;

	/**
	 * Sentinel index that suppresses the confirm callback for this menu.
	 */
	public byte noSelection = -2;

	/** Whether GameScreen hands keys to this menu. */
	public boolean active;

	/** Whether the menu only shows its items: no highlight, no keys. */
	public boolean readOnly;

	/** Whether each label is drawn centred in its cell. */
	public boolean centered;

	/**
	 * Creates a menu grid for the given labels.
	 *
	 * @param options label strings
	 * @param x       left edge
	 * @param y       top edge
	 * @param rows    row count
	 * @param cols    column count
	 * @param minCellWidth minimum label cell width
	 */
	public BattleMenu(String[] options, int x, int y, int rows, int cols, int minCellWidth) {
		items = options;
		int itemCount;
		if (options == null) {
			itemCount = 0;
		} else {
			itemCount = options.length;
		}

		this.layout(itemCount, x, y, rows, cols);
		// The width is clamped to at least the caller's minimum, then capped at 180 pixels; the
		// cap wins if the minimum exceeds it.
		if (cellWidth < minCellWidth) {
			this.cellWidth = minCellWidth;
		}

		if (cellWidth > 180) {
			cellWidth = 180;
		}

		reset();
		// Constructing a menu steals key focus from whatever menu held it.
		this.focus();
	}

	/**
	 * Computes menu geometry from the supplied labels and slot counts.
	 *
	 * @param itemCount total item count
	 * @param x left edge
	 * @param y top edge
	 * @param rows row count
	 * @param cols column count
	 */
	private void layout(int itemCount, int x, int y, int rows, int cols) {
		originX = x;
		originY = y;
		this.rows = rows;
		this.cols = cols;
		cellWidth = 0;
		if (items != null) {
			int labelCount = items.length;

			for (int i = 0; i < labelCount; i++) {
				if (items[i] != null && GameText.font.stringWidth(items[i]) > cellWidth) {
					cellWidth = GameText.font.stringWidth(items[i]);
				}
			}
		}

		// Two pixels of slack around the widest label and the font height.
		cellWidth += 2;
		cellHeight = GameText.font.getHeight() + 2;
		this.itemCount = itemCount;
		// Ceiling division: 7 items in 3 columns give 3 rows.
		totalRows = itemCount / this.cols;
		if (totalRows * this.cols < itemCount) {
			++totalRows;
		}
	}

	/**
	 * Clears scroll and selection state.
	 */
	private void reset() {
		scrollRow = 0;
		selected = 0;
	}

	/** Dispatches the current selection to the owning canvas callback. */
	private void reportSelection(int event, int index) {
		CondorHeroMidlet.gameCanvas.onCommand(this, event, index);
	}

	/**
	 * Marks this menu as the active focus target for input.
	 */
	public final void focus() {
		focused = this;
	}

	/**
	 * Centers the menu across the cached viewport width.
	 */
	public final void centerHorizontally() {
		originX = GameScreen.marginX + (GameScreen.innerWidth - contentWidth()) / 2;
	}

	/**
	 * Centers the menu across the cached viewport height.
	 */
	public final void centerVertically() {
		originY = GameScreen.marginY + (GameScreen.innerHeight - contentHeight()) / 2;
	}

	/**
	 * @return total width spanned by the visible column cells
	 */
	private int contentWidth() {
		return cellWidth * cols;
	}

	/**
	 * @return total height spanned by the visible row cells
	 */
	private int contentHeight() {
		return cellHeight * rows;
	}

	private void drawCommands(Graphics graphics) {
		graphics.setColor(13536825);
		// Fixed screen position and width, independent of originX/originY.
		graphics.fillRect(95, 10, 50, PANEL_HEIGHT);
		int commandCount = COMMANDS.length;

		for (int i = 0; i < commandCount; i++) {
			graphics.setColor(16777215);
			if (i == selected) {
				graphics.setColor(16711680);
			}
			graphics.drawString(COMMANDS[i], 120, 10 + i * GameText.fontHeight, 17);
		}
	}

	/**
	 * Draws the menu background, labels, selection frame, and optional skill
	 * description side panel.
	 *
	 * @param graphics the graphics sink
	 */
	public final void draw(Graphics graphics) {
		if (!visible) {
			return;
		}

		rowPadding = 5;
		if (compact) {
			rowPadding = 0;
		}

		if (showBackground) {
			int bgW = cellWidth * cols + 36;
			// Padding is added between rows only, hence the one subtracted; 18 pixels of border
			// sit on each side.
			int bgH = (cellHeight + rowPadding) * rows - rowPadding + 36;
			GameScreen.drawSelectedBox(graphics, originX - 18, originY - 18, bgW,
					bgH);
		}

		if (commandMode) {
			this.drawCommands(graphics);
			return;
		}

		// The back label is placed at the bottom-right of a fixed 240x320 screen.
		if (GameScreen.screenState == 112 || GameScreen.screenState == 109) {
			ImageUtil.drawOutlinedString(graphics, "返回", 240 - GameText.font.stringWidth("返回") - 3, 320 - GameText.font.getHeight() - 3, 16777215, 0, 20);
		}

		for (int rowIndex = scrollRow; rowIndex < scrollRow + rows; ++rowIndex) {
			for (int col = 0; col < cols; col++) {
				int cellX = originX + cellWidth * col;
				int cellY = originY + (cellHeight + rowPadding) * (rowIndex - scrollRow);
				int flatIndex = rowIndex * cols + col;

				if (items != null) {
					graphics.setColor(0);
					if (highlightEnabled && !readOnly && selected == flatIndex && focused == this) {
						graphics.setColor(12562834);
						graphics.drawRect(cellX - 1 + 0 - 1, cellY - 1 - 1, cellWidth + 4 + 2, cellHeight + 1 + 2);
						graphics.setColor(3488557);
						graphics.drawRect(cellX - 1 + 0 - 2, cellY - 1 - 2, cellWidth + 4 + 4, cellHeight + 1 + 4);
					}

					if (flatIndex < items.length) {
						graphics.setFont(GameText.font);
						graphics.setColor(16777215);
						if (clipText) {
							graphics.setColor(16777215);
							if (flatIndex == selected) {
								ImageUtil.drawScrollingString(graphics, items[flatIndex], cellX + 0 + 5, cellY + (cellHeight - GameText.font.getHeight() >> 1), 180);
							} else {
								// The clip is reset to the full 240x320 screen afterwards, so any
								// clip set by the caller is lost.
								graphics.setClip(cellX + 0 + 5, cellY + (cellHeight - GameText.font.getHeight() >> 1), 180, GameText.fontHeight);
								graphics.drawString(items[flatIndex], cellX + 0 + 5, cellY + (cellHeight - GameText.font.getHeight() >> 1), 20);
								graphics.setClip(0, 0, 240, 320);
							}
						} else {
							graphics.drawString(items[flatIndex], cellX + (centered ? (cellWidth - GameText.font.stringWidth(items[flatIndex]) >> 1) - 1 : 0), cellY + (cellHeight - GameText.font.getHeight() >> 1), 20);
						}
					}
				}
			}
		}

		if (showDescription) {
			// Indexes the selected slot of the lead party member's skill set; selected must be
			// within that slot row.
			String descriptionText = GameScreen.skillTable.tips[GameScreen.roleSkillSlots[GameScreen.partyRoles[GameScreen.partyOrder[0]].kind][selected]];
			String[] descriptionLines = ImageUtil.wrapText(descriptionText, 154);
			GameScreen.drawSelectedBox(graphics, 25, 152, 190,
					descriptionLines.length * GameText.fontHeight + 36);
			graphics.setColor(16777215);

			for (int lineIndex = 0; lineIndex < descriptionLines.length; lineIndex++) {
				graphics.drawString(descriptionLines[lineIndex], 43, 170 + lineIndex * GameText.fontHeight, 20);
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	public final int getSelectedIndex() {
		if (itemCount > 0 && selected < itemCount) {
			return selected;
		} else {
			return -1;
		}
	}

	/**
	 * Applies one gameplay-key event to the menu and notifies the canvas of
	 * the resulting selection.
	 *
	 * @param keyCode input key code
	 */
	public final void handleKey(int keyCode) {
		int navKey = Math.abs(keyCode);
		if (this.highlightEnabled && !readOnly) {
			// Confirm reports only an index inside the list (an empty list gives -1 and reports
			// nothing); the noSelection sentinel also blocks the callback.
			if (GameController.isConfirmKey(navKey) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < itemCount) && this.getSelectedIndex() != noSelection) {
				reportSelection(0, this.getSelectedIndex());
			}

			switch (navKey) {
				case 1:
				case Canvas.KEY_NUM2:
					ImageUtil.scrollOffset = 0;
					if (commandMode) {
						if (selected > 0) {
							--selected;
						}
					} else if (totalRows > 1) {
						// Scrolls up one row when the selection is on the top visible row.
						if (scrollRow > 0 && selected / this.cols - scrollRow <= 0) {
							--scrollRow;
						}

						if (selected >= cols) {
							selected -= cols;
						} else if (!stopAtEdges) {
							int currentCol = selected % cols;
							// Wrapping up from the top row jumps to the same column in the last
							// row, or to the last item when that column is empty there. Example: 7
							// items, 3 columns, column 2 goes to item 5, column 0 to item 6.
							int lastCol = (itemCount - 1) % cols;
							if (currentCol >= lastCol) {
								selected = itemCount - 1;
							} else {
								selected = itemCount - 1 + currentCol - lastCol;
							}

							if (rows > totalRows) {
								scrollRow = 0;
							} else {
								scrollRow = totalRows - rows;
							}
						}
					}

					reportSelection(1, this.getSelectedIndex());
					break;
				case 2:
				case Canvas.KEY_NUM8:
					ImageUtil.scrollOffset = 0;
					if (commandMode) {
						if (selected < COMMANDS.length - 1) {
							++selected;
						}
					} else if (totalRows > 1) {
						// Scrolls down when the selection is on the bottom visible row and rows
						// remain below.
						if (totalRows - scrollRow > rows && selected / cols - scrollRow >= rows - 1) {
							++scrollRow;
						}

						selected += cols;
						if (selected > itemCount - 1) {
							if (!stopAtEdges) {
								scrollRow = 0;
								// Falling past the end wraps to the same column in the top row.
								selected %= cols;
							} else {
								selected -= cols;
							}
						}
					}

					reportSelection(1, this.getSelectedIndex());
					break;
				case 3:
				case Canvas.KEY_NUM4:
					if (!commandMode && cols > 1) {
						if (selected >= 1) {
							--selected;
							// A move from column 0 to the previous row's last column counts as
							// crossing a row edge.
							if (selected % cols == cols - 1) {
								if (stopAtEdges) {
									++selected;
								} else if (totalRows > rows && selected / cols - scrollRow <= rows / 2 && scrollRow > 0) {
									--scrollRow;
								}
							}
						} else if (!stopAtEdges) {
							selected = itemCount - 1;
							if (totalRows > rows) {
								scrollRow = totalRows - rows;
							} else {
								scrollRow = 0;
							}
						}
					}

					reportSelection(1, this.getSelectedIndex());
					break;
				case 4:
				case Canvas.KEY_NUM6:
					if (!commandMode && cols > 1) {
						if (selected < itemCount - 1) {
							++selected;
							if (stopAtEdges) {
								// Landing on column 0 means the step crossed into the next row,
								// which stopAtEdges forbids.
								if (selected % cols == 0) {
									--selected;
								}
							} else if (totalRows - scrollRow > rows && selected / cols - scrollRow >= rows / 2) {
								++scrollRow;
							}
						} else if (!stopAtEdges) {
							selected = 0;
							scrollRow = 0;
						}
					}

					// Every navigation key reports the selection, even when it did not change.
					reportSelection(1, this.getSelectedIndex());
					break;
			}

		}
	}
}
