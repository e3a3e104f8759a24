package com.dw.btime.base_library.view;

/**
 * Content that RefreshableView can pull without being a list, scroll or web view.
 */
public interface IRefreshable {
    /** Whether this view takes part in the pull. */
    boolean canBeInRefreshableView();

    /** Whether the content is at its top, so a pull may start. */
    boolean canScroll();

    void scrollToTop();
}
