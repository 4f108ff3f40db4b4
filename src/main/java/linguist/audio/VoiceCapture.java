/*
 * Records speech from the default microphone and handles WAV data for the AI calls. captureMic
 * reads 16 kHz, 16-bit, mono, signed little-endian PCM into memory, uses isSilent to decide when
 * to stop, wraps the bytes in a WAV header with convertPcmToWav and returns them base64-encoded.
 * The open line is held in a static field so isRunning and stopCapture can act on a recording from
 * another caller. playAIResponse decodes base64 audio and plays it as raw 24 kHz PCM, blocking
 * until it finishes.
 */
package linguist.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

public class VoiceCapture {
    
    /**
     * Each 4096-byte read holds 2048 samples, about 128 ms at this rate.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Threshold on the average absolute sample value per buffer, out of a 16-bit range of 0 to
     * 32768.
     */
    private static final int SILENCE_THRESHOLD = 500;
    /**
     * Milliseconds of continuous silence that end a recording.
     */
    private static final int SILENCE_DURATION = 3000;
    private static TargetDataLine microphone;
    
    /**
     * Returns base64 WAV, or null when the line is unsupported, an exception occurs, or no buffer
     * ever rose above the silence threshold. Because lastSoundTime starts at the start time, three
     * seconds of silence at the beginning also ends the recording.
     */
    public static String captureMic() {
        try {

            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            if (!AudioSystem.isLineSupported(info)) {
                System.out.println("Microphone not supported!");
                return null;
            }

            microphone = (TargetDataLine) AudioSystem.getLine(info);
            microphone.open(format);
            microphone.start();

            System.out.println("Recording...");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            
            long lastSoundTime = System.currentTimeMillis();
            long startSountTime = lastSoundTime;
            boolean soundDetected = false;

            // record until silence lasts long enough or sound has gone on for 30 seconds
            while (true) {
                int bytesRead = microphone.read(buffer, 0, buffer.length);
                if (bytesRead <= 0 && !microphone.isOpen()) {
                    break;
                }
                // Silent buffers are kept too, so the trailing silence is part of the returned
                // audio.
                out.write(buffer, 0, bytesRead);

                if (isSilent(buffer)) {
                    if (System.currentTimeMillis() - lastSoundTime > SILENCE_DURATION) {
                        break;
                    }
                } else {
                    lastSoundTime = System.currentTimeMillis();
                    soundDetected = true;
                    long diff = lastSoundTime - startSountTime;
                    // The 30-second cap is measured from the start and checked only on non-silent
                    // buffers.
                    if (diff > 1000 * 30) {
                        break;
                    }
                }
            }

            microphone.stop();
            microphone.close();
            System.out.println("Converting wave...");

            byte[] audioData = out.toByteArray();
            byte[] audioWav = convertPcmToWav(audioData, SAMPLE_RATE, 16, 1);
            String base64Wav = Base64.getEncoder().encodeToString(audioWav);
           
            System.out.println("Done.");
            
            if (soundDetected) {
                return base64Wav;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static boolean isRunning() {
        if (microphone!=null && microphone.isRunning()) {
            return true;
        }
        return false;
    }
    
    /**
     * Stops and closes the shared line if a recording is active; otherwise does nothing.
     */
    public static void stopCapture() {
        if (microphone!=null && microphone.isRunning()) {
            microphone.stop();
            microphone.close();
            System.out.println("Stopped recording");
        }
    }
    
    private static void saveToWav(byte[] audioData, AudioFormat format, String filename) throws IOException {
        
        ByteArrayInputStream bais = new ByteArrayInputStream(audioData);
        // Frame length is bytes divided by frame size: 32000 bytes of 16-bit mono give 16000
        // frames, one second at 16 kHz.
        AudioInputStream audioInputStream = new AudioInputStream(bais, format, audioData.length / format.getFrameSize());
        File wavFile = new File(filename);
        AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, wavFile);
        audioInputStream.close();
        System.out.println("WAV file saved: " + wavFile.getAbsolutePath());
        
    }

    private static String encodeWavToBase64(String filename) throws IOException, Exception {
        byte[] wavBytes = Files.readAllBytes(Paths.get(filename));
        return Base64.getEncoder().encodeToString(wavBytes);
    }
    
    // average amplitude of the 16-bit little-endian samples below the threshold
    private static boolean isSilent(byte[] buffer) {
        int sum = 0;
        for (int i = 0; i < buffer.length; i += 2) {
            // The high byte keeps its sign and the low byte is masked to unsigned: bytes 0x10,
            // 0xFF give (-1 << 8) | 0x10 = -240, counted as 240.
            int sample = (buffer[i + 1] << 8) | (buffer[i] & 0xFF);
            sum += Math.abs(sample);
        }
        // The whole buffer is averaged over its 2048 samples; the largest possible sum, 2048 ×
        // 32768, still fits in an int.
        int average = sum / (buffer.length / 2);
        return average < SILENCE_THRESHOLD;
    }
    
    /**
     * Plays the bytes as headerless 24 kHz, 16-bit, mono, signed little-endian PCM and polls every
     * 100 ms, so the calling thread is blocked until playback ends.
     */
    private static void playWavBytes(byte[] audioBytes) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
        AudioFormat format = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, 24000.0f, 16, 1, 2, 24000.0f, false
        );
        AudioInputStream audioStream = new AudioInputStream(bais, format, audioBytes.length / format.getFrameSize());
        Clip clip = AudioSystem.getClip();
        clip.open(audioStream);
        clip.start();
        System.out.println("Playing audio...");
        while (clip.isRunning()) {
            Thread.sleep(100);
        }
        clip.close();
        audioStream.close();
        System.out.println("Playback finished.");
    }
    
    public static void playAIResponse(String base64Audio) throws Exception {
        byte[] audioBytes = Base64.getDecoder().decode(base64Audio.getBytes("UTF-8"));
        playWavBytes(audioBytes);
    }
        
    /**
     * Puts the standard 44-byte RIFF/WAVE header before the PCM data. DataOutputStream writes
     * big-endian, so every number is byte-reversed to get the little-endian order WAV needs. For
     * 32000 bytes at 16000 Hz, 16 bits, 1 channel: byteRate 32000, block align 2, chunkSize 32036,
     * output 32044 bytes.
     */
    public static byte[] convertPcmToWav(byte[] pcmData, int sampleRate, int bitsPerSample, int channels) throws IOException {
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int subChunk2Size = pcmData.length;
        // 36 is the bytes after the RIFF size field other than the data: 4 for WAVE, 24 for the
        // fmt chunk and 8 for the data chunk header.
        int chunkSize = 36 + subChunk2Size;
        dataOutputStream.writeBytes("RIFF");
        dataOutputStream.writeInt(Integer.reverseBytes(chunkSize));
        dataOutputStream.writeBytes("WAVE");
        dataOutputStream.writeBytes("fmt ");
        dataOutputStream.writeInt(Integer.reverseBytes(16));
        // Audio format 1 marks uncompressed PCM; the 16 before it is the fmt chunk's body size.
        dataOutputStream.writeShort(Short.reverseBytes((short) 1));
        dataOutputStream.writeShort(Short.reverseBytes((short) channels));
        dataOutputStream.writeInt(Integer.reverseBytes(sampleRate));
        dataOutputStream.writeInt(Integer.reverseBytes(byteRate));
        dataOutputStream.writeShort(Short.reverseBytes((short) (channels * (bitsPerSample / 8))));
        dataOutputStream.writeShort(Short.reverseBytes((short) bitsPerSample));
        dataOutputStream.writeBytes("data");
        dataOutputStream.writeInt(Integer.reverseBytes(subChunk2Size));
        dataOutputStream.write(pcmData);
        dataOutputStream.flush();
        return outputStream.toByteArray();
    }    

}
