/*
 * Runs an ordered list of MediaOp steps against one shared MediaOp.Variable, which carries each
 * step's output to the next. Steps run in insertion order, null entries are skipped, and the first
 * step returning false ends the run. The Variable is shrunk once at construction and again after
 * each run.
 */
package jp.ac.ixteria.db.media;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.rmi.GridOps;
import jp.ac.ixteria.db.rmi.RMGridException;

/**
 * Ops for MediaOps.
 * 
 *
 */
public class MediaOps implements GridOps<MediaOp.Variable>, Serializable
{
	MediaOp.Variable var;
	/**
	 * Order of insertion is order of execution.
	 */
	List<MediaOp> operations = new ArrayList<MediaOp>();

	public MediaOps(MediaOp.Variable v, MediaOp ... ops)
	{
		super();
		var = v;
		for (MediaOp op : ops)
			operations.add(op);
		// Shrinking here trims buffers before the object is serialized or run.
		var.shrink();
	}

	public MediaOps(MediaOp ... ops)
	{
		// Starts from an empty Variable, so the first step must supply its inputs.
		this(new MediaOp.Variable(), ops);
	}

	public MediaOps(MediaOp.Variable v, List<MediaOp> ops)
	{
		super();
		var = v;
		// Copies the caller's list, so later changes to it do not affect this sequence.
		operations = new ArrayList<MediaOp>(ops);
		var.shrink();
	}

	public MediaOps(List<MediaOp> ops)
	{
		this(new MediaOp.Variable(), ops);
	}

	public boolean addOp(MediaOp ... ops)
	{
		for (MediaOp op : ops)
			operations.add(op);
		// Always reports success.
		return true;
	}

	public boolean addOp(List<MediaOp> ops)
	{
		operations.addAll(ops);
		return true;
	}

	@Override
	public MediaOp.Variable execute(PrintWriter err) throws Exception
	{
		return doOperations(err);
	}

	@Override
	public MediaOp.Variable doOperations(PrintWriter err) throws RMGridException
	{
		// Exceptions from a step propagate without the final shrink.
		for (MediaOp op : operations)
			if (op != null && op.doOperation(var, err) == false)
				break;
		// The same Variable object is returned, holding whatever the last step left in it.
		var.shrink();
		return var;
	}
}
