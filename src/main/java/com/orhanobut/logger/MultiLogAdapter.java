package com.orhanobut.logger;

import java.util.List;

/**
 * This is the composite implementation of {@link LogAdapter}.
 * When logger log, all the added serial adapter get log first.
 * You can add multi adapter to log to multi place.
 */
public class MultiLogAdapter implements LogAdapter {

    private final List<LogAdapter> adapterList;
    private final int size;

    public MultiLogAdapter(List<LogAdapter> adapterList) {
        this.adapterList = adapterList;
        // The size is fixed here. Adapters added to the list later are never called. Removing
        // adapters later makes get throw.
        size = adapterList.size();
    }

    @Override public void d(String tag, String message) {
        // Adapters run in list order. An exception from one adapter stops the adapters after it
        // for that message.
        for (int i = 0; i < size; i++) {
            adapterList.get(i).d(tag, message);
        }
    }

    @Override public void e(String tag, String message) {
        for (int i = 0; i < size; i++) {
            adapterList.get(i).e(tag, message);
        }
    }

    @Override public void w(String tag, String message) {
        for (int i = 0; i < size; i++) {
            adapterList.get(i).w(tag, message);
        }
    }

    @Override public void i(String tag, String message) {
        for (int i = 0; i < size; i++) {
            adapterList.get(i).i(tag, message);
        }
    }

    @Override public void v(String tag, String message) {
        for (int i = 0; i < size; i++) {
            adapterList.get(i).v(tag, message);
        }
    }

    @Override public void wtf(String tag, String message) {
        for (int i = 0; i < size; i++) {
            adapterList.get(i).wtf(tag, message);
        }
    }
}
