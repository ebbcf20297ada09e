/*
 * Registers HttpCallNetworkAdaptor under the bean name "adaptor", only when
 * network.adaptor.call.http.enabled is true. Its start and stop run with the application context.
 */
package mb.fw.net.configuration;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import mb.fw.net.call.http.HttpCallNetworkAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CallConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CallConfiguration.class);

    @Autowired
    AdaptorConfigBean bean;

    @ConditionalOnProperty(name = "network.adaptor.call.http.enabled", matchIfMissing = false)
    @Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
    public HttpCallNetworkAdaptor httpCallAdaptor() {
        return new HttpCallNetworkAdaptor();
    }

}
