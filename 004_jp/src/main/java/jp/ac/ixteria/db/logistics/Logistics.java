/*
 * Turns textual IDs into UTLF records and then into typed handler objects. An IdHandler maps
 * positional local-ID fields onto a template such as "x/$1/$2", builds Id objects that keep a
 * reference back to the handler, and parses local parts back into fields through an anchored
 * regex. Id forwards nearly every call to that handler. Resolving an Id first asks the external
 * RDB cluster when that is enabled, then the static utlfResolver, and wraps the UTLF with the
 * handler's creator. The static resolver, cluster, SSL handler, DTD cache and flags are shared by
 * the whole process and must be set through their setters before resolution or grid use.
 */
package jp.ac.ixteria.db.logistics;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.ac.ixteria.db.common.ExtSSLHandler;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.SystemUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFIdSpi;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.grid.UTLFMachineImpl;
import jp.ac.ixteria.db.utlf.operation.UOp;
import jp.ac.ixteria.db.utlf.operation.UOps;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;

/**
 * Logisticsフレームワーク
 */
public class Logistics {

    /**
     * 信頼できるの証明書のリストを取得
     *
     * @return 信頼できる証明書のリスト
     */
    public static List<String> getRootCertificates() {
        // Certificates from each external database class are appended in a fixed order; duplicates
        // are not removed.
        ArrayList<String> certs = new ArrayList<>();
        // 各データベースの利用に必要な証明書
        certs.addAll(EDB.getRootCertificates());
        certs.addAll(Scopus.getRootCertificates());
        certs.addAll(PubMed.getRootCertificates());
        certs.addAll(CiNii.getRootCertificates());
        certs.addAll(Researchmap.getRootCertificates());
        certs.addAll(ORCID.getRootCertificates());
        return certs;
    }

    // <editor-fold defaultstate="collapsed" desc="Commonly used Strings">
    public static final String MimeType_HTML = "text/html";
    public static final String MimeType_XML = "application/xml";
    public static final String MimeType_JSON = "application/json";
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="UTLFIdHandler">
    /**
     * 標準LocalIDとそのハンドラ
     *
     * @param <U> このIDがリンク可能な UTLFHandler
     */
    public static class Id<U extends UTLFHandler> extends UTLFId implements Serializable {
        
        /**
         * Handler that builds and parses this ID; every delegating method below dereferences it,
         * so it must be non-null for them.
         */
        IdHandler<U> idhdr;
                
        /**
         * loc_part is already the filled-in template text, not the raw field values.
         */
        Id(String loc_part, String sys_id, IdHandler<U> hdr) {
            super(loc_part, sys_id);
            this.idhdr = hdr;
        }
        public Id(UTLFId utlfId, IdHandler<U> hdr) {
            this(utlfId.getLocalPart(), utlfId.getSystemId(), hdr);
        }
        
        public IdHandler<U> getIdHandler() {
            return idhdr;
        }

        public String[] getLocalIds() {
            return idhdr.getLocalIds(this);
        }
        public String getLocalId(int nth) {
            return idhdr.getLocalId(this, nth);
        }
        
        public URL createURL() {
            return idhdr.createURL(this);
        }

        public <R> R apply(Function<Id<U>, R> func) {
            return func.apply(this);
        }
        
        /**
         * Reuses this Id only when the target handler is the same object and still matches;
         * otherwise the fields are extracted with this Id's handler and re-filled into the
         * target's template. Example: template "a/$1" with Id "a/42" adopted by a handler with
         * template "b/$1" gives fields ["42"] and then "b/42". The target returns null when its
         * field count differs.
         */
        public <V extends UTLFHandler> Id<V> adoptBy(IdHandler<V> otherIdHdr) {
            if (otherIdHdr == idhdr) { // 同じIDハンドラなら標準化済みなのでそのまま
                if (otherIdHdr.isHandlerOf(this)) return (Id)this;
            }
            return otherIdHdr.createId(getLocalIds());
        }
        
        public Id<U> standardize() {
            return idhdr.standardize(this);
        }
        
        public U resolveAndCreateUTLFHandler(PrintWriter err) {
            return idhdr.resolveAndCreateUTLFHandler(this, err);
        }
        
    }
    
    /**
     * ID文字列として有効かどうかを返す
     *
     * @param id 文字列
     * @return 有効である場合true
     */
    public static boolean isValid(Id id) {
        // Validity is judged only on the field picked by getLocalId(1); other fields are not
        // checked.
        if (id == null) return false;
        String idstr = id.getLocalId(1);
        return TextUtility.textIsValid(idstr);
    }
    
    /**
     * Builds a regex from a template by making ?, * and + literal and turning each $i into a
     * slash-free capture group. Placeholders are replaced from n down to 1 so "$1" cannot eat the
     * prefix of "$12". Example: "x/$1/$2" with n=2 gives "x/([^/]*)/([^/]*)". Other regex
     * metacharacters such as "." are left as they are, and the constructor adds the anchors.
     */
    private static String createRegexFromTemplate(String template, int n) {
        template = template.replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("\\Q?\\E"));
        template = template.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement("\\Q*\\E"));
        template = template.replaceAll(Pattern.quote("+"), Matcher.quoteReplacement("\\Q+\\E"));
        for (int i = n; i > 0; i--) {
            template = template.replaceAll(Pattern.quote("$" + i), Matcher.quoteReplacement("([^/]*)"));
        }
        return template;
    }

    /**
     * 標準LocalIDハンドラ
     */
    @FunctionalInterface
    public static interface IdCreator<U extends UTLFHandler> extends Serializable {
        /**
         * Lets a handler return its own Id subtype instead of a plain Id.
         */
        Id<U> create(UTLFId id);
    }
    @FunctionalInterface
    public static interface UTLFHandlerCreator<U extends UTLFHandler> extends Serializable {
        /**
         * Factory that wraps a resolved UTLF; the err writer is passed through for status output.
         */
        U create(UTLF utlf, PrintWriter err);
    }
    /**
     * Holds one ID scheme: a system ID, a field count, a template for building local parts and a
     * compiled pattern for parsing them. When encode is true, fields are URL-encoded while
     * building and URL-decoded while parsing.
     */
    public static abstract class IdHandler<U extends UTLFHandler> implements UTLFIdSpi, Serializable {
        
        final String name;
        final String SysId;
        protected final int fields;
        final String LID_template;
        final String LID_regex;
        final Pattern LID_pattern;
        protected final boolean encode;
        final IdCreator<U> idCreator;
        final UTLFHandlerCreator<U> utlfHandlerCreator;
        
        public IdHandler(String n, String id, int f, String t, String r, boolean e, IdCreator<U> iCreator, UTLFHandlerCreator<U> uCreator) {
            this.name = n;
            this.SysId = id;
            this.fields = f;
            this.LID_template = t;
            // The pattern must match the whole local part, so missing anchors are added. Example:
            // "x/(\\d+)" becomes "^x/(\\d+)$"; an already anchored regex is left unchanged.
            if (!r.endsWith("$")) r = r + "$";
            if (!r.startsWith("^")) r = "^" + r;
            this.LID_regex = r;
            this.LID_pattern = Pattern.compile(this.LID_regex);
            this.encode = e;
            idCreator = iCreator;
            utlfHandlerCreator = uCreator;
        }
        public IdHandler(String n, String id, int f, String t, boolean e, IdCreator<U> idCreator, UTLFHandlerCreator<U> uhCreator) {
            // The regex is derived from the template, so the template alone defines both
            // directions.
            this(n, id, f, t, createRegexFromTemplate(t, f), e, idCreator, uhCreator);
        }
        
        @Override
        public final String getName() {
            return name;
        }
        @Override
        public final String getSystemId() {
            return SysId;
        }

        @Override
        public String modifyIDText(String id) {
            // Hook for subclasses; the default keeps single ID text unchanged.
            return id;
        }
        @Override
        public String[] modifyIDText(String[] id) {
            // Extra entries beyond fields are dropped, and shorter arrays are kept at their own
            // length. Example: fields=2 and ["a","b","c"] gives ["a","b"]. Only a one-element
            // result goes through the single-string hook.
            if (id == null) return null;
            if (id.length == 0) return new String[0];
            int len = id.length;
            if (len > fields) len = fields;
            String[] newId = Arrays.copyOf(id, len);
            if (len == 1) newId[0] = modifyIDText(newId[0]);
            return newId;
        }
        
        @Override
        public boolean checkIDText(String id) {
            return true;
        }
        @Override
        public boolean checkIDText(String[] id) {
            // The array must have exactly fields entries. Content is only checked further for
            // single-field schemes, through the single-string hook.
            if (id == null) return false;
            if (id.length != fields) return false;
            if (fields == 1) return checkIDText(id[0]);
            return true;
        }
        
        public String[] getLocalIds(UTLFId id) {
            // Groups come from matching the local part against the anchored pattern; null means no
            // match.
            String[] lid = id.getLocalId(this.LID_pattern);
            if (encode && lid != null) {
                for (int i = 0; i < lid.length; i++) {
                    // Entries are decoded in place, reversing the encoding applied in createId.
                    lid[i] = TextUtility.textURLDecode(lid[i]);
                }
            }
            return lid;
        }
        public String getLocalId(UTLFId id, int n) {
            // Decoding is skipped when the extracted text is not valid, so a missing field is
            // returned as is.
            String lid = id.getLocalId(this.LID_pattern, n);
            if (encode && TextUtility.textIsValid(lid)) {
                lid = TextUtility.textURLDecode(lid);
            }
            return lid;
        }

        public boolean isHandlerOf(UTLFId id) {
            // Both the system ID and the pattern must match; a local part with the right shape but
            // another system ID is rejected.
            if (!this.SysId.equals(id.getSystemId())) return false;
            return id.getLocalId(this.LID_pattern) != null;
        }
        
        @Override
        public Id<U> createId(String id) {
            // The single-string form only serves one-field schemes and gives null for any other.
            if (fields != 1) return null;
            if (encode) {
                id = TextUtility.textURLEncode(id);
            }
            String localid = LID_template;
            // quoteReplacement keeps "$" or "\" in the ID text literal instead of being read as
            // group references.
            localid = localid.replaceAll(Pattern.quote("$1"), Matcher.quoteReplacement(id));
            // A configured idCreator wraps the built UTLFId in its own Id type; otherwise a plain
            // Id bound to this handler is made.
            if (this.idCreator != null) return idCreator.create(new UTLFId(localid, this.SysId));
            return new Id<>(localid, this.SysId, this);
        }
        
        @Override
        public Id<U> createId(String[] id) {
            // Field count must match exactly or null is returned. Filling runs from the highest
            // placeholder down, as in createRegexFromTemplate. Example: template "p/$1-$2" with
            // ["a","b"] gives "p/a-b".
            if (id.length != fields) return null;
            String localid = LID_template;
            for (int i = fields; i > 0; i--) {
                String s = id[i - 1];
                if (encode) {
                    s = TextUtility.textURLEncode(s);
                }
                localid = localid.replaceAll(Pattern.quote("$" + i), Matcher.quoteReplacement(s));
            }
            if (this.idCreator != null) return idCreator.create(new UTLFId(localid, this.SysId));
            return new Id<>(localid, this.SysId, this);
        }
        
        public Id<U> createId(UTLFId id) {
            if (!isHandlerOf(id)) {
                // A foreign ID is only logged; extraction still goes on and may yield null fields.
                System.err.println("IdHandler.createId: " + name + ", ID: " + id.toString());
            }
            return createId(getLocalIds(id));
        }
        public Id<U> createId(UReference ur) throws UTLFException {
            return createId(ur.toUTLFId());
        }

        public URL createURL(UTLFId id) {
            // Default handlers have no URL form; subclasses override this when their IDs map to
            // web addresses.
            return null;
        }
        
        public final U createUTLFHandler(UTLF u, PrintWriter err) {
            return utlfHandlerCreator.create(u, err);
        }
        
        public U resolveAndCreateUTLFHandler(Id<U> id, PrintWriter err) {
            // With the cluster enabled and set up, stored content takes priority over the
            // repository. A null result falls through to the resolver.
            if (useExtRDBClusterAsRepository && extrdbCluster != null) {
                UTLF u = extrdbRetrieveContent(id);
                if (u != null) {
                    return utlfHandlerCreator.create(u, err);
                }
            }
            try {
                // An Id owned by another handler is rebuilt under this handler's template before
                // resolving, so the resolver sees this scheme's system ID. Resolver failures are
                // printed and give null.
                UTLF u = utlfResolver.resolve(id.getIdHandler() == this ? id : createId(id.getLocalIds()));
                if (u == null) return null;
                return utlfHandlerCreator.create(u, err);
            } catch (UTLFException | IOException ex) {
                ex.printStackTrace(System.err);
                return null;
            }
        }
        
        // -- used as local DB : retrieve locally cached UTLF data (none by default)
        public UTLF extrdbRetrieveContent(Id<U> id) {
            // The default has no local store, which makes resolution always go to utlfResolver.
            return null;
        }
        
        // -- IDの標準化（既定ではそのまま返す）
        public Id<U> standardize(Id<U> id) {
            return id;
        }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="UTLFHandler">
    /**
     * Logisticsのベースとなる抽象クラス
     */
    public static abstract class UTLFHandler implements Serializable {

        /**
         * uh_utlf may stay null for handlers built from a bare dictionary until getUTLF builds
         * one.
         */
        protected UTLF uh_utlf;
        protected UDict uh_dict;

        public UTLFHandler(UTLF u, PrintWriter err) {
            this.uh_utlf = u;
            // The dictionary is taken from the UTLF only when one is given; a null UTLF leaves
            // both fields null.
            if (u != null) this.uh_dict = u.getContentDict();
        }
        
        // -- 派生クラスのコンストラクタでエラーとなった場合に使用可能
        public UTLFHandler(UDict d, PrintWriter err) {
            // Only the dictionary is kept; getUTLF later wraps it in a new UTLF on demand.
            this.uh_dict = d; // 派生クラスでerrが発生した場合、UTLFまでは作成しない
        }

        /**
         * UTLFを取得する。 uh_utlf に結果を格納する。
         *
         * @return UTLF
         */
        public UTLF getUTLF() {
            // Lazily builds a UTLF stamped with the current time that holds the dictionary. Errors
            // are printed and whatever was assigned is returned.
            if (uh_utlf == null) {
                try {
                    uh_utlf = new UTLF();
                    uh_utlf.setDateNow();
                    if (uh_dict != null) {
                        uh_utlf.setContentDict(uh_dict);
                    }
                } catch (UTLFException ex) {
                    ex.printStackTrace(System.err);
                }
            }
            return uh_utlf;
        }
        
        public UDict getDict() {
            return uh_dict;
        }

        /**
         * UTLFのContentの取得
         *
         * @return UTLFのContent(UData)
         */
        public UData getUTLFData() {
            // Reads uh_utlf as stored, without the lazy build done by getUTLF.
            return Logistics.getUTLFData(uh_utlf);
        }

        /**
         * UTLFのContentの文字列化の取得
         *
         * @param cset Charset
         * @return 文字列化したContent
         */
        public String getUTLFDataAsString(Charset cset) {
            return Logistics.getUTLFDataAsString(uh_utlf, cset);
        }

        /**
         * UTLFの作成日の取得
         *
         * @return 作成日 (epoch ms)
         */
        public long getUTLFTimestamp() {
            return Logistics.getUTLFTimestamp(uh_utlf);
        }

    }

    /**
     * A null logger is replaced by the writer IOUtility opens for a null target; if that fails,
     * null is still returned.
     */
    public static PrintWriter validateLogger(PrintWriter log) {
        if (log == null) {
            try {
                log = IOUtility.openPrintWriter(null);
            } catch (IOException ex) {
            }
        }
        return log;
    }

    public static long getUTLFTimestamp(UTLF u) {
        long ts = 0;
        try {
            if (u == null) return ts;
            ZonedDateTime zdt = u.getDate();
            if (zdt == null) return ts;
            // Epoch milliseconds come from whole seconds plus nanoseconds cut to milliseconds.
            // Example: 1 s and 500,000,000 ns gives 1000 + 500 = 1500. A missing UTLF or date, or
            // an error, gives 0.
            ts = zdt.toEpochSecond() * 1000L + zdt.getNano() / 1000_000;
        } catch (UTLFException ex) {
        }
        return ts;
    }

    public static UData getUTLFData(UTLF u) {
        try {
            // A UTLFException, including the absence of a single UData object, is turned into
            // null.
            return UTLFFactory.getSingleObject(UData.class, u, null);
        } catch (UTLFException ex) {
            return null;
        }
    }

    public static String getUTLFDataAsString(UTLF u, Charset cset) {
        UData data = getUTLFData(u);
        if (data == null) {
            return null;
        }
        // The raw bytes are decoded with the caller's charset; a wrong charset garbles text
        // without raising an error.
        String content = new String(data.getData(), cset);
        return content;
    }
    
    /**
     * UTLFから UTLFHandlerの作成(UOpの実装)
     * 
     * @param var 入力: UTLF, 出力: creatorにより生成された UTLFHandler 
     * @param creator ファクトリインスタンス
     * @param err 処理状態を出力するPrintWriter
     * @return 常に true
     */
    public static boolean uop_UTLFtoUTLFHandler(UOp.Variable var, UTLFHandlerCreator<?> creator, PrintWriter err) {
        // The handler replaces the variable's object so later operations and the grid caller can
        // read it back.
        var.setObject(creator.create(var.getUTLF(), err));
        return true;
    }
    
    // -- システム負荷率が高いときは UTLFGrid による実行をしない
    private static boolean preferToUseGrid(double ratio) {
        // True when the load ratio is unknown (negative) or at least the threshold. Example with
        // 0.5: a load of 0.3 stays local, 0.7 or -1 goes to the grid.
        double lar = SystemUtility.getLoadAverageRatio();
        return lar < 0 || lar >= ratio;
    }
    /**
     * UTLFから UTLFHandlerの作成(オーバー負荷時は UTLFGridを使う)
     * @param <U> 生成 した UTLFHandler の型
     * @param u UTLF
     * @param creator ファクトリインスタンス
     * @param err 処理状態を出力するPrintWriter
     * @return creatorにより生成された UTLFHandler 
     */
    public static <U extends UTLFHandler> U createUTLFHandler(UTLF u, UTLFHandlerCreator<U> creator, PrintWriter err) {
        // The grid is tried only when enabled, attached and preferred by load. The task builds the
        // handler and then clears the UTLF from the variable.
        if (useUTLFGrid && UTLFFactory.gridIsAttached() && preferToUseGrid(0.5)) {
            try {
                UOps task = new UOps(
                        new UOp.Variable(u),
                        new UOp[]{
                            UOps.createOp(Logistics::uop_UTLFtoUTLFHandler, creator),
                            UOps::uop_ClearUTLF
                        }
                );
                UOp.Variable var = UTLFFactory.executeGridOps(task, validateLogger(err));
                if (var != null && !var.isError()) {
                    // Unchecked cast; it relies on the creator producing U.
                    U uh = (U) var.getObject();
                    if (uh != null) {
                        return uh;
                    }
                }
                // A grid error, a missing variable or a null object falls through to local
                // creation below.
                System.err.println("Logistics.createUTLFHandler: cannot create UTLFHandler by RMI operation : " + u.getID()); // 自動的にローカルで実行される
            } catch (UTLFException ex) {
                ex.printStackTrace(System.err);
            }
        }
        return creator.create(u, err);
    }
    /**
     * UTLFから UTLFHandlerの作成(オーバー負荷時は UTLFGridを使う)
     * @param <U> 生成 した UTLFHandler の型
     * @param file UTLFファイル
     * @param creator ファクトリインスタンス
     * @param err 処理状態を出力するPrintWriter
     * @return creatorにより生成された UTLFHandler 
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLFエラー
     */
    public static <U extends UTLFHandler> U createUTLFHandler(File file, UTLFHandlerCreator<U> creator, PrintWriter err) throws UTLFException {
        if (useUTLFGrid && UTLFFactory.gridIsAttached() && preferToUseGrid(0.5)) {
            try {
                // The file path first parses RDF/UTF-8 into a UTLF and drops the raw text before
                // building the handler, then clears the UTLF.
                UOps task = new UOps(
                        new UOp.Variable(file),
                        new UOp[]{
                            UOps::uop_RDFUTF8toUTLF,
                            UOps::uop_ClearRDFUTF8,
                            UOps.createOp(Logistics::uop_UTLFtoUTLFHandler, creator),
                            UOps::uop_ClearUTLF
                        }
                );
                UOp.Variable var = UTLFFactory.executeGridOps(task, validateLogger(err));
                if (var != null && !var.isError()) {
                    U uh = (U) var.getObject();
                    if (uh != null) {
                        return uh;
                    }
                }
                System.err.println("Logistics.createUTLFHandler: cannot create UTLFHandler by RMI operation : " + file); // 自動的にローカルで実行される
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
        try {
            // Locally the file is parsed here; an IOException gives null, while a UTLFException
            // propagates to the caller.
            return creator.create(new UTLF(file), err);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DefaultId/UTLFHandler">
    public static class DefaultIdHandler extends IdHandler<DefaultUTLFHandler> implements Serializable {

        public DefaultIdHandler(String name, String sysId, int fields, String template, String regex, boolean encode) {
            // A null idCreator makes createId return plain Id objects, and resolved UTLFs are
            // wrapped as DefaultUTLFHandler.
            super(name, sysId, fields, template, regex, encode, null, DefaultUTLFHandler::new);
        }
        public DefaultIdHandler(IdHandler spi) {
            // Copies another handler's scheme; its regex is already anchored, so the constructor
            // adds nothing.
            super(spi.name, spi.SysId, spi.fields, spi.LID_template, spi.LID_regex, spi.encode, null, DefaultUTLFHandler::new);
        }
        public DefaultIdHandler(String name, String sysId, int fields, String template, boolean encode) {
            super(name, sysId, fields, template, encode, null, DefaultUTLFHandler::new);
        }
    }
    public static class DefaultUTLFHandler extends UTLFHandler implements Serializable {

        public DefaultUTLFHandler(UTLF u, PrintWriter err) {
            super(u, err);
        }
    }
    public static class DefaultId extends Id<DefaultUTLFHandler> implements Serializable {
        
        public DefaultId(String loc_part, String sys_id, IdHandler<DefaultUTLFHandler> hdr) {
            super(loc_part, sys_id, hdr);
        }
        public DefaultId(UTLFId utlfId, IdHandler<DefaultUTLFHandler> hdr) {
            super(utlfId, hdr);
        }
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="UTLFGrid">
    /**
     * UTLFMachine上で、UTLFリソースを使う場合に真
     */
    public static boolean useUTLFGrid = false;
    
    /**
     * UTLFGridの利用の有無を設定
     * 
     * @param use 真の場合UTLFGridが利用可能な場合は、そこでタスクを実行
     */
    public static void setUseUTLFGrid(boolean use) {
        useUTLFGrid = use;
    }
    
    // -- UTLFMachine(instance)側でセットされる logistics に関して必要な初期化
    private static AtomicBoolean remoteMachineInitialized = new AtomicBoolean();
    /**
     * Set on a grid machine once base initialization succeeds.
     */
    public static boolean isMachine = false;
    public static class RemoteMachineInitializer extends UTLFMachineImpl.Initializer implements Serializable {

        public RemoteMachineInitializer() {
        }
        
        @Override
        public Boolean execute(PrintWriter err) throws Exception {
            // Invocation of multiple Initializer will result in multiple init operation to
            // the same machine which it may be important to avoid.
            boolean inited = remoteMachineInitialized.getAndSet(true);
            // getAndSet lets only the first execute do the work; later calls return TRUE at once.
            // The flag is set before super.execute, so a failed first run is not retried.
            if (inited) return Boolean.TRUE;
            if (!super.execute(err)) {
                return Boolean.FALSE;
            }
            isMachine = true;
            try {
                // SSL Handler for getting contents from external DBs via HTTPS
                List<String> certs = Logistics.getRootCertificates();
                // The SSL handler built from the combined certificates becomes the process-wide
                // default for HTTPS connections and also backs the DTD cache. Failures here are
                // only printed and the method still reports TRUE.
                ExtSSLHandler extdbSSL = new ExtSSLHandler(certs, null);
                setExtSSLHandler(extdbSSL);
                HttpsURLConnection.setDefaultSSLSocketFactory(extdbSSL.getSSLSocketFactory());
                setDTDCache(new DTDCache(extdbSSL.getSSLSocketFactory()));
            } catch (Exception ex) {
                if (err != null) {
                    err.println(ex);
                }
            }
            return Boolean.TRUE;
        }
        
    }
    
    public static ExtSSLHandler extSSLHandler = null;

    public static void setExtSSLHandler(ExtSSLHandler hdr) {
        extSSLHandler = hdr;
    }

    public static DTDCache dtdCache = null;

    public static void setDTDCache(DTDCache cache) {
        dtdCache = cache;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Resolver/Creator">
    private static final String[] REP_http_rep_get = new String[]{"http://rep1.example/cgi-bin/rep-get", "http://rep2.example/cgi-bin/rep-get"};
    private static final String[] REP_https_rep_get = new String[]{"https://rep1.example/cgi-bin/rep-get", "https://rep2.example/cgi-bin/rep-get"};
    private static final String[] REP_https_rep_put = new String[]{"https://rep1.example/cgi-bin/rep-put", "https://rep2.example/cgi-bin/rep-put"};
    private static final String[] REP_server_public = new String[]{"rep1.example", "rep2.example"};
    private static final String[] REP_server_private = new String[]{"p-rep1.private.example", "p-rep2.private.example"};

    public static UTLFRepositoryClient createRepositoryClient() {
        // Plain-HTTP read endpoints only; no write endpoints or server names are given.
        return new UTLFRepositoryClient(REP_http_rep_get, null, null, false);
    }
    public static UTLFRepositoryClient createRepositoryClient(boolean ssl, boolean rmiSSL) {
        if (!ssl) return createRepositoryClient();
        // With SSL, rmiSSL picks the public server names; without it, the private ones.
        return new UTLFRepositoryClient(REP_https_rep_get, REP_https_rep_put, rmiSSL ? REP_server_public : REP_server_private, rmiSSL);
    }
    
    public static UTLFRepositoryClient createRepositoryClient(UDict dict, boolean rmiSSL) throws UTLFException {
        ArrayList<String> rep_get = new ArrayList<>();
        ArrayList<String> rep_put = new ArrayList<>();
        ArrayList<String> rep_server = new ArrayList<>();
        // Each of GET, PUT and Server may list several strings; absent keys give empty lists.
        for (UString o : dict.getNodeObjectList(UString.class, new UPath("GET"))) {
            rep_get.add(o.getText());
        }
        for (UString o : dict.getNodeObjectList(UString.class, new UPath("PUT"))) {
            rep_put.add(o.getText());
        }
        for (UString o : dict.getNodeObjectList(UString.class, new UPath("Server"))) {
            rep_server.add(o.getText());
        }
        // An RMISSL entry in the dictionary overrides the argument, which serves only as the
        // default.
        rmiSSL = dict.getBoolean(new UPath("RMISSL"), rmiSSL);
        return new UTLFRepositoryClient(rep_get, rep_put, rep_server, rmiSSL);
    }

    public static UTLFRepositoryResolver setupDefaultResolver(UTLFRepositoryClient rep) {
        // Registers the repository resolver as the factory default only; utlfResolver is not set,
        // so resolveAndCreateUTLFHandler still needs setUTLFResolver.
        UTLFRepositoryResolver res = new UTLFRepositoryResolver(rep, 1);
        UTLFFactory.setDefaultResolver(res);
        return res;
    }
    
    // UTLFファイル取得用リゾルバ
    public static UTLFResolver utlfResolver = null;

    public static void setUTLFResolver(UTLFResolver res) {
        // Keeps the Logistics field and the factory default pointing at the same resolver.
        utlfResolver = res;
        UTLFFactory.setDefaultResolver(res);
    }
    
    // UTLFリポジトリよりも外部データベース保存内容を優先
    public static boolean useExtRDBClusterAsRepository = true;

    public static void setUseExtRDBClusterAsRepository(boolean use) {
        useExtRDBClusterAsRepository = use;
    }

    // ExtRDBCluster
    public static ExtRDBCluster<ExtRDB> extrdbCluster;

    /**
     * Collects the set of IDs the resolver reports as equivalent to a given ID, optionally caching
     * each set under every ID it contains.
     */
    public static class EqIdRetriever {

        private UTLFResolver resolver = null;

        public EqIdRetriever(UTLFResolver res, boolean doCache) {
            resolver = res;
            if (doCache) {
                // The map exists only when caching; null means every call goes back to the
                // resolver.
                m_equivIds = Collections.synchronizedMap(new HashMap<>());
            }
        }

        /**
         * Field initializers run before the constructor body, so this null does not undo the map
         * assigned there.
         */
        private Map<UTLFId, Set<UTLFId>> m_equivIds = null;

        public Set<UTLFId> retrieveEqIds(UTLFId id) {
            if (m_equivIds == null) {
                return collectEqIds(id, new HashSet<UTLFId>());
            }
            // Lookup and fill happen under one lock, so concurrent callers do not resolve the same
            // ID twice. The same set is stored under each member so any equivalent ID later hits
            // the cache. If the set lacks the queried ID itself, that ID stays uncached and is
            // looked up again next time.
            synchronized (m_equivIds) {
                Set<UTLFId> set = m_equivIds.get(id);
                if (set == null) {
                    set = new HashSet<>();
                    collectEqIds(id, set);
                    for (UTLFId id0 : set) {
                        m_equivIds.put(id0, set);
                    }
                }
                // A copy is returned so callers cannot change the cached set.
                return new HashSet<>(set);
            }
        }

        public <U extends UTLFHandler> Set<Id<U>> retrieveEqIds(UTLFId id, IdHandler<U> idhdr) {
            Set<UTLFId> all = retrieveEqIds(id);
            // A null handler gives an empty set, but only after equivalents were already
            // retrieved.
            if (idhdr == null)
            {
                return new HashSet<>();
            }
            Set<Id<U>> set = new HashSet<>();
            for (UTLFId id1 : all) {
                // Only equivalents matching the handler's system ID and pattern are turned into
                // typed Ids.
                if (!idhdr.isHandlerOf(id1)) {
                    continue;
                }
                set.add(idhdr.createId(id1));
            }
            return set;
        }

        public Set<Id> retrieveEqIds(UTLFId id, IdHandler... idhdrs) {
            Set<UTLFId> all = retrieveEqIds(id);
            if (idhdrs == null)
            {
                return new HashSet<>();
            }
            Set<Id> set = new HashSet<>();
            for (UTLFId id1 : all) {
                // Each equivalent is claimed by the first matching handler in argument order;
                // unmatched IDs are dropped.
                for (IdHandler idhdr : idhdrs) {
                    if (idhdr.isHandlerOf(id1)) {
                        set.add(idhdr.createId(id1));
                        break;
                    }
                }
            }
            return set;
        }

        // -- set は回収先の集合でクリアーされない
        private Set<UTLFId> collectEqIds(UTLFId id, Set<UTLFId> set) {
            // Without a resolver, or when it fails, the result falls back to the queried ID alone.
            // The set passed in is only added to, so callers can accumulate into it.
            if (resolver != null) {
                try {
                    set.addAll(resolver.retrieveEquivalentIds(id));
                    return set;
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
            set.add(id);
            return set;
        }

        public boolean isEquivalent(UTLFId id1, UTLFId id2) {
            // Equivalence means id2 is in the set retrieved for id1, so it follows the cache and
            // resolver results for id1 only.
            return retrieveEqIds(id1).contains(id2);
        }
    }

    public static void setupExtRDBCluster(PgRDB.RDBCreator<ExtRDB> creator, List<String> urls, int num, long ttp) {
        // Replaces any existing cluster; num and ttp are passed through unchanged.
        extrdbCluster = new ExtRDBCluster<>(creator, urls, num, ttp);
    }

    public static void setupExtRDBCluster(PgRDB.RDBCreator<ExtRDB> creator, String url, int num, long ttp) {
        List<String> urls = new ArrayList<>();
        urls.add(url);
        extrdbCluster = new ExtRDBCluster<>(creator, urls, num, ttp);
    }

    public static void setupExtRDBCluster(URL config, int num, long ttp) {
        try {
            UTLF u = new UTLF(config);
            if (u != null) {
                ArrayList<String> list = new ArrayList<>();
                // Each ExtDBRetr-JDBC string in the config becomes one connection URL.
                for (UString us : u.getNodeObjectList(UString.class, new UPath("ExtDBRetr-JDBC"))) {
                    list.add(us.getText());
                }

                int size = list.size();
                if (size > 0) {
                    // Shuffling spreads connections across servers between runs. With no URLs, the
                    // existing cluster is left as it was, and read errors are only printed.
                    Collections.shuffle(list); // 毎回違う順番で接続
                    setupExtRDBCluster(ExtRDB::new, list, num, ttp);
                }
            }
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
    }
    // </editor-fold>

}
