package o3;

import l3.b0_2;
import l3.e_2;
import l3.s_2;
import l3.y_2;

/** Seeks in FLAC stream using binary search. */
final class FlacBinarySearchSeeker extends e_2 {

  /**
   * Constructs an instance.
   *
   * @param streamInfo Metadata of this stream.
   * @param blockingStrategy The blocking strategy of the stream.
   * @param firstFramePosition Position of the first frame in the stream.
   * @param inputLength Length of the input stream.
   */
  public FlacBinarySearchSeeker(
      b0_2 streamInfo, int blockingStrategy, long firstFramePosition, long inputLength) {
    super(
        streamInfo::i,
        new FlacTimestampSeeker(streamInfo, blockingStrategy),
        streamInfo.f(),
        0L,
        streamInfo.j,
        firstFramePosition,
        inputLength,
        streamInfo.d(),
        Math.max(6, streamInfo.c));
  }

  /** Flac timestamp seeker that seeks to the nearest frame. */
  private static final class FlacTimestampSeeker implements e_2.f_2 {

    private final b0_2 streamInfo;
    private final int blockingStrategy;
    private final y_2.a_2 frameInfo;

    private FlacTimestampSeeker(b0_2 streamInfo, int blockingStrategy) {
      this.streamInfo = streamInfo;
      this.blockingStrategy = blockingStrategy;
      this.frameInfo = new y_2.a_2();
    }

    @Override
    public e_2.e_3 a(s_2 input, long targetSampleIndex) {
      // Captured before any peeking, so the result for a target before the left frame can point
      // back to where this search began.
      long searchPosition = input.getPosition();

      // Find start of frame.
      long leftFrameSampleIndex = findNextFrame(input);
      long leftFramePosition = input.getPeekPosition();

      // Find start of next frame.
      input.advancePeekPosition(Math.max(6, streamInfo.c));
      long rightFrameSampleIndex = findNextFrame(input);
      long rightFramePosition = input.getPeekPosition();

      // The target lies in the range [leftFrameSampleIndex, rightFrameSampleIndex).
      if (leftFrameSampleIndex <= targetSampleIndex && rightFrameSampleIndex > targetSampleIndex) {
        // The left frame contains the target sample.
        return e_2.e_3.e(leftFramePosition);
      }

      if (rightFrameSampleIndex <= targetSampleIndex) {
        return e_2.e_3.f(rightFrameSampleIndex, rightFramePosition);
      } else {
        // Reached only when the left frame starts after the target, so searchPosition is passed
        // instead of the frame position.
        return e_2.e_3.d(leftFrameSampleIndex, searchPosition);
      }
    }

    @Override
    public void onSeekFinished() {
      l3.f_2.a(this);
    }

    /**
     * Returns streamInfo.j, with the peek position at the end of the input, when no header is
     * found before the last 6 bytes.
     */
    private long findNextFrame(s_2 input) {
      // Advance one byte at a time until a frame header is found or the end of the input is near.
      while (input.getPeekPosition() < input.getLength() - 6
          && !y_2.h(input, streamInfo, blockingStrategy, frameInfo)) {
        input.advancePeekPosition(1);
      }
      if (input.getPeekPosition() >= input.getLength() - 6) {
        // The gap is at most 6 bytes here, so the int cast cannot overflow.
        input.advancePeekPosition((int) (input.getLength() - input.getPeekPosition()));
        return streamInfo.j;
      }
      return frameInfo.a;
    }
  }
}
