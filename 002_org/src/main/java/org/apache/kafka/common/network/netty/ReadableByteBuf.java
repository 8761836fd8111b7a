/*
 * Exposes a Netty ByteBuf as Kafka's ReadableBuf so protocol data can be decoded from it.
 * Fixed-width reads go straight to the buffer, while varint reads go through an InputStream over
 * the same buffer, so both kinds advance the one reader index. The reader index at construction is
 * the lower bound for positioning, rewinding and the copy made by nioBuffer. The public
 * constructor retains the buffer and close releases it; slices do neither.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.utils.ByteUtils;

/**
 * Kafka's specific implementation of {@link ReadableBuf} for {@link ByteBuf}.
 * Includes logic wrapping {@link ByteBuf} with input streams while performing
 * tasks like Varint parsing.
 */
public final class ReadableByteBuf implements ReadableBuf, AutoCloseable {
  private final ByteBuf byteBuf;
  /**
   * Reader index when this view was built; position, rewind, flip and nioBuffer all treat it as
   * offset zero.
   */
  private final int initialPosition;
  private final InputStream byteBufInputStream;
  private final boolean ownsBuffer;

  public ReadableByteBuf(final ByteBuf byteBuf) {
    this(byteBuf, true /* takeOwnership */);
  }

  private ReadableByteBuf(final ByteBuf byteBuf, final boolean takeOwnership) {
    ownsBuffer = takeOwnership;
    if (takeOwnership) {
      // retain raises the reference count so the buffer stays valid until close calls release.
      this.byteBuf = byteBuf.retain();
    } else {
      this.byteBuf = byteBuf;
    }
    this.byteBufInputStream = new ByteBufInputStream(byteBuf);
    // Must run after byteBuf is assigned, since position() reads that field.
    this.initialPosition = position();
  }

  private InputStream asInputStream() {
    return byteBufInputStream;
  }

  @Override
  public void close() {
    org.apache.kafka.common.utils.Utils.closeQuietly(byteBufInputStream, "ReadableByteBuf InputStream");
    if (ownsBuffer) {
      byteBuf.release();
    }
  }

  @Override
  public int position() {
    return byteBuf.readerIndex();
  }

  @Override
  public void position(final int pos) {
    if (pos < initialPosition) {
      throw new IndexOutOfBoundsException("Invalid position " + pos);
    }
    byteBuf.readerIndex(pos);
  }

  @Override
  public void rewind() {
    position(initialPosition);
  }

  @Override
  public void flip() {
    // Cuts the readable range at what has been read so far, then returns to the start, so those
    // bytes can be read again.
    byteBuf.writerIndex(byteBuf.readerIndex());
    rewind();
  }

  @Override
  public ByteBuffer nioBuffer() {
    // Copies rather than shares: with the start at 4, the writer index at 20 and the reader at 10,
    // this makes a 16-byte buffer whose position is 6, and the reader index does not move.
    final ByteBuffer duplicate = ByteBuffer.allocate(byteBuf.writerIndex() - initialPosition);
    byteBuf.getBytes(initialPosition, duplicate);
    duplicate.position(position() - initialPosition);
    return duplicate;
  }

  @Override
  public byte readByte() {
    return byteBuf.readByte();
  }

  @Override
  public short readShort() {
    return byteBuf.readShort();
  }

  @Override
  public int readInt() {
    return byteBuf.readInt();
  }

  @Override
  public long readLong() {
    return byteBuf.readLong();
  }

  @Override
  public double readDouble() {
    return Double.longBitsToDouble(readLong());
  }

  @Override
  public byte[] readArray(final int length) {
    final byte[] result = new byte[length];
    byteBuf.readBytes(result);
    return result;
  }

  @Override
  public int readUnsignedVarint() {
    try {
      // ByteUtils.readUnsignedVarint(InputStream) is not public; readVarint reads the same bytes
      // and zigzag-decodes them, which this zigzag encoding undoes.
      final int value = ByteUtils.readVarint(asInputStream());
      // For example, the raw bytes for 3 come back from readVarint as -2, and (-2 << 1) ^ (-2 >>
      // 31) = -4 ^ -1 = 3.
      return (value << 1) ^ (value >> 31);
    } catch (IOException ex) {
      // Wrapped because this override declares no checked exceptions.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public ByteBuffer readByteBuffer(final int length) {
    return byteBuf.readSlice(length).nioBuffer();
  }

  @Override
  public int readVarint() {
    try {
      return ByteUtils.readVarint(asInputStream());
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public long readVarlong() {
    try {
      return ByteUtils.readVarlong(asInputStream());
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public int remaining() {
    return byteBuf.readableBytes();
  }

  @Override
  public org.apache.kafka.common.protocol.Readable slice() {
    // The slice does not retain the underlying buffer and does not release it on close.
    return new ReadableByteBuf(byteBuf.slice(), false /* takeOwnership */);
  }

  int refCnt() {
    return byteBuf.refCnt();
  }
}
