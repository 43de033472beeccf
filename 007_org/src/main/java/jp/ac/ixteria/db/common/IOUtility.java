/*
 * Opens buffered readers over files, URLs and byte arrays, and buffered writers over files, with a
 * charset given by name or as a Charset. When no charset is given, UTF-8 is used. The convenience
 * overloads delegate to the Charset variants. The whole-content helpers copy between files,
 * streams, byte arrays and StringBuffers; their text forms use UTF-8 except the bufferToFile
 * overload that takes a Charset. The name-based overloads report an unknown encoding through
 * UnsupportedEncodingException. Callers own every reader and writer they open and must close it.
 */
package jp.ac.ixteria.db.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Inputstream/outputstreamに関するユーティリティ
 */
public class IOUtility {

    public static final Charset CS_UTF8=Charset.forName("UTF-8");
    public static final Charset CS_ISO8859_1=Charset.forName("ISO-8859-1");
    public static final Charset CS_MS932=Charset.forName("MS932");

    /**
     * Chunk size, in chars or bytes, for the copy loops below.
     */
    public final static int BUFSIZ=8192;
    /**
     * UTF-8 needs at most three bytes per UTF-16 char, so length*3 sizes the output buffer without
     * growth; 10 chars reserve 30 bytes.
     */
    private static final int UCS2toUTF8_RATIO=3;

    
    /**
     * Discards every write, so a writer opened on a null file accepts output and closes without
     * touching the file system.
     */
    private static class NullOutputStream extends OutputStream {
        public NullOutputStream() {
        }
        @Override public void write(int b) throws IOException {
        }
        @Override public void write(byte[] b) throws IOException {
        }
        @Override public void write(byte[] b, int off, int len) throws IOException {
        }
        @Override public void flush() throws IOException {
        }
        @Override public void close() throws IOException {    
        }
    }
    
    /**
     * The OutputStreamWriter sits on a BufferedOutputStream, so bytes reach the file only on flush
     * or close. An existing file is truncated when opened, and a null file yields a writer whose
     * output is dropped.
     */
    public static Writer openWriter(File file,String enc)
    throws  FileNotFoundException,
            SecurityException,
            UnsupportedEncodingException {
        OutputStream os;
        if (file!=null) os=new FileOutputStream(file);
        else            os=new NullOutputStream();
        return new OutputStreamWriter(new BufferedOutputStream(os),enc);
    }

    public static Writer openWriter(File file,Charset cset)
    throws  FileNotFoundException,
            SecurityException {
        OutputStream os;
        if (file!=null) os=new FileOutputStream(file);
        else            os=new NullOutputStream();
        return new OutputStreamWriter(new BufferedOutputStream(os),cset);
    }

    public static Writer openWriter(File file)
    throws  FileNotFoundException,
            SecurityException {
        return openWriter(file,CS_UTF8);
    }

    
    public static PrintWriter openPrintWriter(File file,String enc)
    throws  FileNotFoundException,
            SecurityException,
            UnsupportedEncodingException {
        // Has the same buffering and null-file behavior as openWriter. A PrintWriter records write
        // errors for checkError instead of throwing them.
        return new PrintWriter(openWriter(file,enc));
    }

    public static PrintWriter openPrintWriter(File file,Charset cset)
    throws  FileNotFoundException,
            SecurityException {
        return new PrintWriter(openWriter(file,cset));
    }
    
    public static PrintWriter openPrintWriter(File file)
    throws  FileNotFoundException,
            SecurityException {
        return openPrintWriter(file,CS_UTF8);
    }

    
    public static Reader openReader(byte[] ba,String enc)
    throws  UnsupportedEncodingException {
        return new InputStreamReader(new ByteArrayInputStream(ba),enc);
    }

    public static Reader openReader(byte[] ba,Charset cset) {
        return new InputStreamReader(new ByteArrayInputStream(ba),cset);
    }

    public static Reader openReader(byte[] ba) {
        return openReader(ba,CS_UTF8);
    }

    
    public static Reader openReader(File file, String enc)
    throws  FileNotFoundException,
            SecurityException,
            UnsupportedEncodingException {
        return new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), enc);
    }

    public static Reader openReader(File file, Charset cset)
    throws  FileNotFoundException,
            SecurityException {
        return new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), cset);
    }
    
    public static Reader openReader(File file)
    throws  FileNotFoundException,
            SecurityException {
        return openReader(file,CS_UTF8);
    }

    
    public static Reader openReader(URL url, String enc)
            throws IOException, SecurityException, UnsupportedEncodingException {
        return new InputStreamReader(new BufferedInputStream(url.openStream()), enc);
    }

    public static Reader openReader(URL url, Charset cset)
            throws IOException, SecurityException {
        return new InputStreamReader(new BufferedInputStream(url.openStream()), cset);
    }
    
    public static Reader openReader(URL url)
    throws IOException, SecurityException {
        return openReader(url, CS_UTF8);
    }

    

    public static StringBuffer fileToBuffer(File file)
    throws  IOException {
        // Decodes the file as UTF-8 in chunks of BUFSIZ chars. The StringWriter is presized to the
        // file's byte count, and trimToSize then drops unused capacity.
        Reader reader=openReader(file);
        StringWriter sw=new StringWriter((int)file.length());
        for (;;) {
            char[] buf=new char[BUFSIZ];
            int len=reader.read(buf,0,buf.length);
            if (len<0) break;
            sw.write(buf,0,len);
        }
        reader.close();
        sw.close();
        StringBuffer sb=sw.getBuffer();
        sb.trimToSize();
        return sb;
    }
    
    public static void bufferToFile(File file,CharSequence cseq)
    throws  IOException {
        // The close flushes the buffered stream; without it the text may never reach the file.
        Writer writer=openWriter(file);
        writer.append(cseq);
        writer.close();
    }

    public static void bufferToFile(File file,Charset cset,CharSequence cseq)
    throws  IOException {
        Writer writer=openWriter(file, cset);
        writer.append(cseq);
        writer.close();
    }
    
    public static byte[] fileToByteArray(File file)
    throws IOException {
        // file.length() gives the expected size. A size above Integer.MAX_VALUE cannot fit in one
        // array, so it is rejected before allocating.
        long length=file.length();
        int  len=0;
        if (length>Integer.MAX_VALUE) {
            throw new IOException("fileToByteArray: file is too big to read.");
        }
        byte[] ba=new byte[(int)length];
        if (ba==null||ba.length!=length) {
            throw new IOException("fileToByteArray: can't allocate byte[length="+length+"].");
        }
        // A single read call fills the array, and try-with-resources closes the stream even when
        // read throws.
        try (FileInputStream in=new FileInputStream(file)) {
            len=in.read(ba);
        }
        // Any gap between what that one read returned and the file length is reported as an
        // IOException, rather than returning a partly filled array.
        if (len!=length) {
            throw new IOException("fileToByteArray: could not read whole of file.");
        }
        return ba;
    }

    /**
     * Copies one chunk trimmed to the bytes actually read, so the shared read buffer can be reused
     * for the next read.
     */
    private static class BArray {byte[] ba;int len; BArray(byte[] b,int l) {len=l;ba=Arrays.copyOf(b,l);}}
    public static byte[] inputStreamToByteArray(InputStream in)
    throws IOException {
        // Reads in BUFSIZ chunks until end of stream, then joins them. A 10000-byte stream read as
        // 8192 and 1808 bytes yields one 10000-byte array. The stream is left open for the caller.
        long length=0;
        ArrayList<BArray> list=new ArrayList<>();
        byte[] bb=new byte[BUFSIZ];
        for (;;) {
            int len=in.read(bb,0,BUFSIZ);
            if (len<0) break;
            list.add(new BArray(bb,len));
            length+=len;
        }
        if (length>Integer.MAX_VALUE) {
            throw new IOException("inputStreamToByteArray: file is too big to read.");
        }
        byte[] ba=new byte[(int)length];
        if (ba==null||ba.length!=length) {
            throw new IOException("inputStreamToByteArray: can't allocate byte[length="+length+"].");
        }
        int dstp=0;
        for (BArray b:list) {
            System.arraycopy(b.ba,0,ba,dstp,b.len);
            dstp+=b.len;
        }
        return ba;
    }

    public static void byteArrayToFile(File file,byte[] ba)
    throws IOException {
        // Replaces the file's contents with all of ba.
        FileOutputStream out=new FileOutputStream(file);
        out.write(ba);
        out.close();
    }
    
    public static StringBuffer byteArrayToBuffer(byte[] ba) {
        try {
            // Decodes the whole array as UTF-8 into a writer presized to ba.length chars. Returns
            // null if reading throws an IOException.
            Reader reader=new InputStreamReader(new ByteArrayInputStream(ba),CS_UTF8);
            StringWriter sw=new StringWriter(ba.length);
            for (;;) {
                char[] buf=new char[BUFSIZ];
                int len=reader.read(buf);
                if (len<0) break;
                if (len>0)
                    sw.write(buf,0,len);
            }
            reader.close();
            sw.close();
            StringBuffer sb=sw.getBuffer();
            sb.trimToSize();
            return sb;
        } catch (IOException e) {
            return null;
        }
    }
    
    public static byte[] bufferToByteArray(CharSequence cseq) {
        try {
            ByteArrayOutputStream out=new ByteArrayOutputStream(cseq.length()*UCS2toUTF8_RATIO);
            Writer writer=new OutputStreamWriter(out,CS_UTF8);
            writer.append(cseq);
            // Closing the writer flushes the encoder into out; calling toByteArray before this
            // could miss buffered bytes.
            writer.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
