/*
 * Hands out FLAC extractors. The no-argument method returns a new array holding one FlacExtractor.
 */
package flac;

import android.net.Uri;

import java.util.Map;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

/** Factory for FLAC extractors. */
public final class FlacExtractorsFactory implements ExtractorsFactory {

  @Override
  public final Extractor[] createExtractors() {
    return FlacExtractor.createExtractors();
  }

  @Override
  public Extractor[] createExtractors(
      Uri uri, Map responseHeaders) {
    // The ExtractorsFactory default ignores the Uri and headers and calls createExtractors(), so
    // this overload also yields a single FlacExtractor.
    return ExtractorsFactory.super.createExtractors(uri, responseHeaders);
  }
}
