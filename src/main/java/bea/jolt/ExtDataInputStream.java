package bea.jolt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

class ExtDataInputStream extends DataInputStream {
  private static final int BUFSIZ = 256;
  
    /**
     * Creates a DataInputStream that uses the specified
     * underlying InputStream.
     *
     * @param  in   the specified input stream
     */
    ExtDataInputStream(InputStream in) {
	super(in);
    }

  /**
   * Reads in a string that has been encoded using a
   * modified UTF-8 format. The string length is passed as an int.
   *
   * @return     a Unicode string.
   * @exception  IOException              if an I/O error occurs.
   * @exception  UTFDataFormatException   if the bytes do not represent 
   *               valid modified UTF-8 encoding of a Unicode string.
   */
    final String readUTF4() throws IOException {
	return(readUTF4(this));
    }
    
    /**
     * Reads in a string that has been encoded using a
     * modified UTF-8 format. The string length is passed as an int.
     *
     * @param      in   a data input stream.
     * @return     a Unicode string.
     * @exception  IOException              if an I/O error occurs.
     * @exception  UTFDataFormatException   if the bytes do not represent 
     *               valid modified UTF-8 encoding of a Unicode string.
     */
    static final String readUTF4(DataInput in) throws IOException {
	// The length is a 4-byte byte count, not the 2-byte count used by DataInputStream.readUTF.
	int utflen = in.readInt();
	if (utflen < 0)
	    throw new UTFDataFormatException();
	// The initial capacity is capped so a large declared length does not allocate a large buffer
	// up front.
	StringBuffer str = new StringBuffer(Math.min(utflen, BUFSIZ));
	int b, b2, b3;
	// Starting at BUFSIZ forces a fill before the first byte is read.
	int bufidx = BUFSIZ;
	byte[] buf = new byte[BUFSIZ];
	
	while (utflen > 0) {
	    if(bufidx >= BUFSIZ) {
		// Never reads past the declared length. For example, utflen 300 reads 256 bytes, then 44.
		in.readFully(buf, 0, Math.min(utflen, BUFSIZ));
		bufidx = 0;
	    }
	    b = buf[bufidx++] & 0xFF;
	    switch (b >> 4) {
	    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		// 0xxxxxxx
		utflen--;
		str.append((char)b);
		break;
	    case 12: case 13:
		// 110x xxxx   10xx xxxx
		if((utflen - 2) < 0)
		    throw new UTFDataFormatException();
		utflen--;
		// A multi-byte sequence can straddle a chunk boundary, so the buffer is refilled
		// mid-sequence. utflen has already been reduced, so the refill size counts only the bytes
		// still owed.
		if(bufidx >= BUFSIZ) {
		    in.readFully(buf, 0, Math.min(utflen, BUFSIZ));
		    bufidx = 0;
		}
		b2 = buf[bufidx++] & 0xFF;
		if ((b2 & 0xC0) != 0x80)
		    throw new UTFDataFormatException();
		utflen--;
		// For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
		str.append((char)(((b & 0x1F) << 6) |
				  ((b2 & 0x3F) << 0)));
		break;
	    case 14:
		// 1110 xxxx  10xx xxxx  10xx xxxx
		if((utflen - 3) < 0)
		    throw new UTFDataFormatException();
		utflen--;
		if(bufidx >= BUFSIZ) {
		    in.readFully(buf, 0, Math.min(utflen, BUFSIZ));
		    bufidx = 0;
		}
		b2 = buf[bufidx++] & 0xFF;
		utflen--;
		if(bufidx >= BUFSIZ) {
		    in.readFully(buf, 0, Math.min(utflen, BUFSIZ));
		    bufidx = 0;
		}
		b3 = buf[bufidx++] & 0xFF;
		if (((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80))
		    throw new UTFDataFormatException();
		utflen--;
		// Three bytes yield one 16-bit char. Lead bytes 0xF0 and above fall to the default case
		// and are rejected.
		str.append((char)(((b  & 0x0F) << 12) |
				  ((b2 & 0x3F) << 6) |
				  ((b3 & 0x3F) << 0)));
		break;
	    default:
		// 10xx xxxx,  1111 xxxx
		throw new UTFDataFormatException();
	    }
	}
	// The number of chars produced may be less than utflen
	return (str.toString());
    }
    
    /**
     * Reads a string preceded by a format byte: 0 for modified UTF-8
     * with an int length, 1 for a sequence of chars whose byte length
     * is given as an int.
     *
     * @return the string read from the input stream.
     * @exception  IOException  if an I/O error occurs or the format
     *             byte is unknown.
     */
    public final String readString() throws IOException {
	byte encstrfmt = readByte();
	if (encstrfmt == 0)
	    return readUTF4(this);
	else if (encstrfmt == 1)
	    {
		// Each readChar consumes 2 bytes, so 10 bytes give 5 chars. A negative length gives no
		// chars, and the Math.max keeps the capacity legal.
		int slen = (readInt() / 2);
		StringBuffer s = new StringBuffer(Math.max(0, Math.min(slen, BUFSIZ)));
		while (--slen >= 0)
		    s.append(readChar());
		return new String(s);
	    }
	else
	    throw new IOException("Unknown string encoding format");
    }

    /**
     * Reads an encoded string preceded by a format byte, which must be 2,
     * and an int byte length.
     *
     * @return the decoded string.
     * @exception  IOException  if an I/O error occurs or the format
     *             byte is unknown.
     */
    public final String readStringenc() throws IOException {
	byte strfmt = readByte();
	if(strfmt != 2)
	    throw new IOException("Unknown string encoding format");
	int blen = readInt();
	byte[] sbuf = new byte[blen];
	readFully(sbuf, 0, blen);
	return SBuffer.getString(sbuf, 0, blen);
    }

}
