/*
 * Copies a machine translation out of a page shown in a JavaFX WebEngine into the application's
 * target view. executeTransferJScript picks one reader by the page's host, and that reader pulls
 * the output text through a script or the DOM on the calling thread, and hands the text to the
 * Swing event thread with invokeLater. There, most readers turn <br> into a line break, strip the
 * remaining tags and unmask placeables before the result is stored as the web machine
 * translation. The compiled tag pattern is the only shared state.
 */
package linguist.browser;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.web.WebEngine;

import javax.swing.SwingUtilities;

import linguist.MainClass;
import linguist.Placeables;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLTextAreaElement;

/** 
 * Class to bind to JScript Editors
 */
public class JScriptEditorsBinder {
	/**
	 * Remove any kind of html from a text
	 */
	private static Pattern patternHTMLTags=Pattern.compile("<[^>]*>", Pattern.CASE_INSENSITIVE);	
	
	/**
	 * Detect the kind of tool which corresponds to a given uri (i.e. the tool one wants to get the translation from) and then start the appropriate search algorithm  
	 * @param uri the uri of the tool to be analyzed
	 */
	public static void executeTransferJScript(URI uri,WebEngine engine) {
		// EDITORS
		String host=uri.getHost();
		// getHost gives null for a URI without a host, so nothing is transferred then; a host that
		// matches no branch is ignored as well.
		if (host!=null) {
			// Only this branch matches by prefix, so any host beginning with that name is
			// accepted; the others need the exact host.
			if (host.startsWith("www.deepl.com")) {
				transferDeepL(engine);
			}	
			else if (host.equals("translate.google.com")) {
				transferGT(engine);
			}
			else if (host.equals("www.bing.com")) {
				transferBingTranslator(engine);
			}	
			else if (host.equals("fanyi.youdao.com")) {
				transferYoudaoTranslator(engine);
			}
			else if (host.equals("languagetool.org")) {
				transferLanguageTool(engine);
			}
			else if (host.equals("translate.systran.net")) {
				transferSystran(engine);
			}
			else if (host.equals("www.modernmt.com")) {
				transferModernMT(engine);
			}
		}
	}

	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferDeepL(WebEngine engine) {
		//execute js to search
		int i=0;
        // Reads the value property of the first element carrying all three class names, so the
        // output arrives as plain text and skips tag stripping.
        String result=(String)engine.executeScript("document.getElementsByClassName('lmt__textarea lmt__target_textarea lmt__textarea_base_style')["+i+"].value");
        // Null or empty output means no translation is there yet, and the target view is left
        // unchanged.
        if (result!=null&&result.length()>0) {
	        //update target
	    	SwingUtilities.invokeLater(new Runnable() {
	            // Runs later on the Swing event thread; result can be captured here because it is
	            // effectively final.
	            @Override 
	            public void run() {
	        		//visualize translation
	        		String segment=Placeables.unmaskTarget(result);
	        		//set in target (this is the MT of the web string so it is placed in a different field)
	        		MainClass.getMainView().getTargetView().setWebMachineTranslation(segment);
	            }
	        });
        }
	}
	
	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferModernMT(WebEngine engine) {
		//extract <textarea> tag
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(1);
		// item(1) takes the second textarea in document order as the output field.
		String result=elem.getValue();
        if (result!=null&&result.length()>0) {
	        //update target
	    	SwingUtilities.invokeLater(new Runnable() {
	            @Override 
	            public void run() {
	            	//remove some chars
	            	String r=result.replaceAll("<br>", "\n");
	            	//remove all html tags
	            	Matcher m=patternHTMLTags.matcher(r);
	            	// The pattern removes each run from '<' to the next '>', so a<br>b <i>c</i>
	            	// ends as a, a newline, then b c. The <br> replacement must come first, or the
	            	// breaks would be stripped as tags.
	            	r=m.replaceAll("").trim();
	            	//unmask any placeables
	        		String segment=Placeables.unmaskTarget(r);
	        		//set in target (this is the MT of the web string so it is placed in a different field)
	        		MainClass.getMainView().getTargetView().setWebMachineTranslation(segment);
	            }
	        });
        }
	}
	
	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferSystran(WebEngine engine) {
		int i=0;
        // innerHTML keeps the markup, which the Swing task then cleans.
        String result=(String)engine.executeScript("document.getElementsByClassName('htmlResultBox')["+i+"].innerHTML");
        if (result!=null&&result.length()>0) {
        	//update target
	    	SwingUtilities.invokeLater(new Runnable() {
	            @Override 
	            public void run() {
	            	//remove some chars
	            	String r=result.replaceAll("<br>", "\n");
	            	//remove all html tags
	            	Matcher m=patternHTMLTags.matcher(r);
	            	r=m.replaceAll("").trim();
	            	//unmask any placeables
	        		String segment=Placeables.unmaskTarget(r);
	        		//set in target (this is the MT of the web string so it is placed in a different field)
	        		MainClass.getMainView().getTargetView().setWebMachineTranslation(segment);
	            }
	        });
        }
	}
	
	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferGT(WebEngine engine) {
		int i=0;
        String result=(String)engine.executeScript("document.getElementsByClassName('ryNqvb')["+i+"].innerHTML");
        if (result!=null&&result.length()>0) {
        	//update target
	    	SwingUtilities.invokeLater(new Runnable() {
	            @Override 
	            public void run() {
	            	//remove some chars
	            	String r=result.replaceAll("<br>", "\n");
	            	//remove all html tags
	            	Matcher m=patternHTMLTags.matcher(r);
	            	r=m.replaceAll("").trim();
	            	//unmask any placeables
	        		String segment=Placeables.unmaskTarget(r);
	        		//set in target (this is the MT of the web string so it is placed in a different field)
	        		MainClass.getMainView().getTargetView().setWebMachineTranslation(segment);
	            }
	        });
        }
	}
	
	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferBingTranslator(WebEngine engine) {
		//execute js to search
        String result=(String)engine.executeScript("document.getElementById('tta_output_ta').value");
        if (result!=null&&result.length()>0) {
        	//update target
	    	SwingUtilities.invokeLater(new Runnable() {
	            @Override 
	            public void run() {
	            	//remove some chars
	            	String r=result.replaceAll("<br>", "\n");
	            	//remove all html tags
	            	Matcher m=patternHTMLTags.matcher(r);
	            	r=m.replaceAll("").trim();
	            	//unmask any placeables
	        		String segment=Placeables.unmaskTarget(r);
	        		//set in target (this is the MT of the web string so it is placed in a different field)
	        		MainClass.getMainView().getTargetView().setWebMachineTranslation(segment);
	            }
	        });
        }
	}

	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferYoudaoTranslator(WebEngine engine) {
        
		//Two id's can be used depending on the kind of translation
		String s=null;
		//checck if the translation was performed through a dictionary or a prompt
		Document doc=engine.getDocument();
	    // The output sits under one of two ids depending on the page layout; the DOM lookup comes
	    // first so the script only reads an id that exists.
	    Element elem=doc.getElementById("outputText");
	    if (elem!=null) {
	    	s=(String)engine.executeScript("document.getElementById('outputText').innerHTML");
	    }
	    else {
	    	elem=doc.getElementById("transTarget");
	    	if (elem!=null) {
		    	s=(String)engine.executeScript("document.getElementById('transTarget').innerHTML");
		    }
	    }
    	// s stays null when neither id exists, and that case stores nothing, like empty output.
    	if (s!=null&&s.length()>0) {
        	//update target
    		final String result=s;
	    	// s is reassigned above, so it is copied into the final result for the anonymous
	    	// Runnable to capture.
	    	SwingUtilities.invokeLater(new Runnable() {
	            @Override 
	            public void run() {
	            	//remove some chars
	            	String r=result.replaceAll("<br>", "\n");
	            	//remove all html tags
	            	Matcher m=patternHTMLTags.matcher(r);
	            	r=m.replaceAll("").trim();
	            	//unmask any placeables
	        		String segment=Placeables.unmaskTarget(r);
	        		//set in target (this is the MT of the web string so it is placed in a different field)
	        		MainClass.getMainView().getTargetView().setWebMachineTranslation(segment);
	            }
	        });
        }
    }
	
	/**
	 * Move to target
	 * @param engine
	 */
	private static void transferLanguageTool(WebEngine engine) {
		//get text through JS inclusion
		Document doc=engine.getDocument();
		if (doc!=null) {
			// The text lives inside an iframe, so the script returns that frame's own document.
			// Each later step is null-checked, and any missing piece ends the method without
			// storing anything.
			Document doc2=(Document)engine.executeScript("document.getElementById('checktext_ifr').contentWindow.document");
			if (doc2!=null) {
				Element elem=doc2.getElementById("tinymce");
				if (elem!=null) {
					// Only the first child of the editor body is read, so just its text is stored
					// when there are several.
					Node node=elem.getFirstChild();
					if (node!=null) {
						String s=node.getTextContent();
						// Here the text is stored on the Swing event thread, with no tag stripping
						// and no placeable unmasking.
						if (s!=null) {
							//store
							SwingUtilities.invokeLater(new Runnable() {
								@Override 
								public void run() {
									MainClass.getMainView().getTargetView().setWebMachineTranslation(s);
								}
							});
						}
					} 
				}
			}
		}
	}
	
}
