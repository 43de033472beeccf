/*
 * Command-line entry point run as a web program. It reads options and one command, loads the
 * configuration file, initializes T73 and tries to attach a machine grid. It then writes the HTTP
 * Content-type header and dispatches the command. check-account writes its own page using the
 * header and footer helpers. search, tree-view, rep-dst and rep-src pass the accepted location
 * codes to T73Search or FolderNote, which write the body.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.util.HashSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73User;
import jp.ac.ixteria.db.t73.grid.T73Grid;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

public class Type73Util {    
    /**
     * Printed by the -version option.
     */
    private static final double Type73Util_VERSION = 1.00; 
    
    private static String[] usage = new String[] {
        "Usage: Type73Util -conf <config-file> [-quiet]",
        "Usage: Type73Util -help",
        "Usage: Type73Util -version",
    };
    
    private static void usage_and_exit(int st) 
    { 
        // Usage lines go to standard error, so they never mix into the HTML on standard output.
        for (String s : usage) System.err.println(s); 
        System.exit(st);
    }
  
    private static UDict config;
    
    public static void main(String[] args) throws Exception 
    {        
        // Rewraps both streams as auto-flushing UTF-8, so the Japanese text and the header reach
        // the client correctly.
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        System.setErr(new PrintStream(System.err, true, "UTF-8"));
        // -version is honoured only as the first argument. It exits before any configuration is
        // required.
        if (args.length >= 1 && args [0].equals ("-version")) {
            System.out.println (Double.toString (Type73Util_VERSION));
            System.exit (0);
        }
        String conffile = null;
        String cmd = null;
        String query = null;
        String location = null;
        HashSet<String> acceptable_locations = new HashSet<String>();
        // Option flags start with "-". The first other argument is the command, and any later ones
        // overwrite query, so the last one wins. For example, "-conf c.utlf -location o -location
        // i search q" gives locations {o, i}, location "o", command "search" and query "q".
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // A -conf or -location with no following value falls through to the unknown-option
                // branch and exits with status 1.
                if ("-conf".equals(args[i]) && i + 1 < args.length) {
                    String conf = args[++i];
                    conffile = conf;
                } else if ("-quiet".equals(args[i])) {
                    T73.type73_quiet = true;
                } else if ("-location".equals(args[i]) && i + 1 < args.length) {
                    // -location may repeat. Each value is added to the set, but only the first
                    // becomes location, which the search command receives.
                    ++i;
                    acceptable_locations.add(args[i]);
                    if (!TextUtility.textIsValid(location))
                        location = args[i];
                } else {
                    System.err.println("Unknown option: " + args[i]);
                    System.exit(1);
                }
            } else {
                if (!TextUtility.textIsValid(cmd))
                    cmd = args[i];
                else
                    query = args[i];
            }
        }
        // usage_and_exit ends the process, so conffile and cmd are never null past this point.
        if (!TextUtility.textIsValid(conffile) || !TextUtility.textIsValid(cmd))
            usage_and_exit(1);

        // The configuration is the content dictionary of the UTLF file named by -conf.
        UTLF utlf = new UTLF(new File (conffile));
        if (utlf != null)
            config = utlf.getContentDict();
        // The configuration is rejected both when T73.configure fails and when it leaves
        // T73File.UnixData unset.
        if (!T73.configure(config) || T73File.UnixData == null) {
            System.err.println ("Cannot load config file.");
            usage_and_exit(1);
        }
        // initialize runs before connectGrid. A grid failure is only reported on standard error,
        // and the command still runs.
        T73.initialize ();
        connectGrid();

        // The header is written before any command runs, so even a command that writes nothing
        // still sends a valid empty response.
        System.out.print("Content-type: text/html; charset=utf-8\r\n\r\n");

        // An unknown command produces only the header with an empty body.
        switch (cmd) {
        case "check-account":
            // check-account needs a query starting with "UID=", and the user id is the rest of it:
            // "UID=abc" checks "abc". Without a matching query, only the header is sent.
            if (TextUtility.textIsValid(query) && query.startsWith("UID=")) {
                EdbDoc doc = EdbDoc.getInstance(T73.edb, "HTML", System.out);
                header(doc, "情報管理活用システム（アカウントチェッカー）");
                String uid = query.substring("UID=".length());
                EdbDoc.createHeading(2, "ユーザID: \"" + uid + "\" の検査結果").print(doc);
                // The account counts as registered exactly when getUserInfo returns a user.
                T73User user = T73.getUserInfo(uid);
                EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents, EdbDoc.TextAlign.Center);
                if (user != null) {
                    div.add(new EdbDoc.Text("ユーザID: \"" + uid + "\" は本システムのユーザとして登録されています．"));
                } else {
                    div.add(new EdbDoc.Text("ユーザID: \"" + uid + "\" は本システムのユーザとして登録されていません．")
                            .enclosedBy("b")
                            .enclosedBy("strong")
                            .enclosedBy(EdbDoc.CT.Paragraph));
                    div.add(EdbDoc.createParagraph()
                        .add(new EdbDoc.Text("本システムを利用できるべきユーザIDに関してエラーとなった場合には，"),
                             new EdbDoc.Text("情報センター").linkTo("http://www.infocenter.example/inquiry/", HTML.Attr.Target_blank),
                             new EdbDoc.Text("に問い合わせてください．"))
                        .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_infoBox, EdbDoc.TextAlign.Left));
                }
                div.print(doc);
                footer(doc);
            }
            break;
        case "search":
            new T73Search().search(location, acceptable_locations);
            break;
        case "tree-view":
            new FolderNote.TreeView().makeFolderNote(acceptable_locations);
            break;
        case "rep-dst":
            new FolderNote.RepNote(FolderNote.Type.RepDst).makeFolderNote(acceptable_locations);
            break;
        case "rep-src":
            new FolderNote.RepNote(FolderNote.Type.RepSrc).makeFolderNote(acceptable_locations);
            break;
        }
    }
    
    /**
     * Writes the XHTML prologue, a head with no-cache meta tags, the title and stylesheet, then
     * opens body and the container div and adds the site header and a portal link. footer closes
     * those elements, so the two must be used as a pair.
     */
    private static void header(EdbDoc doc, String title) {
        doc.puts ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        doc.puts ("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        doc.puts ("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
        new HTML.Tag("head").add(
                new HTML.Tag("meta", new HTML.Attr("http-equiv","Content-Type"), new HTML.Attr("content","text/html; charset=utf-8")),
                new HTML.Tag("meta", new HTML.Attr("http-equiv","Pragma"), new HTML.Attr("content","no-cache")),
                new HTML.Tag("meta", new HTML.Attr("http-equiv","expires"), new HTML.Attr("content","Tue, 01, Jan 2013 00:00:00 GMT")),
                new HTML.Tag("meta", new HTML.Attr("http-equiv","date"), new HTML.Attr("content","Tue, 01, Jan 2013 00:00:00 GMT")),
                new HTML.Tag("meta", new HTML.Attr("http-equiv","Cache-Control"), new HTML.Attr("content","no-cache")),
                new HTML.Tag("meta", new HTML.Attr("http-equiv","X-UA-Compatible"), new HTML.Attr("content","IE=10")),
                new EdbDoc.Text("73式 " + title).enclosedBy("title"),
                new HTML.Tag("link", new HTML.Attr("rel", "stylesheet"), HTML.Attr.v_type("text/css"), HTML.Attr.v_href("/css/type73.css"), HTML.Attr.v_title("type73"))
        ).print(doc);
        doc.puts ("<body text=\"black\" bgcolor=\"white\">\n");
        doc.puts ("<div id=\"container\">\n");
        EdbDoc.createTable(HTML.Style.Border_none, HTML.Style.Width_p100)
            .add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
                 .add(EdbDoc.createCell(2, 1, new HTML.Style("width", "1px"))
                      .add(EdbDoc.createImage("/img/type73.png", HTML.Attr.v_alt("73式"), HTML.Attr.v_width("64"))
                    		  .linkTo("/", new HTML.Style("border-style", "none"))),
                      EdbDoc.createCell(EdbDoc.TextAlign.Left)
                      .add(EdbDoc.createHeading(1, title))))
            .enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
            .print(doc);
        new EdbDoc.Container(EdbDoc.CT.UnorderedList, HTML.Attr.v_id("navi"), HTML.Attr.v_class("clearfix"))
            .add(new EdbDoc.Text("ポータルに戻る").linkTo("/").enclosedBy(EdbDoc.CT.ListItem, HTML.Attr.v_title("ポータルページに戻る")))
            .print(doc);
    }

    /**
     * Closes the container div, body and html opened by header.
     */
    private static void footer(EdbDoc doc) {
        EdbDoc.createParagraph("Example Org").enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("footer")).print(doc);
        doc.puts("</div>\n");
        doc.puts("</body>\n");
        doc.puts("</html>\n");
    }
    
    /**
     * Holds the grid only when one with at least one machine was created; otherwise it is null.
     */
    private static T73Grid t73grid = null;
    
    static void connectGrid() 
    {
        try {
            // The server list location comes from the system property
            // jp.ac.ixteria.db.t73.servers, or a built-in default when it is unset. The "Private"
            // grid is built from it together with the loaded config.
            t73grid = T73.createT73Grid(T73.getRemoteMachineGrid(new URI(System.getProperty("jp.ac.ixteria.db.t73.servers", "http://grid.example/dist/EDB/Java/T73MachineUnit/config/servers.utlf")).toURL(), "Private") ,config);
            // A null or empty grid is not installed in T73.
            if (t73grid != null && t73grid.size() > 0)
                T73.setT73Grid(t73grid);
            else
                t73grid = null;
        } catch (UTLFException ex) {
            // Every failure is printed and then ignored, so the program continues without a grid.
            System.err.println(ex);
        } catch (URISyntaxException ex) {
            System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        } catch (NotBoundException ex) {
            System.err.println(ex);
        }
    }
}
