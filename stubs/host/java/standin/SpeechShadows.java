/*
 * Stand-in for the Microsoft speech service (com.microsoft.cognitiveservices.speech:client-sdk), whose AAR holds only
 * Android natives, so on the JVM its first call throws: Robolectric shadows of the SDK classes the app calls, listed
 * in src/test/resources/robolectric.properties. A synthesis writes the output file as a 16 kHz mono WAV tone whose
 * length follows the text spoken (the SSML's text); with a key or region other than those 78 hands out
 * (DictionaryApi), the service refuses and the file stays empty.
 */
package standin;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.IntRef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SpeechShadows {
    private static final int RATE = 16000;

    private SpeechShadows() {
    }

    @Implements(SpeechConfig.class)
    public static class ShadowSpeechConfig {
        String key;
        String region;

        /** The SDK's class loads its natives here. */
        @Implementation
        protected static void __staticinitializer__() {
        }

        @Implementation
        protected void __constructor__(long handle) {
        }

        @Implementation
        protected static SpeechConfig fromSubscription(String key, String region) {
            SpeechConfig config = ReflectionHelpers.callConstructor(SpeechConfig.class, ClassParameter.from(long.class, 0L));
            ShadowSpeechConfig shadow = Shadow.extract(config);
            shadow.key = key;
            shadow.region = region;
            return config;
        }

        /** Any format: the stand-in writes WAV. */
        @Implementation
        protected void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        }
    }

    @Implements(AudioConfig.class)
    public static class ShadowAudioConfig {
        String path;

        @Implementation
        protected void __constructor__(IntRef handle) {
        }

        @Implementation
        protected static AudioConfig fromWavFileOutput(String path) {
            AudioConfig config = ReflectionHelpers.callConstructor(AudioConfig.class, ClassParameter.from(IntRef.class, null));
            ((ShadowAudioConfig) Shadow.extract(config)).path = path;
            return config;
        }
    }

    @Implements(SpeechSynthesizer.class)
    public static class ShadowSpeechSynthesizer {
        private ShadowSpeechConfig config;
        private String path;

        @Implementation
        protected void __constructor__(SpeechConfig speechConfig, AudioConfig audioConfig) {
            config = Shadow.extract(speechConfig);
            path = ((ShadowAudioConfig) Shadow.extract(audioConfig)).path;
        }

        /** Speaks the SSML's text into the output file; the result is not kept (null). */
        @Implementation
        protected SpeechSynthesisResult SpeakSsml(String ssml) {
            String text = ssml.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            boolean known = DictionaryApi.SPEECH_KEY.equals(config.key) && DictionaryApi.SPEECH_REGION.equals(config.region);
            try (OutputStream out = new FileOutputStream(path)) {
                if (known && !text.isBlank()) {
                    out.write(tone(0.3 + 0.08 * text.replaceAll("\\s", "").length()));
                }
            } catch (IOException e) {
                // the service's answer could not be saved: no file
            }
            return null;
        }
    }

    /** A 440 Hz tone of the given seconds as a 16-bit mono WAV file. */
    static byte[] tone(double seconds) {
        int samples = (int) (seconds * RATE);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeText(wav, "RIFF");
        writeInt(wav, 36 + 2 * samples, 4);
        writeText(wav, "WAVEfmt ");
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 1, 2);
        writeInt(wav, RATE, 4);
        writeInt(wav, 2 * RATE, 4);
        writeInt(wav, 2, 2);
        writeInt(wav, 16, 2);
        writeText(wav, "data");
        writeInt(wav, 2 * samples, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(wav, (int) (0.3 * Short.MAX_VALUE * Math.sin(2 * Math.PI * 440 * i / RATE)), 2);
        }
        return wav.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) {
            out.write(c);
        }
    }

    /** Little-endian. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
