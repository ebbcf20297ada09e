/*
 * For each TCP adaptor type, switched on by its own property, builds a JMS listener container on
 * the pooled IndigoMQ connection factory. The container receives remote invocations on the
 * adaptor's configured queue and passes them, through the NetworkAdaptorAPI interface, to the
 * matching REST controller. A container is built only when the adaptor reports JMS listener use.
 * The three controllers are optional injections and stay null when their beans do not exist.
 */
package mb.fw.net.configuration;

import com.indigo.indigomq.command.IndigoMQQueue;
import com.indigo.indigomq.pool.PooledConnectionFactory;

import mb.fw.net.common.NetworkAdaptorAPI;
import mb.fw.net.fixedlength.FixedLengthNetworkAdaptor;
import mb.fw.net.fixedlength.controller.FixedLengthRestController;
import mb.fw.net.tcpdelimiter.TcpdelimiterNetworkAdaptor;
import mb.fw.net.tcpdelimiter.controller.TcpdelimiterRestController;
import mb.fw.net.tcplength.TcplengthNetworkAdaptor;
import mb.fw.net.tcplength.controller.TcpLengthRestController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.springframework.jms.remoting.JmsInvokerServiceExporter;

@Configuration
public class JMSListenerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JMSListenerConfiguration.class);

    @Autowired
    PooledConnectionFactory jmsConnectionFactory;

    @Autowired(required = false)
    TcpLengthRestController tcpLengthRestController;
    @Autowired(required = false)
    FixedLengthRestController fixedLengthRestController;
    @Autowired(required = false)
    TcpdelimiterRestController tcpdelimiterRestController;

    @Bean
    @Autowired
    @Qualifier("adaptor")
    @ConditionalOnProperty(name = "network.adaptor.tcp-message.length.enabled", matchIfMissing = false)
    public SimpleMessageListenerContainer tcpLengthListener(TcplengthNetworkAdaptor adaptor) {
        log.info("tcpLengthListener start" + adaptor);
        // When JMS use is off the method returns null, which Spring registers as a null bean, so
        // no listener runs.
        if(adaptor.isJmsListenerUse()) {
            log.info("tcpLengthJmsExporter start" + jmsConnectionFactory);
            // The queue name and the consumer count below both come from the adaptor's own
            // configuration.
            IndigoMQQueue indigoMQQueue = new IndigoMQQueue(adaptor.getJmsListenerQueueName());

            SimpleMessageListenerContainer simpleMessageListenerContainer = new SimpleMessageListenerContainer();
            simpleMessageListenerContainer.setConnectionFactory(jmsConnectionFactory);
            simpleMessageListenerContainer.setDestination(indigoMQQueue);
            // Each concurrent consumer takes messages from the same queue, so invocations may run
            // in parallel against the one controller.
            simpleMessageListenerContainer.setConcurrentConsumers(adaptor.getJmsConcurrentConsumers());

            // The exporter reads a remote invocation from each incoming message, calls the
            // service, and sends the result to the message's reply-to destination.
            JmsInvokerServiceExporter jmsInvokerServiceExporter = new JmsInvokerServiceExporter();
            // If the controller bean is missing, this is null and the afterPropertiesSet call
            // below fails at startup.
            jmsInvokerServiceExporter.setService(tcpLengthRestController);
            jmsInvokerServiceExporter.setServiceInterface(NetworkAdaptorAPI.class);

            simpleMessageListenerContainer.setMessageListener(jmsInvokerServiceExporter);

            // The exporter is not itself a Spring bean, so its initialisation is triggered here to
            // prepare the service proxy. That step checks that the service implements
            // NetworkAdaptorAPI. The returned container, being a bean, is started by Spring.
            jmsInvokerServiceExporter.afterPropertiesSet();
            return simpleMessageListenerContainer;
        }
        return null;
    }

    @Bean
    @Autowired
    @Qualifier("adaptor")
    @ConditionalOnProperty(name = "network.adaptor.tcp-message.delimiter.enabled", matchIfMissing = false)
    public SimpleMessageListenerContainer tcpdelimiterListener(TcpdelimiterNetworkAdaptor adaptor) {
        log.info("tcpdelimiterListener start" + adaptor);
        if(adaptor.isJmsListenerUse()) {
            log.info("tcpLengthJmsExporter start" + jmsConnectionFactory);
            IndigoMQQueue indigoMQQueue = new IndigoMQQueue(adaptor.getJmsListenerQueueName());

            SimpleMessageListenerContainer simpleMessageListenerContainer = new SimpleMessageListenerContainer();
            simpleMessageListenerContainer.setConnectionFactory(jmsConnectionFactory);
            simpleMessageListenerContainer.setDestination(indigoMQQueue);
            simpleMessageListenerContainer.setConcurrentConsumers(adaptor.getJmsConcurrentConsumers());

            JmsInvokerServiceExporter jmsInvokerServiceExporter = new JmsInvokerServiceExporter();
            // Routes invocations to the delimiter controller, which must exist when the delimiter
            // adaptor has JMS use on.
            jmsInvokerServiceExporter.setService(tcpdelimiterRestController);
            jmsInvokerServiceExporter.setServiceInterface(NetworkAdaptorAPI.class);

            simpleMessageListenerContainer.setMessageListener(jmsInvokerServiceExporter);

            jmsInvokerServiceExporter.afterPropertiesSet();

            return simpleMessageListenerContainer;
        }
        return null;
    }

    @Bean
    @Autowired
    @Qualifier("adaptor")
    @ConditionalOnProperty(name = "network.adaptor.tcp-message.fixed-length.enabled", matchIfMissing = false)
    public SimpleMessageListenerContainer tcpfixedlengthListener(FixedLengthNetworkAdaptor adaptor) {
        log.info("tcpfixedlengthListener start" + adaptor);
        if(adaptor.isJmsListenerUse()) {
            log.info("tcpLengthJmsExporter start" + jmsConnectionFactory);
            IndigoMQQueue indigoMQQueue = new IndigoMQQueue(adaptor.getJmsListenerQueueName());

            SimpleMessageListenerContainer simpleMessageListenerContainer = new SimpleMessageListenerContainer();
            simpleMessageListenerContainer.setConnectionFactory(jmsConnectionFactory);
            simpleMessageListenerContainer.setDestination(indigoMQQueue);
            simpleMessageListenerContainer.setConcurrentConsumers(adaptor.getJmsConcurrentConsumers());

            JmsInvokerServiceExporter jmsInvokerServiceExporter = new JmsInvokerServiceExporter();
            // The fixed-length controller must be present and must implement NetworkAdaptorAPI, or
            // the initialisation below fails.
            jmsInvokerServiceExporter.setService(fixedLengthRestController);
            jmsInvokerServiceExporter.setServiceInterface(NetworkAdaptorAPI.class);

            simpleMessageListenerContainer.setMessageListener(jmsInvokerServiceExporter);

            jmsInvokerServiceExporter.afterPropertiesSet();
            return simpleMessageListenerContainer;
        }
        return null;
    }
}
