/*
 * Builds a position-indexed table that describes each formula function to the recalculation code.
 * Each row records which shared handler object evaluates the function, how many arguments it
 * accepts, a one-character result type, per-argument type characters and a set of bit flags. Each
 * handler category is created once as a static constant and reused by every row that names it, so
 * rows point at shared objects rather than owning handlers. The Descriptor constructor copies the
 * given values and then adds a derived arity flag. It skips that flag only when a row has no arity
 * and already carries XL_MAGIC or XL_UNKNOWN. Nothing here looks a row up by name; a caller
 * reaches a row only by its array index.
 */
package com.quanetro.dxtg.stg.recalc.functions;

/**
 * Holds only static data: the handler constants, the descriptor table and the nested Descriptor
 * type; it declares no instance fields or methods of its own.
 */
public class FunctionUtilities {
	/**
	 * Each category constant is one object shared by every table row that names it and by any
	 * other code reading these fields, so any state a handler keeps is shared across all of those
	 * uses.
	 */
	public final static DatabaseFunctions DATABASE = new DatabaseFunctions();
	public final static DateTimeFunctions DATETIME = new DateTimeFunctions();
	public final static FinancialFunctions FINANCIAL = new FinancialFunctions();
	public final static InformationFunctions INFORMATION = new InformationFunctions();
	public final static LogicalFunctions LOGICAL = new LogicalFunctions();
	public final static LookupFunctions LOOKUP = new LookupFunctions();
	public final static MathFunctions MATH = new MathFunctions();
	public final static StatisticalFunctions STATISTICAL = new StatisticalFunctions();
	/**
	 * These constants must stay declared above FUNCTION_DESCRIPTORS. Static fields initialize in
	 * textual order, and the array names them by simple name, which Java rejects as an illegal
	 * forward reference if the order is swapped.
	 */
	public final static TextFunctions TEXT = new TextFunctions();
			
	/**
	 * A row's only key is its position; no row stores an identifier, so inserting, removing or
	 * reordering a row shifts the meaning of every later index. Placeholder rows of the form
	 * (null, -1, -1, '?', null, flags) keep positions filled. A null handler also appears on many
	 * rows with real arity, so a reader cannot assume a non-null handler. Declaring the array
	 * final fixes only the reference; its elements can still be replaced and each Descriptor's
	 * public fields can still be written.
	 */
	public static final Descriptor[] FUNCTION_DESCRIPTORS = new Descriptor [] {
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( LOGICAL,		2,	3,	'V', "VRR",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	30,	'V', "R",			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( null,			0,	1,	'V', "R",			Descriptor.XL_IGNORE_CIRCULAR ),
		new Descriptor( null,			0,	1,	'V', "R",			Descriptor.XL_IGNORE_CIRCULAR ),
		new Descriptor( INFORMATION,	0,	0,	'V', null,			0 ),
		new Descriptor( FINANCIAL,		2,	30,	'V', "VR",			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	2,	'V', "V",			0 ),
		new Descriptor( null,			2,	3,	'V', "VVV",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			0,	0,	'V', null,			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			2,	3,	'V', "VR",			0 ),
		new Descriptor( LOOKUP,			2,	4,	'R', "RVVV",		Descriptor.XL_VOLATILE ),
		new Descriptor( TEXT,			2,	2,	'V', "VV",			0 ),
		new Descriptor( TEXT,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "V",			0 ),
		new Descriptor( LOGICAL,		0,	0,	'V', null,			0 ),
		new Descriptor( LOGICAL,		0,	0,	'V', null,			0 ),
		new Descriptor( LOGICAL,		1,	30,	'V', "R",			0 ),
		new Descriptor( LOGICAL,		1,	30,	'V', "R",			0 ),
		new Descriptor( LOGICAL,		1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			2,	2,	'V', "VV",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			1,	4,	'A', "RRVV",		0 ),
		new Descriptor( null,			1,	4,	'A', "RRRV",		0 ),
		new Descriptor( null,			1,	4,	'A', "RRVV",		0 ),
		new Descriptor( null,			1,	4,	'A', "RRRV",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( FINANCIAL,		3,	5,	'V', "VVVVV",		0 ),
		new Descriptor( FINANCIAL,		3,	5,	'V', "VVVVV",		0 ),
		new Descriptor( FINANCIAL,		3,	5,	'V', "VVVVV",		0 ),
		new Descriptor( FINANCIAL,		3,	5,	'V', "VVVVV",		0 ),
		new Descriptor( FINANCIAL,		3,	6,	'V', "VVVVVV",		0 ),
		new Descriptor( null,			3,	3,	'V', "RVV",			0 ),
		new Descriptor( FINANCIAL,		1,	2,	'V', "RV",			0 ),
		new Descriptor( null,			0,	0,	'V', null,			Descriptor.XL_VOLATILE ),
		new Descriptor( LOOKUP,			2,	3,	'V', "VRR",			0 ),
		new Descriptor( DATETIME,		3,	3,	'V', "VVV",			0 ),
		new Descriptor( DATETIME,		3,	3,	'V', "VVV",			0 ),
		new Descriptor( DATETIME,		1,	1,	'V', "V",			0 ),
		new Descriptor( DATETIME,		1,	1,	'V', "V",			0 ),
		new Descriptor( DATETIME,		1,	1,	'V', "V",			0 ),
		new Descriptor( DATETIME,		1,	2,	'V', "VV",			0 ),
		new Descriptor( DATETIME,		1,	1,	'V', "V",			0 ),
		new Descriptor( DATETIME,		1,	1,	'V', "V",			0 ),
		new Descriptor( DATETIME,		1,	1,	'V', "V",			0 ),
		new Descriptor( DATETIME,		0,	0,	'V', null,			Descriptor.XL_VOLATILE ),
		new Descriptor( null,			1,	1,	'V', "R",			0 ),
		new Descriptor( LOOKUP,			1,	1,	'V', "R",			Descriptor.XL_IGNORE_CIRCULAR ),
		new Descriptor( LOOKUP,			1,	1,	'V', "R",			Descriptor.XL_IGNORE_CIRCULAR ),
		new Descriptor( null,			3,	5,	'R', "RVVVV",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			2,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			1,	1,	'A', "A",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVA",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( MATH,			2,	2,	'V', "VV",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( LOOKUP,			2,	30,	'V', "VR",			0 ),
		new Descriptor( LOOKUP,			3,	4,	'V', "VRRV",		0 ),
		new Descriptor( LOOKUP,			3,	4,	'V', "VRRV",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	1,	'V', "R",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( MATH,			1,	2,	'V', "VV",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			1,	2,	'V', "VV",			0 ),
		new Descriptor( TEXT,			1,	2,	'V', "VV",			0 ),
		new Descriptor( TEXT,			2,	2,	'V', "VV",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( TEXT,			3,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( TEXT,			2,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			1,	2,	'V', "VR",			Descriptor.XL_VOLATILE ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( TEXT,			1,	1,	'V', "R",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "R",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( FINANCIAL,		3,	3,	'V', "VVV",			0 ),
		new Descriptor( FINANCIAL,		4,	4,	'V', "VVVV",		0 ),
		new Descriptor( FINANCIAL,		4,	5,	'V', "VVVVV",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	2,	'R', "VV",			Descriptor.XL_VOLATILE ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "A",			0 ),
		new Descriptor( null,			1,	1,	'A', "A",			0 ),
		new Descriptor( null,			2,	2,	'A', "AA",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			4,	6,	'V', "VVVVVV",		0 ),
		new Descriptor( null,			4,	6,	'V', "VVVVVV",		0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( MATH,			1,	30,	'V', "R",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( STATISTICAL,	1,	30,	'V', "R",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( MATH,			1,	2,	'V', "VV",			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			1,	2,	'V', "VV",			0 ),
		new Descriptor( null,			2,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			2,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			1,	2,	'V', "VV",			0 ),
		new Descriptor( null,			1,	2,	'V', "VV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	3,	'V', "VRV",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			2,	5,	'V', "VVVVV",		0 ),
		new Descriptor( null,			2,	3,	'V', "VVV",			0 ),
		new Descriptor( DATETIME,		0,	0,	'V', null,			Descriptor.XL_VOLATILE ),
		new Descriptor( null,			5,	7,	'V', "VVVVVVV",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "A",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( DATABASE,		3,	3,	'V', "RRR",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			4,	5,	'V', "VVVVV",		0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			2,	2,	'A', "RR",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_MAGIC ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( INFORMATION,	1,	1,	'V', "V",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			3,	5,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			3,	5,	'V', "V",			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			3,	3,	'V', "VAA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			2,	2,	'V', "AA",			0 ),
		new Descriptor( null,			4,	4,	'V', "AAVV",		0 ),
		new Descriptor( null,			3,	4,	'V', "AAV",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			2,	3,	'V', "RV",			0 ),
		new Descriptor( null,			2,	2,	'V', "RV",			0 ),
		new Descriptor( null,			2,	2,	'V', "RV",			0 ),
		new Descriptor( null,			2,	2,	'V', "RV",			0 ),
		new Descriptor( null,			2,	2,	'V', "RV",			0 ),
		new Descriptor( null,			2,	3,	'V', "RV",			0 ),
		new Descriptor( null,			1,	30,	'V', "A",			0 ),
		new Descriptor( null,			2,	2,	'V', "RV",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			Descriptor.XL_UNKNOWN ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( TEXT,			1,	30,	'V', "V",			0 ),
		new Descriptor( MATH,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( MATH,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	30,	'V', "VR",			0 ),
		new Descriptor( MATH,			2,	3,	'V', "RVR",			0 ),
		new Descriptor( STATISTICAL,	2,	2,	'V', "RV",			0 ),
		new Descriptor( STATISTICAL,	1,	1,	'V', "R",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			4,	4,	'V', "VVVV",		0 ),
		new Descriptor( null,			3,	3,	'V', "VVV",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	2,	'V', "VV",			0 ),
		new Descriptor( null,			1,	2,	'V', "VV",			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			-1,	-1,	'?', null,			0 ),
		new Descriptor( null,			2,	2,	'V', "RV",			0 ),
		new Descriptor( null,			1,	2,	'V', "VV",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	30,	'V', "R",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			1,	1,	'V', "V",			0 ),
		new Descriptor( null,			2,	5,	'V', "V",			0 ),
	};

	/**
	 * One table row held in plain public fields that the constructor fills once. The constructor
	 * stores the arity and type values without range checks, so the rows above are the only source
	 * of their consistency.
	 */
	public static class Descriptor {
		/**
		 * Bit masks, each a distinct power of two, combined with | and tested with &, so one int
		 * can hold any mix of them. The constructor never sets XL_MAGIC itself; it only reads it
		 * to stop a row without arity from gaining XL_XLM.
		 */
		public static final int XL_MAGIC = 1;
		/**
		 * Added by the constructor and never passed in by the table, when minArgs equals maxArgs;
		 * for example (MATH, 1, 1, 'V', "V", 0) ends with flags 2.
		 */
		public static final int XL_FIXED = 2;
		/**
		 * Added when the row has arity and minArgs differs from maxArgs; for example (STATISTICAL,
		 * 1, 30, 'V', "R", 0) ends with flags 4. The constructor adds at most one of XL_FIXED,
		 * XL_VARARG and XL_XLM to any row.
		 */
		public static final int XL_VARARG = 4;
		/**
		 * Passed in by the table on a few rows; the constructor keeps it and ORs the arity flag on
		 * top, so (DATETIME, 0, 0, 'V', null, XL_VOLATILE) ends with 8 | 2 = 10.
		 */
		public static final int XL_VOLATILE = 8;
		/**
		 * Derived, never passed in by the table: set on rows whose minArgs is -1 unless XL_MAGIC
		 * or XL_UNKNOWN is present. A plain placeholder row with flags 0 therefore ends with flags
		 * 16.
		 */
		public static final int XL_XLM = 16;
		/**
		 * Passed in by the table on some placeholder rows. Because it is present, the constructor
		 * adds nothing, leaving flags at 32 rather than 16.
		 */
		public static final int XL_UNKNOWN = 32;
		/**
		 * Passed in on a few rows with real arity; (null, 0, 1, 'V', "R", XL_IGNORE_CIRCULAR) ends
		 * with 64 | 4 = 68.
		 */
		public static final int XL_IGNORE_CIRCULAR = 64;

		/**
		 * One of the shared category constants above, or null on many rows; the table never
		 * creates a handler per row.
		 */
		public FunctionHandler handler;
		/**
		 * Lowest accepted argument count; -1 marks a row with no arity, and it is the value the
		 * constructor tests to choose XL_XLM. Rows such as the INFORMATION entry with 0 and 0
		 * accept no arguments at all.
		 */
		public int minArgs;
		/**
		 * Highest accepted argument count. It is compared only with minArgs, so a row with equal
		 * bounds gets XL_FIXED and any other row with arity gets XL_VARARG.
		 */
		public int maxArgs;
		/**
		 * Single result-type character copied from the row; in this table '?' appears only on rows
		 * whose minArgs is -1.
		 */
		public char type;
		/**
		 * Per-argument type characters in position order, or null when the row passes null. It can
		 * be shorter than maxArgs; "R" with maxArgs 30 gives a single entry, so index it only
		 * below numKnownArgs.
		 */
		public char[] knownArgTypes;
		/**
		 * Length of knownArgTypes, or 0 when that array is null, so a reader can bound a loop by
		 * this count without first testing the array for null.
		 */
		public int numKnownArgs;
		/**
		 * The flags passed in by the row, ORed with the arity flag the constructor derives.
		 */
		public int flags;
		
		/**
		 * Copies the row values, derives numKnownArgs and the character array from one string,
		 * then adds the arity flag.
		 */
		public Descriptor(FunctionHandler handler, int minArgs, int maxArgs, char type, String knownArgTypes, int flags) { 
			this.handler = handler;
			this.minArgs = minArgs;
			this.maxArgs = maxArgs;
			this.type = type;
			// Computed from the same string that the next line converts, so both fields agree:
			// "VRR" gives 3 and ['V','R','R'], while null gives 0 and a null array.
			this.numKnownArgs = knownArgTypes == null ? 0 : knownArgTypes.length();
			// String.toCharArray returns a new array, so writing into knownArgTypes later does not
			// affect the string the table passed in.
			this.knownArgTypes = knownArgTypes == null ? null : knownArgTypes.toCharArray();
			// Assigned before the arity step below, which ORs into this field instead of replacing
			// it, so every bit the row passed in survives.
			this.flags = flags;
			// Entries without a known arity count as XLM unless marked magic or unknown
			if (minArgs == -1) {
				// Tests XL_MAGIC and XL_UNKNOWN together: if either bit is set the flags stay as
				// given, so 32 stays 32, while flags 0 becomes 16. Only minArgs is checked in this
				// branch; maxArgs is not consulted.
				if ((flags & (XL_MAGIC|XL_UNKNOWN)) == 0)
					this.flags |= XL_XLM;
			} else if (minArgs == maxArgs)
				this.flags |= XL_FIXED;
			else 
				this.flags |= XL_VARARG;
		}
	}
}
