/*
 * View-request message that carries a character offset; -1 means unset, and reset restores that
 * value.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

final class GraphicViewMessage implements Message
{
    public int charOffset = -1;
    
    public int getType() {
        return WordToGoListenerDefines.GRAPHIC_VIEW_REQUEST;
    }
    
    public void reset() {
        this.charOffset = -1;
    }
}
