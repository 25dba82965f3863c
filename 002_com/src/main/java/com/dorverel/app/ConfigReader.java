package com.dorverel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import app.game.GameCanvas;

public final class ConfigReader
{
	private Hashtable sections;
	private String currentSection;
	private Hashtable currentEntries;
	private static String delimiter = "";
	private static String[] tokenBuffer;
	private static int tokenCount;
	private static ConfigReader instance;

	public ConfigReader()
	{
		sections = new Hashtable();
		String value = ",";
		ConfigReader.delimiter = value;
	}

	public final String getStr(String section, String key)
	{
		Hashtable entries = (Hashtable) this.sections.get(section);
		String result = null;
		if (entries == null)
		{
			StringBuffer sb = new StringBuffer();
			StringBuffer sb1 = sb.append("Error GetStr: Sec=");
			StringBuffer sb2 = sb.append(section);
			StringBuffer sb3 = sb.append(" Key=");
			StringBuffer sb4 = sb.append(key);
		}
		else if ((result = (String) entries.get(key)) == null)
		{
			StringBuffer sb = new StringBuffer();
			StringBuffer sb1 = sb.append("Error GetStr: Sec=");
			StringBuffer sb2 = sb.append(section);
			StringBuffer sb3 = sb.append(" Key=");
			StringBuffer sb4 = sb.append(key);
		}
		return result;
	}

	public final int getInt(String section, String key)
	{
		String str;
		int result = 0;
		if ((str = getStr(section, key)) != null)
		{
			result = Integer.valueOf(str);
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			StringBuffer sb1 = sb.append("Error: GetInt: Sec=");
			StringBuffer sb2 = sb.append(section);
			StringBuffer sb3 = sb.append(" Key=");
			StringBuffer sb4 = sb.append(key);
		}
		return result;
	}

	public final void removeSection(String section)
	{
		this.sections.remove(section);
	}

	public final Hashtable getSection(String section)
	{
		return (Hashtable) this.sections.get(section);
	}

	public final int getSectionSize(String section)
	{
		return ((Hashtable) this.sections.get(section)).size();
	}

	private void parseLine(String line, int start, int end)
	{
		if (end - start < 2)
			return;
		if (line.charAt(start) == '/' && line.charAt(start + 1) == '/')
			return;

		switch (line.charAt(start))
		{
			default:
				int pos;
				if ((pos = line.indexOf(delimiter, start)) > 0 && pos < end)
				{
					this.currentEntries.put(line.substring(start, pos), line.substring(pos + 1, end));
					return;
				}
				break;
			case ':':
				String section;
				if ((section = line.substring(start + 1, end)).equals(this.currentSection))
					return;
				this.currentSection = section;
				this.currentEntries = (Hashtable) this.sections.get(this.currentSection);
				if (this.currentEntries == null)
				{
					this.currentEntries = new Hashtable();
					this.sections.put(this.currentSection, this.currentEntries);
					return;
				}
		}
	}

	public static int[] splitToInts(String str, int trim, String separator,
			int length)
	{
		if (str == null)
		{
			return null;
		}
		String[] tokens;
		int resultLen = (tokens = split(str, 0, separator)).length;
		if (length > resultLen)
		{
			resultLen = length;
		}

		int[] result = new int[resultLen];

		for (int i = 0; i < resultLen; i++)
		{
			result[i] = Integer.parseInt(tokens[i].trim());
		}

		return result;
	}

	public static String unescape(String str)
	{
		int len;
		char[] chars = new char[len = str.length()];
		char lastChar = '\u0000';
		for (int i = 0; i < len; i++)
		{
			chars[i] = str.charAt(i);
			if (str.charAt(i) == '\\')
			{
				++i;
				if (str.charAt(i) == 'n')
				{
					chars[i] = lastChar;
					continue;
				}
				chars[i] = str.charAt(i);
				lastChar = str.charAt(i);
			}
		}
		return String.valueOf(chars);
	}

	public static String[] split(String str, int limit, String delimiter)
	{
		tokenCount = 0;
		if (str == null || delimiter == null)
		{
			return null;
		}

		int strLen = str.length();
		int delimLen = delimiter.length();

		if (strLen == 0)
		{
			return null;
		}

		if (delimLen == 0)
		{
			tokenBuffer[tokenCount] = str;
			++tokenCount;
		}
		else
		tokenize:
		{
			int startIdx = 0;
			int subLen = 0;
			int delimIdx;

			do
			{
				if (startIdx > strLen)
				{
					break tokenize;
				}

				delimIdx = str.indexOf(delimiter, startIdx);
				if (delimIdx < 0)
				{
					delimIdx = strLen;
				}

				tokenBuffer[tokenCount] = str.substring(startIdx, delimIdx);
				++tokenCount;
				startIdx = delimIdx + delimLen;
			}
			while (tokenCount < tokenBuffer.length);

			tokenBuffer[tokenCount] = str.substring(delimIdx, strLen);
			++tokenCount;
		}

		String[] result = new String[tokenCount - limit];

		for (int i = 0; i < limit; i++)
		{
			tokenBuffer[i] = null;
		}

		for (int i = limit; i < tokenCount; i++)
		{
			result[i - limit] = tokenBuffer[i].trim();
			tokenBuffer[i] = null;
		}

		return result;
	}

	public final void load(InputStream stream) throws IOException
	{
		String content = readAll(stream);

		if (stream != null)
		{
			stream.close();
		}

		int len = content.length();
		int lineStart = 0;
		int i = 0;
		int count = 0;
		while (i < len)
		{
			switch (content.charAt(i))
			{
				default:
					++i;
					break;
				case '\n':
				case '\r':
					parseLine(content, lineStart, i);
					if (len > ++i)
					{
						if (content.charAt(i) == '\n')
						{
							++i;
						}
					}
					lineStart = i;
					break;
			}
		}

		if (lineStart < len - 1)
		{
			parseLine(content, lineStart, len);
		}
	}

	private static String readAll(InputStream stream)
	{
		Object os = null;
		String result = null;
		try
		{
			os = new ByteArrayOutputStream();
			int byteCount = 0;

			int b;
			while ((b = stream.read()) != -1)
			{
				((ByteArrayOutputStream) os).write(b);
			}

			byte[] data = ((ByteArrayOutputStream) os).toByteArray();
			((ByteArrayOutputStream) os).close();
			os = null;
			result = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static String stripQuotes(String str)
	{
		String trimmed = str.trim();
		int endIdx = trimmed.length() - 1;
		return trimmed.substring(1, endIdx);
	}

	public static void init(String filename)
	{
		instance = new ConfigReader();
		try
		{
			InputStream is = GameCanvas.getResource(filename);
			instance.load(is);
		}
		catch (IOException e)
		{
			StringBuffer sb = new StringBuffer("配置文件加载粗错！！！");
			StringBuffer sb2 = sb.append(e.toString());

			e.printStackTrace();
		}
	}

	public static ConfigReader getInstance()
	{
		return instance;
	}

	public static void release()
	{
		instance = null;
	}

	static
	{
		instance = null;
		tokenBuffer = new String[40];
		tokenCount = 0;
	}
}
