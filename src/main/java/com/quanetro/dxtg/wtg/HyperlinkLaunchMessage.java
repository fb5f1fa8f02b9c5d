/*
 * Launch message that carries the url to open.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

public final class HyperlinkLaunchMessage implements Message
{
    public String url;
    
    public int getType() {
        return WordToGoListenerDefines.HYPERLINK_LAUNCH_MESSAGE;
    }
}
