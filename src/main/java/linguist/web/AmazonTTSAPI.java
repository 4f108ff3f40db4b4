/*
 * Wraps the Polly SDK client for two jobs: listing voices as display strings, and speaking a text
 * as MP3 played through JLayer. Both public calls read the credentials, region and engine from
 * AppPreferences. They create one PollyClient when first needed and reuse it until a service error
 * closes it; the next call then builds a new one. A voice is picked by its position in the
 * engine's DescribeVoices list, so talk relies on the service returning voices in the same order
 * getVoices saw.
 */
package linguist.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

import linguist.AppPreferences;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.polly.PollyClient;
import software.amazon.awssdk.services.polly.model.DescribeVoicesRequest;
import software.amazon.awssdk.services.polly.model.DescribeVoicesResponse;
import software.amazon.awssdk.services.polly.model.OutputFormat;
import software.amazon.awssdk.services.polly.model.PollyException;
import software.amazon.awssdk.services.polly.model.SynthesizeSpeechRequest;
import software.amazon.awssdk.services.polly.model.SynthesizeSpeechResponse;
import software.amazon.awssdk.services.polly.model.Voice;

class AmazonTTSAPI {

	/**
	 * The region and keys are read only when the client is built. Later changes in AppPreferences
	 * take effect only after the client is closed and rebuilt.
	 */
	private PollyClient pollyClient;
	/**
	 * Holds the last player so the next talk call can close it before starting new audio.
	 */
	private AdvancedPlayer player;
	
    private void validate(String text) throws Exception {
    }
    
	// talk with selected Polly voice 
	public void talk(String text, int voiceID) throws Exception {

		// The keys are checked before any network use. This RuntimeException reaches the catch in
		// AmazonTTS, which shows its message in the status label.
		if(AppPreferences.amazonAPIAccessKey.length() == 0)
			throw new RuntimeException("Please set the Amazon API access key"); //$NON-NLS-1$
		
		if(AppPreferences.amazonAPISecretKey.length() == 0)
			throw new RuntimeException("Please set the Amazon API secret key"); //$NON-NLS-1$
		
		// An empty region is replaced with a default and saved back to AppPreferences, so later
		// calls and the options dialog see it.
		if(AppPreferences.amazonAPIRegion.length() == 0)
			AppPreferences.amazonAPIRegion = "eu-central-1"; // Frankfurt by default  //$NON-NLS-1$

		if (player != null)
			player.close();
		
		if (pollyClient == null) {

	        AwsBasicCredentials awsBasicCreds = AwsBasicCredentials.create(AppPreferences.amazonAPIAccessKey, AppPreferences.amazonAPISecretKey);
	        StaticCredentialsProvider staticCreds = StaticCredentialsProvider.create(awsBasicCreds);
		    
		    Region region = Region.of(AppPreferences.amazonAPIRegion);
		    pollyClient = PollyClient.builder().credentialsProvider(staticCreds).region(region).build();
		}

		String engine = null;
		// Any engine value other than 1 means standard.
		if (AppPreferences.amazonPollyEngine == 1)
			engine = "neural"; //$NON-NLS-1$
		else engine = "standard"; //$NON-NLS-1$
		
        try {
            DescribeVoicesRequest describeVoiceRequest = DescribeVoicesRequest.builder().engine(engine).build();
            // The voice list is fetched on every talk call, so voiceID is resolved against the
            // current engine's list. An index past its end makes get throw
            // IndexOutOfBoundsException, which is not in the catch list, so it propagates and the
            // client stays open.
            DescribeVoicesResponse describeVoicesResult = pollyClient.describeVoices(describeVoiceRequest);

            Voice voice = describeVoicesResult.voices().get(voiceID);
            
            // The response stream is passed unread to the player, which decodes it while playing.
            InputStream stream = synthesize(text, voice, engine, OutputFormat.MP3);
            
            player = new AdvancedPlayer(stream, FactoryRegistry.systemRegistry().createAudioDevice());
         
            player.setPlayBackListener(new PlaybackListener() {
                public void playbackStarted(PlaybackEvent evt) {
                }
                public void playbackFinished(PlaybackEvent evt) {
                }
            });
            
            // play runs on the calling thread, which in AmazonTTS is the SwingWorker's background
            // thread.
            player.play();
            
        } catch(PollyException | JavaLayerException | IOException e) {
            System.err.println(e.getMessage());
            // After a service or playback failure the client is dropped, so the next call rebuilds
            // it with the current settings. The message is rewrapped as a checked Exception for
            // the caller's status label.
            if (pollyClient != null) {
            	pollyClient.close();
            	pollyClient = null;
            }
            throw new Exception(e.getMessage()); //$NON-NLS-1$
        }
	}
	
	public InputStream synthesize(String text, Voice voice, String engine, OutputFormat format) throws IOException {
        SynthesizeSpeechRequest synthReq = SynthesizeSpeechRequest
                .builder()
                .text(text)
                .voiceId(voice.id())
                .outputFormat(format)
                .engine(engine)
                .build();

        ResponseInputStream<SynthesizeSpeechResponse> synthRes = pollyClient.synthesizeSpeech(synthReq);

        // ResponseInputStream is itself an InputStream, so the response is returned as is for the
        // caller to read.
        return synthRes;
	}
	
	// Get Amazon Polly voices
	public String[] getVoices() throws Exception {
		
		if(AppPreferences.amazonAPIAccessKey.length() == 0)
			throw new RuntimeException("Please set the Amazon API access key"); //$NON-NLS-1$
		
		if(AppPreferences.amazonAPISecretKey.length() == 0)
			throw new RuntimeException("Please set the Amazon API secret key"); //$NON-NLS-1$
		
		if(AppPreferences.amazonAPIRegion.length() == 0)
			AppPreferences.amazonAPIRegion = "eu-central-1"; // Frankfurt by default  //$NON-NLS-1$
		
		if (pollyClient == null) {

	        AwsBasicCredentials awsBasicCreds = AwsBasicCredentials.create(AppPreferences.amazonAPIAccessKey, AppPreferences.amazonAPISecretKey);
	        StaticCredentialsProvider staticCreds = StaticCredentialsProvider.create(awsBasicCreds);
		    
		    Region region = Region.of(AppPreferences.amazonAPIRegion);
		    pollyClient = PollyClient.builder().credentialsProvider(staticCreds).region(region).build();
		}
		
	    String[] voiceNames = null;

		String engine = null;
		if (AppPreferences.amazonPollyEngine == 1)
			engine = "neural"; //$NON-NLS-1$
		else engine = "standard"; //$NON-NLS-1$
		
        try {
            DescribeVoicesRequest describeVoiceRequest = DescribeVoicesRequest.builder().engine(engine).build();
            DescribeVoicesResponse enUsVoicesResult = pollyClient.describeVoices(describeVoiceRequest);
   
            // Iteration follows the order the service returned, and the indexes that talk uses
            // refer to that order.
            Collection<Voice> voices = enUsVoicesResult.voices();
            Iterator<Voice> iterator = voices.iterator();
            
            voiceNames = new String[voices.size()];
            int i = 0;
            while(iterator.hasNext()) {
            	Voice voice = iterator.next();
            	String lang = voice.languageName();
            	String name = voice.name();
            	String gender = voice.genderAsString();
            	// Each entry has the form "<language>: <name>, <gender>". AmazonTTS sorts these
            	// strings for display.
            	voiceNames[i] = lang + ": " + name + ", " + gender;  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$ 
            	i++;
            }
            
        } catch(PollyException e) {
            System.err.println(e.getMessage());
       	 	
            // Only PollyException is caught here. The original message is printed, and the caller
            // gets a generic connection message instead.
            pollyClient.close();
            pollyClient = null;
            throw new Exception("Problem with the connection to Amazon Polly web service"); //$NON-NLS-1$
        } 
        
        return voiceNames;
    }
    
    // Close web service connection
    public void close() { 
    	// The field is set to null after closing, so a second call does nothing.
    	if (pollyClient != null) {
    		pollyClient.close();
    		pollyClient = null;
    	}
    }
}
