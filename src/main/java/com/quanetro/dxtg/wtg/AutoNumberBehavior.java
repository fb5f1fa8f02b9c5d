/*
 * Package-private holder of two int fields, with no methods.
 */
package com.quanetro.dxtg.wtg;

final class AutoNumberBehavior
{
    int continueListOverrideIndex;
    int listModifyFlags;
}
