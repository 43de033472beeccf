/*
 * Defines a remote task that decides whether a new UTLF differs from an old one. Each side may
 * arrive as a parsed UTLF, as RDF text or as UTF-8 RDF bytes. executeTask parses whichever sides
 * are raw; when both are raw, the old one is parsed on a helper thread while the new one is parsed
 * on the caller's thread. It then drops the raw inputs and compares the two UTLFs for equivalence.
 * The result carries a changed flag, a date, and the new UTLF only when it changed.
 */
package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.time.ZonedDateTime;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.RMTask;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

public class PPForRegister implements RMTask<PPForRegister.Result>, Serializable {

    public static class Result implements Serializable{
        public UTLF utlf;
        /**
         * Stays false when there is no new UTLF or it is equivalent to the old one. utlf is set
         * only when this is true.
         */
        public boolean changed=false;
        public ZonedDateTime dateTime;
    }

    UTLF nUTLF=null;
    UTLF oUTLF=null;
    StringBuffer nRDF=null;
    StringBuffer oRDF=null;
    byte[] nRDF_utf8=null;
    byte[] oRDF_utf8=null;
    
    //UTLFのみ
    public PPForRegister(UTLF nu,UTLF ou){
    	nUTLF=nu;
    	oUTLF=ou;
	}
    //UTLFとRDF
    private PPForRegister(UTLF nu,StringBuffer or){
    	nUTLF=nu;
    	oRDF=or;
    	if(oRDF!=null) oRDF.trimToSize();
	}
    public PPForRegister(UTLF nu,byte[] or){
    	nUTLF=nu;
    	oRDF_utf8=or;
	}
    //RDFのみ
    private PPForRegister(StringBuffer nr,StringBuffer or){
    	nRDF=nr;
    	oRDF=or;
    	// Shrinks the buffers' spare capacity, so less unused space is carried when the task is
    	// serialized.
    	if(nRDF!=null) nRDF.trimToSize();
    	if(oRDF!=null) oRDF.trimToSize();
	}
    public PPForRegister(byte[] nr,byte[] or){
    	nRDF_utf8=nr;
    	oRDF_utf8=or;
	}
    
    @Override
    public Result execute(PrintWriter err) throws Exception {
        return executeTask();
    }
    
    private static UTLF rdf_to_utlf(StringBuffer rdf,int option) throws UTLFException {
    	try{
    		try(StringReader reader=new StringReader(rdf.toString())){
    			return new UTLF(reader,option);
    		}
    	}
    	catch(IOException ex){
    		throw new UTLFException(ex);
    	}
    }
    
    private static UTLF rdfutf8_to_utlf(byte[] utf8,int option) throws UTLFException {
    	try{
    		try(Reader reader=IOUtility.openReader(utf8)){
    			return new UTLF(reader,option);
    		}
    	}
    	catch(IOException ex){
    		throw new UTLFException(ex);
    	}
    }

    //並列発動時のスレッドクラス
    private static class MyRDFtoUTLF extends Thread {
    	byte[] rdf_utf8;
    	StringBuffer rdf;
    	int option;
    	UTLF utlf;
    	UTLFException uex=null;
    	IOException ioex=null;
    	
    	MyRDFtoUTLF(byte[] ba,StringBuffer sb,int opt){
    		rdf_utf8=ba;
    		rdf=sb;
    		option=opt;
    	}
    	
    	@Override public void run(){
			try{
		    	// A parse error is kept in uex and rethrown by executeTask after the join.
		    	if(rdf!=null) utlf=rdf_to_utlf(rdf,0);
		    	else if(rdf_utf8!=null) utlf=rdfutf8_to_utlf(rdf_utf8,0);
			}
			catch(UTLFException ex){ uex=ex; }
    	}
    	
    	public UTLF getUTLF(){
    		for(;;){
    			// Loops on join and ignores interrupts, so it returns only once run has finished
    			// and utlf is final.
    			if(isAlive()==false) break;
    			try{ join(); }
    			catch(InterruptedException ex){}
    		}
    		return utlf;
    	}
    }
    
    public Result executeTask() throws UTLFException,IOException {
        Result r=new Result();
       	// Applies only when the new side is raw RDF. An existing nUTLF skips parsing the new side,
       	// and then only the else branch can parse the old one.
       	if(nUTLF==null && (nRDF!=null || nRDF_utf8!=null)){
    		//nUTLFおよびoUTLFをつくる
    		MyRDFtoUTLF r2u=null;
    		if(oUTLF==null && (oRDF!=null || oRDF_utf8!=null)){ //oRDFを別スレッドでつくる
    			r2u=new MyRDFtoUTLF(oRDF_utf8,oRDF,0);
    			r2u.start();
    		}
        	if(nRDF!=null) nUTLF=rdf_to_utlf(nRDF,0);
        	else if(nRDF_utf8!=null) nUTLF=rdfutf8_to_utlf(nRDF_utf8,0);
    		if(r2u!=null){
    			oUTLF=r2u.getUTLF();
    			// Rethrown only after getUTLF has joined the thread, so the helper thread has
    			// ended before this method exits.
    			if(r2u.uex!=null) throw r2u.uex;
    		}
    	}
    	else if(oUTLF==null && (oRDF!=null || oRDF_utf8!=null)){
    		//oUTLFのみをつくる
    		if(oRDF!=null) oUTLF=rdf_to_utlf(oRDF,0);
    		else if(oRDF_utf8!=null) oUTLF=rdfutf8_to_utlf(oRDF_utf8,0);
    	}
    	//nUTLFとoUTLFとの比較
    	nRDF_utf8=null;
    	// Drops the raw inputs, so the task no longer holds the source text and a second call
    	// skips parsing.
    	oRDF_utf8=null;
    	nRDF=null;
    	oRDF=null;
    	// Defaults the date to the old UTLF's, or to the new one's if there is no old UTLF.
    	if(oUTLF!=null) r.dateTime=oUTLF.getDate();
    	else if(nUTLF!=null) r.dateTime=nUTLF.getDate();
      	if(nUTLF==null){
    		r.changed=false; //nothing
    		return r;
    	}
      	// Without an old UTLF, any new UTLF counts as changed. For example, new and old equivalent
      	// gives changed false, no utlf and the old date.
      	if(oUTLF!=null && nUTLF.equivalentTo(oUTLF)){
        	r.changed=false; //same
        	r.dateTime=oUTLF.getDate();
    	}
      	else r.changed=true; //modified;
    	if(r.changed){
    		r.dateTime=nUTLF.getDate();
    		r.utlf=nUTLF;
    	}
    	return r;
    }
}
