/*
 * Sets transferMessage from AppPreferences.inputMethod: 0 gives the copy wording and 1 the select
 * wording.
 */
package linguist;

/**
 * Creates messages depending on the input method.
 */
public class Messages {
    
    public static String transferMessage;
    
    
    public static void setMessages(){
            // Any other inputMethod leaves the previous message in place, or null if none was ever
            // set.
            if(AppPreferences.inputMethod==0){
                transferMessage = "Copy a phrase to learn in your screen (e.g. on a website), or choose a vocabulary set in the Learn menu.";
            }
            else if(AppPreferences.inputMethod==1){
                transferMessage = "Select a phrase to learn in your screen (e.g. on a website), or choose a vocabulary set in the Learn menu.";
            }
    }
}
