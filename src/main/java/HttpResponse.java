/*
 * Parses an HTTP response from a raw input stream: readHeaders comes first, collecting
 * Content-Length, Content-Type and Set-Cookie values and returning the header lines joined by
 * newlines, and readBody then reads contentLength bytes. readLine and readHeaders share
 * sawCarriageReturn so that a CR LF pair counts as one line end.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class HttpResponse {
    int           contentLength;    
    String        contentType;    
    Vector        cookies;    
    byte []       body;
    boolean       sawCarriageReturn = false;

    void readBody (InputStream in) throws IOException {
        int offset, count;
        byte []  chunk;
        ByteArrayOutputStream  buffer;

        if (contentLength < 0) {
            throw new IOException ("Invalid Content-Length: " + contentLength);
        }
        chunk = new byte [8192];
        buffer = new ByteArrayOutputStream (Math.min (contentLength, chunk.length));
        offset = 0;
        // a single read may deliver fewer bytes than requested
        while (offset < contentLength) {
            count = in.read (chunk, 0, Math.min (chunk.length, contentLength - offset));
            // At end of stream the body is just the bytes received so far, which can be shorter
            // than contentLength.
            if (count < 0) {
                break;
            }
            buffer.write (chunk, 0, count);
            offset += count;
        }
        body = buffer.toByteArray ();
    }

    String readHeaders (InputStream in) throws IOException {
        String   line;
        StringBuffer   result;

        cookies = new Vector ();
        result = new StringBuffer ();
        while ((line = readLine (in)) != null && !line.equals ("")) {
            // Prefixes match case-sensitively, and 16, 14 and 12 are the prefix lengths; a
            // non-numeric length makes parseInt throw NumberFormatException.
            if (line.indexOf ("Content-Length: ") == 0) {
                contentLength = Integer.parseInt (line.substring (16));
            } else if (line.indexOf ("Content-Type: ") == 0) {
                contentType = line.substring (14);
            } else if (line.indexOf ("Set-Cookie: ") == 0) {
                cookies.add (line.substring (12));
            }
            result.append (line);
            result.append ("\n");
        }
        // The flag is still set when the blank line ended with CR, so its LF is consumed here; for
        // "A\r\n\r\n" this leaves the stream at the first body byte.
        if (sawCarriageReturn) {
            in.read ();
        }
        return result.toString ();
    }

    String readLine (InputStream in) throws IOException {
        StringBuffer result = new StringBuffer ();
        int b;

        while ((b = in.read ()) >= 0) {
            // CR ends the line at once and sets the flag so the next call skips a following LF; a
            // bare LF ends the line itself.
            if (b == '\r') {
                sawCarriageReturn = true;
                break;
            } else if (b == '\n') {
                if (sawCarriageReturn) {
                    sawCarriageReturn = false;
                } else {
                    break;
                }
            } else {
                sawCarriageReturn = false;
                result.append ((char)b);
            }
        }
        return result.toString ();
    }
}
