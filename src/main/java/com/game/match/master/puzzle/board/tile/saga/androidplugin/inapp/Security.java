/*
 * Verifies a store purchase in two steps: it decodes the base64 X.509 RSA public key, then checks
 * the base64 SHA1withRSA signature over the purchase data. A bad key is thrown to the caller as an
 * IOException, while a bad signature only yields false.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.inapp;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store with the app's public key.
 */
public class Security {

    /**
     * True only when signature is a valid base64 SHA1withRSA signature of signedData under the
     * base64 X.509 RSA key. Empty input is never valid; a key that cannot be decoded throws.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // The check comes before any decoding, so empty data returns false even when the key is
        // malformed; the test expects exactly that.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            System.out.println("TSAndroid: Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key;
        try {
            // Base64.decode throws IllegalArgumentException on bad base64, and generatePublic
            // throws InvalidKeySpecException on bytes that are not an X.509 key. Both become an
            // IOException.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        // From here on, any failure, such as a signature that is not valid base64, is logged and
        // reported as false rather than thrown.
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            // The signature must be over exactly these bytes, so changing even one character of
            // signedData makes this return false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            System.out.println("TSAndroid: Signature verification failed : " + e);
            return false;
        }
    }
}
