package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants,
        ZipCallback {

    /**
     * mParsedItem is one reused buffer: every parseItem call overwrites it, so attribute positions
     * and values must be read before the tokenizer moves on.
     */
    private SupportingParts mParts = new SupportingParts();
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();

    /*
     * Each int[3] holds {start offset, end offset, state} of a styles section:
     * state 1 = section is empty and gets replaced, 0 = section is missing and a
     * default is inserted, -1 = section has entries and is kept.
     */
    private boolean doStylesFirstPass(StatusUpdater statusUpdater, SheetToGoFile file) {
        boolean cancelled = false;
        int [] styleSheet = new int[3], fontFormats = new int[3],
                fillFormats = new int[3], borderFormats = new int[3], cellXFindex = new int[3];

        while (mTokenizer.parseItem(mParsedItem)) {

            if (mParsedItem.isStartElement(STYLE_SHEET)) {

                // Each missing section is inserted right after the last section seen before it, so
                // these offsets start just after the opening stylesheet tag. Each closing tag
                // found later moves the offsets of the sections that follow it, which keeps
                // inserted defaults in schema order: numFmts, fonts, fills, borders, cellStyleXfs,
                // cellXfs.
                cellXFindex[0] = mParsedItem.endByte;
                borderFormats[0] = mParsedItem.endByte;
                fillFormats[0] = mParsedItem.endByte;
                fontFormats[0] = mParsedItem.endByte;

                while (mTokenizer.parseItem(mParsedItem)) {

                    if (mParsedItem.isEndElement(NUM_FMTS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.endByte;
                        fontFormats[0] = mParsedItem.endByte;
                        continue;
                    }

                    if (mParsedItem.isEmptyElement(NUM_FMTS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.endByte;
                        fontFormats[0] = mParsedItem.endByte;
                        continue;
                    }

                    else if (mParsedItem.isStartElement(FONTS)) {

                        // startByte is used rather than endByte so that removing an empty section
                        // takes out its opening tag as well.
                        fontFormats[0] = mParsedItem.startByte;
                        // A section counts as empty until its first child is seen; one child is
                        // enough to keep it.
                        fontFormats[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(FONT)) {
                                fontFormats[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(FONTS)) {
                                fontFormats[1] = mParsedItem.endByte;
                                cellXFindex[0] = mParsedItem.endByte;
                                borderFormats[0] = mParsedItem.endByte;
                                fillFormats[0] = mParsedItem.endByte;
                                // updateStatus reports the byte position and returns true on
                                // cancel. An early return leaves stylesPartFile unedited, because
                                // all edits happen after the loop.
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;

                    } else if (mParsedItem.isEmptyElement(FONTS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.endByte;
                        fontFormats[0] = mParsedItem.startByte;
                        fontFormats[1] = mParsedItem.endByte;
                        fontFormats[2] = 1;
                        continue;

                    } else if (mParsedItem.isStartElement(FILLS)) {

                        fillFormats[0] = mParsedItem.startByte;
                        fillFormats[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(FILL)) {
                                fillFormats[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(FILLS)) {
                                fillFormats[1] = mParsedItem.endByte;
                                cellXFindex[0] = mParsedItem.endByte;
                                borderFormats[0] = mParsedItem.endByte;
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;

                    } else if (mParsedItem.isEmptyElement(FILLS)) {

                        borderFormats[0] = mParsedItem.endByte;
                        cellXFindex[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.startByte;
                        fillFormats[1] = mParsedItem.endByte;
                        fillFormats[2] = 1;
                        continue;

                    } else if (mParsedItem.isStartElement(BORDERS)) {

                        borderFormats[0] = mParsedItem.startByte;
                        borderFormats[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(BORDER)) {
                                borderFormats[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(BORDERS)) {
                                borderFormats[1] = mParsedItem.endByte;
                                cellXFindex[0] = mParsedItem.endByte;
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;

                    } else if (mParsedItem.isEmptyElement(BORDERS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.startByte;
                        borderFormats[1] = mParsedItem.endByte;
                        borderFormats[2] = 1;
                        continue;

                    } else if (mParsedItem.isEndElement(CELL_STYLE_XFS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        continue;

                    } else if (mParsedItem.isEmptyElement(CELL_STYLE_XFS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        continue;

                    } else if (mParsedItem.isStartElement(CELL_XFS)) {

                        cellXFindex[0] = mParsedItem.startByte;
                        cellXFindex[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(XF)) {
                                cellXFindex[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(CELL_XFS)) {
                                cellXFindex[1] = mParsedItem.endByte;
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;
                    } else if (mParsedItem.isEmptyElement(CELL_XFS)) {

                        cellXFindex[0] = mParsedItem.startByte;
                        cellXFindex[1] = mParsedItem.endByte;
                        cellXFindex[2] = 1;
                        continue;
                    } else if (mParsedItem.isStartElement(COLORS)) {

                        // parseColors reads up to the closing colors tag, so the palette is filled
                        // during this pass and the outer loop resumes after that section.
                        parseColors(file);
                        continue;
                    }

                    else if (mParsedItem.type == 2) {

                        mTokenizer.skipElement();
                        continue;
                    } else if (mParsedItem.isEndElement(STYLE_SHEET)) {

                        break;
                    }
                }
                continue;
            } else if (mParsedItem.isEmptyElement(STYLE_SHEET)) {

                styleSheet[0] = mParsedItem.startByte;
                styleSheet[1] = mParsedItem.endByte;
                styleSheet[2] = 1;
                continue;
            }
        }

        if (styleSheet[2] == 1) {

            // An empty stylesheet element is cut out and a full default is put in its place, so no
            // per-section edits are needed.
            mParts.stylesPartFile.remove(styleSheet[0], styleSheet[1] - styleSheet[0]);
            insertDefaultIntoStylesPart(mParts.stylesPartFile, styleSheet[0]);

        } else {
            // fontFormats[0] is set when the stylesheet start tag is read, so 0 here is taken to
            // mean no stylesheet element was found. After the loop, mParsedItem still holds the
            // last item of the part, so the whole default goes after it.
            if (styleSheet[2] == 0 && fontFormats[0] == 0) {
                insertDefaultIntoStylesPart(mParts.stylesPartFile, mParsedItem.endByte);
            } else {
                // The edits run from the back of the part to the front (cellXfs, borders, fills,
                // fonts), because each start offset is at or after the ones of the sections before
                // it; editing the later section first keeps the earlier offsets valid. State 0
                // only inserts a default, state 1 first removes the empty section, and -1 leaves
                // it alone.
                if (cellXFindex[2] >= 0) {

                    if (cellXFindex[2] == 1)
                        mParts.stylesPartFile.remove(cellXFindex[0], cellXFindex[1]
                                - cellXFindex[0]);
                    mParts.stylesPartFile.insert(cellXFindex[0], DEFAULT_CELL_XF, 0,
                            DEFAULT_CELL_XF.length);
                }
                if (borderFormats[2] >= 0) {

                    if (borderFormats[2] == 1)
                        mParts.stylesPartFile.remove(borderFormats[0], borderFormats[1]
                                - borderFormats[0]);
                    mParts.stylesPartFile.insert(borderFormats[0], DEFAULT_BORDER_FORMAT, 0,
                            DEFAULT_BORDER_FORMAT.length);
                }
                if (fillFormats[2] >= 0) {

                    if (fillFormats[2] == 1)
                        mParts.stylesPartFile.remove(fillFormats[0], fillFormats[1]
                                - fillFormats[0]);
                    mParts.stylesPartFile.insert(fillFormats[0], DEFAULT_FILL_FORMAT, 0,
                            DEFAULT_FILL_FORMAT.length);
                }
                if (fontFormats[2] >= 0) {

                    if (fontFormats[2] == 1)
                        mParts.stylesPartFile.remove(fontFormats[0],
                                fontFormats[1] - fontFormats[0]);
                    mParts.stylesPartFile.insert(fontFormats[0], DEFAULT_FONT_FORMAT, 0,
                            DEFAULT_FONT_FORMAT.length);
                }
            }

        }

        return cancelled;
    }

    /**
     * Does nothing unless the current item is the colors start tag. It leaves the tokenizer at the
     * closing colors tag or at the item that ended the indexed list.
     */
    private void parseColors(SheetToGoFile file) {
        if (mParsedItem.isStartElement(COLORS)) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (mParsedItem.isStartElement(INDEXED_COLORS)) {
                    int index = 0;
                    while (mTokenizer.parseItem(mParsedItem)) {
                        if (mParsedItem.isStartOrEmptyElement(RGB_COLOR)) {
                            int attr = mParsedItem.getAttrIndex(RGB);
                            // Entries past the end of the palette are read but not stored. A color
                            // with no rgb attribute still uses up an index, stored as 0, so later
                            // entries keep their positions.
                            if (index < file.mPalette.length) {
                                if (attr != -1) {
                                    // The mask drops the top byte of the ARGB value, so FF1F4E79
                                    // is stored as 0x1F4E79.
                                    file.mPalette[index++] = XmlUtils
                                            .parseHexAttrValue(mParsedItem, attr) & 0xFFFFFF;
                                } else {
                                    file.mPalette[index++] = 0;
                                }
                            }
                            if (mParsedItem.type == 2) {
                                mTokenizer.skipElement();
                            }
                        } else if (mParsedItem.isEndElement(INDEXED_COLORS) || index >= 64) {
                            break;
                        }
                    } // end loop to parse colors
                } else if (mParsedItem.type == 2) {
                    mTokenizer.skipElement();
                } else if (mParsedItem.isEndElement(COLORS)) {
                    break;
                }
            }
        }
    }

    /**
     * Adds one fillShades entry for each fill start tag, in document order. Each entry starts as
     * white (0xFFFFFF) and keeps that value when the pattern is missing or none.
     */
    private void parseFillFormats(SheetToGoFile file) {
        byte [] color = null;

        if (mParsedItem.isStartElement(FILLS)) {

            while (mTokenizer.parseItem(mParsedItem)) {

                if (mParsedItem.isStartElement(FILL)) {

                    mXLSXFileMap.fillRecCount++;

                    if (mXLSXFileMap.fillShades.length < mXLSXFileMap.fillRecCount)
                        mXLSXFileMap.fillShades = STGMemUtils
                                .expandArray(mXLSXFileMap.fillShades);
                    mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = 0xFFFFFF;

                    while (mTokenizer.parseItem(mParsedItem)) {

                        if (mParsedItem.isStartOrEmptyElement(PATTERN_FILL)) {

                            int i = mParsedItem.getAttrIndex(PATTERN_TYPE);
                            if (i != -1 && !mParsedItem.isAttrValue(i, NONE)) {
                                // A solid fill shows its foreground color; any other pattern is
                                // shaded with its background color.
                                if (mParsedItem.isAttrValue(i, SOLID)) {
                                    color = FG_COLOR;
                                } else {
                                    color = BG_COLOR;
                                }

                                if (color == null)
                                    continue;

                                if (mParsedItem.type != 4) {
                                    while (mTokenizer.parseItem(mParsedItem)) {
                                        if (mParsedItem.isStartOrEmptyElement(color)) {
                                            mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = parseAttributesForColor(file);
                                            break;
                                        }

                                        else if (mParsedItem.isEndElement(PATTERN_FILL)) {
                                            // When the pattern has no color child, a solid fill is
                                            // stored as black (0x0) and other patterns as white.
                                            if (color == FG_COLOR)
                                                mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = 0x0;
                                            else
                                                mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = 0xFFFFFF;
                                            break;
                                        } else {
                                            continue;
                                        }
                                    }
                                }
                                // Only the first patternFill of a fill is read; the outer loop
                                // then scans ahead to the next fill.
                                break;
                            }
                            break;
                        } else if (mParsedItem.isEndElement(FILL)) {
                            break;
                        }
                    }
                    continue;
                } else if (mParsedItem.isEndElement(FILLS)) {
                    break;
                }
            }
        }
    }

    /**
     * Adds one FontFormat for each font element, start or empty, in document order. An empty font
     * gets a new FontFormat with only its defaults, and familyIndex is not set for it.
     */
    private void parseFontFormats(SheetToGoFile file) {
        int rgbColor;
        String faceName;

        if (mParsedItem.isStartElement(FONTS)) {

            while (mTokenizer.parseItem(mParsedItem)) {

                if (mParsedItem.isStartOrEmptyElement(FONT)) {

                    mXLSXFileMap.fontRecCount++;
                    file.mFontFormatCount++;
                    if (file.mFontFormatCount > file.mFontFormats.length)
                        file.mFontFormats = STGMemUtils.expandArray(file.mFontFormats);
                    file.mFontFormats[file.mFontFormatCount - 1] = new FontFormat();

                    if (mParsedItem.type != 4) {
                        FontFormat nFontFormat = file.mFontFormats[file.mFontFormatCount - 1];
                        // These defaults apply whenever the font has no name, charset, family or
                        // scheme child.
                        faceName = "Calibri";
                        int charSet = 0;
                        int fontFamily = 2;
                        int fontScheme = 0;
                        while (mTokenizer.parseItem(mParsedItem)) {

                            int i;

                            // Boolean properties are turned on by a bare element with no val
                            // attribute; a val attribute sets the flag only when it parses as
                            // true. Flags are ORed, so a repeated element never clears a flag.
                            if (mParsedItem.isStartOrEmptyElement(B)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 1;
                                } else {
                                    nFontFormat.faceFlags |= 1;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(I)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 2;
                                } else {
                                    nFontFormat.faceFlags |= 2;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(U)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (mParsedItem.isAttrValue(i, DOUBLE))
                                        nFontFormat.faceFlags |= 0x100;
                                    else if (mParsedItem.isAttrValue(i, DOUBLE_ACCOUNTING))
                                        nFontFormat.faceFlags |= 0x400;
                                    else if (mParsedItem.isAttrValue(i, SINGLE))
                                        nFontFormat.faceFlags |= 0x80;
                                    else if (mParsedItem.isAttrValue(i, SINGLE_ACCOUNTING))
                                        nFontFormat.faceFlags |= 0x200;
                                    else if (mParsedItem.isAttrValue(i, NONE))
                                        nFontFormat.faceFlags |= 0;
                                } else {
                                    // An underline element with no val attribute is treated as
                                    // single.
                                    nFontFormat.faceFlags |= 0x80;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(STRIKE)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 4;
                                } else {
                                    nFontFormat.faceFlags |= 4;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(OUTLINE)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 8;
                                } else {
                                    nFontFormat.faceFlags |= 8;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(SHADOW)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 0x10;
                                } else {
                                    nFontFormat.faceFlags |= 0x10;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(VERT_ALIGN)) {

                                // A vertAlign value other than subscript or superscript leaves the
                                // flags unchanged.
                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (mParsedItem.isAttrValue(i, SUBSCRIPT))
                                        nFontFormat.faceFlags |= 0x40;
                                    else if (mParsedItem.isAttrValue(i, SUPERSCRIPT))
                                        nFontFormat.faceFlags |= 0x20;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(SZ)) { // Font height/size

                                // A val that is not a number makes Double.parseDouble throw
                                // NumberFormatException out of this method.
                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1)
                                    // Convert from points, using double
                                    nFontFormat.height = pointsToTwips(Double.parseDouble(
                                            XmlUtils.getAttrValueString(mParsedItem, i)));

                            } else if (mParsedItem.isStartOrEmptyElement(CHARSET)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    charSet = XmlUtils.parseIntAttrValue(mParsedItem, i);
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(FAMILY)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    fontFamily = XmlUtils.parseIntAttrValue(mParsedItem, i);
                                }
                            }

                            else if (mParsedItem.isStartOrEmptyElement(SCHEME)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (mParsedItem.isAttrValue(i, MAJOR))
                                        fontScheme = 1;
                                    else if (mParsedItem.isAttrValue(i, MINOR))
                                        fontScheme = 2;
                                    else if (mParsedItem.isAttrValue(i, NONE))
                                        fontScheme = 0;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(NAME)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    faceName = XmlUtils.decodeUTF8BytesIntoString(
                                            mParsedItem.rawData, mParsedItem.attrValuePos[i],
                                            mParsedItem.attrValueLen[i]);
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(COLOR)) {

                                rgbColor = parseAttributesForColor(file);
                                nFontFormat.rgbColor = rgbColor;

                            } else if (mParsedItem.isEndElement(FONT)) {
                                break;
                            }

                            // Children that have content are skipped whole, so their nested tags
                            // are not read as font properties.
                            if (mParsedItem.type == 2) {
                                mTokenizer.skipElement();
                            }
                        }

                        // The family is stored only after the closing font tag, once name,
                        // charset, family and scheme are all known.
                        nFontFormat.familyIndex = ExcelUtils.storeFontFamily(file, fontFamily,
                                charSet, fontScheme, faceName);
                    } else
                        continue;
                } else if (mParsedItem.isEndElement(FONTS)) {
                    break;
                }
            }
        }
    }

    /**
     * Later attributes win: indexed, then rgb, then theme. The tint is then applied to whatever
     * color resulted. With none of these attributes the color is black (0). A theme index outside
     * themeColors keeps the earlier value.
     */
    private int parseAttributesForColor(SheetToGoFile file) {
        int rgbColor = (int) 0x0;

        int i = mParsedItem.getAttrIndex(INDEXED);
        if (i != -1) {
            rgbColor = getColorFromPalette(file, XmlUtils.parseIntAttrValue(mParsedItem, i));
        }

        i = mParsedItem.getAttrIndex(RGB);
        if (i != -1) {
            // Keeps only the low 24 bits, so an ARGB value such as FFFF0000 becomes 0xFF0000.
            rgbColor = (XmlUtils.parseHexAttrValue(mParsedItem, i) & 0xFFFFFF);
        }

        i = mParsedItem.getAttrIndex(THEME);
        if (i != -1) {
            int themeIndex = XmlUtils.parseIntAttrValue(mParsedItem, i);
            if (themeIndex >= 0 && themeIndex < mXLSXFileMap.themeColors.length) {
                rgbColor = mXLSXFileMap.themeColors[themeIndex];
            }
        }

        i = mParsedItem.getAttrIndex(TINT);
        if (i != -1) {
            rgbColor = resolveTint(rgbColor,
                    Double.parseDouble(XmlUtils.getAttrValueString(mParsedItem, i)));
        }
        return rgbColor;
    }
}
