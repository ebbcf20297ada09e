/*
 * Holds high-availability peer settings bound from properties under network.adaptor, exposing them
 * through getters and setters. Start and stop are empty, so the adaptor has no lifecycle behaviour
 * of its own.
 */
package mb.fw.net.product;

import mb.fw.net.common.NetworkAdaptor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "network.adaptor", ignoreUnknownFields = true)
public class HANetworkAdaptor implements NetworkAdaptor {

    /**
     * Empty, as is stop, so calling either in any order has no effect.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * 원격 HA IP
     */
    String haRemoteIp;

    /**
     * 원격 HA 포트
     */
    int haRemotePort;

    /**
     * HA 사용 여부
     */
    boolean haEnabled;

    public String getHaRemoteIp() {
        return haRemoteIp;
    }

    public void setHaRemoteIp(String haRemoteIp) {
        this.haRemoteIp = haRemoteIp;
    }

    /**
     * Binding leaves this at 0, and haEnabled at false, when their keys are absent.
     */
    public int getHaRemotePort() {
        return haRemotePort;
    }

    public void setHaRemotePort(int haRemotePort) {
        this.haRemotePort = haRemotePort;
    }

    public boolean isHaEnabled() {
        return haEnabled;
    }

    public void setHaEnabled(boolean haEnabled) {
        this.haEnabled = haEnabled;
    }
}
