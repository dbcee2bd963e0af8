/*
 * Checks that MultiLogAdapter forwards each of its six log levels to every adapter it wraps, in
 * call order, with tag and message unchanged.
 */
package com.orhanobut.logger;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MultiLogAdapterTest {

    /**
     * Records each call as level, tag and message in one string, so a whole call sequence compares
     * with a single list equality.
     */
    static class Recorder implements LogAdapter {
        final List<String> lines = new ArrayList<>();
        public void d(String tag, String message) { lines.add("d " + tag + " " + message); }
        public void e(String tag, String message) { lines.add("e " + tag + " " + message); }
        public void w(String tag, String message) { lines.add("w " + tag + " " + message); }
        public void i(String tag, String message) { lines.add("i " + tag + " " + message); }
        public void v(String tag, String message) { lines.add("v " + tag + " " + message); }
        public void wtf(String tag, String message) { lines.add("wtf " + tag + " " + message); }
    }

    @Test
    public void everyLevelReachesEveryAdapter() {
        Recorder a = new Recorder(), b = new Recorder();
        // Two recorders show that the first adapter does not consume a call.
        MultiLogAdapter multi = new MultiLogAdapter(Arrays.<LogAdapter>asList(a, b));
        multi.d("T", "1");
        multi.e("T", "2");
        multi.w("T", "3");
        multi.i("T", "4");
        multi.v("T", "5");
        multi.wtf("T", "6");
        // Order matters: the lists must match call for call.
        List<String> expected = Arrays.asList("d T 1", "e T 2", "w T 3", "i T 4", "v T 5", "wtf T 6");
        assertEquals(expected, a.lines);
        assertEquals(expected, b.lines);
    }
}
