/*
 * Shared fixed-width number formats and date patterns; the number formats use ROOT locale symbols,
 * so the decimal separator stays a dot on any system locale.
 */
package za.co.pelbeto.constants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The fixed-width number and date formats used in grader messages, barcodes and descriptions
 */
public final class MessageFormats
{
	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

	/**
	 * Pads to at least three digits, 7 giving 007; 1234 stays 1234, so nothing is cut.
	 */
	public static final DecimalFormat stationNumberFormat = new DecimalFormat("000", SYMBOLS);
	public static final DecimalFormat graderNumberFormat = new DecimalFormat("00", SYMBOLS);
	public static final DecimalFormat packInstructionFormat = new DecimalFormat("0000", SYMBOLS);
	public static final DecimalFormat identityFormat = new DecimalFormat("00000", SYMBOLS);
	/**
	 * Four integer and three fraction digits: 12.5 gives 0012.500.
	 */
	public static final DecimalFormat contentDecimalsFormat = new DecimalFormat("0000.000", SYMBOLS);
	public static final DecimalFormat numbersDecimalsFormat = new DecimalFormat("0.00", SYMBOLS);

	/**
	 * The zone lets it format an Instant, in the server's default zone.
	 */
	public static final DateTimeFormatter eventTimeDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
	public static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyMMdd");

	private MessageFormats()
	{
	}
}
