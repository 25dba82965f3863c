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

  public final String getStr(String paramString1, String paramString2)
  {
    Hashtable localHashtable;
    if (paramString1 == null || (localHashtable = (Hashtable)this.sections.get(paramString1)) == null)
      return null;
    return (String)localHashtable.get(paramString2);
  }

  public final int getInt(String paramString1, String paramString2)
  {
    String str;
    int i = 0;
    if ((str = getStr(paramString1, paramString2)) != null)
      i = Integer.valueOf(str).intValue();
    return i;
  }

  public final int getHex(String paramString1, String paramString2)
  {
    String str;
    int i = 0;
    if ((str = getStr(paramString1, paramString2)) != null)
      i = Integer.valueOf(str, 16).intValue();
    return i;
  }

  void parseLine(String paramString, int paramInt1, int paramInt2)
  {
    if (paramInt2 - paramInt1 < 2)
      return;
    if ((paramString.charAt(paramInt1) == '/') && (paramString.charAt(paramInt1 + 1) == '/'))
      return;
    switch (paramString.charAt(paramInt1))
    {
    default:
      int i;
      if (((i = paramString.indexOf("=", paramInt1)) >= 0) && (i < paramInt2))
        this.currentEntries.put(paramString.substring(paramInt1, i), paramString.substring(i + 1, paramInt2));
      return;
    case ':':
      String str;
      if ((str = paramString.substring(paramInt1 + 1, paramInt2)).equals(this.currentSection))
        return;
      this.currentSection = str;
      this.currentEntries = ((Hashtable)this.sections.get(this.currentSection));
      if (this.currentEntries == null)
      {
        this.currentEntries = new Hashtable();
        this.sections.put(this.currentSection, this.currentEntries);
      }
    }
  }

  static String readAll(InputStream paramInputStream)
  {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    String str = null;
    try
    {
      localByteArrayOutputStream = new ByteArrayOutputStream();
      int i;
      while ((i = paramInputStream.read()) != -1)
        localByteArrayOutputStream.write(i);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      str = new String(arrayOfByte, "UTF-8");
    }
    catch (Exception localException)
    {
    }
    return str;
  }
}
