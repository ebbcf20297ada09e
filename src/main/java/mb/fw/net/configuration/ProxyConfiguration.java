/*
 * The condition on the class skips this whole configuration unless
 * "network.adaptor.proxy.tcp.enabled" is true; when it is, it registers a TCP proxy adaptor under
 * "adaptor", started and stopped with the context.
 */
package mb.fw.net.configuration;

import mb.fw.net.proxy.tcp.TCPProxyAdaptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "network.adaptor.proxy.tcp.enabled", matchIfMissing = false)
public class ProxyConfiguration {
	
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public TCPProxyAdaptor hexDumpProxy() {
		return new TCPProxyAdaptor();
	}

}
