package jp.ac.ixteria.db.utlf.parser;

import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFFactory;

import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.parser.rdfxml.RdfXmlParser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * UTLF文書(RDF/XML)のパーサです。
 * utlf:content は rdf:parseType="Literal" が無くても要素を含めば XML リテラルとして読みます。
 */
public class UTLFParser extends RdfXmlParser {
	public UTLFParser(GraphElementFactory factory) {
		super(factory);
	}

	@Override
	protected XMLReader createXMLReader() throws ParserConfigurationException, SAXException {
		return UTLFFactory.getSAXXMLReader();
	}

	@Override
	protected boolean isXMLLiteralProperty(URI predicate) {
		// True for utlf:content alone. This override never defers to the base class, so every
		// other predicate is answered false here.
		return UTLF.voContent.getURI().equals(predicate);
	}
}
