/*
 * Accumulates totals of all characters, non-whitespace characters and words over successive texts,
 * and turns them into a price using a billing rule. The rule is read from AppPreferences.billing
 * as four whitespace-separated fields (count, unit, amount, currency); any other shape keeps the
 * default. doWordCount and doCJKVWordCount strip tags through XMLHelper.parseTags and add to the
 * totals until reset() clears them. getCountMessage and setBilling then compute price = total for
 * the unit * amount / count.
 */
package linguist;

import java.util.ResourceBundle;

 /**
 * This class supplies basic word count function and price calculation.
 */

public class WordCount {
    
    int tcharacters;
    int tnowhites;
    int twords;
    float tprice;
    /**
     * Default rule: a count of 0 with amount 0.0. With it, for example, 0 * 0.0 / 0 gives NaN in
     * float arithmetic, which fails the tprice > 0 test, so getCountMessage returns an empty
     * string.
     */
    private String[] fields = {"0", "words", "0.0", "dollars"};
    int number;
    String unit;
    float amount;
    String currency;
    
    String wordsName = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WORDS");
    String charactersName = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS");
    
    public WordCount () {
        tcharacters = 0;
        tnowhites = 0;
        twords = 0;
        tprice = 0;
        
        // The split is on single whitespace characters. For example, "1000 words 12.5 EUR" yields
        // four fields, while a doubled space yields an extra empty field and the default is kept.
        String[] sfields = AppPreferences.billing.split("\\s");
        if (sfields != null && sfields.length == 4) {
            fields = sfields;
        }
        
        String num = fields[0];
        String am = fields[2];
        
        if (num == null || am == null) return;
        // A non-numeric count or amount makes parseInt or parseFloat throw NumberFormatException
        // from the constructor.
        number = Integer.parseInt(num);
        amount = Float.parseFloat(am);
        unit = fields[1];
        currency = fields[3];
    }
    
    public void setCharsCount (int c) {
        tnowhites = c;
    }
    
    public void setAllCharsCount (int c) {
        tcharacters = c;
    }
    
    public void setWordCount (int c) {
        twords = c;
    }
    
    public int getCharsCount () {
        return tnowhites;
    }
    
    public int getAllCharsCount () {
        return tcharacters;
    }
    
    public int getWordCount () {
        return twords;
    }
    
    /**
     * Example: count 1000, unit "words", amount 12.5 and 340 words give 340 * 12.5 / 1000 = 4.25,
     * returned as "4.25 EUR". An unknown unit leaves tprice at its previous value. A price that is
     * not positive yields an empty string.
     */
    public String getCountMessage () {
        String billing = "";
        if (unit == null || currency == null) return billing;
        if (unit.equals("x-characters")) {
            tprice = tcharacters * amount / number;
        }
        else if (unit.equals("characters")) {
            tprice = tnowhites * amount / number;
        }
        else if (unit.equals("words")) {
            tprice = twords * amount / number;
        }
        tprice = round(tprice, 2);
        String val;
        if (tprice > 0) {
            val = String.valueOf(tprice);
            billing = val + " " + currency;
        }
        
        return billing;
    }
    
    /**
     * Same price computation as getCountMessage, but without rounding and without building a
     * message.
     */
    public void setBilling () {
        if (unit == null || currency == null) return;
        if (unit.equals("x-characters")) {
            tprice = tcharacters * amount / number;
        }
        else if (unit.equals("characters")) {
            tprice = tnowhites * amount / number;
        }
        else if (unit.equals("words")) {
            tprice = twords * amount / number;
        }
    }
    
    /**
     * Example: 4.256 with 2 places becomes 425.6, rounds to 426, and divides back to 4.26.
     */
    float round (float val, int places) {
        long factor = (long) Math.pow(10, places); //10^places as a long
        val = val * factor; //make number larger
        long tmp = Math.round(val); //round it
        return (float) tmp / factor; //shrink it back out
    }
    
    /**
     * A word is a run of non-whitespace ended by one of the six listed whitespace characters. The
     * last run is never closed inside the loop, so words starts at 1 when the text does not end in
     * whitespace. Example: "ab cd" gives 5 characters, 4 non-whitespace and 2 words (the space
     * closes "ab" and the trailing 'd' supplies the initial 1).
     */
    public void doWordCount (String ctext) {
        ctext = XMLHelper.parseTags(ctext);
        // An empty result after tag removal returns early, leaving the totals unchanged, and
        // guarantees that chars[characters-1] below has an element.
        if (ctext == null || ctext.length() == 0) return;
        
		char chars[] = ctext.toCharArray();
        int characters = chars.length;
        int nowhites = characters;
		int words = 0;
		char space = chars[characters-1];
		if (characters != 0 &&
            space != ' ' &&
            space != '\n' &&
            space != '\r' &&
            space != '\t' &&
            space != '\u3000' &&
            space != '\u00A0') {
			words = 1;
		}
		boolean word = false;
		
		for (int i = 0; i < chars.length; i++) {
			switch(chars[i]) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
			case '\u3000': //-- ideographic space
            case '\u00A0': //-- latin space
				nowhites--;
				if (word) {
					word = false;
					words++;
				}
				break;
			default:
				word = true;
				break;
			}
		}
        
        tcharacters += characters;
        tnowhites += nowhites;
        twords += words;
        return;
    }

	//-- cjkv word count: every ideograph, full-width form and CJK punctuation mark counts as a word
	public void doCJKVWordCount (String ctext) {
		// Whitespace is removed from the non-whitespace total as in doWordCount, but runs are not
		// counted. Latin letters add to the character totals and never to words. Example: "日本 ab"
		// gives 5 characters, 4 non-whitespace and 2 words.
		ctext = XMLHelper.parseTags(ctext);
		if (ctext == null || ctext.length() == 0) return;

		char chars[] = ctext.toCharArray();
		int characters = chars.length;
		int nowhites = characters;
		int words = 0;

		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			switch(c) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
			case '\u3000': //-- ideographic space
			case '\u00A0': //-- latin space
				nowhites--;
				break;
			default:
				// A character outside the Basic Multilingual Plane is tested by its full code
				// point at its first surrogate unit; the trailing unit alone is not an
				// ideograph, so the character counts once.
				int codepoint = Character.codePointAt(chars, i);
				boolean is_cjk = Character.isIdeographic(codepoint);
				boolean is_zenkaku = (codepoint >= 0xff00 && codepoint <= 0xffef);
				boolean is_punctuation = (c == '\u3001'
						|| c == '\u3002'
						|| c == '\u3010'
						|| c == '\u3011'
						|| c == '\u300c'
						|| c == '\u300d'
						|| c == '\u300e'
						|| c == '\u300f'
						|| c == '\u300a'
						|| c == '\u300b'
						|| c == '\u3008' //-- 〈
						|| c == '\u3009' //--〉
						|| c == '\u22ef'	//-- ⋯
						|| c == '\u2026' 	//--　…
						|| c == '\u2025'	//-- ‥ two-dot leader
						|| c == '\u303d'	//-- 〽 part alternation mark
						|| c == '\u301c'	//-- 〜	wave dash
						);
						
				if (is_cjk || is_punctuation || is_zenkaku) {
					words++;
				}
				break;
			}
		}

		tcharacters += characters;
		tnowhites += nowhites;
		twords += words;
		return;
	}

    /**
     * Clears only the counts. The billing rule and the last tprice are kept.
     */
    public void reset () {
        tcharacters = 0;
        tnowhites = 0;
        twords = 0;
    }
}
