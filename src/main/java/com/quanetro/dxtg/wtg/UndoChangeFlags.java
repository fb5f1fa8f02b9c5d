/*
 * Empty class with no members, so it holds no flags or behavior.
 */
package com.quanetro.dxtg.wtg;

class UndoChangeFlags
{
}
