// Stand-in for the vendor's proximity SDK part ListenerSet: the listeners a delivery goes to.
package com.ralrelix.internal.core;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerSet<T> implements Iterable<T> {
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public final int count() {
        return listeners.size();
    }

    @Override
    public final Iterator<T> iterator() {
        return listeners.iterator();
    }
}
