/*
 * Checks that the generated provider for StreamingAdPlay.Factory builds a new instance on each get
 * and passes it to the members injector before returning it, so the injector sees instances in
 * creation order.
 */
package com.vungle.publisher.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dagger.internal.Factory;

public class StreamingAdPlayFactoryTest {

    @Test
    public void eachGetIsANewFactoryInjectedFirst() {
        final List<StreamingAdPlay.Factory> injected = new ArrayList<>();
        // The list's add method serves as the members injector and records each instance it
        // receives.
        Factory<StreamingAdPlay.Factory> factory = StreamingAdPlay$Factory_Factory.create(injected::add);
        StreamingAdPlay.Factory first = factory.get();
        StreamingAdPlay.Factory second = factory.get();
        assertNotSame(first, second);
        assertEquals(2, injected.size());
        assertSame(first, injected.get(0));
        assertSame(second, injected.get(1));
    }
}
