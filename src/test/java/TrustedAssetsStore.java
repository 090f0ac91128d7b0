/*
 * Converts between the encrypted trusted assets store on disk and a list of hex "tag:value"
 * strings, so tests can inspect a store and build new ones. read drops the leading version
 * character, base64-decodes the text up to the first '#', splits off the IV and decrypts the rest
 * into entries. write does the reverse with a fresh random IV and rebuilds the plain-text lines
 * from tags 0x01 and 0x02. Both call cipher, which derives the key from the password with the IV
 * as salt, so the same IV must serve as salt and as CBC IV.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper that reads and writes a trusted assets store by the format told in
 * UpdateTrustedAssets: the version byte 0x21, MIME base64 of a 16-byte IV and the AES-128-CBC
 * ciphertext (PBKDF2WithHmacSHA1, 10000 iterations, the IV as salt), then the plain-text
 * "#serverUri:" and "#clientId:" lines. Each tag-length-value entry of the body is given as a
 * string "tag:value" in hex, e.g. "01:68747470...".
 */
final class TrustedAssetsStore {
    static List<String> read(Path file, String password) throws Exception {
        final String text = Files.readString(file, StandardCharsets.ISO_8859_1);
        // substring(1, ...) skips the version character, and the base64 ends at the first '#',
        // where the plain-text lines begin; a file with no '#' makes indexOf return -1, and
        // substring then throws.
        final byte[] cipherText = Base64.getMimeDecoder().decode(text.substring(1, text.indexOf('#')));
        final byte[] iv = Arrays.copyOf(cipherText, 16);
        // Decrypting from offset 16 keeps the IV out of the ciphertext, since the first 16 decoded
        // bytes are the IV and salt.
        final byte[] body = cipher(Cipher.DECRYPT_MODE, password, iv).doFinal(cipherText, 16, cipherText.length - 16);
        final List<String> entries = new ArrayList<>();
        for (int offset = 0; offset < body.length;) {
            // Each entry is a tag byte followed by a big-endian two-byte length: bytes 01 00 22
            // give tag 0x01 with a 34-byte value. Masking with 0xFF stops length bytes above 0x7F
            // from turning negative.
            final int length = (body[offset + 1] & 0xFF) << 8 | body[offset + 2] & 0xFF;
            entries.add(entry(body[offset], Arrays.copyOfRange(body, offset + 3, offset + 3 + length)));
            offset += 3 + length;
        }
        return entries;
    }

    static void write(Path file, String password, List<String> entries) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        String plainLines = "";
        for (String entry : entries) {
            // Characters 0 and 1 are the tag and the value starts at character 3, so the separator
            // at index 2 is skipped without being checked.
            final int tag = HexFormat.fromHexDigits(entry, 0, 2);
            final byte[] value = HexFormat.of().parseHex(entry, 3, entry.length());
            body.write(tag);
            // write(int) keeps only the low 8 bits, so a 300-byte value is written as 0x01 then
            // 0x2C, and a length above 65535 loses its high bits.
            body.write(value.length >>> 8);
            body.write(value.length);
            body.write(value);
            if (tag == 0x01 || tag == 0x02) {
                // Only the server URI and client ID appear in plain text, in entry order; repeated
                // 0x01 or 0x02 entries give repeated lines.
                plainLines += (tag == 0x01 ? "\n#serverUri:" : "\n#clientId:") + new String(value, StandardCharsets.UTF_8);
            }
        }
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        final ByteArrayOutputStream ivAndCipherText = new ByteArrayOutputStream();
        ivAndCipherText.write(iv);
        ivAndCipherText.write(cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(body.toByteArray()));
        // The '!' is the version byte 0x21. Each plain line starts with a newline, so the final
        // "\n" ends the file with exactly one.
        Files.writeString(file, "!" + Base64.getMimeEncoder().encodeToString(ivAndCipherText.toByteArray()) + plainLines + "\n",
                StandardCharsets.ISO_8859_1);
    }

    static String entry(int tag, byte[] value) {
        return String.format("%02x:%s", tag, HexFormat.of().formatHex(value));
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        // A 128-bit derived key selects AES-128.
        final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), iv, 10000, 128);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
