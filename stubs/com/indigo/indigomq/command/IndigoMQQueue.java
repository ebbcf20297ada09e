/*
 * STAND-IN: the maker's message-queue destination (com.indigo.indigomq) is served by no registry.
 * It is a plain javax.jms.Queue that ActiveMQ's session turns into its own queue by name
 * (a subclass of ActiveMQQueue would never equal ActiveMQQueue inside an in-JVM vm:// broker).
 */
package com.indigo.indigomq.command;

import javax.jms.Queue;

public class IndigoMQQueue implements Queue {

    private final String name;

    public IndigoMQQueue(String name) {
        this.name = name;
    }

    @Override
    public String getQueueName() {
        return name;
    }

    @Override
    public String toString() {
        return "queue://" + name;
    }
}
