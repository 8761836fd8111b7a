package com.alnetro.hdfs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Framing of an extractor program's standard streams: a string is one UTF-8 line ended by '\n'
 * (or by the end of the stream); raw bytes run to the end of the stream. Output is written as is.
 */
public class StdHelper {
  public static String readString(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    // Byte by byte, so that nothing after the line is taken from the stream.
    while ((b = in.read()) != -1 && b != '\n') {
      line.write(b);
    }
    return line.toString(StandardCharsets.UTF_8);
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    return in.readAllBytes();
  }

  public static void outputBytes(byte[] bytes, PrintStream out) {
    out.write(bytes, 0, bytes.length);
    out.flush();
  }
}
