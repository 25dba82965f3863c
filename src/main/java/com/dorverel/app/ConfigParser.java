/*
 * Parses line-oriented text into sections of string key/value pairs and answers lookups as
 * strings, decimal ints or hex ints. A line that starts with ':' switches to the named section and
 * creates it the first time it appears. A line with '=' stores a key and value in the current
 * section, so a section line must come before any entry line. readAll turns a stream into UTF-8
 * text.
 */
package com.dorverel.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigParser
{
  public Hashtable sections;
  private String currentSection;
  private Hashtable currentEntries;

  public ConfigParser()
  {
    this.sections = new Hashtable();
  }

  public final String getStr(String section, String key)
  {
    Hashtable entries;
    // A null section or an unknown one gives null, which getInt and getHex turn into 0.
    if (section == null || (entries = (Hashtable)this.sections.get(section)) == null)
      return null;
    return (String)entries.get(key);
  }

  public final int getInt(String section, String key)
  {
    String value;
    int i = 0;
    if ((value = getStr(section, key)) != null)
      i = Integer.valueOf(value).intValue();
    return i;
  }

  public final int getHex(String section, String key)
  {
    String value;
    int i = 0;
    // E.g. the value "1F" gives 31; a value that is not hex throws NumberFormatException.
    if ((value = getStr(section, key)) != null)
      i = Integer.valueOf(value, 16).intValue();
    return i;
  }

  void parseLine(String text, int start, int end)
  {
    if (end - start < 2)
      return;
    if ((text.charAt(start) == '/') && (text.charAt(start + 1) == '/'))
      return;
    switch (text.charAt(start))
    {
    default:
      int i;
      // indexOf can find an '=' past this line, so the i < end check keeps it in range; "a=5"
      // stores key "a" with value "5".
      if (((i = text.indexOf("=", start)) >= 0) && (i < end))
        this.currentEntries.put(text.substring(start, i), text.substring(i + 1, end));
      return;
    case ':':
      String section;
      if ((section = text.substring(start + 1, end)).equals(this.currentSection))
        return;
      this.currentSection = section;
      this.currentEntries = ((Hashtable)this.sections.get(this.currentSection));
      if (this.currentEntries == null)
      {
        this.currentEntries = new Hashtable();
        this.sections.put(this.currentSection, this.currentEntries);
      }
    }
  }

  static String readAll(InputStream in)
  {
    ByteArrayOutputStream out = null;
    String text = null;
    // A read or decode failure is swallowed, so text stays null.
    try
    {
      out = new ByteArrayOutputStream();
      int i;
      while ((i = in.read()) != -1)
        out.write(i);
      byte[] bytes = out.toByteArray();
      text = new String(bytes, "UTF-8");
    }
    catch (Exception e)
    {
    }
    return text;
  }
}
