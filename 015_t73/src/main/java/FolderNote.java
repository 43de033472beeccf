/*
 * Writes an HTML note about one folder to standard output for a web request: either a folder tree
 * view or information on where the folder is replicated from or to. Each subclass's makeFolderNote
 * calls the shared steps in a fixed order. First get_user_info resolves the logged-in user, then
 * parse_query fills viewFolder, fn_inline and depth from the request, then check_location picks
 * the storage root that holds the folder. The steps share state through the protected fields, so
 * parse_query must run before check_location and navigation. If any step fails, the method returns
 * before opening a page and writes nothing. Inline mode skips the page frame and emits only the
 * body content.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Folder;
import jp.ac.ixteria.db.t73.T73FolderRepDst;
import jp.ac.ixteria.db.t73.T73FolderRepSrc;
import jp.ac.ixteria.db.t73.T73Page;
import jp.ac.ixteria.db.t73.T73TreeView;
import jp.ac.ixteria.db.t73.T73User;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

public abstract class FolderNote {
    /**
     * Tells a RepNote which replication note to render; the TreeView subclass passes TreeView only
     * to the base constructor.
     */
    enum Type {
        RepSrc,
        RepDst,
        TreeView,
    }
    
    /**
     * Builds the whole response. Every subclass returns without output when the user, folder or
     * location cannot be resolved.
     */
    abstract void makeFolderNote(Set<String> acceptable_locations) throws IOException;
    
    /**
     * remoteUser holds the raw login name and user the resolved record; a null user makes
     * makeFolderNote stop at once.
     */
    protected String remoteUser;
    protected T73User user = null;
    
    protected String queryString = null;
    
    /**
     * Set only by the FOLDER request parameter; it stays null when that parameter is absent.
     */
    protected T73File viewFolder = null;
    
    /**
     * Parameter names are matched exactly and case-sensitively by the switch in parse_query.
     */
    static final String q_FOLDER = "FOLDER";
    static final String q_MODE = "M";
    static final String q_DEPTH = "D";
    
    /**
     * Replaced by the subclasses only when a full page is built, and used there only to pick the
     * page background.
     */
    protected T73.T73Location serverLocation = T73.T73OUT;
    /**
     * False builds a full page with header, navigation, a framed div and footer; true writes only
     * the note's content.
     */
    protected boolean fn_inline = false;
    /**
     * Starts at the maximum, and the D parameter can only lower it.
     */
    protected int depth =  T73.WebPageFolderTreeViewDepth;
    
    Type fn_type;
    protected FolderNote(Type t) { fn_type = t; }
    
    protected void get_user_info()
    {
        // An unset or invalid REMOTE_USER leaves user null.
        remoteUser = System.getenv("REMOTE_USER");
        if (TextUtility.textIsValid(remoteUser))
            user = T73.getUserInfo(remoteUser);
    }
    
    protected void parse_query() throws IOException
    {
        // POST reads the whole body from standard input, and GET uses QUERY_STRING. Any other
        // method, or none, leaves queryString null, so every field keeps its default.
        String method = System.getenv("REQUEST_METHOD");
        if (method != null) {
            if (method.equals("POST")) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
                String s;
                while ((s = br.readLine()) != null) {
                    // The lines are rejoined with newlines, and the whole text is then passed
                    // through textToOneLine before splitting.
                    sb.append(s + "\n");
                }
                queryString = sb.toString();
            } else if (method.equals("GET")) {
                queryString = System.getenv("QUERY_STRING");
            }
        }
        if (queryString != null) {
            queryString = TextUtility.textToOneLine(queryString);
            // Each "&"-separated pair is split at its first "=" only, so "FOLDER=a=b" yields name
            // "FOLDER" and value "a=b". Only the value is URL-decoded.
            String[] ss = queryString.split("&");
            for (String s : ss) {
                String[] f = s.split("=", 2);
                // A pair without "=" gets an empty value, and a pair with an empty name is skipped
                // by textIsValid.
                String name = ((f.length > 0) ? f[0] : "");
                String value = TextUtility.textURLDecode((f.length > 1) ? f[1] : "");
                if (TextUtility.textIsValid(name)) {
                    // When a name repeats, the later pair overwrites the earlier result. Unknown
                    // names are ignored.
                    switch (name) {
                        case q_FOLDER:
                            viewFolder = new T73File(value);
                            break;
                        case q_MODE:
                            // Values other than "top" and "inline" leave fn_inline unchanged.
                            if ("top".equals(value))
                                fn_inline = false;
                            else if ("inline".equals(value))
                                fn_inline = true;
                            break;
                        case q_DEPTH:
                            // The value is capped only from above: anything larger than
                            // WebPageFolderTreeViewDepth becomes that maximum, and smaller values
                            // are kept as parsed.
                            depth = TextUtility.textToInteger(value);
                            if (depth > T73.WebPageFolderTreeViewDepth)
                                depth = T73.WebPageFolderTreeViewDepth;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Tests the roots in the fixed order i, o, s. The first root that is in acceptable_locations
     * and equals or contains viewFolder wins. It returns null when none matches, and callers treat
     * that as a reason to write nothing.
     */
    protected String check_location(Set<String> acceptable_locations)
    {
        String location = null;
        if (acceptable_locations.contains("i") && (T73.WebDataIn.equals(viewFolder) || T73.WebDataIn.isAncestorOf(viewFolder)))
            location = "i";
        else if (acceptable_locations.contains("o") && (T73.WebDataOut.equals(viewFolder) || T73.WebDataOut.isAncestorOf(viewFolder)))
            location = "o";
        else if (acceptable_locations.contains("s") && (T73.WebDataShare.equals(viewFolder) || T73.WebDataShare.isAncestorOf(viewFolder)))
            location = "s";
        return location;
    }
    
    protected void navigation(T73Page page)
    {
        // The navigation frame is printed straight into the page's document, so this has to be
        // called after the page header.
        EdbDoc doc = page.getDoc();
        EdbDoc.Container navi = page.createNavigationFrame();
        // The back link and folder label appear only for a valid folder. The user label appears
        // only when a user was resolved.
        if (viewFolder != null && viewFolder.isValid()) {
            navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("フォルダに戻る"))
                    .add(new EdbDoc.Text("フォルダに戻る")
                    .linkTo(viewFolder.toString())));
            navi.add(page.createNaviText("【表示フォルダ: " + viewFolder + "】"));
        }
        if (user != null) {
            navi.add(page.createNaviText("【ユーザ: " + user.getLifeName() + "（" + user.getUID() + "）】"));
        }
        navi.print(doc);
    }
    
    public static class TreeView extends FolderNote {
        TreeView()
        {
            super(Type.TreeView);
        }
        
        @Override
        void makeFolderNote(Set<String> acceptable_locations) throws IOException
        {
            // Each check returns early with no page, so the order user, query, location must be
            // kept.
            get_user_info();
            if (user == null)
                return;
            parse_query();
            if (viewFolder == null || !viewFolder.isValid())
                return;
            final String location = check_location(acceptable_locations);
            if (!TextUtility.textIsValid(location))
                return;

            // Output goes to standard output as UTF-8.
            T73Page page = new T73Page("HTML");
            page.open(new PrintWriter(new OutputStreamWriter(System.out, "UTF-8")));
            EdbDoc doc = page.getDoc();
            // The location code chooses both serverLocation, which sets the background colour, and
            // the title suffix.
            if (!fn_inline) {
                String title = "";
                switch (location) {
                case "o":
                    serverLocation = T73.T73OUT;
                    title = "階層表示（情報閲覧用サーバ）";
                    break;
                case "i":
                    serverLocation = T73.T73IN;
                    title = "階層表示（情報登録用サーバ）";
                    break;
                case "s":
                    serverLocation = T73.T73SHARE;
                    title = "階層表示（教職教働フォルダ）";
                    break;
                default:
                    serverLocation = T73.T73SHARE;
                    title = "階層表示";
                    break;
                }
                page.begin(title, T73Folder.getPageBGC(serverLocation));
                page.header("情報管理活用システム", "フォルダ階層による表示");
                navigation(page);
                // Flushes the page before the raw div is written through doc, so the div follows
                // the header and navigation in the output.
                page.flush();
                doc.puts("<div style=\"padding:10px; font-size:90%; border-width:1px; border-style:solid; margin-bottom:4px; "
                    + "-webkit-border-radius:5px; -moz-border-radius:5px; border-radius:5px; border-color:#80AEFF;\">\n");
            }

            // The last argument tells the tree view whether it sits inside a full page.
            new T73TreeView(viewFolder).makeTreeView(page, depth, user, !fn_inline);
            page.flush();
            // Closes the div and adds the footer only when they were opened above.
            if (!fn_inline) {
                doc.puts("</div>\n");
                page.flush();
                page.footer(true);
                page.end();
            }
            // Runs in both modes, so output is closed even for inline notes.
            page.close();            
        }
    }
            
    /**
     * Renders either replication note, chosen by fn_type, with the same request handling as
     * TreeView.
     */
    public static class RepNote extends FolderNote {
        RepNote(Type t)
        {
            super(t);
        }
        
        @Override
        void makeFolderNote(Set<String> acceptable_locations) throws IOException
        {
            get_user_info();
            if (user == null)
                return;
            parse_query();
            if (viewFolder == null || !viewFolder.isValid())
                return;
            final String location = check_location(acceptable_locations);
            if (!TextUtility.textIsValid(location))
                return;

            T73Page page = new T73Page("HTML");
            page.open(new PrintWriter(new OutputStreamWriter(System.out, "UTF-8")));
            EdbDoc doc = page.getDoc();
            if (!fn_inline) {
                String title = "";
                // The title is built in two parts: a base from fn_type, then a suffix from the
                // location. For example, RepDst with location "i" gives the destination title plus
                // the registration-server suffix.
                switch (fn_type) {
                case RepSrc:
                    title = "複製元に関する情報";
                    break;
                case RepDst:
                    title = "複製先に関する情報";
                    break;
                default:
                    title = "????";
                    break;
                }
                switch (location) {
                case "o":
                    serverLocation = T73.T73OUT;
                    title += "（情報閲覧用サーバ）";
                    break;
                case "i":
                    serverLocation = T73.T73IN;
                    title += "（情報登録用サーバ）";
                    break;
                case "s":
                    serverLocation = T73.T73SHARE;
                    title += "（教職教働フォルダ）";
                    break;
                default:
                    serverLocation = T73.T73SHARE;
                    break;
                }
                page.begin(title, T73Folder.getPageBGC(serverLocation));
                page.header("情報管理活用システム", title);
                navigation(page);
                page.flush();
                doc.puts("<div style=\"padding:10px; font-size:90%; border-width:1px; border-style:solid; margin-bottom:4px; "
                    + "-webkit-border-radius:5px; -moz-border-radius:5px; border-radius:5px; border-color:#80AEFF;\">\n");
            }

            // Picks the replication class from fn_type. Both classes get the same depth, user and
            // full-page flag.
            switch (fn_type) {
            case RepSrc:
                new T73FolderRepSrc(viewFolder).makeRepNote(page, depth, user, !fn_inline);
                break;
            case RepDst:
                new T73FolderRepDst(viewFolder).makeRepNote(page, depth, user, !fn_inline);
                break;
            default:
                break;
            }
            page.flush();
            if (!fn_inline) {
                doc.puts("</div>\n");
                page.flush();
                page.footer(true);
                page.end();
            }
            page.close();
        }
    }
}
