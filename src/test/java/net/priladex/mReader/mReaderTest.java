/*
 * Tests that run the mReader MIDlet in a headless MicroEmulator and drive it the way a user would,
 * then check the screens, the record store and the parser results. Commands are pressed by reading
 * Displayable's non-public command list and listener through reflection. A local HttpServer
 * answers each request from pages, keyed by request path. The held latch lets a test delay
 * replies, so it can show that a fetch runs off the screen's thread. Later fetches are awaited by
 * polling the current screen's title.
 */
package net.priladex.mReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpServer;

/**
 * Each job played through the MIDlet as MicroEmulator runs it, then the rules the jobs rest on.
 * Feeds and outlines are served on 127.0.0.1 from pages.
 */
public class mReaderTest
{
    /**
     * Started once for the whole class, on a port picked by the system.
     */
    static HttpServer server;
    /**
     * Written by the test thread and read by the server thread; cleared before each test.
     */
    static final Map<String, String> pages = new HashMap<String, String>();
    /**
     * Each request waits on this before answering. A count of zero lets replies go at once, and a
     * test sets it to one and counts down to release a held fetch.
     */
    static CountDownLatch held;
    mReader midlet;

    @BeforeClass
    public static void Serve() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            try
            {
                // The await result is ignored, so after five seconds the reply goes out even if
                // the latch is never released.
                held.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
            // The lookup is exact and case-sensitive, so "/News.xml" and "/news.xml" are different
            // pages.
            String page = pages.get(exchange.getRequestURI().toString());
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body. An unknown path gets 404, and an
            // empty page gets 200 with no body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void StopServing()
    {
        server.stop(0);
    }

    @Before
    public void StartMIDlet()
    {
        // A new emulator for each test, so each starts with an empty memory record store.
        pages.clear();
        // A fresh latch with count zero, so no test inherits a held server from an earlier one.
        held = new CountDownLatch(0);
        Headless.main(new String[] {"--appclassloader", "system", "net.priladex.mReader.mReader"});
        // The bridge holds the MIDlet the emulator just started; the cast lets tests read fields
        // such as lblText.
        midlet = (mReader) MIDletBridge.getCurrentMIDlet();
    }

    static String Url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String Rss(String version, String items)
    {
        return "<?xml version=\"1.0\"?>\n<rss version=\"" + version + "\"><channel><title>Channel</title>"
            + items + "</channel></rss>";
    }

    static String Item(String title, String description)
    {
        // Title and description go in unescaped, so callers pass CDATA or entity-escaped markup
        // themselves.
        return "<item><title>" + title + "</title><description>" + description + "</description></item>";
    }

    Displayable Screen() throws InterruptedException
    {
        // Screens change on the emulator's event thread: wait for what is queued so far.
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after the events already queued, so once the latch drops, earlier
        // screen changes have been applied.
        Display.getDisplay(midlet).callSerially(shown::countDown);
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(midlet).getCurrent();
    }

    void Await(String title) throws InterruptedException
    {
        // Load and Import fetch on a thread of their own: wait for the screen they end on.
        for (int i = 0; i < 100 && !title.equals(Screen().getTitle()); i++)
            Thread.sleep(50);
        // If the loop runs out after about 100 polls of 50 ms, this assertion fails and reports
        // the last title seen.
        assertEquals(title, Screen().getTitle());
    }

    void Restart() throws Exception
    {
        Press("Exit");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet starts a new MIDlet instance, so the field must be read again. The record
        // store outlives the restart, which StartListsSavedFeeds relies on.
        midlet = (mReader) MIDletBridge.getCurrentMIDlet();
    }

    String[] Shown() throws InterruptedException
    {
        // Throws ClassCastException if the current screen is not a List.
        List list = (List) Screen();
        String[] strings = new String[list.size()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = list.getString(i);
        return strings;
    }

    void Press(String label) throws Exception
    {
        Displayable shown = Screen();
        // Both methods are non-public on Displayable, so setAccessible is required. The listener
        // is then called on the test thread, not the event thread.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(shown))
        {
            // The first command whose label matches is the one that fires.
            if (((Command) command).getLabel().equals(label))
            {
                ((CommandListener) listener.invoke(shown)).commandAction((Command) command, shown);
                return;
            }
        }
        fail(label + " is not on " + shown.getTitle());
    }

    void Type(String text) throws InterruptedException
    {
        ((TextBox) Screen()).setString(text);
    }

    void Select(int index) throws InterruptedException
    {
        ((List) Screen()).setSelectedIndex(index, true);
    }

    void AddFeed(String name, String url) throws Exception
    {
        // Add opens a name box and Ok opens a URL box; the second Ok saves and returns to the feed
        // list.
        Press("Add");
        Type(name);
        Press("Ok");
        Type(url);
        Press("Ok");
    }

    @Test
    public void StartListsSavedFeeds() throws Exception
    {
        // Written straight to the store; the restarted MIDlet must then read it.
        new RssFeeds().Add("Saved", Url("/saved.xml"));
        Restart();

        assertEquals("Select Feed", Screen().getTitle());
        assertArrayEquals(new String[] {"Saved"}, Shown());
    }

    @Test
    public void AddSavesAndListsFeed() throws Exception
    {
        Press("Add");
        assertEquals("Name", Screen().getTitle());
        Press("Cancel");
        assertEquals("Select Feed", Screen().getTitle());

        AddFeed("News", Url("/news.xml"));

        assertArrayEquals(new String[] {"News"}, Shown());
        RssFeed saved = new RssFeeds().Get(0);
        assertEquals("News", saved.Name);
        assertEquals(Url("/news.xml"), saved.URL);

        // A full store takes no more, and the list shows only what was stored.
        RssFeeds feeds = new RssFeeds();
        // Fills the store to 50 without the UI. The restart makes the list match the store, so the
        // 51st add through the UI is dropped.
        while (feeds.Count < 50)
            feeds.Add("Feed " + feeds.Count, Url("/news.xml"));
        Restart();
        AddFeed("Extra", Url("/extra.xml"));
        assertEquals(50, Shown().length);
    }

    @Test
    public void LoadListsItems() throws Exception
    {
        // With no feeds saved, Load leads to the same name box as Add.
        Press("Load");
        assertEquals("Name", Screen().getTitle());
        Press("Cancel");

        pages.put("/News.xml", Rss("2.0", Item("First", "one") + Item("Second", "two")));
        AddFeed("News", Url("/News.xml"));
        // The next fetch now blocks in the server until the latch is counted down.
        held = new CountDownLatch(1);
        Press("Load");

        // The fetch waits for the server without holding up the screen.
        assertEquals("Select Feed", Screen().getTitle());
        held.countDown();
        Await("Select Item");
        assertArrayEquals(new String[] {"First", "Second"}, Shown());
    }

    @Test
    public void ViewShowsDescriptionAndGoesBack() throws Exception
    {
        pages.put("/a.xml", Rss("2.0", Item("A", "a")));
        pages.put("/b.xml", Rss("2.0", Item("B",
            "<![CDATA[<p>Para <a href=\"http://example.org/long/path/here\">link</a></p>]]>")));
        AddFeed("A", Url("/a.xml"));
        AddFeed("B", Url("/b.xml"));
        Select(1);
        Press("Load");
        Await("Select Item");
        Press("View");

        assertEquals("Para link", midlet.lblText.getText());
        Press("Back");
        assertEquals("Select Item", Screen().getTitle());
        Press("Back");
        assertEquals("Select Feed", Screen().getTitle());
        // Going back keeps the feed that was loaded, B at index 1, selected.
        assertEquals(1, ((List) Screen()).getSelectedIndex());

        // A feed with no items lists none, and View stays on the empty list.
        pages.put("/empty.xml", Rss("2.0", ""));
        AddFeed("Empty", Url("/empty.xml"));
        Select(2);
        Press("Load");
        Await("Select Item");
        Press("View");
        assertEquals("Select Item", Screen().getTitle());
    }

    @Test
    public void ImportOpmlSavesOutlinesAndKeepsLoadedItems() throws Exception
    {
        pages.put("/news.xml", Rss("2.0", Item("First post", "first") + Item("Second post", "second")));
        // Alpha has a title and an xmlUrl, and Beta has both but is nested in a group. "No URL"
        // lacks an xmlUrl and the last outline lacks a title. Only Alpha and Beta are expected,
        // appended after News in order. Their URLs are never fetched during import.
        pages.put("/list.opml", "<opml version=\"1.0\"><body>"
            + "<outline title=\"Alpha\" xmlUrl=\"" + Url("/alpha.xml") + "\"/>"
            + "<outline text=\"Group\"><outline title=\"Beta\" xmlUrl=\"" + Url("/rdf.xml") + "\"/></outline>"
            + "<outline title=\"No URL\"/><outline xmlUrl=\"" + Url("/untitled.xml") + "\"/>"
            + "</body></opml>");
        AddFeed("News", Url("/news.xml"));
        Press("Load");
        Await("Select Item");
        Press("Back");

        Press("Import OPML");
        Type(Url("/list.opml"));
        held = new CountDownLatch(1);
        Press("Ok");
        // While the server holds the reply, the OPML URL box stays on screen.
        assertEquals("OPML URL", Screen().getTitle());
        held.countDown();

        Await("Select Feed");
        assertArrayEquals(new String[] {"News", "Alpha", "Beta"}, Shown());
        assertEquals(3, new RssFeeds().Count);

        // The loaded feed stays selected, so Load lists its items again and View shows the chosen one.
        Press("Load");
        Await("Select Item");
        // Index 1 is "Second post", whose description is "second".
        Select(1);
        Press("View");
        assertEquals("second", midlet.lblText.getText());
    }

    @Test
    public void AboutShowsCreditsAndGoesBack() throws Exception
    {
        Press("About mReader");
        assertTrue(midlet.lblText.getText().startsWith("mReader v1.0"));
        Press("Back");
        assertEquals("Select Feed", Screen().getTitle());
    }

    @Test
    public void ExitClosesRecordStore() throws Exception
    {
        // The memory record store hands out the one store the MIDlet holds open.
        RecordStoreImpl store = (RecordStoreImpl) RecordStore.openRecordStore(RssFeeds.REC_STORE, false);
        Press("Exit");
        assertFalse(store.isOpen());
    }

    @Test
    public void ParserReadsRssVersionsAndRdfOnly() throws Exception
    {
        // RSS 0.91, 1.0 and 2.0 and an rdf:RDF root are read. Version 3.0 and a 404 both yield no
        // items rather than an error.
        pages.put("/091.xml", Rss("0.91", Item("Old", "o")));
        pages.put("/10.xml", Rss("1.0", Item("One", "1")));
        pages.put("/20.xml", Rss("2.0", Item("Two", "2")));
        // In RDF the items sit beside the channel, not inside it.
        pages.put("/rdf.xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<channel><title>Channel</title><items><rdf:Seq><rdf:li resource=\"r\"/></rdf:Seq></items></channel>"
            + Item("Rdf", "r") + "</rdf:RDF>");
        pages.put("/30.xml", Rss("3.0", Item("Three", "3")));

        assertEquals("Old", new RssParser(Url("/091.xml")).GetItem(0).Title);
        assertEquals("One", new RssParser(Url("/10.xml")).GetItem(0).Title);
        assertEquals("Two", new RssParser(Url("/20.xml")).GetItem(0).Title);
        assertEquals("Rdf", new RssParser(Url("/rdf.xml")).GetItem(0).Title);
        assertEquals(0, new RssParser(Url("/30.xml")).Items.Count);
        assertEquals(0, new RssParser(Url("/missing.xml")).Items.Count);
    }

    @Test
    public void ParserFillsTitleAndCutsCdataMarkers() throws Exception
    {
        // Exactly 50 characters. An item with no title takes its description cut to 50, so "fifty
        // and more" becomes fifty, while "Short" is kept whole.
        String fifty = "12345678901234567890123456789012345678901234567890";
        pages.put("/items.xml", Rss("2.0", "<item><description>" + fifty + " and more</description></item>"
            + "<item><description>Short</description></item>"
            + Item("Marked", "&lt;![CDATA[&lt;b&gt;Bold&lt;/b&gt; text]]&gt;")));

        RssParser feed = new RssParser(Url("/items.xml"));
        assertEquals(fifty, feed.GetItem(0).Title);
        assertEquals("Short", feed.GetItem(1).Title);
        assertEquals("Bold text", feed.GetItem(2).Description);
    }

    @Test
    public void FeedsSplitAtFirstBarAndDeleteAll() throws Exception
    {
        RssFeeds feeds = new RssFeeds();
        // An entry is split at its first bar, so a bar inside the URL survives reading the store
        // back through a fresh RssFeeds.
        feeds.Add("Piped", Url("/a?x=1|2"));
        assertEquals(Url("/a?x=1|2"), new RssFeeds().Get(0).URL);

        feeds.DeleteAll();
        assertEquals(0, feeds.Count);
        // Get past Count returns null instead of throwing.
        assertNull(feeds.Get(0));
        // A fresh RssFeeds reads zero, so DeleteAll reached the store itself.
        assertEquals(0, new RssFeeds().Count);
    }

    @Test
    public void ItemCollectionKeepsFiftyItems()
    {
        RssItemCollection items = new RssItemCollection();
        for (int i = 0; i < 51; i++)
            items.Add(new RssItem("Item " + i, ""));
        // Of 51 adds, 50 are kept and index 49 holds "Item 49", so the extra item is dropped
        // rather than pushing out the oldest.
        assertEquals(50, items.Count);
        assertEquals("Item 49", items.Get(49).Title);
    }
}
