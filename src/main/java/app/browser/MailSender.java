/*
 * Sends one message over a plain SMTP socket session. sendMail connects and waits for the 220
 * greeting. It then sends HELO, MAIL FROM, one RCPT TO per comma-separated recipient and DATA,
 * checking each against a one-line reply, and follows them with headers, the body and the end
 * marker. It returns a numeric code that errorMessage turns into localized text. The body goes
 * through dotStuffAndWrap, which uses findLineEnd and appendWrapped to normalize line ends, wrap
 * long lines and double leading dots; wrapText offers the same wrapping without dot-stuffing, and
 * checkConnection only checks the greeting.
 */
package app.browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.Log;
import app.lang.Lang;
import app.util.MutableBoolean;

public final class MailSender {

   private String sender;
   /**
    * Set only by the constructor; it may hold several comma-separated addresses, which sendMail
    * splits into separate RCPT commands.
    */
   private String recipient;
   private String subject;
   private String body;
  
   /**
    * Column limit passed to dotStuffAndWrap for the body.
    */
   private int lineLength = 72;

   /**
    * When null, no X-Mailer header is sent.
    */
   public String mailerName;
   
   /**
    * When set, it is appended below the body after a "-- " line.
    */
   public String signature;

   public String contentType = "text/plain";

   /**
    * Used both to encode everything written to the server and in the Content-Type header, so the
    * declared encoding matches the bytes sent.
    */
   public String charset = "ISO-8859-1";
   
   public MailSender(String sender, String recipient, String subject, String body) {
      this.sender = sender;
      this.recipient = recipient;
      this.subject = subject;
      this.body = body;
   }
   
   /**
    * Maps a sendMail result to localized text. 0 gives null for success, 1 a failed connect, 2 a
    * stream or closing failure, 10 and 11 a rejected greeting or HELO, and 12 to 15 a rejected
    * MAIL, RCPT, DATA or message end. Any other value gives the unknown-error text.
    */
   public static String errorMessage(int error) {
      switch (error) {
         
         case 0:
            return null;
            
         case 1:
            return Lang.getStringOrEmpty("ui.mail.errSocket");
                    
         case 2:
            return Lang.getStringOrEmpty("ui.mail.errTransfer");
            
         case 10:
         case 11:
            return Lang.getStringOrEmpty("ui.mail.errInit"); 
            
         case 12:
         case 13:
         case 14:
         case 15:
            return Lang.getStringOrEmpty("ui.mail.errSend");
            
         default:
            return Lang.getStringOrEmpty("ui.mail.errUnknown");
      }
   }
   
   /**
    * Connects, waits for the 220 greeting and closes without sending any command, not even QUIT.
    * Returns true only when the greeting arrived and closing raised no error.
    */
   public static boolean checkConnection(String host, int port) {
      Socket socket;
      try
      { socket = new Socket(host, port); }
      catch (Exception ex) { return false; }

      BufferedReader reader = null;
      PrintWriter writer = null;
      try

      {
         reader = new BufferedReader(
                     new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
         writer = new PrintWriter(
                     new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
      }
      catch (Exception ex) {
         closeSessionWith(socket, reader, writer, false);
         return false;
      }

      // expect "220 hostname SMTP service ready"
      if (!expectReply(reader, "220")) {
         closeSessionWith(socket, reader, writer, false);
         return false;
      }

      // The greeting was accepted, so the outcome now depends only on whether the streams and the
      // socket close cleanly.
      return closeSessionWith(socket, reader, writer, false);
   }

   /**
    * Runs one SMTP session step by step and stops at the first reply that lacks the expected code,
    * returning that step's code for errorMessage; 0 means the message was accepted and the session
    * closed cleanly.
    */
   public final int sendMail(String host, int port) {
      Socket socket;
      try {
         socket = new Socket(host, port);
      }
      catch (Exception ex) {
         return 1;
      }

      BufferedReader reader = null;
      PrintWriter writer = null;
      try {
         // Replies are read as ISO-8859-1 since only their leading status codes matter, while
         // everything sent is encoded with charset.
         reader = new BufferedReader(
                     new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
         writer = new PrintWriter(
                     new OutputStreamWriter(socket.getOutputStream(), charset));
      }
      catch (Exception ex) {
         closeSessionWith(socket, reader, writer, false);
         return 2;
      }

      // expect "220 hostname SMTP service ready"
      if (!expectReply(reader, "220")) {
         closeSessionWith(socket, reader, writer, false);
         return 10;
      }

      String thishost;
      try {
         thishost = InetAddress.getLocalHost().getHostName();
      }
      catch (Exception ex) {
         if (Log.verbose) {
            ex.printStackTrace();
         }
         // A failed lookup still sends "HELO " with an empty name rather than aborting the
         // session.
         thishost = "";
      }
      thishost = "HELO " + thishost + "\r\n";
      
      writer.print(thishost);
      writer.flush();
      if (!expectReply(reader, "250")) {
         // Until HELO is accepted, failures close without QUIT; from MAIL FROM on, closeSession
         // sends QUIT first.
         closeSessionWith(socket, reader, writer, false);
         return 11;
      }
      
      final String CRLF = "\r\n";
      writer.print("MAIL FROM:<" + singleLine(sender) + ">" + CRLF);
      writer.flush();
      if (!expectReply(reader, "250")) {
         closeSession(socket, reader, writer);
         return 12;
      }
      
      // Several recipients (comma-separated, as the address book joins them) get one RCPT each.
      String[] recipients = recipient.split(",");
      for (int i = 0; i < recipients.length; i++) {
         // Each address is trimmed, so "x, y" yields RCPT TO:<x> and then RCPT TO:<y>; the To
         // header below repeats the whole unsplit string.
         writer.print("RCPT TO:<" + singleLine(recipients[i].trim()) + ">" + CRLF);
         writer.flush();
         if (!expectReply(reader, "250")) {
            closeSession(socket, reader, writer);
            return 13;
         }
      }
      
      writer.print("DATA" + CRLF);
      writer.flush();
      if (!expectReply(reader, "354")) {
         closeSession(socket, reader, writer);
         return 14;
      }

      // send headers
      writer.print("To: " + singleLine(recipient) + CRLF);
      writer.print("From: " + singleLine(sender) + CRLF);
      // Locale.US keeps day and month names in English whatever the default locale is.
      writer.print("Date: "
            + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())
            + CRLF);
      writer.print("Subject: " + singleLine(subject) + CRLF);
      if (mailerName != null) {
         writer.print("X-Mailer: " + singleLine(mailerName) + CRLF);
      }
      writer.print("Content-Type: " + contentType + "; charset=" + charset + "; format=flowed" + CRLF);
      writer.print("Content-Transfer-Encoding: 8bit" + CRLF);

      // separate body from headers by empty line
      writer.print(CRLF);

      // send body
      String msg = body;
      if (signature != null) {
         // With no body the message is only the signature block, "-- " CRLF signature; otherwise
         // it is the body, a CRLF, then that block.
         msg = (msg == null) ?
               new StringBuffer().append("-- ").append(CRLF) 
                  .append(signature).toString() : 
               new StringBuffer().append(msg).append(CRLF)
               .append("-- ").append(CRLF).append(signature).toString();
         
      }
      if (msg != null) {
         // Normalizes line ends to CRLF, wraps lines longer than lineLength at spaces and doubles
         // leading dots, so no body line can be read as the end marker.
         msg = dotStuffAndWrap(msg, lineLength);
         writer.print(msg);
      }

      // send endmarker
      writer.print(CRLF + "." + CRLF);

      // The CRLF before the lone dot ends the last body line; a 250 reply after the dot means the
      // server accepted the message.
      writer.flush();
      if (!expectReply(reader, "250")) {
         closeSession(socket, reader, writer);
         return 15;
      }

      // quit session
      if (closeSession(socket, reader, writer)) {
         return 0;
      }
      // Even after the message was accepted, an error while quitting or closing turns the result
      // into 2.
      return 2;
   }

   // keeps a command argument or header value on a single line
   
   private static String singleLine(String s) {
      if (s == null) {
         return null;
      }
      return s.replace('\r', ' ').replace('\n', ' ');
   }
   
   // return line end and set bit in boolean pointer
   
   private static int findLineEnd(String s, int start, MutableBoolean crlfPtr) {
      // Finds the earliest CR, LF or CRLF from start, or -1 when there is none; the flag is set
      // when that position begins a CRLF. For "ab\r\ncd" the result is 2 with the flag set, and
      // for "ab\ncd" it is 2 with the flag clear. When nothing is found every search gives -1, so
      // the flag is also set, but callers stop on -1 before reading it.
      int cr = s.indexOf('\r', start);
      int lf = s.indexOf('\n', start);
      int crlf = s.indexOf("\r\n", start);
      
      int minpos = cr;
      if (lf != -1 && (minpos == -1 || lf < minpos)) {
         minpos = lf;
      }
      if (crlf != -1 && (crlf < minpos)) {
         minpos = crlf;
      }
      if (crlfPtr != null) {
         crlfPtr.value = (minpos == crlf);
      }
      return minpos;
   }
   
   /**
    * Wraps at 72 columns, using the system line separator for inserted breaks; existing line ends
    * and leading dots are left unchanged.
    */
   public static String wrapText(String s) {
      return wrapTextWith(s, 72, /* CRLF */false,/* DOT */ false);
   }
   
   /**
    * Walks s line by line and creates a buffer only once a line needs changing. lastlineEnd marks
    * how much of s is already in the buffer and performed how much has been handled, so untouched
    * text is copied in one piece, and s itself is returned when nothing changed.
    */
   private static String wrapTextWith(String s, int lineLength, boolean crlf, boolean dotStuff) {
      if (s == null || s.length() == 0) {
         return s;
      }
      StringBuffer stuffed = null;
      int	length = s.length();
      
      int performed = 0;
      MutableBoolean crlfPtr = new MutableBoolean();
      
      for (int cursor = 0, lineEnd = 0, lastlineEnd = 0;;) {
         boolean done = ((lineEnd = findLineEnd(s, cursor, crlfPtr)) == -1);
         if (lineEnd == -1) {
            lineEnd = length;
         }
         if (lineEnd - cursor > lineLength) {
            if (stuffed == null) {
               stuffed = new StringBuffer();
            }
            stuffed.append(s.substring(lastlineEnd, cursor));
            appendWrapped(s, cursor, lineEnd, lineLength, stuffed, crlf, dotStuff);
            // The line's terminator is not copied yet; it goes out with the next piece of pending
            // text.
            performed = lastlineEnd = lineEnd;
         }
         else if (dotStuff && (s.charAt(cursor) == '.')) {
            if (stuffed == null) {
               stuffed = new StringBuffer();
            }
            stuffed.append(s.substring(lastlineEnd, cursor));
            stuffed.append('.');
            // The original dot stays pending, so it follows the inserted one.
            performed = lastlineEnd = cursor;
         }
         if (done) {
            break;
         }
         // Steps past the line end, one character further for a CRLF, to the first character of
         // the next line.
         cursor = lineEnd + 1;
         if (crlfPtr.value) {
            // skip the next character, which must be a newline
            ++cursor;
         }
      }
      if (stuffed != null) {
         if (performed < length) {
            stuffed.append(s.substring(performed));
         }
         return stuffed.toString();
      }
      return s;
   }
   
   // breaks one over-long line at spaces; a word longer than lineLength is kept whole
   
   private static void appendWrapped(String line, int lsPos, int lePos,
                                     int lineLength, StringBuffer out, 
                                     boolean crlf, boolean dotStuff) {
      // Inserted breaks are CRLF for mail and the platform separator otherwise; line ends already
      // in the text are not handled here.
      String newline = crlf ? "\r\n" : System.getProperty("line.separator");
      
      // Each pass emits one chunk, at most lineLength characters long when a space allows it. With
      // lineLength 5 and "abc defgh", the limit lands on 'e' and the scan back finds the space at
      // index 3. "abc" and a newline are written, and the remaining "defgh" fits, so it is written
      // whole.
      for (int wrapped = lsPos; ;) {
         int posPtr = wrapped + lineLength;
         // Each chunk starts a new output line, so dot-stuffing is checked for each chunk.
         if (dotStuff && (line.charAt(wrapped) == '.')) {
            out.append('.');
         }
         int gap = 0;
         
         if (posPtr >= lePos) {
            out.append(line.substring(wrapped, lePos)); 
            break;
         }
         while ((posPtr > wrapped) && (line.charAt(posPtr) != ' ')) {
            --posPtr;
         }
         // The space at the break is dropped, and the next chunk starts just after it.
         if (line.charAt(posPtr) == ' ') {
            out.append(line.substring(wrapped, posPtr));
            out.append(newline);
            wrapped = posPtr + 1;
         }
         else {
            // No space lies within the limit, so the search goes forward to the first space after
            // it. With lineLength 3 and "abcdefgh ij", "abcdefgh" is written whole and "ij" goes
            // on the next line.
            gap = 1;
            while (((posPtr = wrapped + lineLength + gap) < lePos) 
                      && (line.charAt(wrapped + lineLength + gap) != ' ')) {
               ++gap;
            }
            out.append(line.substring(wrapped, posPtr));
            if (posPtr >= lePos) {
               break;
            }
            out.append(newline);
            wrapped = posPtr + 1;
            if (wrapped >= lePos) {
               break;
            }
         }
      }
   }
    
   /**
    * Prepares the body for DATA like wrapTextWith with CRLF breaks and dot-stuffing, and also
    * rewrites every lone CR or LF as CRLF. A lineLength of -1 turns wrapping off.
    */
   private static String dotStuffAndWrap(String s, int lineLength) {
      if (s == null) {
         return null;
      }
      int len;
      if ((len = s.length()) == 0) {
         return s;
      }
      StringBuffer stuffed = null;
      int	performed = 0;
      MutableBoolean crlfPtr = new MutableBoolean();
      // After a trailing line break, cursor equals len, which the dot check below guards against.
      for (int cursor = 0, lineEnd = 0, lastlineEnd = 0;;) {
         boolean done = ((lineEnd = findLineEnd(s, cursor, crlfPtr)) == -1);
         if (lineEnd == -1) {
            lineEnd = len;
         }
         if ((lineLength != -1) && (lineEnd - cursor > lineLength)) {        
            if (stuffed == null) {
               stuffed = new StringBuffer();
            }
            stuffed.append(s.substring(lastlineEnd, cursor));
            appendWrapped(s, cursor, lineEnd, lineLength, stuffed, true, true);
            performed = lastlineEnd = lineEnd;
         }
         else if ((cursor < len) && (s.charAt(cursor) == '.')) {
            // dot-stuff
            if (stuffed == null) {
               stuffed = new StringBuffer();
            }
            stuffed.append(s.substring(lastlineEnd, cursor));
            stuffed.append('.');
            performed = lastlineEnd = cursor;
         }
         if (done) {
            break;
         }
         // a lone CR or LF is replaced by CRLF
         if (crlfPtr.value == false) {
            if (stuffed == null) {
               stuffed = new StringBuffer();
            }
            // For "a\nb", "a" and CRLF are appended and copying resumes after the LF, giving
            // "a\r\nb".
            stuffed.append(s.substring(lastlineEnd, lineEnd));
            stuffed.append("\r\n");
            cursor = lineEnd + 1;
            performed = lastlineEnd = cursor;
         }
         else {
            // A CRLF is already correct, so both characters are skipped and left pending for the
            // next copy.
            cursor = lineEnd + 2;
         }
      }
      if (stuffed != null) {
         if (performed < len) {
            stuffed.append(s.substring(performed));
         }
         return stuffed.toString();
      }
      return s;
   }
   
   /**
    * Used once HELO has been accepted, so the server is told QUIT before the connection closes.
    */
   private static boolean closeSession(Socket socket, BufferedReader reader, PrintWriter writer) {
      return closeSessionWith(socket, reader, writer, true);
   }
   
   /**
    * Closes reader, writer and socket in that order, going on past failures and returning false if
    * any close fails. The reply to QUIT is never read.
    */
   private static boolean closeSessionWith(Socket socket, BufferedReader reader,
                                           PrintWriter writer, boolean sendQuit) {
      boolean result = true;
      
      if ((writer != null) && sendQuit) {
         writer.print("QUIT\r\n");
         writer.flush();
      }
      if (reader != null) {
         try {
            reader.close();
         }
         catch (Exception ex) {
            if (Log.verbose) {
               ex.printStackTrace();
            }
            result = false;
         }
      }
      if (writer != null) {
         writer.close();
         // PrintWriter's print methods never throw, so checkError also reports any write failure
         // from earlier in the session, not only from this close.
         if (writer.checkError()) {
            result = false;
         }
      }
      if (socket != null) {
         try {
            socket.close();
         }
         catch (Exception ex) {
            if (Log.verbose) {
               ex.printStackTrace();
            }
            result = false;
         }
      }
      return result;
   }
   
   /**
    * Reads one reply line and returns true when it starts with the given code; end of stream or a
    * read error gives false.
    */
   private static boolean expectReply(BufferedReader reader, String codes) {
      String resp = null;
      try {
         resp = reader.readLine();
         if (resp == null) {
            return false;
         }
         return resp.startsWith(codes);
      }
      catch (Exception ex) {
         if (Log.verbose) {
            ex.printStackTrace();
         }
      }
      return false;
   }
}
