/*
 * Pushes a search term into a page shown in a JavaFX WebEngine and starts the search there.
 * executeSearchJScript chooses one helper by the page's host, and for one host also by the URI
 * path. Most helpers either set a field through the DOM and then click a button or submit an
 * element through a returned JSObject, or build a script with the term inside a single-quoted
 * literal. Terms placed in a literal are escaped first. executeFocusJScript separately focuses the
 * first textarea so the editor is visible to the user.
 */
package linguist.browser;

import java.net.URI;

import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * Class to apply javascript to an html document via WebEngine object  
 */
public class JScriptSearchExecutor {

	/**
	 * Method to set focus (mainly to make translation editor visible for user if available)  
	 * @param engine the engine holding the page
	 */
	public static void executeFocusJScript(WebEngine engine) {
		//get translation editor
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(0);
		// item(0) gives null when the page has no textarea, and then nothing is focused.
		if (elem!=null) {
			//set focus to visualize it to the user
			elem.focus();
		}
	}

	/**
	 * Detect the kind of tool which corresponds to a given uri (i.e. the tool one wants to search) and then start the appropriate search algorithm  
	 * @param uri the uri of the tool to be analyzed
	 * @param word the word or phrase one wants to be searched within the given webengine
	 */
	public static void executeSearchJScript(URI uri,String word,WebEngine engine) {
		// DICTIONARIES
		String host=uri.getHost();
		// A hostless URI gives a null host and starts no search, and hosts that match no branch
		// are ignored.
		if (host!=null) {
			if (host.equals("translate.google.com")) {
				searchGoogleTranslate(word,engine);
			}	
			// ***************   FORUMS ****************
			else if (host.equals("www.proz.com")) {
				//check which kind of search one wants to do (glossaries or questions from users)
				String s=uri.toString();
				// The full URI picks the search form; a URI on this host under any other path
				// starts nothing.
				if (s.startsWith("https://www.proz.com/search/")) {
					searchProzTerms(word,engine);
				}
				else if (s.startsWith("https://www.proz.com/kudoz/")) {
					searchProzQuestions(word,engine);
				}				
			}
			else if (host.startsWith("www.linguee.")) {
				searchLinguee(word,engine);
			}	
			else if (host.startsWith("www.deepl.com")) {
				searchDeepL(word,engine);
			}		
			else if (host.equals("www.bing.com")) {
				searchBingTranslator(word,engine);
			}
			else if (host.equals("fanyi.youdao.com")) {
				searchYoudaoTranslator(word,engine);
			}
			else if (host.equals("www.tm-town.com")) {
				searchTMTown(word,engine);
			}						
			// ***************   EDITORS ****************
			else if (host.startsWith("www.euroglotonline.nl")) {
				searchEuroglot(word,engine);
			}	
			else if (host.startsWith("languagetool.org")) {
				searchLanguageTool(word,engine);
			}	
			else if (host.startsWith("mymemory.translated.net")) {
				searchMyMemory(word,engine);
			}	
			else if (host.startsWith("www.modernmt.com")) {
				searchModernMT(word,engine);
			}	
			else if (host.startsWith("translate.systran.net")) {
				searchSystran(word,engine);
			}
		}
	}

	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchModernMT(String word,WebEngine engine) {
		//the value is set through the DOM, so the text needs no escaping
		//execute js to search
		int i=0;
		// Writes into the first textarea, focusing it before setValue so the page shows the field
		// being filled.
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(i);
		elem.focus();
    	elem.setValue(word);
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchSystran(String word,WebEngine engine) {
		//the value is set through the DOM, so the text needs no escaping
		//execute js to search
		int i=0;
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(i);
		elem.focus();
    	elem.setValue(word);
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchMyMemory(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			//get the text field 
			Element elem=doc.getElementById("text");
			if (elem!=null) {
				// setAttribute writes the field's value attribute through the DOM. No script
				// literal is built, so the term needs no escaping here.
				elem.setAttribute("value", word);
				// get the button and click on it
				JSObject js=(JSObject)engine.executeScript("document.getElementById('search-button')");
				if (js!=null) {
					//click on button
					js.call("click");
				}
			}
		}		
	}

	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchLanguageTool(String word,WebEngine engine) {
		//need to correct backslashes, quotes and line breaks for the js string literal
		word=word.replace("\\", "\\\\");
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again. For example, a\b'c becomes a\\b\'c inside the '...' literal.
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		word=word.replace("\r", "\\r");
		//execute js to search
		
		//apparently this editor does not use iframes
		int i=0;
		// Assigns textContent of the first element with both class names, so the page takes the
		// term as plain text rather than parsing it as markup.
		engine.executeScript("document.getElementsByClassName('lt-textarea__textarea welcome-editor__textarea')["+i+"].textContent='"+word+"'");
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchProzTerms(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			//get the text field 
			Element elem=doc.getElementById("term");
			if (elem!=null) {
				elem.setAttribute("value", word);
				// get the button and click on it
				JSObject js=(JSObject)engine.executeScript("document.getElementById('ksearch_submit')");
				if (js!=null) {
					//click on button
					js.call("click");
				}
			}
		}
	}

	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchProzQuestions(String word,WebEngine engine) {
		//need to correct backslashes, quotes and line breaks for the js string literal
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		word=word.replace("\r", "\\r");
		//execute js to search 
		int i=0;
		// Fills the first element named keyword_kudoz. The button clicked next is the third
		// element named submit (index 2) in document order.
		engine.executeScript("document.getElementsByName('keyword_kudoz')["+i+"].value='"+word+"'");
		// now get the button
		int j=2;
		JSObject js=(JSObject)engine.executeScript("document.getElementsByName('submit')["+j+"]");
		if (js!=null) {
			//click on button
			js.call("click");
		}
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchTMTown(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			//get the text field 
			Element elem=doc.getElementById("main_search_input");
			if (elem!=null) {
				elem.setAttribute("value", word);
				// get the form and submit it
				JSObject js=(JSObject)engine.executeScript("document.getElementById('search')");
				if (js!=null) {
					//submit the form
					js.call("submit");
				}
			}
		}
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchGoogleTranslate(String word,WebEngine engine) {
		//the value is set through the DOM, so the text needs no escaping
        int i=0;
		//extract <textarea> tag
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(i);
		elem.focus();
    	// setValue fires no page events, so keypress and change are dispatched below to let the
    	// page's scripts notice the new text.
    	elem.setValue(word);
		//needed to create new entries in target
		engine.executeScript("document.getElementsByTagName('textarea')["+i+"].dispatchEvent(new Event('keypress'))");
		engine.executeScript("document.getElementsByTagName('textarea')["+i+"].dispatchEvent(new Event('change'))");
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchBingTranslator(String word,WebEngine engine) {
		//the text is set through the DOM, so it needs no escaping
		
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("tta_input_ta");
			if (elem!=null) {
				//fill source 
				elem.setTextContent(word);
				//click on the source field
				JSObject js=(JSObject)engine.executeScript("document.getElementById('tta_input_ta')");
				if (js!=null) {
					js.call("click");
				}
			}
		}
	}

	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchDeepL(String word,WebEngine engine) {
		//need to correct backslashes, quotes and line breaks for the js string literal
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		word=word.replace("\r", "\\r");
		//execute js to search
		int i=0;
		// Assigning value from script fires no event, so a change event is dispatched next for the
		// page to react to the new text.
		engine.executeScript("document.getElementsByClassName('lmt__textarea lmt__source_textarea lmt__textarea_base_style')["+i+"].value='"+word+"'");
		//needed to create new entries in target
		engine.executeScript("document.getElementsByClassName('lmt__textarea lmt__source_textarea lmt__textarea_base_style')["+i+"].dispatchEvent(new Event('change'))");
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchLinguee(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			//get the text field 
			Element elem=doc.getElementById("queryinput");
			if (elem!=null) {
				elem.setAttribute("value", word);
				// get the button and click on it
				JSObject js=(JSObject)engine.executeScript("document.getElementsByTagName('button')[2]");
				if (js!=null) {
					//click on button
					js.call("click");
				}
			}
		}
	}
	
	/**
	 * Searching on dictionaries  
	 * @param word
	 */
	private static void searchEuroglot(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			//get the text field 
			Element elem=doc.getElementById("searchword");
			if (elem!=null) {
				elem.setAttribute("value", word);
				// get the button and click on it
				JSObject js=(JSObject)engine.executeScript("document.getElementById('searchbutton')");
				if (js!=null) {
					//click on button
					js.call("click");
				}
			}
		}
	}
	
	/**
	 * Searching on dictionaries  
	 */
	private static void searchYoudaoTranslator(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			//two layouts can be found: fill the source field and click on the matching button
		    Element elem=doc.getElementById("inputText");
		    // The inputText layout is tried first. Only when it is absent is inputOriginal tried,
		    // and each layout has its own button id.
		    if (elem!=null) {
		    	elem.setTextContent(word);
				JSObject js=(JSObject)engine.executeScript("document.getElementById('translateBtn')");
				if (js!=null) {
					//click on button
					js.call("click");
				}
			}
			else {
				elem=doc.getElementById("inputOriginal");
				if (elem!=null) {
					elem.setTextContent(word);
					JSObject js=(JSObject)engine.executeScript("document.getElementById('transMachine')");
					if (js!=null) {
						//click on button
						js.call("click");
					}
				}
			}
		}
	}
}
