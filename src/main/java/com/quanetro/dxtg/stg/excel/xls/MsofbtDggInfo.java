package com.quanetro.dxtg.stg.excel.xls;

/***************************************************************
	The Document-wide Drawing Group Atom
***************************************************************/
class MsofbtDggInfo {
	// Header fields
	int spidMax;
	int cidcl;		// num per-drawing information clusters +1
	int cspSaved;
	int cdgSaved;

	// Per-drawing information is the table at end of atom
	int[] dgid;
	int[] cspidCur;
}
