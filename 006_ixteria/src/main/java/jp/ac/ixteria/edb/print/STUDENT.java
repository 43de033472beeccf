/*
 * Holds a single package-private int constant that has only bit 0x8000 set.
 */
package jp.ac.ixteria.edb.print;

public class STUDENT {
	static final int STUDENT_FGC=0x8000;
}
