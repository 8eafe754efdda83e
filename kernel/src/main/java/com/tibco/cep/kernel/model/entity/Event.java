package com.tibco.cep.kernel.model.entity;

/**
 * A rule trigger event, handed in by the library's caller.
 */
public interface Event {

    /**
     * @return true when a rule exception on this event is to be retried
     */
    boolean getRetryOnException();
}
