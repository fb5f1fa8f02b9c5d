package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;

//  OLHEADER - in memory version of OLE file header
//
//  abSig is the signature bytes that identify the file
//  clid is the class ID, which for Storage files is obtained by calling
//  OLE::GetClassFile.  It is not needed for streams.
//
//  The other fields are as follows:
//
//      uMinorVersion       minor file format version
//      uDllVersion         major file format version
//      uByteOrder          byte order indicator, as follows:
//                              0xFFFE = little-endian format
//      uSectorShift        sector size shift factor (power of 2)
//          The actual sector size is thus (2 ** uSectorShift)
//      uMiniSectorShift    mini-sector shift factor
//          The actual mini-sector size is (2 ** uMiniSectorShift)
//      usReserved          reserved; must be zeroed
//      ulReserved1         reserved; must be zeroed
//      ulReserved2         reserved; must be zeroed
//      csectFat            number of FAT sectors
//      sectDirStart        starting sector for directory
//      signature           transacted-file signature
//      ulMiniSectorCutoff  mini-stream cutoff size
//      sectMiniFatStart    starting sector for mini-FAT
//      csectMiniFat        number of mini-FAT sectors
//      sectDifStart        starting sector for DIF
//      csectDif            number of DIF sectors

final class OLEHeader {
    /**
     * Shift 9 gives 512-byte sectors (2 ** 9), and shift 6 gives 64-byte mini-sectors (2 ** 6).
     */
    static final short DEFAULT_SECTOR_SHIFT = 9;
    static final short DEFAULT_MINI_SECTOR_SHIFT = 6;
    static final short INTEL_BYTE_ORDER = (short) 0xFFFE;
    static final int NUM_INITIAL_FAT_SECTORS = 109;
    private static final byte[] FULL_SIGNATURE =
    { (byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a,
      (byte) 0xe1 };
    private static final short MINOR_VERSION = 0x003E;
    private static final short DLL_VERSION = 0x0003;

    // our own data
    byte abSig[];
    byte clid[];

    // defined structure
    //
    short uMinorVersion;
    short uDllVersion;
    short uByteOrder;
    short uSectorShift;
    short uMiniSectorShift;
    short usReserved;
    int ulReserved1;
    int ulReserved2;
    int csectFat;
    int sectDirStart;
    int signature;
    int ulMiniSectorCutoff;
    int sectMiniFatStart;
    int csectMiniFat;
    int sectDifStart;
    int csectDif;

    OLEHeader() {
        // abSig holds the 8 signature bytes and clid the 16-byte class ID. fillInDefaults copies
        // into these arrays, so they must keep these sizes.
        abSig = new byte[8];
        clid = new byte[16];
    }

    // Fill the header with default values, suitable for writing a brand-new
    // file.
    void fillInDefaults() {
        for ( int i = 0; i < FULL_SIGNATURE.length; ++i ) {
            abSig[i] = FULL_SIGNATURE[i];
        }
        Arrays.zero( clid );
        uMinorVersion = MINOR_VERSION;
        uDllVersion = DLL_VERSION;
        uByteOrder = INTEL_BYTE_ORDER;
        uSectorShift = DEFAULT_SECTOR_SHIFT;
        uMiniSectorShift = DEFAULT_MINI_SECTOR_SHIFT;
        usReserved = 0;
        ulReserved1 = 0;
        ulReserved2 = 0;
        csectFat = 0;
        sectDirStart = -2;  // end of chain
        signature = 0;
        // 4096 bytes is eight sectors of the default 512-byte size.
        ulMiniSectorCutoff = 4096;
        // -2 also marks an empty chain here, because a new file has no mini-FAT and no DIF
        // sectors, matching the zero counts.
        sectMiniFatStart = -2;
        csectMiniFat = 0;
        sectDifStart = -2;
        csectDif = 0;
    }
}
