/*
 * Adapts the repository client to the resolver hierarchy, claiming every ID and passing retrievals
 * and equivalent-ID lookups straight to the client.
 */
package jp.ac.ixteria.db.utlf.repository;

import java.io.IOException;
import java.util.Set;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;

public class UTLFRepositoryResolver extends UTLFResolver {
	UTLFRepositoryClient repository;
	int defaultOption;
	public UTLFRepositoryResolver(UTLFRepositoryClient rep,int opt) {
		super(null);
		repository = rep;
		defaultOption = opt;
	}
	public UTLFRepositoryResolver(UTLFRepositoryClient rep) {
		this(rep,0);
	}
	@Override
	protected boolean isResolverOf(UTLFId id) {
		return true;
	}
	@Override
	protected UTLF retrieveUTLF(UTLFId id,int opt,int depth) throws UTLFException, IOException {
		// A positive depth forces the EXPAND flag, because the client sends a depth only when
		// EXPAND is set; for example, opt 0 with depth 2 becomes opt 2.
		if(depth > 0) opt |= UTLFRepositoryOption.RepOpt_EXPAND;
		return repository.retrieve(id, opt, depth);
	}
	@Override
	protected UTLF retrieveUTLF(UTLFId id,int opt) throws UTLFException, IOException {
		return retrieveUTLF(id,opt,0);
	}
	@Override
	protected UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException {
		// Calls with no option use the option given to the constructor, which is 0 for the
		// one-argument constructor.
		return retrieveUTLF(id,defaultOption);
	}
	@Override
	public Set<UTLFId> retrieveEquivalentIds(UTLFId id) throws UTLFException {
		return repository.retrieveEqIds(id);
	}
}
