/*
 * Checks the two CryptoUtils uses the tests rely on. The BCrypt password hash, salted from the
 * email, must be the same for the same email and password and must differ when either changes.
 * encryptBlowfish must give Base64 text that the standard Blowfish cipher, with the same key,
 * decrypts back.
 */
package com.pelrano.yume.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    /** The password hash as registration and login build it: the same twice, another for another password. */
    private static String hash(String email, String password) {
        // The salt is the BCrypt cost prefix plus the first 22 characters of
        // encryptPassword(email), so each email gets its own fixed salt; substring throws if that
        // string is shorter than 22.
        String salt = "$2a$10$" + CryptoUtils.encryptPassword(email).substring(0, 22);
        return BCrypt.hashpw(CryptoUtils.getBase64(password), salt);
    }

    @Test
    public void passwordHashIsStablePerEmailAndPassword() {
        String first = hash("ana@example.org", "secret123");
        assertEquals(first, hash("ana@example.org", "secret123"));
        assertNotEquals(first, hash("ana@example.org", "secret124"));
        assertNotEquals(first, hash("bea@example.org", "secret123"));
    }

    @Test
    public void blowfishGivesACipherTextThatDecryptsBack() throws Exception {
        String encrypted = CryptoUtils.encryptBlowfish("Hola, Yume: what is new?", "a secret key");
        // getInstance("Blowfish") takes the provider's default mode and padding, so this passes
        // only if encryptBlowfish uses the same defaults.
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("a secret key".getBytes(), "Blowfish"));
        assertEquals("Hola, Yume: what is new?", new String(cipher.doFinal(Base64.decodeBase64(encrypted))));
    }
}
