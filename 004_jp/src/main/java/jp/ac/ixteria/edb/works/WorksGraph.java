/*
 * Builds a gnuplot script for a row-stacked histogram with one series per y label over a fixed set
 * of integer x values, and hands it to GnuPlot to write a PNG or EPS file. The script is built and
 * plotted as a task on the Config's worker pool, not on the caller's thread. An optional rdata
 * series is overlaid as narrow bars, and an optional rightside graph is drawn as black lines on
 * the y2 axis. Either overlay switches the script into multiplot mode. Config.initialize sets the
 * worker count and terminate waits for the started workers; Config.target is shared by every graph
 * built with that Config.
 */
package jp.ac.ixteria.edb.works;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.media.GnuPlot;
import jp.ac.ixteria.db.utlf.content.UDict;

public class WorksGraph {

    /**
     * Default worker count, used unless setNumberOfMakers is called before initialize.
     */
    private static final int NumberOfGraphMakers = 16;

    String title;
    String xlabel;
    int[] xtics;
    String ylabel;
    int xnumber;
    int ynumber;

    static public class Config extends TaskWorkers {

        /**
         * Index of the x value whose rightside value is printed even when its chk flag is false.
         */
        public int target;
        int numOfMakers = NumberOfGraphMakers;

        /**
         * Passes the settings dictionary to GnuPlot.initialize when the Config is created.
         */
        public Config(UDict dict) {
            GnuPlot.initialize(dict);
        }

        /**
         * Takes effect only if called before initialize, which reads numOfMakers.
         */
        public void setNumberOfMakers(int n) {
            numOfMakers = n;
        }

        public void initialize() {
            setWorkers(numOfMakers);
        }

        public void terminate() {
            waitForWorkers();
        }
    }

    /**
     * One series: the arrays are indexed by x position, values start at 0, and chk marks which
     * values the rightside line prints.
     */
    public static class Data {

        public String name;
        public String[] str;
        public double values[];
        public boolean chk[];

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
    public double legend_margin = 2.5;
    public Data rdata;
    public Data data[];
    public WorksGraph rightside = null;
    Config myConfig;

    /**
     * xt and yt fix the number of x positions and series; the xt values become the x tic labels,
     * and rdata and rightside are set afterwards through the public fields.
     */
    public WorksGraph(Config config, String tit, String xn, int[] xt, String yn, String[] yt) {
        myConfig = config;
        title = tit;
        xlabel = xn;
        xnumber = xt.length;
        xtics = xt;
        ylabel = yn;
        ynumber = yt.length;
        data = new Data[ynumber];
        for (int y = 0; y < ynumber; y++) {
            data[y] = new Data(yt[y], xnumber);
        }
    }

    /**
     * With acc true it returns the tallest stacked column, otherwise the largest single value;
     * rdata values count in both, and the result is never below 0. For example, series values 3
     * and 4 at one x give 7 stacked and 4 unstacked.
     */
    double getYMax(boolean acc) {
        double vmax = 0;
        if (acc) {
            for (int x = 0; x < xnumber; x++) {
                double sum = 0;
                for (int y = 0; y < ynumber; y++) {
                    sum += data[y].values[x];
                }
                if (sum > vmax) {
                    vmax = sum;
                }
                if (rdata != null && rdata.values[x] > vmax) {
                    vmax = rdata.values[x];
                }
            }
        } else {
            for (int x = 0; x < xnumber; x++) {
                for (int y = 0; y < ynumber; y++) {
                    if (vmax < data[y].values[x]) {
                        vmax = data[y].values[x];
                    }
                }
                if (rdata != null && rdata.values[x] > vmax) {
                    vmax = rdata.values[x];
                }
            }
        }
        return vmax;
    }

    /**
     * The suffix is appended to the whole path, so "out/g" becomes "out/g.png".
     */
    public void makeHistogramOnPNG(File file) {
        myConfig.startWorker(this::makeHistogram, new File(file + ".png"),
                "set terminal png size 1024,768 font '$GnuPlotFontDir/OTF/HiraginoMaruGoProN-W4.otf' 12", this, 0);
    }

    /**
     * xsize and ysize are inserted into the terminal command as given.
     */
    public void makeHistogramOnPNG(File file, String xsize, String ysize) {
        myConfig.startWorker(this::makeHistogram, new File(file + ".png"),
                "set terminal png size " + xsize + "," + ysize
                + " font '" + "$GnuPlotFontDir" + "/OTF/HiraginoMaruGoProN-W4.otf' 12", this, 0);
    }

    public void makeHistogramOnEPS(File file) {
        myConfig.startWorker(this::makeHistogram, new File(file + ".eps"),
                "set terminal postscript eps enhanced level1 color size 4,3 font 'GothicBBB-Medium-UniJIS-UTF8-H' 12", this, 0);
    }

    /**
     * The whole script is built in memory first and then plotted with initcmd; an IOException is
     * only printed.
     */
    private void makeHistogram(File file, String initcmd, WorksGraph wg) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        wg.makeHistogram(pw);
        pw.close();
        try {
            GnuPlot.plot(file, initcmd, sw.getBuffer());
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    private void makeHistogram(PrintWriter wr) {
        // Either overlay needs multiplot, so that its plot command draws over the stacked bars
        // instead of replacing them.
        final boolean multiplot = (rdata != null || rightside != null);

        wr.println("set title \"" + title + "\"");
        wr.println("set xlabel \"" + xlabel + "\"");
        wr.println("set ylabel \"" + ylabel + "\" rotate by 90");
        wr.println("set datafile missing \"-\"");
        wr.println("set key invert reverse Left outside");
        wr.println("set key autotitle columnheader");
        // Top of the y axis is (stacked max + 1) × 1.1, e.g. a max of 9 gives 11.0.
        wr.println("set yrange ["
                + 0 + ":"
                + (getYMax(true) + 1) * 1.1
                + "]");
        wr.println("set auto x");
        wr.println("unset xtics");
        wr.println("set xtics");
        if (rightside != null) {
            wr.println("set ytics nomirror");
            wr.println("set y2tics nomirror");
            wr.println("set y2label \"" + rightside.ylabel + "\" rotate by 90");
            {
                // A "パーセント" axis tops out at 100 unless a value is higher (42 gives 100, 130 gives
                // 130); any other axis uses (max + 1) × 1.25, e.g. 7 gives 10.0.
                double max = 1;
                if ("パーセント".equals(rightside.ylabel)) {
                    max = rightside.getYMax(false);
                    if (max < 100) {
                        max = 100;
                    }
                } else {
                    max = (rightside.getYMax(false) + 1) * 1.25;
                }
                wr.println("set y2range [" + 0 + ":" + max + "]");
            }
        }
        if (multiplot) {
            wr.println("set multiplot");
        }
        {
            wr.println("set style data histogram");
            wr.println("set style histogram rowstacked");
            wr.println("set style fill solid border -1");
            wr.println("set boxwidth 0.9");
            // Extra space on the right keeps the key clear of the bars, e.g. 10 x values give
            // -1:12.5.
            wr.println("set xrange ["
                    + (-1) + ":"
                    + (xnumber + legend_margin)
                    + "]");
            wr.println("set key right top inside");
            wr.println("plot \\");
            // One inline '-' source per series; the inline data blocks below must come in the same
            // order as these specs.
            for (int y = 0; y < ynumber; y++) {
                wr.println("'-' using 2:xtic(1)" + (y < ynumber - 1 ? ",\\" : ""));
            }
            for (int y = 0; y < ynumber; y++) {
                // The "Item" row supplies the series title through "autotitle columnheader", and
                // each block ends with "e".
                wr.println("Item\t\"" + data[y].name + "\"");
                for (int x = 0; x < xnumber; x++) {
                    wr.println(xtics[x]
                            + "\t" + data[y].values[x]);
                }
                wr.println("e\t");
            }
        }
        if (rdata != null) {
            wr.println("set style data histogram");
            wr.println("set style histogram rowstacked");
            wr.println("set style fill solid border 0");
            // Narrow bars on the same axes, so the rdata series shows inside the stacked columns.
            wr.println("set boxwidth 0.2");
            wr.println("set key right center inside");
            wr.println("plot \\");
            wr.println("'-' using 2:xtic(1) lt 3");
            wr.println("Item\t\"" + rdata.name + "\"");
            for (int x = 0; x < xnumber; x++) {
                wr.println(xtics[x]
                        + "\t" + rdata.values[x]);
            }
            wr.println("e\t");
        }
        // Loops over this graph's xnumber while reading rightside.xtics, so rightside must have at
        // least as many x values as this graph.
        if (rightside != null) {
            wr.println("set style data linespoints");
            wr.println("set key right bottom inside");
            wr.println("plot \\");
            for (int y = 0; y < rightside.ynumber; y++) {
                wr.println("'-' using 2:xtic(1) lw 2 lc rgb \"black\" axes x1y2"
                        + (y < rightside.ynumber - 1 ? ",\\" : ""));
            }
            for (int y = 0; y < rightside.ynumber; y++) {
                wr.println("Item\t\"" + rightside.data[y].name + "\"");
                for (int x = 0; x < xnumber; x++) {
                    wr.print(rightside.xtics[x] + "\t");
                    // unchecked values are left empty so gnuplot treats them as missing
                    if (rightside.data[y].chk[x]
                            || x == myConfig.target) {
                        wr.print(rightside.data[y].values[x]);
                    }
                    wr.println();
                }
                wr.println("e\t");
            }
        }

        if (multiplot) {
            wr.println("unset multiplot");
        }

        wr.flush();
    }
}
