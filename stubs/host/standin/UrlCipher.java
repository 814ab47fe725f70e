/*
 * Stand-in for the content server's side of the URL protocol (not part of this SDK): encrypts a
 * program URL with the public half of RsaDecryptor's development key pairs (exponent 65537), for
 * the tests and the example.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Any id other than "1" picks the second modulus. Each slice of up to 117 plain bytes becomes its
 * own RSA block, and the blocks are joined and written as lowercase hex.
 */
public final class UrlCipher {
    private static final String MODULUS_1 =
            "154817123432790612848689565627256267229466848666903474012451078688926184614681601497553276711801912956978477797297272362706656821892123213440582717120195707820005327384545706790893210590333202129197801531843868710518671971189640336455932818070092173594705222348212632749021855843377931018825781690724323090517";
    private static final String MODULUS_2 =
            "120049799095299708919302725872867078891810297252531741713548149513025539185014401950215203335735384507294466808566412464182791553747474006199378173192604043222756397722997407167193727466552164748576253607709875244547859793152718213197718874401326078487774705460257793415849180515883776480475728548523969788577";

    private UrlCipher() {
    }

    /** The hex ciphertext of text for key id "1" or "2", in blocks of at most 117 bytes. */
    public static String encrypt(String id, String text) throws GeneralSecurityException {
        String modulus = "1".equals(id) ? MODULUS_1 : MODULUS_2;
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus), BigInteger.valueOf(65537)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 117) {
            out.writeBytes(cipher.doFinal(plain, i, Math.min(117, plain.length - i)));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : out.toByteArray()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
