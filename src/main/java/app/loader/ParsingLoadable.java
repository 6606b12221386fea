package app.loader;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Clock;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.StatsDataSource;

/**
 * A {@link Loader.Loadable} for loading {@link DataSpec}s that need to be parsed into an object.
 *
 * @param <T> The type of the object being loaded.
 */
public final class ParsingLoadable<T> implements Loader.Loadable {

    /** Parses the loaded data into an object. */
    public interface Parser<T> {

        /**
         * Parses a response read from a {@link InputStream}.
         *
         * @param uri The URI that provided the input.
         * @param inputStream The {@link InputStream} from which data should be read.
         * @return The parsed object.
         */
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    /** The processed type. */
    public final int type;

    /** Value taken from {@link Clock} when the instance is created. */
    public final long loadStartTime;

    /** A data spec defining the data to be loaded. */
    public final DataSpec dataSpec;

    private final StatsDataSource dataSource;
    private final Parser<? extends T> parser;

    /**
     * Volatile because load() writes it on the loading thread while getResult() may be called from
     * another thread.
     */
    private volatile T result;

    /**
     * Creates a new instance for loading the resource defined by {@code uri}.
     *
     * <p>When {@link #load()} is called the {@code parser} will be used to parse the data from the
     * data source into an object.
     *
     * @param dataSource The data source to read the data.
     * @param uri The {@link Uri} of the data.
     * @param type See {@link #type}.
     * @param parser Parses the object.
     */
    public ParsingLoadable(
            DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this(
                dataSource,
                new DataSpec.Builder()
                        .setUri(uri)
                        .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                        .build(),
                type,
                parser);
    }

    /**
     * Creates a new instance for loading data based on the specified {@link DataSpec}.
     *
     * <p>When {@link #load()} is called the {@code parser} will be used to parse the data from the
     * data source into an object.
     *
     * @param dataSource The data source to read the data.
     * @param dataSpec The data spec defining the data to be loaded.
     * @param type See {@link #type}.
     * @param parser Parses the object.
     */
    public ParsingLoadable(
            DataSource dataSource, DataSpec dataSpec, int type, Parser<? extends T> parser) {
        // Wrapped so that bytes read, the last opened URI and response headers can be queried
        // after the load.
        this.dataSource = new StatsDataSource(dataSource);
        this.dataSpec = dataSpec;
        this.type = type;
        this.parser = parser;
        // Taken when the instance is created, not when load() starts.
        loadStartTime = Clock.DEFAULT.elapsedRealtime();
    }

    /** Returns the URI from which the data was loaded. */
    public Uri getUri() {
        return dataSource.getLastOpenedUri();
    }

    /** Returns the response headers of the load. */
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource.getResponseHeaders();
    }

    /**
     * Returns the loaded object, or null if an object has not yet been loaded.
     */
    public final T getResult() {
        return result;
    }


    /**
     * Returns the number of bytes that have been loaded.
     */
    public long getBytesRead() {
        return dataSource.getBytesRead();
    }

    // Loadable implementation.

    @Override
    public final void cancelLoad() {}

    /**
     * Runs on the loader thread. If open() or parse() throws, the stream is still closed and
     * result keeps its earlier value, which is null on a first attempt.
     */
    @Override
    public final void load() throws IOException {
        // Zeroed first so getBytesRead() counts only this attempt, not bytes from an earlier
        // attempt on the same instance.
        dataSource.resetBytesRead();
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            inputStream.open();
            // Read only after open(), so the URI handed to the parser comes from the opened
            // source.
            Uri uri = Assertions.checkNotNull(dataSource.getUri());
            result = parser.parse(uri , inputStream);
        } finally {
            Util.closeQuietly(inputStream);
        }
    }
}
