/*
 * Active only when "server.ssl.key-store" is set. It provides a primary ServerProperties bean
 * whose SSL key password is the keystore password after decryption. It also writes that decrypted
 * value back as the "server.ssl.key-store-password" system property. If the configured value
 * cannot be decrypted, it is used as it stands.
 */
package mb.fw.net.configuration;

import mb.fw.net.common.encryption.ProductEncryption;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.server.Ssl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Deprecated
@ConditionalOnProperty(name = "server.ssl.key-store", matchIfMissing = false)
public class SSLKeystoreComponent {
	private static final Logger log = LoggerFactory.getLogger(SSLKeystoreComponent.class);

	private final Environment environment;

	@Autowired
	@Deprecated
	public SSLKeystoreComponent(Environment environment) {
		this.environment = environment;
	}

	@Bean
	@Primary
	@Deprecated
	public ServerProperties serverProperties() {
		log.info("ServerProperties == start");
		ServerProperties serverProperties = new ServerProperties();
		Ssl ssl = new Ssl();
		String keystorePassword = getKeystorePassword();
		ssl.setKeyPassword(keystorePassword);
		// System properties rank above application property files in the Spring environment, so
		// later lookups of this key see the decrypted value and not the encrypted one.
		System.setProperty("server.ssl.key-store-password", keystorePassword);
		serverProperties.setSsl(ssl);
		log.info("ServerProperties == end");
		return serverProperties;
	}

	@Deprecated
	private String getKeystorePassword() {
		String key = this.environment.getProperty("server.ssl.key-store-password");
		String decKey = null;
		try {
			// A value that fails decryption is taken to be plain text and is returned unchanged,
			// so both encrypted and plain passwords are accepted.
			decKey = ProductEncryption.decryptString(key);
		} catch (EncryptionOperationNotPossibleException e) {
			log.warn("RESTART", e.getMessage());
			decKey = key;
		}

		return decKey;
	}
}
