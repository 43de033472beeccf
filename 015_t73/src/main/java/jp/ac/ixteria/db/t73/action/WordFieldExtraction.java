/*
 * Scans a folder, and optionally its subfolders, for .docx files that pass prefix filters. It
 * loads their tagged fields in parallel and writes them to an xlsx workbook with four sheets:
 * extracted data, configuration, processing log and warnings. doAction first resets all per-run
 * fields and fills them through parseConfigure. It then builds the input list, decides from
 * timestamps and recorded dependencies whether a rerun is needed, and only then loads and prints.
 * process_logs is shared state: parseConfigure, TagOption.checkOption, dumpSDTContent and the
 * failed-load loop append to it, and the processing and warning sheets read it back.
 */
package jp.ac.ixteria.db.t73.action;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.TextUtility.textToOneLine;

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

/**
 * Per-run state lives in instance fields that doAction reinitialises at the start of every run, so
 * these fields are only meaningful during or after a doAction call.
 */
public class WordFieldExtraction extends T73Action implements Serializable, T73.T73StatusListener{
  public static final String TYPE = "ワードのフィールド抽出";
  @Override public String getActionType(){
    return TYPE;
  }
  @Override public String getActionDescription(){
    return "フォルダに登録されたワードファイルのタグ付きフィールドを抽出し，エクセルファイルに出力します．";
  }
  public WordFieldExtraction(String name, UDict dict, T73File cause){
    super(name, dict, cause);
  }
  @Override public String getActionDocumentURL(){
    return T73.getDocumentURL() + "actions/WordSDTExtract.html";
  }
  Set<String> mergeColumns;
  Set<String> collectColumns;
  /**
   * An empty or unrecognised value ends up in the default branch of outputData's switch, which
   * uses the tag×file layout.
   */
  String outputFormat = ""; // Config_outputFormat_value_TAG_VALUE, Config_outputFormat_value_FILE_TAG, Config_outputFormat_value_TAG_FILE
  T73Boolean outputFileName = new T73Boolean(true);
  HashSet<String> ignoreValues;
  List<T73File> infiles;
  HashSet<T73File> excludeFiles;
  NameMatcher nm_targetFile, nm_excludeFile;
  NameMatcher nm_targetSheet, nm_excludeSheet;
  /**
   * Both tag maps are insertion-ordered, so columns and rows appear in the order the parameters
   * were given.
   */
  LinkedHashMap<String,TagOption> l_prefixTags;
  LinkedHashMap<String,TagOption> l_extractTags;
  /**
   * Decides whether several fields sharing one tag go into a single cell joined by newlines or get
   * one cell, or row, each.
   */
  T73Boolean aggregateSameTag = new T73Boolean();
  T73Boolean outputEmptyContent = new T73Boolean(false);
  T73File outfile;
  T73File processDir;
  String aggregateColumn;
  List<ProcessLog> process_logs;
  List<CharSequence> warnings;
  /**
   * Pairs a tag name with its parsed comma-separated option set; only the text option changes
   * output, and the rich-text option is accepted but has no branch of its own.
   */
  private class TagOption{
    String tag;
    Set<String> s_options;
    TagOption(String tagName, String options){
      tag = tagName;
      s_options = T73.csv2set(options);
    }
    boolean extractAsText(){
      return s_options.contains(TagOption_value_Text);
    }
    /**
     * An empty option set counts as valid because the loop finds nothing to reject.
     */
    boolean optionIsValid(){
      for(String opt : s_options){
        if(!s_TagOption_values.contains(opt)){
          return false;
        }
      }
      return true;
    }
    /**
     * Adds one error row to process_logs for each unknown option, but the tag itself is still
     * used; this needs process_logs to exist already.
     */
    void checkOption(String name){
      for(String opt : s_options){
        if(s_TagOption_values.contains(opt)){
          continue;
        }
        ProcessLog log = new ProcessLog("", name, tag);
        log.setContent(new EdbDoc.Text(opt));
        log.addError("定義されていないオプション（" + opt + "）です．");
        process_logs.add(log);
      }
    }
    String getOptions(){
      return T73.collection2csv(s_options);
    }
  }
  static final String TagOption_value_Text = "テキスト";
  static final String TagOption_value_RichText = "リッチテキスト";
  static final Set<String> s_TagOption_values = new HashSet<String>(Arrays.asList(TagOption_value_Text, TagOption_value_RichText));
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
  static final Set<String> s_Config_outputFormat_values = new HashSet<String>(Arrays.asList(Config_outputFormat_value_TAG_VALUE, Config_outputFormat_value_FILE_TAG, Config_outputFormat_value_TAG_FILE));
  static final String Config_OutputEmptyContent = "空内容の出力";
  static final String Config_OutputFileName = "ファイル名出力";
  /**
   * A static map shared by every instance; it is filled once by the static block below and read by
   * getParamDef and configMaxNArgsOfParameter.
   */
  static Map<String,T73Action.ParamDef> m_paramDefs = new HashMap<String,T73Action.ParamDef>();
  /**
   * Returns the largest requireArgs among the superclass limit and this action's own definitions,
   * so the parser accepts enough arguments for any of them.
   */
  @Override protected int configMaxNArgsOfParameter(){
    int max = super.configMaxNArgsOfParameter();
    for(ParamDef def : m_paramDefs.values()){
      if(max < def.requireArgs()){
        max = def.requireArgs();
      }
    }
    return max;
  }
  static{
    m_paramDefs.put(Config_ProcessName, new ParamDef(Config_ProcessName, "実行する処理"));
    m_paramDefs.put("下位フォルダ", new ParamDef("下位フォルダ", "下位フォルダを処理に含む（○…含む）"));
    m_paramDefs.put(Config_Destination, new ParamDef(Config_Destination, "出力先のエクセルファイル"));
    m_paramDefs.put(Config_OutputFormat, new ParamDef(Config_OutputFormat, "出力形式（タグ×ファイル，ファイル×タグ，タグ×内容）"));
    m_paramDefs.put(Config_OutputFileName, new ParamDef(Config_OutputFileName, "ファイル名を出力する（○…出力する）"));
    m_paramDefs.put(Config_OutputEmptyContent, new ParamDef(Config_OutputEmptyContent, "内容が空文字列の場合の出力（○…出力する）"));
    m_paramDefs.put(Config_PrefixTag, new ParamDef(Config_PrefixTag, "前置タグを記述する．"));
    m_paramDefs.put(Config_ExtractTag, new ParamDef(Config_ExtractTag, "収集するフィールドのタグを記述する．"));
    m_paramDefs.put(Config_AggregateSameTag, new ParamDef(Config_AggregateSameTag, "同名タグを1つのセルに集約する（○…集約する）"));
    m_paramDefs.put(Config_TargetFile, new ParamDef(Config_TargetFile, "対象ファイル（前方一致）を指定する．指定されない場合には全ファイルが対象となる．（省略可）"));
    m_paramDefs.put(Config_ExcludeFile, new ParamDef(Config_ExcludeFile, "除外ファイル（前方一致）を指定する．（省略可）"));
  }
  @Override protected ParamDef getParamDef(String name){
    return m_paramDefs.containsKey(name) ? m_paramDefs.get(name) : super.getParamDef(name);
  }
  /**
   * Requires doAction to have created process_logs, the name matchers and both tag maps first,
   * because several branches add to them directly. A parameter with an invalid name or value is
   * skipped without any log entry.
   */
  void parseConfigure(List<Parameter> params){
    processDir = getFolder();
    for(Parameter parameter : params){
      String name = parameter.name;
      String value = parameter.value;
      String option = parameter.option;
      if(!textIsValid(name) || !textIsValid(value)){
        continue;
      }
      switch(name){
      case Config_ProcessName:
        break;
      case "下位フォルダ":
        break;
      case Config_Destination:
        {
          // Keeps only the part after the last slash and places it in the processing folder. For
          // example, "sub/result" becomes "result" inside processDir.
          int idx = value.lastIndexOf("/");
          if(idx > 0){
            value = value.substring(idx + 1);
          }
          if(textIsValid(value)){
            outfile = new T73File(processDir, value);
          }
        }
        break;
      case Config_OutputFormat:
        outputFormat = value;
        // An undefined format is logged as an error but still stored, so the output falls back to
        // the default layout.
        if(!s_Config_outputFormat_values.contains(outputFormat)){
          ProcessLog log = new ProcessLog("", Config_OutputFormat, "");
          log.setContent(new EdbDoc.Text(outputFormat));
          process_logs.add(log);
          log.addError(("定義されていない出力形式（" + value + "）です．"));
        }
        break;
      case Config_OutputFileName:
        outputFileName = T73Boolean.parse(value);
        break;
      case Config_OutputEmptyContent:
        outputEmptyContent = T73Boolean.parse(value);
        break;
      case Config_TargetFile:
        nm_targetFile.addPrefix(value);
        break;
      case Config_ExcludeFile:
        nm_excludeFile.addPrefix(value);
        break;
      case Config_PrefixTag:
        {
          // If a tag is repeated, put replaces the earlier options, and the LinkedHashMap keeps
          // the tag's original position.
          TagOption to = new TagOption(value, option);
          l_prefixTags.put(value, to);
          to.checkOption(name);
        }
        break;
      case Config_ExtractTag:
        {
          TagOption to = new TagOption(value, option);
          l_extractTags.put(value, to);
          to.checkOption(name);
        }
        break;
      case Config_AggregateSameTag:
        aggregateSameTag = T73Boolean.parse(value);
        break;
      default:
        System.err.println("WordFieldExtractor: unknown parameter : " + name);
        break;
      }
    }
  }
  /**
   * Calls getParamDef(name).getDescription(), so every name passed here must have a definition;
   * all callers in this class use keys from m_paramDefs.
   */
  private EdbDoc.Container outputParameterRow(String name, CharSequence value, CharSequence opt){
    EdbDoc.Container row = EdbDoc.createTableRow();
    row.add(EdbDoc.createCell(name));
    row.add(EdbDoc.createCell(getParamDef(name).getDescription()));
    row.add(EdbDoc.createCell(value));
    row.add(EdbDoc.createCell(opt));
    return row;
  }
  static final String SN_ConfigurationInformation = "設定";
  static final String SN_ProcessingInformation = "処理情報";
  static final String SN_Warning = "警告";
  static final String SN_Data = "抽出データ";
  /**
   * Echoes the effective settings as a table with one row per setting, one row per prefix tag and
   * extract tag, and one row per target or exclude prefix.
   */
  EdbDoc.Container outputConfiguration(){
    EdbDoc.Container row = EdbDoc.createTableRow();
    for(String cn : new String[]{"項目", "説明", "値", "オプション"}){
      row.add(EdbDoc.createCell(cn, EdbDoc.CellType.Header));
    }
    EdbDoc.Container head = EdbDoc.createTableHead().add(row);
    EdbDoc.Container body = EdbDoc.createTableBody();
    body.add(outputParameterRow(Config_ProcessName, TYPE, ""));
    body.add(outputParameterRow("下位フォルダ", processSubFolder.toString(), ""));
    body.add(outputParameterRow(Config_Destination, outfile != null ? outfile.getName() : "", ""));
    body.add(outputParameterRow(Config_OutputFormat, outputFormat, ""));
    body.add(outputParameterRow(Config_OutputFileName, outputFileName.toString(), ""));
    body.add(outputParameterRow(Config_OutputEmptyContent, outputEmptyContent.toString(), ""));
    for(TagOption to : l_prefixTags.values()){
      body.add(outputParameterRow(Config_PrefixTag, to.tag, to.getOptions()));
    }
    for(TagOption to : l_extractTags.values()){
      body.add(outputParameterRow(Config_ExtractTag, to.tag, to.getOptions()));
    }
    body.add(outputParameterRow(Config_AggregateSameTag, aggregateSameTag.toString(), ""));
    for(String fn : nm_targetFile.getPrefixes()){
      body.add(outputParameterRow(Config_TargetFile, fn, ""));
    }
    for(String fn : nm_excludeFile.getPrefixes()){
      body.add(outputParameterRow(Config_ExcludeFile, fn, ""));
    }
    return EdbDoc.createTable(SN_ConfigurationInformation).add(head, body);
  }
  EdbDoc.Container outputProcessingInformation(){
    EdbDoc.Container row = EdbDoc.createTableRow();
    for(String cn : new String[]{"ファイル", "タグ", "タイトル", "内容", "状態"}){
      row.add(EdbDoc.createCell(cn, EdbDoc.CellType.Header));
    }
    EdbDoc.Container head = EdbDoc.createTableHead().add(row);
    EdbDoc.Container body = EdbDoc.createTableBody();
    // Lists every log entry, including those without errors, which makes this sheet a full record
    // of all fields seen.
    for(ProcessLog log : process_logs){
      row = EdbDoc.createTableRow();
      row.add(EdbDoc.createCell(log.file));
      row.add(EdbDoc.createCell(log.tag));
      row.add(EdbDoc.createCell(log.alias));
      row.add(EdbDoc.createCell(log.content));
      row.add(EdbDoc.createCell(log.status));
      body.add(row);
    }
    return EdbDoc.createTable(SN_ProcessingInformation).add(head, body);
  }
  /**
   * Like the processing sheet, but keeps only entries whose error text is non-empty.
   */
  private EdbDoc.Container outputWarning(){
    EdbDoc.Container row = EdbDoc.createTableRow();
    for(String cn : new String[]{"ファイル", "タグ", "タイトル", "警告"}){
      row.add(EdbDoc.createCell(cn, EdbDoc.CellType.Header));
    }
    EdbDoc.Container head = EdbDoc.createTableHead().add(row);
    EdbDoc.Container body = EdbDoc.createTableBody();
    for(ProcessLog log : process_logs){
      if(!log.hasError()){
        continue;
      }
      row = EdbDoc.createTableRow();
      row.add(EdbDoc.createCell(log.file));
      row.add(EdbDoc.createCell(log.tag));
      row.add(EdbDoc.createCell(log.alias));
      row.add(EdbDoc.createCell(log.error));
      body.add(row);
    }
    return EdbDoc.createTable(SN_Warning).add(head, body);
  }
  /**
   * With asText, only the plain text is used. Otherwise the rich conversion is tried, and plain
   * text is the fallback when it returns null.
   */
  private EdbDoc.Content getSDTContentForExcel(DocXSDTExtractor.SDT sdt, boolean asText){
    if(asText){
      return new EdbDoc.Text(sdt.getTextContent());
    }
    EdbDoc.Content con = sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel);
    return con != null ? con : new EdbDoc.Text(sdt.getTextContent());
  }
  /**
   * Joins every field carrying this tag in the document into one cell, separated by newlines; when
   * the tag is absent, the cell is empty.
   */
  private EdbDoc.Content createSDTCell(DocXSDTExtractor docx, TagOption tag){
    EdbDoc.Container cell = EdbDoc.createCell();
    for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
      if(cell.hasContent()){
        cell.add(EdbDoc.Text.NewLine);
      }
      cell.add(getSDTContentForExcel(sdt, tag.extractAsText()));
    }
    return cell;
  }
  /**
   * Builds the union of non-empty tags across all documents in order of first appearance;
   * documents are visited in the map's file order, so that order decides the columns.
   */
  private Map<String,TagOption> collectTags(Collection<DocXSDTExtractor> docxs){
    LinkedHashMap<String,TagOption> l_tags = new LinkedHashMap<String,TagOption>();
    for(DocXSDTExtractor docx : docxs){
      for(DocXSDTExtractor.SDT sdt : docx.getSDTList()){
        String tag = sdt.getTag();
        if(textIsValid(tag) && !l_tags.containsKey(tag)){
          l_tags.put(tag, new TagOption(tag, ""));
        }
      }
    }
    return l_tags;
  }
  /**
   * Returns the highest number of fields with this tag in any single document, or 0 when there are
   * no documents.
   */
  private int maxNumOfSDTs(Collection<DocXSDTExtractor> docxs, String tag){
    return docxs.stream().mapToInt((docx) -> {return docx.getSDTs(tag).size();}).max().orElse(0);
  }
  private EdbDoc.Container outputData(Map<T73File, DocXSDTExtractor> docx_sdts){
    // Works on a copy so that tags collected from the documents never leak into the configured
    // l_extractTags. With no configured extract tags, every tag found is used instead.
    LinkedHashMap<String,TagOption> l_tags = new LinkedHashMap<String,TagOption>(l_extractTags);
    if(l_tags.isEmpty()){
      l_tags.putAll(collectTags(docx_sdts.values()));
    }
    EdbDoc.Container head = EdbDoc.createTableHead();
    EdbDoc.Container body = EdbDoc.createTableBody();
    // Prefix tags only affect the tag×value layout; the other two layouts ignore them.
    switch(outputFormat){
    // One row per file and one or more columns per tag.
    case Config_outputFormat_value_FILE_TAG:
      {
        EdbDoc.Container row = EdbDoc.createTableRow();
        if(outputFileName.isTrue()){
          row.add(EdbDoc.createCell("ファイル"));
        }
        for(TagOption tag : l_tags.values()){
          if(aggregateSameTag.isTrue()){
            row.add(EdbDoc.createCell(tag.tag));
          }else{
            // Without aggregation a tag gets as many columns as its largest count in any file, and
            // at least one. For example, if file A has 3 "name" fields and file B has 1, there are
            // 3 "name" columns and B's last two cells are empty.
            int num = maxNumOfSDTs(docx_sdts.values(), tag.tag);
            row.repeatAdd(num >= 1 ? num : 1, EdbDoc.createCell(tag.tag));
          }
        }
        head.add(row);
        for(Map.Entry<T73File, DocXSDTExtractor> entry : docx_sdts.entrySet()){
          DocXSDTExtractor docx = entry.getValue();
          EdbDoc.Container row1 = EdbDoc.createTableRow();
          body.add(row1);
          if(outputFileName.isTrue()){
            row1.add(EdbDoc.createCell(entry.getKey().getName()));
          }
          for(TagOption tag : l_tags.values()){
            if(aggregateSameTag.isTrue()){
              EdbDoc.Container cell = EdbDoc.createCell();
              for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
                if(cell.hasContent()){
                  cell.add(EdbDoc.Text.NewLine);
                }
                cell.add(getSDTContentForExcel(sdt, tag.extractAsText()));
              }
              row1.add(cell);
            }else{
              // Recomputes the same width as the header, so every body row has exactly as many
              // cells as the header row.
              int num = maxNumOfSDTs(docx_sdts.values(), tag.tag);
              if(num < 1){
                num = 1;
              }
              List<DocXSDTExtractor.SDT> l_sdts = docx.getSDTs(tag.tag);
              for(int i = 0; i < num; i++){
                EdbDoc.Container cell = EdbDoc.createCell();
                if(i < l_sdts.size()){
                  cell.add(getSDTContentForExcel(l_sdts.get(i), tag.extractAsText()));
                }
                row1.add(cell);
              }
            }
          }
        }
      }
      break;
    // One row per tag (or per tag occurrence) and one column per file; the header of file names is
    // written only when file-name output is on.
    case Config_outputFormat_value_TAG_FILE:
    default:
      {
        EdbDoc.Container row = EdbDoc.createTableRow();
        if(outputFileName.isTrue()){
          row.add(EdbDoc.createCell("タグ"));
          for(Map.Entry<T73File, DocXSDTExtractor> entry : docx_sdts.entrySet()){
            row.add(EdbDoc.createCell(entry.getKey().getName()));
          }
          head.add(row);
        }
        for(TagOption tag : l_tags.values()){
          if(aggregateSameTag.isTrue()){
            EdbDoc.Container row1 = EdbDoc.createTableRow();
            body.add(row1);
            row1.add(EdbDoc.createCell(tag.tag, EdbDoc.CellType.Header));
            for(Map.Entry<T73File, DocXSDTExtractor> entry : docx_sdts.entrySet()){
              DocXSDTExtractor docx = entry.getValue();
              EdbDoc.Container cell = EdbDoc.createCell();
              for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
                if(cell.hasContent()){
                  cell.add(EdbDoc.Text.NewLine);
                }
                cell.add(getSDTContentForExcel(sdt, tag.extractAsText()));
              }
              row1.add(cell);
            }
          }else{
            // Without aggregation a tag is spread over num rows, and row i holds each file's i-th
            // field. For example, a tag that appears at most twice gives two rows, and files with
            // only one such field leave row 2 empty.
            int num = maxNumOfSDTs(docx_sdts.values(), tag.tag);
            if(num < 1){
              num = 1;
            }
            for(int i = 0; i < num; i++){
              EdbDoc.Container row1 = EdbDoc.createTableRow();
              body.add(row1);
              row1.add(EdbDoc.createCell(tag.tag, EdbDoc.CellType.Header));
              for(Map.Entry<T73File, DocXSDTExtractor> entry : docx_sdts.entrySet()){
                DocXSDTExtractor docx = entry.getValue();
                EdbDoc.Container cell = EdbDoc.createCell();
                List<DocXSDTExtractor.SDT> l_sdts = docx.getSDTs(tag.tag);
                if(i < l_sdts.size()){
                  cell.add(getSDTContentForExcel(l_sdts.get(i), tag.extractAsText()));
                }
                row1.add(cell);
              }
            }
          }
        }
      }
      break;
    // Long format with one row per file and tag, or per field when not aggregating. Each row
    // starts with the file name and the prefix tags' values, then the tag name and its content.
    case Config_outputFormat_value_TAG_VALUE:
      {
        EdbDoc.Container row = EdbDoc.createTableRow();
        if(outputFileName.isTrue()){
          row.add(EdbDoc.createCell("ファイル"));
        }
        for(TagOption tag : l_prefixTags.values()){
          row.add(EdbDoc.createCell(tag.tag));
        }
        row.add(EdbDoc.createCell("タグ"));
        row.add(EdbDoc.createCell("内容"));
        head.add(row);
        for(Map.Entry<T73File, DocXSDTExtractor> entry : docx_sdts.entrySet()){
          DocXSDTExtractor docx = entry.getValue();
          // The same prefix cells are shared by every row of this file; the non-aggregated path
          // duplicates row1 so that each field's row gets its own copy.
          EdbDoc.Container prefixes = new EdbDoc.Container();
          if(outputFileName.isTrue()){
            prefixes.add(EdbDoc.createCell(entry.getKey().getName(), EdbDoc.CellType.Header));
          }
          for(TagOption ptag : l_prefixTags.values()){
            prefixes.add(createSDTCell(docx, ptag));
          }
          for(TagOption tag : l_tags.values()){
            // Prefix tags are already shown as leading columns, so they are not repeated as
            // content rows.
            if(l_prefixTags.containsKey(tag.tag)){
              continue;
            }
            EdbDoc.Container row1 = EdbDoc.createTableRow();
            row1.add(prefixes);
            row1.add(EdbDoc.createCell(tag.tag, EdbDoc.CellType.Header));
            if(aggregateSameTag.isTrue()){
              EdbDoc.Container cell = EdbDoc.createCell();
              StringBuilder text = new StringBuilder();
              for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
                if(cell.hasContent()){
                  cell.add(EdbDoc.Text.NewLine);
                }
                cell.add(getSDTContentForExcel(sdt, tag.extractAsText()));
                text.append(sdt.getTextContent());
              }
              row1.add(cell);
              // The row is kept if empty output is enabled or if the combined text, once joined
              // onto one line, is still valid text; otherwise the whole row is dropped.
              if(outputEmptyContent.isTrue() || textIsValid(textToOneLine(text))){
                body.add(row1);
              }
            }else{
              // When a document has no field with this tag, this loop adds no row at all, even if
              // empty output is enabled.
              for(DocXSDTExtractor.SDT sdt : docx.getSDTs(tag.tag)){
                EdbDoc.Container cell = EdbDoc.createCell();
                StringBuilder text = new StringBuilder();
                cell.add(getSDTContentForExcel(sdt, tag.extractAsText()));
                text.append(sdt.getTextContent());
                if(outputEmptyContent.isTrue() || textIsValid(textToOneLine(text))){
                  body.add(row1.duplicate().add(cell));
                }
              }
            }
          }
        }
      }
      break;
    }
    return EdbDoc.createTable("抽出データ").add(head, body);
  }
  /**
   * Adds one log entry for each field in each loaded file and flags a missing tag or a tag that
   * differs from the field's title; these flags become the rows of the warning sheet.
   */
  private void dumpSDTContent(Map<T73File, DocXSDTExtractor> docx_sdts){
    for(Map.Entry<T73File, DocXSDTExtractor> entry : docx_sdts.entrySet()){
      DocXSDTExtractor docx = entry.getValue();
      for(DocXSDTExtractor.SDT sdt : docx.getSDTList()){
        String tag = sdt.getTag();
        String alias = sdt.getAlias();
        ProcessLog log = new ProcessLog(entry.getKey().getName(), tag, alias);
        log.setContent(sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel));
        if(!textIsValid(tag)){
          log.addError("タグ名が空です．");
        }else if(!tag.equals(alias)){
          log.addError("タグ名とタイトルが一致していません．");
        }
        process_logs.add(log);
      }
    }
  }
  /**
   * Holds one log row; status and error messages each build up as newline-separated text, and an
   * entry counts as an error as soon as any error message was added.
   */
  static class ProcessLog implements Serializable, T73.T73StatusListener{
    String file;
    String tag;
    String alias;
    EdbDoc.Content content;
    StringBuilder status, error;
    ProcessLog(String fileName, String tagName, String aliasName){
      status = new StringBuilder();
      error = new StringBuilder();
      file = fileName;
      tag = tagName;
      alias = aliasName;
    }
    public void setContent(EdbDoc.Content value){
      content = value;
    }
    @Override public void addStatus(String message){
      if(textIsValid(status)){
        status.append("\n");
      }
      status.append(message);
    }
    @Override public void addError(String message){
      if(textIsValid(error)){
        error.append("\n");
      }
      error.append(message);
    }
    @Override public boolean hasError(){
      return textIsValid(error);
    }
  }
  /**
   * Loads documents on worker threads; because loads finish concurrently, results and failures are
   * kept in synchronized collections.
   */
  static class DocXLoaderMgr extends TaskWorkers{
    Map<T73File, DocXSDTExtractor> docx_sdts;
    Set<T73File> failed = Collections.synchronizedSet(new HashSet<T73File>());
    T73Realm realm;
    DocXLoaderMgr(T73Realm realm){
      super(32);
      // The TreeMap keeps loaded files sorted by T73File order regardless of finishing order,
      // which fixes the file order of every output layout.
      docx_sdts = Collections.synchronizedMap(new TreeMap<T73File, DocXSDTExtractor>());
      this.realm = realm;
    }
    /**
     * The result is keyed by originalFile, not by the file found in the folder, so output names
     * come from the original.
     */
    public void load(T73File file, T73File originalFile){
      try{
        // Zero-length files are skipped, and a file that fails to parse is recorded as failed, so it
        // appears in no data sheet.
        if(originalFile.length() > 0){
          docx_sdts.put(originalFile, new DocXSDTExtractor(originalFile.getUnixFile(), new PrintWriter(System.err)));
        }
      }catch(IOException e){
        failed.add(originalFile);
        System.err.println(e);
      }
    }
  }
  /**
   * Walks dir in sorted order, recursing into subfolders only when enabled, and adds each accepted
   * .docx file to infiles. It returns the newest lastModified of the accepted files, or 0 when
   * none are accepted; folder timestamps themselves are ignored.
   */
  private long getInFileList(List<T73File> infiles, T73Realm realm, T73File dir){
    long ts_latest = 0L;
    for(String fn : dir.sortedList()){
      T73File file = new T73File(dir, fn);
      if(file.isDirectory()){
        if(processSubFolder.isTrue()){
          long ts = getInFileList(infiles, realm, file);
          // Compares through the difference rather than with a direct greater-than test; the
          // effect is to keep the later time.
          if(ts_latest - ts < 0){
            ts_latest = ts;
          }
        }
        continue;
      }
      // A name must match a target prefix (an empty target list matches everything, per its
      // description) and must match no exclude prefix.
      if(isIgnoreFileForAction(file) || !nm_targetFile.isMatched(fn) || nm_excludeFile.isMatched(fn)){
        continue;
      }
      String ext = file.getExtension();
      if(!textIsValid(ext)){
        continue;
      }
      if(!"docx".equalsIgnoreCase(ext)){
        continue;
      }
      // Keeps the output workbook, and any file the realm lists as its product, out of the input.
      if(excludeFiles.contains(file)){
        continue;
      }
      // Skips replicas whose dependency chain is deeper than the realm allows.
      if(realm.getDependenciesDepth(file) > realm.maxReplicationDepth){
        continue;
      }
      infiles.add(file);
      long ts = file.lastModified();
      if(ts_latest - ts < 0){
        ts_latest = ts;
      }
    }
    return ts_latest;
  }
  /**
   * Holds the realm lock for the whole run and releases it in finally, including on the early
   * returns when the folder is missing, no output is set or no inputs are found.
   */
  @Override public void doAction(T73Realm realm){
    lockRealm(realm, true);
    try{
      sweepDepends(realm);
      // Every per-run collection is rebuilt here before parseConfigure, which adds to them, so
      // results from a previous run never carry over.
      mergeColumns = new HashSet<String>();
      collectColumns = new HashSet<String>();
      infiles = new ArrayList<T73File>();
      ignoreValues = new HashSet<String>();
      excludeFiles = new HashSet<T73File>();
      nm_targetFile = new NameMatcher(true);
      nm_excludeFile = new NameMatcher(false);
      nm_targetSheet = new NameMatcher(true);
      nm_excludeSheet = new NameMatcher(false);
      l_prefixTags = new LinkedHashMap<String,TagOption>();
      l_extractTags = new LinkedHashMap<String,TagOption>();
      outfile = null;
      processDir = null;
      aggregateColumn = "";
      process_logs = new ArrayList<ProcessLog>();
      warnings = new ArrayList<CharSequence>();
      parseConfigure(parameters);
      // processDir is set by parseConfigure from getFolder().
      if(!processDir.exists()){
        // --- nothing to process
        return;
      }
      if(outfile == null){
        return;
      }
      // Forces the xlsx extension, and the result is then excluded from the input scan.
      outfile = outfile.replaceExtension("xlsx");
      excludeFiles.add(outfile);
      for(T73File file : realm.getProducts(outfile)){
        excludeFiles.add(file);
      }
      long ts_latest = getInFileList(infiles, realm, processDir);
      if(infiles.size() == 0){
        return;
      }
      // A run is needed when the workbook is missing or older than the newest input.
      boolean needToExecute = false;
      if(outfile.exists()){
        long ts = outfile.lastModified();
        if(ts - ts_latest < 0){
          needToExecute = true;
        }
      }else{
        needToExecute = true;
      }
      if(!needToExecute){
        // Even with a fresh timestamp, the action reruns if any input has no recorded "action"
        // dependency under this action's name from an earlier run. An example is a newly copied
        // file that keeps an old modification time.
        Set<T73File> newFiles = new HashSet<T73File>(infiles);
        for(T73Depends dep : realm.getDependsByCause(cause)){
          if(!"action".equals(dep.getTag())){
            continue;
          }
          if(!getName().equals(dep.getOption())){
            continue;
          }
          newFiles.remove(dep.getSource());
        }
        if(newFiles.size() > 0){
          needToExecute = true;
        }
      }
      if(needToExecute){
        printOpening(System.err, null);
        // Sets the workbook's time to ts_latest before loading; after printing it is set to
        // ts_latest again.
        outfile.touch(ts_latest);
        DocXLoaderMgr mgr = new DocXLoaderMgr(realm);
        for(T73File file : infiles){
          // Each worker parses the realm's original of the file, not the replica found in the
          // folder.
          mgr.startWorker(mgr::load, file, realm.getReplicationOriginal(file));
        }
        // Waiting here is required: docx_sdts and failed are only complete once every worker has
        // finished.
        mgr.waitForWorkers();
        dumpSDTContent(mgr.docx_sdts);
        for(T73File file : mgr.failed){
          ProcessLog log = new ProcessLog(file.getName(), "", "");
          log.setContent(new EdbDoc.Text(""));
          log.addError("ファイルを読み込めませんでした．");
          process_logs.add(log);
        }
        // Writes the sheets in a fixed order: data, configuration, processing information,
        // warnings.
        try(PrintStream ps = new PrintStream(new FileOutputStream(outfile.getUnixFile()))){
          EDB edb = new EDB();
          EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, "XLSX", ps));
          ep.printStart("抽出結果");
          ep.print(outputData(mgr.docx_sdts));
          ep.print(outputConfiguration());
          ep.print(outputProcessingInformation());
          ep.print(outputWarning());
          ep.printEnd();
          outfile.setLastModified(ts_latest);
          // Records each input as a source of the workbook under this action's name; the
          // dependency check above reads these records on the next run.
          for(T73File file : infiles){
            realm.registerDepends(outfile, file, "action", getName(), cause);
          }
          // Queues a PROCESS command for the new workbook so the realm handles it next.
          realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, outfile, uid));
        }catch(IOException ex){
          System.err.println(ex);
        }
        printEnding(System.err);
      }
    }finally{
      unlockRealm(realm, true);
    }
  }
}
