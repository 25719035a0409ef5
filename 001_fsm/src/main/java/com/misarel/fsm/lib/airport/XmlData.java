/*
 * Holds one XML element, either parsed from a string or given directly, and defers turning its
 * children into data until a subclass calls parseXML, which passes each child element to the
 * abstract parseElement. The transient flag xmlParsed limits that pass to once per object. init
 * clears the flag and runs at construction, before each parse pass and after deserialization, so a
 * subclass that overrides init gets those same reset points. parseTime turns time text from those
 * elements into milliseconds, and equality compares DOM trees node by node.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class XmlData implements Serializable
{
    protected final String xmlString;
    protected final Element xmlElem;
    protected FlightTime refTime;
    /**
     * Transient, so a deserialized object comes back unparsed and parseXML rebuilds the data from
     * xmlElem.
     */
    protected transient boolean xmlParsed;
    
    //----------------------------------------------------------------------
    
    /**
     * Construct from an XML string.
     * @param xml
     */
    public XmlData( String xml )
    {
        Document doc = null;

        init();
        xmlString = xml;
        try
        {
            doc = DOMUtils.parse( new InputSource( new StringReader( xml ) ) );
        }
        catch( Exception e )
        {
            SysInfo.logEvent( 128, "Error parsing element definition: " + xml );
            SysInfo.logEvent( 128, e );
        }
        // A parse failure is only logged, leaving xmlElem null; parseXML then does nothing and
        // hashCode returns 0.
        xmlElem = doc != null ? doc.getDocumentElement() : null;
    }

    //----------------------------------------------------------------------
    
    /**
     * Construct from an Element.
     * @param elem XML element holding the data.
     */
    public XmlData( Element elem )
    {
        init();
        xmlElem = elem;
        xmlString = null;
    }

    //----------------------------------------------------------------------
    
    public Element getXmlElem()
    {
        return xmlElem;
    }

    //----------------------------------------------------------------------
    
    public long parseTime( String timeString )
    {
        FlightTime time;
        int len = timeString.length();

        // Short forms of 6 or 8 characters are resolved against refTime, with the flag true for
        // the 8-character form; if refTime is null they fall through to the exception below.
        if( ( len == 6 || len == 8 ) && refTime != null )
        {
            time = new FlightTime( timeString, refTime, len == 8 ); 
        }
        else if( len == 14 || len == 12 )
        {
            int y = Integer.parseInt( timeString.substring( 0, 4 ) );
            int m = Integer.parseInt( timeString.substring( 4, 6 ) );
            int d = Integer.parseInt( timeString.substring( 6, 8 ) );
            int h = Integer.parseInt( timeString.substring( 8, 10 ) );
            int min = Integer.parseInt( timeString.substring( 10, 12 ) );
            if( len == 14 )
            {
                int sec = Integer.parseInt( timeString.substring( 12, 14 ) );
                time = new FlightTime( y, m, d, h, min, sec );
            }
            else
            {
                time = new FlightTime( y, m, d, h, min );
            }
        }
        else if( timeString.length() == 0 || timeString.equals( "9999" ) )
        {
            time = new FlightTime();
        }
        else
        {
            throw new IllegalArgumentException( "ElementDefinition: Bad length for time field: " + timeString );
        }
        
        return time.getTimeInMillis();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    @Override
    public boolean equals( Object o )
    {
        Node n;
        // Accepts either another XmlData or a bare DOM Node, so a wrapper can be compared directly
        // with an element.
        if( o instanceof XmlData )
        {
            n = ( ( XmlData )o ).xmlElem;
        }
        else if( o instanceof Node )
        {
            n = ( Node )o;
        }
        else
        {
            return false;
        }
        // Needs xmlElem to be a Xerces NodeImpl; a null element fails here. hashCode uses the
        // element name, which equal nodes share.
        return( ( ( NodeImpl )xmlElem ).isEqualNode( n ) );
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    @Override
    public int hashCode()
    {
        // Hashes only the element name, so equal trees always share a hash while different trees
        // with the same root name collide.
        String name = xmlElem != null ? xmlElem.getNodeName() : null;
        return name != null ? name.hashCode() : 0;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    public String getXML() throws IOException
    {
        // Returns the exact source text when built from a string; otherwise the element is
        // serialized anew on each call.
        return xmlString != null ? xmlString : serializeXML();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    public String serializeXML() throws IOException
    {
        StringWriter w = new StringWriter();
        DOMUtils.serialize( xmlElem, w );
        return w.toString();
    }
    
    //----------------------------------------------------------------------
    
    protected synchronized void parseXML()
    {
        // Runs only once and not at all without an element; synchronized so concurrent callers
        // cannot parse the same children twice.
        if( !( xmlParsed || xmlElem == null ) )
        {
            String name;
            Iterator iter = DOMUtils.childIterator( xmlElem );

            init();
            while( iter.hasNext() )
            {
                Element elem = ( Element )iter.next();
                name = elem.getTagName();
                // A failure in one child is logged and skipped, and the remaining children are
                // still parsed.
                try
                {
                    parseElement( name, elem );
                }
                catch( Exception e )
                {
                    SysInfo.logEvent( 128, "ElementDefinition: Could not parse element " + name );
                    SysInfo.logEvent( 128, e );
                }
            }
            // Set only after every child has been tried, so a pass that fails partway keeps the
            // object marked unparsed.
            xmlParsed = true;
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    protected void init()
    {
        xmlParsed = false;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    protected abstract void parseElement( String name, Element elem );
    
    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // Restores xmlString, xmlElem and refTime from the stream before the parse state is reset.
        in.defaultReadObject();
        // the transient parse state is reset after deserialization
        init();
    }    
}
