/*
 * When "network.adaptor.provider.log.enabled" is true, registers the product logging network
 * adaptor under the name "adaptor" and ties its start and stop to the context lifecycle.
 */
package mb.fw.net.configuration;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import mb.fw.net.product.ProductLoggingNetworkAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProductLoggingConfiguration {
	private static final Logger log = LoggerFactory.getLogger(ProductLoggingConfiguration.class);

	@Autowired
	AdaptorConfigBean  bean;

	/**
	 * A missing or false property leaves the bean unregistered.
	 */
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	@ConditionalOnProperty(name = "network.adaptor.provider.log.enabled", matchIfMissing = false)
	public ProductLoggingNetworkAdaptor productLoggingAdaptor() {
		return new ProductLoggingNetworkAdaptor();
	}

}
