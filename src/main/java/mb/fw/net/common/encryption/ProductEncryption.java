/*
 * Wraps a jasypt AES-256 text encryptor, whose password is set once in the static block, and marks
 * the output as ENC(...). decryptString strips that marker before decrypting. SHA-512 digests are
 * Base64-encoded and wrapped in the same ENC(...) marker, so the two kinds of values cannot be
 * told apart by their form.
 */
package mb.fw.net.common.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.intf.service.JasyptStatelessService;
import org.jasypt.util.text.AES256TextEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductEncryption {

    private static final Logger log = LoggerFactory.getLogger(ProductEncryption.class);
    static JasyptStatelessService service = new JasyptStatelessService();

    static final String ESBKEY = "ENCRYPTION_KEY_PLACEHOLDER";
    static final String ALGORITHM = "AES256";

    /**
     * This jasypt encryptor uses a random salt, so encrypting the same text twice gives different
     * output. Check a value by decrypting it, not by encrypting again and comparing.
     */
    static AES256TextEncryptor encryptor = new AES256TextEncryptor();


    static {
        encryptor.setPassword(ESBKEY);
    }

    /**
     * @param plainText
     * @return
     */
    public static String encryptString(String plainText) {
        return "ENC(" + encryptor.encrypt(plainText) + ")";
    }

    /**
     * @param encryptedText
     * @return
     */
    public static String decryptString(String encryptedText) {
        // "ENC(abc)" becomes "abc". lastIndexOf keeps any ')' inside the value. Input without the
        // marker throws.
        if (encryptedText.startsWith("ENC(") && encryptedText.endsWith(")")) {
            encryptedText = encryptedText.substring("ENC(".length(), encryptedText.lastIndexOf(")"));
        } else {
            throw new EncryptionOperationNotPossibleException("How to use : ENC( value )");
        }
        return encryptor.decrypt(encryptedText);
    }

    /**
     * Strips the ENC( ) marker like decryptString does, but returns the inner text without
     * decrypting it.
     */
    public static String trimEnc(String encryptedText) {
        if (encryptedText.startsWith("ENC(") && encryptedText.endsWith(")")) {
            encryptedText = encryptedText.substring("ENC(".length(), encryptedText.lastIndexOf(")"));
        } else {
            throw new EncryptionOperationNotPossibleException("How to use : ENC( value )");
        }
        return encryptedText;
    }

    /**
     * @param plainText
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String encryptSHA512(String plainText) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-512");
        // getBytes uses the platform default charset, so non-ASCII text can hash differently on
        // JVMs with a different default.
        md.update(plainText.getBytes());
        return "ENC(" + Base64.encodeBase64String(md.digest()) + ")";
    }

    /**
     * @param plainText
     * @param encData
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static boolean isEqualTo(String plainText, String encData) throws NoSuchAlgorithmException {
        // encData must be the full ENC(...) string that encryptSHA512 returns.
        return encryptSHA512(plainText).equals(encData);
    }

    public static void main(String[] args) {
        System.out.println(encryptString("indigo"));
        System.out.println(decryptString("ENC(jUZV7x/Gvtdp3fuVkf2Zi2kll8Roso/E742QqUdsnYG3I06aZspyWgc+ZZpSGSj2)"));
    }
}
