/*
 * After injection, copies the adaptor name from the injected AdaptorConfigBean into the
 * AdaptorConfig singleton. Also registers the HANetworkAdaptor bean named haAdaptor, whose start
 * and stop follow the application context lifecycle.
 */
package mb.fw.net.configuration;

import com.mb.indigo2.springsupport.AdaptorConfig;
import com.mb.indigo2.springsupport.AdaptorConfigBean;

import javax.annotation.PostConstruct;

import mb.fw.net.product.HANetworkAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class AdaptorComponent {

    private static final Logger log = LoggerFactory.getLogger(AdaptorComponent.class);

    @Autowired
    AdaptorConfigBean bean;

    @PostConstruct
    public void adaptorConfigConfig() {
        AdaptorConfig.getInstance().setAdaptorName(bean.getAdaptorName());
    }

    @Bean(initMethod = "start", destroyMethod = "stop", name = "haAdaptor")
    public HANetworkAdaptor haAdaptor() {
        return new HANetworkAdaptor();
    }
}
