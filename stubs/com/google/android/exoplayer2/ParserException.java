// Stands in for ExoPlayer (not served): media whose header the renderer cannot read.
package com.google.android.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}
