/*
 * Parses an XML string into a DOM with external general entities, parameter entities and external
 * DTD loading switched off, and picks direct child elements by tag name, ignoring case. It also
 * tells whether a taxon name found on a page matches a searched one, accepting hybrid and
 * variety/subspecies markers. Small assertion helpers throw RuntimeException, and autoTest drives
 * the taxon check through them. Parsing returns null after printing a stack trace on any failure,
 * and parseXmlToDocumentElement passes that null on. The list lookups hand back one shared
 * emptyList when nothing matches.
 */
package fr.valmedor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WikiUtils
{
    /**
     * A null encoding turns the string into bytes with the platform default charset; otherwise the
     * named charset is used, and an unknown name raises UnsupportedEncodingException, an
     * IOException caught below.
     */
    public static Document parseXml( String xml, String encoding )
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        DocumentBuilder db;
        try
        {
            /* pas de resolution d'entites externes */
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

            db = dbf.newDocumentBuilder();
            return db.parse( new ByteArrayInputStream( encoding == null ? xml.getBytes() : xml.getBytes( encoding ) ) );
        }
        catch( ParserConfigurationException pce )
        {
            pce.printStackTrace();
        }
        catch( SAXException se )
        {
            se.printStackTrace();
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
        }

        // Reached only after one of the three catches, so callers must check for null.
        return null;
    }
    
    public static Element parseXmlToDocumentElement( String xml, String encoding )
    {
        Document document = parseXml( xml, encoding );
        if( document == null )
        {
            return null;
        }

        return document.getDocumentElement();
    }
    
    /**
     * Scans only direct children, not deeper descendants, and returns the first element whose node
     * name matches elementName in any letter case; a prefixed name such as "ns:item" has to be
     * searched with its prefix.
     */
    public static Element findSubElementByName( Element parentElement, String elementName )
    {
        NodeList nodeList = parentElement.getChildNodes();
        if( nodeList == null )
        {
            return null;
        }

        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node node = nodeList.item( i );
            if( node instanceof Element )
            {
                Element element = (Element)node;
                if( element.getNodeName().equalsIgnoreCase( elementName ) )
                {
                    return element;
                }
            }
        }

        return null;
    }
    
    /**
     * Shared by findSubElementsByName and getSubElements, so every empty result is this same list
     * object.
     */
    static List<Element> emptyList = new ArrayList<Element>( );
    public static List<Element> findSubElementsByName( Element parentElement, String elementName )
    {
        NodeList nodeList = parentElement.getChildNodes();
        if( nodeList == null )
        {
            return emptyList;
        }

        List<Element> list = null;
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node node = nodeList.item( i );
            if( node instanceof Element )
            {
                Element element = (Element)node;
                if( element.getNodeName().equalsIgnoreCase( elementName ) )
                {
                    if( list == null )
                    {
                        // Created on the first match only; the child-node count is an upper bound
                        // on the matches, so the list never grows.
                        list = new ArrayList<Element>( nodeList.getLength() );
                    }

                    list.add( element );
                }
            }
        }

        return list == null ? emptyList : list;
    }

    /**
     * Keeps the element children in document order and drops text, comment and other non-element
     * nodes.
     */
    public static List<Element> getSubElements( Element parentElement )
    {
        NodeList nodeList = parentElement.getChildNodes();
        if( nodeList == null )
        {
            return emptyList;
        }

        List<Element> list = null;

        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node node = nodeList.item( i );

            if( node instanceof Element )
            {
                Element element = (Element)node;
                if( list == null )
                {
                    list = new ArrayList<Element>( nodeList.getLength() );
                }
                list.add( element );
            }
        }

        return list == null ? emptyList : list;
    }
  
    /**
     * Hybrid markers: the multiplication sign either attached to the epithet or followed by a
     * space.
     */
    static String[] speciesToken_    = new String[] { " \u00D7", " \u00D7 " };
    static String[] subspeciesToken_ = new String[] { " var. ", " subsp. " };
    public static boolean taxonNameAreCompatible( String searchedTaxon, String foundTaxon )
    {
        /*
         * partie gauche: nom cherche
         * partie droite: nom trouvé dans la page
         */
        searchedTaxon = searchedTaxon.trim();
        foundTaxon = foundTaxon.trim();
        int spacePos; 
        
        if( searchedTaxon.equalsIgnoreCase( foundTaxon ) )
        {
            return true;
        }
        
        /* on verifie que c'est le meme genre */
        spacePos = searchedTaxon.indexOf( " " );
        // A one-word searched name can only match by the exact comparison above.
        if( spacePos < 0 )
        {
            return false;
        }
        String genus = searchedTaxon.substring( 0, spacePos ).trim();
        
        // If StringUtils.startsWithIgnoreCase rejects the found name for the genus as prefix, no
        // marker form can match.
        if( !StringUtils.startsWithIgnoreCase( foundTaxon, genus, 0 ) )
        {
            return false;
        }
        
        String species = searchedTaxon.substring( spacePos + 1 ).trim();
        
        
        for( String speciesToken : speciesToken_ )
        {
            if( foundTaxon.equalsIgnoreCase( genus + speciesToken + species ) )
            {
                return true;
            }
        }
        
        // Second stage for three-part names. For "Ilex asprella asprella", species "asprella
        // asprella" splits at position 8 into subspecies "asprella", and species becomes "Ilex
        // asprella". Then "Ilex asprella var. asprella" matches.
        spacePos = species.indexOf( " " );
        if( spacePos < 0 )
        {
            return false;
        }
        String subspecies = species.substring( spacePos + 1 ).trim();
        // species now holds genus plus epithet, so it serves as both the prefix check and the base
        // for each marker form.
        species = genus + " " + species.substring( 0, spacePos ).trim();
        if( !StringUtils.startsWithIgnoreCase( foundTaxon, species, 0 ) )
        {
            return false;
        }
        
        for( String subspeciesToken : subspeciesToken_ )
        {
            if( foundTaxon.equalsIgnoreCase( species + subspeciesToken + subspecies ) )
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static void assertEquals( boolean received, boolean expected )
    {
        if( received != expected )
        {
            throw new RuntimeException( "received different values:\nreceived: " + received + "\nexpected: " + expected );
        }
    }

    public static void assertNotNull( Object received )
    {
        if( received == null )
        {
            throw new RuntimeException( "received null value:\nreceived: null\nexpected: not null" );
        }
    }
    public static void assertNull( Object received )
    {
        if( received != null )
        {
            throw new RuntimeException( "received non null value:\nreceived: " + received.toString() + "\nexpected: null" );
        }
    }
    /**
     * A null received passes only when expected is null too; otherwise the check ignores case, and
     * String.valueOf prints a null expected as "null".
     */
    public static void assertEquals( String received, String expected )
    {
        if( received == null )
        {
            if( expected == null )
            {
                return;
            }
            throw new RuntimeException( "received null value:\nreceived: null\nexpected: " + expected.replace( "\n", "\\n" ) );
        }

        if( !received.equalsIgnoreCase( expected ) )
        {
            throw new RuntimeException( "received different values:\nreceived: " + received.replace( "\n", "\\n" ) + "\nexpected: " + String.valueOf( expected ).replace( "\n", "\\n" ) );
        }
    }

    /**
     * Lengths are compared first, so the loop never indexes past either array; elements are then
     * compared ignoring case.
     */
    public static void assertEquals( String received[], String expected[] )
    {
        if( received.length != expected.length )
        {
            throw new RuntimeException( "received different size:\nreceived: " + received.length + "\nexpected: " + expected.length );
        }

        for( int i = 0; i < received.length; i++ )
        {
            if( !received[i].equalsIgnoreCase( expected[i] ) )
            {
                throw new RuntimeException( "received different values at pos [" + i + "]:" + "\nreceived: " + received[i].replace( "\n", "\\n" ) + "\nexpected: " + expected[i].replace( "\n", "\\n" ) );
            }
        }
    }

    /**
     * Enums are compared by identity, and a null received throws even when expected is null too.
     */
    public static void assertEquals( Enum<?> received, Enum<?> expected )
    {
        if( received == null )
        {
            throw new RuntimeException( "received null value:\nreceived: null\nexpected: " + expected );
        }
        if( received != expected )
        {
            throw new RuntimeException( "received different values:\nreceived: " + received + "\nexpected: " + expected );
        }
    }

    public static void assertEquals( StringBuilder received, String expected )
    {
        if( !received.toString().equalsIgnoreCase( expected ) )
        {
            throw new RuntimeException( "received different values:\nreceived: " + received.toString().replace( "\n", "\\n" ) + "\nexpected: " + expected.replace( "\n", "\\n" ) );
        }
    }
    
    public static void assertEquals( int received, int expected )
    {
        if( received != expected )
        {
            // The message carries only the received value.
            throw new RuntimeException( "received different value:" + received );
        }
    }
    
    /**
     * Each check throws at the first mismatch, so the success line prints only when all the taxon
     * cases return true.
     */
    public static void autoTest( )
    {
        assertEquals( taxonNameAreCompatible( "Rosa fortuneana", "Rosa \u00D7fortuneana" ), true );
        assertEquals( taxonNameAreCompatible( "Rosa fortuneana", "Rosa \u00D7 fortuneana" ), true );
        assertEquals( taxonNameAreCompatible( "Ilex asprella asprella", "Ilex asprella var. asprella" ), true );
        assertEquals( taxonNameAreCompatible( "Ilex asprella asprella", "Ilex asprella var. asprella" ), true );
        assertEquals( taxonNameAreCompatible( "Ilex asprella asprella", "Ilex asprella subsp. asprella" ), true );
        
        System.out.println( "WikiUtils JUnit OK" );
    }
}
