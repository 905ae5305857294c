/*
 * Checks that Observable calls observers in registration order, and that a token removes every
 * observer registered under it. It also checks that an observer can remove itself during a
 * notification.
 */
package com.zalsalin.voice.devicemanagement.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObservableTest {

    @Test
    public void observersAreCalledInOrderAndRemovedByToken() {
        Observable<String> observable = new Observable<>();
        List<String> calls = new ArrayList<>();
        Object first = new Object();
        Object second = new Object();
        observable.addObserver(first, event -> calls.add("a:" + event));
        observable.addObserver(second, event -> calls.add("b:" + event));
        // The same token is reused, so two observers are grouped under first.
        observable.addObserver(first, event -> calls.add("c:" + event));

        observable.notifyOnEvent("1");
        // Both observers registered with first go at once, leaving only the one under second.
        observable.removeObserver(first);
        observable.notifyOnEvent("2");

        assertEquals(Arrays.asList("a:1", "b:1", "c:1", "b:2"), calls);
        assertTrue(observable.containsAnyObserver());
        observable.removeObserver(second);
        assertFalse(observable.containsAnyObserver());
    }

    @Test
    public void anObserverMayRemoveItselfWhileCalled() {
        Observable<String> observable = new Observable<>();
        List<String> calls = new ArrayList<>();
        Object self = new Object();
        // Removing itself during notifyOnEvent neither throws nor stops the later observer from
        // getting "1", and it is gone before "2".
        observable.addObserver(self, event -> observable.removeObserver(self));
        observable.addObserver(new Object(), calls::add);

        observable.notifyOnEvent("1");
        observable.notifyOnEvent("2");

        assertEquals(Arrays.asList("1", "2"), calls);
    }
}
