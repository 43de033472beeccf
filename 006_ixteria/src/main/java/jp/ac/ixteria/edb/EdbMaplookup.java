/*
 * Parses a one-line lookup spec that names a target table, with optional CAPTION and CANDIDATE
 * options. It then resolves that table through the EDB to build table conditions and to test
 * whether a tuple belongs to it. The constructor parses at once, and later parse calls return
 * immediately. Instances chain through the EdbList link, as the owner factory does with two specs.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * 参照先を辿るためのリストのアイテムを表すクラス．
 */
public class EdbMaplookup extends EdbList<EdbMaplookup> implements EdbXMLSpi
{

    static final String EN_MAPLOOKUP="maplookup";

    private static final String  OPT_CAPTION="CAPTION";
    private static final String	 OPT_CANDIDATE="CANDIDATE";

    private EDB edb;
    private EdbXMLSpi parent;
    private String maplookupstr;
    private String tableXN;
    private List<String> l_caption; // 未使用
    private List<EdbCandidateCondition> l_candidate_condition;

    /**
     * Set on the first parse, so the spec is interpreted only once per instance.
     */
    private boolean parsed;

    @Override
    public final void checkChangable(){} // 外的な問題でReadOnlyにはならない

    /**
     * @param ec EDB
     * @param p 親
     * @param map 地図表記
     */
    EdbMaplookup(EDB ec,EdbXMLSpi p,String map)
    {
	edb=ec;
	parent=p;
	maplookupstr=TextUtility.textToOneLine(map);
	parse();
    }

    /**
     * EdbMaplookupのXMLを出力する
     * @param mode XML出力のモード
     * @return 変換XML
     */
    @Override
    public StringBuilder makeXML(int mode)
    { return EdbXML.makeStringElement(EN_MAPLOOKUP, mode, getContent()); }

    /**
     * 完全XMLを作る
     * @return XML
     */
    @Override
    public StringBuilder makeCompletedXML()
    { return makeXML(2); }


    /**
     * 普通のXMLを作る
     * @return XML
     */
    @Override
    public StringBuilder makeXML()
    { return makeXML(0); }

    /**
     * XNを返す
     * @return XN
     */
    @Override
    public String getXN()
    {
	// Factory-made lookups have no parent, so their XN is the empty string.
	return parent!=null?parent.getXN():"";
    }
    
    /**
     * The argument is normalized relative to the parent before the comparison.
     */
    @Override
    public boolean equalsXN(String xn)
    { return getXN().equals(EDB.normalizeXN(parent,xn)); }

    /**
     * 内容
     * @return 内容
     */
    String getContent()
    { return maplookupstr; }

    /**
     * 内容の表
     * @return 表
     */
    public EdbTable getMappingTable()
    {
	parse();
	return edb.getTable(tableXN);
    }

    public List<EdbCandidateCondition> getCandidateConditions()
    {
	return l_candidate_condition;
    }

    /**
     * maplookupstr を解釈する。
     */
    protected boolean parse()
    {

	if(parsed)return true;
	parsed=true;

	// The table part is the first phrase from EdbText.getPhrase; the options are whatever follows
	// it in the original string.
	tableXN=EdbText.getPhrase(maplookupstr);
	String options=maplookupstr.substring(tableXN.length());
	tableXN=TextUtility.textToOneLine(tableXN);

	// {}でくくられていたら外す
	int len=tableXN.length();
	// Example: {person.name} loses its braces to give person.name, and the cut at the first dot
	// then yields person; a dot at index 0 is kept.
	if(tableXN.charAt(0)=='{' && tableXN.charAt(len-1)=='}'){
	    tableXN=tableXN.substring(1,len-1);
	}

	// . が出てくる場合はそこで切る
	int i;
	if((i=tableXN.indexOf('.'))>0){ 
	    tableXN=tableXN.substring(0,i);
	}

	options=TextUtility.textToOneLine(options);
	// Without options both lists stay null, so getCandidateConditions returns null.
	if(!TextUtility.textIsValid(options))
	    return true;

	l_caption=new ArrayList<String>();
	l_candidate_condition=new ArrayList<EdbCandidateCondition>();

	while(TextUtility.textIsValid(options)){

	    options=TextUtility.textToOneLine(options);
	    if(!TextUtility.textIsValid(options))
		return true;
	    String opt=EdbText.getPhrase(options);
	    options=options.substring(opt.length());
	    opt=TextUtility.textToOneLine(opt);
	    // opt = OPT_CAPTION=val or OPT_CANDIDATE={}
	    if((i=opt.indexOf('='))<0){
		edb.trace("EdbMaplookup.parse: format error : "+maplookupstr);
		// Stops at the first malformed option and keeps the options already collected.
		break;
	    }
	    // Text before the first '=' is the option name and the rest is its argument, so
	    // CANDIDATE={a b} gives the argument a b once the braces are stripped.
	    String cmd=opt.substring(0,i);
	    String arg=opt.substring(i+1);

	    // {}でくくられていたら外す
	    len=arg.length();
	    // An empty argument such as "CAPTION=" is left as it is.
	    if(len>0 && arg.charAt(0)=='{' && arg.charAt(len-1)=='}'){
		arg=arg.substring(1,len-1);
	    }

	    if(cmd.equals(OPT_CAPTION)){
		// arg = caption list
		String[] a=arg.split(" ");
		// Splitting on single spaces means consecutive spaces produce empty entries.
		for(i=0;i<a.length;i++) l_caption.add(a[i]);
	    } else if(cmd.equals(OPT_CANDIDATE)){
		// arg = candidate condition list
		String[] a=arg.split(" ");
		// Each item becomes a condition bound to the parsed table name.
		for(i=0;i<a.length;i++) l_candidate_condition.add(new EdbCandidateCondition(edb,tableXN,a[i]));
	    } else {
		edb.trace("EdbMaplookup.parse: unknown option : "+maplookupstr);
		break;
	    }
	}


	// Lists left empty are reset to null, so callers test for null rather than for emptiness.
	if(l_caption.isEmpty()) l_caption=null;
	if(l_candidate_condition.isEmpty()) l_candidate_condition=null;
	
	return true;

    }

    public EdbTableCondition makeTableCondition(EdbTuple tuple)
    {
	EdbTable mtable=getMappingTable(); // dereferenceでもいいか
	if(mtable==null) return null;
	EdbTableCondition tcon=new EdbTableCondition(getMappingTable());
	// With no candidate conditions the result only restricts to the mapping table; otherwise each
	// condition adds a column condition built against the given tuple.
	if(l_candidate_condition==null) return tcon;
	for(EdbCandidateCondition cc : l_candidate_condition)
	    tcon.addCondition(cc.makeColumnCondition(mtable,tuple));
	return tcon;
    }

    public EdbTableCondition makeTableCondition()
    {
	EdbTable mtable=getMappingTable(); // dereferenceでもいいか
	if(mtable==null) return null;
	return new EdbTableCondition(getMappingTable());
    }

    /**
     * Accepts an EID only if its tuple exists, its base is still available, and its XN equals the
     * mapping table's XN.
     */
    public boolean acceptableEID(EdbEID eid)
    {
	EdbTuple tuple=edb.getTuple(eid);
	if(tuple==null)
	    return false;
	if(!tuple.getBase().getAvailable()) // 削除されたり
	    return false;
	EdbTable mtable=getMappingTable(); // dereferenceでもいいか
	if(mtable==null) return false;
	if(mtable.getXN().equals(tuple.getXN())) // 一致してれば良い
	    return true;
	return false;
    }

    /**
     * owner_maplookupを作る用ファクトリー
     * @param edb EDB
     * @return owner_maplookups
     */
     public static EdbMaplookup createOwnerMaplookup(EDB edb)
     { return edbListConcatenate(new EdbMaplookup(edb, null, "{person}"), new EdbMaplookup(edb, null, "{personification}")); }

     /**
      * Iterates the two-element chain, person and then personification.
      */
     public static Iterable<EdbMaplookup> createOwnerMaplookups(EDB edb)
     { return new EdbList.EdbListIterable<EdbMaplookup>(createOwnerMaplookup(edb)); }

    /**
     * EdbMaplookupをpersonにマップ
     * @param edb EDB
     * @return EdbMaplookup
     */
     public static EdbMaplookup createPersonMaplookup(EDB edb)
     {return new EdbMaplookup(edb, null, "{person}");}

     public static Iterable<EdbMaplookup> createPersonMaplookups(EDB edb)
     {return new EdbList.EdbListIterable<EdbMaplookup>(createPersonMaplookup(edb));}
  
}
