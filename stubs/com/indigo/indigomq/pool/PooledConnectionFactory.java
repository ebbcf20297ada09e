/*
 * STAND-IN: the maker's pooled JMS connection factory (com.indigo.indigomq) is served by no
 * registry. It hands on to ActiveMQ's pooled connection factory; bean.xml sets its connection factory.
 */
package com.indigo.indigomq.pool;

public class PooledConnectionFactory extends org.apache.activemq.pool.PooledConnectionFactory {
}
