/*
 * Reads a form-definition UTLF, whose format must be FormID, into a name, a description and a list
 * of Column objects. Each Column wraps one Column dict in its own UTLF and reads its Form, Base,
 * MinCount and MaxCount entries. A column builds its sub-columns lazily: first the columns of a
 * base form fetched by URL, then its own nested Column dicts. A column counts as a caption when
 * its Attribute strings include "caption".
 */
package jp.ac.ixteria.db.utlf;

import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * <p>フォームUTLF用API。</p>
 */
public class UTLFForm{

    /**
     * This is the format value the constructor checks with hasSentence before it will read a UTLF
     * as a form.
     */
    public static final String FormID = "http://utlf.example/UTLF/form/Form.utlf";
    public static URI FormURI = URI.create(FormID);
    public static URI getFormURI(){ return FormURI; }

    public static final String DefaultForm =
            "http://utlf.example/UTLF/form/Form.utlf";

    /**
     * @hidden
     */
    public static final String
    	FV_Name = "Name",
    	FV_Description = "Description",
    	FV_Column = "Column";

    /**
     * @hidden
     */
    public static final String
    	CV_Form = "Form",
    	CV_Base = "Base",
    	CV_MinCount = "MinCount",
    	CV_MaxCount = "MaxCount",
    	CV_Column = "Column",
    	CV_Attribute = "Attribute";

    // フォームのUTLF
    private UTLF myUTLF;
    // フォーム定義
    private UDict formDict;
    private String name, description;
    /**
     * columns stays null when the definition has no Column entry; getColumns, hasCaptionColumn and
     * getCaptionColumns each handle that case.
     */
    private List<Column> columns;

    public class Column extends UTLFType{
        // parent is not always class UTLFForm
        Object parent;
        String baseForm, baseType;

        int minCount=0, maxCount=1;
        
        private List<Column> columns;
        
        Column( Object parent, UTLF utlf) throws UTLFException {
        	super(utlf);
        	this.parent = parent;
        	this.myUTLF = utlf;
        	baseForm = myDict.getText(UTLFForm.CV_Form,null);
        	baseType = myDict.getText(UTLFForm.CV_Base,null);
        	String s;
        	// A missing MinCount counts as "0" and a missing MaxCount as "1". The text "unlimited"
        	// maps to Integer.MAX_VALUE, so a column with it is not single.
        	s = myDict.getText(UTLFForm.CV_MinCount,"0");
        	minCount = TextUtility.textToInteger(s);
        	s = myDict.getText(UTLFForm.CV_MaxCount,"1");
        	if("unlimited".equals(s)) maxCount = Integer.MAX_VALUE;
        	else maxCount = TextUtility.textToInteger(s);
        }
        public int getMinCount(){ return minCount; }
        public int getMaxCount(){ return maxCount; }
        /**
         * True only when maxCount is exactly 1; the "unlimited" case (Integer.MAX_VALUE) and a
         * MaxCount of 0 both give false.
         */
        public boolean isSingleColumn(){ return maxCount==1; }
        /**
         * <p>サブカラムの有無を判定します。</p>
         */
        public boolean hasSubColumn(){
        	// Called first so that columns is built and cannot be null at the isEmpty check.
        	getSubColumns();
        	return !columns.isEmpty();
        }
        public List<Column> getSubColumns(){
        	if(columns != null) return columns;
        	try{
        		// columns is assigned before any fetch, so when retrieval fails the partial or
        		// empty list is cached and later calls return it without retrying.
        		columns = new ArrayList<>();
        		if(baseForm != null){
        			UTLFForm form =
        				new UTLFForm(UTLFFactory.retrieveUTLF(new URL(baseForm)));
        			// Only the base form's top-level columns are copied, and they come before this
        			// column's own nested columns.
        			for(UTLFForm.Column c : form.getColumns()){
                        columns.add( c );
        			}
        		}
                for(UDict d : myDict.getObjectList(
                		UDict.class,UTLFForm.CV_Column)){
                    UTLF cu = new UTLF();
                    cu.setContent(new UTLFContent(d));
                    cu.setFormat(UTLFType.FormURI);
                    // Each nested dict gets its own UTLF with format UTLFType.FormURI, the same as
                    // in the UTLFForm constructor, and this column is passed as its parent.
                    columns.add( new Column(this,cu) );
                }
        	} catch(UTLFException ex) {
                System.err.println( ex );
        	} catch(MalformedURLException ex){
                System.err.println( ex );
        	} catch(IOException ex) {
                System.err.println( ex );
        	}
        	return columns;
        }
        public boolean isCaption(){
            // Any one string value equal to "caption" under Attribute is enough.
            for( UString o : myDict.getObjectList(UString.class,"Attribute") ){
                if( "caption".equals( o.getText() ) ){
                	return true;
                }
            }
            return false;
        }
    }

    public List<Column> getColumns(){
    	// When columns exist, the internal list itself is returned, so changes made by the caller
    	// affect this form.
    	return (columns==null)? new ArrayList<Column>(): columns;
    }

    UTLFForm( UTLF utlf ) throws UTLFException{
        myUTLF = utlf;
        if( !utlf.hasSentence( UTLF.voFormat, FormID) )
            throw new UTLFException( "UTLFForm: Format is not matched!" );
        UTLFContent content=utlf.getContent();
        formDict = content.getDict();
        // A form with no content dict is rejected. The name stays null when absent, while the
        // description defaults to "".
        if( formDict == null ) throw new UTLFException("UTLFForm:"
            + "  There is no definition!" );
        name = formDict.getText(FV_Name,null);
        description = formDict.getText(FV_Description,"");
        List<UDict> ua = formDict.getObjectList(UDict.class,FV_Column);
        if( !ua.isEmpty() ){
            columns = new ArrayList<>();
            for( UDict d : ua ) {
                UTLF cu = new UTLF();
                cu.setContent(new UTLFContent(d));
                cu.setFormat(UTLFType.FormURI);
                // this.new ties each top-level Column to this form as its enclosing instance.
                columns.add( this.new Column(this,cu) );
            }
        }
    }

    /**
     * Both factories print the error and return null instead of throwing; the URL variant also
     * absorbs IOException from retrieval.
     */
    static public UTLFForm create(UTLF utlf){
        try{
            return new UTLFForm(utlf);
        }catch(UTLFException ex){
            System.err.println( ex );
            return null;
        }
    }

    static public UTLFForm create(URL url){
        try {
            return new UTLFForm(UTLFFactory.retrieveUTLF(url));
        }catch(IOException ex){
            System.err.println( ex );
        }catch(UTLFException ex){
            System.err.println( ex );
        }
        return null;
    }

    public URI getFormID() throws UTLFException{
        return myUTLF.getTopSubject();
    }
    public UDict getDict() throws UTLFException{
        // This reads the dict again from the UTLF rather than returning the formDict field.
        return myUTLF.getContent().getDict();
    }
    public String getName() { return name; }
    public String getDescription(){ return description; }
    
	public boolean hasCaptionColumn(){
		if(columns == null) return false;
		// Only top-level columns are checked; sub-columns are never loaded here.
		for(Column c : columns){
			if(c.isCaption()){
				return true;
			}
		}
		return false;
	}
	public List<Column> getCaptionColumns(){
		List<Column> cols = new ArrayList<Column>();
		if(columns == null) return cols;
		for(Column c : columns){
			if(c.isCaption()){
				cols.add(c);
			}
		}
		return cols;
	}
    
    public void printSummary(PrintStream ps){
        ps.println("Name: " + getName());
        ps.println("Desc: " + getDescription());
    }
}
