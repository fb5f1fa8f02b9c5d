package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.numberformat.CommonLocale;

public class Locale
	extends CommonLocale
{
	/**
	 * Returns the special-format labels for the locale code ivalue, in display order. The result
	 * is never null: codes 1 to 56 that have no special formats get an empty array. Any other
	 * code, including 0 and negatives, gets the default English list.
	 */
	public static String[] getDialogSpecialDisplayStrings( int ivalue )
	{
		String[] strings = null;
		// Counts the entries filled so far. The check after the switch uses it to tell "no labels"
		// apart from a filled list.
		int i = 0;

		// Every code from 1 to 56 has its own case, so only values outside that range reach the
		// default.
		switch ( ivalue )
		{
			case 17:
				// Each array size must equal the number of assignments that follow. One extra
				// entry throws ArrayIndexOutOfBoundsException. One too few leaves a null at the
				// end, and that array is still returned because i is not 0.
				strings = new String[ 11 ];
				strings[ i++ ] = "Postleitzahl";
				strings[ i++ ] = "Postleitzahl (A)";
				strings[ i++ ] = "Postleitzahl (CH)";
				strings[ i++ ] = "Postleitzahl (D)";
				strings[ i++ ] = "Postleitzahl (L)";
				strings[ i++ ] = "Versicherungsnachweis-Nr. (D)";
				strings[ i++ ] = "Sozialversicherungsnummer (A)";
				strings[ i++ ] = "Sozialversicherungsnummer (CH)";
				strings[ i++ ] = "ISBN-Format (ISBN x-xxx-xxxxx-x)";
				strings[ i++ ] = "ISBN-Format (ISBN x-xxxx-xxxx-x)";
				strings[ i++ ] = "ISBN-Format (ISBN x-xxxxx-xxx-x)";
				break;

			case 9:
				strings = new String[ 8 ];
				strings[ i++ ] = "Code postal";
				strings[ i++ ] = "Num\u00E9ro de s\u00E9curit\u00E9 sociale";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Belgique)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Canada)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Luxembourg)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Maroc)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Suisse)";
				break;

			case 11:
				strings = new String[ 2 ];
				strings[ i++ ] = "Num\u00E9ro de s\u00E9curit\u00E9 sociale";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone";
				break;

			case 15:
				strings = new String[ 4 ];
				strings[ i++ ] = "C.A.P.";
				strings[ i++ ] = "Codice fiscale";
				strings[ i++ ] = "Numero telefonico";
				strings[ i++ ] = "Numero Previdenza Sociale";
				break;

			case 3:
				strings = new String[ 2 ];
				strings[ i++ ] = "Phone Number";
				strings[ i++ ] = "Social Insurance Number";
				break;

			// The default's position in the middle of the switch has no effect. Java runs it only
			// when no case label matches, wherever it sits.
			default:
				strings = new String[ 4 ];
				strings[ i++ ] = "Zip Code";
				strings[ i++ ] = "Zip Code + 4";
				strings[ i++ ] = "Phone Number";
				strings[ i++ ] = "Social Security Number";
				break;

			case 41:
				strings = new String[ 4 ];
				strings[ i++ ] = "Postnummer";
				strings[ i++ ] = "N-Postnummer";
				strings[ i++ ] = "Telefonnummer";
				strings[ i++ ] = "Personnummer";
				break;

			case 34:
				strings = new String[ 3 ];
				strings[ i++ ] = "Postnummer";
				strings[ i++ ] = "Telefonnummer";
				strings[ i++ ] = "Personnummer";
				break;

			case 22:
				strings = new String[ 4 ];
				strings[ i++ ] = "C\u00F3digo postal";
				strings[ i++ ] = "C\u00F3digo postal + 4";
				strings[ i++ ] = "N\u00FAmero de tel\u00E9fono";
				strings[ i++ ] = "N\u00FAmero del seguro social";
				break;

			case 31:
				strings = new String[ 6 ];
				strings[ i++ ] = "Posta-kodea";
				strings[ i++ ] = "Posta-kodea + 4";
				strings[ i++ ] = "Telefono-zenbakia";
				strings[ i++ ] = "Gizarte-segurantzako zenbakia";
				strings[ i++ ] = "Ehunekoa 0";
				strings[ i++ ] = "Ehunekoa 0,00";
				break;

			case 45:
				strings = new String[ 4 ];
				strings[ i++ ] = "C\u00F3digo Postal";
				strings[ i++ ] = "C\u00F3digo Postal + 3";
				strings[ i++ ] = "N\u00FAmero de Telefone";
				strings[ i++ ] = "N\u00FAmero de Seguran\u00E7a Social";
				break;

			case 44:
				strings = new String[ 4 ];
				strings[ i++ ] = "CEP";
				strings[ i++ ] = "CEP + 3";
				strings[ i++ ] = "Telefone";
				strings[ i++ ] = "CIC";
				break;

			case 46:
				strings = new String[ 4 ];
				strings[ i++ ] = "\u041B\u043E\u0447\u0442\u043E\u0432\u044B\u0439 \u0438\u043D\u0434\u0435\u043A\u0441";
				strings[ i++ ] = "\u0418\u043D\u0434\u0435\u043A\u0441 + 4";
				strings[ i++ ] = "\u041D\u043E\u043C\u0435\u0440 \u0442\u0435\u043B\u0435\u0444\u043E\u0430";
				strings[ i++ ] = "\u0422\u0430\u0431\u0435\u043B\u044C\u043D\u044B\u0439 \u043D\u043E\u043C\u0435\u0440";
				break;

			case 33:
				strings = new String[ 4 ];
				strings[ i++ ] = "PS\u010C";
				strings[ i++ ] = "PS\u010C (bez mezery)";
				strings[ i++ ] = "telefonn\u00ED \u010D\u00EDslo";
				strings[ i++ ] = "telefonn\u00ED \u010D\u00EDslo (dlouh\u00E9)";
				break;

			case 47:
				strings = new String[ 4 ];
				strings[ i++ ] = "PS\u010C";
				strings[ i++ ] = "PS\u010C (bez medzery)";
				strings[ i++ ] = "Telef\u00F3nne \u010D\u00EDslo";
				strings[ i++ ] = "Telef\u00F3nne \u010D\u00EDslo (dlh\u00E9)";
				break;

			case 43:
				strings = new String[ 5 ];
				strings[ i++ ] = "Kod pocztowy";
				strings[ i++ ] = "Numer telefonu - 6 cyfr";
				strings[ i++ ] = "Numer telefonu - 7 cyfr";
				strings[ i++ ] = "Numer PESEL";
				strings[ i++ ] = "Numer NIP";
				break;

			case 48:
				strings = new String[ 5 ];
				strings[ i++ ] = "Posta Kodu";
				strings[ i++ ] = "Telefon Numaras\u0131";
				strings[ i++ ] = "(Sosyal) Sigorta Numaras\u0131";
				strings[ i++ ] = "Y\u00FCzde Oran\u0131 0";
				strings[ i++ ] = "Y\u00FCzde Oran\u0131 0,00";
				break;

			case 49:
				strings = new String[ 4 ];
				strings[ i++ ] = "Cod Po\u015Ftal";
				strings[ i++ ] = "Cod Po\u015Ftal + 4";
				strings[ i++ ] = "Num\u0103r de telefon";
				strings[ i++ ] = "Cod numeric personal";
				break;

			case 38:
				strings = new String[ 4 ];
				strings[ i++ ] = "\u03A4\u03B1\u03C7\u03C5\u03B4\u03C1\u03BF\u03BC\u03B9\u03BA\u03CC\u03C2 \u03BA\u03CE\u03B4\u03B9\u03BA\u03B1\u03C2"; // Postal Zone number
				strings[ i++ ] = "\u0391\u03C1\u03B9\u03B8\u03BC\u03CC\u03C2 \u03BA\u03B9\u03BD\u03B7\u03C4\u03BF\u03CD";
				strings[ i++ ] = "\u0391\u03C1\u03B9\u03B8\u03BC\u03CC\u03C2 \u03C4\u03B7\u03BB\u03B5\u03C6\u03CE\u03BD\u03BF\u03C5";
				strings[ i++ ] = "\u0391\u03A6\u039C";
				break;

			case 39:
				strings = new String[ 6 ];
				strings[ i++ ] = "Ir\u00E1ny\u00EDt\u00F3sz\u00E1m";
				strings[ i++ ] = "Ad\u00F3sz\u00E1m";
				strings[ i++ ] = "Telefonsz\u00E1m";
				strings[ i++ ] = "T\u00E1rsadalombiztos\u00EDt\u00E1si sz\u00E1m";
				strings[ i++ ] = "Bankk\u00E1rtya";
				strings[ i++ ] = "Mobilsz\u00E1m";
				break;

			case 36:
				strings = new String[ 6 ];
				strings[ i++ ] = "Rekeningnummer";
				strings[ i++ ] = "Telefoonnummer";
				strings[ i++ ] = "Sofi-nummer";
				strings[ i++ ] = "Gratis telefoonnummer";
				strings[ i++ ] = "Plaats";
				strings[ i++ ] = "Regionaal";
				break;

			// locales without special formats
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 12:
			case 13:
			case 14:
			case 16:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 35:
			case 37:
			case 40:
			case 42:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				break;
		}

		// Turns the null left by the no-format cases into an empty array, so callers can read
		// length without a null check. Every call builds a new array, so a caller that changes the
		// result does not affect later calls.
		if ( i == 0 )
		{
			strings = new String[ 0 ];
		}

		return strings;
	}
}
