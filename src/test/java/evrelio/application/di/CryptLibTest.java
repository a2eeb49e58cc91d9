package evrelio.application.di;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptLibTest {

    /** log_data as NetworkModule encrypts it, opened as the analytics server does with the key it handed out. */
    @Test
    public void logDataEncryptedByTheAppDecryptsOnTheServerWithTheHandedOutKey() throws Exception {
        String key = "5f0c1e9a-2b7d-4c3e-9a61-0d8f4b2e7c13";
        String iv = "1234123412341234";
        String logData = "[{\"date\":1700000000000,\"area\":3,\"x\":1.5,\"y\":2.0,\"event\":\"ON_CLICK_EVENT\","
                + "\"options\":\"12|\u5ba2\u670d\u4e2d\u5fc3\",\"language\":\"zh\"}]";

        String sent = new CryptLib().encrypt(logData, key, iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        assertEquals(logData, new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
        assertEquals(logData, new CryptLib().decrypt(sent, key, iv));
    }
}
