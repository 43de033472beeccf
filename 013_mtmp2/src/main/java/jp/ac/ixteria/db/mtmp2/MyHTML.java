package jp.ac.ixteria.db.mtmp2;

import java.util.Set;

import jp.ac.ixteria.edb.doc.HTML;

/**
 * 書き出しカスタマイズ用HTMLデバイス．
 * MMPrinter.HTMLの報告書ページのために，表の罫線と進捗状況ごとの背景色のスタイルと，
 * ページから呼ばれるスクリプト（linktoMTMP: 中期目標・中期計画のページへのリンク，
 * blockOnOff: 変更履歴の表示／非表示）を文書の先頭に書き出す．
 */
public class MyHTML extends HTML {

    public static final String engineDMLName="MyHTML";
    @Override
    public String engineGetDML(){
        return engineDMLName;
    }
    @Override
    public Set<String> engineGetDMLSet() {
        // The parent's names stay in the set, so this device answers both to them and to MyHTML.
        Set<String> s_dml = super.engineGetDMLSet();
        s_dml.add(engineDMLName);
        return s_dml;
    }

    /**
     * リンクをhttpsで張るか
     */
    private boolean ssl = false;
    /**
     * ページのディレクトリの，中期目標・中期計画の最上位からの深さ（負は不明）
     */
    private int depth = -1;

    public void setSSL(boolean s) {
        ssl = s;
    }

    public void setDepth(int d) {
        depth = d;
    }

    /**
     * 深さが不明な場合は，データディレクトリ（2010-2015など）の一つ上を最上位とする．
     */
    private String createScript() {
        // depth and ssl are written into the script as literals. With depth 2 the top is "../../".
        // With depth -1 and path /a/b/2010-2015/x.html the top is /a/b/; a path with no such
        // folder falls back to the page's own directory.
        return "\t\t<script type=\"text/javascript\">\n"
            + "\t\t//<![CDATA[\n"
            + "\t\tfunction mtmpTop(){\n"
            + "\t\t\tvar depth="+depth+";\n"
            + "\t\t\tif(depth>=0){ var s=\"\"; for(var i=0;i<depth;i++) s+=\"../\"; return s; }\n"
            + "\t\t\tvar p=location.pathname; var m=p.match(/^(.*\\/)\\d{4}-\\d{4}\\//);\n"
            + "\t\t\treturn m ? m[1] : p.substring(0,p.lastIndexOf(\"/\")+1);\n"
            + "\t\t}\n"
            + "\t\tfunction linktoMTMP(page,title,active){\n"
            + "\t\t\tif(!active){ document.write(title); return; }\n"
            + "\t\t\tvar u=new URL(mtmpTop()+page,location.href);\n"
            + "\t\t\tif("+ssl+" && u.protocol==\"http:\") u.protocol=\"https:\";\n"
            + "\t\t\tdocument.write(\"<a href=\\\"\"+u.href+\"\\\">\"+title+\"</a>\");\n"
            + "\t\t}\n"
            + "\t\tfunction blockOnOff(button,id){\n"
            + "\t\t\tvar e=document.getElementById(id); if(!e) return;\n"
            + "\t\t\tvar show=(e.style.display==\"none\");\n"
            + "\t\t\te.style.display=show ? \"block\" : \"none\";\n"
            + "\t\t\tbutton.value=show ? \"▼\" : \"▶\";\n"
            + "\t\t}\n"
            + "\t\t//]]>\n"
            + "\t\t</script>\n";
    }

    /**
     * 背景色はMMPrinter.HTMLのGradeBGCと同じ順（container0〜container4）．
     */
    private static final String STYLE =
        "\t\t<style type=\"text/css\">\n"
        + "\t\tbody { font-family: sans-serif; }\n"
        + "\t\ttable { border-collapse: collapse; }\n"
        + "\t\ttd, th { border: 1px solid #808080; padding: 2px; vertical-align: top; }\n"
        + "\t\tth { background-color: #e8e8e8; }\n"
        + "\t\t#header h1 { font-size: 130%; }\n"
        + "\t\t#footer p { font-size: 80%; text-align: right; }\n"
        + "\t\t#container0 { background-color: #f0f0f0; }\n"
        + "\t\t#container1 { background-color: #ffe0e0; }\n"
        + "\t\t#container2 { background-color: #ffffc0; }\n"
        + "\t\t#container3 { background-color: #e0ffe0; }\n"
        + "\t\t#container4 { background-color: #c0ffff; }\n"
        + "\t\t</style>\n";

    @Override
    protected void enginePutDocumentHeader(final CharSequence title) {
        enginePuts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        enginePuts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
        enginePuts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
        enginePuts("\t<head>\n");
        enginePuts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        enginePuts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
        engineTextPuts3("\t\t<title>", title, "</title>\n");
        // The style and script go into head, so linktoMTMP is defined before any document.write
        // call in the body runs.
        enginePuts(STYLE);
        enginePuts(createScript());
        enginePuts("\t</head>\n");
        enginePuts("\t<body>\n");
    }

    @Override
    protected void enginePutDocumentTrailer() {
        // This closes the body and html elements opened by enginePutDocumentHeader.
        enginePuts("\t</body>\n");
        enginePuts("</html>\n");
    }
}
