/*
 * Mutable position, size, visibility and styling for one widget, held in the activity's layout
 * maps and edited in place before a map is saved.
 */
package com.draterix.remote.arrange;

public class WidgetLayoutState {
    public int x, y, width, height;
    public boolean hidden;
    /**
     * Null when not set; the colour picker stores it as "#RRGGBB" text.
     */
    public String color;
    public String fontWeight;

    /**
     * The shorter constructors chain to the full one, leaving color and fontWeight null.
     */
    public WidgetLayoutState(int x, int y, int width, int height, boolean hidden) {
        this(x, y, width, height, hidden, null, null);
    }

    public WidgetLayoutState(int x, int y, int width, int height, boolean hidden, String color) {
        this(x, y, width, height, hidden, color, null);
    }

    public WidgetLayoutState(int x, int y, int width, int height, boolean hidden, String color, String fontWeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.hidden = hidden;
        this.color = color;
        this.fontWeight = fontWeight;
    }
}
