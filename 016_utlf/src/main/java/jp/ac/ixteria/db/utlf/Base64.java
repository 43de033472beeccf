/*
 * Encodes bytes to Base64 text and decodes it back, using two lookup tables filled on the first
 * call to either method. Encoding turns each three input bytes into four characters, pads the last
 * group with '=' and inserts a newline before a group once a line holds 64 characters; decoding
 * strips all whitespace first, then reverses the mapping four characters at a time.
 */
package jp.ac.ixteria.db.utlf;

/**
 * Base64 Encoder & Decoder.
 */
public final class Base64 {

    private static final String base64_encode_sequence = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final byte[] base64_encode_table = new byte[64];
    private static final byte[] base64_decode_table = new byte[256];
    private static boolean base64_decode_table_initialized = false;

    private static void initializeTable()
    {
	if (!base64_decode_table_initialized) {
	    for (int i = 0; i < 64; i++) {
		base64_encode_table[i] = (byte)
		    base64_encode_sequence.charAt(i);
		// Decode entries for characters outside the alphabet, including '=', stay at the array
		// default of zero.
		base64_decode_table[(int)base64_encode_table[i]] = (byte) i;
	    }
	    base64_decode_table_initialized = true;
	}
    }
    
    private static final int BASE64_CPL = 64;

    public static String base64Encode(byte[] src)
    {
	initializeTable();

	int slen = src.length;
	int dlen = ( (slen+2) / 3 ) * 4;
	// Reserves room for line breaks: 5 bytes give 8 characters plus (8+64)/64 = 1 extra slot, 9 in
	// all.
	dlen += (dlen + BASE64_CPL) / BASE64_CPL;
	final byte[] dst = new byte[dlen];
	int di = 0;
	int si = 0;
	int cnt=0;

	for (int i = 0; i < slen; ) {
	    if (cnt >= BASE64_CPL) {
		dst[di++] = (byte) '\n';
		cnt = 0;
	    }
	    int c1 = ((i < slen) ? src[si++] : 0) & 0xff;
	    int c2 = ((i+1 < slen) ? src[si++] : 0) & 0xff;
	    int c3 = ((i+2 < slen) ? src[si++] : 0) & 0xff;
	    if (i+2 < slen) {
		dst[di++] = base64_encode_table[c1 >> 2];
		dst[di++] = base64_encode_table[((c1 & 3) << 4) | (c2 >> 4)];
		dst[di++] = base64_encode_table[((c2 & 0xf) << 2) | (c3 >> 6)];
		dst[di++] = base64_encode_table[c3 & 0x3f];
		cnt += 4;
		i += 3;
	    } else if (i+1 < slen) {
		dst[di++] = base64_encode_table[c1 >> 2];
		dst[di++] = base64_encode_table[((c1 & 3) << 4) | (c2 >> 4)];
		dst[di++] = base64_encode_table[((c2 & 0xf) << 2) | (c3 >> 6)];
		dst[di++] = '=';
		break;
	    } else {
		dst[di++] = base64_encode_table[c1 >> 2];
		dst[di++] = base64_encode_table[((c1 & 3) << 4) | (c2 >> 4)];
		dst[di++] = '=';
		dst[di++] = '=';
		break;
	    }
	}
	// dst can be longer than what was written, so only the first di bytes are kept.
	final byte[] d = new byte[di];
	System.arraycopy(dst, 0, d, 0, di);
	return new String(d);
    }
    
    public static final String makeOnePhrase(String s)
    {
	return s.replaceAll("\\s+","");
    }

    public static byte[] base64Decode(String s)
    {
	initializeTable();

	s = makeOnePhrase(s);
	final byte[] src = s.getBytes();
	int slen = src.length;
	final byte[] dst = new byte[((slen+3)/4) * 3];
	int di = 0;
	int si = 0;
	for (int i = 0; i < slen; ) {
	    int c1 = base64_decode_table[((i < slen) ? src[si++] : '=') & 0xff];
	    int c2 = base64_decode_table[((i+1 < slen) ? src[si++] : '=') & 0xff];
	    // padding is detected on the raw input characters, not the decoded values
	    int s3 = (i+2 < slen) ? src[si++] : '=';
	    int c3 = base64_decode_table[s3 & 0xff];
	    int s4 = (i+3 < slen) ? src[si++] : '=';
	    int c4 = base64_decode_table[s4 & 0xff];
	    // A raw '=' in the fourth place marks a padded final group: one '=' yields two bytes, two
	    // yield one, and decoding stops there, ignoring anything after.
	    if (s4 != '=') {
		// Shifts such as c2 << 4 run past eight bits; the byte cast keeps only the low eight.
		dst[di++] = (byte) ((c1 << 2) | (c2 >> 4));
		dst[di++] = (byte) ((c2 << 4) | (c3 >> 2));
		dst[di++] = (byte) ((c3 << 6) | c4);
		i += 4;
	    } else if (s3 != '=') {
		dst[di++] = (byte) ((c1 << 2) | (c2 >> 4));
		dst[di++] = (byte) ((c2 << 4) | (c3 >> 2));
		break;
	    } else {
		dst[di++] = (byte) ((c1 << 2) | (c2 >> 4));
		break;
	    }
	}
	final byte[] d = new byte[di];
	System.arraycopy(dst, 0, d, 0, di);
	return d;
    }
}
