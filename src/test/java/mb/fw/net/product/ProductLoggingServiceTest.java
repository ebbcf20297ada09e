/*
 * Builds ProductLoggingService by hand, without a Spring context, and gives it a mocked
 * JmsTemplate. The setters must run before start(), and stop() runs in finally. Two records are
 * logged, and the mock's call count shows the failed send was retried and the next record still
 * went out.
 */
package mb.fw.net.product;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import mb.fw.net.product.logging.ProductLoggingService;

import org.junit.jupiter.api.Test;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.jms.core.JmsTemplate;

/**
 * Logging type JMS keeps sending to MCI.LOGGING after the broker was briefly unavailable.
 */
class ProductLoggingServiceTest {

    @Test
    void jmsSendIsRetriedAndLaterRecordsStillGoOut() {
        JmsTemplate jms = mock(JmsTemplate.class);
        // The first send to MCI.LOGGING throws; every later one succeeds.
        doThrow(new UncategorizedJmsException("broker down")).doNothing().when(jms).convertAndSend(eq("MCI.LOGGING"), any(Object.class));
        ProductLoggingService service = new ProductLoggingService();
        service.setLoggingType("JMS");
        service.setLoggingTaskCount(1);
        // A 10 ms pause before the retry keeps the whole run well inside the 5 second verify
        // timeout.
        service.setLoggingRetrySleepms(10);
        service.setJmsTemplate(jms);
        service.start();
        try {
            service.logging("A", "IF1", "T1", "P", "S", "T", null, "SEND", "0000", "ok", "d", "", "20261217000000000");
            service.logging("A", "IF1", "T2", "P", "S", "T", null, "SEND", "0000", "ok", "d", "", "20261217000000000");
            // T1: 실패 1회 + 재시도 1회, T2: 1회
            verify(jms, timeout(5000).times(3)).convertAndSend(eq("MCI.LOGGING"), any(Object.class));
        } finally {
            // In finally so the service's tasks are stopped even when verification fails.
            service.stop();
        }
    }
}
