/*
 * Lets network updates replace a widget's shown text by string.
 */
package com.draterix.remote.widgets;

public interface TextUpdatable {
    void setTextFromNetwork(String text);
}
