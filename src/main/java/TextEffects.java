/*
 * Keeps three collections and draws them: text blocks keyed by id in blocks, an ordered list of
 * image frames in frames, and preloaded animations keyed by name in frameCache. The block methods
 * look blocks up by id and forward to TextBlock, while the image methods build LoadingAnimation
 * objects from URLs resolved against baseUrl or take them from the cache, append them to frames
 * and return their index. paintImages and paintBlocks draw the current state on each pass, and
 * layoutBlock with drawCaret place and blink a triangular caret after a block's visible text.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class TextEffects {
    int           offsetX, offsetY;
    URL          baseUrl;
    Vector       frames;
    Hashtable    frameCache;
    Font         font, altFont;
    Color        color, shadowColor;
    Hashtable    blocks;
    Polygon      caret;
    /**
     * Triangle vertices around the caret origin; layoutBlock overwrites caretX[1], caretY[0] and
     * caretY[1] from the font size, so these starting values last only until the first layout.
     */
    int          caretX[] = { 0, 10, 0 };
    int          caretY[] = { -12, -6, 0 };
    /**
     * alpha is the caret's current opacity, starting at 0.1, and alphaStep is what drawCaret adds
     * to it on each call.
     */
    float        alpha, alphaStep;
    Color        currentColor;
    float        fontSize;
    boolean      caretVisible;
    FontRenderContext fontContext;
    MusicTrack   track;
    boolean      antialias;

    public TextEffects (int x, int y, URL url, float astep) {
        frames = new Vector ();
        blocks = new Hashtable ();
        frameCache = new Hashtable ();
        offsetX = x;
        offsetY = y;
        baseUrl = url;
        alpha = 0.1f;
        alphaStep = astep;
        caretVisible = true;
    }

    /**
     * This must run before addBlock, because new blocks receive the fontContext and track
     * created here. Any style other than "bold" or "italic" gives a plain font.
     */
    void setStyle (String face, String style, int size, int color, int altcolor, 
                   int altsize, boolean aa) {
        int tstyle = Font.PLAIN;

        if (style.equals ("plain")) {
            tstyle = Font.PLAIN;
        } else if (style.equals ("bold")) {
            tstyle = Font.BOLD;
        } else if (style.equals ("italic")) {
            tstyle = Font.ITALIC;
        }
        // font and altFont share face and style and differ only in size; renderBlock and
        // findBlockAt hand both to blocks.
        font = new Font (face, tstyle, size);
        altFont = new Font (face, tstyle, altsize);
        // new Color(int) takes the low 24 bits as RGB and ignores the top byte, so these colours
        // are opaque.
        this.color = new Color (color);
        shadowColor = new Color (altcolor);
        currentColor = this.color;
        fontSize = font.getSize2D ();
        // A null transform means identity; the aa flag asks for antialiased measurement,
        // fractional metrics stay off, and blocks created afterwards measure text with these
        // settings.
        fontContext = new FontRenderContext (null, aa, false);
        antialias = aa;
        track = new MusicTrack ();
    }

    void setBlockStyle (String face, String style, int size, int color, 
                        int altcolor, int altsize, String id) {
        TextBlock block;

        // id must be a key from addBlock; Hashtable.get returns null for an unknown id and throws
        // NullPointerException for a null one, so the next call fails either way. The same holds
        // for every lookup by id below.
        block = (TextBlock)blocks.get (id);
        block.setFonts (face, style, size, color, altcolor, altsize);
    }

    void resetBlock (String id) {
        TextBlock   block;

        block = (TextBlock)blocks.get (id);
        block.clearHoverStyle ();
    }

    void setBlockHighlightColor (String id, int color) {
        TextBlock block;

        block = (TextBlock)blocks.get (id);
        block.setHighlightColor (color);
    }

    void setBlockAlpha (String id, float factor) {
        TextBlock block;

        block = (TextBlock)blocks.get (id);
        block.setAlpha (factor);
    }

    void addBlock (String id, int width, int height, int y, int x,
                             TransitionPanel tpanel) {
        // Putting under an existing id replaces that block; the new one gets the fontContext and
        // track current at this moment.
        blocks.put (id, new TextBlock (width, height, y, x, fontContext, 
                    track, tpanel));
    }

    void renderAll () {
        Enumeration   enumeration;
        String        key;        

        // Hashtable enumeration order is not insertion order, so blocks are visited, and in
        // paintBlocks drawn, in an unspecified order.
        enumeration = blocks.keys ();
        while (enumeration.hasMoreElements ()) {
            key = (String)enumeration.nextElement ();
            renderBlock (key);
        }
    }

    void renderBlock (String id) {
        TextBlock     block;
        
        block = (TextBlock)blocks.get (id);
        block.resetStyle (font, altFont, color, shadowColor);
    }

    /**
     * Returns the first non-null linkAt result in Hashtable order and resets only that block's
     * style to the default fonts and colours; null when no block reports a link at (x, y).
     */
    String findBlockAt (int x, int y) {
        Enumeration   enumeration;
        TextBlock     block;
        String        result, key;

        result = null;
        enumeration = blocks.keys ();        
        while (enumeration.hasMoreElements ()) {
            key = (String)enumeration.nextElement ();
            block = (TextBlock)blocks.get (key);
            result = block.linkAt (x, y);
            if (result != null) {
                block.resetStyle (font, altFont, color, shadowColor);
                break;
            }
        }
        return result;
    }

    /**
     * The parameters shadow the offsetX and offsetY fields, so each block receives the arguments,
     * not the fields.
     */
    void updateHighlight (int offsetX, int offsetY) {
        TextBlock     block;
        Enumeration   enumeration;
        String        key;        

        enumeration = blocks.keys ();
        while (enumeration.hasMoreElements ()) {
            key = (String)enumeration.nextElement ();
            block = (TextBlock)blocks.get (key);
            block.updateHighlight (offsetX, offsetY);
        }
    }

    void addBlockLine (String id, String text, boolean go) {
        TextBlock block;

        block = (TextBlock)blocks.get (id);
        block.addLine (text, go);
    }

    void setBlockText (String text, String id) {
        TextBlock block;

        block = (TextBlock)blocks.get (id);
        block.appendText (text);
    }

    void layoutBlockLine (String id, boolean go) {
        TextBlock block;

        block = (TextBlock)blocks.get (id);
        block.layoutLast (go);
    }

    TextLayoutBlock getLastLine (String id) {
        TextBlock block;

        block = (TextBlock)blocks.get (id);
        // Vector.lastElement throws NoSuchElementException when the block has no lines yet.
        return (TextLayoutBlock)block.lines.lastElement ();
    }

    /**
     * Any animation under the same key is disposed first. Marking it cached keeps clearImages
     * from disposing it while it is cached.
     */
    void loadImage (String key, String address, boolean secure) {
        LoadingAnimation animation;

        unloadImage (key);
        animation = loadFrames (address, secure);
        animation.cached = true;
        frameCache.put (key, animation);
    }

    void unloadImage (String key) {
        LoadingAnimation animation;

        // Unknown keys are ignored; clearing thread before flushImages is the same retirement step
        // used by unloadAllImages and clearImages.
        animation = (LoadingAnimation)frameCache.get (key);
        if (animation == null) {
            return;
        }
        animation.thread = null;
        animation.flushImages ();
        frameCache.remove (key);
    }

    void unloadAllImages () {
        Enumeration   enumeration;
        String        key;
        LoadingAnimation animation;

        enumeration = frameCache.keys ();
        while (enumeration.hasMoreElements ()) {
            key = (String)enumeration.nextElement ();
            animation = (LoadingAnimation)frameCache.get (key);
            animation.thread = null;
            animation.flushImages ();
        }
        // Entries in frames added from this cache still refer to the flushed animations until
        // clearImages runs.
        frameCache.clear ();
    }

    void drawImageOver (int frameindex, String key, int x, int y,
                               float factor, Component c) {
        Graphics2D         g2d;
        BufferedImage      bg, image;
        LoadingAnimation   frame, animation;

        // frameindex must come from an add method since the last clearImages; only the first image
        // of each animation is used, and it is drawn into the frame's own image, so the change
        // stays for later paints. A frame added by addImageFrame is the cached object itself, so
        // its cached image changes too.
        frame = (LoadingAnimation)frames.get (frameindex);
        animation = (LoadingAnimation)frameCache.get (key);
        bg = (BufferedImage)frame.get (0);
        image = (BufferedImage)animation.get (0);
        g2d = bg.createGraphics ();
        // A factor of 1 or more keeps the opaque default composite; e.g. 0.5 blends the image half
        // over the background.
        if (factor < 1.0f) {
            g2d.setComposite (AlphaComposite.getInstance
                              (AlphaComposite.SRC_OVER, factor));
        }
        g2d.drawImage (image, x, y, c);
        g2d.dispose ();
    }

    /**
     * Snapshots the cached image into a new frame. paintImages reads x and y as
     * the drawing position and alpha as the opacity, so x, y and factor are stored there.
     */
    int cloneImageFrame (String key, int x, int y, float factor) {
        LoadingAnimation   animation;
        BufferedImage      image, clone;
        Graphics2D         g2d;    

        animation = (LoadingAnimation)frameCache.get (key);
        image = (BufferedImage)animation.get (0);
        // TYPE_INT_RGB has no alpha channel, so transparent source pixels end up blended over the
        // clone's initial black.
        clone = new BufferedImage (image.getWidth (), image.getHeight (),
                                        BufferedImage.TYPE_INT_RGB);
        g2d = clone.createGraphics ();
        g2d.drawImage (image, 0, 0, null);           
        g2d.dispose ();
        image.flush ();

        // A fresh animation that is never marked cached, so clearImages flushes it.
        animation = new LoadingAnimation ();
        animation.add (clone);
        animation.thread = null;
        animation.x = x;
        animation.y = y;
        animation.alpha = factor;    
        animation.frameIndex = 0;
        frames.add (animation);
        return frames.size () - 1;
    }

    int addImageFrame (String key, int x, int y, float factor, 
                              boolean looping, int startingFrame) {
        LoadingAnimation animation;

        animation = (LoadingAnimation)frameCache.get (key);
        // Looping needs more than one frame; otherwise the thread is cleared and startingFrame is
        // shown if it lies in 0 to frameCount - 1, else frame 0, e.g. frameCount 4 and
        // startingFrame 7 gives 0.
        if (looping && (animation.frameCount > 1)) {
            animation.updateThread ();
        } else {
            animation.thread = null;
            if (startingFrame >= 0 && startingFrame < animation.frameCount) {
                animation.frameIndex = startingFrame;
            } else {
                animation.frameIndex = 0;
            }
        }
        // The cached object itself is added, not a copy, so two calls for one key give two entries
        // sharing the last x, y and alpha.
        animation.x = x;
        animation.y = y;
        animation.alpha = factor;    
        frames.add (animation);
        return frames.size () - 1;
    }
    
    void drawLoadedImage (int frameindex, String address, int x, int y, 
                                 float imagealpha, boolean secure, Component c) {
        URL                url;
        BufferedImage      image, bg;
        Graphics2D         g2d;
        LoadingAnimation   animation;     

        url = null;    
        image = null;

        try {
            // address is resolved against baseUrl, so a relative path is taken from baseUrl's
            // location and an absolute URL stands on its own.
            url = new URL (baseUrl, address);
        } catch (MalformedURLException exception) {
            exception.printStackTrace ();
        }
        if (url == null) {
            return;
        }
        // On Environment.isOldMacOs, .gif files skip ImageIO and only GifImage's first frame is
        // drawn.
        if (Environment.isOldMacOs && address.endsWith (".gif")) {
            GifImage   gifImage;           

            gifImage = new GifImage ();
            gifImage.loadGif (url);
            image = gifImage.getFrame (0);
        } else {
            try {
                if (secure) {
                    // The decoder must be seeded from the URL's base file name, as
                    // loadEncryptedImage and decodeFile do, before ImageIO starts reading.
                    try (DecodingStream stream = new DecodingStream (url.openStream ())) {
                        stream.initDecoder (HtmlEscaper.baseFileName (url.toString ()));
                        image = ImageIO.read (stream);
                    }
                } else {
                    image = ImageIO.read (url);
                }
            } catch (IOException exception) {
                exception.printStackTrace ();
            }
        }
        // ImageIO.read returns null when no reader recognises the data, and a caught read error
        // also leaves image null; either way the frame stays untouched.
        if (image == null) {
            return;
        }
        animation = (LoadingAnimation)frames.get (frameindex);
        bg = (BufferedImage)animation.get (0);
        g2d = bg.createGraphics (); 
        if (imagealpha < 1.0f) {
            g2d.setComposite (AlphaComposite.getInstance
                              (AlphaComposite.SRC_OVER, imagealpha));
        }
        g2d.drawImage (image, x, y, c);
        g2d.dispose ();
        // Only the temporary loaded image is flushed; the frame keeps what was drawn into it.
        image.flush ();
    }

    int addImageFromUrl (String address, int x, int y, float factor, 
                              boolean secure) {
        LoadingAnimation animation;

        // createFrames, unlike the loadFrames used by addAnimatedImage, loads .gif addresses
        // through loadFrom, and the result is shown from frame 0 with no thread.
        animation = createFrames (address, secure);
        animation.thread = null;
        animation.x = x;
        animation.y = y;
        animation.alpha = factor;    
        animation.frameIndex = 0;
        frames.add (animation);
        return frames.size () - 1;
    }

    int addAnimatedImage (String address, int x, int y, float factor, 
                                 boolean looping, int startingFrame, boolean secure) {
        LoadingAnimation animation;

        animation = loadFrames (address, secure);
        // Only .gif addresses with more than one frame can loop; startingFrame is range-checked as
        // in addImageFrame.
        if (address.endsWith (".gif") && looping && (animation.frameCount > 1)) {
            animation.updateThread ();
        } else {
            animation.thread = null;
            if (startingFrame >= 0 && startingFrame < animation.frameCount) {
                animation.frameIndex = startingFrame;
            } else {
                animation.frameIndex = 0;
            }
        }
        animation.x = x;
        animation.y = y;
        animation.alpha = factor;    
        frames.add (animation);
        return frames.size () - 1;
    }

    void clearImages () {
        int         i, size;
        LoadingAnimation   animation;

        // Every index returned by the add methods points into this list, so all of them become
        // invalid once frames is cleared below.
        size = frames.size ();
        for (i = 0; i < size; i++) {
            animation = (LoadingAnimation)frames.get (i);
            // cached images stay alive until they are unloaded explicitly
            if (animation.cached == false) {
                animation.thread = null;
                animation.flushImages ();
            }
        }
        frames.clear ();
    }

    LoadingAnimation createFrames (String address, boolean secure) {
        URL           url;
        LoadingAnimation animation;

        url = null;
        animation = new LoadingAnimation ();

        try {
            url = new URL (baseUrl, address);
        } catch (MalformedURLException exception) {
            exception.printStackTrace ();
        }
        // The .gif test is a case-sensitive suffix match, so for example .GIF takes the secure or
        // plain image path; .gif addresses never reach loadEncryptedImage.
        if (address.endsWith (".gif")) {
            animation.loadFrom (url);
        } else if (secure) {
            animation.loadEncryptedImage (url);
        } else {
            animation.loadImage (url);
        }
        return animation;
    }

    LoadingAnimation loadFrames (String address, boolean secure) {
        URL           url;
        LoadingAnimation animation;

        url = null;
        animation = new LoadingAnimation ();

        try {
            url = new URL (baseUrl, address);
        } catch (MalformedURLException exception) {
            exception.printStackTrace ();
        }
        // Same dispatch as createFrames, except that .gif addresses go to loadFrames instead of
        // loadFrom.
        if (address.endsWith (".gif")) {
            animation.loadFrames (url);
        } else if (secure) {
            animation.loadEncryptedImage (url);
        } else {
            animation.loadImage (url);
        }
        return animation;
    }

    // places the caret triangle behind the last visible character of the block
    void layoutBlock (String id) {
        int                m;
        float              x, y;    
        TextBlock          block;
        TextLayout         layout;
        TextLayoutBlock    ltb;
        Rectangle          r;

        block = (TextBlock)blocks.get (id);    
        x = block.left;
        y = block.top;
        m = 0;
        r = null;    

        // Every line is walked so that y ends below the last measured layout; a line with no
        // layouts or no altLayouts adds no height.
        for (int i = 0; i < block.lines.size (); i++) {
            ltb = (TextLayoutBlock)block.lines.get (i);
            int offset = 0;
            if (ltb.layouts.size () > 0 && ltb.altLayouts.size () > 0) {
                for (int j = 0; j < ltb.layouts.size (); j++) {
                    layout = (TextLayout)ltb.layouts.get (j);
                    int lenth = layout.getCharacterCount ();
                    // charCount is how many characters of this line are visible; once offset
                    // reaches it, the remaining layouts are neither measured nor counted in y.
                    // Example: charCount 15 with two 10-character layouts measures all 10 of the
                    // first, then only 5 of the second, so r.width is the width of those 5.
                    if (ltb.charCount - offset <= 0) {
                        break;
                    }
                    if (ltb.charCount - offset < lenth) {
                        r = layout.getLogicalHighlightShape (0, 
                                ltb.charCount - offset).getBounds ();
                    } else {
                        r = layout.getLogicalHighlightShape (0, 
                                lenth).getBounds ();
                    }
                    // y grows by each measured layout's ascent plus descent, so it ends at the
                    // bottom edge of the last one counted.
                    y += layout.getAscent () + layout.getDescent ();
                    offset += lenth;
                }
            }
        }
        // With no measured layout there is no caret position, so any earlier caret is kept.
        if (r == null) {
            return;
        }
        ltb = (TextLayoutBlock)block.lines.lastElement ();
        // The triangle scales with fontSize, e.g. 20 gives vertices (0,-16), (14,-8), (0,0): a
        // right-pointing tip whose base sits on y.
        caretX[1] = (int)(fontSize * 0.7f);
        caretY[0] = ((int)(fontSize * 0.8f)) * -1;
        caretY[1] = ((int)(fontSize * 0.4f)) * -1;    
        caret = new Polygon (caretX, caretY, 3);
        // r.width is the highlight width from the start of that layout, so the caret lands after
        // the visible text of the last counted row, measured from block.left.
        caret.translate (block.left + r.width, (int)y);    
    }

    // draws the caret with a cycling alpha so that it blinks
    void drawCaret (Graphics2D g2d) {
        if (caretVisible == false) {
            return;
        }
        // The composite stays set on g2d after return, so later drawing on the same Graphics2D
        // uses the caret's alpha unless it is reset, as paintImages does.
        g2d.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, alpha));
        g2d.setColor (currentColor);

        if (caret != null) {
            g2d.fill (caret);
        }

        // Alpha only rises and wraps from above 0.99 back to 0.01, so the caret fades in and then
        // vanishes; e.g. 0.1 with step 0.3 gives 0.4, 0.7, then 1.0 wraps to 0.01.
        alpha += alphaStep;
        if (alpha > 0.99f) {
            alpha = 0.01f;
        }
    }

    void paintBlocks (Graphics2D g2d) {
        Enumeration   enumeration;
        String        key;        
        TextBlock     block;

        // The hint is only switched on here, never off, so it stays on the Graphics2D for whatever
        // is drawn next.
        if (antialias) {
            g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);  
        }
        enumeration = blocks.keys ();
        while (enumeration.hasMoreElements ()) {
            key = (String)enumeration.nextElement ();
            block = (TextBlock)blocks.get (key);
            block.paint (g2d);
        }
    }

    void paintImages (Graphics2D g2d, Component c) {
        LoadingAnimation   animation;

        // Frames are drawn in list order, so later additions cover earlier ones.
        for (int i = 0; i < frames.size (); i++) {
            animation = (LoadingAnimation)frames.get (i);
            if (animation.alpha < 1.0f) {
                g2d.setComposite (AlphaComposite.getInstance 
                                   (AlphaComposite.SRC_OVER, animation.alpha));
            } else {
                // SrcOver resets any translucent composite left by a previous frame or by
                // drawCaret.
                g2d.setComposite (AlphaComposite.SrcOver);
            }
            g2d.drawImage (animation.currentFrame (), animation.x, 
                                 animation.y, c);
        }
    }
}
