/*
 * Runs only when network.adaptor.ha-enabled is true. Every 4 seconds it tries a TCP connect to the
 * HA remote address and port taken from HANetworkAdaptor. A successful connect counts as the
 * remote adaptor being alive, and this instance then restarts its application context. A refused
 * connection is logged only on every tenth tick; any other failure is logged on every tick.
 */
package mb.fw.net.configuration;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import mb.fw.net.product.HANetworkAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.devtools.restart.Restarter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "network.adaptor.ha-enabled", matchIfMissing = false)
public class AdaptorHAScheduler {

    private static final Logger log = LoggerFactory.getLogger(AdaptorHAScheduler.class);

    @Autowired
    HANetworkAdaptor HAAdaptor;
    /**
     * The byte wraps from 127 to -128, so the tenth-tick logging is uneven at the wrap. It logs at
     * 120, then next at -120, which is 16 ticks later.
     */
    byte count = 0;

    @Scheduled(fixedRate = 4000L)
    public void cronJobSch() {
        String targetIp = HAAdaptor.getHaRemoteIp();
        int port =  HAAdaptor.getHaRemotePort();
        count += 1;
        log.debug("[MCI_HA_CHK] Target Master ===> " + targetIp + ":" + port);
        try (Socket socket = new Socket()){
            SocketAddress socketAddress = new InetSocketAddress(targetIp, port);
            // The 3000 ms timeout ends inside the 4000 ms schedule period.
            socket.connect(socketAddress, 3000);
            log.info("[MCI_HA_CHK] TARGET ADAPTOR ALIVE...");
            log.info("[MCI_HA_CHK] SLAVE ADAPTOR SHUTDOWN... ");

            Restarter.getInstance().restart();
        }catch (ConnectException e) {
            if ((count % 10) == 0) {
                log.info("[MCI_HA_CHK] TARGET ADAPTOR SHUTDOWN DETECTED : "+e.getMessage());
            }
        }catch (Exception e) {
            log.info("[MCI_HA_CHK] TARGET ADAPTOR SHUTDOWN DETECTED : "+e.getMessage());
        }

    }
}
