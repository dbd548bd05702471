/*
 * Holds one feed's display name and the address it is fetched from.
 */
package net.priladex.mReader;

public class RssFeed
{
    public String Name = "";
    public String URL  = "";
    
    public RssFeed()
    {
    }
    
    public RssFeed(String Name, String URL)
    {
        this.Name = Name;
        this.URL  = URL;
    }
}
