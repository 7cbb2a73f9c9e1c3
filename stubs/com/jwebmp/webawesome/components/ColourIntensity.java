// Stand-in for JWebMP Web Awesome's ColourIntensity (not served), written from this project's callers.
package com.jwebmp.webawesome.components;

import java.util.Locale;

/**
 * Web Awesome colour intensities; toString() gives the css token used in --wa-color-* variable names.
 */
public enum ColourIntensity
{
	Quiet;

	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
