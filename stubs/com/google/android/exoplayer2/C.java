// Stands in for ExoPlayer (not served): the constants the player code names.
package com.google.android.exoplayer2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class C {

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int TRACK_TYPE_VIDEO = 2;

    /**
     * Unlike ExoPlayer's ContentType, this carries no IntDef, so lint does not check the values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }
}
