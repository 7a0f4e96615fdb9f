/*
 * An address mask in nick!user@host form with an inverted flag. The constructor runs parse, which
 * splits the address with HostMask2.splitHostMask into nick, user and host, and records whether
 * the split succeeded. equals compares the address and the inverted flag, and the sort key is the
 * full address. matches hands the full address to the collator. setNick rebuilds the address from
 * the stored parts.
 */
package app.irc;

import app.Log;

public abstract class HostMask implements Cloneable,
  IrcCollator.Keyed
{
  // The full address
  public String address;

  // The nick, taken from the address
  public String nick;

  // Whether the address could be split into its parts
  private boolean valid;

  // The host part of the address
  private String host;

  public boolean inverted;

  // The user part of the address
  private String user;

  //===========================================================================
  public HostMask(String address, boolean inverted)
  {
    this.inverted = inverted;
    // parse always stores the raw address, so an address that cannot be split still sorts and
    // matches by its full text, with nick, user and host left null.
    this.valid = parse(address);
  }

  //---------------------------------------------------------------------------
  public abstract Object clone();

  //---------------------------------------------------------------------------
  public boolean equals(Object obj)
  {
    if (obj instanceof HostMask)
    {
      HostMask mask = (HostMask)obj;

      if (!mask.address.equals(this.address)) return false;
      if (mask.inverted != this.inverted) return false;
      return true;
    }
    return false;
  }

  //---------------------------------------------------------------------------
  public final boolean parse(String value)
  {
    String[] parts;

    // The parts are cleared first, so a failed split never leaves parts from an earlier address
    // behind.
    address = value;
    nick = null;
    user = null;
    host = null;

    if ((parts = HostMask2.splitHostMask(value)) == null)
      return false;

    nick = parts[0];
    user = parts[1];
    host = parts[2];

    return true;
  }

  //---------------------------------------------------------------------------
  public final boolean isLiteral()
  {
    // Only the nick part is checked for wildcards; '*' or '?' in the user or host does not stop a
    // mask from counting as literal.
    if (!valid) return false;
    if (nick.indexOf('*') != -1) return false;
    if (nick.indexOf('?') != -1) return false;
    return true;
  }

  //---------------------------------------------------------------------------
  public final boolean setNick(String nick)
  {
    if (!valid)
      return false;

    if (nick == null || nick.length() == 0)
      return false;

    this.nick = nick;
    this.address = nick;
    
    if (user != null)
      address += "!"+user;
    if (host != null)
      address += "@"+host;
      
    return true;
  }

  //---------------------------------------------------------------------------
  public boolean matches(String value, IrcCollator mapping)
  {
    // A null value is only logged, in verbose mode, and is still passed on to the collator.
    if (value == null && Log.verbose)
      Log.log("adress filter: null prefix!");

    return mapping.matches(value, address);
  }

  //---------------------------------------------------------------------------
  public final String getSortKey()
  {
    return address;
  }
}
