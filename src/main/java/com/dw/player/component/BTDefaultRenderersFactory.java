/*
 * Picks the extension renderer mode for DefaultRenderersFactory from a SoftDecodeType, computed by
 * modeOf during the super call.
 */
package com.dw.player.component;

import android.content.Context;

import com.dw.player.SoftDecodeType;
import com.google.android.exoplayer2.DefaultRenderersFactory;

/**
 * Renderers with software decoders off, as a fallback, or first, as the SoftDecodeType asks.
 */
public class BTDefaultRenderersFactory extends DefaultRenderersFactory {

    public BTDefaultRenderersFactory(Context context, SoftDecodeType softDecodeType) {
        super(context, modeOf(softDecodeType));
    }

    /**
     * Static, since it runs before the instance exists; any value but PREFER or DISABLE, null
     * included, gives ON.
     */
    private static int modeOf(SoftDecodeType softDecodeType) {
        if (softDecodeType == SoftDecodeType.PREFER) {
            return EXTENSION_RENDERER_MODE_PREFER;
        } else if (softDecodeType == SoftDecodeType.DISABLE) {
            return EXTENSION_RENDERER_MODE_OFF;
        }
        return EXTENSION_RENDERER_MODE_ON;
    }
}
