/*
 * Hybrid encryption of chat messages. Each message gets a fresh AES-128 session key, which is
 * wrapped with the recipient's RSA public key. The text is encrypted with AES/CBC using an IV
 * taken from Config, and the ciphertext is signed with SHA1withRSA. Decryption reverses this: it
 * unwraps the session key with the reader's private key, decrypts the text, then checks the
 * signature over the same ciphertext with the sender's public key. A failed signature check or a
 * missing private key yields placeholder text instead of an exception.
 */
package com.norrevia.safemessenger.app.bl;

import android.util.Log;

import com.norrevia.safemessenger.app.Config;
import com.norrevia.safemessenger.app.bo.Message;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.sql.SQLException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class RSAManager {

    private static RSAManager mInstance;

    public static RSAManager getInstance(){
        if(null == mInstance){
            mInstance = new RSAManager();
        }
        return mInstance;
    }

    /**
     * The "RSA" transformation uses the provider's default mode and padding, so the decrypting
     * side must use the same string. The wrapped key's length equals the modulus size, for example
     * 256 bytes for a 2048-bit key. fromUserID is always the current user, while toUserID is
     * whatever the caller passes, including for the sender's own copy.
     */
    public Message getEncryptedMessage(String plain, PublicKey publicKey, PrivateKey privateKey, String toUserID) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, SignatureException, IOException, InvalidAlgorithmParameterException, InvalidParameterSpecException, SQLException {
        final Message message = new Message();

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128);
        SecretKey sessionKey = keyGen.generateKey();

        Cipher rsaCipher = Cipher.getInstance("RSA");
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] sessionKeyEncrypted = rsaCipher.doFinal(sessionKey.getEncoded());
        message.encryptedSessionKey = sessionKeyEncrypted;

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The decoded IV must be 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException. getDecryptedMessage must use the same IV.
        aesCipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(Base64.decodeBase64(Config.PASSWORD_IV_VECTOR.getBytes())));
        // PKCS5 padding rounds up to the next full 16-byte block: 5 bytes of UTF-8 give 16 bytes
        // of ciphertext, and exactly 16 bytes give 32.
        byte[] textEncrypted = aesCipher.doFinal((plain).getBytes("UTF-8"));
        message.encryptedText = textEncrypted;

        //////// signature /////////
        Signature signature = Signature.getInstance("SHA1withRSA");

        signature.initSign(privateKey);

        // The signature covers the ciphertext, not the plain text, so the receiver verifies the
        // exact bytes it received.
        signature.update(message.encryptedText);

        byte[] realSig = signature.sign();
        message.signature = realSig;



        message.fromUserID = UserManager.getInstance().getMyUser().id;
        message.toUserID = toUserID;

        return message;
    }


    /**
     * The password unlocks the reader's private key through KeyManager. publickKeyToVerify must be
     * the sender's key, matching the private key that signed.
     */
    public String getDecryptedMessage(String username, String password, byte[] encryptedBytes, byte[] encryptedSessionKey, byte[] signatureToVerify, PublicKey publickKeyToVerify) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidAlgorithmParameterException, IOException, BadPaddingException, NoSuchProviderException, InvalidKeyException, InvalidKeySpecException, SignatureException {
        Cipher rsaCipher = Cipher.getInstance("RSA");
        PrivateKey privateKey = KeyManager.getInstance().getMyPrivateKey(username, password);
        String decryptedText;
        if (privateKey != null) {
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decryptedSessionKeyBytes = rsaCipher.doFinal(encryptedSessionKey);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(decryptedSessionKeyBytes, "AES");
            aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(Base64.decodeBase64(Config.PASSWORD_IV_VECTOR.getBytes())));
            byte[] textDecryptedBytes = aesCipher.doFinal(encryptedBytes);

            decryptedText = new String(textDecryptedBytes, "UTF-8");

            //VERIFY SIGNATURE
            Signature signature = Signature.getInstance("SHA1withRSA");

            signature.initVerify(publickKeyToVerify);
            signature.update(encryptedBytes);
            // Decryption has already completed by this point. If the signature does not match, the
            // decrypted text is replaced with a notice rather than an exception being thrown.
            boolean verifies = signature.verify(signatureToVerify);
            if(!verifies){
                decryptedText = "Message's signature is fake!";
                Log.d("RSA", "Signature is fake!!!");

            }

        } else {
            // A null private key produces a fixed notice, and no decryption is attempted.
            decryptedText = "Your private key is missing!";
        }
        return decryptedText;

    }
}
