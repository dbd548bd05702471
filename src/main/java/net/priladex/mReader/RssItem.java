/*
 * Holds one parsed entry as a title and a text body; for outline imports the body carries the feed
 * address.
 */
package net.priladex.mReader;

public class RssItem
{
    public String Title;
    public String Description;
    
    public RssItem()
    {
        Title = "";
        Description = "";
    }
    
    public RssItem(String Title, String Description)
    {
        System.err.println("Adding new item: " + Title);
        this.Title = Title;
        this.Description = Description;
    }
}
