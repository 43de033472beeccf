/*
 * Keeps one text per T73File path in an RDB table, storing it as Base64 of its UTF-8 bytes. UTLF
 * objects are written as their RDF text and parsed back on read. Failures are printed and reported
 * as false or null rather than thrown.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * コンテキスト配下の情報
 *
 */
public class T73Context {

    // テーブル定義
    private PgRDB.Table rdbTable;
    // 列定義
    private PgRDB.Column ct_file = new PgRDB.Column( "c_file" );
    private PgRDB.Column ct_content = new PgRDB.Column( "c_content" );

    // 生成
    public T73Context( String tn ) {
	rdbTable = new PgRDB.Table( tn );
    }

    // テーブル生成
    public void createTable( boolean renew ) throws SQLException {
	if ( renew || !T73.t73rdb_cluster.exists( rdbTable ) ) {
	    T73.t73rdb_cluster.dropTable( rdbTable );
	    T73.t73rdb_cluster.createTable( rdbTable, ct_file, ct_content );
	    // The c_file index is created with true, unlike the catalog table's indexes, which use
	    // false.
	    T73.t73rdb_cluster.createIndex( rdbTable, ct_file, true );
	}
    }

    // コンテキストデータを登録する．内容はBase64で保存
    public boolean register( T73File file, CharSequence content ) {
	try {
	    // Deleting by the file path before inserting leaves one row per file. Base64-encoding the
	    // UTF-8 bytes lets any text fit in the single content column, and retrieve reverses this
	    // exactly.
	    T73.t73rdb_cluster.deleteAndInsert( rdbTable, removeWhere( file ),
					    ct_file.createValue( file.getPath() ),
					    ct_content.createValue( Base64.encode( content.toString().getBytes( IOUtility.CS_UTF8 ) ) ) );
	    return true;
	} catch ( SQLException ex ){
	    T73RDB.printSQLError( System.err, getClass() + ".register()", ex );
	    return false;
	}
    }

    // UTLFオブジェクトをRDF形式で登録
    public boolean registerUTLF( T73File file, UTLF utlf ) {
	try {
	    return register( file, utlf.getRDF() );
	} catch ( UTLFException ex ) {
	    System.err.println( ex );
	    return false;
	}
    }

    // 削除用Where句パラメータの設定
    private PgRDB.Where removeWhere( T73File file ) {
	PgRDB.Where where = new PgRDB.Where();
	// A null file adds no condition to the clause.
	if ( file !=null ) where.append( ct_file.eq( file.getPath() ) );
	return where;
    }

    // コンテキストを削除
    public boolean remove( T73File file ) {
	try {
	    T73.t73rdb_cluster.deleteFrom( rdbTable, removeWhere( file ) );
	    return true;
	} catch ( SQLException ex ) {
	    T73RDB.printSQLError( System.err, getClass() + ".remove()", ex );
	    return false;
	}
    }

    // コンテキストデータを取り出す
    public String retrieve( T73File file ) {
	try {
	    // Only the first returned row is decoded. Both "no row" and an SQL error yield null, so
	    // callers cannot tell them apart.
	    for ( List<String> result : T73.t73rdb_cluster.select(
						       new PgRDB.Fields( ct_content ),
						       new PgRDB.From( rdbTable ),
						       new PgRDB.Where( ct_file.eq( file.getPath() ) ),
						       null
						)
		  ) {
		if ( result.size() < 1 ) continue;
		return new String( Base64.decode( result.get( 0 ) ), IOUtility.CS_UTF8 );
	    }
	    return null;
	} catch ( SQLException ex ) {
	    T73RDB.printSQLError( System.err, getClass() + ".retrieve()", ex );
	    return null;
	}
    }

    // UTLFオブジェクトとして取り出す．
    public UTLF retrieveUTLF( T73File file ) {
	UTLF utlf = null;
	try {
	    String context = retrieve( file );
	    // Null or empty text, as well as parse or read failures, all leave utlf null.
	    if ( TextUtility.textIsValid( context ) ) {
		try ( StringReader rdr = new StringReader( context ); ) {
		    utlf = new UTLF( rdr );
		}
	    }
	} catch ( UTLFException | IOException e ) {
	}
	return utlf;
    }

}
