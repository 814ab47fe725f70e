/*
 * Checks RsaDecryptor against ciphertext made by UrlCipher. Text longer than one block must come
 * back whole, in hex of either case. A key id that is unknown or does not match, or input that is
 * not hex, must give null and no exception.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import standin.UrlCipher;

public class RsaDecryptorTest {

    @Test
    public void textOfSeveralBlocksDecryptsWhole() throws Exception {
        StringBuilder text = new StringBuilder("x|http://media.example/vod/");
        // The prefix is 26 characters, and 35 segments of 8 bring the text to 306, more than 300,
        // so it needs several blocks.
        while (text.length() < 300) {
            text.append("segment/");
        }
        String cipher = UrlCipher.encrypt("2", text.toString());
        // Each block comes out as 256 hex characters, and 306 characters of text fill three of
        // them.
        assertEquals(3 * 256, cipher.length());
        assertEquals(text.toString(), RsaDecryptor.decrypt("2", cipher));
        // Upper-case hex decrypts the same, so the hex parsing ignores case.
        assertEquals(text.toString(), RsaDecryptor.decrypt("2", cipher.toUpperCase()));
    }

    @Test
    public void anUnknownKeyOrTextThatIsNotHexGivesNull() throws Exception {
        String cipher = UrlCipher.encrypt("1", "x|http://media.example/a.mp4");
        // Key ids "3" and "" are unknown, and "2" does not match the key "1" that encrypted the
        // text; all three must give null rather than throw.
        assertNull(RsaDecryptor.decrypt("3", cipher));
        assertNull(RsaDecryptor.decrypt("", cipher));
        assertNull(RsaDecryptor.decrypt("2", cipher));
        assertNull(RsaDecryptor.decrypt("1", "not hex at all"));
    }
}
