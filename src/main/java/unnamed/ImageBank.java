/*
 * Loads a binary index of named GlyphSets, records each frame's rectangle and the PNG sheet it is
 * cut from, and loads those sheets on demand. The constructor parses the index into setsByName and
 * then adds the bank to the static banks list. findImage searches that list, so a sheet already
 * held by any bank is returned instead of being decoded again. While buildCharMap is on, the
 * static charMap collects one character per frame read. The BitmapFont constructor takes that
 * string and sets it back to null, so a font has to be built from a bank straight after the bank
 * is constructed.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageBank {
    // our directory of GlyphSets by name
    private Hashtable setsByName;
    
    // every constructed bank, searched by findImage()
    private static Vector banks = new Vector();
    
    // the characters of every frame loaded while the map is enabled
    public static String charMap;
    
    /**
     * Single-entry cache for loadCachedImage: the image it last returned and the name that image
     * was loaded under.
     */
    private static Image lastImage = null;
    private static String lastName;
    
    // constructor from a file to load
    public ImageBank(String filename, boolean lowLod, boolean preload, boolean buildCharMap) {
        setsByName = new Hashtable();
        
        // charMap is static, so every new bank resets it. An empty string starts collecting this
        // bank's characters, null turns collection off, and either way a map left by an earlier
        // bank is dropped.
        if (buildCharMap)
            charMap = "";
        
        else
            // we must explicitly stop charMap creation by setting its value to NULL
            charMap = null;
        
        InputStream istream;
        
        // With no .idx resource the bank holds zero sets but is still registered below.
        if ((istream = getClass().getResourceAsStream(filename + ".idx")) != null)
            loadIndex(filename, istream, preload);
        
        // register this bank for image lookups
        banks.addElement(this);
        Application.collectGarbage();
    }
    
    private void loadIndex(String filename, InputStream stream, boolean preload) {
        DataInputStream istream = new DataInputStream(stream);
        Application.logMemory();
        short frameTotal;
        String name;
        int i;
        short j;
        GlyphSet newSet;
        short sSize;
        
        short ln;
        
        // The prefix is the filename without its first character, cut at the first '.', e.g.
        // "/gfx.dat" gives "gfx". The '.' must sit at index 1 or later, or substring throws before
        // the try is reached.
        String prefix = filename.substring(1, filename.indexOf("."));
        Vector vIndex = new Vector();
        
        // An IOException ends parsing without a message; sets and frames read before it stay in
        // setsByName.
        try {
            // the first value is not used
            ln = istream.readShort();
            // number of images per set
            ln = istream.readShort();
            
            frameTotal = istream.readShort();
            
            // the counter advances once per frame, not once per set
            for (i = 0; i < frameTotal;) {
                // Each set is read as a short frame count and a UTF name. Each of its frames is
                // then two shorts, a character code and a sheet number, followed by six shorts
                // handed to setFrame.
                sSize = istream.readShort();
                
                name = istream.readUTF();
                
                setsByName.get(name);
                
                newSet = new GlyphSet();
                
                // A later set with the same name replaces the earlier one in the table.
                setsByName.put(name, newSet);
                
                newSet.frameCount = sSize;
                
                newSet.frameData = new short[sSize * 8];
                
                // frameImageIndex exists only when there are several sheets; with one sheet,
                // loadFrame uses slot 0 for every frame.
                if (ln > 1)
                    newSet.frameImageIndex = new byte[newSet.frameCount];
                
                // Each set gets its own ln slots, indexed by a sheet's position in the shared name
                // list, so that list has to stay within ln entries.
                newSet.images = new Image[ln];
                
                // all sets of this bank share one list of image names
                newSet.imageNames = vIndex;
                
                for (j = 0; j < sSize; ++j) {
                    short gId;
                    gId = istream.readShort();
                    
                    short iId = istream.readShort();
                    
                    String fileName;
                    // Sheet numbers below 10 get a leading zero: 3 gives "gfx_03.png", 12 gives
                    // "gfx_12.png".
                    if (iId > 9)
                        fileName = prefix + "_" + iId + ".png";
                    
                    else
                        fileName = prefix + "_" + "0" + iId + ".png";
                    
                    newSet.addImage(fileName);
                    
                    short ss[];
                    ss = new short[6];
                    
                    ss[0] = istream.readShort();
                    
                    ss[1] = istream.readShort();
                    
                    ss[2] = istream.readShort();
                    
                    ss[3] = istream.readShort();
                    
                    ss[4] = istream.readShort();
                    
                    ss[5] = istream.readShort();
                    
                    // remember which image this frame is cut from
                    if (newSet.frameImageIndex != null) newSet.frameImageIndex[j] = (((byte)newSet.indexOfImage(fileName)));
                    
                    newSet.setFrame(j, ss[0], ss[1], ss[2], ss[3], ss[4], ss[5]);
                    
                    // if requested, we can immediately load the frame
                    if (preload) {
                        loadFrame(newSet, j);
                    }
                    
                    if (charMap != null) {
                        // One character is added per frame, so position n in charMap is the nth
                        // frame read in this bank, counted across all of its sets.
                        charMap += ((char)gId);
                    }
                    
                    ++i;
                }
            }
            
            istream.close();
        }
        
        catch (IOException e) {
        }
        
        Application.logMemory();
    }
    
    // returns number of GlyphSets we have loaded
    public final int getSetCount() { return setsByName.size(); }
    
    /**
     * Returns an image that any bank already holds under this name. Otherwise it decodes the
     * resource with Image.createImage and returns null if that throws IOException. Garbage
     * collection and memory logging run only on the decoding path.
     */
    public static final Image loadImage(String name) {
        Image ret;
        
        if ((ret = findImage(name)) != null) return ret;
        
        Application.collectGarbage();
        Application.logMemory();
        try {
            System.out.println("Loading PNG " + name);
            Image newImg = Image.createImage(name);
            
            return newImg;
        }
        
        catch (IOException e) {
        }
        
        System.out.println("** Failed loading PNG " + name + " **");
        return null;
    }
    
    public final GlyphSet getSet(String setName) {
        return (GlyphSet)setsByName.get(setName);
    }
    
    public static final Image loadCachedImage(String filename) {
        // lastName is read only when lastImage is non-null, so its initial null is never compared.
        // A failed load leaves lastImage null, and the next call tries again.
        if (lastImage == null || lastName.compareTo(filename) != 0) {
            // drop the last image before loading the next one
            lastImage = null;
            // Names in imageNames carry no leading slash. It is added here to form the resource
            // path, which matches the "/" + name test in findLoadedImage.
            lastImage = loadImage("/" + filename);
            
            lastName = filename;
        }
        
        return lastImage;
    }
    
    /**
     * Fills the slot of the frame's sheet only while it is empty. A null result leaves it empty,
     * so a later call tries again.
     */
    public static final void loadFrame(GlyphSet gSet, int frameId) {
        byte ld = 0;
        
        if (gSet.frameImageIndex != null)
            ld = gSet.frameImageIndex[frameId];
        
        if (gSet.images[ld] == null) {
            String loadPath;
            loadPath = (String)gSet.imageNames.elementAt(ld);
            
            gSet.images[ld] = loadCachedImage(loadPath);
        }
    }
    
    public final void clearCache() {
        Enumeration en = setsByName.elements();
        
        while (en.hasMoreElements()) {
            GlyphSet cur;
            cur = null;
            cur = ((GlyphSet)en.nextElement());
            cur = null;
        }
    }
    
    // calls to unload every GlyphSet in this bank, be careful
    public final void unloadAll() {
        // Sets are visited in Hashtable enumeration order, not file order.
        Enumeration en = setsByName.elements();
        
        while (en.hasMoreElements()) {
            GlyphSet cur = ((GlyphSet)en.nextElement());
            cur.unload();
        }
    }
    
    /**
     * Banks are searched in the order they were built, and the first loaded match wins.
     */
    public static final Image findImage(String name) {
        for (int i = 0; i < banks.size(); ++i) {
            Image ret;
            if ((ret = ((ImageBank)banks.elementAt(i)).findLoadedImage(name)) != null) return ret;
        }
        
        return null;
    }
    
    public final Image findLoadedImage(String name) {
        Enumeration en = setsByName.elements();
        
        while (en.hasMoreElements()) {
            GlyphSet cur = ((GlyphSet)en.nextElement());
            
            for (int i = 0; i < cur.imageNames.size(); ++i) {
                String checkName;
                checkName = (String)cur.imageNames.elementAt(i);
                
                // Only filled slots count. A sheet named in the shared list but not yet loaded by
                // this set is passed over, so another set holding it can still match.
                if (cur.images[i] != null && name.equals("/" + checkName)) {
                    System.out.println("found image " + name + " in cache. matched:" + checkName);
                    return cur.images[i];
                }
            }
        }
        
        return null;
    }

    // loads again the sheets that unloadAll() dropped
    public final void load() {
        Enumeration en = setsByName.elements();
        
        while (en.hasMoreElements()) {
            ((GlyphSet)en.nextElement()).reset();
        }
    }
}
