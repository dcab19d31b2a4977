/*
 * Reads chunked byte streams through ReplacingInputStream, with the JVM tool-options notice as the
 * pattern and an empty replacement. Each case checks whether the notice is removed, wherever it
 * falls.
 */
package com.normevio.build.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

class ReplacingInputStreamTest {
    static final String NOTICE = "Picked up JAVA_TOOL_OPTIONS: -javaagent:a.jar=OUTDIR=/o";

    static String scrub(InputStream in) throws Exception
    {
        InputStream scrubbed = new ReplacingInputStream(in, NOTICE.getBytes("UTF-8"), new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A seven-byte buffer forces many small reads, so matches that span several read calls get
        // exercised.
        byte[] buf = new byte[7];
        for (int n; (n = scrubbed.read(buf, 0, buf.length)) > 0;)
        {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static InputStream stream(String... parts) throws Exception
    {
        // The parts are chained as SequenceInputStreams, so a single read can return bytes from
        // only one part.
        InputStream in = new ByteArrayInputStream(new byte[0]);
        for (String part : parts)
        {
            in = new SequenceInputStream(in, new ByteArrayInputStream(part.getBytes("UTF-8")));
        }
        return in;
    }

    @Test
    void noticeIsDroppedInMiddleAcrossReadsAndAtEnd() throws Exception
    {
        assertEquals("before\n\nafter", scrub(stream("before\n" + NOTICE + "\nafter")));
        // The notice is split across three parts.
        assertEquals("a\nb\n", scrub(stream("a\nPicked up JAVA_TOOL", "_OPTIONS: -javaagent:a.jar", "=OUTDIR=/o", "b\n")));
        assertEquals("end:", scrub(stream("end:" + NOTICE)));
        // Without its first byte, the notice must pass through unchanged, and so must the trailing
        // partial prefix "Picked" at end of stream.
        assertEquals(NOTICE.substring(1) + " Picked", scrub(stream(NOTICE.substring(1) + " Picked")));
    }
}
