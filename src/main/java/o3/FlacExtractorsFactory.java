package o3;

import android.net.Uri;

import java.util.Map;

import l3.r_2;
import l3.w_2;
import l3.x_2;

/** Factory for FLAC extractors. */
public final class FlacExtractorsFactory implements x_2 {

  @Override
  public final r_2[] createExtractors() {
    // Each call returns a new array holding a new extractor.
    return FlacExtractor.createExtractors();
  }

  @Override
  public r_2[] createExtractors(
      Uri uri, Map responseHeaders) {
    return w_2.a(this, uri, responseHeaders);
  }
}
