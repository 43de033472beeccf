/*
 * Parses a Scopus article-metrics JSON document, held as UTLF content, into a field-weighted
 * citation value (v_fwci), a main citation benchmark and a map of per-subject benchmarks, and
 * mirrors the result into two external relational tables. The constructor reads the top-level
 * object once. It hands the nested "scopusMetrics" value to parseScopusMetrics and each
 * "benchmarkList" item to CitationBenchmark.parse, and marks the instance available only when that
 * pass completes. Numeric fields use -1 to mean unset, and getValues, extrdbUpdate and
 * extrdbRetrieveMetricValues pass on only non-negative values. extrdbUpdate rewrites the raw JSON
 * row and the metrics row for one eid, stamped with a modification time, while extrdbDelete,
 * extrdbFlush and extrdbSweep act on both tables together.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * Scopusデータ・記事計数データの取得
 */
public class ArticleMetrics extends Common implements Serializable {

  /**
   * 記事ID操作
   */
  static public final Scopus.ArticleIdHandler<ArticleMetrics> idHandler =
    new Scopus.ArticleIdHandler<ArticleMetrics>("ArticleMetrics", "Type=metricValues/eid=$1", null, ArticleMetrics::new) {
      @Override
      public UTLF extrdbRetrieveContent(Logistics.Id<ArticleMetrics> id) {
        // Looks up the stored JSON by matching the eid column against the id's first local part,
        // and wraps that row's content column as an encapsulated UTLF labelled application/json.
        return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(id, id.getLocalId(1), extrdb_t_json, extrdb_c_content, extrdb_c_eid.eq(new Scopus.ScopusArticleId(id.getLocalId(1))),
                "application/json", "public");
      }
    };

  @Override
  public boolean isAvailable() {
    return available;
  }

  /**
   * Set to true only at the end of a constructor run in which the JSON object was read and walked
   * without a JsonParsingException; it stays false when there was no content reader.
   */
  boolean available = false;

  /**
   * -1 marks an unset value; both "fwciValue" at the top level and "fwci" inside "scopusMetrics"
   * write this field, so whichever entry is visited later wins.
   */
  public double v_fwci = -1;
  public CitationBenchmark citationBenchmark = new CitationBenchmark();
  /**
   * Keyed by subject area; a later benchmark with the same subject area replaces an earlier one
   * through put.
   */
  public Map<String, CitationBenchmark> m_benchmark = new HashMap<>();

  public ArticleMetrics(UTLF u, PrintWriter log) {
    // The validated logger is assigned back to the parameter before the call, so every later
    // log.println in this constructor uses it.
    super(u, null, null, log = Logistics.validateLogger(log));
    // With no content reader there is nothing to parse, and the object stays unavailable with its
    // default values.
    if (this.contentReader == null) {
      return;
    }
    try {
      JsonReader jsonReader = Json.createReader(this.contentReader);
      JsonObject obj = jsonReader.readObject();
      // The reader is closed and the field cleared as soon as the object is in memory, so later
      // code cannot read it again through contentReader.
      this.contentReader.close();
      this.contentReader = null;
      for (Map.Entry<String, JsonValue> entry : obj.entrySet()) {
        String key = entry.getKey();
        JsonValue value = entry.getValue();
        // Inside these nested switches, continue moves to the next entry and skips the log line at
        // the bottom, while break leaves only the switch. So a key not listed, or a listed key
        // with an unexpected JSON type (for example "citationBenchmarkSub" holding a number),
        // falls through to the log.
        switch (key) {
          case "fwciValue":
            switch (value.getValueType()) {
              case STRING:
                v_fwci = TextUtility.textToReal(((JsonString) value).getString());
                continue;
              case NUMBER:
                v_fwci = ((JsonNumber) value).doubleValue();
                continue;
              case NULL:
                continue;
            }
            break;
          case "citationBenchmark":
            switch (value.getValueType()) {
              case STRING:
                citationBenchmark.v_value = TextUtility.textToReal(((JsonString) value).getString());
                continue;
              case NUMBER:
                citationBenchmark.v_value = ((JsonNumber) value).doubleValue();
                continue;
              case NULL:
                continue;
            }
            break;
          case "citationBenchmarkSub":
            switch (value.getValueType()) {
              case STRING:
                citationBenchmark.v_subjectArea = ((JsonString) value).getString();
                continue;
              case NULL:
                continue;
            }
            break;
          case "benchmarkList":
            switch (value.getValueType()) {
              case NULL:
                continue;
              case ARRAY:
                // Items that parse to an empty benchmark or lack a usable subject area are
                // dropped, because the subject area is the map key.
                for (JsonValue item : (JsonArray) value) {
                  CitationBenchmark cbm = CitationBenchmark.parse(item, log);
                  if (cbm != null && !cbm.isEmpty() && TextUtility.textIsValid(cbm.v_subjectArea)) {
                    this.m_benchmark.put(cbm.v_subjectArea, cbm);
                  }
                }
                continue;
            }
            break;
          case "scopusMetrics":
            parseScopusMetrics(value, log);
            continue;
          // Accepted and ignored without being logged.
          case "plumXMetrics":
            continue;
        }
        log.println("\tJSON: " + entry);
      }

      this.available = true;

    } catch (JsonParsingException ex) {
      log.println("Scopus.ArticleMetrics.parse: " + ex);
    }
  }

  /**
   * One benchmark entry; v_value uses -1 for unset and the two strings use null.
   */
  static public class CitationBenchmark {

    public double v_value = -1;
    public String v_subjectArea = null;
    public String v_type = null;

    /**
     * Empty only when the value is negative and neither string passes textIsValid; any one of the
     * three makes the benchmark non-empty.
     */
    public boolean isEmpty() {
      if (v_value >= 0) {
        return false;
      }
      if (TextUtility.textIsValid(v_subjectArea)) {
        return false;
      }
      if (TextUtility.textIsValid(v_type)) {
        return false;
      }
      return true;
    }

    /**
     * Returns a benchmark object in every case. A JSON null gives an empty one, and any other
     * non-object item also gives an empty one, after logging it.
     */
    static CitationBenchmark parse(JsonValue item, PrintWriter err) {
      CitationBenchmark cbm = new CitationBenchmark();
      switch (item.getValueType()) {
        case OBJECT:
          for (Map.Entry<String, JsonValue> entry : ((JsonObject) item).entrySet()) {
            String key = entry.getKey();
            JsonValue value = entry.getValue();
            // Uses the same continue/break pattern as the constructor: a recognised key with an
            // accepted type skips the log, and anything else is printed to err.
            switch (key) {
              case "citationvalue":
                switch (value.getValueType()) {
                  case STRING:
                    cbm.v_value = TextUtility.textToReal(((JsonString) value).getString());
                    continue;
                  case NUMBER:
                    cbm.v_value = ((JsonNumber) value).doubleValue();
                    continue;
                  case NULL:
                    continue;
                }
                break;
              case "subjectAreaValue":
                switch (value.getValueType()) {
                  case STRING:
                    cbm.v_subjectArea = ((JsonString) value).getString();
                    continue;
                  case NULL:
                    continue;
                }
                break;
              case "benchmarkType":
                switch (value.getValueType()) {
                  case STRING:
                    cbm.v_type = ((JsonString) value).getString();
                    continue;
                  case NULL:
                    continue;
                }
                break;
              default:
                break;
            }
            err.println("\tJSON: " + entry);
          }
        // The OBJECT case has no break, so after its loop it falls into this case and leaves the
        // switch without logging the item as a whole.
        case NULL:
          break;
        default:
          err.println("\tJSON: " + item);
          break;
      }
      return cbm;
    }
  }

  /**
   * Reads the nested metrics object: "fwci" writes v_fwci and "percentile" writes the main
   * benchmark's v_value, overwriting any top-level value read earlier. Here each inner case ends
   * in break, so only the default branches log.
   */
  private void parseScopusMetrics(JsonValue obj, PrintWriter err) {
    switch (obj.getValueType()) {
      case OBJECT:
        for (Map.Entry<String, JsonValue> entry1 : ((JsonObject) obj).entrySet()) {
          String key1 = entry1.getKey();
          JsonValue value1 = entry1.getValue();
          switch (key1) {
            case "fwci":
              switch (value1.getValueType()) {
                case STRING:
                  v_fwci = TextUtility.textToReal(((JsonString) value1).getString());
                  break;
                case NUMBER:
                  v_fwci = ((JsonNumber) value1).doubleValue();
                  break;
                case NULL:
                  break;
                default:
                  err.println("\tJSON: " + entry1);
                  break;
              }
              break;
            case "percentile":
              switch (value1.getValueType()) {
                case STRING:
                  citationBenchmark.v_value = TextUtility.textToReal(((JsonString) value1).getString());
                  break;
                case NUMBER:
                  citationBenchmark.v_value = ((JsonNumber) value1).doubleValue();
                  break;
                case NULL:
                  break;
                default:
                  err.println("\tJSON: " + entry1);
                  break;
              }
              break;
            default:
              err.println("\tJSON: " + entry1);
              break;
          }
        }
      // Also reached by fall-through from OBJECT once its entries are processed, so a well-formed
      // object is not logged as a whole.
      case NULL:
        break;
      default:
        err.println("\tJSON: " + obj);
        break;
    }
  }

  public Values getValues() {
    Values values = new Values();
    // Stamped with the UTLF timestamp; a negative field leaves the -1 default of Values in place.
    values.setRetrieved(this.getUTLFTimestamp());
    if (v_fwci >= 0) {
      values.v_fwci = v_fwci;
    }
    if (this.citationBenchmark.v_value >= 0) {
      values.v_cb = this.citationBenchmark.v_value;
    }
    return values;
  }

  // <editor-fold defaultstate="collapsed" desc="extrdb">
  static public ExtRDB.ExtRDBColumn extrdb_c_eid = new ExtRDB.ExtRDBColumn("eid", Scopus.eidHandler);
  static public PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
  /**
   * Raw table: one row per eid holding the JSON text, which the idHandler override reads back as
   * content.
   */
  static public ExtRDB.ExtRDBTable extrdb_t_json =
    new ExtRDB.ExtRDBTable("scopus_metrics_json", extrdb_c_eid.notNull(), extrdb_c_content);

  static public PgRDB.Column extrdb_c_fwci = new PgRDB.Column("fwci", "double precision");
  static public PgRDB.Column extrdb_c_cb = new PgRDB.Column("cb", "double precision");
  /**
   * Derived table: one row per eid with fwci and cb as double precision columns.
   */
  static public ExtRDB.ExtRDBTable extrdb_t_metrics =
    new ExtRDB.ExtRDBTable("scopus_metrics", extrdb_c_eid.notNull(), extrdb_c_fwci, extrdb_c_cb);

  /**
   * Only when create reports that it built a table does it get a unique index on eid, which is set
   * as its replica identity.
   */
  static public void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
    if (extrdb_t_metrics.create(cluster, renew)) {
      extrdb_t_metrics.setReplicaIdentity(
              extrdb_t_metrics.createIndex(extrdb_c_eid, true));
    }
    if (extrdb_t_json.create(cluster, renew)) {
      extrdb_t_json.setReplicaIdentity(
              extrdb_t_json.createIndex(extrdb_c_eid, true));
    }
  }

  /**
   * Returns without writing when the id is invalid or its UTLF cannot be resolved; a lastModified
   * of 0 is replaced by the UTLF's own timestamp.
   */
  static public void extrdbUpdate(UTLFId utlfid, long lastModified) {
    Logistics.Id<ArticleMetrics> id = idHandler.createId(utlfid);
    if (!Logistics.isValid(id)) {
      return;
    }
    ArticleMetrics metrics = idHandler.resolveAndCreateUTLFHandler(id, null);
    if (metrics == null) {
      return;
    }
    if (lastModified == 0) {
      lastModified = metrics.getUTLFTimestamp();
    }

    //JSON
    Scopus.ScopusArticleId scopusid = Scopus.ScopusArticleId.create(id);
    ArrayList<PgRDB.Value> cvs = new ArrayList<>();
    cvs.add(extrdb_c_eid.createValue(scopusid));
    String content = metrics.getUTLFDataAsString(IOUtility.CS_UTF8);
    // The row always carries the eid; the content column is added only when the text passes
    // textIsValid.
    if (TextUtility.textIsValid(content)) {
      cvs.add(extrdb_c_content.createValue(content));
    }
    // Rows matching this eid are deleted and the new values inserted, stamped with lastModified.
    extrdb_t_json.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_eid.eq(scopusid)), cvs);

    //Metrics
    ArrayList<PgRDB.Value> metricCvs = new ArrayList<>();
    // When parsing failed, metricCvs stays empty and is still passed to deleteAndInsert for this
    // eid.
    if (metrics.isAvailable()) {
      metricCvs.add(extrdb_c_eid.createValue(scopusid));
      if (metrics.v_fwci >= 0) {
        metricCvs.add(extrdb_c_fwci.createValue(TextUtility.textFromReal(3, metrics.v_fwci)));
      }
      if (metrics.citationBenchmark.v_value >= 0) {
        metricCvs.add(extrdb_c_cb.createValue(TextUtility.textFromReal(1, metrics.citationBenchmark.v_value)));
      }
    }
    extrdb_t_metrics.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_eid.eq(scopusid)), metricCvs);
  }

  /**
   * lastModified is not used here; rows for the eid are removed from both tables.
   */
  public static void extrdbDelete(UTLFId utlfid, long lastModified) {
    Logistics.Id<ArticleMetrics> id = idHandler.createId(utlfid);
    if (!Logistics.isValid(id)) {
      return;
    }
    Scopus.ScopusArticleId scopusid = Scopus.ScopusArticleId.create(id);
    extrdb_t_json.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
    extrdb_t_metrics.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
  }

  public static void extrdbFlush() {
    extrdb_t_json.flush();
    extrdb_t_metrics.flush();
  }

  /**
   * Applies the same cutoff to both tables so they are swept together.
   */
  public static void extrdbSweep(long before) {
    extrdb_t_json.sweep(before);
    extrdb_t_metrics.sweep(before);
  }

  /**
   * Both fields default to -1, meaning no value.
   */
  static public class Values extends ExtRDB.CommonValues {

    public double v_fwci = -1;
    public double v_cb = -1;
  }

  /**
   * Returns null when no row matches or the query throws SQLException, which is printed to
   * System.err.
   */
  static public <U extends Common> Values extrdbRetrieveMetricValues(Logistics.Id<U> scopusid) {
    Values values = null;
    try {
      List<String> list = Logistics.extrdbCluster.select1row(
              new PgRDB.Fields(
                      ExtRDB.c_retr,
                      extrdb_c_fwci, extrdb_c_cb
              ),
              new PgRDB.From(
                      extrdb_t_metrics.getTable()
              ),
              new PgRDB.Where(
                      extrdb_c_eid.eq(Scopus.ScopusArticleId.create(scopusid))
              )
      );
      if (list != null) {
        values = new Values();
        // n walks the columns in the order they are listed in Fields: retrieval time, then fwci,
        // then cb.
        int n = 0;
        values.setRetrieved(list.get(n++));
        String fwciText = list.get(n++);
        // Rounded to three decimals; for example 1.23456 gives round(1234.56) = 1235, then 1.235.
        // Text that textIsReal rejects gives -1.
        values.v_fwci = TextUtility.textIsReal(fwciText) ? Math.round(TextUtility.textToReal(fwciText) * 1000) / 1000.0 : -1;
        String cbText = list.get(n++);
        values.v_cb = TextUtility.textIsReal(cbText) ? Math.round(TextUtility.textToReal(cbText) * 1000) / 1000.0 : -1;
      }
    } catch (SQLException ex) {
      ExtRDB.printSQLError(System.err, "ArticleMetrics.extrdbSelect1Row", ex);
    }
    return values;
  }
  // </editor-fold>
}
