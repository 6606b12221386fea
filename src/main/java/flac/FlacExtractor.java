package flac;

import androidx.media3.common.C;
import androidx.media3.common.Metadata;

import androidx.media3.extractor.FlacSeekTableSeekMap;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.FlacFrameReader;
import androidx.media3.extractor.FlacMetadataReader;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.flac.FlacConstants;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.common.util.ParsableByteArray;

import java.io.IOException;

/** Extracts data from FLAC container file. */
public final class FlacExtractor implements Extractor {

  /** Factory for {@link FlacExtractor} instances. */
  public static final ExtractorsFactory FACTORY = new FlacExtractorsFactory();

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
  private final ParsableByteArray buffer = new ParsableByteArray(new byte[32768], 0);
  private final FlacFrameReader.SampleNumberHolder frameInfo;

  private FlacBinarySearchSeeker seeker;
  private ExtractorOutput output;
  private FlacStreamMetadata streamInfo;
  private TrackOutput trackOutput;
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
    frameInfo = new FlacFrameReader.SampleNumberHolder();
    state = READ_ID3_METADATA;
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    FlacMetadataReader.peekId3Metadata(input, /* triggerBuffering= */ false);
    return FlacMetadataReader.checkAndPeekStreamMarker(input);
  }

  @Override
  public void init(ExtractorOutput output) {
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
        seeker.setSeekTargetUs(timeUs);
      }
    }
    // After a seek to a non-zero time the current sample is unknown. readFrameData re-derives it
    // from the stream before any frame is emitted.
    currentSample = timeUs != 0 ? C.INDEX_UNSET : 0;
    frameSize = 0;
    buffer.reset(0);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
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

  private void skipStreamMarker(ExtractorInput input) throws IOException {
    FlacMetadataReader.readStreamMarker(input);
    state = READ_METADATA_BLOCKS;
  }

  private void readMetadataBlocks(ExtractorInput input) throws IOException {
    FlacMetadataReader.FlacStreamMetadataHolder metadataState =
        new FlacMetadataReader.FlacStreamMetadataHolder(streamInfo);
    boolean isLastBlock = false;
    while (!isLastBlock) {
      isLastBlock = FlacMetadataReader.readMetadataBlock(input, metadataState);
      streamInfo = Util.castNonNull(metadataState.flacStreamMetadata);
    }
    Assertions.checkNotNull(streamInfo);
    // readFrameData consumes this many bytes of a frame before looking for the next header. It is
    // never below 6.
    maxFrameSize = Math.max(streamInfo.minFrameSize, FlacConstants.MIN_FRAME_HEADER_SIZE);
    Util.castNonNull(trackOutput)
        .format(streamInfo.getFormat(streamInfoBuffer, metadata));
    state = BUILD_SEEK_MAP;
  }

  private void readId3Metadata(ExtractorInput input) throws IOException {
    metadata = FlacMetadataReader.readId3Metadata(input, /* parseData= */ !skipId3);
    state = READ_STREAM_MARKER_AND_INFO_BLOCK;
  }

  private void readStreamInfoBlock(ExtractorInput input) throws IOException {
    input.peekFully(streamInfoBuffer, 0, streamInfoBuffer.length);
    // The bytes are only peeked and the peek is rewound, so skipStreamMarker starts from the same
    // position.
    input.resetPeekPosition();
    state = READ_STREAM_MARKER;
  }

  private void initSeekMap(ExtractorInput input) throws IOException {
    // This must run after all metadata blocks, so input.getPosition() below is the first frame's
    // offset.
    blockingStrategy = FlacMetadataReader.getFrameStartMarker(input);
    Util.castNonNull(output).seekMap(createSeekMap(input.getPosition(), input.getLength()));
    state = READ_FRAMES;
  }

  private SeekMap createSeekMap(long firstFramePosition, long inputLength) {
    Assertions.checkNotNull(streamInfo);
    // Try a seek table first.
    if (streamInfo.seekTable != null) {
      return new FlacSeekTableSeekMap(streamInfo, firstFramePosition);
    }
    // Fall back to binary search.
    if (inputLength != C.LENGTH_UNSET && streamInfo.totalSamples > 0) {
      seeker = new FlacBinarySearchSeeker(streamInfo, blockingStrategy, firstFramePosition, inputLength);
      return seeker.getSeekMap();
    }
    // Fall back to an unseekable map.
    return new SeekMap.Unseekable(streamInfo.getDurationUs());
  }

  private int readFrameData(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    boolean isEndOfInput = false;
    Assertions.checkNotNull(trackOutput);
    Assertions.checkNotNull(streamInfo);

    // While seeker.isSeeking() is true, reading is handed to the seeker instead of frame parsing.
    if (seeker != null && seeker.isSeeking()) {
      return seeker.handlePendingSeek(input, seekPosition);
    }

    // Returns 0 after resolving the sample, so frame reading starts on the next call.
    if (currentSample == C.INDEX_UNSET) {
      currentSample = FlacFrameReader.getFirstSampleNumber(input, streamInfo);
      return 0;
    }

    // Read samples into buffer.
    int limit = buffer.limit();
    // Reads at most the free space after the current limit.
    if (limit < 32768) { // Buffer is not full yet.
      int read =
          input.read(
              buffer.getData(), /* offset= */ limit, 32768 - limit);
      isEndOfInput = read == C.RESULT_END_OF_INPUT;
      if (!isEndOfInput) {
        buffer.setLimit(limit + read);
      } else if (buffer.bytesLeft() == 0) {
        outputFrame();
        return C.RESULT_END_OF_INPUT;
      }
    }

    int initialFrameBufferPosition = buffer.getPosition();
    if (frameSize < maxFrameSize) {
      // The next frame cannot start before the minimum frame size is reached.
      buffer.skipBytes(Math.min(maxFrameSize - frameSize, buffer.bytesLeft()));
    }
    // Leaves the position at the next header, or where the search should resume if it returns
    // INDEX_UNSET.
    long nextFrameFirstSampleNumber = findFrameStart(buffer, isEndOfInput);
    int bytesRead = buffer.getPosition() - initialFrameBufferPosition;

    // Send output
    buffer.setPosition(initialFrameBufferPosition);
    trackOutput.sampleData(buffer, bytesRead);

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
    if (buffer.bytesLeft() < FlacConstants.MAX_FRAME_HEADER_SIZE) {
      // Move the remaining bytes to the start of the buffer.
      int bytesLeft = buffer.bytesLeft();
      System.arraycopy(buffer.getData(), buffer.getPosition(), buffer.getData(), 0, bytesLeft);
      buffer.setPosition(0);
      buffer.setLimit(bytesLeft);
    }
    return 0;
  }

  /** Creates a new FlacExtractor. */
  public static Extractor[] createExtractors() {
    return new Extractor[] {new FlacExtractor()};
  }

  private void outputFrame() {
    // Multiplying first keeps precision. For example, sample 88200 with sampleRate = 44100 gives
    // 2,000,000 us.
    long timeUs = currentSample * C.MICROS_PER_SECOND / Util.castNonNull(streamInfo).sampleRate;

    // Every frame is flagged as a key frame, and its size covers all bytes sent since the previous
    // frame.
    Util.castNonNull(trackOutput).sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, frameSize, 0, null);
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
  private long findFrameStart(ParsableByteArray nextFrameData, boolean atEndOfInput) {
    Assertions.checkNotNull(streamInfo);

    int initialNextFrameDataPosition = nextFrameData.getPosition();

    // Search in the data for the next synchronization code.
    int searchPosition;
    // Each candidate needs 16 bytes after it, so a full header can be checked without running out
    // of data.
    for (searchPosition = initialNextFrameDataPosition;
        searchPosition <= nextFrameData.limit() - FlacConstants.MAX_FRAME_HEADER_SIZE;
        searchPosition++) {
      nextFrameData.setPosition(searchPosition);
      if (FlacFrameReader.checkAndReadFrameHeader(
          nextFrameData, streamInfo, blockingStrategy, frameInfo)) {
        nextFrameData.setPosition(searchPosition);
        return frameInfo.sampleNumber;
      }
    }
    if (atEndOfInput) {
      // Near the end of the input, a frame header may be shorter than a full header.
      for (; searchPosition <= nextFrameData.limit() - maxFrameSize; searchPosition++) {
        nextFrameData.setPosition(searchPosition);
        try {
          boolean foundNextFrame =
              FlacFrameReader.checkAndReadFrameHeader(
                  nextFrameData, streamInfo, blockingStrategy, frameInfo)
              && nextFrameData.getPosition() <= nextFrameData.limit();
          if (foundNextFrame) {
            nextFrameData.setPosition(searchPosition);
            return frameInfo.sampleNumber;
          }
        } catch (IndexOutOfBoundsException e) {
          // Do nothing. We've reached the end of the data.
        }
      }
      // No header was found at end of input, so all remaining bytes go to the current frame.
      nextFrameData.setPosition(nextFrameData.limit());
    } else {
      // Resume the search from here once more data is available.
      nextFrameData.setPosition(searchPosition);
    }
    return C.INDEX_UNSET;
  }
}
