package org.daltalia.plugins.messagingconnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.util.DaltaliaHomeHelper;
import org.apache.avalon.framework.component.Component;
import org.apache.commons.codec.digest.Sha2Crypt;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to crypt and decrypt data in messaging.
 * <p>
 * A key is mandatory for the encryption process, and it needs to be the same for encoding and decoding, for obvious reasons.
 * The key is read from a "messaging-connector.key" file in the daltalia.home.config directory.
 * If this file does not exist or is empty, a new key is generated and written in it.
 */
public class CryptoHelper extends AbstractLogEnabled implements Component
{
    /** The avalon role */
    public static final String ROLE = CryptoHelper.class.getName();

    private static final String _CHARSET = "UTF-8";
    private static final String _CIPHER_ALGORITHM = "AES"; 
    private static final String _KEY_ALGORITHM = "AES"; 
    private static final String _PASS_HASH_ALGORITHM = "SHA-256";
    
    private String _cryptoKey;

    /**
     * Decrypt a string.
     * @param encryptedValue The encrypted data.
     * @param key The key to use
     * @return The same data in clear text, or null if the encrypted data are null.
     */
    public String decrypt (String encryptedValue, String key)
    {
        if (encryptedValue == null)
        {
            return null;
        }

        try
        {
            Cipher cipher = _buildCipher(key, Cipher.DECRYPT_MODE);
            byte[] encryptedData = Base64.getDecoder().decode(encryptedValue);
            byte[] data = cipher.doFinal(encryptedData);
            return new String(data, _CHARSET);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt a string.
     * @param encryptedValue The encrypted data.
     * @return The same data in clear text, or null if the encrypted data are null.
     */
    public String decrypt (String encryptedValue)
    {
        String key = getCryptoKey();
        return decrypt(encryptedValue, key);
    }

    /**
     * Encrypt a string.
     * @param data The data to encrypt. 
     * @param key The key to use.
     * @return The same data encrypted, or null if the data are null.
     */
    public String encrypt (String data, String key)
    {
        if (data == null)
        {
            return null;    
        }

        try
        {
            Cipher cipher = _buildCipher(key, Cipher.ENCRYPT_MODE);
            byte[] dataToSend = data.getBytes(_CHARSET);
            byte[] encryptedData = cipher.doFinal(dataToSend);
            return Base64.getEncoder().encodeToString(encryptedData);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypt a string.
     * @param data The data to encrypt. 
     * @return The same data encrypted, or null if the data are null.
     */
    public String encrypt (String data)
    {
        String key = getCryptoKey();
        return encrypt(data, key);
    }

    /**
     * Return the used key for encryption and decryption
     * @return The key
     */
    public String getCryptoKey ()
    {
        if (_cryptoKey == null)
        {
            File cryptoFile = new File(DaltaliaHomeHelper.getDaltaliaHomeConfig(), "messaging-connector.key");
            if (cryptoFile.exists())
            {
                if (cryptoFile.canRead())
                {
                    try (BufferedReader reader = new BufferedReader(new FileReader(cryptoFile)))
                    {
                        String line = reader.readLine();
                        if (!StringUtils.isEmpty(line))
                        {
                            _cryptoKey = line.trim();
                        }
                        else
                        {
                            _cryptoKey = _writeKeyInFile(cryptoFile);
                        }
                    }
                    catch (IOException e)
                    {
                        getLogger().error ("Unable to read the crypto key for messaging connector from file {}", cryptoFile.getAbsolutePath(), e);
                    }
                }
                else
                {
                    getLogger().error ("Unable to read the crypto key for messaging connector from file {}", cryptoFile.getAbsolutePath());
                }
            } else
            {
                try
                {
                    _cryptoKey = _writeKeyInFile(cryptoFile);
                }
                catch (IOException e)
                {
                    getLogger().error ("Unable to write the crypto key for messaging connector in file {}", cryptoFile.getAbsolutePath(), e);
                }
            }
        }

        return _cryptoKey;
    }

    private String _writeKeyInFile (File file) throws IOException
    {
        try (FileWriter fw = new FileWriter(file))
        {
            // Generate the key from unpredictable random bytes
            byte[] basePassword = new byte[32];
            new SecureRandom().nextBytes(basePassword);
            String key = Sha2Crypt.sha256Crypt(basePassword);
            fw.write(key);
            return key;
        }
    }

    private Cipher _buildCipher (String password, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException 
    {
        Cipher cipher = Cipher.getInstance(_CIPHER_ALGORITHM);
        Key key = _buildKey(password);
        cipher.init(mode, key);
        return cipher;
    }

    private Key _buildKey (String password) throws NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        MessageDigest digester = MessageDigest.getInstance(_PASS_HASH_ALGORITHM);
        digester.update(String.valueOf(password).getBytes(_CHARSET));
        byte[] key = digester.digest();
        return new SecretKeySpec(key, _KEY_ALGORITHM);
    }
}
