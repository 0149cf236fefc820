/*
 * parseSettings starts a TokenInfo at depth 0 and collects entries through a callback into one
 * list. resolveToken pulls tokens until EOF and hands each key to addPair, which reads ahead for a
 * delimiter and a value. A bracket expression met outside a key-value pair is walked by a child
 * TokenInfo.
 */
package com.zalnelia.utils;

import java.util.ArrayList;

/**
 * Walks the token stream from TokenInfo and turns each key, with its optional value, into one
 * SettingsEntry, in input order.
 */
public class SettingsParseUtils
{
	/**
	 * Called once per key; strValue is null for a key with no delimiter.
	 */
	interface IAddSettingsCallback
	{
		void onAdd(String strKey, String strValue);
	}
	////////////////////////////////////////////////////////////////////////////////////////
	private static void addPair(TokenInfo tokenInfo, IAddSettingsCallback addSettingsCallback)
	{
		// The key is the text of the current token, with quotes trimmed.
		String strKey = StringUtils.trimQuotes(tokenInfo.toString());

		// A key not followed by the key-value delimiter is reported with a null value.
		switch(tokenInfo.resolveNext())
		{
			case KEY_VALUE_DELIMITER:
				// A delimiter followed by anything other than a plain value or bracket expression
				// adds nothing for this key.
				switch(tokenInfo.resolveNext())
				{
					case KEY_VALUE:
					case BRACKET_EXPRESSION:
					{
						// Taken from the token just resolved; a bracket expression is stored as
						// its text and is not split into entries.
						String strValue = tokenInfo.toString();
						addSettingsCallback.onAdd(strKey, StringUtils.trimQuotes(strValue));
						break;
					}
				}
				break;
			default:
				addSettingsCallback.onAdd(strKey, null);
				break;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////
	private static void resolveToken(TokenInfo tokenInfo, IAddSettingsCallback addSettingsCallback)
	{
		// Tokens that are neither keys nor bracket expressions are consumed and skipped.
		while (!tokenInfo.isEOF())
		{
			switch(tokenInfo.resolveNext())
			{
				case KEY_VALUE:
					addPair(tokenInfo, addSettingsCallback);
					break;
				case BRACKET_EXPRESSION:
					// Nested bracket content is parsed recursively through a child TokenInfo, so
					// its keys land in the same flat list.
					resolveToken(new TokenInfo(tokenInfo, 1), addSettingsCallback);
					break;
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////
	public static ArrayList< SettingsEntry > parseSettings(final String strSettings)
	{
		final ArrayList< SettingsEntry > result = new ArrayList<>(16);
		// The callback appends, so entries keep input order and repeated keys are all kept.
		SettingsParseUtils.resolveToken(new TokenInfo(strSettings, 0), (strKey, strValue) -> result.add(new SettingsEntry(strKey, strValue)));
		return result;
	}
}
