package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;

/*****************************************************************************
* SCOPUS Author
*****************************************************************************/
public class Author extends Logistics.UTLFHandler {

    //****************************************
    //* ID
    //****************************************
    public static final Scopus.AuthorIdHandler<Author> idHandler = new Scopus.AuthorIdHandler<>("Author", "Author=$1", null, Author::new);

	/****************************************************************
	* Retrieve
	* @param	unifex	Universal Tokushima Library Format (may be null)
	* @param	err		error output (may be null)
	****************************************************************/
	public Author(final UTLF unifex, final PrintWriter err) {
		// Create and validate error output
		super(unifex, err);

	}

}
