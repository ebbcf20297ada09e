/*
 * Holds user and password string arrays that Spring binds from properties under the
 * network.adaptor.provider.rest.authorization prefix; as a @Component it can be injected wherever
 * REST authorization settings are read.
 */
package mb.fw.net.provider.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RestAuthorization.
 *
 */
@Component
@ConfigurationProperties(prefix = "network.adaptor.provider.rest.authorization", ignoreUnknownFields = true)
public class RestAuthorization {
    private static final Logger log = LoggerFactory.getLogger(RestAuthorization.class);

    /**
     *  사용자정보.
     */
    String[] user;

    /**
     * 패스워드정보.
     */
    String[] password;

    /**
     * Returns the bound array as it is, or null when no user property is configured.
     */
    public String[] getUser() {
        return user;
    }

    public void setUser(String[] user) {
        this.user = user;
    }

    public String[] getPassword() {
        return password;
    }

    public void setPassword(String[] password) {
        this.password = password;
    }
}
