/*
 * Runs UpdateTrustedAssets in a child JVM on the test class path, feeds its standard input,
 * captures its output and then decrypts the result with TrustedAssetsStore to check it. Before
 * each test the sample store is copied into a fresh temporary directory, so every test starts from
 * the same contents and may rewrite them. The tests cover usage output, replacing the server URI,
 * importing a PEM certificate as tag 0x05, the Enter confirmation, stores whose tag 0x0b entries
 * sit under 0x08 instead, and errors, which must leave the file byte-for-byte unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs UpdateTrustedAssets as users do, each run in its own JVM because the class keeps its
 * state in static fields, on a copy of the sample store.
 */
class UpdateTrustedAssetsTest {
    /**
     * This is the password the sample store decrypts with; readStore and the runs share it.
     */
    private static final String PASSWORD = "changeit";
    private static final String NEW_URI = "https://new-server.example.com:443";
    /**
     * A URI update must make this the first entry: tag 0x01 with the URI's UTF-8 bytes in hex.
     */
    private static final String NEW_URI_ENTRY = TrustedAssetsStore.entry(0x01, NEW_URI.getBytes(StandardCharsets.UTF_8));
    private static final Path CERTIFICATE = Path.of("src/test/resources/server.pem");

    @TempDir
    Path dir;
    /**
     * The path is kept as a string so it can be passed directly as a command-line argument.
     */
    private String store;

    private record Run(String out, String err) {
    }

    @BeforeEach
    void copySampleStore() throws Exception {
        store = Files.copy(Path.of("src/test/resources/sample-trusted-assets"), dir.resolve("store")).toString();
    }

    /**
     * Uses the test's own java executable and class path so the class under test resolves without
     * packaging. Output goes to files rather than pipes, so the child cannot block on a full pipe.
     * Each run overwrites the same out and err files.
     */
    private Run run(String input, String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "UpdateTrustedAssets"));
        command.addAll(List.of(args));
        final Path out = dir.resolve("out");
        final Path err = dir.resolve("err");
        final Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // Closing stdin after writing gives the child end-of-input, so empty input never counts as
        // Enter.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // The child's exit code is never checked; the tests judge it only by its output and the
        // file.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(Files.readString(out), Files.readString(err));
    }

    private List<String> readStore() throws Exception {
        return TrustedAssetsStore.read(Path.of(store), PASSWORD);
    }

    /**
     * Sorting makes comparisons independent of entry order. The tag must be two lowercase hex
     * digits, the form entry produces.
     */
    private static List<String> withTag(List<String> entries, String tag) {
        return entries.stream().filter(entry -> entry.startsWith(tag + ":")).sorted().toList();
    }

    @Test
    void fewerThanThreeArgumentsPrintUsageAndChangeNothing() throws Exception {
        final byte[] before = Files.readAllBytes(Path.of(store));
        final Run run = run("", store, PASSWORD);
        assertTrue(run.err.contains("Usage: <trusted-assets-file> <password> <server-uri> <trust-anchor-file>"));
        assertTrue(run.err.contains("-f or --force"));
        assertArrayEquals(before, Files.readAllBytes(Path.of(store)));
    }

    @Test
    void newServerUriKeepsTheOtherEntriesAndRemovesTheTrustAnchor() throws Exception {
        final List<String> before = readStore();
        // a code-signing trust anchor (the old server certificate), a symmetric key and a boot password
        before.addAll(List.of("08:" + withTag(before, "05").get(0).substring(3), "09:000102030405060708090a0b0c0d0e0f", "0a:626f6f742d7077"));
        TrustedAssetsStore.write(Path.of(store), PASSWORD, before);
        run("", store, PASSWORD, "--force", NEW_URI);
        final List<String> after = readStore();
        assertEquals(NEW_URI_ENTRY, after.get(0));
        assertTrue(Files.readString(Path.of(store)).contains("\n#serverUri:" + NEW_URI + "\n#clientId:sample-gateway\n"));
        // The sample has two 0x0b entries, so the final comparison proves that both survive.
        assertEquals(2, withTag(before, "0b").size());
        // removeIf returning true shows there was a trust anchor to drop. With index 0 replaced by
        // the new URI, before holds what the program should write, compared sorted.
        assertTrue(before.removeIf(entry -> entry.startsWith("05:")));
        before.set(0, NEW_URI_ENTRY);
        assertEquals(before.stream().sorted().toList(), after.stream().sorted().toList());
    }

    @Test
    void certificateFileBecomesTheServerTrustAnchor() throws Exception {
        // Here the flag comes first; other tests place it mid-list or last.
        run("", "-f", store, PASSWORD, NEW_URI, CERTIFICATE.toString());
        try (InputStream pem = Files.newInputStream(CERTIFICATE)) {
            // The expected value is DER re-encoded from the PEM, so the store must hold the binary
            // certificate rather than the PEM text.
            final byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded();
            assertEquals(List.of(TrustedAssetsStore.entry(0x05, der)), withTag(readStore(), "05"));
        }
    }

    @Test
    void withoutForceWaitsForEnterBeforeRewriting() throws Exception {
        final byte[] before = Files.readAllBytes(Path.of(store));
        // With empty input the program reaches end of input instead of Enter, and the file must
        // stay untouched.
        run("", store, PASSWORD, NEW_URI);
        assertArrayEquals(before, Files.readAllBytes(Path.of(store)));

        final Run run = run("\n", store, PASSWORD, NEW_URI);
        assertTrue(run.out.contains("WARNING: This will modify the specified trusted assets store."));
        assertTrue(run.out.contains("Hit <Enter> to continue."));
        assertEquals(NEW_URI_ENTRY, readStore().get(0));
    }

    @Test
    void oldLayoutKeepsConnectedDevicesUnderTag08() throws Exception {
        final List<String> oldLayout = readStore();
        // Moves every 0x0b entry to tag 0x08 to build the older layout.
        oldLayout.replaceAll(entry -> entry.startsWith("0b:") ? "08:" + entry.substring(3) : entry);
        TrustedAssetsStore.write(Path.of(store), PASSWORD, oldLayout);
        run("", store, PASSWORD, NEW_URI, "-f");
        final List<String> after = readStore();
        assertEquals(NEW_URI_ENTRY, after.get(0));
        // The 0x08 entries must pass through unchanged, and none may be moved back to 0x0b.
        assertEquals(withTag(oldLayout, "08"), withTag(after, "08"));
        assertEquals(List.of(), withTag(after, "0b"));
    }

    @Test
    void errorsLeaveTheStoreAsItWas() throws Exception {
        final byte[] before = Files.readAllBytes(Path.of(store));
        assertTrue(run("", "-f", store, "wrong-password", NEW_URI).err.contains("Error loading trusted assets file " + store));
        // The URI is still required even with -f.
        assertTrue(run("", "-f", store, PASSWORD).err.contains("Required argument(s) missing"));
        assertArrayEquals(before, Files.readAllBytes(Path.of(store)));

        // 0x20 differs from the version byte 0x21, so the file must be rejected. The altered bytes
        // become the new baseline for the unchanged-file check.
        before[0] = 0x20;
        Files.write(Path.of(store), before);
        assertTrue(run("", "-f", store, PASSWORD, NEW_URI).err.contains("Unknown trusted asset store version"));
        assertArrayEquals(before, Files.readAllBytes(Path.of(store)));
    }
}
