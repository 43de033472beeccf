/*
 * Builds a table of CJK and kana variant characters in separate runs, chosen by the first
 * command-line argument. Phase 1 pulls character groups out of a binary UTF-16 dictionary, or a
 * UTF-8 line file for the macosx1013 variant, as blank-line-separated "U+XXXXXXXX # c" lines.
 * Phase 2 folds each group onto one text line. Phase 3 loads kJis0/kJis1 sets from a Unihan file,
 * builds shared dst/src maps from the phase-2 lines, grows them with six Unihan merge passes, then
 * prints "dst src" pairs. The Unihan sets must be loaded before the phase-2 lines are read,
 * because choosing a destination consults them; -create-utlf turns such pair lines into a UTLF RDF
 * document.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

public class UnicodeVariant {

    /**
     * When true, the phase-3 steps echo each pair they add, and a progress marker per pass, to
     * System.err.
     */
    private static boolean verbose = false;
    /**
     * Treats word as a three-slot shift register: drops word[0], moves the others down and puts
     * the next big-endian 16-bit unit in word[2]. It returns false when fewer than two bytes
     * arrive, and the slots have already been shifted by then.
     */
    private static boolean shift_word(InputStream in, char[] word) throws IOException {
        word[0] = word[1];
        word[1] = word[2];
        byte[] bytes = new byte[2];
        if(in.read(bytes) < bytes.length) return(false);
        // The sign bits that the byte-to-char cast carries into the high byte are cut off by the
        // final char cast, so bytes 0x72,0x65 give 0x7265.
        word[2] = (char)(((char)bytes[0] << 8) | ((char)bytes[1] & 0xFF));
        return(true);
    }
    static void putCodePointChar(PrintStream out, int u) {
        for(char c:Character.toChars(u)) {
            out.print(c);
        }
    }
    /**
     * Returns 0 as its "no code" value when the text lacks a U+ prefix or the hex part does not
     * parse, and callers test against 0. Text from "<" or ":" onward is dropped first, so
     * "U+6F22<kMatthews" parses to 0x6F22.
     */
    private static int U2unicode(String str) {
        int code = 0;
        int idx = str.indexOf("<");
        if(idx >= 0) str = str.substring(0, idx);
        idx = str.indexOf(":");
        if(idx >= 0) str = str.substring(0, idx);
        str = TextUtility.textToOneLine(str);
        if(!str.startsWith("U+")) return(code);
        try {
            return(Integer.parseUnsignedInt(str.substring(2), 16));
        } catch(NumberFormatException ex) {
            System.err.println(str);
            return(0);
        }
    }

    // 2バイト(UTF-16)単位で読み、目印の語の後に続く文字を1行1文字で出力する
    private static boolean makeVariant1(String name, PrintStream out) {
        char[] word = new char[3];
        Arrays.fill(word, (char)0);
        try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(name))) {
            // Two priming reads fill word[1] and word[2], so every loop test sees three
            // consecutive units.
            shift_word(in, word);
            shift_word(in, word);
            while(shift_word(in, word)) {
                // A record starts where either of these two unit values appears in the window.
                if(word[1] == '\u7265' || word[2] == '\u6c30') {
                    // The record length in bytes is the low byte of the unit two places before
                    // word[2]. Each character step below consumes 2 bytes, so a size of 6 yields
                    // three UTF-16 units.
                    int size = word[0] & 0xFF;
                    // These two shifts plus the per-iteration shift make word[0] the first unit
                    // after the three units that matched.
                    shift_word(in, word);
                    shift_word(in, word);
                    for(int i = 0; i < size; i += 2) {
                        shift_word(in, word);
                        int cp = (int)word[0];
                        if(Character.isHighSurrogate(word[0])) {
                            // A high surrogate needs its low half inside the record. If the pair
                            // would cross the size boundary, the rest of the record is abandoned.
                            if(i + 2 >= size) break;
                            cp = Character.toCodePoint(word[0], word[1]);
                            shift_word(in, word);
                            i += 2;
                        }
                        // Filters with the same test as isOmittedChar: ASCII other than letters,
                        // digits and space is dropped.
                        if(!TextUtility.textIsAscii(cp) || cp == ' ' || TextUtility.textIsAlNum(cp)) {
                            out.print("U+" + toHex08(cp) + "\t# ");
                            putCodePointChar(out, cp);
                            out.println();
                        }
                    }
                    // The blank line ends the group, and phase 2 treats any non-U+ line as a group
                    // separator.
                    out.println();
                }
            }
            return(true);
        } catch(IOException ex) {
            System.err.println(ex);
            return(false);
        }
    }

    private static String toHex08(int v) {
        // Pads to at least eight digits and keeps the last eight, so 0x6F22 becomes "00006F22".
        String s = "00000000" + Integer.toHexString(v);
        return(s.substring(s.length() - 8).toUpperCase());
    }

    /**
     * Pads to at least four digits but never truncates: 0x41 gives "0041", and 0x20000 stays
     * "20000".
     */
    private static String toHex04(int v) {
        String s = Integer.toHexString(v).toUpperCase();
        if(s.length() >= 4) return(s);
        s = "0000" + s;
        return(s.substring(s.length() - 4).toUpperCase());
    }

    private static boolean makeVariant1_10_13(String name, PrintStream out) {
        // Each input line is one group of mutually variant characters.
        try(BufferedReader reader = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String str;
            while((str = reader.readLine()) != null) {
                if(!TextUtility.textIsValid(str)) continue;
                ArrayList<Integer> l_variants = new ArrayList<>();
                for(int idx = 0, length = str.length(); idx < length; ) {
                    char ch = str.charAt(idx++);
                    int cp = 0;
                    // A high surrogate at the end of a line is kept as its own char value.
                    if(Character.isHighSurrogate(ch) && idx < length) cp = Character.toCodePoint(ch, str.charAt(idx++));
                    else cp = ch;
                    if(cp != 0) l_variants.add(cp);
                }
                // This check only skips lines that are too short. The check after the TreeSet also
                // drops lines whose characters are all the same, and it sorts the rest ascending.
                if(l_variants.size() <= 1) continue;
                l_variants = new ArrayList<>(new TreeSet<>(l_variants));
                if(l_variants.size() <= 1) continue;
                for(int cp:l_variants) {
                    out.print("U+" + toHex08(cp));
                    out.print("\t");
                    out.print("# ");
                    for(char c:Character.toChars(cp)) out.print(c);
                    out.println();
                }
                out.println();
            }
            return(true);
        } catch(IOException ex) {
            System.err.println(ex);
            return(false);
        }
    }

    /**
     * The line format is "U+dst<TAB>U+src<TAB> # d <- s". Its first two fields are what createUTLF
     * reads back.
     */
    private static void printPair(PrintStream out, int u1, int u2) {
        out.print("U+" + toHex08(u1) + "\tU+" + toHex08(u2));
        out.print("\t # ");
        putCodePointChar(out, u1);
        out.print(" <- ");
        putCodePointChar(out, u2);
        out.println();
    }

    /**
     * Runs two passes over one file. The first pass records, for each non-first member of a group,
     * the group's first member. The second pass prints each group as one line of characters,
     * putting the recorded first member before any character that has one.
     */
    private static boolean makeVariant2(String name, PrintStream out) {
        HashMap<Integer,Integer> map = new HashMap<>();
        try(BufferedReader in = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            int dst = 0;
            while((line = in.readLine()) != null) {
                // Only the leading token of the line matters, so the "# c" annotations written by
                // phase 1 are discarded.
                int idx = line.indexOf(' ');
                if(idx >= 0) line = line.substring(0, idx);
                idx = line.indexOf('\t');
                if(idx >= 0) line = line.substring(0, idx);
                if(line.startsWith("U+")) {
                    // The first U+ line after a separator becomes the group head and is not mapped
                    // itself.
                    if(dst == 0) {
                        dst = U2unicode(line);
                        continue;
                    }
                    int src = U2unicode(line);
                    // When a code point appears in several groups, the first group wins.
                    if(!map.containsKey(src)) map.put(src, dst);
                } else {
                    // Any line without a U+ prefix, including a blank one, closes the current
                    // group.
                    dst = 0;
                }
            }
        } catch(IOException ex) {
            System.err.println(ex);
        }
        // The second pass runs even if the first failed, and then no prefixes are emitted.
        try(BufferedReader in = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            int dst = 0;
            while((line = in.readLine()) != null) {
                int idx = line.indexOf(' ');
                if(idx >= 0) line = line.substring(0, idx);
                idx = line.indexOf('\t');
                if(idx >= 0) line = line.substring(0, idx);
                if(line.startsWith("U+")) {
                    int u = U2unicode(line);
                    dst = u;
                    // A character whose mapping was recorded is written right after its head. A
                    // group's own head can also get a prefix if it was a non-first member of an
                    // earlier group.
                    if(map.containsKey(dst)) {
                        dst = map.get(dst);
                        putCodePointChar(out, dst);
                    }
                    putCodePointChar(out, u);
                } else {
                    // Group boundaries become line breaks, which is the line-per-group input that
                    // makeVariant3 expects.
                    out.println();
                    dst = 0;
                }
            }
            return(true);
        } catch(IOException ex) {
            System.err.println(ex);
            return(false);
        }
    }

    /**
     * These hold the code points tagged kJis0 and kJis1 in the Unihan file. decideDestination
     * prefers them, kJis0 first, when choosing a group's representative.
     */
    private static HashSet<Integer> s_kJis0 = new HashSet<>();
    private static HashSet<Integer> s_kJis1 = new HashSet<>();

    /**
     * Reads lines after cutting "#" comments. A line is used only when it has at least three
     * space-separated fields: code, tag and value.
     */
    private static boolean loadUnihan(String name) {
        try(BufferedReader in = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            while((line = in.readLine()) != null) {
                int idx = line.indexOf('#');
                if(idx >= 0) line = line.substring(0, idx);
                line = TextUtility.textToOneLine(line);
                if(!TextUtility.textIsValid(line)) continue;
                String[] fields = line.split(" ");
                if(fields.length >= 3) {
                    int u = U2unicode(fields[0]);
                    if(u != 0) switch(fields[1]) {
                        case "kJis0": s_kJis0.add(u); break;
                        case "kJis1": s_kJis1.add(u); break;
                    }
                }
            }
            return(true);
        } catch(IOException ex) {
            System.err.println(ex);
            return(false);
        }
    }

    /**
     * True for ASCII other than letters, digits and space. Such characters are never printed as
     * variants.
     */
    private static boolean isOmittedChar(int cp) {
        if(!TextUtility.textIsAscii(cp)) return(false);
        if(!TextUtility.textIsAlNum(cp) && cp != ' ') return(true);
        return(false);
    }

    /**
     * Merges overlapping groups onto a common smallest code point, then prints one pair per
     * non-representative member.
     */
    private static void dumpMap(PrintStream out) {
        // 各グループを最小のコードポイントへ繋ぎかえ
        HashMap<Integer,Integer> m_src2dst = new HashMap<>();
        for(Map.Entry<Integer,HashSet<Integer>> entry:m_variants_dst2src.entrySet()) {
            int dst = entry.getKey();
            TreeSet<Integer> set = new TreeSet<>(entry.getValue());
            set.add(dst);
            // The set is sorted, so the first element is the group's smallest member.
            dst = new ArrayList<>(set).get(0);
            for(int cp:set) {
                if(!m_src2dst.containsKey(cp)) continue;
                int d2 = m_src2dst.get(cp);
                // If any member already points to a smaller target, the whole group joins that
                // target instead.
                if(d2 < dst) dst = d2;
            }
            for(int src:set) {
                if(src == dst) continue;
                if(m_src2dst.containsKey(src)) {
                    int d2 = m_src2dst.get(src);
                    // The member's old target is redirected too, which merges the two groups.
                    // Example: {5,9} first gives 9→5; then {3,9} maps 5→3 and 9→3.
                    if(d2 != dst) m_src2dst.put(d2, dst);
                }
                m_src2dst.put(src, dst);
            }
        }
        // src2dstをdst2srcに逆変換
        TreeMap<Integer,TreeSet<Integer>> m_dst2srcSet = new TreeMap<>();
        for(Map.Entry<Integer,Integer> entry:m_src2dst.entrySet()) {
            int src = entry.getKey(), dst = entry.getValue();
            // The smaller code point of each pair always becomes the key, so the group is filed
            // under its minimum.
            if(src < dst) {
                int t = src;
                src = dst;
                dst = t;
            }
            TreeSet<Integer> set = m_dst2srcSet.get(dst);
            if(set == null) m_dst2srcSet.put(dst, set = new TreeSet<>());
            set.add(src);
        }
        for(Map.Entry<Integer,TreeSet<Integer>> entry:m_dst2srcSet.entrySet()) {
            int dst = entry.getKey();
            TreeSet<Integer> set = entry.getValue();
            set.add(dst);
            // Uses the same rule as phase 3, but skips omitted ASCII. The chosen representative
            // may be a kana form that is not in the set, and then every member is printed.
            dst = decideDestination(set, true);
            for(int src:set) {
                if(dst == src) continue;
                if(isOmittedChar(src)) continue;
                printPair(out, dst, src);
            }
        }
    }

    // phase3 ...
    private static TreeMap<Integer,HashSet<Integer>> m_variants_dst2src = new TreeMap<>();
    /**
     * Maps each member to the head it first joined. put_map never overwrites an entry, so the
     * first mapping made for a code point wins.
     */
    private static TreeMap<Integer,Integer> m_variants_src2dst = new TreeMap<>();

    /**
     * Adds src to dst's group and creates the group, containing dst itself, on first use. The
     * reverse entry is set only if src had none.
     */
    private static void put_map(int dst, int src) {
        HashSet<Integer> set = m_variants_dst2src.get(dst);
        if(set == null) {
            m_variants_dst2src.put(dst, set = new HashSet<>());
            set.add(dst);
        }
        set.add(src);
        if(!m_variants_src2dst.containsKey(src)) m_variants_src2dst.put(src, dst);
    }

    private static int RADICAL_begin = 0x2E80; // CJK Radicals Supplement
    private static int RADICAL_end   = 0x2FFF; // Ideographic Description Characters
    // Japanese Pronaunce
    private static String kanaTable[] = {
        "あアぁァ",
        "いイぃィ",
        "うウぅゥヴ",
        "えエぇェ",
        "おオぉォ",
        "かカがガヵヶ",
        "きキぎギ",
        "くクぐグ",
        "けケげゲ",
        "こコごゴ",
        "さサざザ",
        "しシじジ",
        "すスずズ",
        "せセぜゼ",
        "そソぞゾ",
        "たタだダ",
        "ちチぢヂ",
        "つツづヅっッ",
        "てテでデ",
        "とトどド",
        "なナ",
        "にニ",
        "ぬヌ",
        "ねネ",
        "のノ",
        "はハばバぱパ",
        "ひヒびビぴピ",
        "ふフぶブぷプ",
        "へヘべベぺペ",
        "ほホぼボぽポ",
        "まマ",
        "みミ",
        "むム",
        "めメ",
        "もモ",
        "やヤゃャ",
        "ゆユゅュ",
        "よヨょョ",
        "らラ",
        "りリ",
        "るル",
        "れレ",
        "ろロ",
        "わワゎヮ",
        "ゐヰ",
        "ゑヱ",
        "をヲ",
        "んン",
        "ーー"
    };
    /**
     * Covers U+3000 to U+30FF and is indexed by the offset from the ideographic space U+3000.
     * After setup, each kana listed in kanaTable maps to the katakana in its row's second
     * position, and every other entry maps to its own code point.
     */
    private static int pronounce_30xx[] = new int[256];
    private static boolean pronounce_30xx_initialized = false;
    private static void pronounce_make_table_30xx() {
        // The table is filled lazily on first conversion, and the flag stops it from being
        // rebuilt.
        if(pronounce_30xx_initialized) return;
        for(int i = 0; i < pronounce_30xx.length; ++i) pronounce_30xx[i] = i;
        for(int no = 0; no < kanaTable.length; ++no) {
            int dstcode = kanaTable[no].charAt(1); // 2文字目(カタカナ)を代表とする
            if('　' <= dstcode && dstcode < '　' + pronounce_30xx.length) pronounce_30xx[dstcode - '　'] = dstcode;
            for(int i = 0, len = kanaTable[no].length(); i < len; ++i) {
                int ch = kanaTable[no].charAt(i);
                // Example: が (U+304C) sits in the row "かカがガヵヶ", so its entry becomes カ (U+30AB).
                if(ch != dstcode && '　' <= ch && ch < '　' + pronounce_30xx.length) pronounce_30xx[ch - '　'] = dstcode;
            }
        }
        pronounce_30xx_initialized = true;
    }
    /**
     * Code points outside U+3000 to U+30FF are returned unchanged.
     */
    private static int text_kana_variant_conversion(int src) {
        pronounce_make_table_30xx();
        if('　' <= src && src < '　' + pronounce_30xx.length) return(pronounce_30xx[src - '　']);
        return(src);
    }

    /**
     * Unlike the phase-1 parser, this keeps 0 values and returns the code points sorted.
     */
    private static TreeSet<Integer> charsToCodePoints(String str) {
        TreeSet<Integer> s_variants = new TreeSet<>();
        for(int idx = 0, length = str.length(); idx < length; ) {
            char ch = str.charAt(idx++);
            int cp = 0;
            if(Character.isHighSurrogate(ch) && idx < length) cp = Character.toCodePoint(ch, str.charAt(idx++));
            else cp = ch;
            s_variants.add(cp);
        }
        return s_variants;
    }

    /**
     * The set must be non-empty, because the last fallback reads its first element.
     */
    private static int decideDestination(Set<Integer> set, boolean checkOmitted) {
        set = new TreeSet<>(set);
        int dst = 0;
        // Radical範囲より前の文字、次に kJis0, kJis1 の順で優先
        int dst1 = 0, dst2 = 0, dst3 = 0;
        for(int cp:set) {
            if(checkOmitted && isOmittedChar(cp)) continue;
            // Sorted order means the smallest code point below U+2E80 wins at once.
            if(cp < RADICAL_begin) dst = cp;
            else if(cp > RADICAL_end) {
                if(dst1 == 0 && s_kJis0.contains(cp)) dst1 = cp;
                else if(dst2 == 0 && s_kJis1.contains(cp)) dst2 = cp;
                else if(dst3 == 0) dst3 = cp;
            }
            if(dst != 0) break;
        }
        ArrayList<Integer> l_variants = new ArrayList<>(set);
        if(dst == 0) dst = dst1;
        if(dst == 0) dst = dst2;
        if(dst == 0) dst = dst3;
        if(dst == 0) dst = l_variants.get(0);
        // ひらがなorカタカナで処理
        if(TextUtility.textIsHiragana(dst) || TextUtility.textIsKatakana(dst)) {
            dst = text_kana_variant_conversion(dst);
        }
        return(dst);
    }

    /**
     * Each phase-2 line is one group. Every member other than the representative is mapped to it.
     */
    private static void put_variants(String str) {
        TreeSet<Integer> s_variants = charsToCodePoints(str);
        // A blank line gives an empty set and adds nothing.
        if(s_variants.size() == 0) return;
        int dst = decideDestination(s_variants, false);
        for(int cp:s_variants) {
            if(dst != cp) put_map(dst, cp);
            // A katakana member also brings in its hiragana counterpart, so both scripts reach the
            // same representative.
            if(TextUtility.textIsKatakana(cp)) {
                int cp2 = TextUtility.textToHiragana(cp);
                if(TextUtility.textIsHiragana(cp2) && cp2 != dst) put_map(dst, cp2);
            }
        }
    }

    private static boolean makeVariant3(String name) {
        try(BufferedReader in = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            while((line = in.readLine()) != null) {
                put_variants(line);
            }
            return(true);
        } catch(IOException ex) {
            System.err.println(ex);
            return(false);
        }
    }

    /**
     * u1 is the Unihan subject, and lcode holds its variant values. The rules are tried in order
     * and the first match wins: attach to an existing head, then to the head of an existing
     * member. Only mode 3 also creates new groups, keyed by the smaller code point, for pairs seen
     * nowhere before.
     */
    private static void appendUnihan(int u1, ArrayList<String> lcode, int mode) {
        // Skips subjects that isOmittedChar would reject, using the same ASCII test written
        // inline.
        if(TextUtility.textIsAscii(u1) && u1 != ' ' && !TextUtility.textIsAlNum(u1)) return;
        for(String l:lcode) {
            int u2 = U2unicode(l);
            if(u1 == u2) continue;
            if(TextUtility.textIsAscii(u2) && u2 != ' ' && !TextUtility.textIsAlNum(u2)) continue;
            // 既存の対応に従って追加
            if(m_variants_dst2src.containsKey(u1) && !m_variants_src2dst.containsKey(u2)) {
                if(u1 != u2) put_map(u1, u2);
                if(verbose) printPair(System.err, u1, u2);
                continue;
            }
            if(m_variants_dst2src.containsKey(u2) && !m_variants_src2dst.containsKey(u1)) {
                if(u1 != u2) put_map(u2, u1);
                if(verbose) printPair(System.err, u2, u1);
                continue;
            }
            // u2 is already a member, so u1 joins u2's head rather than u2 itself, which keeps
            // groups one level deep.
            if(m_variants_src2dst.containsKey(u2) && !m_variants_src2dst.containsKey(u1)) {
                int dst = m_variants_src2dst.get(u2);
                if(u1 != dst) put_map(dst, u1);
                if(verbose) printPair(System.err, dst, u2);
                continue;
            }
            if(m_variants_src2dst.containsKey(u1) && !m_variants_src2dst.containsKey(u2)) {
                int dst = m_variants_src2dst.get(u1);
                if(u2 != dst) put_map(dst, u2);
                if(verbose) printPair(System.err, dst, u2);
                continue;
            }
            // modeが3でu1,u2ともsrcにもdstにも現れていないならば
            // 小さい方をdstとして大きい方を入れる
            if(mode == 3 
                    && !m_variants_src2dst.containsKey(u1) && !m_variants_src2dst.containsKey(u2)
                    && !m_variants_dst2src.containsKey(u1) && !m_variants_dst2src.containsKey(u2)) {
                if(u1 < u2) {
                    put_map(u1, u2);
                    if(verbose) printPair(System.err, u1, u2);
                } else if(u1 > u2) {
                    put_map(u2, u1);
                    if(verbose) printPair(System.err, u2, u1);
                }
            }
        }
    }

    // mode: 1, 2, 3
    private static boolean mergeUnihan(String name, int mode) {
        try(BufferedReader in = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            int u0 = 0;
            ArrayList<String> lcstr = new ArrayList<>();
            ArrayList<String> lsstr = new ArrayList<>();
            ArrayList<String> ltstr = new ArrayList<>();
            ArrayList<String> lzstr = new ArrayList<>();
            while((line = in.readLine()) != null) {
                // Comments after "#" are dropped. Lines with fewer than three fields are ignored.
                int idx = line.indexOf('#');
                if(idx >= 0) line = line.substring(0, idx);
                line = TextUtility.textToOneLine(line);
                if(!TextUtility.textIsValid(line)) continue;
                String[] fields = line.split(" ");
                int flength = fields.length;
                if(flength >= 3) {
                    int u1 = U2unicode(fields[0]);
                    String tag = fields[1];
                    // Flushes in the order compatibility, traditional, Z, then simplified. Earlier
                    // entries claim unmapped code points first, because mappings are never
                    // overwritten.
                    if(u0 != 0 && u0 != u1) {
                        lcstr.addAll(ltstr);
                        lcstr.addAll(lzstr);
                        lcstr.addAll(lsstr);
                        appendUnihan(u0, lcstr, mode);
                        lcstr.clear();
                        lsstr.clear();
                        ltstr.clear();
                        lzstr.clear();
                    }
                    switch(tag) {
                      case "kCompatibilityVariant":
                        for(int i = 2; i < flength; ++i) lcstr.add(fields[i]);
                        break;
                      case "kSimplifiedVariant":
                        for(int i = 2; i < flength; ++i) lsstr.add(fields[i]);
                        break;
                      case "kTraditionalVariant":
                        for(int i = 2; i < flength; ++i) ltstr.add(fields[i]);
                        break;
                      case "kZVariant":
                        for(int i = 2; i < flength; ++i) lzstr.add(fields[i]);
                        break;
                    }
                    u0 = u1;
                }
            }
            // Flushes the last subject, which has no following line to trigger the flush.
            if(u0 != 0) {
                lcstr.addAll(ltstr);
                lcstr.addAll(lzstr);
                lcstr.addAll(lsstr);
                appendUnihan(u0, lcstr, mode);
                lcstr.clear();
                lsstr.clear();
                ltstr.clear();
                lzstr.clear();
            }
            return(true);
        } catch(IOException ex) {
            System.err.println(ex);
            return(false);
        }
    }

    private static void usage_and_exit(int st) {
        System.err.println("usage: <program> -phase1 variant.dict");
        System.err.println("usage: <program> -phase2 phase1.tbl");
        System.err.println("usage: <program> -phase3 phase2.tbl unihan.txt");
        System.exit(st);
    }

    public static void main(String[] args) throws IOException {
        // Printed characters are encoded as UTF-8 no matter what the platform default is.
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        System.setErr(new PrintStream(System.err, true, "UTF-8"));
        String cmd = "";
        if(args.length < 2) usage_and_exit(1);
        cmd = args[0];
        String name = args[1];
        switch(cmd) {
          case "-phase1":
            makeVariant1(name, System.out);
            break;
          case "-phase1-macosx1013":
            makeVariant1_10_13(name, System.out);
            break;
          case "-phase2":
            makeVariant2(name, System.out);
            break;
          case "-phase3":
            // Phase 3 also needs the Unihan file name as a third argument.
            if(args.length < 3) usage_and_exit(1);
            String uhname = args[2];
            if(!loadUnihan(uhname)) {
                System.exit(1);
            }
            if(makeVariant3(name)) {
                if(verbose) System.err.println("1");
                // Each mode runs twice. Pairs that could not attach on one pass, because their
                // partner was placed later in the file, can attach on the next.
                mergeUnihan(uhname, 1);
                if(verbose) System.err.println("1.1");
                mergeUnihan(uhname, 1);
                if(verbose) System.err.println("2");
                mergeUnihan(uhname, 2);
                if(verbose) System.err.println("2.1");
                mergeUnihan(uhname, 2);
                if(verbose) System.err.println("3");
                mergeUnihan(uhname, 3);
                if(verbose) System.err.println("3.1");
                mergeUnihan(uhname, 3);
                dumpMap(System.out);
                // Exits straight after printing. If reading the phase-2 file fails, control falls
                // through to the shared flush and exit.
                System.exit(0);
            }
            break;
          case "-create-utlf":
            createUTLF(name, System.out);
            break;
          default:
            usage_and_exit(1);
        }
        System.out.flush();
        System.err.flush();
        System.exit(0);
    }

    /**
     * Collects dst→sorted src sets from pair lines, using the first two space-separated fields. It
     * then writes one dictionary per dst, with a "Code" entry and repeated "Variant" entries, and
     * prints the result as RDF.
     */
    private static boolean createUTLF(String name, PrintStream out) {
        TreeMap<Integer,TreeSet<Integer>> m_dst2srcs = new TreeMap<>();
        try(BufferedReader in = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            while((line = in.readLine()) != null) {
                int idx = line.indexOf('#');
                if(idx >= 0) line = line.substring(0, idx);
                line = TextUtility.textToOneLine(line);
                if(!TextUtility.textIsValid(line)) continue;
                String[] fields = line.split(" ");
                if(fields.length < 2) continue;
                int dst = U2unicode(fields[0]);
                int src = U2unicode(fields[1]);
                TreeSet<Integer> set = m_dst2srcs.get(dst);
                if(set == null) m_dst2srcs.put(dst, set = new TreeSet<>());
                set.add(src);
            }
        } catch(IOException ex) {
            System.err.println(ex);
        }
        try {
            UArray array = new UArray();
            for(Map.Entry<Integer,TreeSet<Integer>> entry:m_dst2srcs.entrySet()) {
                UDict dict = new UDict();
                // Codes are written with at least four uppercase hex digits, so 0x6F22 becomes
                // "U+6F22".
                dict.putNodeObject(new UPath("Code"), new UString("U+" + toHex04(entry.getKey())));
                for(int src:entry.getValue()) dict.addNodeObject(new UPath("Variant"), new UString("U+" + toHex04(src)));
                array.addObject(dict);
            }
            UTLF u = new UTLF();
            u.setTitle("Unicode Variant Table");
            u.setCreator(new UTLFId("utlf:EID=00000/EDB.registry.example"));
            u.setDescription("EDBで利用しているUnicode異体字表");
            u.setContentArray(array);
            out.print(u.getRDF());
        } catch(UTLFException ex) {
            System.err.println(ex);
        }
        return(false);
    }
}
