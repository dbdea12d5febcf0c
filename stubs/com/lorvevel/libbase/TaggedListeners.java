// Stand-in for the device maker's SDK (not to be had): listeners kept by tag, told in the order
// they were added; a listener removed or replaced under its tag hears nothing more.
package com.lorvevel.libbase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class TaggedListeners<L> {
    private final Map<String, L> mListeners = new LinkedHashMap<>();

    public synchronized void add(String tag, L listener) {
        mListeners.put(tag, listener);
    }

    public synchronized void remove(String tag) {
        mListeners.remove(tag);
    }

    public synchronized void clear() {
        mListeners.clear();
    }

    public void tell(Consumer<L> event) {
        ArrayList<L> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners.values());
        }
        for (L listener : listeners) {
            event.accept(listener);
        }
    }
}
