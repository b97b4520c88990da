/*
 * Runs GzipTool end to end in a child JVM against a local stub server. It checks the tool's exit
 * code, the requests the stub received and the request copies the tool saves, and also unit-checks
 * ReadXml.writeTemp. Each end-to-end test writes config.properties, tool.xml and the step files
 * into a temporary folder and starts the tool there. The stub is stopped in finally even when an
 * assertion fails.
 */
package com.brivovik.rcs.gzip.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brivovik.rcs.gzip.tool.read.xml.ReadXml;

import stubs.StepServer;

public class GzipToolTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** GzipTool reads config.properties from its working directory, so it runs in a JVM started there. */
    @Test
    public void runsEveryStepAndFollowsRespUri() throws Exception {
        StepServer server = StepServer.start();
        try {
            Path dir = tmp.getRoot().toPath();
            write(dir, "config.properties", "toolConfigXmlPath=./tool.xml\nmethod=POST\nURL=" + server.url() + "\n");
            // The steps list names three files separated by @, and each carries its own MsgID so
            // the assertions can tell which request is which.
            write(dir, "tool.xml", "<config><head><Content-Type>application/vnd.syncml+xml</Content-Type></head>"
                    + "<steps>s1.xml@s2.xml@s3.xml</steps></config>");
            for (int i = 1; i <= 3; i++) {
                write(dir, "s" + i + ".xml", "<SyncML><SyncHdr><MsgID>" + i + "</MsgID></SyncHdr><SyncBody/></SyncML>");
            }
            Process p = start(dir);
            // Output is read to its end before waitFor, so a child that fills the pipe cannot
            // block while the test waits; the text also serves as the assertion message.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 0, p.waitFor());

            List<StepServer.Step> steps = server.steps();
            assertEquals(out, 3, steps.size());
            // The first step goes to the stub's "/sync" path; later steps must follow the previous
            // response, as checked below.
            assertEquals("/sync", steps.get(0).path());
            for (int i = 0; i < 3; i++) {
                assertTrue(steps.get(i).body(), steps.get(i).body().contains("<MsgID>" + (i + 1) + "</MsgID>"));
                assertEquals("application/vnd.syncml+xml", steps.get(i).contentType());
                // the saved request copy inflates back to exactly what the step sent
                String suffix = "_step_" + (i + 1) + "_request_gzip.txt";
                // Exactly one file in the request folder may end with this step's suffix, so the
                // tool must save one copy per step.
                File[] copy = dir.resolve("request").toFile().listFiles((d, name) -> name.endsWith(suffix));
                assertEquals(1, copy.length);
                // InflaterInputStream reads zlib-wrapped deflate data, so the saved copy is
                // expected in that format rather than with a gzip header. Inflated as UTF-8, it
                // must equal the body the stub received.
                try (InputStream in = new InflaterInputStream(new FileInputStream(copy[0]))) {
                    assertEquals(steps.get(i).body(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                if (i > 0) {
                    // Step i must go to the path of the URI the stub returned for step i-1, so the
                    // tool moves on to the address the server named instead of reusing the first
                    // URL.
                    assertEquals(URI.create(steps.get(i - 1).respUri()).getPath(), steps.get(i).path());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** A step answered with a plain error page ends the run as that step's failure. */
    @Test
    public void aStepAnsweredWithAPlainErrorPageFails() throws Exception {
        StepServer server = StepServer.start();
        try {
            Path dir = tmp.getRoot().toPath();
            // The run's URL gets an extra path under the stub; with one step, the test expects
            // exit code 1 and "Step 1 failed" in the output.
            write(dir, "config.properties", "toolConfigXmlPath=./tool.xml\nmethod=POST\nURL=" + server.url() + "/S9/2\n");
            write(dir, "tool.xml", "<config><head><Content-Type>application/vnd.syncml+xml</Content-Type></head>"
                    + "<steps>s1.xml</steps></config>");
            write(dir, "s1.xml", "<SyncML><SyncHdr><MsgID>1</MsgID></SyncHdr><SyncBody/></SyncML>");
            Process p = start(dir);
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 1, p.waitFor());
            assertTrue(out, out.contains("Step 1 failed"));
        } finally {
            server.stop();
        }
    }

    private static Process start(Path dir) throws IOException {
        // The child uses the same java binary and class path as the test and runs in dir so it
        // finds config.properties there; stderr is merged into stdout so one stream holds all
        // output.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), GzipTool.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** A network stream hands its bytes over in pieces, so available() is not the whole response. */
    @Test
    public void writeTempKeepsTheWholeStream() throws Exception {
        // SequenceInputStream.available() reports only the current sub-stream, 3 here, so a writer
        // that trusted it would save just {1, 2, 3}; the assertion needs all five bytes.
        byte[] a = {1, 2, 3}, b = {4, 5};
        File f = ReadXml.writeTemp(new SequenceInputStream(new ByteArrayInputStream(a), new ByteArrayInputStream(b)),
                tmp.getRoot().getPath(), "response", "t");
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(f.toPath()));
    }

    private static void write(Path dir, String name, String text) throws IOException {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }
}
