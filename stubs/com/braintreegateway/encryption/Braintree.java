// Stand-in for Braintree's client-side encryption: only the members the library calls; not the real
// library. It encrypts with the JDK's RSA.
package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts card fields with an RSA public key, given as Base64 of an X.509 SubjectPublicKeyInfo.
 */
public class Braintree {
    private final PublicKey publicKey;

    /** Throws IllegalArgumentException if the key is not a Base64 X.509 RSA public key. */
    public Braintree(String publicKey) {
        try {
            byte[] encoded = Base64.getMimeDecoder().decode(publicKey);
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an RSA public key", e);
        }
    }

    /** The value's UTF-8 bytes encrypted with RSA/ECB/PKCS1Padding, as Base64. */
    public String a(String value) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }
}
