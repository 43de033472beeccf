/*
 * Loads a mapping from EID identifiers to TUIR article identifiers out of a JSON array and answers
 * lookups against it. retrieveTable first downloads the array as text from the uploader list URL
 * and parses it. If that gives no text or no entries, it falls back to a cached JSON copy resolved
 * through Logistics.utlfResolver. parse fills the one HashMap that retrieveId and size read, so a
 * table must be parsed before lookups find anything. Unexpected keys or value types are printed on
 * the error writer and the load goes on.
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

public class EIDtoTUIR {

    /**
     * Keys are made by EID.idHandler and values by ArticleID.idHandler. parse only adds entries,
     * so a second parse merges into the earlier ones and replaces ids it meets again.
     */
    HashMap<UTLFId,Logistics.Id> m_eid2tuir = new HashMap<UTLFId,Logistics.Id>();

    /**
     * Expects a top-level JSON array and skips elements that are not objects. The whole array is
     * read and the reader closed before any entry is added, so a false return, on IOException or
     * JsonParsingException, means this call added nothing.
     */
    public boolean parse(Reader reader,PrintWriter err) {
        try {
            JsonReader jsonReader = Json.createReader(reader);
            JsonArray array = jsonReader.readArray();
            reader.close();

            for (JsonValue aobj: array) {
                if (!(aobj instanceof JsonObject)) continue;
                JsonObject obj = (JsonObject)aobj;

                // Numbers are taken as well as strings, so {"edb_id": 123, "repo_id": "456"} gives
                // "123" and "456". A JSON null leaves the value unset, and any other type is
                // logged.
                String v_eid = null;
                String v_repo = null;

                for (Map.Entry<String,JsonValue> entry: obj.entrySet()) {
                    String key = entry.getKey();
                    JsonValue value = entry.getValue();
                    switch (key) {
                    case "edb_id":
                        switch (value.getValueType()) {
                        case STRING:
                            v_eid = ((JsonString)value).getString();
                            break;
                        case NUMBER:
                            v_eid = ((JsonNumber)value).toString();
                            break;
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
                            v_repo = ((JsonString)value).getString();
                            break;
                        case NUMBER:
                            v_repo = ((JsonNumber)value).toString();
                            break;
                        case NULL:
                            break;
                        default:
                            err.println("\tJSON: " + entry);
                            break;
                        }
                        break;
                    // "doi" is accepted but ignored, so it is not logged as an unknown key.
                    case "doi":
                        break;
                    default:
                        err.println("\tJSON: " + entry);
                        break;
                    }
                }

                // An object adds a mapping only when both ids are valid text. When edb_id values
                // repeat, the later object wins because put replaces the earlier value.
                if (TextUtility.textIsValid(v_eid)&&TextUtility.textIsValid(v_repo)) {
                    UTLFId eid = EID.idHandler.createId(v_eid);
                    Logistics.Id tuirid = ArticleID.idHandler.createId(v_repo);
                    m_eid2tuir.put(eid,tuirid);
                }
            }

            err.println("EIDtoTUIR: " + m_eid2tuir.size() + " are loaded.");
            err.flush();

            return true;
        }
        catch (IOException|JsonParsingException ex) {
            err.println("tuir.EIDtoTUIR.parse: "+ex);
            return false;
        }
    }

    /**
     * Returns null when the EID is absent. Lookup goes through the HashMap, so it depends on the
     * equals and hashCode of UTLFId.
     */
    public Logistics.Id retrieveId(UTLFId eid) {
        return m_eid2tuir.get(eid);
    }

    public int size() { return m_eid2tuir.size(); }

    final public static String ArticleID_Supplier_URL = "https://uploader.example/uploader/eid/$eid$";
    final public static String ArticleIDList_Supplier_URL = "https://uploader.example/uploader/eid/";

    /**
     * Identifier of the cached copy of the list, resolved only when the live download gives no
     * entries.
     */
    public static UTLFId ID_EID_ArticleID = new UTLFId("List=eid-tuir","TUIR.lib.tokushima-u.ac.jp");

    /**
     * Returns the live table when it has at least one entry. The cache is used only when its data
     * type is "application/json". If the cache step gives nothing, the live attempt's value is
     * returned: null when no text was downloaded, or the empty converter when text came but held
     * no usable entries.
     */
    public static EIDtoTUIR retrieveTable() {
        EIDtoTUIR converter = null;

        String content = retrieveArticleListFromTUIR();
        if (TextUtility.textIsValid(content)) {
            converter = new EIDtoTUIR();
            converter.parse(new StringReader(content), new PrintWriter(System.err));
            if (converter.size() > 0)
                return converter;
        }
        System.err.println("EIDtoTUIR.retrieveTable: failed to retrieve from TUIR server. Use cached data.");

        try {
            UData data = UTLFFactory.getSingleObject(UData.class, Logistics.utlfResolver.resolve(ID_EID_ArticleID), null);
            if (data != null) {
                switch (data.getDataType()) {
                default:
                    break;
                case "application/json":
                    converter = new EIDtoTUIR();
                    converter.parse(new StringReader(new String(data.getData(), IOUtility.CS_UTF8)), new PrintWriter(System.err));
                    break;
                }
            }
        } catch ( UTLFException | IOException ex ) {
            System.err.println(ex);
        }
        return converter;
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks and returns it as a string. Any
     * IOException is printed and gives null, which retrieveTable treats like an empty download.
     */
    private static String retrieveArticleListFromTUIR() {
        URLConnection connection = null;
        int BUFSIZ = 1024;

        try {
            URL url = new URL(EIDtoTUIR.ArticleIDList_Supplier_URL);
            connection = url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream out = new BufferedOutputStream(baos);
            while (true) {
                byte[] buf = new byte[BUFSIZ];
                int len = in.read(buf, 0, buf.length);
                // read returns -1 at end of stream; a length of 0 also ends the loop here.
                if (len <= 0) break;
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return baos.toString();
        }
        catch(IOException ex) {
            System.err.println(ex);
            return null;
        }
    }

}
