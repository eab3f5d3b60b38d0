/*
 * Wraps an input stream so that every byte read, singly or in bulk, is passed through a
 * SeededRandom's encodeByte, and decodeFile uses it to copy one file into another. initDecoder or
 * resetDecoder must run before the first read, because read calls through decoder.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodingStream extends FilterInputStream {
    SeededRandom     decoder;

    public DecodingStream (InputStream in) {
        super (in);
    }

    void resetDecoder () {
        decoder = new SeededRandom ();
    }

    void initDecoder (String seedString) {
        decoder = new SeededRandom (seedString);
    }

    public int read () throws IOException {
        int b = in.read ();
        if (b >= 0) {
            b = decoder.encodeByte (b);
        }
        return b;
    }

    /**
     * Bulk reads, such as ImageIO's, go through the decoder byte by byte as well.
     */
    public int read (byte [] b, int off, int len) throws IOException {
        int count = 0;
        int c;
        // Each byte goes through read() so the decoder sees bytes in stream order; a short stream
        // ends the loop early, e.g. 3 bytes left and len 8 returns 3.
        while (count < len && (c = read ()) >= 0) {
            b [off + count] = (byte)c;
            count++;
        }
        // -1 only when nothing was read although something was asked for; len 0 returns 0.
        if (count == 0 && len > 0) {
            return -1;
        }
        return count;
    }

    // decodes the file named by argv[0] into the file named by argv[1]
    public static void decodeFile (String [] argv) {
        DecodingStream f0=null;
        FileOutputStream f1=null;
        if (argv.length < 2) {
            return;
        }
        try {
            f0 = new DecodingStream (new FileInputStream (argv [0]));
            // The seed is the input's base file name, the same seed TextEffects uses for secure
            // images.
            f0.initDecoder (HtmlEscaper.baseFileName (argv [0]));
            f1 = new FileOutputStream (argv [1]);
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace ();
        }
        try {
            int b;
            while ((b = f0.read ()) >= 0) {
                f1.write (b);
            }
            f0.close ();          
            f1.close ();          
        } catch (IOException fnf) {
            fnf.printStackTrace ();
        }
    }
}
