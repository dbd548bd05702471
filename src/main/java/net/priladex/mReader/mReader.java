/*
 * Runs the reader on a device. A list of stored feeds is the first screen; picking one fetches its
 * document and lists the item titles, and picking a title shows its text on a form. Every screen
 * sends its commands to commandAction, which switches screens or starts work. Adding a feed goes
 * through two text boxes, name then address, while an outline import uses only the address box,
 * and inputMode tells the address box's Ok which of the two to do. Fetches and imports run on new
 * threads, and lastFeedID remembers which feed's items are already listed.
 */
package net.priladex.mReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class mReader extends MIDlet implements CommandListener {
	 /**
	  * Values inputMode takes, set before the address box is shown.
	  */
	 public final int   OPML = 0,
	                     ADD = 1,
	                  CHANGE = 2;

	 public int       inputMode = ADD;
	 /**
	  * Index in lstFeeds of the feed whose items are in lstItems, or -1 before any fetch; FetchRss
	  * skips refetching while the same feed stays selected.
	  */
	 int            lastFeedID = -1;
     
     private Display display;
     
     /*****Main Screen */                             
     public  StringItem lblText;                                                                               
     private Form       frmMain;
     
     /*****Add Feed And Request OPML */
     private TextBox tbNewFeedName;
     private TextBox tbNewFeedURL;
     
     private Command cmdNewFeedNameOk;
     private Command cmdNewFeedURLOk;
     private Command cmdNewFeedCancel;
     
     /*****Item List */
     private List    lstItems;
     
     private Command cmdSelect; 
     private Command cmdBack; 

     /*****Main List, Select Feed */
     private List   lstFeeds;
     
     private Command cmdNew;
     private Command cmdImport;
     private Command cmdExit;
     private Command cmdFetchRSS;
     private Command cmdCredits;
     private Command cmdViewBack;
     
     RssFeeds Feeds;
     
     /**
      * Parser of the last fetched feed; ViewSelectedItem reads its items by their position in
      * lstItems, so the two must stay in step.
      */
     RssParser Feed;
     
     public mReader()
     {
         System.err.println("Starting mReader");
         
         display = Display.getDisplay(this);
         
         frmMain  = new Form("mReader");
         lblText = new StringItem("", "The Micro RSS Reader for Java enabled devices");
         
         // Back on the item view form, leading to the item list, unlike cmdBack, which leads to
         // the feed list; the form carries one or the other.
         cmdViewBack  = new Command("Back", Command.BACK, 2);
         
         frmMain.append(lblText);
         
         System.err.println("inited View Form");
         
         // Add Feed Name
         tbNewFeedName = new TextBox("Name", null, 20, TextField.ANY);
         
         // Add Feed URL
         tbNewFeedURL = new TextBox("URL", "http://", 255, TextField.URL);
         
         // The two Ok commands are separate objects so commandAction can tell which text box sent
         // them.
         cmdNewFeedNameOk = new Command("Ok", Command.OK, 1);
         cmdNewFeedURLOk  = new Command("Ok", Command.OK, 1);
         cmdNewFeedCancel = new Command("Cancel", Command.CANCEL, 2);
         
         tbNewFeedName.addCommand(cmdNewFeedNameOk);
         tbNewFeedName.addCommand(cmdNewFeedCancel);
         tbNewFeedURL.addCommand(cmdNewFeedURLOk);
         tbNewFeedURL.addCommand(cmdNewFeedCancel);
         
         tbNewFeedName.setCommandListener(this);
         tbNewFeedURL.setCommandListener(this);
         
         /*****Main Menu List */
         cmdFetchRSS = new Command("Load", Command.OK, 1);
         cmdNew      = new Command("Add", Command.SCREEN, 2);
         cmdImport   = new Command("Import OPML", Command.SCREEN, 3);
         cmdCredits  = new Command("About mReader", Command.SCREEN, 4);
         cmdExit     = new Command("Exit", Command.EXIT, 5);

         lstFeeds = new List("Select Feed", List.IMPLICIT);
         
         lstFeeds.addCommand(cmdFetchRSS);
         lstFeeds.addCommand(cmdNew);
         lstFeeds.addCommand(cmdImport);
         lstFeeds.addCommand(cmdCredits);
         lstFeeds.addCommand(cmdExit);
         lstFeeds.setCommandListener(this);
         
         System.err.println("inited Feeds List");
         
         /*****Item View List */
         cmdSelect = new Command("View", Command.OK, 1);
         cmdBack   = new Command("Back", Command.BACK, 2);
         lstItems  = new List("Select Item", List.IMPLICIT);
         
         lstItems.addCommand(cmdSelect);
         lstItems.addCommand(cmdBack);
         lstItems.setCommandListener(this);
         
         System.err.println("inited Items List");
                       
         frmMain.setCommandListener(this);
         
         System.err.println("Inited Main Screen");
         
         // The store must be opened and the stored feeds loaded before LoadFeedList, which reads
         // Feeds.Count.
         Feeds = new RssFeeds();
         
         // Load Feed List
         LoadFeedList();
         
         System.err.println("Finished Init");
     }
     
     /**
      * Rebuilds lstFeeds from Feeds so list positions match array indexes, which FetchRss relies
      * on when it turns a list index into a feed.
      */
     private void LoadFeedList()
     {
         //Clear the list
         while(lstFeeds.size() > 0)
             lstFeeds.delete(0);
             
         //Fill it from the stored feeds
         for(int i = 0;i< Feeds.Count; i++)
         {
             lstFeeds.append(Feeds.Get(i).Name, null);
         }
     }

     // Application State Methods
     protected void startApp()
     {
        display.setCurrent(lstFeeds);
     }
     
     protected void pauseApp(){}
     
     protected void destroyApp(boolean unconditional)
     {
         Feeds.finish();
     }
     
     //Handle Command Actions
     public void commandAction(Command c, Displayable d)
     {
         if(c == cmdExit)
         {
             // destroyApp is called here because notifyDestroyed alone does not make the platform
             // call it.
             destroyApp(false);
             notifyDestroyed();
         }
         else if(c == cmdFetchRSS)
         {
             //If No Items Exist, Prompt for one to be added
             if(lstFeeds.getSelectedIndex() == -1)
             {
                 tbNewFeedURL.setTitle("Feed URL");
                 inputMode = ADD;
                 GetNewFeed();
             }
             else
             {
                 // Fetches on a thread of its own, so the event thread is not held by the network.
                 // FetchRss and ImportOPML are synchronized, so fetches run one after another.
                 new Thread()
                 {
                     public void run()
                     {
                         FetchRss();
                     }
                 }.start();
             }
         }
         else if(c == cmdImport)
         {
             inputMode = OPML;
             tbNewFeedURL.setTitle("OPML URL");
             // GetOPML shows the same address box used for adding a feed, skipping the name box.
             GetOPML();
         }
         else if(c == cmdSelect)
         {
             ViewSelectedItem();
         }
         else if(c == cmdNew)
         {
             tbNewFeedURL.setTitle("Feed URL");
             inputMode = ADD;
             GetNewFeed();
         }
         else if(c == cmdBack)
         {
             ViewMainScreen();
         }
         else if(c == cmdViewBack)
         {
             ViewItemsList();
         }
         else if (c == cmdCredits)
         {
             ViewCredits();
         }
         else if(c == cmdNewFeedNameOk)
         {
             GetFeedURL();
         }
         else if(c == cmdNewFeedURLOk)
         {
             // The address box serves both flows; the mode set when it was shown picks either an
             // import on a new thread or an immediate add.
             switch(inputMode)
             {
                 case OPML:
                     new Thread()
                     {
                         public void run()
                         {
                             ImportOPML();
                         }
                     }.start();
                 break;
                 case ADD:   AddFeed();
                 break;
             }
         }
         else if(c == cmdNewFeedCancel)
         {
             ViewMainScreen();
         }
     }
     
     public void GetOPML()
     {
         display.setCurrent(tbNewFeedURL);
     }

     /**
      * Each imported outline is added to the array and written to the store, and then the whole
      * list is rebuilt; once fifty feeds are held, Feeds.Add drops the rest.
      */
     public synchronized void ImportOPML()
     {
         // Blocks its thread while fetching. Each outline's title and xmlUrl come back as an item's
         // Title and Description. A parser of its own, so Feed stays the one whose items are listed.
         RssParser Outline = new RssParser(tbNewFeedURL.getString());

         for(int i = 0; i < Outline.Items.Count; i++)
         {
             RssItem item = Outline.Items.Get(i);
             
             Feeds.Add(item.Title, item.Description);
             
             System.err.println("Adding " + item.Title + " to blogger list");
         }
         
         //Add To Feed List
         LoadFeedList();
            
         //Write back to main screen
         ViewMainScreen();
     }
     
     /**
      * With fifty feeds held, Feeds.Add drops the new one and Count stays at 50, so the size check
      * below leaves the list unchanged.
      */
     public void AddFeed()
     {
         //Add To RMS
         Feeds.Add(tbNewFeedName.getString(), tbNewFeedURL.getString());
            
         //Add To Feed List, if RMS took it
         if(lstFeeds.size() < Feeds.Count)
             lstFeeds.append(tbNewFeedName.getString(), null);
            
         //Write back to main screen
         display.setCurrent(lstFeeds);
     }
     
     public void GetFeedURL()
     {
         display.setCurrent(tbNewFeedURL);
     }
     
     public void GetNewFeed()
     {
          display.setCurrent(tbNewFeedName);
     }
     
     /**
      * Refetches only when the selected feed differs from lastFeedID; choosing the same feed again
      * just shows the items already listed.
      */
     public synchronized void FetchRss()
     {
         if(lastFeedID != lstFeeds.getSelectedIndex() || lastFeedID == -1)
         {
             //Clear the old items
             while(lstItems.size() > 0)
                 lstItems.delete(0);
             
             // Fetch Feed! 
             lastFeedID = lstFeeds.getSelectedIndex();

             // Only the scheme is lowercased before the URL is opened; the rest is kept as typed.
             String url = Feeds.Get(lstFeeds.getSelectedIndex()).URL;
             int rest = url.indexOf(':') + 1;
             Feed = new RssParser(url.substring(0, rest).toLowerCase() + url.substring(rest));

             for(int i = 0; i < Feed.Items.Count; i++)
             {
                 RssItem item = Feed.Items.Get(i);
                 
                 System.err.println("Adding " + item.Title + " to list");
                 
                 // Inserting at the current size appends, so list positions equal item indexes in
                 // Feed.Items.
                 lstItems.insert(lstItems.size(), item.Title, null);
             }
         }
             
         ViewItemsList();
     }
     
     public void ViewItemsList()
     {
         display.setCurrent(lstItems);
     }
     
     /**
      * Shows the chosen item's text on the shared form and swaps its back command, so Back returns
      * to the item list rather than the feed list.
      */
     public void ViewSelectedItem()
     {
         RssItem item;
         
         // An empty item list has nothing to view.
         if(lstItems.getSelectedIndex() == -1) return;
         
         item = Feed.Items.Get(lstItems.getSelectedIndex());
         
         lblText.setText(item.Description);
             
         // Removing a command the form does not hold has no effect, so the swap works whichever
         // screen used the form last.
         frmMain.removeCommand(cmdBack);
         frmMain.addCommand(cmdViewBack);
             
         display.setCurrent(frmMain);
         System.err.println("Displaying Item: " + item.Title);
     }
     
     /**
      * Shows the feed list and restores the selection to the feed last fetched, if there is one.
      */
     public void ViewMainScreen()
     {
         display.setCurrent(lstFeeds);
         
         if(lastFeedID != -1)
            lstFeeds.setSelectedIndex(lastFeedID, true);
     }
     
     /**
      * Reuses the item form for the about text, with cmdBack so that Back leads to the feed list.
      */
     public void ViewCredits()
     {
         lblText.setText("mReader v1.0\n" + 
                         "The Micro RSS Reader for Java enabled devices\n" + 
                         "Copyright 2003, Sam Carter.\n\n" + 
                         "Uses kXML2 Parser and XmlPull for XML processing.");
  
         frmMain.removeCommand(cmdViewBack);
         frmMain.addCommand(cmdBack);
             
         display.setCurrent(frmMain);
     }
 }
