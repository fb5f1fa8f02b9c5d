/*
 * One criteria row: parallel lists of database column indices and the Criteria tests applied to
 * them.
 */
package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.common.glue.IntVector;

import java.util.Vector;

class DatabaseCriteria
{
	IntVector field;
	Vector criteria;
	
	DatabaseCriteria()
	{
		field = new IntVector();
		criteria = new Vector();
	}
}
