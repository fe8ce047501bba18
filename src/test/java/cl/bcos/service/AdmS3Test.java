/*
 * Exercises each AdmS3 operation against the local in-memory S3 server from S3StandIn and checks
 * the results by reading objects and policies back over plain HTTP, not through AdmS3. The
 * class-level setup starts one server on a free port. It sets the s3.endpoint system property and
 * the CommonConstants values before it builds the shared AdmS3 and creates bucket pruebas. All
 * tests share that one server, client and bucket, and the class-level teardown clears the property
 * and stops the server.
 */
package cl.bcos.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cl.bcos.constants.CommonConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import s3.S3StandIn;

/** Runs each AdmS3 job against the S3 stand-in from stubs/, the way cl.bcos.test.Test uses it. */
public class AdmS3Test {

    private static final String BUCKET = "pruebas";
    private static S3StandIn standIn;
    private static String endpoint;
    private static AdmS3 admS3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the operating system choose a free port, which port() reads back on the next
        // line.
        standIn = new S3StandIn(0);
        endpoint = "http://127.0.0.1:" + standIn.port();
        // Set before the AdmS3 below is constructed; clearing it after the class leaves no
        // endpoint behind for other test classes.
        System.setProperty("s3.endpoint", endpoint);
        // Built only for its effect; the next line reads the static ACCESS_KEY_ID and
        // ACCESS_SEC_KEY after it runs.
        new CommonConstants("id", "secret", BUCKET);
        admS3 = new AdmS3(CommonConstants.ACCESS_KEY_ID, CommonConstants.ACCESS_SEC_KEY);
        // The upload, policy and cargarArchivo tests write into this bucket, so it is created once
        // before any test.
        admS3.crearBucket(BUCKET);
    }

    @AfterClass
    public static void stop() {
        System.clearProperty("s3.endpoint");
        standIn.stop();
    }

    /** A plain HTTP GET; null when the server answers 404. */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Checked before getInputStream, which throws for a 404 status, so a missing key or bucket
        // comes back as null; other error statuses still throw.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads the object straight from the server, so the assertions do not depend on AdmS3's own
     * download code.
     */
    private static byte[] stored(String bucket, String key) throws IOException {
        return get(endpoint + "/" + bucket + "/" + key);
    }

    /**
     * Stores the text as UTF-8 in pruebas and returns the exact bytes sent, for comparison with
     * what comes back.
     */
    private static byte[] upload(String key, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        admS3.cargarArchivo(BUCKET, key, new ByteArrayInputStream(bytes));
        return bytes;
    }

    @Test
    public void crearBucketAndCrearCarpetaStoreAnEmptyFolderObject() throws IOException {
        admS3.crearBucket("carpetas");
        assertEquals("examenes", admS3.crearCarpeta("carpetas", "examenes"));
        // The folder is the key with a trailing slash holding zero bytes, while crearCarpeta
        // returned the name without the slash.
        assertArrayEquals(new byte[0], stored("carpetas", "examenes/"));
    }

    @Test
    public void generaPoliticaReplacesThePlaceholdersAndNeedsTheBucket() throws Exception {
        admS3.generaPolitica(BUCKET, "examenes", "{\"Resource\": [\"arn:aws:s3:::bucketname/foldername/*\","
                + " \"arn:aws:s3:::bucketname/foldername\"]}");
        assertEquals("{\"Resource\": [\"arn:aws:s3:::pruebas/examenes/*\", \"arn:aws:s3:::pruebas/examenes\"]}",
                new String(get(endpoint + "/" + BUCKET + "?policy"), StandardCharsets.UTF_8));
        // The server answers NoSuchBucket for an unknown bucket, and that must surface as an
        // exception.
        assertThrows(Exception.class, () -> admS3.generaPolitica("no-existe", "examenes", "{}"));
    }

    @Test
    public void cargarArchivoStoresTheFileThenTheStreamReplacesIt() throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), "desde archivo".getBytes(StandardCharsets.UTF_8));
        // The File overload runs first; the stream overload then writes the same key, and the
        // second read proves it overwrote the first.
        String address = admS3.cargarArchivo(BUCKET, "examenes/a.txt", file);
        // The address is also the failure message, so a mismatch shows the whole URL.
        assertTrue(address, address.endsWith("/" + BUCKET + "/examenes/a.txt"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(BUCKET, "examenes/a.txt"));

        byte[] bytes = "desde stream".getBytes(StandardCharsets.UTF_8);
        address = admS3.cargarArchivo(BUCKET, "examenes/a.txt", new ByteArrayInputStream(bytes));
        assertTrue(address, address.endsWith("/" + BUCKET + "/examenes/a.txt"));
        assertArrayEquals(bytes, stored(BUCKET, "examenes/a.txt"));
    }

    @Test
    public void getDireccionGivesTheUnsignedAddress() {
        assertEquals(endpoint + "/" + BUCKET + "/examenes/b.txt",
                admS3.getDireccion(BUCKET, "examenes/b.txt").toString());
    }

    @Test
    public void preUrlReturnsTheBytesAndLastsTheMinutesGiven() throws IOException {
        byte[] bytes = upload("firmado.txt", "firmado");
        // The signed URL is fetched anonymously over plain HTTP, which works because the server
        // checks no signature.
        String url = admS3.preUrl(BUCKET, "firmado.txt", 5);
        assertArrayEquals(bytes, get(url));
        Matcher expires = Pattern.compile("X-Amz-Expires=(\\d+)").matcher(url);
        assertTrue(url, expires.find());
        // 5 minutes is 300 seconds; the tolerance of 1 accepts 299 to 301.
        assertEquals(300, Integer.parseInt(expires.group(1)), 1);
    }

    @Test
    public void descargarArchivoWritesTheObjectAndNoFileForAMissingKey() throws IOException {
        byte[] bytes = upload("bajada.txt", "para bajar");
        File destino = new File(tmp.getRoot(), "bajada.txt");
        assertTrue(admS3.descargarArchivo(BUCKET, "bajada.txt", destino.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(destino.toPath()));

        File ausente = new File(tmp.getRoot(), "ausente.txt");
        // The server answers NoSuchKey; descargarArchivo must report false and leave no file, not
        // even an empty one.
        assertFalse(admS3.descargarArchivo(BUCKET, "no-existe.txt", ausente.getPath()));
        assertFalse(ausente.exists());
    }

    @Test
    public void eliminarArchivoRemovesTheObject() throws IOException {
        upload("borrar.txt", "borrar");
        admS3.eliminarArchivo(BUCKET, "borrar.txt");
        // null means the server answered 404 for the key after the delete.
        assertNull(stored(BUCKET, "borrar.txt"));
    }

    @Test
    public void exampleProgramRunsFromStartToEnd() throws IOException {
        // The file Test names with the literal "C:\\\\IMG_0810.JPG", in surefire's working directory.
        Path image = Paths.get("C:\\\\IMG_0810.JPG");
        // Created before main and deleted in the finally block, so no file is left in the working
        // directory even if main throws.
        Files.write(image, "imagen".getBytes(StandardCharsets.UTF_8));
        InputStream stdin = System.in;
        // Standard input becomes a single line break, so a console read in main gets an empty line
        // instead of blocking; the original stream is restored in finally.
        System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)));
        try {
            cl.bcos.test.Test.main(new String[0]);
        } finally {
            System.setIn(stdin);
            Files.delete(image);
        }
        assertArrayEquals(new byte[0], stored("suscripcion10", "examenes/"));
        assertArrayEquals(new byte[0], stored("suscripcion10", "perfiles/"));
        assertTrue(new String(get(endpoint + "/suscripcion10?policy"), StandardCharsets.UTF_8)
                .contains("arn:aws:s3:::suscripcion10/examenes/*"));
        assertNull(stored("suscripcion10", "examenes/IMG_0810.JPG"));
    }
}
