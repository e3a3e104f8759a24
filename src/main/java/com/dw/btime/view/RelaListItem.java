package com.dw.btime.view;

import com.bravero.webser.baby.api.Relative;
import com.dw.btime.engine.ImageLoader;

/**
 * The rows of the relatives lists.
 */
public class RelaListItem {

    /** A relative of the baby, with the load state of its face (0 none, 1 loading, 2 shown, 3 failed). */
    public static class RelaListRelItem extends Common.Item {
        public Relative relative;
        public int state;
        public ImageLoader.OnLoadedListener imageLoaderTag;
        public boolean isSelected;

        public RelaListRelItem(int type) {
            super(type);
        }
    }

    /** A row of two relatives not yet invited: relative1 on the left, relative2 on the right. */
    public static class RelaListNullItem extends Common.Item {
        public Relative relative1;
        public Relative relative2;
        public int type1;
        public int type2;

        public RelaListNullItem(int type) {
            super(type);
        }
    }
}
