/*
 * STAND-IN: the maker's message-queue destination (com.indigo.indigomq) is served by no registry.
 * It hands on to ActiveMQ's queue.
 */
package com.indigo.indigomq.command;

import org.apache.activemq.command.ActiveMQQueue;

public class IndigoMQQueue extends ActiveMQQueue {

    public IndigoMQQueue(String name) {
        super(name);
    }
}
