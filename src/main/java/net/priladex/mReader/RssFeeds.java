/*
 * Keeps up to fifty feeds both in a fixed array and in a record store, one record per feed in the
 * form name|url. The constructor opens or creates the store and then reads every record into the
 * array, so the store must be open before loadFeeds runs. Add fills an array slot and appends a
 * record, while AddNoWrite only fills the slot; loading uses AddNoWrite so records already stored
 * are not written again. DeleteAll empties both the store and the array.
 */
package net.priladex.mReader;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RssFeeds
{
    /**
     * Name of the record store; openRecordStore with true creates it when it does not exist yet.
     */
    static final String REC_STORE = "mReader_Feeds";
    /**
     * Number of feeds held; slots of Feeds below Count are filled and the rest are null.
     */
    public  int               Count    = 0;
    private RecordStore       recStore = null;
    private RssFeed[]         Feeds    = new RssFeed[50];

    public RssFeeds()
    {
        try
        {
            recStore = RecordStore.openRecordStore(REC_STORE, true);
        }
        catch (Exception e)
        {
            System.err.println(e.toString());
        }

        loadFeeds();
    }

    public void finish()
    {
        try
        {
            recStore.closeRecordStore();
        }
        catch (Exception e)
        {
            System.err.println(e.toString());
        }
    }

    //load RMS into In Mem Array
    public void loadFeeds()
    {
        try
        {
            System.err.println("Number of records: " + recStore.getNumRecords());

            if(recStore.getNumRecords() > 0)
            {
                RecordEnumeration re = recStore.enumerateRecords(null, null, false);
                while (re.hasNextElement())
                {
                    String str = new String(re.nextRecord());
                    String name = str.substring(0,str.indexOf("|"));
                    String url   = str.substring(str.indexOf("|") + 1);

                    AddNoWrite(name, url);
                }
            }
        }
        catch (Exception r)
        {
            System.err.println(r.toString());
        }
    }

    public void WriteFeed(String Name, String URL)
    {
        String rec = Name + "|" + URL;

        byte[] data = rec.getBytes();
        try
        {					
            recStore.addRecord(data, 0, data.length);
            System.err.println("Writing record: " + rec);
        }
        catch (Exception e)
        {
            System.err.println(e.toString());
        }
    }
    
    public RssFeed Get(int index)
    {
        if(Feeds.length != 0 && index < Feeds.length)
            return Feeds[index];
        
        return null;
    }
    
    //Add RSS Feed Without Saving To RMS
    public void AddNoWrite(String Name, String URL)
    {
        // Once fifty feeds are held, further feeds are dropped without any signal to the caller.
        if (Count == 50) return;
        Feeds[Count] = new RssFeed(Name, URL);
        Count++;
    }

    //Add RSS Feed and write to RMS
    public void Add(String Name, String URL)
    {
        if (Count == 50) return;
        Feeds[Count] = new RssFeed(Name, URL);
        Count++;

        WriteFeed(Name, URL);
    }

    public void DeleteAll()
    {
        try
        {
            RecordEnumeration re = recStore.enumerateRecords(null, null, false);
            while (re.hasNextElement())
                recStore.deleteRecord(re.nextRecordId());
        }
        catch (Exception e)
        {
            System.err.println(e.toString());
        }

        // Only slots below Count were filled, so clearing those drops every held feed.
        for(int i = 0; i < Count; i++)
            Feeds[i] = null;

        Count = 0;
    }
}
