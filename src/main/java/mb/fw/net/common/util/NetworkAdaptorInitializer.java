/*
 * Static helpers used when an adaptor starts. loggingStart pushes all of its settings into a
 * ProductLoggingService before calling start, so the service begins with its configuration in
 * place. getPollingPolicy creates a PollingPolicy reflectively from a class name. mockIterator
 * supplies an iterator that yields nothing.
 */
package mb.fw.net.common.util;

import java.util.Iterator;

import mb.fw.net.common.exceptions.E201Exception;
import mb.fw.net.external.PollingPolicy;
import mb.fw.net.product.logging.ProductLoggingService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;

public class NetworkAdaptorInitializer {

    private static final Logger log = LoggerFactory.getLogger(NetworkAdaptorInitializer.class);

    public static void loggingStart(final ProductLoggingService service, final String loggingBasePath, final int loggingTaskCount, final String loggingType, final JmsTemplate jmsTemplate) {
        service.setLoggingBasePath(loggingBasePath);
        service.setLoggingTaskCount(loggingTaskCount);
        service.setLoggingType(loggingType);
        service.setJmsTemplate(jmsTemplate);
        service.start();
    }

    public static PollingPolicy getPollingPolicy(String pollingImplClass) throws E201Exception {
        // A null class name means no policy, so callers must accept a null return.
        if(pollingImplClass == null) return null;
        try {
            // The named class needs an accessible no-argument constructor. A class that is not a
            // PollingPolicy fails the cast with a ClassCastException, which the catch below does
            // not handle.
            return (PollingPolicy) Class.forName(pollingImplClass).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
            log.error("class Load Fail ==> ",e1);
            throw new E201Exception("PollingPolicy Load Fail");
        }
    }

    @NotNull
    public static Iterator<Integer> mockIterator() {
        // hasNext is always false, and next returns null instead of throwing
        // NoSuchElementException.
        return new Iterator<Integer>() {
            @Override
            public Integer next() {
                return null;
            }

            @Override
            public boolean hasNext() {
                return false;
            }
        };
    }
}
