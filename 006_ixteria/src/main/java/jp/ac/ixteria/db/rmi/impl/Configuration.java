/*
 * Holds the system property keys that the RMI server code reads and sets, plus the policy file
 * names used for each activation group. The private constructor means it is only a holder of
 * constants.
 */
package jp.ac.ixteria.db.rmi.impl;

/**
 * RMI 関連の設定を持つ
 */
public class Configuration {
	private Configuration(){}
	public static final String P_SecurityPolicy	= "java.security.policy";
	public static final String P_ClassPath		= "java.class.path";
	public static final String P_Home			= "jp.ac.ixteria.db.rmi.home";
	public static final String P_Policy			= "jp.ac.ixteria.db.rmi.policy";
	public static final String P_Codebase		= "jp.ac.ixteria.db.rmi.codebase";
	public static final String P_ServerCodebase	= "java.rmi.server.codebase";
	public static final String P_Name			= "jp.ac.ixteria.db.rmi.name";
	public static final String P_ServerName		= "java.rmi.server.hostname";
	public static final String P_LeaseValue		= "java.rmi.dgc.leaseValue";
	/**
	 * RMFactoryImpl sets this value under P_LeaseValue for every new activation group. The
	 * distributed garbage collection lease is given in milliseconds, so this is one minute.
	 */
	public static final String PV_LeaseValue	= "60000";
	// ポリシー
	static final String POLICY_RMFACTORY		= "/rmfactory.policy";
	static final String POLICY_RMFACTORY_SSL	= "/rmfactory-ssl.policy";
	/**
	 * These suffixes are appended to the directory in the P_Policy property. RMFactoryImpl chooses
	 * POLICY_RM_SSL or POLICY_RM depending on isSSL().
	 */
	static final String POLICY_RM				= "/rm.policy";
	static final String POLICY_RM_SSL			= "/rm-ssl.policy";
}
