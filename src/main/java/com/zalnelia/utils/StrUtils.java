/*
 * String helpers: a case-insensitive substring test, and building a string resource whose %s
 * argument is shown in bold.
 */
package com.zalnelia.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * StrUtils
 * Класс со вспомогательными методами для работы со строками
 */
public class StrUtils
{
	// Проверяет, содержит ли strHaystack подстроку strNeedle без учета регистра
	public static boolean contains(String strHaystack, String strNeedle)
	{
		// When StringUtils.isEmpty reports either side empty, the result is false, so an empty
		// needle never matches.
		return (StringUtils.isEmpty(strHaystack) || StringUtils.isEmpty(strNeedle))?false:strHaystack.toLowerCase().contains(strNeedle.toLowerCase());
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public static Spanned makeArgumentBold(int format, String strArgument)
	{
		final String strFormat = AppContextWrapper.getAppContext().getString(format);
		// The bold span starts at the first %s. For example, "Open %s now" with "file" gives
		// position 5 and a span from 5 to 9 covering "file".
		final int formatArgumentPos = strFormat.indexOf("%s");
		if(formatArgumentPos > -1)
		{
			String strResult = strFormat.replace("%s", strArgument);
			SpannableStringBuilder builder = new SpannableStringBuilder(strResult);
			builder.setSpan(new StyleSpan(Typeface.BOLD), formatArgumentPos,
							formatArgumentPos + strArgument.length(),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return builder;
		}
		// Without %s, the resource text is returned unstyled.
		return new SpannableStringBuilder(strFormat);
	}
}
