package com.zalnovio.app.fragments;

/**
 * A fragment that can be shown beside the list, in the detail pane of a tablet.
 */
public interface IMultiPaneSupport {
    /**
     * Told whether the fragment shows beside the list (true) or on its own.
     */
    void setMultiPaneDisplay(boolean multiPane);
}
