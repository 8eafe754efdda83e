/*
 * Checks that RuleTriggerManager keeps one trigger per thread: a new thread sees null, while the
 * setting thread gets back the same object. The test also expects retryOnException() to follow an
 * Event's getRetryOnException(), to be true for a non-Event trigger, and to be true again after
 * release().
 */
package com.tibco.cep.kernel.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.tibco.cep.kernel.model.entity.Event;

public class RuleTriggerManagerTest {

    @Test
    public void triggerIsPerThreadAndTellsRetryUntilReleased() throws Exception {
        Event noRetry = new Event() {
            public boolean getRetryOnException() {
                return false;
            }
        };
        RuleTriggerManager.setCurrentTrigger(noRetry);
        // Seeded with noRetry so that the later null proves the other thread ran and stored what
        // it read.
        final AtomicReference<Object> seen = new AtomicReference<Object>(noRetry);
        Thread other = new Thread(new Runnable() {
            public void run() {
                seen.set(RuleTriggerManager.getCurrentTrigger());
            }
        });
        other.start();
        other.join();
        assertNull(seen.get());
        assertSame(noRetry, RuleTriggerManager.getCurrentTrigger());
        assertFalse(RuleTriggerManager.retryOnException());

        // A trigger that is not an Event is expected to make retryOnException() true.
        RuleTriggerManager.setCurrentTrigger("not an event");
        assertTrue(RuleTriggerManager.retryOnException());

        // Sets noRetry back first, so the true that follows comes from release() and not from the
        // string trigger.
        RuleTriggerManager.setCurrentTrigger(noRetry);
        RuleTriggerManager.release();
        assertNull(RuleTriggerManager.getCurrentTrigger());
        assertTrue(RuleTriggerManager.retryOnException());
    }
}
