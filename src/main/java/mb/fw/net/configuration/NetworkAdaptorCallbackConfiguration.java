/*
 * Builds, during context startup, a JMS remoting proxy for the NetworkAdaptorCallback interface
 * and stores it in the callback configuration bean. The proxy is built only when that
 * configuration exists and names a callback queue. The registered bean is an empty string, so all
 * of its effect comes from the side effect on the configuration bean.
 */
package mb.fw.net.configuration;

import com.indigo.indigomq.pool.PooledConnectionFactory;

import mb.fw.net.common.NetworkAdaptorCallback;
import mb.fw.net.common.NetworkAdaptorCallbackConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.remoting.JmsInvokerProxyFactoryBean;

@Configuration
public class NetworkAdaptorCallbackConfiguration {
	private static final Logger log = LoggerFactory.getLogger(NetworkAdaptorCallbackConfiguration.class);

	/**
	 * Optional injection; the field stays null when no pooled factory is defined, and in that case
	 * null is passed to the proxy factory as it is.
	 */
	@Autowired(required = false)
	PooledConnectionFactory jmsConnectionFactory;

	@Autowired(required = false)
	NetworkAdaptorCallbackConfig networkAdaptorCallbackConfig;

	@Bean
	public String networkAdaptorCallback() {
		log.info("registNetworkAdaptorAndBeans is called");
		
		// Both early returns still register the empty-string bean, so startup goes on without a
		// callback proxy.
		if(networkAdaptorCallbackConfig==null) {
			log.info("networkAdaptorCallbackConfig is not exist");
			return "";
		}
		
		String mapperRemoteQueue = networkAdaptorCallbackConfig.callbackQueueName();

		if(mapperRemoteQueue == null) {
			log.info("jms networkAdaptorCallback not used");
			return "";
		}

		// The factory is created by hand rather than registered as a Spring bean, so
		// afterPropertiesSet must be called explicitly to build the proxy before getObject can
		// return it.
		JmsInvokerProxyFactoryBean factoryBean = new JmsInvokerProxyFactoryBean();
		factoryBean.setConnectionFactory(jmsConnectionFactory);
		factoryBean.setServiceInterface(NetworkAdaptorCallback.class);
		factoryBean.setQueueName(mapperRemoteQueue);
		factoryBean.setReceiveTimeout(networkAdaptorCallbackConfig.callbackReceiveTimeout());
		factoryBean.afterPropertiesSet();
	
		// Every call made on the stored callback is sent as a JMS message to the configured queue,
		// and each waits up to the configured receive timeout for the reply.
		networkAdaptorCallbackConfig.setNetworkAdaptorCallback((NetworkAdaptorCallback)factoryBean.getObject());
		
		return "";
	}
}
