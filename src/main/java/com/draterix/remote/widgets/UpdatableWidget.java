/*
 * Lets network messages set a widget's state from an integer value.
 */
package com.draterix.remote.widgets;

public interface UpdatableWidget {
    void setValueFromNetwork(int value);
}
