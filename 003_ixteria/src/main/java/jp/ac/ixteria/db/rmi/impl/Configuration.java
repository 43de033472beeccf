/*
 * Holds only string constants: the names of Java system properties used by the remote-machine
 * implementation, a default value for the RMI distributed GC lease, and policy file names. Some
 * keys are standard java.* properties and others use the jp.ac.ixteria.db.rmi prefix.
 */
package jp.ac.ixteria.db.rmi.impl;

/**
 * リモートマシン実装用のJavaシステムパラメータについて
 *
 */
public class Configuration {
    /**
     * This private constructor has no body and keeps the class from being instantiated, since
     * every member is a static constant.
     */
    private Configuration(){}

    /** Javaシステムパラメータ: セキュリティ設定ポリシーファイル名 */
    public final static String P_SecurityPolicy = "java.security.policy";
    /** Javaシステムパラメータ: クラスパス(除RMI jar) */
    public final static String P_ClassPath = "java.class.path";

    /** Javaシステムパラメータ: ホームディレクトリ */
    public final static String P_Home = "jp.ac.ixteria.db.rmi.home";
    /** Javaシステムパラメータ: セキュリティポリシーファイル名 */
    public final static String P_Policy = "jp.ac.ixteria.db.rmi.policy";
    /** Javaシステムパラメータ: リモートオブジェクトコードベース */
    public final static String P_Codebase = "jp.ac.ixteria.db.rmi.codebase";
    /** Javaシステムパラメータ: サーバーコードベース */
    public final static String P_ServerCodebase = "java.rmi.server.codebase";
    /** Javaシステムパラメータ: 所属グループ名(ドメイン名) */
    public final static String P_Name = "jp.ac.ixteria.db.rmi.name";

    /** Javaシステムパラメータ: サーバーホスト名 */
    public final static String P_ServerName = "java.rmi.server.hostname";
    /** Javaシステムパラメータ: サーバーBindIP */
    public final static String P_ServerBindIP = "java.rmi.server.bindip";

    /** Javaシステムパラメータ: 生存耐久値(msec) */
    public final static String P_LeaseValue = "java.rmi.dgc.leaseValue";
    /** Javaシステムパラメータ: 生存耐久値(msec)既定値 */
    public final static String PV_LeaseValue = "60000"; // 60sec

    /**
     * Policy file names with a leading slash, given as plain and SSL pairs for the factory and for
     * the machine. They are package-private, so only code in this package can refer to them.
     */
    static final String POLICY_RMFACTORY = "/rmfactory.policy";
    static final String POLICY_RMFACTORY_SSL = "/rmfactory-ssl.policy";
    static final String POLICY_RM = "/rm.policy";
    static final String POLICY_RM_SSL = "/rm-ssl.policy";
}
