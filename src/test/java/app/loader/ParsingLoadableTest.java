/*
 * Checks one load of a ParsingLoadable over an in-memory byte source: the parser reads the opened
 * stream, and the loadable keeps both the parsed result and its Uri.
 */
package app.loader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.ByteArrayDataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** load() opens the source, hands its stream to the parser and keeps the parsed result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParsingLoadableTest {

    @Test
    public void loadParsesTheSourceData() throws Exception {
        // Two lines of text, so a parser that stops early shows that the result is the parser's
        // return value and not the whole stream.
        byte[] data = "first line\nsecond".getBytes(StandardCharsets.UTF_8);
        ParsingLoadable<String> loadable = new ParsingLoadable<>(
                new ByteArrayDataSource(data), Uri.parse("data://text"), 4,
                (uri, in) -> new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).readLine());

        loadable.load();

        // readLine stops at the first newline, so "second" never reaches the result.
        assertEquals("first line", loadable.getResult());
        assertEquals(Uri.parse("data://text"), loadable.getUri());
    }
}
