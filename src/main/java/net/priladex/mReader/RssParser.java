/*
 * Fetches a document over HTTP and reads it with a pull parser into an RssItemCollection. The
 * one-argument constructor makes the collection and runs GetRss at once, so Items is filled when
 * construction returns; the no-argument constructor leaves Items null. GetRss positions the parser
 * at the root element, and processFeed picks a reader by that element's name. An rdf:RDF root, or
 * an rss root with version 0.91, 1.0 or 2.0, goes to the RSS reader, which turns each item element
 * into a title and a cleaned description. An opml root goes to the outline reader, which turns
 * each outline's title and xmlUrl into an item.
 */
package net.priladex.mReader;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParser
{
    public RssItemCollection Items;
    public StringBuffer      buffer = new StringBuffer();
    
    public RssParser()
    {
        
    }
    
    public RssParser(String URI)
    {
        Items = new RssItemCollection();
         
        try
        {
            GetRss(URI);
        }
        catch (IOException ioe)
        {
            System.err.println("IOException " + ioe);
            ioe.printStackTrace();
        }
    }
    
    public void GetRss(String URI) throws IOException
    {
        InputStream is = null;
		HttpConnection hc = null;
		KXmlParser parser;
		
		try
		{
		    hc = (HttpConnection) Connector.open(URI);
			
            //Create Request
		    hc.setRequestMethod(HttpConnection.GET);
		    // Request properties have to be set before the input stream is opened, since opening
		    // it sends the request.
		    hc.setRequestProperty("User-Agent", "mReader/0.1");
			
		    parser = new KXmlParser();	
			
			// Kept in is so finally closes it. With no encoding given, the parser takes it from the
			// byte order mark or the XML declaration, else UTF-8.
			is = hc.openInputStream();
			parser.setInput(is, null);
		
            // Steps past the start of the document so the parser sits on its first event, expected
            // to be the root element whose name processFeed reads.
            parser.next(); 
            
            processFeed(parser);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			// Each is checked for null because Connector.open or openInputStream may have thrown
			// before it was assigned.
			if(is != null)
				is.close();
			
			if(hc != null)
				hc.close();
	    }
    }
    
    /**
     * Removes every span from a < to the next > after it, repeating until no such pair is left;
     * "a<b>c</b>" becomes "ac</b>" and then "ac". A < with no later > ends the loop and is kept.
     */
    private String StripBasicHTML(String data)
    {
        if(data.length() <= 0) return data;
        int temp_TagStart;
        int temp_TagEnd;
        
        System.err.println("[StripBasicHTML] Length = " + data.length());

        while(true)
        {
            temp_TagStart = data.indexOf("<");
            temp_TagEnd = data.indexOf(">", temp_TagStart);
        
            if(temp_TagStart == -1 || temp_TagEnd == -1) break;

            System.err.println("[StripBasicHTML] TagStart = " + temp_TagStart + ", TagEnd = " + temp_TagEnd);
            data = data.substring(0, temp_TagStart) + data.substring(temp_TagEnd + 1);
        }
        
        return data;
    }
    
    /**
     * Returns the text between the first startTag and the first endTag, so "<![CDATA[hi]]>" gives
     * "hi"; when either marker is missing the input comes back unchanged.
     */
    private String ExtractData(String data, String startTag, String endTag)
    {
        int start = data.indexOf(startTag);
        int end   = data.indexOf(endTag);
        
        if(start == -1 || end == -1) return data;
        
        data = data.substring(start + startTag.length(), end);
        return data;
    }

    /**
     * Called with the parser on an item start tag, it reads events until the matching item end
     * tag, keeping the text of the last title and description children seen, and adds one item.
     */
    void processItemRSS2(KXmlParser parser) throws XmlPullParserException, IOException
    {
        String  Title = "";
        String Description = "";
        
        
        while(parser.next() != parser.START_DOCUMENT)
        {
            if(parser.getEventType() == parser.END_TAG)
            {
                if(parser.getName().equals("item")) break;
            }
            
            if(parser.getEventType() != parser.START_TAG) continue;
            
            String name = parser.getName();
            // nextText reads the element's text and leaves the parser on that element's end tag,
            // so the next loop turn moves past it.
            String text = parser.nextText();

            if(name.equals("title"))
                Title = text;
            else if (name.equals("description"))
            {
                text = ExtractData(text, "<![CDATA[", "]]>");
                text = StripBasicHTML(text);
                Description = text;
            }
        }
        
        if(Title.length() == 0)
        {
            // With no title, up to the first fifty characters of the description are used: a
            // 120-character description gives characters 0 to 49, and a 30-character one is used
            // whole.
            Title = Description.substring(0, Description.length() > 50 ? 50:Description.length());
        }
        
        Items.Add(new RssItem(Title, Description));
    }

    /**
     * Scans the rest of the document until its end, handing each item start tag to
     * processItemRSS2, which consumes events up to that item's end.
     */
    void processFeedRSS2(KXmlParser parser) throws XmlPullParserException, IOException
    {
        int event;
        
        
        while((event = parser.next()) != parser.START_DOCUMENT)
        {

            if(event == parser.END_DOCUMENT)
                break;
            else if(event == parser.START_TAG)
            {
                String name = parser.getName(); 
                
                if(name.equals("item"))
                {
                    processItemRSS2(parser);
                }
            }
        }

        System.err.println("Finished Processing RSS 2.0 Feed, " + Items.Count + " items processed");    
    }

    /**
     * Reads the attributes of the current outline tag, matching the names title and xmlUrl in any
     * case. An item is added as soon as both are non-empty, so an outline lacking either adds
     * nothing; at most fifty attributes are checked.
     */
    void processItemOPML(KXmlParser parser) throws XmlPullParserException, IOException
    {
        String  Title = "";
        String   Link = "";
        
        for(int i = 0;  i < parser.getAttributeCount() && i < 50; i++)
        {
            if(parser.getAttributeName(i).toLowerCase().equals("title"))
                Title = parser.getAttributeValue(i);
            else if(parser.getAttributeName(i).toLowerCase().equals("xmlurl"))
                Link  = parser.getAttributeValue(i);
            
            if(Title.length() != 0 && Link.length() != 0)
            {
                Items.Add(new RssItem(Title, Link));
                break;
            }
        }
    }

    /**
     * Walks the whole document and reads every outline start tag, nested ones included, since only
     * tag names are checked.
     */
    void processFeedOPML(KXmlParser parser) throws XmlPullParserException, IOException
    {
        int event;
        
        
        while((event = parser.next()) != parser.START_DOCUMENT)
        {

            if(event == parser.END_DOCUMENT)
                break;
            else if(event == parser.START_TAG)
            {
                String name = parser.getName(); 
                
                if(name.equals("outline"))
                {
                    processItemOPML(parser);
                }
            }
        }

        System.err.println("Finished Processing OPML Outline, " + Items.Count + " items processed");    
    }
    
    /**
     * Chooses a reader by the root element's name; any other root, or an rss root without a listed
     * version, leaves Items empty.
     */
    void processFeed(KXmlParser parser) throws XmlPullParserException, IOException
    {
        String tagname = parser.getName();
        
        if(tagname.equals("rdf:RDF"))
        {
            System.err.println("About to process RDF feed using RSS 2.0 parser");
            processFeedRSS2(parser);
        }
        else if(tagname.equals("rss"))
        {
            System.err.println("About to process RSS feed.");
            
            for(int i = 0; i < parser.getAttributeCount(); i++)
            {
                // Only the first version attribute decides; any value other than 0.91, 1.0 or 2.0
                // reads nothing.
                if(parser.getAttributeName(i).equals("version"))
                {
                    if(parser.getAttributeValue(i).equals("0.91"))
                    {
                        System.err.println("Version = 0.91, attempting to parse with RSS version 2.0 Parser");
                        processFeedRSS2(parser);
                    }
                    else if(parser.getAttributeValue(i).equals("1.0"))
                    {
                        System.err.println("Version = 1.00, attempting to parse with RSS version 2.0 Parser");
                        processFeedRSS2(parser);
                    }
                    else if(parser.getAttributeValue(i).equals("2.0"))
                    {
                        System.err.println("Version = 2.00");
                        processFeedRSS2(parser);
                    }
                    
                    break;
                }
            } 
        }
        else if(tagname.equals("opml"))
        {
            System.err.println("About to process OPML outline.");
            processFeedOPML(parser);
        }

    }
    
    public RssItem GetItem(int index)
    {
        // An index at or past Count returns null. A negative index throws.
        if(index >= Items.Count)
            return null;
        
        return Items.Get(index);
    }
}
