/*
 * Holds text that names another resource. The text can be read as a URI or a UTLFId, or resolved
 * through a UTLFResolver to the content object of the UTLF it identifies, with the result
 * optionally cached on the instance.
 */
package jp.ac.ixteria.db.utlf.content;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;

public class UReference extends UString {
	public static final String EN="reference";
	public static final String FQEN=UTLF.getDefaultPrefix()+":"+EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }
	
	@Override
	public String toString(){
		return "UReference(\""+text+"\")";
	}
	
	@Override
	public boolean isReference(){
		return true;
	}

	@Override
	public UReference asReference(){
		return this;
	}
	
	public UReference(){
	}
	
	public UReference(String s){
		setText(s);
	}
	
	public UReference(UTLFId uid){
		setText(uid.toString());
	}
	
	public UReference(URI uri){
		setText(uri.toString());
	}
	
	public URI toURI() throws UTLFException{
		try{
			return new URI(getText());
		}
		catch(URISyntaxException ex){
			throw new UTLFException(ex);
		}
	}
	
	public boolean isUTLFId(){
		return UTLFId.isUTLFId(getText());
	}
	
	public UTLFId toUTLFId() throws UTLFException{
		return new UTLFId(getText());
	}

	/**
	 * Cached result of resolve. Once it is set, later calls return it whatever resolver they pass.
	 */
	private UObject resolved=null;
	
	public UObject resolve(UTLFResolver res){
		// Falls back to the factory's default resolver. If neither exists, the reference itself is
		// returned.
		if(res==null) res=UTLFFactory.defaultResolver;
		if(res==null) return this;
		if(resolved==null){
			UObject uo=this;
			try{
				UTLF u=res.resolve(toUTLFId());
				// If resolving fails or yields no UTLF, uo stays this reference. That value is
				// also cached when the resolver has caching on.
				if(u!=null) uo=u.getContentObject();
			}
			catch(UTLFException | IOException ex){
				System.err.println(ex);
			}
			// With caching off, nothing is stored, so each call resolves again.
			if(res.cacheIsEnabled()==false) return uo;
			resolved=uo;
		}
		return resolved;
	}
	
}
