/*
 * Queues file moves keyed by destination and performs each on this thread once its own delay has
 * passed since it was queued. A newer task for the same destination replaces the pending one and
 * deletes that task's source file. The run loop scans every 100 ms (DELAY/50). After terminate is
 * set, it drains all tasks regardless of delay before ending. A move may discard the source
 * instead of renaming it, then queues the destination for indexing and fires the notifier.
 */
package jp.ac.ixteria.db.t73;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.ChronoUtility;

public class DelayMover extends Thread {
	static final long DELAY=5000;
	private final long IDLING=DELAY/50;
	private boolean terminate=false;
	private static final int BufferSize=4096;
	/**
	 * Both files missing counts as equal, and one missing or differing lengths as unequal.
	 * Otherwise the files are compared in 4096-byte chunks until a read returns end of stream; a
	 * 10000-byte pair reads 4096, 4096, 1808, then -1.
	 */
	public static boolean hasEquivalentBody(File file1,File file2){
		boolean e1=file1.exists();
		boolean e2=file2.exists();
		if(e1!=e2) return false;
		if(!e1&&!e2) return true;
		long len1=file1.length();
		long len2=file2.length();
		if(len1!=len2) return false;
		boolean eq=true;
		try(
			final BufferedInputStream in1=new BufferedInputStream(new FileInputStream(file1));
			final BufferedInputStream in2=new BufferedInputStream(new FileInputStream(file2));
		){
			final byte[] buf1=new byte[BufferSize];
			final byte[] buf2=new byte[BufferSize];
			do{
				if(!eq) break;
				// Zeroing both buffers keeps bytes of the previous chunk out of Arrays.equals
				// after a short final read.
				Arrays.fill(buf1,(byte)0);
				Arrays.fill(buf2,(byte)0);
				len1=in1.read(buf1,0,buf1.length);
				len2=in2.read(buf2,0,buf2.length);
				if(len1!=len2){
					eq=false;
				}else if(!Arrays.equals(buf1,buf2)){
					eq=false;
				}
			} while(len1>0);
		}catch(IOException ex){
			System.err.println(ex);
		}
		return eq;
	}
	/**
	 * A null array stands for a missing file, so null against an absent file counts as equal.
	 */
	public static boolean hasEquivalentBody(byte[] byte1,File file2){
		boolean e1=(byte1!=null);
		boolean e2=file2.exists();
		if(e1!=e2) return false;
		if(!e1&&!e2) return true;
		long len1=byte1.length;
		long len2=file2.length();
		if(len1!=len2) return false;
		boolean eq=true;
		try(
			final BufferedInputStream in1=new BufferedInputStream(new ByteArrayInputStream(byte1));
			final BufferedInputStream in2=new BufferedInputStream(new FileInputStream(file2));
		){
			final byte[] buf1=new byte[BufferSize];
			final byte[] buf2=new byte[BufferSize];
			do{
				if(!eq) break;
				Arrays.fill(buf1,(byte)0);
				Arrays.fill(buf2,(byte)0);
				len1=in1.read(buf1,0,buf1.length);
				len2=in2.read(buf2,0,buf2.length);
				if(len1!=len2){
					eq=false;
				}else if(!Arrays.equals(buf1,buf2)){
					eq=false;
				}
			} while(len1>0);
		}catch(IOException ex){
			System.err.println(ex);
		}
		return eq;
	}
	private static class Task {
		File src;
		T73File dst;
		boolean checkDst;
		boolean checkBody;
		long delay;
		long timestamp=ChronoUtility.nowAsEpochMillisecond();
		T73Realm.Notifier notifier;
		Task(File s,T73File d,boolean cd,boolean cb,long t,T73Realm.Notifier n){
			src=s; dst=d; checkDst=cd; checkBody=cb; delay=t; notifier=n;
		}
		void move(){
			if(src!=null&&dst!=null&&src.exists()){
				// A destination that must exist but does not, or one whose body already equals the
				// source, needs no move, so the source is only deleted.
				if(checkDst&&!dst.exists()){
					src.delete();
				}else if(checkBody&&hasEquivalentBody(src,dst.getUnixFile())){
					src.delete();
				}else{
					T73File.lockArchive(false);
					try{
						// The rename runs under the archive lock and restores the parent's
						// modification time afterwards; a failed rename deletes the source.
						long lm=dst.getParentT73File().lastModified();
						if(!src.renameTo(dst.getUnixFile())){
							src.delete();
						}else{
							dst.getParentT73File().setLastModified(lm);
						}
					}finally{
						T73File.unlockArchive(false);
					}
				}
				if(T73.t73manager.indexMaker!=null){
					String fn=dst.getName();
					// Names starting with "." and files starting with "@" are not indexed.
					if(fn.startsWith(".")) ;
					else if(fn.startsWith("@")&&dst.isFile()) ;
					else{
						T73.t73manager.indexMaker.addTask(dst);
					}
				}
			}
			if(notifier!=null) notifier.doNotify();
		}
		void dispose(){
			if(src!=null) src.delete();
		}
	}
	private Map<T73File,Task> delayMoves=Collections.synchronizedMap(new LinkedHashMap<>());
	public void terminate(){
		terminate=true;
		interrupt();
		while(this.isAlive()){
			try{
				join();
			}catch(InterruptedException e){
			}
		}
	}
	public void addTask(File src,T73File dst,boolean checkDst,boolean checkBody,long delay,T73Realm.Notifier n){
		Task dm=delayMoves.put(
			dst,
			new Task(src,dst,checkDst,checkBody,delay,n)
		);
		// The replaced task's source file is deleted; interrupt wakes the loop early.
		if(dm!=null) dm.dispose();
		interrupt();
	}
	public void addTask(File src,T73File dst,boolean checkDst,boolean checkBody,long delay){
		addTask(src,dst,checkDst,checkBody,delay,null);
	}
	public void cancelTask(T73File dst){
		Task dm=delayMoves.remove(dst);
		if(dm!=null) dm.dispose();
	}
	private void execute(){
		long now=ChronoUtility.nowAsEpochMillisecond();
		// Scans a snapshot of the keys, since tasks are added and removed concurrently; the result
		// of remove is rechecked so a task cancelled meanwhile is skipped.
		for(T73File dst:delayMoves.keySet().toArray(new T73File[0])){
			Task dm=delayMoves.get(dst);
			if(dm!=null){
				if(terminate||(now-dm.timestamp>=dm.delay)){
					dm=delayMoves.remove(dst);
					if(dm!=null){
						// With 4096 or more tasks still pending, the move goes to a manager worker
						// instead of this thread.
						if(delayMoves.size()<BufferSize){
							dm.move();
						}else{
							T73.t73manager.startWorker(dm::move);
						}
					}
				}
			}
		}
	}
	@Override
	public void run(){
		while(!terminate||!delayMoves.isEmpty()){
			execute();
			try{
				sleep(IDLING);
			}catch(InterruptedException e){
			}
		}
	}
}
