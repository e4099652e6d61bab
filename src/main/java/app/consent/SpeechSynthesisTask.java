/*
 * Synthesizes one word to an audio file in the background with the Azure Speech SDK, then asks the
 * listener's dictionary to show its entry once synthesis is done.
 */
package app.consent;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.Dictionary;

import app.textbook.ui.DictionaryHolder;
import app.util.ViewUtils;

import java.io.File;

public class SpeechSynthesisTask extends AsyncTask<String, Integer, String> {
    public final SpeechTaskListener listener;

    public interface SpeechTaskListener {
    }

    public SpeechSynthesisTask(SpeechTaskListener listener) {
        this.listener = listener;
    }

    @Override
    public String doInBackground(String... params) {
        // params must hold, in order, the subscription key, the service region, the output file
        // path and the word; fewer than four throws ArrayIndexOutOfBoundsException.
        String subscriptionKey = params[0];
        String serviceRegion = params[1];
        String outputFile = params[2];
        String word = params[3];
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, serviceRegion);
        speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        AudioConfig audioConfig = AudioConfig.fromWavFileOutput(outputFile);

        // The word is placed inside a prosody element that slows the speech by 20 percent and
        // lowers the pitch by 8 percent.
        String ssml = ViewUtils.concat3("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\"><voice name=\"en-US-GuyNeural\"><mstts:express-as style=\"newscast\"><prosody rate=\"-20%\" pitch=\"-8%\">",
                word,
                "</prosody></mstts:express-as></voice></speak>");

        SpeechSynthesizer speechSynthesizer = new SpeechSynthesizer(speechConfig, audioConfig);

        // The finally block closes the synthesizer, audio and config objects even when SpeakSsml
        // throws; the exception then propagates out of doInBackground.
        try {
            speechSynthesizer.SpeakSsml(ssml);
        } finally {
            speechSynthesizer.close();
            audioConfig.close();
            speechConfig.close();
        }

        // Remove an empty output file left behind by a failed synthesis
        File file = new File(outputFile);
        if (file.isFile() && file.length() <= 0 && file.exists()) {
            if (!file.delete()) {
                // A failed delete is reported as FAIL DELFILE; every other outcome returns null.
                return "FAIL DELFILE";
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(String s) {
        if (listener != null) {
            // The listener must be a DictionaryHolder, or this cast throws. The entry is shown
            // only while the dictionary is not paused.
            Dictionary dictionary = ((DictionaryHolder) listener).dictionary;
            if (!dictionary.isPaused) {
                dictionary.showEntry(MainApp.currentBook.dictionary);
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            DictionaryHolder holder = (DictionaryHolder) listener;
        }
    }
}
