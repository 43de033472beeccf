/*
 * Defines a step of a media pipeline: each MediaOp acts on a shared Variable that MediaOps passes
 * along its list. Variable extends GridOp.Variable with paired slots (two UTLFs, two byte arrays,
 * two string buffers, two longs) plus a USS and a boolean, so steps hand data along through it.
 * ClearByteArray drops the primary byte array and lets the chain continue.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.GridOp;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;

/**
 * Operation for MediaOps.
 * 
 * 
 */
public abstract class MediaOp implements Serializable
{
	/**
	 * Returning false stops MediaOps from running the steps after this one.
	 */
	abstract public boolean doOperation(Variable var, PrintWriter err) throws RMGridException;

	public static class Variable extends GridOp.Variable implements Serializable
	{
		protected UTLF utlf;
		protected UTLF utlf2;
		protected USS uss;
		protected byte[] byteArray;
		protected byte[] byteArray2;
		protected StringBuffer stringBuffer;
		protected StringBuffer stringBuffer2;
		protected long v_long;
		protected long v_long2;
		protected boolean v_boolean;

		public Variable()
		{
			super();
		}

		public Variable(byte[] ba)
		{
			super();
			byteArray = ba;
		}

		public Variable(StringBuffer r)
		{
			super();
			stringBuffer = r;
		}

		/**
		 * The file and stream constructors load the entire content into byteArray in memory.
		 */
		public Variable(File file) throws IOException
		{
			super();
			byteArray = IOUtility.fileToByteArray(file);
		}

		public Variable(InputStream in) throws IOException
		{
			super();
			byteArray = IOUtility.inputStreamToByteArray(in);
		}

		public Variable(UTLF u)
		{
			super();
			utlf = u;
		}

		public Variable(USS u)
		{
			super();
			uss = u;
		}

		public void setUTLF(UTLF u)
		{
			utlf = u;
		}

		public UTLF getUTLF()
		{
			return utlf;
		}

		public void setUTLF2(UTLF u)
		{
			utlf2 = u;
		}

		public UTLF getUTLF2()
		{
			return utlf2;
		}

		public void setUSS(USS u)
		{
			uss = u;
		}

		public USS getUSS()
		{
			return uss;
		}

		public void setByteArray(byte[] ba)
		{
			byteArray = ba;
		}

		public byte[] getByteArray()
		{
			return byteArray;
		}

		public void setByteArray2(byte[] ba)
		{
			byteArray2 = ba;
		}

		public byte[] getByteArray2()
		{
			return byteArray2;
		}

		public void setStringBuffer(StringBuffer r)
		{
			stringBuffer = r;
		}

		public StringBuffer getStringBuffer()
		{
			return stringBuffer;
		}

		public void setStringBuffer2(StringBuffer r)
		{
			stringBuffer2 = r;
		}

		public StringBuffer getStringBuffer2()
		{
			return stringBuffer2;
		}

		public void setLong(long ts)
		{
			v_long = ts;
		}

		public long getLong()
		{
			return v_long;
		}

		public void setLong2(long ts)
		{
			v_long2 = ts;
		}

		public long getLong2()
		{
			return v_long2;
		}

		public void setBoolean(boolean v)
		{
			v_boolean = v;
		}

		public boolean getBoolean()
		{
			return v_boolean;
		}

		/**
		 * uss and v_boolean are not reset here and keep their values across a clear.
		 */
		@Override
		public void clear()
		{
			super.clear();
			utlf2 = null;
			utlf = null;
			byteArray2 = null;
			byteArray = null;
			stringBuffer2 = null;
			stringBuffer = null;
			v_long2 = 0L;
			v_long = 0L;
		}

		/**
		 * Trims both buffers' spare capacity to their length; MediaOps calls this when built and
		 * after each run.
		 */
		@Override
		public void shrink()
		{
			super.shrink();
			if (stringBuffer != null)
				stringBuffer.trimToSize();
			if (stringBuffer2 != null)
				stringBuffer2.trimToSize();
		}
	}

	public static class ClearByteArray extends MediaOp implements Serializable
	{
		@Override
		public boolean doOperation(MediaOp.Variable var, PrintWriter err) throws RMGridException
		{
			var.setByteArray(null);
			// Returns true so the following operations still run.
			return true;
		}
	}
}
