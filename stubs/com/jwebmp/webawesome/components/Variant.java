// Stand-in for JWebMP Web Awesome's Variant (not served), written from this project's callers.
package com.jwebmp.webawesome.components;

import java.util.Locale;

/**
 * Web Awesome colour variants; toString() gives the css token used in --wa-color-* variable names.
 */
public enum Variant
{
	Neutral,
	Warning,
	Danger,
	Success;

	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
