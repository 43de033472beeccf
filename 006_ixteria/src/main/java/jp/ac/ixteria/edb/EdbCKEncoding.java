/*
 * Guesses a character encoding for a file or a byte array and keeps the text decoded with it. For
 * a file, only the first read of up to 8192 bytes is examined, cut back to its last line break.
 * Pure ASCII plus tab, CR and LF is reported as ASCII. Otherwise each candidate charset is tried
 * in order, first by re-encoding the platform-default decoding and then by a decode and encode
 * round trip with that charset; the first charset whose bytes match the input wins.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbCKEncoding {
	String enc = "";
	String decbody = "";
	
	/**
	 * Order matters: the first charset that matches is the one reported, and a JIS0201 match is
	 * reported as the string null.
	 */
	String[] charset = {"ISO2022JP", "EUC-JP", "SJIS", "MS932", "UTF-8",
		"UTF-16", "UTF-16LE", "UTF-16BE", "JIS0201"};
	
	public EdbCKEncoding(File file){
		byte[] body = getByte(file);
		
		if(body == null){
			// A Java null marks an unreadable file, distinct from the string null returned when no
			// charset fits.
			enc = null;
		} else {
			enc = getEncoding(body);
		}

	}

	public EdbCKEncoding(byte[] body){
		enc = getEncoding(body);
	}
	
	public String getEncoding(){
		return enc;
	}
	
	public String getString(){
		return decbody;
	}

	
	// Reads the head of the file, cut back to the last line break if it has one
	byte[] getByte(File file){
		byte[] body = null;
		try {
			FileInputStream fin = new FileInputStream(file.getPath());
			byte[] buffer = new byte[8192];
			
			int rsize = fin.read(buffer);
			if(rsize <0) return body;
			
			boolean hasline = false;
			for(int i=0; i < rsize; i++){
				if(buffer[i] == '\r' || buffer[i] == '\n'){
					hasline = true;
					break;
				}
			}
			
			// Trims back to the last CR or LF so that a multibyte character cut at the buffer
			// limit is not tested; with no line break, the whole read is kept.
			if(hasline) for(;rsize>0 && (buffer[rsize-1] != '\r' && buffer[rsize-1] != '\n'); rsize--) ;
			
			body = new byte[rsize];
			for(int i=0; i < rsize; i++) body[i] = buffer[i];

			fin.close();
			return body;
						
		} catch (FileNotFoundException ex){
			EDB.notifyMessage("ファイルが見つからないか使用中です．");
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Compares only the common prefix, e.g. {1,2,3} and {1,2} count as equal.
	 */
	boolean compare_array(byte[] diff1, byte[] diff2){
		int len;
		len = diff1.length > diff2.length ? diff2.length : diff1.length;
		int i;
		for(i=0; i < len && diff1[i] == diff2[i]; i++) ;
		if(i == len) return true;
		else return false;
	}
	
	boolean isAscii(byte[] body){
		for(int i=0; i < body.length; i++){
			if(!TextUtility.textIsEnglish(body[i]) && body[i] != '\n' && body[i] != '\r' && body[i] != '\t'){
				return false;
			}
		}
		return true;
	}
	
	String getEncoding(byte[] body){
		if(body == null){
			return "null";
		} else if(isAscii(body)){
			decbody = new String(body);
			return "ASCII";
			
		} else {
			
			for (int i = 0; i < charset.length; i++) {
				try {
					String str = new String(body);
					
					byte[] body2 = str.getBytes(charset[i]);

					
					if(!compare_array(body, body2)){
						continue;
					} else {
						ByteBuffer bb = ByteBuffer.wrap(body2);
						decbody = Charset.forName(charset[i]).decode(bb).toString();
						
						if (charset[i].equals("JIS0201")) {
								return "null";
						} else {
								return charset[i];
						}
					}

				} catch(Exception e){
					e.printStackTrace();
				}
				
			}
			

			for (int i = 0; i < charset.length; i++) {
				try {

					String str = new String(body, charset[i]);
					
					
					byte[] body2 = str.getBytes(charset[i]);
					
					
					if(!compare_array(body, body2)){
						continue;
					} else {
						ByteBuffer bb = ByteBuffer.wrap(body2);
						decbody = Charset.forName(charset[i]).decode(bb).toString();

						if (charset[i].equals("JIS0201")) {
								return "null";
						} else {
								return charset[i];
						}
						
					}
					
				} catch(Exception e){
					e.printStackTrace();

				}
				
			}
			

			return "null";
		}
	}
	
	
}
