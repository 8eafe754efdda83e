package com.tibco.cep.kernel.service.impl;

import com.tibco.cep.kernel.model.entity.Event;

/**
 * Utility class used to track the thread rule trigger event
 */
public class RuleTriggerManager {
    /**
     * Each thread sees only its own trigger, and the value stays until release is called, even
     * across later work on a reused thread.
     */
    static ThreadLocal currentTrigger = new ThreadLocal();

    /**
     * set the current thread rule trigger event
     *
     * @param o the rule trigger event
     */
    public final static void setCurrentTrigger(Object o) {
        currentTrigger.set(o);
    }

    /**
     * get the current thread rule trigger event
     *
     * @return the current rule trigger event
     */
    public final static Object getCurrentTrigger() {
        return currentTrigger.get();
    }

    /**
     * release the current thread rule trigger event
     */
    public final static void release() {
        // After this, getCurrentTrigger returns null and retryOnException returns true.
        currentTrigger.remove();
    }

    /**
     * Check if the current trigger event is retry on rule exception event
     *
     * @return the event's retry flag, or true when the trigger is not an event
     */
    public final static boolean retryOnException() {
        Object o = currentTrigger.get();
        // Null fails instanceof, so an unset trigger also returns true.
        if (o instanceof Event) {
            return ((Event) o).getRetryOnException();
        }
        // non-event or missing trigger defaults to retry
        return true;
    }
}
