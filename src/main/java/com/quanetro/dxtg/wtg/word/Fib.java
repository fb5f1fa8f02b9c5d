package com.quanetro.dxtg.wtg.word;

/**
 * Domain indexes run 0 through 6 in a fixed order. DOMAIN_COUNT (7) is one past the last index, so
 * an array sized by it can be indexed directly by any domain constant, and loops over domains
 * should stop at index < DOMAIN_COUNT. The file offset field constants below are a separate
 * numbering that reuses the same small values: STSHF_ORIG is 0, just like MAIN_DOMAIN. Both kinds
 * are plain ints, so the compiler cannot catch one passed where the other is expected.
 */
public interface Fib {
  
  //
  // Define document domain indexes, which are parallel to the FIB CCP
  // values as defined by the document specification
  //
  /**
   * The index of the main domain
   */
  static final int MAIN_DOMAIN = 0;
  /**
   * The index of the footnote domain
   */
  static final int FOOTNOTE_DOMAIN = 1;
  /**
   * The index of the header domain
   */
  static final int HEADER_DOMAIN = 2;
  /**
   * The index of the comment domain
   */
  static final int COMMENT_DOMAIN = 3;
  /**
   * The index of the endnote domain
   */
  static final int ENDNOTE_DOMAIN = 4;
  /**
   * The index of the textbox domain
   */
  static final int TEXTBOX_DOMAIN = 5;
  /**
   * The index of the header textbox domain
   */
  static final int HEADER_TEXTBOX_DOMAIN = 6;
  
  /**
   * The number of document domains.  Note that this value is one past
   * the last valid index value.
   */ 
  static final int DOMAIN_COUNT = 7;

  /**
   * The number of document text entries, which correspond partitioned
   * logically over DOMAIN_COUNT entries.
   */ 
  int getDocumentTextCount();  

  /**
   * The number of text entries within a document domain
   * 
   * @param domain a constant integer defined by this class.
   */ 
  int getDomainTextCount(int domain);  

  /**
   * The number of text entries that may be exported in a particular 
   * domain.  Different converters may elect to not convert particular
   * domains for translation.
   * 
   * @param domain a constant integer defined by this class.
   */ 
  int getTranslatedDomainTextCount(int domain);  

  /**
   * The number of text entries that precede the indicated domain
   * 
   * @param domain a constant integer defined by this class.
   */ 
  int getDomainStartCP(int domain);
    
  /**
   * Convert a domain CP offset into a specific domain into a document 
   * CP offset
   * @param domain a zero based integer that identifies an entry in 
   * the document domain table.
   * @param domainCP a zero based integer that identifies a character 
   * position relative to the start of the indicated domain
   * @return a zero based integer that identifies a character position 
   * across the entire document regardless of its containing domain.
   */
  int domainCP2DocumentCP(int domain, int domainCP);


  /**
   * Convert a document CP offset into a domain CP offset
   * @param documentCP a zero based integer that identifies a character 
   * position across the entire document.
   * @return a zero based integer that identifies a character position
   * relative to the start of the domain that contains it.
   */
  int documentCP2DomainCP(int documentCP);

  /**
   * Convert a document CP offset into a specific domain
   * 
   * @param documentCP a zero based integer that identifies a character 
   * position across the entire document.
   * @return a zero based integer that identifies the domain that 
   * initially contains the indicated character position.
   */
  int getDomain(int documentCP);
  
  //
  // some fields in the FIB that allow access to additional structures
  // in the MSWord binary file.
  //
  /**
   * FIB file offset field constant.
   */ 
  static final int STSHF_ORIG = 0;
  /**
   * FIB file offset field constant.
   */ 
  static final int STSHF = 1;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FND_REF = 2;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FND_TXT = 3;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_AND_REF = 4;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_AND_TXT = 5;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_SED = 6;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_PAD = 7;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_PHE = 8;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_GLSY = 9;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_GLSY = 10;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_HDD = 11;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_BTE_CHPX = 12;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_BTE_PAPX = 13;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_SEA = 14;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_FFN = 15;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_MOM = 16;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_HDR = 17;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_FTN = 18;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_ATN = 19;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_MCR = 20;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_BKMK = 21;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_BKF = 22;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_BKL = 23;
  /**
   * FIB file offset field constant.
   */ 
  static final int CMDS = 24;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_MCR = 25;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_MCR = 26;
  /**
   * FIB file offset field constant.
   */ 
  static final int PR_DRVR = 27;
  /**
   * FIB file offset field constant.
   */ 
  static final int PR_ENV_PORT = 28;
  /**
   * FIB file offset field constant.
   */ 
  static final int PR_ENV_LAND = 29;
  /**
   * FIB file offset field constant.
   */ 
  static final int WSS = 30;
  /**
   * FIB file offset field constant.
   */ 
  static final int DOP = 31;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_ASSOC = 32;
  /**
   * FIB file offset field constant.
   */ 
  static final int CLX = 33;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_PGD_FTN = 34;
  /**
   * FIB file offset field constant.
   */ 
  static final int AUTOSAVE_SOURCE = 35;
  /**
   * FIB file offset field constant.
   */ 
  static final int GRP_XST_ATN_OWNERS = 36;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_ATN_BKMK = 37;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_DOA_MOM = 38;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_DOA_HDR = 39;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_SPA_MOM = 40;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_SPA_HDR = 41;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_ATN_BKF = 42;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_ATN_BKL = 43;
  /**
   * FIB file offset field constant.
   */ 
  static final int PMS = 44;
  /**
   * FIB file offset field constant.
   */ 
  static final int FORM_FLD_STTBS = 45;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_END_REF = 46;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_END_TXT = 47;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_EDN = 48;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_PGD_EDN = 49;
  /**
   * FIB file offset field constant.
   */ 
  static final int DGG_INFO = 50;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_R_MARK = 51;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTB_CAPTION = 52;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTB_AUTO_CAPTION = 53;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_WKB = 54;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_SPL = 55;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_TXBX_TXT = 56;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_TXBX = 57;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_HDR_TXBX_TXT = 58;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_FLD_HDR_TXBX = 59;
  /**
   * FIB file offset field constant.
   */ 
  static final int STW_USER = 60;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTB_TTMBD = 61;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNUSED = 62;
  /**
   * FIB file offset field constant.
   */ 
  static final int PGD_MOTHER = 63;
  /**
   * FIB file offset field constant.
   */ 
  static final int BKD_MOTHER = 64;
  /**
   * FIB file offset field constant.
   */ 
  static final int PGD_FTN = 65;
  /**
   * FIB file offset field constant.
   */ 
  static final int BKD_FTN = 66;
  /**
   * FIB file offset field constant.
   */ 
  static final int PGD_EDN = 67;
  /**
   * FIB file offset field constant.
   */ 
  static final int BKD_EDN = 68;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_INTL_FLD = 69;
  /**
   * FIB file offset field constant.
   */ 
  static final int ROUTE_SLIP = 70;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTB_SAVED_BY = 71;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTB_FNM = 72;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_LST = 73;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_LFO = 74;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_TXBX_BKD = 75;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_TXTX_HDR_BKD = 76;
  /**
   * FIB file offset field constant.
   */ 
  static final int DOC_UNDO = 77;
  /**
   * FIB file offset field constant.
   */ 
  static final int RGB_USE = 78;
  /**
   * FIB file offset field constant.
   */ 
  static final int USP = 79;
  /**
   * FIB file offset field constant.
   */ 
  static final int USKF = 80;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_UPC_RGB_USE = 81;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_UPC_USP = 82;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTB_GLSY_STYLE = 83;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLGOSL = 84;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_OCX = 85;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_BTE_LVCX = 86;
  /**
   * FIB file offset field constant.
   */ 
  static final int HIGH_LOW_DATE_TIME = 87;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_LVC = 88;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLC_ASUMY = 89;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_GRAM = 90;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_LIST_NAMES = 91;
  /**
   * FIB file offset field constant.
   */ 
  static final int STTBF_USSR = 92;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_0 = 93;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_1 = 94;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_2 = 95;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_3 = 96;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_4 = 97;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_5 = 98;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_6 = 99;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLGOSL_V2 = 100;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_8 = 101;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_9 = 102;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_10 = 103;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_11 = 104;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_12 = 105;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_13 = 106;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_14 = 107;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_15 = 108;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_16 = 109;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_17 = 110;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_18 = 111;
  /**
   * FIB file offset field constant.
   */ 
  static final int AND_REF_EXTRA = 112;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_20 = 113;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_21 = 114;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_22 = 115;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_23 = 116;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_24 = 117;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_25 = 118;
  /**
   * FIB file offset field constant.
   */ 
  static final int DOC_UNDO_V2 = 119;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_27 = 120;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_28 = 121;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_29 = 122;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_30 = 123;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_31 = 124;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_32 = 125;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_33 = 126;
  /**
   * FIB file offset field constant.
   */ 
  static final int PMS_OPT = 127;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_35 = 128;
  /**
   * FIB file offset field constant.
   */ 
  static final int PLCF_LVC_V2 = 129;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_37 = 130;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_38 = 131;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_39 = 132;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_40 = 133;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_41 = 134;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_42 = 135;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_43 = 136;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_44 = 137;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_45 = 138;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_46 = 139;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_47 = 140;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_48 = 141;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_49 = 142;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_50 = 143;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_51 = 144;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_52 = 145;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_53 = 146;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_54 = 147;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_55 = 148;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_56 = 149;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_57 = 150;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_58 = 151;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_59 = 152;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_60 = 153;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_61 = 154;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_62 = 155;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_63 = 156;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_64 = 157;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_65 = 158;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_66 = 159;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_67 = 160;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_68 = 161;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_69 = 162;
  /**
   * FIB file offset field constant.
   */ 
  static final int UNKNOWN_70 = 163;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_LVC_PLEX = 164;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_BYTE_CACHE = 165;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_FOOTNOTE_REF_PLEX = 166;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_FOOTNOTE_TXT_PLEX = 167;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_ENDNOTE_REF_PLEX = 168;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_ENDNOTE_TXT_PLEX = 169;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_COMMENT_REF_PLEX = 170;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_COMMENT_TXT_PLEX = 171;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_COMMENT_START_PLEX = 172;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_COMMENT_END_PLEX = 173;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_TEXTBOX_REF_PLEX = 174;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_TEXTBOX_TEXT_PLEX = 175;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_BOOKMARK_F_PLEX = 176;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_BOOKMARK_L_PLEX = 177;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_BOOKMARK_STR_TABLE = 178;
  /**
   * FIB file offset field constant.
   */ 
  static final int XML_COMMENT_STR_TABLE = 179;
  
  
  int getDataLength(int key);  

  void setDataLength(int key, int value);  
  
  void addDataEntry(int key);
  
  boolean hasSubDocuments();

  /**
   * Sets whether OCX objects are removed from the document.
   */
  public void setOCXRemovalFlag(boolean removeOCX);
}
