/*
 * Adapts ProductEncryption to the Spring Security PasswordEncoder interface. encode stores a
 * reversible AES form. matches decrypts that stored form, hashes the result and the raw password
 * with SHA-512, and reports whether the hashes are equal.
 */
package mb.fw.net.common.encryption;

import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;

public class ProductPasswordEncoder implements PasswordEncoder{

	private static final Logger log = LoggerFactory.getLogger(ProductPasswordEncoder.class);
	
    private final Log logger = LogFactory.getLog(getClass());
	public ProductPasswordEncoder() {
		super();
	}
	@Override
	public String encode(CharSequence rawPassword) {
		// matches 가 읽는 ENC(...) 형태로 저장
		return ProductEncryption.encryptString(rawPassword.toString());
	}

	/**
	 * 저장된 ENC(...) 값을 복호화한 뒤 SHA-512 해시로 비교
	 */
	@Override
	public boolean matches(CharSequence rawPassword, String encodedPassword) {

		try {
			// decryptString throws when the stored value lacks the ENC( ) marker. Only
			// NoSuchAlgorithmException is caught below and turned into false, so that exception
			// reaches the caller.
			encodedPassword = ProductEncryption.encryptSHA512(ProductEncryption.decryptString(encodedPassword));
			return ProductEncryption.isEqualTo(rawPassword.toString(), encodedPassword);
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

}
