// Stand-in for ReadableBuf of a kafka-clients fork (not in Apache kafka-clients): a Readable over a
// buffer whose read position can be moved, with the members 002_org's ReadableByteBuf implements.
package org.apache.kafka.common.protocol;

import java.nio.ByteBuffer;

public interface ReadableBuf extends Readable {

    int position();

    void position(int position);

    void rewind();

    void flip();

    ByteBuffer nioBuffer();

    void close();
}
