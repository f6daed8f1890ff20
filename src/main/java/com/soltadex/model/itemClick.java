/*
 * Listener the adapter calls with a message, an action tag such as "DELETE", and the row position.
 */
package com.soltadex.model;

public interface itemClick<T> {
    public void onClick(T data, String from, int pos);
}
