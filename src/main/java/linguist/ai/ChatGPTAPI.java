/*
 * Sends requests to the chat-completions and speech endpoints and returns or plays the results.
 * audioPrompt and chat pick an API key, build the JSON body by string concatenation, POST it and
 * read back the first choice's message, adding the reported token usage to
 * AppPreferences.totalTokens. speak does the same against the speech endpoint, writes the returned
 * MP3 to a temporary file and plays it, keeping a map so the same request is replayed from disk.
 * The chosen key, the last reader, the audio streams and the current clip are held in fields,
 * which closeConnection, closeAudioConnection and later calls reuse.
 */
package linguist.ai;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.media.AudioClip;

import linguist.AppPreferences;
import linguist.EncryptUtils;
import linguist.audio.VoiceCapture;
import org.json.JSONArray;
import org.json.JSONObject;

class ChatGPTAPI {

    private String SERVICE_URL = System.getenv().getOrDefault("OPENAI_BASE_URL", "https://api.openai.com/v1") + "/chat/completions";
    private String TTS_URL = System.getenv().getOrDefault("OPENAI_BASE_URL", "https://api.openai.com/v1") + "/audio/speech";
    public static int tokens = 0;
    private BufferedReader input;

    private InputStream audioInput;
    private FileOutputStream audioOutput;
    private AudioClip playSound;
    private String APIKey = "";
    private File speechfile;
    private File tempSpeechDir;
    // spoken text + voice + model -> URI of the cached speech file
    private Map audioPathsMap;

    
    /**
     * Sends a base64 WAV recording, with an optional text prompt, as one user message and returns
     * the reply's transcript or text. The key is chosen in this order: the built-in decoded key
     * for prozPlusMember, then the user's own key, then the trial key with its token cap. If none
     * of these branches sets APIKey, the value left by an earlier call stays in use. The trial cap
     * is checked before the request, so the call that crosses the limit still goes through.
     */
    public String audioPrompt(String base64, String prompt, LinkedHashMap<String, String> contexts) throws Exception {
        if (AppPreferences.prozPlusMember) {
            if (APIKey == null || APIKey.length()==0) {
                // Decoded only once; the result stays in the APIKey field for later calls to any
                // method.
                APIKey = EncryptUtils.decodeKey("IxlZRrbhOc0pArgUBee1F9naIF8BNNF3jVeJWEPkBzeUDgmrOLaQWG8SXKOccU6tFKzI","KEY_PASSPHRASE_PLACEHOLDER");
            }
        } else if (AppPreferences.chatGPTAPIKey != null && AppPreferences.chatGPTAPIKey.length() > 0) {
            APIKey = AppPreferences.chatGPTAPIKey;

        } else if (AppPreferences.chatGPTAPIKeyTrail != null && AppPreferences.chatGPTAPIKeyTrail.length() > 0) {
            APIKey = AppPreferences.chatGPTAPIKeyTrail;
            if (AppPreferences.totalTokens > AppPreferences.tokensLimit) {
                throw new Exception("Tokens limit has been reached.");
            }
        }

        if (APIKey == null || APIKey.length()==0) {
            throw new Exception("Please set ChatGPT API key");
        }

        // quote escapes the string and wraps it in double quotes, so it can be spliced straight
        // into the JSON text.
        base64 = JSONObject.quote(base64);

        String p = "";
        if (prompt != null) {
            p = JSONObject.quote(prompt);
            // The trailing comma is needed because the input_audio part always follows inside the
            // same content array.
            p = "{ \"type\": \"text\", \"text\": "+ p +" },";
        }
        
        // only developer messages are passed along with the audio prompt
        StringBuilder roles = new StringBuilder();
        if (contexts != null) {
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                String r = entry.getKey();
                if (r.equals("developer")) {
                    String m = entry.getValue();
                    m = JSONObject.quote(m);
                    // Each developer entry becomes a separate message after the user message, in
                    // the map's insertion order; the leading comma joins it to the previous array
                    // element. Entries under any other key are left out of this request.
                    roles.append(", {\"role\": \"" + r + "\", \"content\": " + m + "}");
                }
            }
        }
            
        String modality = "\"modalities\": [\"text\"],";

        String s = "{\"model\": \"gpt-4o-mini-audio-preview\"," 
                + modality
                + "\"messages\": [{"
                + "\"role\": \"user\","
                + "\"content\": ["
                + p
                + "{ \"type\": \"input_audio\", \"input_audio\": {"
                + " \"data\": " + base64 + ","
                + " \"format\": \"wav\" }"
                + "}]"
                + "}" + roles.toString() + "]}";

        URL obj = new URL(SERVICE_URL);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);

        con.getOutputStream().write(s.getBytes("UTF-8"));
        String enc = con.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }
        InputStream is = con.getInputStream();
        String output;
        try (BufferedReader input = new BufferedReader(new InputStreamReader(is, enc))) {
            // Lines are joined with no separator, so newlines in the body are dropped before parsing;
            // an empty body makes get() throw NoSuchElementException.
            output = input.lines().reduce((a,b)->a+b).get();
        }
        JSONObject response = new JSONObject(output);

        JSONArray jarr = response.getJSONArray("choices");
        JSONObject choiceObject = jarr.getJSONObject(0);

        JSONObject messageObject = choiceObject.getJSONObject("message");
 
        String transcript;
        // When the message carries audio, its data is played and this call blocks until playback
        // ends before the transcript is returned.
        if (messageObject.has("audio")) {
            JSONObject audioObject = messageObject.getJSONObject("audio");
            if (audioObject.has("data")) {
                String data = audioObject.getString("data");
                if (data != null) {
                    VoiceCapture.playAIResponse(data);
                }
            }
            transcript = audioObject.getString("transcript");
        } else {
            transcript = messageObject.getString("content");
       }
 
        int tt = 0;
        if (response.has("usage")) {
            JSONObject usageObject = response.getJSONObject("usage");
            tt = usageObject.getInt("total_tokens");
            AppPreferences.totalTokens += tt;
        }

        return transcript;
    }
    
    
    /**
     * Sends text under the given role, preceded by every context entry, and returns the first
     * choice's content. The role and the context keys are inserted without escaping, so they must
     * not contain double quotes. A custom model from preferences applies only when the user's own
     * key is used; the other key paths keep the default model.
     */
    public String chat(String text, String role, LinkedHashMap<String, String> contexts) throws Exception {

        String model = "gpt-4o-mini";
        if (AppPreferences.prozPlusMember) {
            if (APIKey == null || APIKey.length()==0) {
                APIKey = EncryptUtils.decodeKey("IxlZRrbhOc0pArgUBee1F9naIF8BNNF3jVeJWEPkBzeUDgmrOLaQWG8SXKOccU6tFKzI","KEY_PASSPHRASE_PLACEHOLDER");
            }
        } else if (AppPreferences.chatGPTAPIKey != null && AppPreferences.chatGPTAPIKey.length() > 0) {
            APIKey = AppPreferences.chatGPTAPIKey;
            if (AppPreferences.chatGPTModel!=null && AppPreferences.chatGPTModel.length()>0) {
                model = AppPreferences.chatGPTModel;
            }
        } else if (AppPreferences.chatGPTAPIKeyTrail!=null && AppPreferences.chatGPTAPIKeyTrail.length()>0) {
            APIKey = AppPreferences.chatGPTAPIKeyTrail;
            if (AppPreferences.totalTokens > AppPreferences.tokensLimit) {
                throw new Exception("Tokens limit for text has been reached.");
            }
        }

        if (APIKey == null || APIKey.length()==0) {
            throw new Exception("Please set ChatGPT API key");
        }

        text = JSONObject.quote(text);
        StringBuilder sb = new StringBuilder("{\"model\": \"" + model + "\", \"messages\": [\n");
        if (contexts!=null) {
            for (Map.Entry<String, String> entry: contexts.entrySet()) {
                String r = entry.getKey();
                String m = entry.getValue();
                m = JSONObject.quote(m);
                // Entries go out in the LinkedHashMap's insertion order, each followed by a comma
                // so the final message can close the array.
                sb.append("{\"role\": \"" + r + "\", \"content\": " + m + "},\n");
            }
        }
        sb.append("{\"role\": \"" + role + "\", \"content\": " + text + "}]}");
        String s = sb.toString();

        URL obj = new URL(SERVICE_URL);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);

        con.getOutputStream().write(s.getBytes("UTF-8"));
        String enc = con.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }
        InputStream is = con.getInputStream();
        // Kept in the field so closeConnection can close it.
        input = new BufferedReader(new InputStreamReader(is, enc));
        String output = input.lines().reduce((a,b)->a+b).get();
        JSONObject response = new JSONObject(output);
        JSONArray jarr = response.getJSONArray("choices");
        JSONObject choiceObject = jarr.getJSONObject(0);
        JSONObject messageObject = choiceObject.getJSONObject("message");
        String content = messageObject.getString("content");

        if (response.has("usage")) {
            JSONObject usageObject = response.getJSONObject("usage");
            int tt = usageObject.getInt("total_tokens");
            AppPreferences.totalTokens += tt;
        }

        return content;
    }
    

    /**
     * Replays the file cached for this key and returns true; returns false when nothing is cached.
     * The map is created on first use, which also guarantees it exists when speak later stores
     * into it.
     */
    private boolean speakCache(String s) {
        if (audioPathsMap==null) {
            audioPathsMap = new HashMap<>();
        }
        String uri = (String)audioPathsMap.get(s);
        if (uri != null) {
            playSound = new AudioClip(uri);
            playSound.play();
            return true;
        }
        return false;
    }
    
    /**
     * Maximum input length in characters; enforced only when the trial key is in use.
     */
    private int spokenTextLimit = 500;
    
    /**
     * Turns text into speech and plays it, stopping any clip still playing first. With the trial
     * key the model is forced to the fixed one, and both the spoken-character cap and the
     * 500-character length limit apply. A repeated text, voice and model combination plays the
     * cached file instead of calling the service. instr is not part of the cache key, so a change
     * of instructions alone still replays the earlier audio.
     */
    public void speak(String text, String voice, String model, String instr) throws Exception {
        
        if (AppPreferences.chatGPTAPIKey != null && AppPreferences.chatGPTAPIKey.length() > 0) {
            APIKey = AppPreferences.chatGPTAPIKey;
           
        } else if (AppPreferences.chatGPTAPIKeyTrail != null && AppPreferences.chatGPTAPIKeyTrail.length()>0) {
            APIKey = AppPreferences.chatGPTAPIKeyTrail;
            model = "gpt-4o-mini-tts";
            if (AppPreferences.spokenCharacters > AppPreferences.ttsLimit) {
                throw new Exception("Characters limit for speech has been reached.");
            }
            if (text.length()>spokenTextLimit) {
                throw new Exception("The selected text is too long to speak.");
            }
        } 
        
        if (APIKey == null || APIKey.length()==0) {
            throw new RuntimeException("Please set ChatGPT API key");
        }

        if (playSound!=null && playSound.isPlaying()) {
            playSound.stop();
        }
        
        // The parts are joined with no separator before any quoting.
        String key = text + voice + model;
        boolean b = speakCache(key);
        if (b) {
            return;
        }
        
        text = JSONObject.quote(text);
        
        instr = JSONObject.quote(instr);
        String s = "{\"model\": \"" + model + "\", \"input\": "
            + text
            + ", \"voice\": \"" + voice + "\""
            + ", \"instructions\": " + instr + "}";
        
        URL obj = new URL(TTS_URL);
        // Non-200 statuses are read through getResponseCode below, so they become this method's
        // own error messages instead of a getInputStream exception.
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);

        con.getOutputStream().write(s.getBytes("UTF-8"));
        
        int response = con.getResponseCode();
        if (response == HttpURLConnection.HTTP_OK) {
            // The stream and the file output are left open in fields; closeAudioConnection closes
            // them.
            audioInput = con.getInputStream();
            if (tempSpeechDir==null) {
                tempSpeechDir = new File(AppPreferences.projectDirectory);
            }
            // Created in the project directory and removed when the JVM exits, so cached URIs
            // remain valid only for the current run.
            speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
            speechfile.deleteOnExit();
            audioOutput = new FileOutputStream(speechfile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = audioInput.read(buffer)) != -1) {
                audioOutput.write(buffer, 0, bytesRead);
            }
            
            String uri = speechfile.toURI().toURL().toString();
            playSound = new AudioClip(uri);
            playSound.play();
            
            audioPathsMap.put(key, uri);
            
            // text was quoted above, so the count includes the added quotes and escapes: "hello"
            // adds 7, not 5.
            AppPreferences.spokenCharacters += text.length();

        } else {
            String m;
            if (response == 429) {
                m = "Connection error 429 - too many requests in a short period of time.";
            } else {
                m = "Connection error "+response;
            }
            System.out.println("Error: "+response);
            throw new Exception(m);
        }
        
    }
    
    
    /**
     * Closes only the reader stored by chat; failures are printed, not thrown.
     */
    void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Closes the streams from the latest speak call; if closing audioInput throws, audioOutput is
     * not closed.
     */
    void closeAudioConnection() {
        try {
            if (audioInput != null) {
                    audioInput.close();
            }
            if (audioOutput != null) {
                audioOutput.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    

}
