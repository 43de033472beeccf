/*
 * Encodes bytes to Base64 text and back using two lookup tables that are built from the
 * 64-character alphabet on the first call to encode or decode. encode packs each 3-byte group into
 * four alphabet characters, pads the last group with '=', and inserts the eol character once a
 * line holds 64 characters. decode reverses the mapping and stops at the first group whose third
 * or fourth character is '='.
 */
package jp.ac.ixteria.db.common;

public final class Base64 {

    private static final String base64_encode_sequence="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final byte[] base64_encode_table = new byte[64];
    /**
     * Indexed by an unsigned character code, it holds the 6-bit value of each alphabet character;
     * entries for other codes keep Java's default of 0.
     */
    private static final byte[] base64_decode_table = new byte[256];
    private static boolean base64_decode_table_initialized = false;
    private static final int BASE64_CPL = 64;

    /**
     * Fills both tables once, and the flag makes later calls return at once. Both public entry
     * points call this first, since an unfilled table maps everything to 0.
     */
    private static void initializeTable() {
        if (!base64_decode_table_initialized) {
            for (int i = 0; i < 64; i++) {
                base64_encode_table[i] = (byte) base64_encode_sequence.charAt(i);
                base64_decode_table[base64_encode_table[i]] = (byte) i;
            }
            base64_decode_table_initialized = true;
        }
    }

    public static String encode(byte[] src,char eol) {
        initializeTable();
        int slen = src.length;
        // Sizes the output with room for line breaks: for 5 input bytes, (5+2)/3*4 = 8 characters
        // plus (8+64)/64 = 1 slot for an eol gives 9. The copy at the end trims the array to di.
        int dlen = (slen + 2) / 3 * 4;
        dlen += (dlen + BASE64_CPL) / BASE64_CPL;
        byte[] dst = new byte[dlen];
        int di = 0;
        int si = 0;
        int cnt = 0;
        for (int i = 0; i < slen; i += 3) {
            // An eol goes before a group only once 64 characters sit on the line, so the text
            // never ends with a break; an eol of 0 turns breaks off.
            if (cnt >= BASE64_CPL && eol != 0) {
                dst[di++] = (byte) eol;
                cnt = 0;
            }
            int c1 = ((i < slen) ? src[si++] : 0) & 0xff;
            int c2 = ((i + 1 < slen) ? src[si++] : 0) & 0xff;
            int c3 = ((i + 2 < slen) ? src[si++] : 0) & 0xff;
            // The branch depends on how many bytes remain. Three bytes give four characters, two
            // give three characters and '=', and one gives two characters and '=='. The shorter
            // cases can only be the last group, so they break. For a lone byte 0x4D, c1>>2 = 19
            // and (0x4D&3)<<4 = 16 select alphabet positions 19 and 16.
            if (i + 2 < slen) {
                dst[di++] = base64_encode_table[c1 >> 2];
                dst[di++] = base64_encode_table[((c1&0x3)<< 4)|(c2 >> 4)];
                dst[di++] = base64_encode_table[((c2&0xf)<<2)|(c3>>6) ];
                dst[di++] = base64_encode_table[c3 & 0x3f];
                cnt += 4;
            } else if (i + 1 < slen) {
                dst[di++] = base64_encode_table[c1 >> 2];
                dst[di++] = base64_encode_table[((c1&0x3)<< 4)|(c2 >> 4)];
                dst[di++] = base64_encode_table[((c2&0xf)<<2)|(c3>>6) ];
                dst[di++] = '=';
                break;
            } else {
                dst[di++] = base64_encode_table[c1 >> 2];
                dst[di++] = base64_encode_table[((c1&0x3)<< 4)|(c2 >> 4)];
                dst[di++] = '=';
                dst[di++] = '=';
                break;
            }
        }
        byte[] d = new byte[di];
        System.arraycopy(dst, 0, d, 0, di);
        return new String(d);
    }

    public static String encode(byte[] src) {
        return encode(src,'\n');
    }

    public static byte[] decode(String s) {
        initializeTable();
        s=TextUtility.textToOneWord(s);
        byte[] src=s.getBytes();
        int slen = src.length;
        // Takes an upper bound of 3 bytes per 4 characters, so 8 characters allow 6 bytes; padding
        // lowers the real count, and the final copy trims to di.
        int dlen = (slen + 3) / 4 * 3;
        byte[] dst = new byte[dlen];
        int si = 0;
        int di = 0;
        for (int i = 0; i < slen; i += 4) {
            int c1 = base64_decode_table[((i < slen) ? src[si++] : '=') & 0xff];
            int c2 = base64_decode_table[((i+1 < slen) ? src[si++] : '=') & 0xff];
            // padding is detected on the raw characters, not on the decoded values
            int s3 = (i+2 < slen) ? src[si++] : '=';
            int c3 = base64_decode_table[s3 & 0xff];
            int s4 = (i+3 < slen) ? src[si++] : '=';
            int c4 = base64_decode_table[s4 & 0xff];
            // A group ending in one '=' yields two bytes and a group ending in '==' yields one.
            // Either case ends decoding, so any text after the first padded group is ignored.
            if (s4 != '=') {
                // The byte casts keep only the low 8 bits, so c2<<4 contributes just the low four
                // bits of c2.
                dst[di++] = (byte) ((c1<<2)|(c2>>4));
                dst[di++] = (byte) ((c2<<4)|(c3>>2));
                dst[di++] = (byte) ((c3<<6)|c4);
            } else if (s3 != '=') {
                dst[di++] = (byte) ((c1<<2)|(c2>>4));
                dst[di++] = (byte) ((c2<<4)|(c3>>2));
                break;
            } else {
                dst[di++] = (byte) ((c1<<2)|(c2>>4));
                break;
            }
        }
        byte[] d = new byte[di];
        System.arraycopy(dst, 0, d, 0, di);
        return d;
    }

}
