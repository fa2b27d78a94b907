/*
 * Float counterpart for widgets whose network value is not whole.
 */
package com.draterix.remote.widgets;

public interface UpdatableWidgetF {
    void setValueFromNetworkF(float value);
}
