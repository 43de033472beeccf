/*
 * Types UTLF grid machines; adds nothing to RemoteMachine.
 */
package jp.ac.ixteria.db.utlf.grid;

import jp.ac.ixteria.db.rmi.RemoteMachine;

public interface UTLFMachine extends RemoteMachine {
}
