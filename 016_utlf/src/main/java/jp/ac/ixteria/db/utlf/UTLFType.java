/*
 * Builds a field type definition from a UTLF document whose format sentence names the type form.
 * The constructor first follows an optional Base reference: it retrieves that document, builds a
 * type from it and copies its settings. It then lets this document's own keys override each
 * setting. Choices replaces the inherited choice list, while Choices+ appends to it. The create
 * methods wrap construction, print any failure to standard error and return null.
 */
package jp.ac.ixteria.db.utlf;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReference;

public class UTLFType {

    public static final String FormID = "http://typeforms.example/UTLF/form/Type.utlf";
    /**
     * URI form of FormID, handed out by getFormURI.
     */
    public static URI FormURI = URI.create(FormID);
    public static final String DefaultType = "http://typeforms.example/UTLF/type/String.utlf";

    public static final String TV_Base = "Base";
    public static final String TV_Name = "Name";
    public static final String TV_Description = "Description";
    public static final String TV_Prefix = "Prefix";
    public static final String TV_Postfix = "Postfix";
    public static final String TV_Type = "Type";
    public static final String TV_Minimum = "Minimum";
    public static final String TV_Maximum = "Maximum";
    public static final String TV_TypicalLength = "TypicalLength";
    public static final String TV_Choices = "Choices";
    public static final String TV_ChoicesPlus = "Choices+";

    public static final String TVV_Category = "Category";
    public static final String TVV_Value = "Value";
    public static final String TVV_Definition = "Definition";
    public static final String TVV_Synonym = "Synonym";
    public static final String TV_ChoiceLimited = "ChoiceLimited";

    public static URI getFormURI() { return FormURI; }

    /**
     * One node of the choice tree: a dict with a Category becomes a branch whose nested Choices
     * are parsed the same way, and any other dict becomes a leaf holding its Value text, or an
     * empty string when Value is absent.
     */
    public class ChoiceValue {

	/**
	 * Either the enclosing UTLFType for a top-level choice or the ChoiceValue of the category
	 * containing it.
	 */
	Object parent;
	UDict myDict;

	/**
	 * Stays null for leaves and for categories without a Choices entry.
	 */
	protected List<ChoiceValue> choiceValues;

	String category;
	String value;

	ChoiceValue(Object p, UDict dict) throws UTLFException {
	    parent = p;
	    myDict = dict;

	    category = dict.getText(TVV_Category, null);
	    if ( category != null ) {
		UObject obj;
		// Only dict elements become children; other array elements and a non-dict, non-array value
		// are skipped.
		if ( ( obj = myDict.getObject(TV_Choices) ) != null ) {
		    choiceValues = new ArrayList<>();

		    if (obj.isArray()) {
			for ( UObject o : obj.asArray() )
			    if ( o.isDict() )
				choiceValues.add(new ChoiceValue(this,o.asDict()));
		    } else if ( obj.isDict() )
			choiceValues.add(new ChoiceValue(this,obj.asDict()));
		}
	    } else
		value = myDict.getText(TVV_Value,"");
	}
    }

    protected UTLF myUTLF;
    protected UDict myDict;

    protected UReference base;

    protected String name = null;
    protected String description = "";
    protected String prefix = "";
    protected String postfix = "";
    protected String type = "string";
    protected String minimum = null;
    protected String maximum = null;
    protected long typicalLength = 20L;
    protected boolean choiceLimited = true;

    protected List<ChoiceValue> choiceValues;

    /**
     * Throws UTLFException when the format sentence does not name FormID or the content has no
     * dict; an IOException while fetching the base document is wrapped the same way.
     */
    UTLFType(UTLF u) throws UTLFException {

        myUTLF = u;

        if ( !u.hasSentence(UTLF.voFormat, UTLFType.FormID) )
            throw new UTLFException("UTLFType: Format is not matched!");

        UTLFContent content = u.getContent();
        myDict = content.getDict();

        if ( myDict == null )
            throw new UTLFException("UTLFType:  There is no definition!");

        UObject uobj;

        // inherit all settings from the base type first
        if ( ( uobj = myDict.getObject(TV_Base) ) != null &&
             uobj.isReference() ) {
            base = (UReference)uobj;
            UTLFType b;
            try {
                // Builds the base type with this same constructor, so a chain of Base references
                // is resolved link by link, one retrieval per link.
                b = new UTLFType(UTLFFactory.retrieveUTLF(new URL(base.getText())));
            } catch (IOException ex) {
                throw new UTLFException(ex);
            }
            name = b.name;
            description = b.description;
            prefix = b.prefix;
            postfix = b.postfix;
            type = b.type;
            minimum = b.minimum;
            maximum = b.maximum;
            typicalLength = b.typicalLength;
            if ( b.choiceValues != null )
                choiceValues = new ArrayList<>(b.choiceValues);
            choiceLimited = b.choiceLimited;
        }

        // Each lookup passes the inherited or default value as the fallback, so a type with no
        // Base and no Type key keeps type "string".
        name = myDict.getText(TV_Name,name);
        description = myDict.getText(TV_Description,description);
        type = myDict.getText(TV_Type,type);
        prefix = myDict.getText(TV_Prefix,prefix);
        postfix = myDict.getText(TV_Postfix,postfix);
        minimum = myDict.getText(TV_Minimum,minimum);
        maximum = myDict.getText(TV_Maximum,maximum);

        // Falls back to the inherited length, or 20 when there is no base.
        typicalLength = myDict.getInteger(TV_TypicalLength,typicalLength);

        // A Choices key discards any inherited choices and starts a fresh list.
        if ( ( uobj = myDict.getObject(TV_Choices) ) != null ) {
            choiceValues = new ArrayList<>();
            if (uobj.isArray()) {
                for ( UObject v : uobj.asArray() )
                    if ( v.isDict() )
                        choiceValues.add(new ChoiceValue(this,v.asDict()));
            } else if ( uobj.isDict() )
                choiceValues.add(new ChoiceValue(this,uobj.asDict()));
        }

        // "Choices+" appends to the existing choices
        if ( ( uobj = myDict.getObject(TV_ChoicesPlus) ) != null ) {
            // Needed when neither the base nor a Choices key supplied a list.
            if ( choiceValues == null )
                choiceValues = new ArrayList<>();
            if (uobj.isArray()) {
                for ( UObject v : uobj.asArray() )
                    if ( v.isDict() )
                        choiceValues.add(new ChoiceValue(this,v.asDict()));
            } else if ( uobj.isDict() )
                choiceValues.add(new ChoiceValue(this,uobj.asDict()));
        }

        // Without an explicit ChoiceLimited key, the flag stays true only if it was already true
        // and at least one choice exists; for example, the default true with no choices yields
        // false, and a base that set false stays false even after choices are added.
        choiceLimited = myDict.getBoolean(TV_ChoiceLimited,choiceLimited&&choiceValues!=null&&choiceValues.size()>0);
    }

    /**
     * Callers get null rather than an exception and must check for it.
     */
    public static UTLFType create(UTLF u) {
        try {
            return new UTLFType(u);
        } catch (UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }

    /**
     * Also catches the IOException that can come from retrieving the document at the URL.
     */
    public static UTLFType create(java.net.URL url) {
        try {
            return new UTLFType(UTLFFactory.retrieveUTLF(url));
        } catch (IOException | UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getPrefix() { return prefix; }
    public String getPostfix() { return postfix; }
    public String getType() { return type; }
    public String getMinimum() { return minimum; }
    public String getMaximum() { return maximum; }
    public long getTypicalLength() { return typicalLength; }
    /**
     * Returns the live internal list, or null when no Choices or Choices+ were defined here or in
     * a base.
     */
    public List<ChoiceValue> getChoices() { return choiceValues; }
    public boolean isChoiceLimited() { return choiceLimited; }

    /**
     * Indents by one tab per layer and recurses into a category's children at layer+1, so a value
     * under a top-level category prints as one tab followed by "Value: x".
     */
    protected void printChoices(ChoiceValue cv, java.io.PrintStream ps, int layer) {
        if ( cv.category != null ) {
            for ( int i =0; i<layer; i++ ) ps.print("\t");
            ps.println(TVV_Category+": "+cv.category);
            if ( cv.choiceValues != null )
                for ( ChoiceValue ccv : cv.choiceValues )
                    printChoices(ccv, ps, layer+1);
        } else {
            for ( int i =0; i<layer; i++ ) ps.print("\t");
            ps.println(TVV_Value+": "+cv.value);
        }
    }

    /**
     * A null minimum or maximum prints as "null" through string concatenation; choices follow,
     * starting at layer 0.
     */
    public void printSummary(java.io.PrintStream ps) {
        ps.println("Name: "+getName());
        ps.println("Desc: "+getDescription());
        ps.println("Type: "+getType());
        ps.println("Minimum: "+getMinimum());
        ps.println("Maximum: "+getMaximum());
        ps.println("TypicalLength: "+getTypicalLength());
        ps.println("ChoiceLimited: "+isChoiceLimited());
        if ( choiceValues != null )
            for ( ChoiceValue cv : choiceValues )
                printChoices(cv, ps, 0);
    }
}
