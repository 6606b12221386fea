package o3;

import androidx.media3.common.C;
import androidx.media3.common.Metadata;

import l3.a0_2;
import l3.b0_2;
import l3.l0_2;
import l3.p0_2;
import l3.r_2;
import l3.s_2;
import l3.t_2;
import l3.x_2;
import l3.y_2;

import s2.a_2;
import s2.m0_2;
import s2.z_2;

/** Extracts data from FLAC container file. */
public final class FlacExtractor implements r_2 {

  /** Factory for {@link FlacExtractor} instances. */
  public static final x_2 FACTORY = new FlacExtractorsFactory();

  // Extractor states
  private static final int READ_ID3_METADATA = 0;
  private static final int READ_STREAM_MARKER_AND_INFO_BLOCK = 1;
  private static final int READ_STREAM_MARKER = 2;
  private static final int READ_METADATA_BLOCKS = 3;
  private static final int BUILD_SEEK_MAP = 4;
  private static final int READ_FRAMES = 5;

  private final boolean skipId3;
  /**
   * 42 bytes: the 4-byte FLAC marker, a 4-byte block header and the 34-byte STREAMINFO body.
   */
  private final byte[] streamInfoBuffer = new byte[42];
  /**
   * 32768 is repeated in readFrameData as the capacity, and the limit marks how much of the array
   * is filled.
   */
  private final z_2 buffer = new z_2(new byte[32768], 0);
  private final y_2.a_2 frameInfo;

  private FlacBinarySearchSeeker seeker;
  private t_2 output;
  private b0_2 streamInfo;
  private p0_2 trackOutput;
  private int blockingStrategy;
  private int maxFrameSize;
  private Metadata metadata;

  private int state;
  private long currentSample;
  private int frameSize;

  /** Constructs an instance with flags = 0. */
  public FlacExtractor() {
    this(/* flags= */ 0);
  }

  /**
   * Constructs an instance.
   *
   * @param flags Flags that control the extractor's behavior.
   */
  public FlacExtractor(int flags) {
    // Bit 1 disables parsing of ID3 metadata.
    skipId3 = (flags & 1) != 0;
    frameInfo = new y_2.a_2();
    state = READ_ID3_METADATA;
  }

  @Override
  public boolean d(s_2 input) {
    l3.z_2.c(input, /* triggerBuffering= */ false);
    return l3.z_2.a(input);
  }

  @Override
  public void b(t_2 output) {
    this.output = output;
    trackOutput = output.track(/* id= */ 0, C.TRACK_TYPE_AUDIO);
    output.endTracks();
  }

  @Override
  public void seek(long position, long timeUs) {
    // Seeking to the start replays the whole header parse from ID3 onward. Other positions keep
    // the parsed state and pass timeUs only to an existing seeker.
    if (position == 0) {
      state = READ_ID3_METADATA;
    } else {
      if (seeker != null) {
        seeker.h(timeUs);
      }
    }
    // After a seek to a non-zero time the current sample is unknown. readFrameData re-derives it
    // from the stream before any frame is emitted.
    currentSample = timeUs != 0 ? C.INDEX_UNSET : 0;
    frameSize = 0;
    buffer.L(0);
  }

  @Override
  public int c(s_2 input, l0_2 seekPosition) {
    // Every step except READ_FRAMES returns 0, so the caller invokes this again for the next
    // state.
    switch (state) {
      case READ_ID3_METADATA:
        readId3Metadata(input);
        return 0;
      case READ_STREAM_MARKER_AND_INFO_BLOCK:
        readStreamInfoBlock(input);
        return 0;
      case READ_STREAM_MARKER:
        skipStreamMarker(input);
        return 0;
      case READ_METADATA_BLOCKS:
        readMetadataBlocks(input);
        return 0;
      case BUILD_SEEK_MAP:
        initSeekMap(input);
        return 0;
      case READ_FRAMES:
        return readFrameData(input, seekPosition);
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public void release() {
    // Do nothing
  }

  private void skipStreamMarker(s_2 input) {
    l3.z_2.i(input);
    state = READ_METADATA_BLOCKS;
  }

  private void readMetadataBlocks(s_2 input) {
    l3.z_2.a_2 metadataState =
        new l3.z_2.a_2(streamInfo);
    boolean isLastBlock = false;
    while (!isLastBlock) {
      isLastBlock = l3.z_2.e(input, metadataState);
      streamInfo = m0_2.j(metadataState.a);
    }
    a_2.e(streamInfo);
    // readFrameData consumes this many bytes of a frame before looking for the next header. It is
    // never below 6.
    maxFrameSize = Math.max(streamInfo.c, 6);
    m0_2.j(trackOutput)
        .b(streamInfo.g(streamInfoBuffer, metadata));
    state = BUILD_SEEK_MAP;
  }

  private void readId3Metadata(s_2 input) {
    metadata = l3.z_2.d(input, /* parseData= */ !skipId3);
    state = READ_STREAM_MARKER_AND_INFO_BLOCK;
  }

  private void readStreamInfoBlock(s_2 input) {
    input.peekFully(streamInfoBuffer, 0, streamInfoBuffer.length);
    // The bytes are only peeked and the peek is rewound, so skipStreamMarker starts from the same
    // position.
    input.resetPeekPosition();
    state = READ_STREAM_MARKER;
  }

  private void initSeekMap(s_2 input) {
    // This must run after all metadata blocks, so input.getPosition() below is the first frame's
    // offset.
    blockingStrategy = l3.z_2.b(input);
    m0_2.j(output).f(createSeekMap(input.getPosition(), input.getLength()));
    state = READ_FRAMES;
  }

  private l3.m0_2 createSeekMap(long firstFramePosition, long inputLength) {
    a_2.e(streamInfo);
    // Try a seek table first.
    if (streamInfo.k != null) {
      return new a0_2(streamInfo, firstFramePosition);
    }
    // Fall back to binary search.
    if (inputLength != C.LENGTH_UNSET && streamInfo.j > 0) {
      seeker = new FlacBinarySearchSeeker(streamInfo, blockingStrategy, firstFramePosition, inputLength);
      return seeker.b();
    }
    // Fall back to an unseekable map.
    return new l3.m0_2.b_2(streamInfo.f());
  }

  private int readFrameData(s_2 input, l0_2 seekPosition) {
    boolean isEndOfInput = false;
    a_2.e(trackOutput);
    a_2.e(streamInfo);

    // While seeker.d() is true, reading is handed to the seeker instead of frame parsing.
    if (seeker != null && seeker.d()) {
      return seeker.c(input, seekPosition);
    }

    // Returns 0 after resolving the sample, so frame reading starts on the next call.
    if (currentSample == C.INDEX_UNSET) {
      currentSample = y_2.i(input, streamInfo);
      return 0;
    }

    // Read samples into buffer.
    int limit = buffer.f();
    // Reads at most the free space after the current limit.
    if (limit < 32768) { // Buffer is not full yet.
      int read =
          input.read(
              buffer.d(), /* offset= */ limit, 32768 - limit);
      isEndOfInput = read == C.RESULT_END_OF_INPUT;
      if (!isEndOfInput) {
        buffer.O(limit + read);
      } else if (buffer.a() == 0) {
        outputFrame();
        return C.RESULT_END_OF_INPUT;
      }
    }

    int initialFrameBufferPosition = buffer.e();
    if (frameSize < maxFrameSize) {
      // The next frame cannot start before the minimum frame size is reached.
      buffer.Q(Math.min(maxFrameSize - frameSize, buffer.a()));
    }
    // Leaves the position at the next header, or where the search should resume if it returns
    // INDEX_UNSET.
    long nextFrameFirstSampleNumber = findFrameStart(buffer, isEndOfInput);
    int bytesRead = buffer.e() - initialFrameBufferPosition;

    // Send output
    buffer.P(initialFrameBufferPosition);
    trackOutput.a(buffer, bytesRead);

    frameSize += bytesRead;
    // A following header was found, so the current frame is complete and counting starts over for
    // the next one.
    if (nextFrameFirstSampleNumber != C.INDEX_UNSET) {
      outputFrame();
      frameSize = 0;
      currentSample = nextFrameFirstSampleNumber;
    }
    // findFrameStart's first loop needs 16 bytes after a candidate. Compacting frees room after
    // the limit for the next read.
    if (buffer.a() < 16) {
      // Move the remaining bytes to the start of the buffer.
      int bytesLeft = buffer.a();
      System.arraycopy(buffer.d(), buffer.e(), buffer.d(), 0, bytesLeft);
      buffer.P(0);
      buffer.O(bytesLeft);
    }
    return 0;
  }

  /** Creates a new FlacExtractor. */
  public static r_2[] createExtractors() {
    return new r_2[] {new FlacExtractor()};
  }

  private void outputFrame() {
    // Multiplying first keeps precision. For example, sample 88200 with e = 44100 gives 2,000,000
    // us.
    long timeUs = currentSample * C.MICROS_PER_SECOND / m0_2.j(streamInfo).e;

    // Every frame is flagged as a key frame, and its size covers all bytes sent since the previous
    // frame.
    m0_2.j(trackOutput).c(timeUs, C.BUFFER_FLAG_KEY_FRAME, frameSize, 0, null);
  }

  /**
   * Finds the first sample number of the frame associated with {@code nextFrameData}, or {@link
   * C#INDEX_UNSET} if there isn't one.
   *
   * @param nextFrameData Buffer with the data of the next frame.
   * @param atEndOfInput Whether the data in {@code nextFrameData} is located at the end of the
   *     input stream.
   * @return First sample number of the next frame or {@link C#INDEX_UNSET} if nextFrameData doesn't
   *     contain a frame.
   */
  private long findFrameStart(z_2 nextFrameData, boolean atEndOfInput) {
    a_2.e(streamInfo);

    int initialNextFrameDataPosition = nextFrameData.e();

    // Search in the data for the next synchronization code.
    int searchPosition;
    // Each candidate needs 16 bytes after it, so a full header can be checked without running out
    // of data.
    for (searchPosition = initialNextFrameDataPosition;
        searchPosition <= nextFrameData.f() - 16;
        searchPosition++) {
      nextFrameData.P(searchPosition);
      if (y_2.d(
          nextFrameData, streamInfo, blockingStrategy, frameInfo)) {
        nextFrameData.P(searchPosition);
        return frameInfo.a;
      }
    }
    if (atEndOfInput) {
      // Near the end of the input, a frame header may be shorter than a full header.
      for (; searchPosition <= nextFrameData.f() - maxFrameSize; searchPosition++) {
        nextFrameData.P(searchPosition);
        try {
          boolean foundNextFrame =
              y_2.d(
                  nextFrameData, streamInfo, blockingStrategy, frameInfo)
              && nextFrameData.e() <= nextFrameData.f();
          if (foundNextFrame) {
            nextFrameData.P(searchPosition);
            return frameInfo.a;
          }
        } catch (IndexOutOfBoundsException e) {
          // Do nothing. We've reached the end of the data.
        }
      }
      // No header was found at end of input, so all remaining bytes go to the current frame.
      nextFrameData.P(nextFrameData.f());
    } else {
      // Resume the search from here once more data is available.
      nextFrameData.P(searchPosition);
    }
    return C.INDEX_UNSET;
  }
}
