/*
 * Holds up to fifty items in insertion order, with Count giving how many slots at the front are
 * filled; Clear resets Count and empties every slot.
 */
package net.priladex.mReader;

public class RssItemCollection
{
    private int MaxItems = 50;    
    public int Count     = 0;

    private RssItem[] Items = new RssItem[MaxItems];
    
    public void Add(RssItem item)
    {
        if(Count == MaxItems) return;
        
        try
        {
            Items[Count] = item;
        }
        finally
        {
            Count++;
        }
    }

    public RssItem Get(int index)
    {
        return Items[index];
    }
    
    public void Clear()
    {
        Count = 0;
        
        for(int i = 0;i < MaxItems; i++)
            Items[i] = null;
    }
}
