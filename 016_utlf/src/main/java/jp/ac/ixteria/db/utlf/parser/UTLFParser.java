package jp.ac.ixteria.db.utlf.parser;

import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.cache.DTDCache;

import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.parser.rdfxml.RdfXmlParser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * UTLF文書(RDF/XML)のパーサです。
 * utlf:content は rdf:parseType="Literal" が無くても要素を含めば XML リテラルとして読みます。
 * DTD は DTDCache から解決します(同梱の content.dtd はネットワークに行きません)。
 */
public class UTLFParser extends RdfXmlParser {
	private static final DTDCache dtdCache = new DTDCache();

	public UTLFParser(GraphElementFactory factory) {
		super(factory);
	}

	@Override
	protected XMLReader createXMLReader() throws ParserConfigurationException, SAXException {
		XMLReader reader = UTLFFactory.getSAXXMLReader();
		reader.setEntityResolver(dtdCache);
		return reader;
	}

	@Override
	protected boolean isXMLLiteralProperty(URI predicate) {
		return UTLF.voContent.getURI().equals(predicate);
	}
}
