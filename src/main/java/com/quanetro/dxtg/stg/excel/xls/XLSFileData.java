package com.quanetro.dxtg.stg.excel.xls;

/***************************************************************
	BIFF8 record templates (record id, record size, body) that a new
	workbook, a new sheet, a note and a sheet drawing are written from.
	Field layouts follow the published BIFF8 and Office Drawing formats.
***************************************************************/
final class XLSFileData {
	//----------------------------------------
	// Workbook globals of a new workbook
	//----------------------------------------

	// BOF: BIFF8, workbook globals, build, year, file history, lowest version
	static final byte[] BOF_WORKBOOK = new Rec(0x0809).s(0x0600).s(0x0005).s(0x0DBB).s(0x07CC).i(0x000000C1).i(0x00000006).end();

	// WINDOW1: position, size, scroll bars and tabs shown, active sheet 0, first tab 0, 1 selected, tab ratio
	static final byte[] WINDOW1 = new Rec(0x003D).s(0x0168).s(0x010E).s(0x3A5C).s(0x23BE).s(0x0038).s(0).s(0).s(1).s(0x0258).end();

	// DATEMODE: 1900 date system
	static final byte[] USE_1904 = new Rec(0x0022).s(0).end();

	// FONT 0-3 (font 4 is never written): Arial 10pt, automatic colour, normal weight
	static final byte[] FONT_RECS = concat(new byte[][] { font("Arial"), font("Arial"), font("Arial"), font("Arial") });

	// XF 0-14 style XFs, XF 15 the default cell XF, XF 16-20 the Comma, Comma [0], Currency,
	// Currency [0] and Percent style XFs
	static final byte[] XF_RECS = concat(new byte[][] {
		xf(0, 0, 0xFFF5, 0x0000), xf(1, 0, 0xFFF5, 0xF400), xf(1, 0, 0xFFF5, 0xF400),
		xf(2, 0, 0xFFF5, 0xF400), xf(2, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400),
		xf(0, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400),
		xf(0, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400),
		xf(0, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400), xf(0, 0, 0xFFF5, 0xF400),
		xf(0, 0, 0x0001, 0x0000),
		xf(1, 43, 0xFFF5, 0xF800), xf(1, 41, 0xFFF5, 0xF800), xf(1, 44, 0xFFF5, 0xF800),
		xf(1, 42, 0xFFF5, 0xF800), xf(1, 9, 0xFFF5, 0xF800) });

	// STYLE: built-in styles Comma, Comma [0], Currency, Currency [0], Normal, Percent
	static final byte[] STYLE_RECS = concat(new byte[][] {
		style(16, 3), style(17, 6), style(18, 4), style(19, 7), style(0, 0), style(20, 5) });

	static final byte[] EOF_WORKBOOK = new Rec(0x000A).end();

	/** Workbook records written from the templates above (FORMAT and BOUNDSHEET records are counted apart). */
	static final int WORKBOOK_RECS_LENGTH = BOF_WORKBOOK.length + WINDOW1.length + USE_1904.length +
		FONT_RECS.length + XF_RECS.length + STYLE_RECS.length + EOF_WORKBOOK.length;

	//----------------------------------------
	// A new (empty) worksheet
	//----------------------------------------

	// BOF: BIFF8, worksheet
	static final byte[] BOF_WORKSHEET = new Rec(0x0809).s(0x0600).s(0x0010).s(0x0DBB).s(0x07CC).i(0x000000C1).i(0x00000006).end();

	// DEFAULTROWHEIGHT: no flags, 255 twips
	static final byte[] DEFAULTROWHEIGHT = new Rec(0x0225).s(0).s(0x00FF).end();

	// DEFCOLWIDTH: 8 characters
	static final byte[] DEFCOLWIDTH = new Rec(0x0055).s(8).end();

	// DIMENSIONS: no used cells (rwMic, rwMac, colMic, colMac, reserved)
	static final byte[] DIMENSIONS = new Rec(0x0200).i(0).i(0).s(0).s(0).s(0).end();

	// WINDOW2: grid, headers, zeros, default grid colour, outline symbols, selected, page view;
	// top row 0, left column 0, grid colour 64, zooms default
	static final byte[] WINDOW2 = new Rec(0x023E).s(0x06B6).s(0).s(0).i(0x40).s(0).s(0).i(0).end();

	// SELECTION: pane 3, active cell A1, one range A1:A1
	static final byte[] SELECTION = new Rec(0x001D).b(3).s(0).s(0).s(0).s(1).s(0).s(0).b(0).b(0).end();

	static final byte[] EOF_WORKSHEET = new Rec(0x000A).end();

	/** Length of one new worksheet as createDefaultDocument writes it. */
	static final int WORKSHEET_RECS_LENGTH = BOF_WORKSHEET.length + DEFAULTROWHEIGHT.length + DEFCOLWIDTH.length +
		DIMENSIONS.length + WINDOW2.length + SELECTION.length + EOF_WORKSHEET.length;

	//----------------------------------------
	// Drawings
	//----------------------------------------

	// MSODRAWINGGROUP: DggContainer { Dgg (spidMax 1024, 1 idcl = no clusters, 0 shapes, 0 drawings),
	// OPT (default text fit, fill and line colours), SplitMenuColors }
	static final byte[] MSODRAWINGGROUP = new Rec(0x00EB)
		.i(0xF000000F).i(74)
			.i(0xF0060000).i(16).i(1024).i(1).i(0).i(0)
			.i(0xF00B0033).i(18).s(0x00BF).i(0x00080008).s(0x0181).i(0x08000041).s(0x01C0).i(0x08000040)
			.i(0xF11E0040).i(16).i(0x0800000D).i(0x0800000C).i(0x08000017).i(0x100000F7)
		.end();

	// MSODRAWING: DgContainer { Dg (no shapes yet), empty SpgrContainer }
	static final byte[] MSODRAWING = new Rec(0x00EC)
		.i(0xF002000F).i(24)
			.i(0xF0080000).i(8).i(0).i(0)
			.i(0xF003000F).i(0)
		.end();

	// The group (patriarch) shape that opens a new SpgrContainer (no record header):
	// SpContainer { Spgr (0,0,0,0), Sp (spid set on write, group | patriarch) }
	static final byte[] MSODRAWING_GROUPSHAPE = new Rec(-1)
		.i(0xF004000F).i(40)
			.i(0xF0090001).i(16).i(0).i(0).i(0).i(0)
			.i(0xF00A0002).i(8).i(0).i(0x00000005)
		.bare();

	// A note's shape, up to its client data (an OBJ follows it):
	// SpContainer { Sp (text box, spid set on write, anchor | type), OPT, ClientAnchor, ClientData }
	static final byte[] MSODRAWING_NOTE_PART1 = new Rec(0x00EC)
		.i(0xF004000F).i(102)
			.i(0xF00A0CA2).i(8).i(0).i(0x00000A00)
			// fill colour, fill back colour: comment yellow; no fill hit test; shadow colour black;
			// shadowed; hidden (the visibility is set on write)
			.i(0xF00B0063).i(36).s(0x0181).i(0x08000050).s(0x0183).i(0x08000050).s(0x01BF).i(0x00100010)
				.s(0x0201).i(0x00000000).s(0x023F).i(0x00030003).s(0x03BF).i(0x000A0002)
			// neither moved nor sized with cells; cells set on write
			.i(0xF0100000).i(18).s(0x0003).s(1).s(0x00F0).s(0).s(0x001E).s(3).s(0x00F0).s(4).s(0x001E)
			.i(0xF0110000).i(0)
		.end();

	// The rest of a note's shape (a TXO follows it): ClientTextbox
	static final byte[] MSODRAWING_NOTE_PART2 = new Rec(0x00EC)
		.i(0xF00D0000).i(0)
		.end();

	/** Both note parts with their record headers; less 8 this is the note's SpContainer. */
	static final int MSODRAWING_NOTE_SIZE = MSODRAWING_NOTE_PART1.length + MSODRAWING_NOTE_PART2.length;

	// OBJ of a note: ftCmo (type 25 and id set on write; locked, printed, auto fill, auto line),
	// ftNts, ftEnd
	static final byte[] NOTE_OBJ = new Rec(0x005D)
		.s(0x0015).s(18).s(25).s(0).s(0x6011).i(0).i(0).i(0)
		.s(0x000D).s(22).i(0).i(0).i(0).i(0).s(0).i(0)
		.s(0x0000).s(0)
		.end();

	// TXO of a note: left and top aligned, locked text; no text or runs yet
	static final byte[] NOTE_TXO = new Rec(0x01B6).s(0x0212).s(0).s(0).i(0).s(0).s(0).i(0).end();

	private XLSFileData() {
	}

	//----------------------------------------
	// Builders
	//----------------------------------------
	private static byte[] font(String name) {
		Rec r = new Rec(0x0031).s(200).s(0).s(0x7FFF).s(400).s(0).b(0).b(0).b(0).b(0).b(name.length()).b(0);
		for (int c = 0; c < name.length(); ++c)
			r.b(name.charAt(c));
		return r.end();
	}

	private static byte[] xf(int font, int format, int typeProt, int attributes) {
		// font, format, type/protection/parent, bottom aligned, attributes, no borders, pattern colours 64/65
		return new Rec(0x00E0).s(font).s(format).s(typeProt).s(0x0020).s(attributes).i(0).i(0).s(0x20C0).end();
	}

	private static byte[] style(int xf, int builtIn) {
		return new Rec(0x0293).s(0x8000 | xf).b(builtIn).b(0xFF).end();
	}

	private static byte[] concat(byte[][] parts) {
		int length = 0;
		for (int p = 0; p < parts.length; ++p)
			length += parts[p].length;
		byte[] all = new byte[length];
		length = 0;
		for (int p = 0; p < parts.length; ++p) {
			System.arraycopy(parts[p], 0, all, length, parts[p].length);
			length += parts[p].length;
		}
		return all;
	}

	/** Little-endian record writer: a 4-byte header (id, body size), then the body. */
	private static final class Rec {
		private byte[] data = new byte[256];
		private int length = 4;

		Rec(int id) {
			data[0] = (byte)id;
			data[1] = (byte)(id >> 8);
		}

		Rec b(int v) {
			if (length == data.length) {
				byte[] grown = new byte[length * 2];
				System.arraycopy(data, 0, grown, 0, length);
				data = grown;
			}
			data[length++] = (byte)v;
			return this;
		}

		Rec s(int v) {
			return b(v).b(v >> 8);
		}

		Rec i(int v) {
			return s(v).s(v >> 16);
		}

		byte[] end() {
			data[2] = (byte)(length - 4);
			data[3] = (byte)((length - 4) >> 8);
			byte[] rec = new byte[length];
			System.arraycopy(data, 0, rec, 0, length);
			return rec;
		}

		/** The body alone, without the record header. */
		byte[] bare() {
			byte[] body = new byte[length - 4];
			System.arraycopy(data, 4, body, 0, length - 4);
			return body;
		}
	}
}
