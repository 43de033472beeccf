/*
 * Holds a fixed table of Dublin Core element, term and type vocabularies and lets callers walk it
 * or look one up by prefixed name. match builds each entry's name from getNS on its base URI plus
 * its local name and returns the first equal entry.
 */
package jp.ac.ixteria.db.utlf;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Finder for {@link jp.ac.ixteria.db.utlf.DC UTLF Dublin Core Vocabularies}.
 */
public class DCFinder {

    static final UTLFVocabulary[] DCvos = {
	UTLF.voAbstract
	,UTLF.voAccessRights
	,UTLF.voAlternative
	,UTLF.voAudience
	,UTLF.voAvailable
	,UTLF.voBibliographicCitation
	,UTLF.voConformsTo
	,UTLF.voContributor
	,UTLF.voCoverage
	,UTLF.voCreated
	,UTLF.voCreator
	,UTLF.voDate
	,UTLF.voDateAccepted
	,UTLF.voDateCopyrighted
	,UTLF.voDateSubmitted
	,UTLF.voDescription
	,UTLF.voEducationLevel
	,UTLF.voExtent
	,UTLF.voFormat

	,UTLF.voHasFormat
	,UTLF.voHasPart
	,UTLF.voHasVersion
	,UTLF.voIdentifier
	,UTLF.voIsFormatOf
	,UTLF.voIsPartOf
	,UTLF.voIsReferencedBy
	,UTLF.voIsReplacedBy
	,UTLF.voIsRequiredBy
	,UTLF.voIssued
	,UTLF.voIsVersionOf
	,UTLF.voLanguage
	,UTLF.voMediator
	,UTLF.voMedium
	,UTLF.voModified
	,UTLF.voPublisher
	,UTLF.voReferences
	,UTLF.voRelation
	,UTLF.voReplaces
	,UTLF.voRequires
	,UTLF.voRights
	,UTLF.voSource
	,UTLF.voSpatial
	,UTLF.voSubject
	,UTLF.voTableOfContents
	,UTLF.voTemporal
	,UTLF.voTitle
	,UTLF.voType
	,UTLF.voValid

	,DCTypes.Collection
	,DCTypes.Dataset
	,DCTypes.Event
	,DCTypes.Image
	,DCTypes.InteractiveResource
	,DCTypes.PhysicalObject
	,DCTypes.Service
	,DCTypes.Software
	,DCTypes.Sound
	,DCTypes.Text
    };

    public static Iterator iterator(){
	// Arrays.asList gives a fixed-size view, so remove on this iterator throws
	// UnsupportedOperationException.
	return Arrays.asList(DCvos).iterator();
    }

    public static UTLFVocabulary match(String type){
	for (int i=0; i<DCvos.length; i++){
	    // For an entry whose base URI equals DCTerms.getBaseURI(), the key is that default prefix,
	    // a colon, then the local name.
	    String dctype = getNS(DCvos[i].getBaseURI()) + ":" + DCvos[i].getLocalname();
	    if (dctype.equals(type)) return DCvos[i];
	}
	// Reached when no entry matches, including when type is null.
	return null;
    }

    static String getNS(String str){
	if (str.equals(DC.getBaseURI())) return DC.getDefaultPrefix();
	if (str.equals(DCTerms.getBaseURI())) return DCTerms.getDefaultPrefix();
	if (str.equals(DCTypes.getBaseURI())) return DCTypes.getDefaultPrefix();
	// An unrecognised base URI gives an empty prefix, so the built name starts with a colon.
	return "";
    }
   
    
}
