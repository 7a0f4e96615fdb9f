/*
 * A ServerList with three servers, two under one network and one under a null network, is written
 * to a UTF-8 temp file, read back into a fresh list and compared both whole and field by field. A
 * second test checks that IrcServer sorts port lists and merges overlapping ranges.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.junit.Test;

import app.util.MutableBoolean;

/** ServerList written to a file by write() and read back by loadFromXml. */
public class ServerListTest {

  @Test
  public void readsBackWhatItWrote() throws Exception {
    ServerList list = new ServerList();
    IrcServer plain = new IrcServer("irc.example.net", "6660-6669,7000", "EU", "DE", "Berlin");
    // The description holds <, & and both quote kinds, so a match after reading back shows that
    // write escapes them and loadFromXml restores them.
    plain.description = "Example <one> & \"two\"";
    assertTrue(list.addServerOrMerge("ExampleNet", plain, false));
    IrcServer secure = new IrcServer("ssl.example.net", 6697, "secret", true);
    assertTrue(list.addServerOrMerge("ExampleNet", secure, false));
    assertTrue(list.addServerOrMerge(null, new IrcServer("127.0.0.1", 6667), false));

    File file = File.createTempFile("serverlist", ".xml");
    file.deleteOnExit();
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
    list.write(pw);
    pw.close();

    ServerList read = new ServerList();
    // The flag starts true, so assertFalse shows that loadFromXml cleared it.
    MutableBoolean error = new MutableBoolean(true);
    assertTrue(read.loadFromXml(file.toURI().toURL(), "UTF-8", error));
    assertFalse(error.value);
    assertEquals(list, read);

    NetworkConfig net = read.getNetwork("ExampleNet");
    assertNotNull(net);
    assertEquals(2, net.servers.size());
    IrcServer back = read.findServer("ssl.example.net", true);
    assertTrue(back.ssl);
    assertEquals("secret", back.password);
    assertEquals("Example <one> & \"two\"", read.findServer("irc.example.net", true).description);
    assertNotNull(read.findServer("127.0.0.1", false));
  }

  @Test
  public void portListsStaySortedAndMerged() {
    assertEquals("6660-6669,7000", new IrcServer("h", "7000,6660-6669", null, null, null).getPortsString());
    assertEquals("6660-6670", new IrcServer("h", "6665-6670,6660-6669", null, null, null).getPortsString());
    // Ranges that share the end port 6669 merge into one range.
    assertEquals("6660-6675", new IrcServer("h", "6660-6669,6669-6675", null, null, null).getPortsString());
    assertEquals("1-5,10-20,25,30-40", new IrcServer("h", "10-20,30-40,25,1-5", null, null, null).getPortsString());
    // 6670 is next to 6669 and joins its range, while 6697 stays apart.
    assertEquals("6660-6670,6697", new IrcServer("h", "6697,6660-6669,6670", null, null, null).getPortsString());
  }
}
