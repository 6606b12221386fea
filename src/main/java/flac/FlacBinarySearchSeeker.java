package flac;

import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.FlacFrameReader;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.flac.FlacConstants;

import java.io.IOException;

/** Seeks in FLAC stream using binary search. */
final class FlacBinarySearchSeeker extends BinarySearchSeeker {

  /**
   * Constructs an instance.
   *
   * @param streamInfo Metadata of this stream.
   * @param blockingStrategy The blocking strategy of the stream.
   * @param firstFramePosition Position of the first frame in the stream.
   * @param inputLength Length of the input stream.
   */
  public FlacBinarySearchSeeker(
      FlacStreamMetadata streamInfo, int blockingStrategy, long firstFramePosition, long inputLength) {
    super(
        streamInfo::getSampleNumber,
        new FlacTimestampSeeker(streamInfo, blockingStrategy),
        streamInfo.getDurationUs(),
        0L,
        streamInfo.totalSamples,
        firstFramePosition,
        inputLength,
        streamInfo.getApproxBytesPerFrame(),
        Math.max(FlacConstants.MIN_FRAME_HEADER_SIZE, streamInfo.minFrameSize));
  }

  /** Flac timestamp seeker that seeks to the nearest frame. */
  private static final class FlacTimestampSeeker implements BinarySearchSeeker.TimestampSeeker {

    private final FlacStreamMetadata streamInfo;
    private final int blockingStrategy;
    private final FlacFrameReader.SampleNumberHolder frameInfo;

    private FlacTimestampSeeker(FlacStreamMetadata streamInfo, int blockingStrategy) {
      this.streamInfo = streamInfo;
      this.blockingStrategy = blockingStrategy;
      this.frameInfo = new FlacFrameReader.SampleNumberHolder();
    }

    @Override
    public TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetSampleIndex)
        throws IOException {
      // Captured before any peeking, so the result for a target before the left frame can point
      // back to where this search began.
      long searchPosition = input.getPosition();

      // Find start of frame.
      long leftFrameSampleIndex = findNextFrame(input);
      long leftFramePosition = input.getPeekPosition();

      // Find start of next frame.
      input.advancePeekPosition(Math.max(FlacConstants.MIN_FRAME_HEADER_SIZE, streamInfo.minFrameSize));
      long rightFrameSampleIndex = findNextFrame(input);
      long rightFramePosition = input.getPeekPosition();

      // The target lies in the range [leftFrameSampleIndex, rightFrameSampleIndex).
      if (leftFrameSampleIndex <= targetSampleIndex && rightFrameSampleIndex > targetSampleIndex) {
        // The left frame contains the target sample.
        return TimestampSearchResult.targetFoundResult(leftFramePosition);
      }

      if (rightFrameSampleIndex <= targetSampleIndex) {
        return TimestampSearchResult.underestimatedResult(rightFrameSampleIndex, rightFramePosition);
      } else {
        // Reached only when the left frame starts after the target, so searchPosition is passed
        // instead of the frame position.
        return TimestampSearchResult.overestimatedResult(leftFrameSampleIndex, searchPosition);
      }
    }

    @Override
    public void onSeekFinished() {
      BinarySearchSeeker.TimestampSeeker.super.onSeekFinished();
    }

    /**
     * Returns streamInfo.totalSamples, with the peek position at the end of the input, when no
     * header is found before the last 6 bytes.
     */
    private long findNextFrame(ExtractorInput input) throws IOException {
      // Advance one byte at a time until a frame header is found or the end of the input is near.
      while (input.getPeekPosition() < input.getLength() - FlacConstants.MIN_FRAME_HEADER_SIZE
          && !FlacFrameReader.checkFrameHeaderFromPeek(input, streamInfo, blockingStrategy, frameInfo)) {
        input.advancePeekPosition(1);
      }
      if (input.getPeekPosition() >= input.getLength() - FlacConstants.MIN_FRAME_HEADER_SIZE) {
        // The gap is at most 6 bytes here, so the int cast cannot overflow.
        input.advancePeekPosition((int) (input.getLength() - input.getPeekPosition()));
        return streamInfo.totalSamples;
      }
      return frameInfo.sampleNumber;
    }
  }
}
