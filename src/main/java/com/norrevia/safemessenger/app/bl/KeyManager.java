package com.norrevia.safemessenger.app.bl;

import android.os.Environment;
import android.util.Log;

import com.norrevia.safemessenger.app.AppObj;
import com.norrevia.safemessenger.app.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class KeyManager {
    private static KeyManager mInstance;

    private PrivateKey myPrivateKey;
    private PublicKey myPublicKey;
    private String myPrivateKeyUsername, myPrivateKeyPassword, myPublicKeyUsername;

    public static KeyManager getInstance(){
        if (mInstance == null){
            mInstance = new KeyManager();
        }

        return mInstance;
    }

    /**
     * Generates public/private key for specified user/password combination
     * @param username
     * @param password
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeySpecException
     */
    public void generateKeys(String username, String password) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

        // Create the public and private keys
        SecureRandom random = new SecureRandom();

        byte bytes[] = new byte[20];
        random.generateSeed(10);
        random.nextBytes(bytes);

        keyPairGenerator.initialize(1024, random);

        KeyPair keyPair = keyPairGenerator.genKeyPair();
        Log.d("RSA", "publicKey generated: " + keyPair.getPublic().toString());
        Log.d("RSA", "privateKey generated");
        myPrivateKey = null;
        myPublicKey = null;

        // Public
        String pubKeyFileLocation = Environment.getExternalStorageDirectory() + Config.PATH_TO_KEYS_ON_SDCARD + username + "_publicKey";
        byte[] pubKey = keyPair.getPublic().getEncoded();
        FileOutputStream pubKeyOutputStream = new FileOutputStream(pubKeyFileLocation);
        pubKeyOutputStream.write(pubKey);
        pubKeyOutputStream.close();

        // Private
        String privateKeyFileLocation = AppObj.applicationContext.getFilesDir() + Config.PATH_TO_KEYS_ON_SDCARD + username + "_privateKey";
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        privateKey = passwordEncrypt(password.toCharArray(), privateKey);
        FileOutputStream privateKeyOutputStream = new FileOutputStream(privateKeyFileLocation);
        privateKeyOutputStream.write(privateKey);
        privateKeyOutputStream.close();
    }

    /**
     * Checks are public/private key exists for a user and the given password can decrypt (at least try to decrypt) the key
     * @param username
     * @param password
     * @return
     */
    public boolean isKeysAreAvailable(String username, String password){
        boolean result = false;

        try {
            PrivateKey privateKey = getMyPrivateKey(username, password);
            PublicKey publicKey = getMyPublickKey(username);

            if (privateKey != null && publicKey != null){
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Retrieve private key
     * @param username
     * @param password
     * @return
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeySpecException
     */
    public synchronized PrivateKey getMyPrivateKey(String username, String password) throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        PrivateKey result;

        if (myPrivateKey != null && username.equals(myPrivateKeyUsername) && password != null && password.equals(myPrivateKeyPassword)){
            result = myPrivateKey;
        } else {
            myPrivateKey = null;
            File privKeyFile = new File(AppObj.applicationContext.getFilesDir() + Config.PATH_TO_KEYS_ON_SDCARD + username + "_privateKey");
            DataInputStream dis=new DataInputStream(new FileInputStream(privKeyFile));
            byte[] privKeyBytes = new byte[(int)privKeyFile.length()];
            dis.readFully(privKeyBytes);
            dis.close();

            if (password != null && privKeyBytes != null) {
                privKeyBytes = passwordDecrypt(password.toCharArray(), privKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(privKeyBytes);
                myPrivateKey = keyFactory.generatePrivate(privSpec);
                myPrivateKeyUsername = username;
                myPrivateKeyPassword = password;
                Log.d("RSA", "privateKey loaded");
            } else {
                if (password == null) {
                    Log.e("RSA", "decode private key FAILED, password is null");
                } else if (privKeyBytes == null){
                    Log.e("RSA", "decode private key FAILED, privKeyBytes is null");
                }
            }

            result = myPrivateKey;
        }

        return result;
    }

    /**
     * Retrieve public key
     * @param username
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchProviderException
     */
    public synchronized PublicKey getMyPublickKey(String username) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        PublicKey result;

        if (myPublicKey != null && username.equals(myPublicKeyUsername)) {
            result = myPublicKey;
        } else {
            File pubKeyFile = new File(Environment.getExternalStorageDirectory() + Config.PATH_TO_KEYS_ON_SDCARD + username + "_publicKey");
            DataInputStream dis = new DataInputStream(new FileInputStream(pubKeyFile));
            byte[] pubKeyBytes = new byte[(int) pubKeyFile.length()];
            dis.readFully(pubKeyBytes);
            dis.close();

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pubKeyBytes);
            myPublicKey = keyFactory.generatePublic(pubSpec);
            myPublicKeyUsername = username;
            Log.d("RSA", "publicKey loaded: " + myPublicKey.toString());

            result = myPublicKey;
        }

        return result;
    }


    /**
     * Encrypts plaintext using password.  Performs the following steps:
     * 1. generate random salt
     * 2. generate key from password
     * 3. create cipher and initialize for encrypt
     * 4. encrypt and prepend the salt to the ciphertext
     *
     * @param password
     * @param plaintext
     * @return
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws java.security.InvalidKeyException
     * @throws java.io.IOException
     */
    private static byte[] passwordEncrypt(char[] password, byte[] plaintext) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {

        /* generate salt */
        byte[] salt = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);

        /* create PBEKeySpec and SecretKeyFactory */
        PBEKeySpec keySpec = new PBEKeySpec(password);
        int iterationCount = 1000;
        SecretKeyFactory keyFactory =
                SecretKeyFactory.getInstance("PBEWithSHAAndTwofish-CBC");
        SecretKey key = keyFactory.generateSecret(keySpec);

        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
        Cipher cipher = Cipher.getInstance("PBEWithSHAAndTwofish-CBC");
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

        byte[] ciphertext = cipher.doFinal(plaintext);

        /* write salt and ciphertext to byte array */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(salt); // write salt
        baos.write(ciphertext); // write ciphertext

        return baos.toByteArray();
    }

    /**
     * Decrypts ciphertext using password.  Performs the following steps:
     * 1. read salt from ciphertext
     * 2. generate key from password
     * 3. create cipher and initialize for decrypt with the salt
     * 4. decrypt
     * Note:  This method expects the salt to be in the first 8 bytes in
     * the ciphertext
     *
     * @param password
     * @param ciphertext
     * @return
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchProviderException
     */
    private static byte[] passwordDecrypt(char[] password, byte[] ciphertext) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        /* read salt from ciphertext */
        byte[] salt = new byte[8];
        ByteArrayInputStream bais = new ByteArrayInputStream(ciphertext);
        bais.read(salt, 0, 8);
        byte[] remainingCiphertext = new byte[ciphertext.length - 8];
        bais.read(remainingCiphertext, 0, ciphertext.length - 8);

        /* create PBEKeySpec and SecretKeyFactory */
        PBEKeySpec keySpec = new PBEKeySpec(password);
        int iterationCount = 1000;
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHAAndTwofish-CBC", "BC");
        SecretKey key = keyFactory.generateSecret(keySpec);

        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
        Cipher cipher = Cipher.getInstance("PBEWithSHAAndTwofish-CBC", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        byte[] plaintext = cipher.doFinal(remainingCiphertext);

        return plaintext;
    }
}
