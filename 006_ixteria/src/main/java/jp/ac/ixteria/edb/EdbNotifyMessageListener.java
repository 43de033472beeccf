/*
 * Receives notification messages, either as character sequences or as MLText.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.MLText;

public interface EdbNotifyMessageListener
{
    abstract public void edbNotifyMessage(CharSequence message);
    public void edbNotifyMessage(MLText message);
}
