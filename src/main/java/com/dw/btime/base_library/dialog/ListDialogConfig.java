package com.dw.btime.base_library.dialog;

import java.util.List;

/**
 * What DWDialog's list dialogs show: an optional title, the rows, and whether back or an outside
 * tap cancels.
 */
public class ListDialogConfig {
    private final String title;
    private final boolean canCancel;
    private final List<DialogItem> list;

    public ListDialogConfig(String title, boolean canCancel, List<DialogItem> list) {
        this.title = title;
        this.canCancel = canCancel;
        this.list = list;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCanCancel() {
        return canCancel;
    }

    public List<DialogItem> getList() {
        return list;
    }

    /**
     * A row: its text, and the type reported to the listener when it is clicked.
     */
    public static class DialogItem {
        private final int type;
        private final String text;

        public DialogItem(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }
    }
}
