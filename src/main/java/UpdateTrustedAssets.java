/*
 * Reads a password-encrypted trusted assets store, swaps in a new server URI and an optional
 * server-authentication trust anchor, and writes the store back to the same file. main removes the
 * force flags, optionally waits for Enter, sets the password and calls load, which reads the file
 * and hands it to initialize. initialize decrypts the payload and walks its tag-length-value
 * entries through TLV into static fields and setters. create then serializes those fields with
 * writeValue, encrypts them under a new random IV and frames the result. All state is static and
 * shared, so password must be set before load, and load must run before create, because create
 * needs clientId, serverUri or newServerUri, and sharedSecretUtf to be filled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateTrustedAssets {
    /**
     * Raw shared secret bytes exactly as read from the store; create writes them back unchanged
     * instead of re-encoding the key object.
     */
    private static byte[] sharedSecretUtf;

    /**
     * Byte length of both the CBC IV and the PBKDF2 salt; decrypt takes the IV from the first 16
     * bytes of the decoded data.
     */
    private static final int AES_BLOCK_SIZE = 16;
    /**
     * Given in bits to PBEKeySpec, so the derived AES key is 16 bytes long.
     */
    private static final int AES_KEY_SIZE = 128;
    /**
     * Must be the first byte of the file: create writes it first, and initialize rejects any other
     * value before decoding anything.
     */
    private static final byte FORMAT_VERSION = 0x21;
    private static final int PBKDF2_ITERATIONS = 10000;
    /**
     * One-byte tags of the inner payload; each tag pairs a writeValue call in create with a case
     * in initialize.
     */
    private static final int SERVER_URI_TAG = 0x01;
    private static final int CLIENT_ID_TAG = 0x02;
    private static final int SHARED_SECRET_TAG = 0x03;
    private static final int ENDPOINT_ID_TAG = 0x04;
    private static final int SERVER_AUTH_TRUST_ANCHOR_TAG = 0x05;
    private static final int PRIVATE_KEY_TAG = 0x06;
    private static final int PUBLIC_KEY_TAG = 0x07;
    private static final int CONNECTED_DEVICE_TAG = 0x0B;
    /**
     * Set by initialize when an entry under the code-signing tag does not parse as a certificate;
     * create then writes every connected-device entry under that tag instead of
     * CONNECTED_DEVICE_TAG, keeping the older layout. It never returns to false.
     */
    private static boolean REWRITE_CONNECTED_DEVICE_TAG = false;
    private static final int CODE_SIGNING_TRUST_ANCHOR_TAG = 0x08;
    private static final int SYM_KEY_TAG = 0x09;
    private static final int BOOT_PW_TAG = 0x0A;

    private static final Logger LOGGER = Logger.getLogger(UpdateTrustedAssets.class.getName());

    /**
     * Maps each device client ID to its shared secret and stays null until the first addIcd; a
     * repeated ID replaces the earlier secret. create follows HashMap iteration order, so entries
     * can come out in a different order than they were read.
     */
    private static Map<String, SecretKey> icds = null;

    private static PrivateKey privateKey;
    private static PublicKey publicKey;
    private static SecretKey bootPassword;
    private static SecretKey sharedSecret;
    private static SecretKey symmetricKey;

    /**
     * HashSet drops equal certificates. Entries read into serverAuthTrustAnchors are never written
     * by create, which writes only trustAnchor.
     */
    private static Set<X509Certificate> codeSigningTrustAnchors = new HashSet<X509Certificate>();
    private static Set<X509Certificate> serverAuthTrustAnchors = new HashSet<X509Certificate>();
    private static String clientId;
    private static String endpointId;
    private static String newServerUri;
    private static String password;
    private static String serverUri;
    /**
     * main reaches the static fields and methods through this instance, which works the same as
     * using the class name.
     */
    private static final UpdateTrustedAssets provisioner = new UpdateTrustedAssets();
    /**
     * The only server-auth anchor that create writes; it stays null unless main receives a fourth
     * argument.
     */
    private static X509Certificate trustAnchor = null;

    static {
        // Level.ALL on both the logger and its own ConsoleHandler lets finest messages through.
        // Parent handlers are off so each message is printed once, on standard error.
        LOGGER.setLevel(Level.ALL);
        LOGGER.setUseParentHandlers(false);
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.ALL);
        LOGGER.addHandler(consoleHandler);
    }

    /**
     * Wraps the secret in a SecretKeySpec only so that create can get the bytes back with
     * getEncoded. SecretKeySpec throws IllegalArgumentException for an empty secret, and that
     * exception propagates out of initialize.
     */
    private static void addIcd(String activationId, byte[] sharedSecret) {
        if (icds == null) {
            icds = new HashMap<String, SecretKey>();
        }
        SecretKey secretKey = new SecretKeySpec(sharedSecret, "Hmac");
        icds.put(activationId, secretKey);
    }

    /**
     * generateCertificate throws CertificateException for bytes that are not a certificate, and
     * initialize relies on that to spot older device entries stored under this tag.
     */
    private static void addCodeSigningTrustAnchor(byte[] encodedCert) throws Exception {
        if (codeSigningTrustAnchors == null) {
            codeSigningTrustAnchors = new HashSet<X509Certificate>();
        }
        final ByteArrayInputStream bis = new ByteArrayInputStream(encodedCert);
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        codeSigningTrustAnchors.add((X509Certificate) cf.generateCertificate(bis));
    }

    /**
     * Parses an encoded certificate in the same way as the code-signing variant and adds it to the
     * server-auth set.
     */
    private static void addServerAuthTrustAnchor(byte[] encodedCert) throws Exception {
        if (serverAuthTrustAnchors == null) {
            serverAuthTrustAnchors = new HashSet<X509Certificate>();
        }
        final ByteArrayInputStream bis = new ByteArrayInputStream(encodedCert);
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        serverAuthTrustAnchors.add((X509Certificate) cf.generateCertificate(bis));
    }

    /**
     * CertificateFactory reads the first certificate in the file, given either as DER or as PEM
     * text; the stream is closed on every path.
     */
    private static X509Certificate certFromPem(final String file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(fis);
        }
    }

    /**
     * Creates a serialized byte array representation of the current trusted assets.
     *
     * @return A serialized representation of the trusted assets store as a byte array.
     * @throws Exception If any errors occur in the creation of the byte array.
     */
    public static byte[] create() throws Exception {
        LOGGER.info("Writing new trusted assets store....");
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Write the serverURL
        final byte[] uriUtf = newServerUri == null ? serverUri.getBytes("UTF-8") : newServerUri.getBytes("UTF-8");
        LOGGER.finest("URI = " + new String(uriUtf));
        writeValue(bos, SERVER_URI_TAG, uriUtf);
        // write the clientId
        final byte[] clientIdUtf = clientId.getBytes("UTF8");
        LOGGER.finest("Client ID = " + new String(clientIdUtf));
        writeValue(bos, CLIENT_ID_TAG, clientIdUtf);
        // write the sharedSecret
        LOGGER.finest("Writing shared secret.");
        writeValue(bos, SHARED_SECRET_TAG, sharedSecretUtf);
        // write the endpointId
        LOGGER.finest("Endpoint ID = " + endpointId);
        // When endpointId is null no entry is written, so a later initialize leaves endpointId
        // null too.
        if (endpointId != null) {
            writeValue(bos, ENDPOINT_ID_TAG, endpointId.getBytes("UTF8"));
        }
        // write the trust anchor if it is set
        if (trustAnchor != null) {
            LOGGER.finest("Trust anchor is not null.");
            writeValue(bos, SERVER_AUTH_TRUST_ANCHOR_TAG, trustAnchor.getEncoded());
        } else {
            LOGGER.finest("Trust anchor is null, not storing a trust anchor.");
        }
        // getEncoded returns PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
        // public key, the same encodings setPrivateKey and setPublicKey parse.
        if (privateKey != null) {
            LOGGER.finest("Private key is not null.");
            writeValue(bos, PRIVATE_KEY_TAG, privateKey.getEncoded());
        } else {
            LOGGER.finest("Private key is null.");
        }
        if (publicKey != null) {
            LOGGER.finest("Public Key is not null.");
            writeValue(bos, PUBLIC_KEY_TAG, publicKey.getEncoded());
        } else {
            LOGGER.finest("Public Key is null.");
        }
        // Writes one entry per anchor, and nothing when the set is empty.
        for (X509Certificate codeSigningTrustAnchor : codeSigningTrustAnchors) {
            writeValue(bos, CODE_SIGNING_TRUST_ANCHOR_TAG, codeSigningTrustAnchor.getEncoded());
        }
        if (symmetricKey != null) {
            writeValue(bos, SYM_KEY_TAG, symmetricKey.getEncoded());
        }
        if (bootPassword != null) {
            writeValue(bos, BOOT_PW_TAG, bootPassword.getEncoded());
        }

        // Each device becomes a nested entry whose value is a client-ID TLV followed by a
        // shared-secret TLV, which is the order initialize reads them in. For example, ID "ab"
        // with a 3-byte secret gives 5 + 6 = 11 inner bytes and a 14-byte outer entry.
        if (icds != null) {
            LOGGER.finest("Indirectly connected devices are not null.");
            ByteArrayOutputStream icdOutputStream = new ByteArrayOutputStream();
            for (Map.Entry<String, SecretKey> entry : icds.entrySet()) {
                LOGGER.finest("Indirectly connected devices client ID tag = " + new String(entry.getKey().getBytes("UTF-8")));

                writeValue(icdOutputStream, CLIENT_ID_TAG, entry.getKey().getBytes("UTF-8"));
                writeValue(icdOutputStream, SHARED_SECRET_TAG, entry.getValue().getEncoded());
                if(REWRITE_CONNECTED_DEVICE_TAG) {
                    writeValue(bos, CODE_SIGNING_TRUST_ANCHOR_TAG, icdOutputStream.toByteArray());
                } else {
                    writeValue(bos, CONNECTED_DEVICE_TAG, icdOutputStream.toByteArray());
                }
                // Clearing the buffer keeps each outer entry to one device; without it, every
                // later entry would repeat all earlier devices.
                icdOutputStream.reset();
            }
        } else {
            LOGGER.finest("Indirectly connected devices is null.");
        }

        final byte[] values = bos.toByteArray();

        // encrypt the data
        final byte[] iv = generateIv();
        final SecretKey key = createKey(password, iv);
        final byte[] cipherText = encrypt(key, iv, values);
        // The MIME encoder breaks lines every 76 characters, and the MIME decoder in initialize
        // skips those line breaks. The Base64 alphabet has no '#', so the first '#' marks the end
        // of the encoded block.
        final byte[] base64 = Base64.getMimeEncoder().encode(cipherText);

        // The buffer is reused to build the output file: version byte, Base64 text, then the
        // trailer.
        bos.reset();
        bos.write(FORMAT_VERSION);
        // write the base64 secrets
        bos.write(base64);
        // write the UTF-8 decrypted serverUri and clientId, each on one line
        bos.write("\n#serverUri:".getBytes());
        bos.write(uriUtf);
        bos.write("\n#clientId:".getBytes());
        bos.write(clientIdUtf);
        bos.write("\n".getBytes());

        return bos.toByteArray();
    }

    /**
     * PBKDF2 with HMAC-SHA1, 10000 iterations and 128 bits gives the same key for the same
     * password and salt. The raw bytes are rewrapped as an AES key because the key from the
     * factory carries the PBKDF2 algorithm name. Any failure becomes a RuntimeException.
     */
    private static SecretKey createKey(String password, byte[] salt) {
        try {
            final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, AES_KEY_SIZE);
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects the IV in the first 16 bytes, as produced by encrypt.
     */
    private static byte[] decrypt(SecretKey key, byte[] cipherText) {
        return decrypt(key, cipherText, 0, cipherText.length);
    }

    /**
     * The IV always comes from index 0, and the ciphertext starts 16 bytes after offset; the only
     * caller passes 0. For a 48-byte input this decrypts bytes 16 to 47. A wrong password usually
     * surfaces as a padding failure wrapped in RuntimeException.
     */
    private static byte[] decrypt(SecretKey key, byte[] cipherText, int offset, int cipherTextLength) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherText, 0, AES_BLOCK_SIZE));
            return cipher.doFinal(cipherText, offset + AES_BLOCK_SIZE, cipherTextLength - AES_BLOCK_SIZE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] encrypt(SecretKey key, byte[] iv, byte[] plainText) {
        return encrypt(key, iv, plainText, 0, plainText.length);
    }

    /**
     * PKCS5 padding rounds up to the next multiple of 16 and always adds at least one byte. A
     * 20-byte plaintext gives 32 bytes of ciphertext and a 48-byte result; a 32-byte plaintext
     * gives 48 bytes and a 64-byte result. The IV is copied to the front before doFinal writes
     * after it.
     */
    private static byte[] encrypt(SecretKey key, byte[] iv, byte[] plainText, int offset, int plainTextLength) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            final byte[] cipherText = new byte[iv.length + cipher.getOutputSize(plainTextLength)];
            System.arraycopy(iv, 0, cipherText, 0, iv.length);
            cipher.doFinal(plainText, offset, plainTextLength, cipherText, iv.length);
            return cipherText;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Draws a new random IV on each call, so saving the same contents twice gives different files.
     */
    private static byte[] generateIv() {
        final SecureRandom random = new SecureRandom();
        final byte[] iv = new byte[AES_BLOCK_SIZE];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Expects the version byte, Base64 text up to the first '#' or the end of the array, and then
     * anything after it.
     */
    private static void initialize(String password, byte[] base64) throws Exception {
        LOGGER.info("Reading existing trusted assets store...");
        // check the version byte
        if (base64[0] != FORMAT_VERSION) {
            throw new Exception("Unknown trusted asset store version");
        }
        // Scans for the start of the trailer. For example, with '#' at index 101 the loop stops at
        // 101, and the 100 bytes from index 1 to 100 are decoded.
        int base64Len = 1;
        for (; base64Len < base64.length; base64Len++) {
            if (base64[base64Len] == '#') {
                break;
            }
        }
        final byte[] cipherText = Base64.getMimeDecoder().decode(new String(base64, 1, base64Len - 1, StandardCharsets.UTF_8));

        // Get the raw bytes of the salt
        byte[] salt = new byte[AES_BLOCK_SIZE];
        // The first 16 decoded bytes are the IV that create also used as the salt.
        System.arraycopy(cipherText, 0, salt, 0, salt.length);

        // Create the key from the password and salt
        SecretKey key = createKey(password, salt);

        // decrypt the provisioning file
        final byte[] plainText = decrypt(key, cipherText);
        final int length = plainText.length;
        // Each TLV gives the offset of the next entry, and the loop ends when that reaches the
        // plaintext length. Single-valued tags found more than once keep the last value, while
        // anchors and devices accumulate.
        for (int offset = 0; offset < length;) {
            TLV tlv = new TLV(plainText, offset);
            final int tag = tlv.tag;
            switch (tag) {
                case SERVER_URI_TAG:
                    LOGGER.finest("Found server URI tag.");
                    serverUri = new String(tlv.value);
                    LOGGER.finest("serverUri=" + serverUri);
                    break;
                case CLIENT_ID_TAG:
                    clientId = new String(tlv.value);
                    LOGGER.finest("Found clientId: " + clientId);
                    LOGGER.finest("clientId=" + clientId);
                    break;
                case SHARED_SECRET_TAG:
                    // The raw bytes are kept for create, and setSharedSecret also wraps them as a
                    // key.
                    sharedSecretUtf = tlv.value;
                    LOGGER.finest("Found shared secret: " + sharedSecretUtf);
                    setSharedSecret(sharedSecretUtf);
                    break;
                case ENDPOINT_ID_TAG:
                    endpointId = new String(tlv.value);
                    LOGGER.finest("Found endpointId: " + endpointId);
                    break;
                case SERVER_AUTH_TRUST_ANCHOR_TAG:
                    LOGGER.finest("Found server auth trust anchor.");
                    addServerAuthTrustAnchor(tlv.value);
                    break;
                case PRIVATE_KEY_TAG:
                    LOGGER.finest("Found private key.");
                    setPrivateKey(tlv.value);
                    break;
                case PUBLIC_KEY_TAG:
                    LOGGER.finest("Found public key.");
                    setPublicKey(tlv.value);
                    break;
                // Older stores may use this tag for indirectly connected devices
                // instead of a code-signing trust anchor.
                case CODE_SIGNING_TRUST_ANCHOR_TAG:
                    try {
                        addCodeSigningTrustAnchor(tlv.value);
                    } catch(CertificateException e) {
                        // If it fails to parse the certificate, treat it as an
                        // indirectly connected device entry and keep the old tag on write.
                        REWRITE_CONNECTED_DEVICE_TAG = true;
                        LOGGER.finest("Found hardwareId: " + tlv.value);
                        // The value is parsed as a client-ID TLV followed by a shared-secret TLV
                        // that starts where the first one ends.
                        TLV hardwareId = new TLV(tlv.value, 0);
                        LOGGER.finest("Found sharedSecret: " + tlv.value);
                        TLV sharedSecret = new TLV(tlv.value, hardwareId.offsetToNext);
                        addIcd(new String(hardwareId.value), sharedSecret.value);
                    }
                    break;
                case SYM_KEY_TAG:
                    LOGGER.finest("Found symmetric key.");
                    setSymmetricKey(tlv.value);
                    break;
                case BOOT_PW_TAG:
                    LOGGER.finest("Found boot password: " + tlv.value);
                    setBootPassword(tlv.value);
                    break;
                case CONNECTED_DEVICE_TAG:
                    // many indirectly connected devices tags are allowed
                    LOGGER.finest("Found hardwareId: " + tlv.value);
                    // The nested layout matches the one create writes, and addIcd keys by ID, so a
                    // repeated ID keeps only its last secret.
                    TLV hardwareId = new TLV(tlv.value, 0);
                    LOGGER.finest("Found sharedSecret: " + tlv.value);
                    TLV sharedSecret = new TLV(tlv.value, hardwareId.offsetToNext);
                    addIcd(new String(hardwareId.value), sharedSecret.value);
                    break;
                default:
                    // Unknown tags are reported and skipped; they are not stored, so create leaves
                    // them out of the rewritten file.
                    System.err.println("Unknown truststore value tag: " + tag);
                    break;
            }
            // Moves past the tag byte, the two length bytes and the value.
            offset = tlv.offsetToNext;
        }
    }

    /**
     * Needs password to be set first; it reads the whole file into an array sized by the file
     * length, then parses it with initialize.
     */
    private static void load(final File path) {
        // Check args
        if (path == null) {
            throw new IllegalArgumentException("Path is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password is null");
        }

        // Construct a file and an input stream
        byte[] base64;
        FileInputStream fis;
        try {
            // The array size comes from the file length cast to int; FileNotFoundException from
            // opening the file is wrapped with the message above.
            base64 = new byte[(int) path.length()];
            fis = new FileInputStream(path);
        } catch (FileNotFoundException fnfe) {
            throw new RuntimeException("Error loading trusted assets...", fnfe);
        }

        LOGGER.finest("path=" + path);

        // Get the data from the file
        try {
            // Any read or parse failure, including a wrong password, reaches the caller as a
            // RuntimeException naming the path; errors while closing are ignored.
            fis.read(base64);
            initialize(password, base64);
        } catch (Exception e) {
            throw new RuntimeException("Error loading trusted assets file " + path, e);
        } finally {
            // close the input
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * UpdateTrustedAssets updates the Trusted Assets File with a new server URI and, optionally, a new trust anchor certificate.
     * <p>
     * Usage: &lt;trusted-assets-file&gt; &lt;password&gt; &lt;server-uri&gt; &lt;trust-anchor-file&gt;
     * <p>
     * &lt;trusted-assets-file&gt; (required) - The path and file name to the trusted assets store file.
     * &lt;password&gt; (required) - The password for the trusted assets store file.
     * &lt;server-uri&gt; (required) - The server URI (e.g. https://iotserver.example:443) of the server the trusted assets store file is from.
     * &lt;trust-anchor-file&gt; (optional) - If supplied, the certificate in this trust anchor file will be added to the trusted assets store as a
     * trust anchor.
     * If not supplied, the trusted assets store will contain no trust anchor. Any existing trust anchor will be removed.
     * <p>
     * Unless -f or --force is given, hit Enter to continue.
     *
     * @param args the command line arguments
     * @throws Exception throws exceptions
     */
    public static void main(String[] args) throws Exception {
        System.out.println("UpdateTrustedAssets updates the Trusted Assets File with a new server URI and, optionally, a new trust anchor certificate.\n");
        // This count includes any force flags, because they are removed only later; a short
        // argument list that includes -f then fails at args[2] and is handled by the catch at the
        // end.
        if (args.length < 3) {
            System.err.println("Usage: <trusted-assets-file> <password> <server-uri> <trust-anchor-file>\n");
            System.err.println("       <trusted-assets-file> (required) - The path and file name to the trusted assets store file.");
            System.err.println("       <password>            (required) - The password for the trusted assets store file.");
            System.err.println("       <server-uri>          (required) - The server URI (e.g. https://iotserver.example:443) of the server the trusted assets store file is from.");
            System.err.println("       <trust-anchor-file>   (optional) - If supplied, the certificate in this trust anchor file will be added to the trusted assets store as a trust anchor.");
            System.err.println("                                          If not supplied, the trusted assets store will contain no trust anchor.  Any existing trust anchor will be removed.");
            System.err.println("-f or --force - Force overwriting the existing trusted assets store file without the prompt.");
            return;
        }

        boolean force = false;
        //Instead of assuming that the force flag will be guaranteed to be the last element, filter out anywhere it shows up so that parsing the arguments is easy.
        List<String> argsList = new ArrayList<String>();
        // Removes the flags wherever they appear, so the positional arguments keep their meaning.
        for(String arg : args) {
            if("-f".equals(arg) || "--force".equals(arg)) {
                force = true;
            } else {
                argsList.add(arg);
            }
        }
        args = argsList.toArray(new String[0]);

        //Make sure the user knows what this program does before the store is modified.
        if(!force) {
            System.out.println("WARNING: This will modify the specified trusted assets store. Make sure it is backed up before continuing.\n");
            System.out.println("Hit <Enter> to continue.");
            // Blocks until a line is entered; the prompt is skipped when force is set.
            Scanner scanner = new Scanner(System.in);
            scanner.nextLine();
        }

        try {
            // Read the password
            provisioner.password = args[1];

            LOGGER.finest("password read.");

            // Log the trusted assets file
            LOGGER.finest("file=" + new File(args[0]));

            final String pathFileName = args[0];

            // Load the existing trusted assets store
            provisioner.load(new File(pathFileName));
            // initialize never sets newServerUri or trustAnchor, so values set here take the place
            // of the loaded ones when create runs.
            provisioner.newServerUri = args[2];
            LOGGER.finest("newServerUri=" + provisioner.newServerUri);
            // A trust anchor is read only when exactly four positional arguments remain; otherwise
            // create writes none.
            if (args.length == 4) {
                provisioner.trustAnchor = provisioner.certFromPem(args[3]);
                LOGGER.finest("provisioner.trustAnchor=" + provisioner.trustAnchor);
            }
            byte[] content = provisioner.create();
            LOGGER.finest("Updated trusted assets store contents:\n" + new String(content));
            // The store is overwritten in place, and only after loading and rebuilding have
            // succeeded, so an earlier exception leaves the file untouched.
            final File outputFile = new File(pathFileName);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(content);
            }
            LOGGER.info("Done.");
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("Required argument(s) missing");
        }
    }

    /**
     * Private, so the only instance is the static provisioner.
     */
    private UpdateTrustedAssets() {
    }

    /**
     * Sets the password for boot configuration.
     *
     * @param bootPasswordString The password, in bytes.
     */
    private static void setBootPassword(byte[] bootPasswordString) {
        // A null argument leaves the previous key in place; otherwise the bytes are wrapped as an
        // AES key, which create writes back with getEncoded.
        if (null == bootPasswordString) {
            return;
        }
        bootPassword = new SecretKeySpec(bootPasswordString, "AES");
    }

    /**
     * Accepts only PKCS#8-encoded RSA keys; any other key type or malformed bytes throw, and load
     * reports that as a failure to load the file.
     */
    protected static void setPrivateKey(byte[] encodedKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        KeySpec ks = new PKCS8EncodedKeySpec(encodedKey);
        privateKey = keyFactory.generatePrivate(ks);
    }

    /**
     * Accepts only X.509-encoded RSA public keys; a parse failure propagates the same way as for
     * the private key.
     */
    protected static void setPublicKey(byte[] encodedKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        KeySpec ks = new X509EncodedKeySpec(encodedKey);
        publicKey = keyFactory.generatePublic(ks);
    }

    /**
     * Sets the secret key for the secure exchange between the server and this client.
     *
     * @param sharedSecretString The secret key, in bytes
     */
    protected static void setSharedSecret(byte[] sharedSecretString) {
        // A null argument leaves the earlier key unchanged; create writes the raw sharedSecretUtf
        // bytes rather than this key.
        if (null == sharedSecretString) {
            return;
        }
        sharedSecret = new SecretKeySpec(sharedSecretString, "Hmac");
    }

    /**
     * Sets the key used to encrypt persistent data and/or used during bootstrap.
     *
     * @param symKeyString The encryption key in bytes
     */
    private static void setSymmetricKey(byte[] symKeyString) {
        // A null argument leaves the earlier key unchanged.
        if (null == symKeyString) {
            return;
        }
        symmetricKey = new SecretKeySpec(symKeyString, "AES");
    }

    /**
     * OutputStream.write(int) keeps the low eight bits, so the length goes out big-endian in two
     * bytes: 300 (0x012C) is written as 0x01 then 0x2C. This layout holds lengths from 0 to 65535.
     */
    private static void writeValue(OutputStream os, int tag, byte[] value) throws IOException {
        os.write(tag);
        os.write(value.length >>> 8);
        os.write(value.length);
        os.write(value);
    }

    // Tag-length-value entry: one tag byte, two big-endian length bytes, then the value.
    private static class TLV {
        /**
         * Copy of the entry value; offsetToNext is the index just after it in the source buffer.
         */
        byte[] value;
        int length;
        int offsetToNext;
        int tag;

        /**
         * Masking with 0xFF undoes Java's sign extension of bytes. For bytes 0x07 0x01 0x2C at
         * offset 10, the tag is 7, the length is 300, the value spans 13 to 312 and offsetToNext
         * is 313. A buffer that is too short makes the read or the arraycopy throw.
         */
        protected TLV(byte[] buffer,
                int offset) {
            tag = buffer[offset] & 0x00FF;
            offset++;
            length = buffer[offset] & 0x00FF;
            length = length << 8;
            offset++;
            length += buffer[offset] & 0x00FF;
            offset++;
            value = new byte[length];
            System.arraycopy(buffer, offset, value, 0, length);
            offsetToNext = offset + length;
        }
    }
}
