/*
 * Render-update message that carries a graphic id; reset puts the id back to 0.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

public final class GraphicRenderingMessage implements Message
{
    public int id = 0;
    
    public int getType() {
        return WordToGoListenerDefines.GRAPHIC_RENDER_UPDATE_MESSAGE;
    }
    
    void reset() {
        this.id = 0;
    }
}
