package jp.ac.ixteria.db.utlf;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.parser.UTLFParser;
import jp.ac.ixteria.db.utlf.writer.UTLFWriter;

import org.dalbelia.graph.AnyObjectNode;
import org.dalbelia.graph.AnyPredicateNode;
import org.dalbelia.graph.AnySubjectNode;
import org.dalbelia.graph.Graph;
import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.graph.GraphElementFactoryException;
import org.dalbelia.graph.GraphException;
import org.dalbelia.graph.Literal;
import org.dalbelia.graph.ObjectNode;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.SubjectNode;
import org.dalbelia.graph.Triple;
import org.dalbelia.graph.URIReference;
import org.dalbelia.parser.GraphStatementHandler;
import org.dalbelia.parser.ParseException;
import org.dalbelia.parser.StatementHandlerException;
import org.dalbelia.util.ClosableIterator;
import org.dalbelia.writer.RdfNamespaceMap;
import org.dalbelia.writer.WriteException;
import org.dalbelia.writer.mem.MemBlankNodeRegistryImpl;

/**
 * UTLF表現を保持するクラスです。
 */
public class UTLF implements Serializable {
	static final String BASE_URI = "http://utlf.db.tokushima-u.ac.jp/UTLF/utlf#";
	static final String DEFAULT_NS_PREFIX = "utlf";
	static final String SUBJECT_CONTAINER = "utlf:Container";

	/**
	 * UTLFの XML-NAMESPACE 名を得ます。
	 * 
	 * @return "http://utlf.db.tokushima-u.ac.jp/UTLF/utlf#"
	 */
	public final static String getBaseURI() {
		return BASE_URI;
	}

	/**
	 * UTLFの既定の名前空間接頭辞を得ます。
	 * @return "utlf"
	 */
	public final static String getDefaultPrefix() {
		return DEFAULT_NS_PREFIX;
	}

	/**
	 * UTLF入れ物要素を識別する語彙
	 */
	public static final UTLFVocabulary voContent = UTLFVocabulary.createVocabulary(BASE_URI, "content");

	/**
	 * UTLF入れ物要素の属性紐付けに関する範囲を指し示す語彙
	 */
	public static final UTLFVocabulary voScope = UTLFVocabulary.createVocabulary(BASE_URI, "scope");

	/**
	 * UTLF要素群からの削除に関する日時を指し示す語彙
	 */
	public static final UTLFVocabulary voDeleted = UTLFVocabulary.createVocabulary(BASE_URI, "deleted");

	/**
	 * UTLF化/コンテンツ編集登録の担当者/機関を指し示す語彙
	 */
	public static final UTLFVocabulary voRegistrant = UTLFVocabulary.createVocabulary(BASE_URI, "registrant");

	/**
	 * UTLF表現の識別子を指し示す語彙
	 */
	public static final UTLFVocabulary voIsExpressedBy = UTLFVocabulary.createVocabulary(BASE_URI, "isExpressedBy");

	/**
	 * UTLF表現の署名を指し示す語彙
	 */
	public static final UTLFVocabulary voSignature = UTLFVocabulary.createVocabulary(BASE_URI, "signature");

	/**
	 * ドキュメント/オブジェクトの題名を表す語彙
	 */
	public static final UTLFVocabulary voTitle = DC.voTitle;

	/**
	 * ドキュメント/オブジェクトの著作者を表す語彙
	 */
	public static final UTLFVocabulary voCreator = DC.voCreator;

	/**
	 * ドキュメント/オブジェクトの主題語を表す語彙
	 */
	public static final UTLFVocabulary voSubject = DC.voSubject;

	/**
	 * ドキュメント/オブジェクトの記述・内容説明を表す語彙
	 */
	public static final UTLFVocabulary voDescription = DC.voDescription;

	/**
	 * ドキュメント/オブジェクトの提供・発行元を表す語彙
	 */
	public static final UTLFVocabulary voPublisher = DC.voPublisher;

	/**
	 * ドキュメント/オブジェクトの作成に対する提供者を表す語彙
	 */
	public static final UTLFVocabulary voContributor = DC.voContributor;

	/**
	 * ドキュメント/オブジェクトの日付を表す語彙
	 */
	public static final UTLFVocabulary voDate = DC.voDate;

	/**
	 * ドキュメント/オブジェクトの性質・ジャンルを表す語彙
	 */
	public static final UTLFVocabulary voType = DC.voType;

	/**
	 * ドキュメント/オブジェクトの物理データ形式を表す語彙
	 */
	public static final UTLFVocabulary voFormat = DC.voFormat;

	/**
	 * ドキュメント/オブジェクトの識別子を表す語彙
	 */
	public static final UTLFVocabulary voIdentifier = DC.voIdentifier;

	/**
	 * ドキュメント/オブジェクトの原資源を表す語彙
	 */
	public static final UTLFVocabulary voSource = DC.voSource;

	/**
	 * ドキュメント/オブジェクトの言語を表す語彙
	 */
	public static final UTLFVocabulary voLanguage = DC.voLanguage;

	/**
	 * ドキュメント/オブジェクトの参考文献/関連資源を表す語彙
	 */
	public static final UTLFVocabulary voRelation = DC.voRelation;

	/**
	 * ドキュメント/オブジェクトの範囲を表す語彙
	 */
	public static final UTLFVocabulary voCoverage = DC.voCoverage;

	/**
	 * ドキュメント/オブジェクトの権利を表す語彙
	 */
	public static final UTLFVocabulary voRights = DC.voRights;

	/**
	 * ドキュメントの対象利用者/受益者を表す語彙
	 */
	public static final UTLFVocabulary voAudience = DCTerms.voAudience;
	
	/**
	 * ドキュメントの別名を表す語彙
	 */
	public static final UTLFVocabulary voAlternative = DCTerms.voAlternative;
	
	/**
	 * ドキュメントの目次を表す語彙
	 */
	public static final UTLFVocabulary voTableOfContents = DCTerms.voTableOfContents;
	
	/**
	 * ドキュメントの抽象・アブストラクトを表す語彙
	 */
	public static final UTLFVocabulary voAbstract = DCTerms.voAbstract;
	
	/**
	 * ドキュメントの作成日を表す語彙
	 */
	public static final UTLFVocabulary voCreated = DCTerms.voCreated;
	
	/**
	 * ドキュメントの有効期間を表す語彙
	 */
	public static final UTLFVocabulary voValid = DCTerms.voValid;
	
	/**
	 * ドキュメントの利用可能となった日付/日時を表す語彙
	 */
	public static final UTLFVocabulary voAvailable = DCTerms.voAvailable;
	
	/**
	 * ドキュメントの発行日を表す語彙
	 */
	public static final UTLFVocabulary voIssued = DCTerms.voIssued;
	
	/**
	 * ドキュメントの修正日時を表す語彙
	 */
	public static final UTLFVocabulary voModified = DCTerms.voModified;
	
	/**
	 * ドキュメントの大きさ・サイズ/時間を表す語彙
	 */
	public static final UTLFVocabulary voExtent = DCTerms.voExtent;
	
	/**
	 * ドキュメントの物理媒体を表す語彙
	 */
	public static final UTLFVocabulary voMedium = DCTerms.voMedium;
	
	/**
	 * ドキュメントが特定された文献の版に該当することを表す語彙
	 */
	public static final UTLFVocabulary voIsVersionOf = DCTerms.voIsVersionOf;
	
	/**
	 * ドキュメントが特定された文献の異なる版/翻訳版を参照できることを表す語彙
	 */
	public static final UTLFVocabulary voHasVersion = DCTerms.voHasVersion;
	
	/**
	 * ドキュメントが異なる版に置き換わったことを表す語彙
	 */
	public static final UTLFVocabulary voIsReplacedBy = DCTerms.voIsReplacedBy;
	
	/**
	 * ドキュメントが異なる版を置き換えたことを表す語彙
	 */
	public static final UTLFVocabulary voReplaces = DCTerms.voReplaces;
	
	/**
	 * ドキュメントが特定された文献に必要とされることを表す語彙
	 */
	public static final UTLFVocabulary voIsRequiredBy = DCTerms.voIsRequiredBy;
	
	/**
	 * ドキュメントが特定された文献を必要としていることを表す語彙
	 */
	public static final UTLFVocabulary voRequires = DCTerms.voRequires;
	
	/**
	 * ドキュメントが参照された文献の構成要素であることを表す語彙
	 */
	public static final UTLFVocabulary voIsPartOf = DCTerms.voIsPartOf;
	
	/**
	 * ドキュメントが特定された文献を構成要素として持つことを表す語彙
	 */
	public static final UTLFVocabulary voHasPart = DCTerms.voHasPart;
	
	/**
	 * ドキュメントが参照された文献から引用されていることを表す語彙
	 */
	public static final UTLFVocabulary voIsReferencedBy = DCTerms.voIsReferencedBy;
	
	/**
	 * ドキュメントが特定された文献を参照していることを表す語彙
	 */
	public static final UTLFVocabulary voReferences = DCTerms.voReferences;
	
	/**
	 * ドキュメントが参照されたドキュメントを物理的/デジタル的に代替するものであることを表す語彙
	 */
	public static final UTLFVocabulary voIsFormatOf = DCTerms.voIsFormatOf;
	
	/**
	 * ドキュメントが物理的/デジタル的に代替するものを有することを表す語彙
	 */
	public static final UTLFVocabulary voHasFormat = DCTerms.voHasFormat;
	
	/**
	 * ドキュメントが従っている標準/規約/慣例を表す語彙
	 */
	public static final UTLFVocabulary voConformsTo = DCTerms.voConformsTo;
	
	/**
	 * ドキュメントの対象範囲を表す語彙
	 */
	public static final UTLFVocabulary voSpatial = DCTerms.voSpatial;
	
	/**
	 * ドキュメントの対象期間/対象時期を表す語彙
	 */
	public static final UTLFVocabulary voTemporal = DCTerms.voTemporal;
	
	/**
	 * ドキュメントの仲介者・媒体を表す語彙
	 */
	public static final UTLFVocabulary voMediator = DCTerms.voMediator;
	
	/**
	 * ドキュメントの受理日を表す語彙
	 */
	public static final UTLFVocabulary voDateAccepted = DCTerms.voDateAccepted;
	
	/**
	 * ドキュメントの著作権日を表す語彙
	 */
	public static final UTLFVocabulary voDateCopyrighted = DCTerms.voDateCopyrighted;
	
	/**
	 * ドキュメントの投稿日を表す語彙
	 */
	public static final UTLFVocabulary voDateSubmitted = DCTerms.voDateSubmitted;
	
	/**
	 * ドキュメントの対象教育水準を表す語彙
	 */
	public static final UTLFVocabulary voEducationLevel = DCTerms.voEducationLevel;
	
	/**
	 * ドキュメントの閲覧権限情報を表す語彙
	 */
	public static final UTLFVocabulary voAccessRights = DCTerms.voAccessRights;
	
	/**
	 * ドキュメントの参考文献に関する情報を表す語彙
	 */
	public static final UTLFVocabulary voBibliographicCitation = DCTerms.voBibliographicCitation;

	/**
	 * The map is filled once by the static block below and keyed by the full URI string. A
	 * vocabulary registered twice under the same URI keeps only the last entry.
	 */
	private static Map<String, UTLFVocabulary> uri2vocabularies = new HashMap<>();

	private URI topSubject;
	
	static {
		addVocabulary(voContent);
		addVocabulary(voScope);
		addVocabulary(voDeleted);
		addVocabulary(voRegistrant);
		addVocabulary(voIsExpressedBy);
		addVocabulary(voSignature);
		
		addVocabulary(voTitle);
		addVocabulary(voCreator);
		addVocabulary(voSubject);
		addVocabulary(voDescription);
		addVocabulary(voPublisher);
		addVocabulary(voContributor);
		addVocabulary(voDate);
		addVocabulary(voType);
		addVocabulary(voFormat);
		addVocabulary(voIdentifier);
		addVocabulary(voSource);
		addVocabulary(voLanguage);
		addVocabulary(voRelation);
		addVocabulary(voCoverage);
		addVocabulary(voRights);
		addVocabulary(voAudience);
		addVocabulary(voAlternative);
		addVocabulary(voTableOfContents);
		addVocabulary(voAbstract);
		addVocabulary(voCreated);
		addVocabulary(voValid);
		addVocabulary(voAvailable);
		addVocabulary(voIssued);
		addVocabulary(voModified);
		addVocabulary(voExtent);
		addVocabulary(voMedium);
		addVocabulary(voIsVersionOf);
		addVocabulary(voHasVersion);
		addVocabulary(voIsReplacedBy);
		addVocabulary(voReplaces);
		addVocabulary(voIsRequiredBy);
		addVocabulary(voRequires);
		addVocabulary(voIsPartOf);
		addVocabulary(voHasPart);
		addVocabulary(voIsReferencedBy);
		addVocabulary(voReferences);
		addVocabulary(voIsFormatOf);
		addVocabulary(voHasFormat);
		addVocabulary(voConformsTo);
		addVocabulary(voSpatial);
		addVocabulary(voTemporal);
		addVocabulary(voMediator);
		addVocabulary(voDateAccepted);
		addVocabulary(voDateCopyrighted);
		addVocabulary(voDateSubmitted);
		addVocabulary(voEducationLevel);
		addVocabulary(voAccessRights);
		addVocabulary(voBibliographicCitation);
	}

	private static void addVocabulary(UTLFVocabulary vo) {
		uri2vocabularies.put(vo.getURI().toString(), vo);
	}

	/**
	 * 知っているUTLF語彙のイテレータを得ます。
	 * 
	 * @return 語彙のイテレータ
	 */
	public static Iterator<UTLFVocabulary> vocabularyIterator() {
		return uri2vocabularies.values().iterator();
	}

	/**
	 * 指定されたURIに対応するUTLF語彙を得ます。
	 * @param uri URI
	 * @return 対応する語彙、見つからなければnull
	 */
	public static UTLFVocabulary getVocabulary(String uri) {
		return uri2vocabularies.get(uri);
	}

	/**
	 * 指定されたURIに対応するUTLF語彙を得ます。
	 * @param uri URI
	 * @return 対応する語彙、見つからなければnull
	 */
	public static UTLFVocabulary getVocabulary(URI uri) {
		return getVocabulary(uri.toString());
	}

	/**
	 * Dublin Core/DCTerms語彙一致簡易検査
	 * @param type 検査する語彙
	 * @return 対応するUTLF語彙
	 */
	public static UTLFVocabulary DCmatch(String type) {
		for (Iterator<UTLFVocabulary> it = UTLF.vocabularyIterator(); it.hasNext();) {
			UTLFVocabulary u = it.next();
			// Each known vocabulary is compared as "prefix:localname". Vocabularies outside DC,
			// DCTerms and DCTypes get an empty prefix, so they match only ":name".
			if (type.equals(getDCNS(u.getBaseURI()) + ":" + u.getLocalname()))
				return u;
		}
		return null;
	}

	private static String getDCNS(String url) {
		if (url.equals(DC.getBaseURI()))
			return DC.getDefaultPrefix();
		if (url.equals(DCTerms.getBaseURI()))
			return DCTerms.getDefaultPrefix();
		if (url.equals(DCTypes.getBaseURI()))
			return DCTypes.getDefaultPrefix();
		return "";
	}

	/**
	 * この表現にUTLF語彙文字列を設定します。
	 * 
	 * @param vo UTLF語彙
	 * @param s 文字列
	 * @throws UTLFException 処理時エラー
	 */
	private void addText(UTLFVocabulary vo, String s) throws UTLFException {
		// Null and empty strings add nothing, so any setter given "" behaves like removal.
		if (s == null || s.length() == 0)
			return;
		add(vo, s);
	}

	/**
	 * UTLF語彙に一つの文字列をセットします。
	 * 
	 * @param vo UTLF語彙
	 * @param s 文字列、nullなら削除
	 * @throws UTLFException 処理時エラー
	 */
	private void setSingleObject(UTLFVocabulary vo, String s) throws UTLFException {
		// The setter replaces every existing entry for the vocabulary, not just the first one.
		remove(vo);
		addText(vo, s);
	}

	/**
	 * 最初に当てはまるUTLF語彙の文字列を得ます。
	 * @param vo UTLF語彙
	 * @return 文字列
	 * @throws UTLFException 処理時エラー
	 */
	private String getSingleObject(UTLFVocabulary vo) throws UTLFException {
		// The first matching resource in list order is returned. Later duplicates, such as those
		// added via add(), are ignored.
		for (UTLFResource r : resources) {
			if (vo.equals(r.vo))
				return r.text;
		}
		return null;
	}

	/**
	 * UTLF表現のタイトルを定義します。
	 * 
	 * @param s タイトル
	 * @throws UTLFException　処理時エラー
	 * @see DC#voTitle
	 */
	public void setTitle(String s) throws UTLFException {
		setSingleObject(voTitle, s);
	}

	/**
	 * UTLF表現のタイトルを得ます。
	 * 
	 * @return タイトル
	 * @throws UTLFException 処理時エラー
	 * @see DC#voTitle
	 */
	public String getTitle() throws UTLFException {
		return getSingleObject(voTitle);
	}

	private URI getSingleObjectURI(UTLFVocabulary vo) throws UTLFException {
		try {
			String s = getSingleObject(vo);
			if (s == null)
				return null;
			// A stored value that is not a valid URI surfaces as UTLFException from the URI
			// getters.
			return new URI(s);
		} catch (URISyntaxException ex) {
			throw new UTLFException(ex);
		}
	}

	/**
	 * UTLF表現の著作者を定義します。
	 * 
	 * @param u 著作者URI
	 * @throws UTLFException 処理時エラー
	 * @see DC#voCreator
	 */
	public void setCreator(URI u) throws UTLFException {
		setSingleObject(voCreator, u != null ? u.toString() : null);
	}

	/**
	 * UTLF表現の著作者を定義します。
	 * 
	 * @param id 著作者識別子
	 * @throws UTLFException 処理時エラー
	 * @see DC#voCreator
	 */
	public void setCreator(UTLFId id) throws UTLFException {
		setSingleObject(voCreator, id != null ? id.toString() : null);
	}

	/**
	 * UTLF表現の著作者を得ます。
	 * 
	 * @return 著作者URI
	 * @throws UTLFException 処理時エラー
	 * @see DC#voCreator
	 */
	public URI getCreator() throws UTLFException {
		return getSingleObjectURI(voCreator);
	}

	/**
	 * UTLF表現の識別語を定義します。
	 * 
	 * @param s 識別語
	 * @throws UTLFException 処理時エラー
	 * @see DC#voSubject
	 */
	public void setSubject(String s) throws UTLFException {
		setSingleObject(voSubject, s);
	}

	/**
	 * UTLF表現の識別語を得ます。
	 * 
	 * @return 識別語
	 * @throws UTLFException 処理時エラー
	 * @see DC#voSubject
	 */
	public String getSubject() throws UTLFException {
		return getSingleObject(voSubject);
	}

	/**
	 * UTLF表現の記述・解説を定義します。
	 * 
	 * @param s 記述・解説
	 * @throws UTLFException 処理時エラー
	 * @see DC#voDescription
	 */
	public void setDescription(String s) throws UTLFException {
		setSingleObject(voDescription, s);
	}

	/**
	 * UTLF表現の記述・解説を得ます。
	 * 
	 * @return 記述・解説
	 * @throws UTLFException 処理時エラー
	 * @see DC#voDescription
	 */
	public String getDescription() throws UTLFException {
		return getSingleObject(voDescription);
	}

	/**
	 * UTLF表現の発行者(機関)を定義します。
	 * 
	 * @param u 発行機関
	 * @throws UTLFException 処理時エラー
	 * @see DC#voPublisher
	 */
	public void setPublisher(URI u) throws UTLFException {
		setSingleObject(voPublisher, u != null ? u.toString() : null);
	}

	/**
	 * UTLF表現の発行者(機関)を得ます。
	 * 
	 * @return 発行機関
	 * @throws UTLFException 処理時エラー
	 * @see DC#voPublisher
	 */
	public URI getPublisher() throws UTLFException {
		return getSingleObjectURI(voPublisher);
	}

	/**
	 * この表現の書式を特定するスキーマや型や手続きなどを表すURIを定義します。
	 * @param uri 書式URI
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see DC#voFormat
	 * @see #getForm
	 */
	public void setFormat(URI uri) throws UTLFException {
		setSingleObject(voFormat, uri != null ? uri.toString() : null);
	}

	/**
	 * この表現の書式を特定するスキーマや型や手続きなどを表すURIを得ます。
	 * @return 書式URI
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see DC#voFormat
	 * @see #getForm
	 */
	public URI getFormat() throws UTLFException {
		return getSingleObjectURI(voFormat);
	}

	/**
	 * この表現が置き換えを行うUTLF表現のURIを定義します。
	 * @param uri UTLF表現のURI
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see DCTerms#voReplaces
	 */
	public void setReplaces(URI uri) throws UTLFException {
		setSingleObject(voReplaces, uri != null ? uri.toString() : null);
	}

	/**
	 * この表現が置き換えを行うUTLF表現のURIを得ます。
	 * @return UTLF表現のURI
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see DCTerms#voReplaces
	 */
	public URI getReplaces() throws UTLFException {
		return getSingleObjectURI(voReplaces);
	}

	/**
	 * この表現が置き換えられたUTLF表現のURIを定義します。
	 * @param uri UTLF表現のURI
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see DCTerms#voIsReplacedBy
	 */
	public void setIsReplacedBy(URI uri) throws UTLFException {
		setSingleObject(voIsReplacedBy, uri != null ? uri.toString() : null);
	}

	/**
	 * この表現が置き換えられたUTLF表現のURIを得ます。
	 * @return UTLF表現のURI
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see DCTerms#voIsReplacedBy
	 */
	public URI getIsReplacedBy() throws UTLFException {
		return getSingleObjectURI(voIsReplacedBy);
	}

	/**
	 * この表現の外部媒体(論文・著作物など)における識別子をURIとして定義します。
	 * @param id 識別子
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see UTLF#voIsExpressedBy
	 */
	public void setIsExpressedBy(URI id) throws UTLFException {
		setSingleObject(voIsExpressedBy, id != null ? id.toString() : null);
	}

	/**
	 * この表現の外部媒体(論文・著作物など)における識別子をURIとして定義します。
	 * @param id 識別子
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see UTLF#voIsExpressedBy
	 */
	public void setIsExpressedBy(UTLFId id) throws UTLFException {
		setSingleObject(voIsExpressedBy, id != null ? id.toString() : null);
	}

	/**
	 * この表現の外部媒体(論文・著作物など)における識別子を得ます。
	 * @return 識別子
	 * @throws UTLFException 処理時エラー
	 * 
	 * @see UTLF#voIsExpressedBy
	 */
	public URI getIsExpressedBy() throws UTLFException {
		return getSingleObjectURI(voIsExpressedBy);
	}

	/**
	 * この表現の対処書式を得ます。
	 * @return 書式
	 * @throws UTLFException
	 * @see #getFormat
	 */
	public UTLFForm getForm() throws UTLFException {
		// A malformed or unreachable format URL yields null instead of an error; a bad URI string
		// still throws UTLFException.
		try {
			URI formURI = getFormat();
			if (formURI == null)
				return null;
			return UTLFForm.create(new URL(formURI.toString()));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * このUTLF表現の日付を定義します。
	 * 
	 * @param dt 日付
	 * @throws UTLFException 処理時エラー
	 * @see DC#voDate
	 */
	public void setDate(ZonedDateTime dt) throws UTLFException {
		setSingleObject(voDate, dt != null ? ChronoUtility.dateTimeToISO8601(dt, true) : null);
	}

	/**
	 * このUTLF表現の日付に現在の日時を定義します。
	 * 
	 * @throws UTLFException 処理時エラー
	 * @see DC#voDate
	 */
	public void setDateNow() throws UTLFException {
		setDate(ChronoUtility.nowAsUTCDateTime());
	}

	/**
	 * このUTLF表現の日付を得ます。
	 * 
	 * @return 日付
	 * @throws UTLFException 処理時エラー
	 * @see DC#voDate
	 */
	public ZonedDateTime getDate() throws UTLFException {
		String s = getSingleObject(voDate);
		if (s == null)
			return null;
		return ChronoUtility.ISO8601toDateTime(s);
	}

	/**
	 * コンテンツ属性 XML Pathを得ます。
	 * 
	 * @return 属性、なければnull
	 * @throws UTLFException 処理時エラー
	 */
	public String getScope() throws UTLFException {
		return getSingleObject(voScope);
	}

	/**
	 * コンテンツ属性 XML Pathを定義します。
	 * 
	 * @param s 属性,nullなら削除
	 * @throws UTLFException 処理時エラー
	 */
	public void setScope(String s) throws UTLFException {
		// Updating the scope resource alone is not enough; the current content also carries the
		// scope and must match. A null or empty s removes the resource but still passes s on to
		// the content.
		setSingleObject(voScope, s);
		if (content != null)
			content.setScope(s);
	}

	/**
	 * UTLF表現が削除相当の状態かを得ます。
	 * 
	 * @return 日時文字列など、なければnull
	 * @throws UTLFException 処理時エラー
	 */
	public String getDeleted() throws UTLFException {
		return getSingleObject(voDeleted);
	}

	/**
	 * 現在のUTLF表現が削除相当かを得ます。削除=手違いなどで作成されたが使用されない表現。
	 * @return 削除ならtrue
	 * @throws UTLFException
	 */
	public boolean isDeleted() throws UTLFException {
		String deleted = getDeleted();
		if (deleted == null)
			return false;
		// Any non-empty value other than "false", compared case-insensitively, counts as deleted.
		// For example "2020-01-01" or "TRUE" both give true.
		if (deleted.length() <= 0)
			return false;
		return !deleted.equalsIgnoreCase("false");
	}

	/**
	 * UTLF表現の削除状況を定義します。
	 * 
	 * @param s 日時文字列、trueまたはfalse
	 * @throws UTLFException 処理時エラー
	 */
	public void setDeleted(String s) throws UTLFException {
		setSingleObject(voDeleted, s);
	}

	/**
	 * UTLF化登録者情報を得ます。
	 * 
	 * @return 登録者URI(mailto: とか http: とか)
	 * @throws UTLFException 処理時エラー
	 */
	public String getRegistrant() throws UTLFException {
		return getSingleObject(voRegistrant);
	}

	/**
	 * UTLF表現の登録者情報を定義します。
	 * 
	 * @param s URI文字列
	 * @throws UTLFException 処理時エラー
	 */
	public void setRegistrant(String s) throws UTLFException {
		setSingleObject(voRegistrant, s);
	}

	private List<UTLFResource> resources = new ArrayList<>();
	private UTLFContent content = null;

	private SubjectNode getParentSubject(Graph graph, URIReference o) throws UTLFException {
		try {
			SubjectNode subject = null;
			ClosableIterator<Triple> iter = graph.find(AnySubjectNode.ANY_SUBJECT_NODE,
					AnyPredicateNode.ANY_PREDICATE_NODE, o != null ? (ObjectNode) o : AnyObjectNode.ANY_OBJECT_NODE);
			if (iter == null)
				return null;
			// The iterator is closed on every path that reads it, so graph resources are released.
			if (!iter.hasNext()) {
				iter.close();
				return null;
			}
			Triple triple = iter.next();
			subject = triple.getSubject();
			iter.close();
			return subject;
		} catch (GraphException ex) {
			throw new UTLFException(ex);
		}
	}

	private static final int BUFSIZ = 8192;

	private static UTLFVocabulary[] equivalentCheckVocabularies = new UTLFVocabulary[] { voTitle, voDescription, voScope, voDeleted, voReplaces,
			voIsReplacedBy, voIsExpressedBy, voFormat };

	private void settlement(Graph graph) throws UTLFException {
		URIReference top = null;
		// 親をたどってグラフ最上位のURIReferenceを探す
		for (;;) {
			SubjectNode parent = getParentSubject(graph, top);
			if (parent != null && parent instanceof URIReference)
				top = ((URIReference) parent);
			else
				break;
		}
		// An empty graph or one whose subjects are all blank nodes leaves top null, so the
		// document falls back to the utlf:Container subject. That makes isContainer() return true.
		topSubject = top != null ? top.getURI() : URI.create(SUBJECT_CONTAINER);

		String contentLiteralText = null;
		try {
			ClosableIterator<Triple> iter = graph.find(AnySubjectNode.ANY_SUBJECT_NODE,
					AnyPredicateNode.ANY_PREDICATE_NODE, AnyObjectNode.ANY_OBJECT_NODE);
			for (; iter.hasNext();) {
				Triple triple = iter.next();
				UTLFVocabulary vo = null;
				String text = null;

				SubjectNode s = triple.getSubject();
				PredicateNode p = triple.getPredicate();
				ObjectNode o = triple.getObject();

				if (p instanceof URIReference)
					vo = getVocabulary(((URIReference) p).getURI().toString());
				if (o instanceof Literal)
					text = ((Literal) o).getLexicalForm();

				// Only one content literal is kept: if several utlf:content triples exist, the
				// last one the iterator yields wins. Triples with a known vocabulary and a literal
				// object become resources. Everything else, including URI-valued objects and
				// unknown predicates, is only reported on stderr and then dropped.
				if (vo != null && vo.equals(voContent))
					contentLiteralText = text;
				else if (vo != null && text != null)
					resources.add(new UTLFResource(vo, text));
				else
					System.err.println("(" + s + " : " + p + " : " + o + ") is IGNORED.");
			}
			iter.close();
		} catch (GraphException ex) {
			throw new UTLFException(ex);
		}

		// content is built after the loop so the scope resource has already been collected; the
		// scope read here therefore comes from the same graph.
		if (contentLiteralText != null)
			content = new UTLFContent(contentLiteralText);
		if (content != null) {
			String scope = getScope();
			if (scope != null)
				content.setScope(scope);
		}
	}

	/**
	 * 文書型URLから構築します(行内コンテンツのみ)。
	 * 
	 * @param url 構成元URL
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 * @see UTLFFactory#rdf_to_utlf
	 */
	public UTLF(URL url) throws UTLFException, IOException {
		this(url, 0);
	}

	/**
	 * 文書型URLから構築します(行内コンテンツのみ)。
	 * 
	 * @param url 構成元URL
	 * @param opt オプションビット
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 * @see UTLFFactory#rdf_to_utlf
	 */
	public UTLF(URL url, int opt) throws UTLFException, IOException {
		// Grid loading over http goes through UTLFFactory.load. Other protocols read the whole
		// text into memory first and convert it with rdf_to_utlf. In both cases the loaded
		// instance's resource list is shared, not copied.
		if (UTLFFactory.canUseGrid(opt) && url != null) {
			if ("http".equals(url.getProtocol())) {
				UTLF loaded = UTLFFactory.load(url, opt);
				this.topSubject = loaded.topSubject;
				this.resources = loaded.resources;
				this.setContent(loaded.content);
			} else {
				StringWriter sw = new StringWriter();
				try (Reader reader = IOUtility.openReader(url)) {
					for (;;) {
						char[] buf = new char[BUFSIZ];
						int len = reader.read(buf, 0, buf.length);
						if (len < 0)
							break;
						sw.write(buf, 0, len);
					}
				}
				sw.close();
				UTLF converted = UTLFFactory.rdf_to_utlf(sw.getBuffer(), opt);
				this.topSubject = converted.topSubject;
				this.resources = converted.resources;
				this.setContent(converted.content);
			}
		} else if (url != null) {
			Graph graph = UTLFFactory.getNewGraph();
			// Walks upward from the graph: each pass asks for any triple whose object is the
			// current node and takes its subject as the parent. The first pass uses top == null,
			// which matches any triple, so the start is an arbitrary subject. The walk stops when
			// the parent is absent or is not a URIReference, such as a blank node. A cycle of URI
			// references would keep this loop running.
			try (Reader reader = IOUtility.openReader(url)) {
				UTLFParser parser = new UTLFParser(graph.getElementFactory());
				parser.setStatementHandler(new GraphStatementHandler(graph));
				parser.setParseStandAloneDocuments(true);
				parser.setPreserveBNodeIds(true);
				parser.parse(reader, BASE_URI);
			} catch (ParseException | StatementHandlerException | GraphException ex) {
				throw new UTLFException(ex);
			}
			settlement(graph);
			// The low four bits of opt request normalization. Only the normalized content is taken
			// over; resources and topSubject stay as parsed.
			if ((opt & 0xf) != 0) {
				UTLF normalized = UTLFFactory.normalize(this, opt);
				setContent(normalized.content);
			}
		}
	}

	/**
	 * リーダーから構築します(行内コンテンツのみ)。
	 * 
	 * @param reader 構成元リーダー
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 * @see UTLFFactory#rdf_to_utlf
	 */
	public UTLF(Reader reader) throws UTLFException, IOException {
		this(reader, 0);
	}

	/**
	 * リーダーから構築します(行内コンテンツのみ)。
	 * 
	 * @param reader 構成元リーダー
	 * @param opt オプションビット
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 * @see UTLFFactory#rdf_to_utlf
	 */
	public UTLF(Reader reader, int opt) throws UTLFException, IOException {
		// Unlike the URL and File constructors, the reader is never closed here; it stays owned by
		// the caller.
		if (UTLFFactory.canUseGrid(opt)) {
			StringWriter sw = new StringWriter();
			for (;;) {
				char[] buf = new char[BUFSIZ];
				int len = reader.read(buf, 0, buf.length);
				if (len < 0)
					break;
				sw.write(buf, 0, len);
			}
			sw.close();
			UTLF converted = UTLFFactory.rdf_to_utlf(sw.getBuffer(), opt);
			this.topSubject = converted.topSubject;
			this.resources = converted.resources;
			this.setContent(converted.content);
		} else {
			Graph graph = UTLFFactory.getNewGraph();
			try {
				UTLFParser parser = new UTLFParser(graph.getElementFactory());
				parser.setStatementHandler(new GraphStatementHandler(graph));
				parser.setParseStandAloneDocuments(true);
				parser.setPreserveBNodeIds(true);
				parser.parse(reader, BASE_URI);
			} catch (ParseException | StatementHandlerException | GraphException ex) {
				throw new UTLFException(ex);
			}
			settlement(graph);
			if ((opt & 0xf) != 0) {
				UTLF normalized = UTLFFactory.normalize(this, opt);
				setContent(normalized.content);
			}
		}
	}

	/**
	 * ファイルから構築します(行内コンテンツのみ)。
	 * 
	 * @param file 構成元ファイル
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 * @see UTLFFactory#rdf_to_utlf
	 */
	public UTLF(File file) throws UTLFException, IOException {
		this(file, 0);
	}

	/**
	 * ファイルから構築します(行内コンテンツのみ)。
	 * 
	 * @param file 構成元ファイル
	 * @param opt オプションビット
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 * @see UTLFFactory#rdf_to_utlf
	 */
	public UTLF(File file, int opt) throws UTLFException, IOException {
		// The grid path delegates entirely to the factory and shares its resource list. Without a
		// grid, a null file yields an empty document, parsed the same way as the no-argument
		// constructor.
		if (UTLFFactory.canUseGrid(opt)) {
			UTLF loaded = UTLFFactory.load(file, opt);
			this.topSubject = loaded.topSubject;
			this.resources = loaded.resources;
			this.setContent(loaded.content);
		} else {
			Graph graph = UTLFFactory.getNewGraph();
			if (file != null) {
				try (Reader reader = IOUtility.openReader(file)) {
					UTLFParser parser = new UTLFParser(graph.getElementFactory());
					parser.setStatementHandler(new GraphStatementHandler(graph));
					parser.setParseStandAloneDocuments(true);
					parser.setPreserveBNodeIds(true);
					parser.parse(reader, BASE_URI);
				} catch (ParseException | StatementHandlerException | GraphException ex) {
					throw new UTLFException(ex);
				}
			}
			settlement(graph);
			if ((opt & 0xf) != 0) {
				UTLF normalized = UTLFFactory.normalize(this, opt);
				setContent(normalized.content);
			}
		}
	}

	/**
	 * 既定のUTLF表現を作成します。
	 * 
	 * @throws UTLFException　処理時エラー
	 * @see UTLFFactory#utlf_to_rdf
	 */
	public UTLF() throws UTLFException {
		Graph graph = UTLFFactory.getNewGraph();
		topSubject = URI.create(SUBJECT_CONTAINER);
		settlement(graph);
	}

	/**
	 * 開発者向け！ 手動でUTLFリソースを追加します。
	 * 
	 * @param p 語彙含むURI
	 * @param text 追加文字列
	 * @throws UTLFException 処理時エラー
	 */
	public void add(PredicateNode p, String text) throws UTLFException {
		// The predicate must be a URIReference or this throws ClassCastException. An unknown URI
		// stores a resource whose vocabulary is null.
		resources.add(new UTLFResource(getVocabulary(((URIReference) p).getURI()), text));
	}

	/**
	 * 空のUTLF表現かを得ます。
	 * @return 空ならtrue
	 * @throws UTLFException 処理時エラー
	 */
	public boolean isEmpty() throws UTLFException {
		return (content == null) && resources.isEmpty();
	}

	/**
	 * UTLF表現のグラフtop要素URIを得ます。
	 * 
	 * @return URI
	 */
	public URI getTopSubject() {
		return topSubject;
	}

	/**
	 * UTLF表現のグラフtop要素となるURIを定義します。
	 * 
	 * @param uri URI
	 */
	public void setTopSubject(URI uri) {
		// A null id never leaves topSubject null; it falls back to the container subject.
		topSubject = (uri == null ? URI.create(SUBJECT_CONTAINER) : uri);
	}

	/**
	 * UTLF表現が指すリソースURIを得ます。
	 * 
	 * @return URI
	 */
	public URI getAbout() {
		if (topSubject != null)
			return topSubject;
		return URI.create(SUBJECT_CONTAINER);
	}

	/**
	 * UTLF表現識別子を得ます。
	 * 
	 * @return 識別子
	 */
	public URI getID() {
		return getAbout();
	}

	/**
	 * UTLF表現識別子を定義します。
	 * 
	 * @param id 識別子
	 */
	public void setID(UTLFId id) {
		setTopSubject(id != null ? id.toURI() : null);
	}

	/**
	 * UTLF表現識別子を定義します。
	 * 
	 * @param id 識別子
	 */
	public void setID(URI id) {
		setTopSubject(id);
	}

	/**
	 * この表現が分類操作の目的で利用されるコンテナ(入れ物)かを得ます。
	 * @return コンテナならtrue
	 */
	public boolean isContainer() {
		return SUBJECT_CONTAINER.equals(getAbout().toString());
	}

	/**
	 * UTLF表現内で当てはまるっ全ての語彙を得ます。
	 * @param vo UTLF語彙
	 * @return リソースリスト
	 * @throws UTLFException 処理時エラー
	 */
	public List<UTLFResource> find(UTLFVocabulary vo) throws UTLFException {
		List<UTLFResource> list = new ArrayList<>();
		for (UTLFResource r : resources) {
			if (vo.equals(r.vo))
				list.add(r);
		}
		return list;
	}

	/**
	 * 文章指定のUTLF表現か検査します。
	 * @param vo UTLF語彙
	 * @param text 文
	 * @return 文が当てはまればtrue
	 * @throws UTLFException　処理時エラー
	 */
	public boolean hasSentence(UTLFVocabulary vo, String text) throws UTLFException {
		for (UTLFResource r : resources) {
			if (vo.equals(r.vo) && text.equals(r.text))
				return true;
		}
		return false;
	}

	/**
	 * 操作コンテンツを持っているかを検査します。
	 * 
	 * @return コンテンツを持つならtrue
	 */
	public boolean hasContent() {
		return content != null;
	}

	/**
	 * そのコンテンツ要素数を得ます。
	 * @return 要素数
	 */
	public int numberOfElementsInContent() {
		// No content counts as zero elements rather than an error.
		return content != null ? content.numberOfElements() : 0;
	}

	/**
	 * 属性付きコンテンツを得ます。
	 * 
	 * @return UTLF入れ物オブジェクト、なければnull
	 */
	public UTLFContent getContent() {
		// Reading content also pushes the document scope into it. An error while reading the scope
		// is printed and reported as no content.
		try {
			String scope = getScope();
			if ((scope != null) && (content != null))
				content.setScope(scope);
		} catch (UTLFException ex) {
			System.err.println(ex);
			return null;
		}
		return content;
	}

	private URIReference createResource(Graph graph, UTLFVocabulary v) throws UTLFException {
		try {
			return graph.getElementFactory().createResource(v.getURI());
		} catch (GraphElementFactoryException ex) {
			throw new UTLFException(ex);
		}
	}

	private Graph makeGraph() throws UTLFException {
		Graph graph = UTLFFactory.getNewGraph();
		try {
			GraphElementFactory gef = graph.getElementFactory();
			SubjectNode top = gef.createResource(topSubject);
			if (content != null) {
				String thisScope = this.getScope();
				String contentScope = content.getScope();
				// When the document's own scope and the content's scope disagree, the document's
				// scope wins. It is written through resources; the mismatch is only reported on
				// stderr.
				if (thisScope != null && contentScope != null) {
					if (!thisScope.equals(contentScope))
						System.err.println("makeGraph: scope different!");
				}
				String scope = content.getScope();
				// The content's scope is emitted only when the document holds no scope resource,
				// so voScope never appears twice.
				if (thisScope == null && scope != null) {
					graph.add(top, createResource(graph, voScope), gef.createLiteral(scope));
				}
			}
			for (UTLFResource r : resources)
				graph.add(top, createResource(graph, r.vo), gef.createLiteral(r.text));
			// The content literal is added last, after all resources, serialized with argument 2.
			if (content == null)
				return graph;
			else
				graph.add(top, createResource(graph, voContent), gef.createLiteral(content.getContentLexicalForm(2)));
			return graph;
		} catch (GraphException ex) {
			throw new UTLFException(ex);
		}
	}

	/**
	 * 行内コンテンツを定義します。
	 * 
	 * @param co 入れ物
	 * @throws UTLFException 処理時エラー
	 */
	public void setContent(UTLFContent co) throws UTLFException {
		// Scope is reconciled in one direction: an existing document scope overrides the content's
		// scope. Only when the document has none is the content's scope copied into resources. A
		// null argument clears content but leaves the scope resource in place.
		content = co;
		if (content == null)
			return;
		// getScope() == null also holds after an empty-string scope was set, because
		// setSingleObject drops empty text.
		if (getScope() == null) {
			String s = content.getScope();
			if (s != null)
				setSingleObject(voScope, s);
		} else {
			String s = getScope();
			if (s != null)
				content.setScope(s);
		}
	}

	/**
	 * 行内コンテンツを破棄します。
	 */
	public void removeContent() {
		content = null;
	}

	/**
	 * 指定語彙の存在回数を得ます。
	 * @param vo UTLF語彙
	 * @return 回数
	 */
	public long getNumberOf(UTLFVocabulary vo) {
		long n = 0;
		for (UTLFResource r : resources) {
			if (vo.equals(r.vo))
				n++;
		}
		return n;
	}

	/**
	 * UTLF語彙を追加します。
	 * 
	 * @param vo UTLF語彙
	 * @param text 文字列
	 * @throws UTLFException 処理時エラー
	 */
	public void add(UTLFVocabulary vo, String text) throws UTLFException {
		resources.add(new UTLFResource(vo, text));
	}

	/**
	 * 指定したUTLF語彙セットを置き換えます。
	 * 
	 * @param vo UTLF語彙
	 * @param text 文字列
	 * @throws UTLFException 処理時エラー
	 */
	public void replace(UTLFVocabulary vo, String text) throws UTLFException {
		remove(vo);
		add(vo, text);
	}

	/**
	 * UTLF語彙を削除します。
	 * 
	 * @param vo UTLF語彙
	 * @throws UTLFException 処理時エラー
	 */
	public void remove(UTLFVocabulary vo) throws UTLFException {
		List<UTLFResource> list = new ArrayList<>();
		for (UTLFResource r : resources) {
			if (vo.equals(r.vo))
				list.add(r);
		}
		// Matches are collected first so the list is not modified while it is being iterated.
		for (UTLFResource r : list)
			resources.remove(r);
	}

	/**
	 * UTLF文書を作成するライタを得ます。
	 * @return ライタ
	 * @see #write
	 */
	public static UTLFWriter getWriter() {
		RdfNamespaceMap nm = new UTLFNamespaceMap();
		return new UTLFWriter(new MemBlankNodeRegistryImpl(), nm);
	}

	/**
	 * UTLF文書をライタに書き出します(全行内コンテンツの出力)。
	 * 
	 * @param writer 書き出し先
	 * @throws IOException IO処理時エラー
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getWriter
	 */
	public void write(Writer writer) throws IOException, UTLFException {
		write(writer, 0);
	}

	/**
	 * UTLF文書をライタに書き出します(全行内コンテンツの出力)。
	 * 
	 * @param writer 書き出し先
	 * @param opt オプションビット
	 * @throws IOException IO処理時エラー
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getWriter
	 */
	public void write(Writer writer, int opt) throws IOException, UTLFException {
		if (UTLFFactory.canUseGrid(opt)) {
			StringBuffer sb = UTLFFactory.utlf_to_rdf(this, opt);
			// The whole grid output is appended in one call and flushed; the writer is not closed.
			writer.append(sb.subSequence(0, sb.length()));
			writer.flush();
		} else {
			try {
				if ((opt & 0xf) != 0) {
					// Bit 0x10000 is added only for normalization during output. Normalization
					// replaces this object's content, so writing mutates the document.
					UTLF normalized = UTLFFactory.normalize(this, opt | 0x10000);
					setContent(normalized.content);
				}
				UTLFWriter rxwriter = getWriter();
				rxwriter.write(makeGraph(), writer);
				writer.flush();
			} catch (WriteException | GraphException ex) {
				throw new UTLFException(ex);
			}
		}
	}

	/**
	 * RDFを得ます(全行内コンテンツの出力)。
	 * @return CharSequence
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getWriter
	 */
	public CharSequence getRDF() throws UTLFException {
		try {
			// With a grid attached this always converts through the factory with opt 0, even if no
			// grid option was requested.
			if (UTLFFactory.gridIsAttached()) {
				return UTLFFactory.utlf_to_rdf(this, 0);
			} else {
				StringWriter writer = new StringWriter();
				write(writer);
				writer.close();
				return writer.getBuffer();
			}
		} catch (IOException ex) {
			throw new UTLFException(ex);
		}
	}

	/**
	 * RDFを得ます(全行内コンテンツの出力)。
	 * @param opt オプションビット
	 * @return CharSequence
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getWriter
	 */
	public CharSequence getRDF(int opt) throws UTLFException {
		try {
			if (UTLFFactory.canUseGrid(opt)) {
				return UTLFFactory.utlf_to_rdf(this, opt);
			} else {
				if ((opt & 0xf) != 0) {
					UTLF normalized = UTLFFactory.normalize(this, opt | 0x10000);
					setContent(normalized.content);
				}

				StringWriter writer = new StringWriter();
				// Normalization has already been applied above, so the low four bits are cleared
				// to keep write() from normalizing a second time.
				write(writer, opt & (~0xf));
				writer.close();
				return writer.getBuffer();
			}
		} catch (IOException ex) {
			throw new UTLFException(ex);
		}
	}

	/**
	 * UTLF表現を複製します。
	 * @return 新しいUTLF表現
	 * @throws UTLFException 処理時エラー
	 */
	public UTLF duplicate() throws UTLFException {
		// new UTLF() already sets topSubject and runs settlement on an empty graph, so every field
		// is overwritten here. Content goes through setContent, so a duplicate of the content gets
		// scope reconciliation.
		UTLF copy = new UTLF();
		copy.topSubject = this.topSubject;
		copy.resources = new ArrayList<>();
		for (UTLFResource r : this.resources)
			copy.resources.add(r.duplicate());
		// Resources are duplicated one by one; topSubject, being an immutable URI, is shared.
		copy.content = this.content;
		if (copy.content != null)
			copy.setContent(copy.content.duplicate());
		return copy;
	}

	/**
	 * UTLFファイルに保存ます(全行内コンテンツの出力)。
	 * 
	 * @param file 保存ファイル
	 * @throws IOException IOエラー
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getWriter
	 */
	public void save(File file) throws IOException, UTLFException {
		save(file, 0);
	}

	/**
	 * UTLFファイルに保存ます(全行内コンテンツの出力)。
	 * 
	 * @param file 保存ファイル
	 * @param opt オプションビット
	 * @throws IOException IOエラー
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getWriter
	 */
	public void save(File file, int opt) throws IOException, UTLFException {
		// The writer is closed after writing even if write() throws.
		try (Writer wr = IOUtility.openWriter(file)) {
			write(wr, opt);
		}
	}

	/**
	 * コンテンツとしてディクショナリを定義します。
	 * 
	 * @param dict ディクショナリ
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getContentDict
	 */
	public void setContentDict(UDict dict) throws UTLFException {
		UTLFContent con = new UTLFContent(dict);
		setContent(con);
	}

	/**
	 * コンテンツとして配列(要素列)を定義します。
	 * 
	 * @param array 配列
	 * @throws UTLFException 処理時エラー
	 * @see UTLF#getContentDict
	 */
	public void setContentArray(UArray array) throws UTLFException {
		UTLFContent con = new UTLFContent(array);
		setContent(con);
	}

	/**
	 * コンテンツ dict を取り出します。
	 * 
	 * @return dict
	 * @see UTLF#setContentDict
	 */
	public UDict getContentDict() {
		UTLFContent con = getContent();
		if (con == null)
			return null;
		return con.getDict();
	}

	/**
	 * 親が無いオブジェクトを得ます。
	 * @return オブジェクト
	 */
	public UObject getContentObject() {
		UTLFContent con = getContent();
		if (con == null)
			return null;
		return con.getObject();
	}

	/**
	 * コンテンツのUTLFオブジェクトのリストを取り出します。<br>
	 * 
	 * @return オブジェクトのリスト
	 */
	public List<UObject> getObjectList() {
		UTLFContent con = getContent();
		// A fresh mutable empty list is returned when there is no content, never null.
		if (con == null)
			return new ArrayList<>();
		return con.getObjectList();
	}

	/**
	 * instanceof clas に当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * 
	 * @param clas 選択されるクラス
	 * @return <i>clas</i> のインスタンスのリスト
	 * @see #getObjectList()
	 */
	public <T extends UObject> List<T> getObjectList(Class<T> clas) {
		UTLFContent con = getContent();
		if (con == null)
			return new ArrayList<>();
		return con.getObjectList(clas);
	}

	/**
	 * XML Pathに当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * (値はこの文書の辞書か、リソースグラフから取り出される) <br>
	 * 
	 * @param clas 選択されるクラス
	 * @param path UTLFベース XML Path
	 * @param res リソースグラフオブジェクトリゾルバ(なければnull)
	 * @return instanceof <i>clas</i> のインスタンスのリスト
	 * @see #getObjectList(Class)
	 */
	public <T extends UObject> List<T> getObjectList(Class<T> clas, UPath path, UTLFResolver res) {
		UDict dict = getContentDict();
		if (dict == null)
			return new ArrayList<>();
		return dict.getObjectList(clas, path, res);
	}

	/**
	 * Strig/XML Pathに当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * 
	 * @param clas 選択されるクラス
	 * @param kn Strig/XML Path
	 * @return instanceof <i>clas</i> のインスタンスのリスト
	 * @see #getObjectList(Class)
	 */
	public <T extends UObject> List<T> getObjectList(Class<T> clas, String kn) {
		return getObjectList(clas, new UPath(kn), null);
	}

	/**
	 * XML Pathに当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * 
	 * NodeリゾルバにnullがわたされたgetObjectList(clas, path, null)として振る舞います。
	 * 
	 * @param clas 選択されるクラス
	 * @param path UTLFベース XML Path
	 * @return instanceof <i>clas</i> のインスタンスのリスト
	 * @see #getObjectList(Class)
	 */
	public <T extends UObject> List<T> getObjectList(Class<T> clas, UPath path) {
		return getObjectList(clas, path, null);
	}

	/**
	 * XML Pathに当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * (値はこの文書の辞書か、リソースグラフから取り出される) <br>
	 * Node型のリストを得るときのみ
	 * @param clas 選択されるクラス
	 * @param path UTLFベース XML Path
	 * @param res リソースグラフオブジェクトリゾルバ(なければnull)
	 * @return NodeかつNode型のインスタンスのリスト
	 * @see #getObjectList(Class, UPath, UTLFResolver)
	 */
	public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, UPath path, UTLFResolver res) {
		UDict dict = getContentDict();
		if (dict == null)
			return new ArrayList<>();
		return dict.getNodeObjectList(clas, path, res);
	}

	/**
	 * Strig/XML Pathに当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * Node型のリストを得るときのみ
	 * @param clas 選択されるクラス
	 * @param kn Strig/XML Path
	 * @return NodeかつNode型のインスタンスのリスト
	 * @see #getNodeObjectList(Class, UPath, UTLFResolver)
	 */
	public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, String kn) {
		return getNodeObjectList(clas, new UPath(kn), null);
	}

	/**
	 * XML Pathに当てはまるUTLFオブジェクトだけのリストを取り出します。 <br>
	 * Node型のリストを得るときのみ
	 * @param clas 選択されるクラス
	 * @param path UTLFベース XML Path
	 * @return NodeかつNode型のインスタンスのリスト
	 * @see #getNodeObjectList(Class, UPath, UTLFResolver)
	 */
	public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, UPath path) {
		return getNodeObjectList(clas, path, null);
	}

	private boolean vocabularyEquivalentTo(UTLF u, UTLFVocabulary vo) throws UTLFException {
		// Counts are compared before the lists, and entries are matched by position. The same
		// values in a different order therefore count as not equivalent.
		if (getNumberOf(vo) != u.getNumberOf(vo))
			return false;
		List<UTLFResource> list = find(vo);
		List<UTLFResource> list2 = u.find(vo);
		if (list.size() != list2.size())
			return false;
		boolean status = true;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			UTLFResource r = list.get(i);
			UTLFResource r2 = list2.get(i);
			if (!r.equals(r2)) {
				status = false;
				break;
			}
		}
		return status;
	}

	/**
	 * 同値性検査を行います。
	 * @param u 表現
	 * @return 同じ文書ならtrue
	 * @throws UTLFException 処理時エラー
	 */
	public boolean equivalentTo(UTLF u) throws UTLFException {
		if (UTLFFactory.gridIsAttached()) {
			return UTLFFactory.checkEquivalence(this, u);
		} else {
			return equivalentTo(u, UTLFFactory.DoNotUseGrid);
		}
	}

	/**
	 * 同値性検査を行います。
	 * @param u 表現
	 * @param opt オプションビット(正規化オプションがあれば両者を正規化して比べる)
	 * @return 同じ文書ならtrue
	 * @throws UTLFException 処理時エラー
	 */
	public boolean equivalentTo(UTLF u, int opt) throws UTLFException {
		if (UTLFFactory.canUseGrid(opt)) {
			return UTLFFactory.checkEquivalence(this, u, opt);
		} else if ((opt & UTLFFactory.Normalize_OPTION) != 0) {
			UTLF n1 = UTLFFactory.normalize(this, opt | UTLFFactory.DoNotUseGrid);
			UTLF n2 = UTLFFactory.normalize(u, opt | UTLFFactory.DoNotUseGrid);
			return n1.equivalentTo(n2, UTLFFactory.DoNotUseGrid);
		} else {
			// Only the vocabularies listed in equivalentCheckVocabularies are compared. Creator,
			// date and other resources do not affect equivalence.
			if (!getID().equals(u.getID()))
				return false;
			for (UTLFVocabulary vo : equivalentCheckVocabularies) {
				if (!vocabularyEquivalentTo(u, vo))
					return false;
			}
			UDict d1 = getContentDict();
			UDict d2 = u.getContentDict();
			// A missing dictionary and an empty one are treated as equal. If only d2 has entries,
			// the result is false.
			if ((d1 == null || d1.isEmpty()) && (d2 == null || d2.isEmpty()))
				return true;
			if (d1 != null)
				return d1.equivalentTo(d2);
			return false;
		}
	}

	/**
	 * 同値性検査を行います。
	 * @param file ファイル
	 * @return 同じ文書ならtrue
	 * @throws UTLFException 処理時エラー
	 * @throws IOException IO処理時エラー
	 */
	public boolean equivalentTo(File file) throws UTLFException, IOException {
		if (UTLFFactory.gridIsAttached()) {
			// An IOException from the grid comparison is swallowed and the file is compared
			// locally instead.
			try {
				return UTLFFactory.checkEquivalence(this, file);
			} catch (IOException ex) {
			}
		}
		return equivalentTo(new UTLF(file));
	}
}
