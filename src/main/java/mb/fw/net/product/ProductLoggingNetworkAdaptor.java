/*
 * Binds a single enabled flag from network.adaptor.provider.log properties; start and stop do
 * nothing.
 */
package mb.fw.net.product;

import mb.fw.net.common.NetworkAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "network.adaptor.provider.log", ignoreUnknownFields = true)
public class ProductLoggingNetworkAdaptor implements NetworkAdaptor {

    private static final Logger log = LoggerFactory.getLogger(ProductLoggingNetworkAdaptor.class);

    /**
     * Stays false unless the property is set; the same key, network.adaptor.provider.log.enabled,
     * decides whether the logging REST controller is registered.
     */
    boolean enabled;

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
