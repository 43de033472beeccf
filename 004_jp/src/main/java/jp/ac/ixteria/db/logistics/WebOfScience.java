/*
 * Defines Web of Science identifiers: a ResearcherID handler and an article-number (accession
 * number) id type with its handler. Each handler normalises raw text in modifyIDText and validates
 * it in checkIDText. Both handlers return null from createURL. ArticleNumber binds itself to the
 * static articleNumberHandler, which is built with ArticleNumber::new as its id creator, so the
 * handler and the id type refer to each other.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics.*;
import jp.ac.ixteria.db.utlf.UTLFId;

/*****************************************
 * Web of Science (Clarivate Analytics, Incites)
 *****************************************/
public class WebOfScience {
	public final static String UTLF_SystemID = "WOS.isiknowledge.com";
	/******************************************
	 * ResearcherID
	 ******************************************/
	public static ResearcherIdHandler idHandler_Researcher = new ResearcherIdHandler();
	public static class ResearcherIdHandler extends DefaultIdHandler implements Serializable {
		public ResearcherIdHandler(){
			super("WebOfScience/Researcher",UTLF_SystemID,1,"Researcher=$1",true);
		}
		/**
		 * Letters, a hyphen, digits, a hyphen, digits; for example "AB-12-34".
		 */
		private static Pattern Researcher_pattern = Pattern.compile("^[A-Za-z]+-[\\d]+-[\\d]+$");
		@Override
		public boolean checkIDText(String id){
			if(!TextUtility.textIsValid(id)) return false;
			Matcher matcher;
			return (matcher = Researcher_pattern.matcher(id))!=null && matcher.matches();
		}
		@Override
		public String modifyIDText(String id){
			// Upper-casing stores letters in one case; the pattern itself accepts either case.
			if(!TextUtility.textIsValid(id)) id = "";
			else id = id.toUpperCase();
			return id;
		}
		@Override
		public URL createURL(UTLFId id){ return null; }
	}
	/******************************************
	 * Article Number
	 ******************************************/
	public static class ArticleNumber extends Id<Logistics.DefaultUTLFHandler> implements Serializable{
		/**
		 * Both constructors use articleNumberHandler, so the cast in getIdHandler holds.
		 */
		public ArticleNumber(String an){ super(articleNumberHandler.createId(an),articleNumberHandler); }
		public ArticleNumber(UTLFId utlfId){ super(utlfId,articleNumberHandler); }
		public static <U extends UTLFHandler> ArticleNumber create(Id<U> id){
			if(id instanceof ArticleNumber){ return (ArticleNumber)id; }
			// An existing ArticleNumber is returned unchanged; any other Id is rebuilt from its
			// local part 1.
			return new ArticleNumber(id.getLocalId(1));
		}
		@Override
		public ArticleIdHandler getIdHandler(){ return (ArticleIdHandler)idhdr; }
	}
	/******************************************
	 * Article Number ハンドラ
	 ******************************************/
	public static class ArticleIdHandler extends IdHandler<DefaultUTLFHandler> implements Serializable{
		public ArticleIdHandler(IdCreator<DefaultUTLFHandler> idCreator){
			// The caller supplies the id creator, which decides the Id type this handler produces.
			super("WebOfScience/AN",UTLF_SystemID,1,"WOS=$1",false,idCreator,DefaultUTLFHandler::new);
		}
		//
		private static final int WOS_MINLEN = 14;
		/**
		 * One or more word characters (letters, digits or underscore), with no separators.
		 */
		private static Pattern WOS_pattern = Pattern.compile("^[\\w]+$");
		@Override
		public boolean checkIDText(String id){
			if(!TextUtility.textIsValid(id)) return false;
			// Fourteen characters is the minimum; the stripped form of "WOS:000557659000005" is 15
			// digits and passes.
			if(id.length() < WOS_MINLEN) return false;	//WOS:000557659000005
			Matcher matcher;
			return (matcher = WOS_pattern.matcher(id))!=null && matcher.matches();
		}
		@Override
		public String modifyIDText(String id){
			if(!TextUtility.textIsValid(id)) id = "";
			else{
				// Each prefix is removed with or without a trailing colon, then in lower case.
				// "WOS:0005" loses "WOS:", and "isi0005" loses "isi", both giving "0005". The ":"
				// entry removes a remaining leading "::" or ":".
				for(String pre: new String[]{"WOS","ISI","UT",":"}){
					if(id.startsWith(pre+":")) id = id.replaceAll("^"+pre+":","");
					if(id.startsWith(pre)) id = id.replaceAll("^"+pre+"","");
					pre = pre.toLowerCase();
					if(id.startsWith(pre+":")) id = id.replaceAll("^"+pre+":","");
					if(id.startsWith(pre)) id = id.replaceAll("^"+pre+"","");
				}
				id = TextUtility.textToOneWord(id);
			}
			return id;
		}
		@Override
		public URL createURL(UTLFId id){ return null; }
	}
	public final static ArticleIdHandler articleNumberHandler = new ArticleIdHandler(ArticleNumber::new);
	
}
