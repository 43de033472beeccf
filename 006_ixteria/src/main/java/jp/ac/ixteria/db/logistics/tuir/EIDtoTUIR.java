/*
 * Builds an in-memory map from EID identifiers to TUIR article ids, read from a JSON array of
 * objects that carry edb_id and repo_id fields. retrieveTable first downloads that array from the
 * list service URL and parses it. When the download gives no usable text or no pairs, it falls
 * back to a cached JSON copy found through the UTLF resolver. Lookups then go through retrieveId,
 * which finds entries only after parse has filled the map.
 */
package jp.ac.ixteria.db.logistics.tuir;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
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
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UData;

/**
 * TUIRのEID対応リストからUTLF識別子を得る。
 *
 */
public class EIDtoTUIR {

    /**
     * Keyed by the EID id built from edb_id; a later entry with the same EID replaces the earlier
     * one.
     */
    HashMap<UTLFId, Logistics.Id> m_eid2tuir = new HashMap<>();

    /**
     * EID対応リストのJSONデータを読む。
     *
     * @param reader データを読むReader
     * @param err エラー出力先のPrintWriter
     * @return true (success) / false (failure)
     */
    public boolean parse(Reader reader, PrintWriter err) {
        try {
            JsonReader jsonReader = Json.createReader(reader);
            JsonArray array = jsonReader.readArray();
            // Closing here releases the caller's Reader once the whole array is read, so callers
            // must not reuse it.
            reader.close();
            for (JsonValue aobj : array) {
                // Entries that are not objects are skipped without a message.
                if (!(aobj instanceof JsonObject)) {
                    continue;
                }
                JsonObject obj = (JsonObject) aobj;
                String v_eid = null;
                String v_repo = null;
                for (Map.Entry<String, JsonValue> entry : obj.entrySet()) {
                    String key = entry.getKey();
                    JsonValue value = entry.getValue();
                    switch (key) {
                        case "edb_id":
                            switch (value.getValueType()) {
                                case STRING:
                                    v_eid = ((JsonString) value).getString();
                                    break;
                                // Numeric ids are kept as their JSON text, e.g. 123 becomes "123",
                                // so the string and number forms of an id give the same key.
                                case NUMBER:
                                    v_eid = ((JsonNumber) value).toString();
                                    break;
                                // A null value leaves the field unset, so this object adds no
                                // pair.
                                case NULL:
                                    break;
                                default:
                                    err.println("\tJSON: " + entry);
                                    break;
                            }
                            break;
                        case "repo_id":
                            switch (value.getValueType()) {
                                case STRING:
                                    v_repo = ((JsonString) value).getString();
                                    break;
                                case NUMBER:
                                    v_repo = ((JsonNumber) value).toString();
                                    break;
                                case NULL:
                                    break;
                                default:
                                    err.println("\tJSON: " + entry);
                                    break;
                            }
                            break;
                        // Unknown keys are only reported; they do not stop the object from being
                        // stored.
                        default:
                            err.println("\tJSON: " + entry);
                            break;
                    }
                }
                // A pair is stored only when both fields are present and pass textIsValid; an
                // object missing either one is dropped without a message.
                if (TextUtility.textIsValid(v_eid) && TextUtility.textIsValid(v_repo)) {
                    m_eid2tuir.put(EID.idHandler.createId(v_eid), ArticleID.idHandler.createId(v_repo));
                }
            }
            err.println("EIDtoTUIR: " + m_eid2tuir.size() + " are loaded.");
            err.flush();
            // Returns true even when no pair was loaded; callers check size() to tell.
            return true;
        } catch (IOException | JsonParsingException ex) {
            err.println("tuir.EIDtoTUIR.parse: " + ex);
            return false;
        }
    }

    /**
     * EIDに対応するUTLF識別子を返す。
     *
     * @param eid EID
     * @return 対応するUTLF識別子(TUIR) 未登録の場合は null
     */
    public Logistics.Id retrieveId(UTLFId eid) {
        return m_eid2tuir.get(eid);
    }

    /**
     * 対応データの件数を返す。
     *
     * @return 件数
     */
    public int size() {
        return m_eid2tuir.size();
    }

    /**
     * EID-TUIR対応リストのサービスURL。指定のEIDの情報を得る"$eid$"を含むURLテンプレート。
     */
    public static final String ArticleID_Supplier_URL = "https://repo.example/uploader/eid/$eid$";

    /**
     * EID-TUIR対応リストのサービスURL。
     */
    public static final String ArticleIDList_Supplier_URL = "https://repo.example/uploader/eid/";

    /**
     * UTLF id of the cached copy of the list, which retrieveTable uses when the service gives
     * nothing usable.
     */
    public static UTLFId ID_EID_ArticleID = new UTLFId("List=eid-tuir", "TUIR.lib.tokushima-u.ac.jp");
    private static final String MimeType_JSON = "application/json";

    /**
     * EID-TUIRリスト。<br>
     * TUIRサーバから取得できない場合はキャッシュされたデータを用いる。
     *
     * @return valid EIDtoTUIR, if EID list retrieved from TUIR; otherwise, possibly-invalid holder of cached data, or null.
     */
    public static EIDtoTUIR retrieveTable() {
        // Three outcomes: the converter parsed from the service when it holds at least one pair;
        // otherwise a converter parsed from the cache, or the empty service-parsed one if the
        // cache is missing, not JSON or fails; null only when the service gave no text and the
        // cache held no JSON data.
        EIDtoTUIR converter = null;
        String content = retrieveArticleListFromTUIR();
        if (TextUtility.textIsValid(content)) {
            converter = new EIDtoTUIR();
            converter.parse(new StringReader(content), new PrintWriter(System.err));
            if (converter.size() > 0) {
                return converter;
            }
        }
        System.err.println("EIDtoTUIR.retrieveTable: failed to retrieve from TUIR server. Use cached data.");
        try {
            UData data = UTLFFactory.getSingleObject(UData.class, Logistics.utlfResolver.resolve(ID_EID_ArticleID), null);
            if (data != null) {
                switch (data.getDataType()) {
                    // Only data tagged application/json is parsed; any other type leaves converter
                    // as it was.
                    case MimeType_JSON:
                        converter = new EIDtoTUIR();
                        // Cached bytes are decoded as UTF-8.
                        converter.parse(new StringReader(new String(data.getData(), IOUtility.CS_UTF8)), new PrintWriter(System.err));
                        break;
                }
            }
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
        return converter;
    }

    /**
     * EID-TUIRリストをTUIRサービスから取得する。
     *
     * @return JSONデータ 取得できない場合は null
     */
    private static String retrieveArticleListFromTUIR() {
        URLConnection connection = null;
        final int BUFSIZ = 1024;
        try {
            // HTTP connection
            URL url = new URL(EIDtoTUIR.ArticleIDList_Supplier_URL);
            connection = url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream out = new BufferedOutputStream(baos);
            // Reads 1024-byte chunks until read reports the end of the stream, and appends each
            // chunk to the in-memory buffer.
            while (true) {
                byte[] buf = new byte[BUFSIZ];
                int len = in.read(buf, 0, buf.length);
                if (len <= 0) {
                    break;
                }
                out.write(buf, 0, len);
            }
            // The buffered stream must be closed before toString so that its last partial chunk
            // reaches baos.
            out.close();
            in.close();
            // Decodes with the platform default charset, unlike the UTF-8 decoding of the cached
            // copy.
            return baos.toString();
        } catch (IOException ex) {
            // Any connection or read failure is printed and gives null, which sends retrieveTable
            // to the cache.
            System.err.println(ex);
        }
        return null;
    }

}
