/*
 * A ByteArrayOutputStream whose getBuffer returns the internal array itself, which may be longer
 * than size(); the copy constructor reserves 32 bytes beyond the copied content.
 */
package com.zalmerix.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ExposedByteArrayOutputStream
  extends ByteArrayOutputStream
{

  ExposedByteArrayOutputStream() {
    super();
  }

  ExposedByteArrayOutputStream(
    ExposedByteArrayOutputStream toCopy)
    throws IOException
  {
    super(toCopy.toByteArray().length + 32);
    write(toCopy.toByteArray());
  }

  byte[] getBuffer() {
    return buf;
  }
}
