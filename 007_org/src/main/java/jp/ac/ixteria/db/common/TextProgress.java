/*
 * Prints a text progress indicator to a stream. begin resets the counter and prints the optional
 * title and maximum, each incrementAndGet prints a dot or the count, and end prints the final
 * count in parentheses. The counter is atomic, so increments from several threads each get a
 * distinct value.
 */
package jp.ac.ixteria.db.common;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TextProgress {
	PrintStream out; String title; AtomicInteger value = new AtomicInteger();
	int step1, step2, maximum;
	public TextProgress(PrintStream out, String title, int step1, int step2, int maximum){
		this.out = out;
		this.title = title;
		this.step1 = step1; this.step2 = step2;
		this.maximum = maximum;
	}
	public TextProgress(PrintStream out, String title, int step1, int step2){
		this(out, title, step1, step2, -1);
	}
	public TextProgress(PrintStream out, int step1, int step2, int maximum){
		this(out, null, step1, step2, maximum);
	}
	public TextProgress(PrintStream out, int step1, int step2){
		this(out, null, step1, step2, -1);
	}
	public int begin(){
		value.set(0);
		if(TextUtility.textIsValid(title)) out.print(title);
		// The shorter constructors pass -1, which skips printing the maximum.
		if(maximum>=0) out.print("("+maximum+")");
		out.flush();
		return value.get();
	}
	/** step1 ごとに "."、step2 ごとに値を出力し、step2*10 ごとに改行します */
	public int incrementAndGet(){
		int v = value.incrementAndGet();
		// step2 is tested before step1, so a multiple of both prints the number, not a dot. With
		// step1=10 and step2=100, 50 prints ".", 100 prints "100", and 1000 also ends the line. A
		// step of 0 makes the modulo throw ArithmeticException.
		if(v%step2==0){
			out.print(v);
			if(v%(step2*10)==0) out.println();
			out.flush();
		} else if(v%step1==0){
			out.print(".");
			out.flush();
		}
		return v;
	}
	public int end(){
		out.println("("+value.get()+")");
		out.flush();
		return value.get();
	}
	public int getValue(){ return value.get(); }
	public void setValue(int newvalue){ value.set(newvalue); }
}
