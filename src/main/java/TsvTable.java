/**
 * Holds named integer settings from a TweakTable and a grid of integers parsed from a
 * tab-separated file. Call load before hasTweak or getTweak, because source stays null until then.
 * loadTable makes two passes over the data through readLine, which moves the shared cursor field.
 * The first pass counts columns from the header's tabs and counts lines to size the cells array.
 * The second pass starts again at zero and parses every line, the header included, into row-major
 * cells.
 */
class TsvTable {
	TweakTable source;
	int[] cells;
	int columns;
	int rows;
	int cursor;

	public TsvTable() {
		source = null;
		cells = null;
	}

	// config
	public boolean hasTweak(String s) {
		return source.hasTweak(s);
	}

	/**
	 * An unknown name is logged and gives 0, so a missing setting cannot be told apart from a
	 * setting whose value is 0.
	 */
	public int getTweak(String s) {
		if (!hasTweak(s)) {
			FeatureFlags message = new FeatureFlags();
			message.append("unfound tweak: ");
			message.append(s);
			GameScreen.logError(message.toString());
			return 0;
		}
		return source.findValue(s).toInt();
	}

	public boolean load(String s) {
		source = new TweakTable();
		return source.loadTweaks(s);
	}

	// grid
	public boolean loadTable(String path) {
		DataBuffer data = GameScreen.getInstance().getFileStore().loadFile(path);
		if (data == null)
			return false;
		// readLine advances cursor, so it must be zero before each pass.
		cursor = 0;
		FeatureFlags header = readLine(data);
		int tabCount = 0;
		for (int i = 0; i < header.length(); i++) {
			if (header.charAt(i) == '\t')
				tabCount++;
		}
		if (tabCount == 0)
			return false;
		// Example: a header "a\tb\tc" has two tabs, which gives three columns.
		columns = tabCount + 1;
		int lineCount;
		for (lineCount = 1; readLine(data).length() != 0; lineCount++) {
		}
		// The count covers the header plus each nonempty line after it, so the header is parsed
		// again as row 0.
		rows = lineCount;
		cells = new int[columns * rows];
		// Zero-filling makes the cells that a short line leaves out read as 0.
		for (int i = 0; i < columns * rows; i++)
			cells[i] = 0;
		cursor = 0;
		int row = 0;
		while (true) {
			FeatureFlags line = readLine(data);
			if (line.length() == 0)
				break;
			int col = 0;
			int start = 0;
			boolean done = false;
			// Cells past the header's columns are dropped.
			while (!done && col < columns) {
				int end = line.indexOf('\t', start);
				if (end == -1) {
					end = line.length();
					done = true;
				}
				FeatureFlags cell = line.substring(start,
						end);
				cell = cell.trim();
				setCell(col, row, cell.toInt());
				col++;
				start = end + 1;
			}
			row++;
		}
		return true;
	}

	private void setCell(int col, int row, int value) {
		// Row-major layout: col must be below columns, or the value lands in the next row.
		cells[col + row * columns] = value;
	}

	public int getCell(int col, int row) {
		return cells[col + row * columns];
	}

	public FeatureFlags readLine(DataBuffer data) {
		while (true) {
			FeatureFlags line = TweakTable.readLine(data, cursor);
			int len = line.length();
			// Steps past the line's characters plus one separator character.
			cursor += len;
			cursor++;
			if (cursor >= data.length)
				return line;
			// Empty lines are skipped unless the data has run out, so an empty result means the
			// end of the data.
			if (len == 0)
				continue;
			return line;
		}
	}

}
