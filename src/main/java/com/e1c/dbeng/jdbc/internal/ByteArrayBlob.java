/*
 * Read-only java.sql.Blob over an in-memory byte array, using the JDBC convention that byte
 * positions start at 1. Reads, searches and streams all work on one private buffer that only
 * truncate and free replace. The three write methods throw UnsupportedOperationException.
 */
package com.e1c.dbeng.jdbc.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public final class ByteArrayBlob
    implements Blob
{

    private byte[] buf;

    public ByteArrayBlob(byte b[]) {
        // The caller's array is copied, so later changes to it do not reach this blob.
        buf = Arrays.copyOf(b, b.length);
    }

    @Override
    public byte[] getBytes(long pos, int length) {
        // Length is clamped to the bytes left from pos before pos is validated. For example, with
        // 5 bytes, pos 4 and length 10, length becomes 2 and the result holds indexes 3 and 4.
        if (length > buf.length - pos + 1) {
            length = (int) (buf.length - pos + 1);
        }
        if (pos < 1 || (buf.length - pos) < 0)
            throw new IllegalArgumentException(
                "Invalid arguments: position cannot be less than 1 or "
                + "greater than the length of the ByteArrayBlob");
        // Turns the 1-based position into a 0-based index for the copy loop.
        pos--;
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = buf[(int) pos];
            pos++;
        }
        return b;
    }

    @Override
    public long length() {
        return buf.length;
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(buf);
    }

    @Override
    public long position(byte[] pattern, long start)
    {
        // Naive byte-by-byte search that returns a 1-based position. For example, with buf
        // {1,2,1,3}, pattern {1,3} and start 1, the match at index 0 fails at index 1, scanning
        // resumes at index 1, and the full match ends at index 3, giving 3+1-1 = 3.
        if (start < 1 || start > buf.length)
            return -1;
        int pos = (int) start - 1;
        int i = 0;
        long patlen = pattern.length;
        while (pos < buf.length)
        {
            if (pattern[i] == buf[pos])
            {
                if (i + 1  == patlen) {
                    // Converts the index of the last matched byte back to the 1-based position of
                    // the first one.
                    return (pos + 1 - (patlen - 1));
                }
                else {
                    i++;
                    pos++;
                }
            }
            else {
                // restart matching one byte after the start of the partial match
                pos = pos - i + 1;
                i = 0;
            }
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // Reads the whole pattern blob and reuses the byte-array search.
        return position(pattern.getBytes(1, (int)pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream setBinaryStream(long pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void truncate(long length) {
        // Only shortening is allowed; a length of 0 yields an empty buffer, otherwise the first
        // length bytes are kept.
        if (length > buf.length) {
            throw new IllegalArgumentException(
                "Length more than what can be truncated");
        }
        else if ((int) length == 0) {
            buf = new byte[0];
        }
        else {
            buf = getBytes(1, (int) length);
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length)
        throws SQLException
    {
        if (pos < 1 || pos > length()) {
            throw new IllegalArgumentException(
                "Invalid position in BLOB object set");
        }
        // The range must lie wholly inside the data: with 5 bytes and pos 2, the largest allowed
        // length is 5-2+1 = 4.
        if ((length < 1) || (length > buf.length - pos + 1))
            throw new IllegalArgumentException(
                "length is < 1 or pos + length > total number of bytes");
        return new ByteArrayInputStream(
            buf, (int) pos - 1, (int) length);
    }

    @Override
    public void free() {
        buf = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Blobs compare equal when they hold the same bytes, which matches the content-based
        // hashCode.
        if (obj instanceof ByteArrayBlob) {
            ByteArrayBlob other = (ByteArrayBlob) obj;
            if (buf.length == other.buf.length)
                return Arrays.equals(buf, other.buf);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(buf);
    }

}
