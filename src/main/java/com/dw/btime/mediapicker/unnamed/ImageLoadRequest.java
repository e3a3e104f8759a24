package com.dw.btime.mediapicker.unnamed;

/**
 * The large view's current load: the position it is around.
 */
public class ImageLoadRequest {
    int position = -1;
}
