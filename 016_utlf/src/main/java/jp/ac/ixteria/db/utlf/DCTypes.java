/*
 * Lists the resource type names, from Collection to PhysicalObject, as UTLFVocabulary constants
 * created at class initialization by UTLFVocabulary.createVocabulary from BASE_URI and each local
 * name. The getters return the namespace and the default prefix.
 */
package jp.ac.ixteria.db.utlf;

public class DCTypes {
	
	public static final String BASE_URI="http://garbero.org/dc/dcmitype/";
	public static final String getBaseURI() { return BASE_URI; }
	static final String DEFAULT_NS_PREFIX="dctypes";
	public static final String getDefaultPrefix() { return DEFAULT_NS_PREFIX; }
	
	/**
	 * Field names here match their local names exactly, capital first letter included, unlike the
	 * vo-prefixed fields of the element classes.
	 */
	public static final UTLFVocabulary Collection=UTLFVocabulary.createVocabulary(BASE_URI,"Collection");
	public static final UTLFVocabulary Dataset=UTLFVocabulary.createVocabulary(BASE_URI,"Dataset");
	public static final UTLFVocabulary Event=UTLFVocabulary.createVocabulary(BASE_URI,"Event");
	public static final UTLFVocabulary Image=UTLFVocabulary.createVocabulary(BASE_URI,"Image");
	public static final UTLFVocabulary InteractiveResource=UTLFVocabulary.createVocabulary(BASE_URI,"InteractiveResource");
	public static final UTLFVocabulary Service=UTLFVocabulary.createVocabulary(BASE_URI,"Service");
	public static final UTLFVocabulary Software=UTLFVocabulary.createVocabulary(BASE_URI,"Software");
	public static final UTLFVocabulary Sound=UTLFVocabulary.createVocabulary(BASE_URI,"Sound");
	public static final UTLFVocabulary Text=UTLFVocabulary.createVocabulary(BASE_URI,"Text");
	public static final UTLFVocabulary PhysicalObject=UTLFVocabulary.createVocabulary(BASE_URI,"PhysicalObject");
}
