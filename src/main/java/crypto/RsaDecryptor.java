/*
 * Decrypts hex-encoded RSA ciphertext with one of two built-in private keys, chosen by an id
 * string. decrypt picks the decimal modulus and private exponent, and buildPrivateKey turns them
 * into an RSAPrivateKey. decryptHex converts the hex text to bytes with hexToBytes, cuts it into
 * modulus-sized blocks with splitBlocks, decrypts each block with PKCS#1 v1.5 padding and joins
 * the results. decrypt catches every Exception, so an unknown id, a key that cannot be built or a
 * block that fails all end in a null return.
 */
package crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaDecryptor {

    /**
     * Both strings are parsed as decimal. A non-numeric string or a rejected key spec is caught
     * and returns null, which decrypt treats as having no key.
     */
    private static RSAPrivateKey buildPrivateKey(String modulus, String exponent) {
        try {
            BigInteger modulusNumber = new BigInteger(modulus);
            BigInteger exponentNumber = new BigInteger(exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulusNumber, exponentNumber);
            return  (RSAPrivateKey)keyFactory.generatePrivate(keySpec);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptHex(String hexStr, RSAPrivateKey privateKey) throws InvalidKeyException,NoSuchAlgorithmException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // The block size in bytes is the modulus bit length divided by 8, so a 1024-bit modulus
        // gives 128 bytes. Each block passed to doFinal has exactly this length.
        int block_size = privateKey.getModulus().bitLength() / 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Hex digits are plain ASCII characters, so the default charset gives one byte per digit.
        byte[] hex_data = hexStr.getBytes();
        byte[] hex_bytes = hexToBytes(hex_data, hex_data.length);

        byte[][] blocks = splitBlocks(hex_bytes, block_size);
        for (byte[] block: blocks) {
            byte[] bytesDecrypted = cipher.doFinal(block);
            // Decrypted blocks are joined in order, then read with the platform default charset.
            out.write(bytesDecrypted, 0, bytesDecrypted.length);
        }

        return new String(out.toByteArray());
    }

    /**
     * 按密钥编号选择私钥，解密十六进制密文。
     */
    public static String decrypt(String id, String cipher) {
        if(id == null || id == "") {
            return null;        
        }
		String modulus = null;
		String key = null;
		
        // Development key pairs: a deployment puts its own.
        // Only ids "1" and "2" select a key; any other id leaves key null and the method returns
        // null.
        if("1".equals(id))
        {
			modulus = "154817123432790612848689565627256267229466848666903474012451078688926184614681601497553276711801912956978477797297272362706656821892123213440582717120195707820005327384545706790893210590333202129197801531843868710518671971189640336455932818070092173594705222348212632749021855843377931018825781690724323090517";
			key     = "116585890302859684085652015386758297703219210251578301614912157812145413877479608140573216130698076051173517474556544897030099548817339166469827407999038978589567263482492442445380654867017718987398497629415591547666957851698698695457013836218269676492558105501687258775603151477855081977713760455465703998337";
        }
		else if("2".equals(id))
        {
			modulus = "120049799095299708919302725872867078891810297252531741713548149513025539185014401950215203335735384507294466808566412464182791553747474006199378173192604043222756397722997407167193727466552164748576253607709875244547859793152718213197718874401326078487774705460257793415849180515883776480475728548523969788577";
			key     = "9726786901994925833674069218684471198185951117856226993895672275419467065511489301549395451619007457371158563154975818008310162967470085187278912669983785543300518543578616806007617116519154170832074951858992722727045844951122994005604920879131956142283379470025846948464947124854171253902127473232436242553";
        }
		
		RSAPrivateKey privateKey = null;
		// A key is built only when both parts are set.
		if(key != null && modulus != null)
		{
			privateKey = buildPrivateKey(modulus, key);
		}

        try {
            // The call sits inside the try, so a null ciphertext or a failed block ends as null
            // instead of an exception.
            if(privateKey == null) return null;
            return decryptHex(cipher,privateKey);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Packs two hex characters into each byte, high nibble first. For "1F": bytes[j] starts as 1,
     * then becomes 0x0F + (1 << 4) = 0x1F. The output is length / 2 bytes long.
     */
    private static byte[] hexToBytes(byte[] hex, int length) {
        byte[] bytes = new byte[length / 2];
        int in = 0;
        for(int j = 0; j < (length + 1) / 2; j++) {
            bytes[j] = hexCharToNibble(hex[in++]);
            bytes[j] = (byte) ((in >= length ? (byte) 0 : hexCharToNibble(hex[in++])) + ((bytes[j]) << 4));
        }
        return bytes;
    }

    /**
     * Maps '0'-'9', 'A'-'F' and 'a'-'f' to 0 through 15, so both upper-case and lower-case hex are
     * accepted.
     */
    private static byte hexCharToNibble(byte val) {
        byte value;
        if (val >= '0' && val <= '9') {
            value = (byte)(val - '0');
        } else if (val >= 'A' && val <= 'F') {
            value = (byte)(val - 'A' + 10);
        } else if (val >= 'a' && val <= 'f') {
            value = (byte)(val - 'a' + 10);
        } else {
            value = (byte)(val - '0');
        }

        return value;
    }

    // 最后一个不足块大小的块以0补齐
    private static byte[][] splitBlocks(byte[] bytes, int block_size) {
        // The block count rounds up. 300 bytes with a block size of 128 gives two full blocks,
        // plus a third block holding the last 44 bytes followed by 84 zero bytes.
        int block_count = bytes.length / block_size;
        byte[][] blocks = new byte[block_count + (((bytes.length % block_size) != 0) ? 1 : 0)][];
        for(int i = 0; i < block_count + (((bytes.length % block_size) != 0) ? 1 : 0); i++) {
            byte[] block = new byte[block_size];
            // Only the last block of uneven input copies the remainder; every other block copies a
            // full block_size.
            if(i == block_count + (((bytes.length % block_size) != 0) ? 1 : 0) - 1 && (bytes.length % block_size) != 0) {
                System.arraycopy(bytes, i * block_size, block, 0, bytes.length % block_size);
            }
            else {
                System.arraycopy(bytes, i * block_size, block, 0, block_size);
            }
            blocks[i] = block;
        }
        return blocks;
    }
}
