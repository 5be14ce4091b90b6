/*
 * Supplies RSA ciphers built from the bound Key: one in encrypt mode under @Encrypter, one in
 * decrypt mode under @Decrypter, and both together as an array in that order. requireBinding makes
 * injector creation fail when no Key is bound.
 */
package gs.envios.core.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import gs.envios.core.Decrypter;
import gs.envios.core.Encrypter;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public class CipherModule extends AbstractModule
{

    @Override
    protected void configure()
    {
        requireBinding(Key.class);
    }

    @Provides @Encrypter
    public Cipher provideEncrypter(Key privateKey) throws GeneralSecurityException
    {
        return createCipher(privateKey, Cipher.ENCRYPT_MODE);
    }

    @Provides @Decrypter
    public Cipher provideDecrypter(Key privateKey) throws GeneralSecurityException
    {
        return createCipher(privateKey, Cipher.DECRYPT_MODE);
    }

    /**
     * Unscoped, so each injection gets a freshly initialized pair rather than shared Cipher
     * objects.
     */
    @Provides
    public Cipher[] provideCipherPair(@Encrypter Cipher encrypter, @Decrypter Cipher decrypter)
    {
        return new Cipher[] { encrypter, decrypter };
    }

    private Cipher createCipher(Key privateKey, int mode) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, privateKey);
        return cipher;
    }
}
