package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * Graphs drawn by gnuplot through GnuPlot, written as PNG files. A plotter holds one data series
 * per legend entry (data) and an optional reference series (rdata) drawn over them.
 */
public abstract class GraphPlotter {

    /**
     * Plotting settings read from a graph configuration dictionary (the same keys as GnuPlot's:
     * Plotter, TemporaryDirectory, FontDirectory ...).
     */
    public static class Config {

        /**
         * Index of the x value that is plotted even when unchecked; -1 for none.
         */
        public int target = -1;
        UDict dict;

        public Config(UDict d) {
            dict = d;
        }

        /**
         * Starts the gnuplot processes.
         */
        public boolean initialize() {
            return GnuPlot.initialize(dict);
        }

        /**
         * Stops the gnuplot processes.
         */
        public void terminate() {
            GnuPlot.terminate();
        }
    }

    public static class Data {

        public String name;
        public String[] str;
        public double values[];
        public boolean chk[];

        /**
         * Each of the xn slots starts as "---", zero and unchecked.
         */
        public Data(String n, int xn) {
            name = n;
            str = new String[xn];
            values = new double[xn];
            chk = new boolean[xn];
            for (int x = 0; x < xn; x++) {
                str[x] = "---";
                values[x] = 0;
                chk[x] = false;
            }
        }
    }

    /**
     * An addition to the gnuplot script.
     */
    public static abstract class Option {
        /**
         * Commands written before the graph is plotted.
         */
        String front() { return ""; }
        /**
         * Line colour of the n-th series, or null to leave it to gnuplot.
         */
        String color(int n) { return null; }
    }

    /**
     * A gnuplot command written before the graph is plotted.
     */
    public static class Option_Front extends Option {
        String command;
        public Option_Front(String cmd) {
            command = cmd;
        }
        @Override
        String front() { return command; }
    }

    /**
     * Colours of the series in order: the data series first, then rdata. Colours are given as
     * gnuplot colour names or "#rrggbb", each prefixed with the given text.
     */
    public static class Option_Colors extends Option {
        String prefix;
        String[] colors;
        public Option_Colors(String pre, String[] cs) {
            prefix = pre;
            colors = cs;
        }
        @Override
        String color(int n) { return (n < colors.length) ? prefix + colors[n] : null; }
    }

    public double legend_margin = 2.5;
    public Data rdata;
    public Data data[];
    Config myConfig;
    String title;
    String xlabel;
    String[] xvalues;
    String ylabel;
    /**
     * Upper end of the y range; negative leaves it to the data.
     */
    double ymax = -1;

    GraphPlotter(Config config, String tit, String xn, String[] xv, String yn, String[] yt) {
        myConfig = config;
        title = tit;
        xlabel = xn;
        xvalues = xv;
        ylabel = yn;
        data = new Data[yt.length];
        for (int y = 0; y < yt.length; y++) {
            // One Data per legend title, each with one slot per x value; getYMax and writeData
            // index every series by x.
            data[y] = new Data(yt[y], xv.length);
        }
    }

    public void setYMax(double m) {
        ymax = m;
    }

    /**
     * The larger of the greatest data value and rdata value, at least 0.
     */
    double getYMax() {
        // A ymax of 0 or more is used as it is.
        if (ymax >= 0) return ymax;
        double vmax = 0;
        for (int x = 0; x < xvalues.length; x++) {
            for (Data d : data) if (d.values[x] > vmax) vmax = d.values[x];
            if (rdata != null && rdata.values[x] > vmax) vmax = rdata.values[x];
        }
        // Adds headroom, and unchecked slots count too. A largest value of 9 gives (9+1)*1.1 = 11,
        // and all zeros give 1.1.
        return (vmax + 1) * 1.1;
    }

    /**
     * The value written for slot x: unchecked slots are missing ("-") unless x is the target.
     */
    String valueOf(Data d, int x) {
        // gnuplot reads "-" as missing, because plot writes "set datafile missing".
        if (!d.chk[x] && x != myConfig.target) return "-";
        return d.str[x];
    }

    /**
     * Writes the gnuplot commands that plot the graph.
     */
    abstract void plot(PrintWriter wr, Option... options);

    /**
     * Plots the graph into a PNG file; ".png" is appended to the given path.
     * @param file PNG file without its extension
     * @param options additions to the script
     * @return false when plotting failed
     */
    public boolean makeOnPNG(File file, Option... options) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The whole script is built in memory before gnuplot runs. Closing flushes it into sw.
        plot(pw, options);
        pw.close();
        try {
            // The terminal is a 640 by 480 PNG with the configured font at size 10. ".png" is
            // appended to the path, so "a" is written as "a.png".
            return GnuPlot.plot(new File(file + ".png"), "set terminal png size 640,480 font '" + GnuPlot.Env_PNGFont + "' 10", sw.getBuffer());
        } catch (IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    /**
     * Bar graph: one group of bars per x value, one bar per data series; rdata is drawn as narrow
     * bars over the groups.
     */
    public static class GP_Histogram extends GraphPlotter {

        public GP_Histogram(Config config, String tit, String xn, String[] xv, String yn, String[] yt) {
            super(config, tit, xn, xv, yn, yt);
        }

        @Override
        void plot(PrintWriter wr, Option... options) {
            wr.println("set title \"" + title + "\"");
            wr.println("set xlabel \"" + xlabel + "\"");
            wr.println("set ylabel \"" + ylabel + "\" rotate by 90");
            wr.println("set datafile missing \"-\"");
            // Each series takes its key title from the "Item" header line that writeData writes
            // first.
            wr.println("set key autotitle columnheader");
            wr.println("set key right top inside");
            wr.println("set yrange [0:" + getYMax() + "]");
            // Extra legend_margin columns on the right leave room for the key inside the plot.
            wr.println("set xrange [-1:" + (xvalues.length + legend_margin) + "]");
            wr.println("set style data histogram");
            wr.println("set style histogram clustered");
            wr.println("set style fill solid border -1");
            // Multiplot lets rdata be drawn as a second plot over the first.
            wr.println("set multiplot");
            for (Option o : options) {
                String s = o.front();
                if (!s.isEmpty()) wr.println(s);
            }
            wr.println("plot \\");
            for (int y = 0; y < data.length; y++) {
                // One inline '-' source per series, read in the same order as the data blocks
                // below. Every entry but the last ends with a comma and a line continuation.
                wr.println("'-' using 2:xtic(1)" + colorOf(y, options) + (y < data.length - 1 ? ",\\" : ""));
            }
            for (Data d : data) {
                writeData(wr, d);
            }
            if (rdata != null) {
                // Narrower boxes for rdata, and its key moves to the centre so it does not cover
                // the first key.
                wr.println("set boxwidth 0.2");
                wr.println("set key right center inside");
                wr.println("plot '-' using 2:xtic(1)" + colorOf(data.length, options));
                writeData(wr, rdata);
            }
            wr.println("unset multiplot");
            wr.flush();
        }

        private static String colorOf(int n, Option... options) {
            // The first option that gives a non-empty colour for n wins. If none does, no lc
            // clause is written and gnuplot picks the colour.
            for (Option o : options) {
                String c = o.color(n);
                if (c != null && !c.isEmpty()) return " lc rgb \"" + c + "\"";
            }
            return "";
        }

        private void writeData(PrintWriter wr, Data d) {
            // A block is a header row, then one row per x value (quoted label, tab, value), then
            // "e", which ends inline data.
            wr.println("Item\t\"" + d.name + "\"");
            for (int x = 0; x < xvalues.length; x++) {
                wr.println("\"" + xvalues[x] + "\"\t" + valueOf(d, x));
            }
            wr.println("e");
        }
    }
}
