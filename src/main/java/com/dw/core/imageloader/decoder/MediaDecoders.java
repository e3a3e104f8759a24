package com.dw.core.imageloader.decoder;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoders a request tries, in order; the first picture wins.
 */
public class MediaDecoders {
    private final List<IMediaDecoder> decoders = new ArrayList<>();

    /** A new list holding the still-image decoder. */
    public static MediaDecoders normalMediaDecoders() {
        MediaDecoders mediaDecoders = new MediaDecoders();
        mediaDecoders.decoders.add(new BitmapFileDecoder());
        return mediaDecoders;
    }

    public List<IMediaDecoder> getDecoders() {
        return decoders;
    }
}
