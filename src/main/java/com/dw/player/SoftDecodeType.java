package com.dw.player;

/**
 * Whether the player may decode in software: never, as a fallback, or first.
 */
public enum SoftDecodeType {
    DISABLE,
    DEFAULT,
    PREFER
}
