/*
 * Collects tagged content fields from every .docx file in the action's folder, recursing into
 * subfolders when configured, and writes them to an .xlsx workbook together with sheets for the
 * settings, a per-field processing log and the warnings. doAction drives a run: it resets the
 * per-run fields, parseConfigure fills them from the parameters, getInFileList selects inputs and
 * finds their newest timestamp, and the output is rebuilt only when it is missing, older than an
 * input, or an input has no recorded dependency. Documents are parsed in parallel by DocXLoaderMgr
 * into a shared map. dumpSDTContent and the loader's failures then feed process_logs, and the four
 * output* builders read that list and the parsed configuration. parseConfigure depends on the
 * collections that doAction creates first, so it cannot be called on its own.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.DocXSDTExtractor;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73Boolean;
import jp.ac.ixteria.db.t73.T73Depends;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public class WordFieldExtraction extends T73Action implements Serializable, T73.T73StatusListener {
	public static final String TYPE = "ワードのフィールド抽出";
	@Override public String getActionType(){ return TYPE; }
	@Override public String getActionDescription(){ return "フォルダに登録されたワードファイルのタグ付きフィールドを抽出し，エクセルファイルに出力します．"; }

	public WordFieldExtraction(String n,UDict dict,T73File c){
		super(n,dict,c);
	}

	@Override public String getActionDocumentURL(){ return T73.getDocumentURL()+"actions/WordSDTExtract.html"; }

	/**
	 * Most fields below are recreated at the start of every doAction; the ones given initial
	 * values here are only replaced when a matching parameter is parsed.
	 */
	Set<String> mergeColumns;
	Set<String> collectColumns;
	List<T73File> infiles;
	/**
	 * Not reset by doAction, so outputFormat, outputFileName, aggregateSameTag and
	 * outputEmptyContent keep the last parsed value on an instance that runs more than once.
	 */
	String outputFormat = "";
	T73Boolean outputFileName = new T73Boolean(true);
	HashSet<String> ignoreValues;
	HashSet<T73File> excludeFiles;
	NameMatcher nm_targetFile;
	NameMatcher nm_excludeFile;
	NameMatcher nm_targetSheet;
	NameMatcher nm_excludeSheet;
	/**
	 * Keyed by tag text in first-seen order; repeating a tag parameter replaces its options but
	 * keeps the tag's original position, because LinkedHashMap.put on an existing key does not
	 * reorder it.
	 */
	LinkedHashMap<String,TagOption> l_prefixTags;
	LinkedHashMap<String,TagOption> l_extractTags;
	T73Boolean aggregateSameTag = new T73Boolean();
	T73Boolean outputEmptyContent = new T73Boolean(false);
	T73File outfile;
	T73File processDir;
	String aggregateColumn;
	/**
	 * Holds configuration errors, one entry per extracted field and one per unreadable file; both
	 * the processing sheet and the warning sheet are built from it.
	 */
	List<ProcessLog> process_logs;
	List<CharSequence> warnings;

	/**
	 * A configured tag with its options, which T73.csv2set parses from the parameter's
	 * comma-separated option text.
	 */
	private class TagOption {
		String tag;
		Set<String> s_options;
		TagOption(String t,String o){
			tag = t;
			s_options = T73.csv2set(o);
		}
		/**
		 * The rich-text option is accepted as valid, but extraction only checks for the text
		 * option; without it, content goes through the rich conversion path.
		 */
		boolean extractAsText(){
			return s_options.contains(TagOption_value_Text);
		}
		boolean optionIsValid(){
			for(String opt : s_options){
				if(!s_TagOption_values.contains(opt)) return false;
			}
			return true;
		}
		/**
		 * Adds one log entry per unrecognised option. The file column is empty, the tag column
		 * holds the parameter name and the title column holds the tag, so the warning sheet shows
		 * which parameter line was at fault.
		 */
		void checkOption(String name){
			for(String opt : s_options){
				if(s_TagOption_values.contains(opt)) continue;

				ProcessLog log = new ProcessLog("",name,tag);
				log.setContent(new EdbDoc.Text(opt));
				log.addError("定義されていないオプション（"+opt+"）です．");
				process_logs.add(log);
			}
		}
		String getOptions(){
			return T73.collection2csv(s_options);
		}
	}

	static final String TagOption_value_Text = "テキスト";
	static final String TagOption_value_RichText = "リッチテキスト";
	static final Set<String> s_TagOption_values = new HashSet<>(Arrays.asList(new String[]{
			TagOption_value_Text,
			TagOption_value_RichText,
	}));

	static final String Config_ProcessName = "処理";
	static final String Config_TargetFile = "対象ファイル";
	static final String Config_ExcludeFile = "除外ファイル";
	static final String Config_PrefixTag = "前置タグ";
	static final String Config_ExtractTag = "収集タグ";
	static final String Config_AggregateSameTag = "同名タグ集約";
	static final String Config_Destination = "出力";
	static final String Config_OutputFormat = "出力形式";
	static final String Config_outputFormat_value_TAG_VALUE = "タグ×内容";
	static final String Config_outputFormat_value_FILE_TAG = "ファイル×タグ";
	static final String Config_outputFormat_value_TAG_FILE = "タグ×ファイル";
	/**
	 * Any value outside this set is logged as an error, and outputData then falls through to the
	 * tag-by-file layout through its default case.
	 */
	static final Set<String> s_Config_outputFormat_values = new HashSet<>(Arrays.asList(new String[]{
			Config_outputFormat_value_TAG_VALUE,
			Config_outputFormat_value_FILE_TAG,
			Config_outputFormat_value_TAG_FILE
	}));
	static final String Config_OutputEmptyContent = "空内容の出力";
	static final String Config_OutputFileName = "ファイル名出力";

	/**
	 * Shared, static parameter descriptions; outputParameterRow looks up every name it is given,
	 * so each name passed to it must be present here or in the superclass.
	 */
	static Map<String,ParamDef> m_paramDefs = new HashMap<>();
	static {
		m_paramDefs.put(Config_ProcessName,new ParamDef(Config_ProcessName,"実行する処理"));
		m_paramDefs.put("下位フォルダ",new ParamDef("下位フォルダ","下位フォルダを処理に含む（○…含む）"));
		m_paramDefs.put(Config_Destination,new ParamDef(Config_Destination,"出力先のエクセルファイル"));
		m_paramDefs.put(Config_OutputFormat,new ParamDef(Config_OutputFormat,"出力形式（タグ×ファイル，ファイル×タグ，タグ×内容）"));
		m_paramDefs.put(Config_OutputFileName,new ParamDef(Config_OutputFileName,"ファイル名を出力する（○…出力する）"));
		m_paramDefs.put(Config_OutputEmptyContent,new ParamDef(Config_OutputEmptyContent,"内容が空文字列の場合の出力（○…出力する）"));
		m_paramDefs.put(Config_PrefixTag,new ParamDef(Config_PrefixTag,"前置タグを記述する．"));
		m_paramDefs.put(Config_ExtractTag,new ParamDef(Config_ExtractTag,"収集するフィールドのタグを記述する．"));
		m_paramDefs.put(Config_AggregateSameTag,new ParamDef(Config_AggregateSameTag,"同名タグを1つのセルに集約する（○…集約する）"));
		m_paramDefs.put(Config_TargetFile,new ParamDef(Config_TargetFile,"対象ファイル（前方一致）を指定する．指定されない場合に全ファイルが対象となる．（省略可）"));
		m_paramDefs.put(Config_ExcludeFile,new ParamDef(Config_ExcludeFile,"除外ファイル（前方一致）を指定する．（省略可）"));
	}

	/**
	 * Returns the larger of the superclass limit and the most arguments any local parameter
	 * definition requires.
	 */
	@Override protected int configMaxNArgsOfParameter(){
		int max = super.configMaxNArgsOfParameter();
		for(ParamDef def : m_paramDefs.values()){
			if(max < def.requireArgs()) max = def.requireArgs();
		}
		return max;
	}

	/**
	 * Local definitions take precedence; any other name is resolved by the superclass.
	 */
	@Override protected ParamDef getParamDef(String name){
		return m_paramDefs.containsKey(name) ? m_paramDefs.get(name) : super.getParamDef(name);
	}

	/**
	 * Parameters whose name or value is not valid text are skipped entirely. Prefix and extract
	 * tags are stored in parameter order, and option errors are logged as they are parsed.
	 */
	void parseConfigure(List<Parameter> params){
		processDir = getFolder();
		for(Parameter p : params){
			String name = p.name;
			String value = p.value;
			String option = p.option;
			if(!TextUtility.textIsValid(name) || !TextUtility.textIsValid(value)) continue;

			switch(name){
			// Accepted here only so they don't reach the default branch; the subfolder flag is
			// read through processSubFolder elsewhere.
			case Config_ProcessName: break;
			case "下位フォルダ": break;
			case Config_OutputFormat:
				outputFormat = value;
				if(!s_Config_outputFormat_values.contains(outputFormat)){
					ProcessLog log = new ProcessLog("",Config_OutputFormat,"");
					log.setContent(new EdbDoc.Text(outputFormat));
					process_logs.add(log);

					log.addError("定義されていない出力形式（"+value+"）です．");
				}
				break;
			case Config_OutputFileName:
				outputFileName = T73Boolean.parse(value);
				break;
			case Config_OutputEmptyContent:
				outputEmptyContent = T73Boolean.parse(value);
				break;
			case Config_Destination:
				{
					// Only the part after the last slash is kept, so the output always lands in
					// processDir; "a/b/out.xlsx" becomes processDir/out.xlsx. A slash at index 0
					// is not stripped because idx must be positive.
					int idx = value.lastIndexOf("/");
					if(idx>0) value = value.substring(idx+1);
					if(TextUtility.textIsValid(value)) outfile = new T73File(processDir,value);
				}
				break;
			case Config_TargetFile:
				// Each occurrence adds another prefix, so several target or exclude parameters
				// accumulate.
				nm_targetFile.addPrefix(value);
				break;
			case Config_ExcludeFile:
				nm_excludeFile.addPrefix(value);
				break;
			case Config_PrefixTag:
				{
					TagOption to = new TagOption(value,option);
					l_prefixTags.put(value,to);
					to.checkOption(name);
				}
				break;
			case Config_ExtractTag:
				{
					TagOption to = new TagOption(value,option);
					l_extractTags.put(value,to);
					to.checkOption(name);
				}
				break;
			case Config_AggregateSameTag:
				aggregateSameTag = T73Boolean.parse(value);
				break;
			default:
				// Unknown names only go to standard error; they do not appear on the warning
				// sheet.
				System.err.println("WordFieldExtractor: unknown parameter : "+name);
				break;
			}
		}
	}

	/**
	 * Builds one configuration row of four cells: name, description from getParamDef, value and
	 * option text.
	 */
	private EdbDoc.Container outputParameterRow(String name,CharSequence value,CharSequence opt){
		EdbDoc.Container row = EdbDoc.createTableRow();
		row.add(EdbDoc.createCell(name));
		row.add(EdbDoc.createCell(getParamDef(name).getDescription()));
		row.add(EdbDoc.createCell(value));
		row.add(EdbDoc.createCell(opt));
		return row;
	}

	/**
	 * Writes one row per scalar setting, then one per prefix tag and extract tag in insertion
	 * order, then one per target and exclude prefix.
	 */
	EdbDoc.Container outputConfiguration(){
		EdbDoc.Container row = EdbDoc.createTableRow();
		for(String cn : new String[]{"項目","説明","値","オプション"}){
			row.add(EdbDoc.createCell(cn,EdbDoc.CellType.Header));
		}
		EdbDoc.Container head = EdbDoc.createTableHead().add(row);

		EdbDoc.Container body = EdbDoc.createTableBody();
		body.add(outputParameterRow(Config_ProcessName,TYPE,""));
		body.add(outputParameterRow("下位フォルダ",processSubFolder.toString(),""));
		body.add(outputParameterRow(Config_Destination,outfile!=null ? outfile.getName() : "",""));
		body.add(outputParameterRow(Config_OutputFormat,outputFormat,""));
		body.add(outputParameterRow(Config_OutputFileName,outputFileName.toString(),""));
		body.add(outputParameterRow(Config_OutputEmptyContent,outputEmptyContent.toString(),""));

		for(TagOption to : l_prefixTags.values()){
			body.add(outputParameterRow(Config_PrefixTag,to.tag,to.getOptions()));
		}
		for(TagOption to : l_extractTags.values()){
			body.add(outputParameterRow(Config_ExtractTag,to.tag,to.getOptions()));
		}
		body.add(outputParameterRow(Config_AggregateSameTag,aggregateSameTag.toString(),""));
		for(String fn : nm_targetFile.getPrefixes()){
			body.add(outputParameterRow(Config_TargetFile,fn,""));
		}
		for(String fn : nm_excludeFile.getPrefixes()){
			body.add(outputParameterRow(Config_ExcludeFile,fn,""));
		}

		return EdbDoc.createTable(SN_ConfigurationInformation).add(head,body);
	}

	/**
	 * Lists every log entry, error or not, with its status text in the last column.
	 */
	EdbDoc.Container outputProcessingInformation(){
		EdbDoc.Container row = EdbDoc.createTableRow();
		for(String cn : new String[]{"ファイル","タグ","タイトル","内容","状態"}){
			row.add(EdbDoc.createCell(cn,EdbDoc.CellType.Header));
		}
		EdbDoc.Container head = EdbDoc.createTableHead().add(row);

		EdbDoc.Container body = EdbDoc.createTableBody();

		for(ProcessLog log : process_logs){
			row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(log.file));
			row.add(EdbDoc.createCell(log.tag));
			row.add(EdbDoc.createCell(log.alias));
			row.add(EdbDoc.createCell(log.content));
			row.add(EdbDoc.createCell(log.status));
			body.add(row);
		}
		return EdbDoc.createTable(SN_ProcessingInformation).add(head,body);
	}

	static final String SN_ConfigurationInformation = "設定";
	static final String SN_ProcessingInformation = "処理情報";
	static final String SN_Warning = "警告";
	static final String SN_Data = "抽出データ";

	/**
	 * Keeps only entries that have error text.
	 */
	private EdbDoc.Container outputWarning(){
		EdbDoc.Container row = EdbDoc.createTableRow();
		for(String cn : new String[]{"ファイル","タグ","タイトル","警告"}){
			row.add(EdbDoc.createCell(cn,EdbDoc.CellType.Header));
		}
		EdbDoc.Container head = EdbDoc.createTableHead().add(row);

		EdbDoc.Container body = EdbDoc.createTableBody();
		for(ProcessLog log : process_logs){
			if(!log.hasError()) continue;

			row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(log.file));
			row.add(EdbDoc.createCell(log.tag));
			row.add(EdbDoc.createCell(log.alias));
			row.add(EdbDoc.createCell(log.error));
			body.add(row);
		}
		return EdbDoc.createTable(SN_Warning).add(head,body);
	}

	/**
	 * Text mode always uses the plain text. Otherwise the spreadsheet conversion is used, falling
	 * back to plain text when that conversion returns null.
	 */
	private EdbDoc.Content getSDTContentForExcel(DocXSDTExtractor.SDT sdt,boolean asText){
		if(asText) return new EdbDoc.Text(sdt.getTextContent());
		EdbDoc.Content con = sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel);
		return con!=null ? con : new EdbDoc.Text(sdt.getTextContent());
	}

	/**
	 * Joins every field carrying this tag into one cell. hasContent puts a newline only between
	 * fields, so two fields give "first", newline, "second".
	 */
	private EdbDoc.Content createSDTCell(DocXSDTExtractor docx,TagOption tag){
		EdbDoc.Container cell = EdbDoc.createCell();
		for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
			if(cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
			cell.add(getSDTContentForExcel(sdt,tag.extractAsText()));
		}
		return cell;
	}

	/**
	 * Gathers the union of non-empty tags over all documents, in the map's iteration order and
	 * first occurrence first; the options are empty, so these tags use rich conversion.
	 */
	private Map<String,TagOption> collectTags(Collection<DocXSDTExtractor> docxs){
		LinkedHashMap<String,TagOption> l_tags = new LinkedHashMap<>();
		for(DocXSDTExtractor docx : docxs){
			for(DocXSDTExtractor.SDT sdt : docx.getSDTList()){
				String tag = sdt.getTag();
				if(TextUtility.textIsValid(tag) && !l_tags.containsKey(tag)) l_tags.put(tag,new TagOption(tag,""));
			}
		}
		return l_tags;
	}

	/**
	 * Gives the largest per-document count of fields with this tag, or 0 when there are no
	 * documents or none has the tag. If A has the tag twice and B once, the result is 2.
	 */
	private int maxNumOfSDTs(Collection<DocXSDTExtractor> docxs,String tag){
		return docxs.stream().mapToInt(docx -> docx.getSDTs(tag).size()).max().orElse(0);
	}

	/**
	 * Uses the configured extract tags, or every tag found when none were configured. Prefix tags
	 * are not added to this set.
	 */
	private EdbDoc.Container outputData(Map<T73File,DocXSDTExtractor> docx_sdts){
		LinkedHashMap<String,TagOption> l_tags = new LinkedHashMap<>(l_extractTags);
		if(l_tags.isEmpty()) l_tags.putAll(collectTags(docx_sdts.values()));

		EdbDoc.Container head = EdbDoc.createTableHead();
		EdbDoc.Container body = EdbDoc.createTableBody();
		switch(outputFormat){
		// One row per file, with columns per tag. Without aggregation a tag gets as many columns
		// as its largest count, at least one, so files with fewer occurrences leave trailing empty
		// cells. For counts A=2 and B=1, B's second cell is empty.
		case Config_outputFormat_value_FILE_TAG:
			{
				EdbDoc.Container row = EdbDoc.createTableRow();
				if(outputFileName.isTrue()) row.add(EdbDoc.createCell("ファイル"));
				for(TagOption tag : l_tags.values()){
					if(aggregateSameTag.isTrue()){
						row.add(EdbDoc.createCell(tag.tag));
					}
					else{
						// The header uses the same count as the body rows below, which keeps the
						// columns aligned.
						int num = maxNumOfSDTs(docx_sdts.values(),tag.tag);
						row.repeatAdd(num<1 ? 1 : num,EdbDoc.createCell(tag.tag));
					}
				}
				head.add(row);
				for(Map.Entry<T73File,DocXSDTExtractor> entry : docx_sdts.entrySet()){
					DocXSDTExtractor docx = entry.getValue();
					EdbDoc.Container row1 = EdbDoc.createTableRow();
					body.add(row1);
					if(outputFileName.isTrue()) row1.add(EdbDoc.createCell(entry.getKey().getName()));
					for(TagOption tag : l_tags.values()){
						if(aggregateSameTag.isTrue()){
							EdbDoc.Container cell = EdbDoc.createCell();
							for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
								if(cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
								cell.add(getSDTContentForExcel(sdt,tag.extractAsText()));
							}
							row1.add(cell);
						}
						else{
							int num = maxNumOfSDTs(docx_sdts.values(),tag.tag);
							if(num<1) num = 1;
							List<DocXSDTExtractor.SDT> l_sdts = docx.getSDTs(tag.tag);
							for(int i = 0;i < num;i++){
								EdbDoc.Container cell = EdbDoc.createCell();
								if(i < l_sdts.size()){
									cell.add(getSDTContentForExcel(l_sdts.get(i),tag.extractAsText()));
								}
								row1.add(cell);
							}
						}
					}
				}
			}
			break;
		// Handles the tag-by-file format as well as an empty or unrecognised format. The header
		// row, listing the file names, is only written when file names are enabled.
		case Config_outputFormat_value_TAG_FILE: default:
			{
				EdbDoc.Container row = EdbDoc.createTableRow();
				if(outputFileName.isTrue()){
					row.add(EdbDoc.createCell("タグ"));
					for(Map.Entry<T73File,DocXSDTExtractor> entry : docx_sdts.entrySet()){
						row.add(EdbDoc.createCell(entry.getKey().getName()));
					}
					head.add(row);
				}
				for(TagOption tag : l_tags.values()){
					if(aggregateSameTag.isTrue()){
						EdbDoc.Container row1 = EdbDoc.createTableRow();
						body.add(row1);
						row1.add(EdbDoc.createCell(tag.tag,EdbDoc.CellType.Header));
						for(Map.Entry<T73File,DocXSDTExtractor> entry : docx_sdts.entrySet()){
							DocXSDTExtractor docx = entry.getValue();
							EdbDoc.Container cell = EdbDoc.createCell();
							for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
								if(cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
								cell.add(getSDTContentForExcel(sdt,tag.extractAsText()));
							}
							row1.add(cell);
						}
					}
					else{
						// Without aggregation a tag takes one row per occurrence index: row i
						// holds each file's i-th field and is empty where a file has fewer.
						int num = maxNumOfSDTs(docx_sdts.values(),tag.tag);
						if(num<1) num = 1;
						for(int i = 0;i < num;i++){
							EdbDoc.Container row1 = EdbDoc.createTableRow();
							body.add(row1);
							row1.add(EdbDoc.createCell(tag.tag,EdbDoc.CellType.Header));
							for(Map.Entry<T73File,DocXSDTExtractor> entry : docx_sdts.entrySet()){
								DocXSDTExtractor docx = entry.getValue();
								EdbDoc.Container cell = EdbDoc.createCell();
								List<DocXSDTExtractor.SDT> l_sdts = docx.getSDTs(tag.tag);
								if(i < l_sdts.size()){
									cell.add(getSDTContentForExcel(l_sdts.get(i),tag.extractAsText()));
								}
								row1.add(cell);
							}
						}
					}
				}
			}
			break;
		// Writes long format: one row per file and tag, or per occurrence, each led by the file
		// name and the prefix-tag values of that file.
		case Config_outputFormat_value_TAG_VALUE:
			{
				EdbDoc.Container row = EdbDoc.createTableRow();
				if(outputFileName.isTrue()) row.add(EdbDoc.createCell("ファイル"));
				for(TagOption tag : l_prefixTags.values()) row.add(EdbDoc.createCell(tag.tag));
				row.add(EdbDoc.createCell("タグ"));
				row.add(EdbDoc.createCell("内容"));
				head.add(row);
				for(Map.Entry<T73File,DocXSDTExtractor> entry : docx_sdts.entrySet()){
					DocXSDTExtractor docx = entry.getValue();
					// The prefix cells are built once per file and the same container is added to
					// every row of that file.
					EdbDoc.Container prefixes = new EdbDoc.Container();
					if(outputFileName.isTrue()) prefixes.add(EdbDoc.createCell(entry.getKey().getName(),EdbDoc.CellType.Header));
					for(TagOption ptag : l_prefixTags.values()) prefixes.add(createSDTCell(docx,ptag));
					for(TagOption tag : l_tags.values()){
						// Prefix tags already appear as leading columns, so they are not repeated
						// as data rows.
						if(l_prefixTags.containsKey(tag.tag)) continue;
						EdbDoc.Container row1 = EdbDoc.createTableRow();
						row1.add(prefixes);
						row1.add(EdbDoc.createCell(tag.tag,EdbDoc.CellType.Header));
						if(aggregateSameTag.isTrue()){
							EdbDoc.Container cell = EdbDoc.createCell();
							StringBuilder text = new StringBuilder();
							for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
								if(cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
								cell.add(getSDTContentForExcel(sdt,tag.extractAsText()));

								text.append(sdt.getTextContent());
							}
							row1.add(cell);
							// The row is dropped when empty output is off and the combined text,
							// reduced to one line, is not valid text; a tag absent from the file
							// therefore yields no row either.
							if(!outputEmptyContent.isTrue() && !TextUtility.textIsValid(TextUtility.textToOneLine(text))) continue;
							body.add(row1);
						}
						else{
							for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
								EdbDoc.Container cell = EdbDoc.createCell();
								StringBuilder text = new StringBuilder();

								cell.add(getSDTContentForExcel(sdt,tag.extractAsText()));

								text.append(sdt.getTextContent());
								if(!outputEmptyContent.isTrue() && !TextUtility.textIsValid(TextUtility.textToOneLine(text))) continue;
								// Each occurrence gets a duplicate of row1 with its own content
								// cell appended; row1 itself is never added in this branch.
								body.add(row1.duplicate().add(cell));
							}
						}
					}
				}
			}
			break;
		}

		return EdbDoc.createTable(SN_Data).add(head,body);
	}

	/**
	 * Logs every field of every loaded document. An empty tag is an error, and so is a tag
	 * differing from its title, such as tag "name" with title "full name". Files that failed to
	 * load are not in the map and get no entries here.
	 */
	private void dumpSDTContent(Map<T73File,DocXSDTExtractor> docx_sdts){
		for(Map.Entry<T73File,DocXSDTExtractor> entry : docx_sdts.entrySet()){
			DocXSDTExtractor docx = entry.getValue();
			for(DocXSDTExtractor.SDT sdt : docx.getSDTList()){
				String tag = sdt.getTag();
				String alias = sdt.getAlias();
				ProcessLog log = new ProcessLog(entry.getKey().getName(),tag,alias);
				log.setContent(sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel));
				if(!TextUtility.textIsValid(tag)){
					log.addError("タグ名が空です．");
				}
				else if(!tag.equals(alias)){
					log.addError("タグ名とタイトルが一致していません．");
				}
				process_logs.add(log);
			}
		}
	}

	/**
	 * One log row. Status and error messages accumulate, separated by newlines, and hasError turns
	 * true once any error text has been added.
	 */
	static class ProcessLog implements Serializable,T73.T73StatusListener {
		String file;
		String tag;
		String alias;
		EdbDoc.Content content;
		StringBuilder status = new StringBuilder();
		StringBuilder error = new StringBuilder();
		ProcessLog(String fn,String t,String a){
			file = fn;
			tag = t;
			alias = a;
		}
		public void setContent(EdbDoc.Content con){
			content = con;
		}
		@Override public void addStatus(String st){
			// A newline is added only when there is earlier text, so the first message has no
			// leading separator.
			if(TextUtility.textIsValid(status)) status.append("\n");
			status.append(st);
		}
		@Override public void addError(String st){
			if(TextUtility.textIsValid(error)) error.append("\n");
			error.append(st);
		}
		@Override public boolean hasError(){
			return TextUtility.textIsValid(error);
		}
	}

	/**
	 * Parses documents on worker threads. Both shared collections are synchronized because load
	 * runs concurrently, and the TreeMap orders the data sheet by its keys' natural ordering.
	 */
	static class DocXLoaderMgr extends TaskWorkers {
		Map<T73File,DocXSDTExtractor> docx_sdts = Collections.synchronizedMap(new TreeMap<>());
		Set<T73File> failed = Collections.synchronizedSet(new HashSet<>());
		T73Realm realm;
		DocXLoaderMgr(T73Realm r){
			super(32);
			realm = r;
		}
		/**
		 * Reads the replication original rather than the listed file and uses it as the key, so
		 * the output shows the original's name. An IOException only marks the file as failed, and
		 * the other workers continue.
		 */
		public void load(T73File file,T73File originalFile){
			try{
				// Zero-length files are skipped. A file that fails to parse is recorded as failed,
				// so it is absent from the data sheet but listed on the warning sheet.
				if(originalFile.length() > 0) docx_sdts.put(originalFile,new DocXSDTExtractor(originalFile.getUnixFile(),new PrintWriter(System.err)));
			}
			catch(IOException e){
				failed.add(originalFile);
				System.err.println(e);
			}
		}
	}

	/**
	 * Walks dir in sorted order, recursing only when subfolders are enabled, and collects the
	 * .docx files that pass the target, exclude, ignore and replication-depth filters. Returns the
	 * newest lastModified among accepted files at any depth, or 0 when none pass.
	 */
	private long getInFileList(List<T73File> infiles,T73Realm realm,T73File dir){
		long ts_latest = 0;
		for(String fn : dir.sortedList()){
			T73File file = new T73File(dir,fn);

			if(file.isDirectory()){
				if(processSubFolder.isTrue()){
					long ts = getInFileList(infiles,realm,file);
					// Comparing through the difference gives the same result as ts > ts_latest for
					// file timestamps.
					if(ts_latest - ts < 0) ts_latest = ts;
				}
			}
			else{
				if(isIgnoreFileForAction(file)) continue;
				if(!nm_targetFile.isMatched(fn)) continue;
				if(nm_excludeFile.isMatched(fn)) continue;
				String ext = file.getExtension();
				if(!TextUtility.textIsValid(ext)) continue;
				if(!"docx".equalsIgnoreCase(ext)) continue;
				// Skips the output file and anything the realm lists as produced from it.
				if(excludeFiles.contains(file)) continue;

				if(realm.getDependenciesDepth(file) > realm.maxReplicationDepth) continue;

				infiles.add(file);
				long ts = file.lastModified();
				if(ts_latest - ts < 0) ts_latest = ts;
			}
		}
		return ts_latest;
	}

	/**
	 * Holds the realm lock for the whole run and releases it in finally, including on the early
	 * returns.
	 */
	@Override public void doAction(T73Realm realm){
		lockRealm(realm,true);
		try{
			sweepDepends(realm);

			mergeColumns = new HashSet<>();
			collectColumns = new HashSet<>();
			infiles = new ArrayList<>();
			ignoreValues = new HashSet<>();
			excludeFiles = new HashSet<>();
			nm_targetFile = new NameMatcher(true);
			nm_excludeFile = new NameMatcher(false);
			nm_targetSheet = new NameMatcher(true);
			nm_excludeSheet = new NameMatcher(false);
			l_prefixTags = new LinkedHashMap<>();
			l_extractTags = new LinkedHashMap<>();
			outfile = null;
			processDir = null;
			aggregateColumn = "";
			process_logs = new ArrayList<>();
			warnings = new ArrayList<>();

			parseConfigure(parameters);
			// Without an existing folder or a destination, the run ends with no output and no log.
			if(!processDir.exists()) return;
			if(outfile==null) return;

			// The workbook is always written as .xlsx, whatever extension the destination
			// parameter had.
			outfile = outfile.replaceExtension("xlsx");

			excludeFiles.add(outfile);
			for(T73File file : realm.getProducts(outfile)) excludeFiles.add(file);

			long ts_latest = getInFileList(infiles,realm,processDir);
			// With no inputs, any earlier output is left untouched.
			if(infiles.size()==0) return;

			// Rebuilds when the output is missing or older than the newest input. With the output
			// at 100 and the newest input at 90, timestamps alone do not trigger a rebuild.
			boolean needToExecute = false;
			if(outfile.exists()){
				long ts = outfile.lastModified();
				if(ts - ts_latest < 0) needToExecute = true;
			}
			else{
				needToExecute = true;
			}

			// Also rebuilds when some input has no "action" dependency from this action under the
			// current cause, which catches a newly added file with an old timestamp.
			if(!needToExecute){
				Set<T73File> newFiles = new HashSet<>(infiles);
				for(T73Depends dep : realm.getDependsByCause(cause)){
					if(!"action".equals(dep.getTag()) || !getName().equals(dep.getOption())) continue;
					newFiles.remove(dep.getSource());
				}
				if(newFiles.size() > 0) needToExecute = true;
			}

			if(needToExecute){
				printOpening(System.err,null);

				outfile.touch(ts_latest);

				DocXLoaderMgr mgr = new DocXLoaderMgr(realm);
				for(T73File file : infiles){
					// Each input is loaded with its replication original; waitForWorkers blocks
					// until every worker ends, so the map is complete before it is read.
					mgr.startWorker(mgr::load,file,realm.getReplicationOriginal(file));
				}
				mgr.waitForWorkers();

				dumpSDTContent(mgr.docx_sdts);
				// Load failures are logged after the field entries, so they appear last on the
				// processing and warning sheets.
				for(T73File file : mgr.failed){
					ProcessLog log = new ProcessLog(file.getName(),"","");
					log.setContent(new EdbDoc.Text(""));
					log.addError("ファイルを読み込めませんでした．");
					process_logs.add(log);
				}

				// Sheets are written in the order data, configuration, processing information,
				// warnings. A write failure is only printed, and no dependencies are registered
				// for that run.
				try(PrintStream ps = new PrintStream(new FileOutputStream(outfile.getUnixFile()))){
					EDB edb = new EDB();
					EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb,"XLSX",ps));

					ep.printStart("抽出結果");

					ep.print(outputData(mgr.docx_sdts));
					ep.print(outputConfiguration());
					ep.print(outputProcessingInformation());
					ep.print(outputWarning());

					ep.printEnd();

					// Setting the output's time to the newest input makes the next timestamp check
					// skip the rebuild unless some input becomes newer.
					outfile.setLastModified(ts_latest);
					for(T73File file : infiles){
						// Each input is recorded with the "action" tag and this action's name,
						// which is the same pair the rebuild check filters on; the output is then
						// queued for further processing.
						realm.registerDepends(outfile,file,"action",getName(),cause);
					}
					realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS,outfile,uid));
				}
				catch(IOException ex){
					System.err.println(ex);
				}

				printEnding(System.err);
			}
		}
		finally{
			unlockRealm(realm,true);
		}
	}

}
