/*
 * Holds a Dictionary as a SpeechSynthesisTask.SpeechTaskListener and declares no listener methods
 * of its own.
 */
package app.textbook.ui;

import com.nordetor.mjxgnyyqsb.columns.Dictionary;

import app.consent.SpeechSynthesisTask;

public class DictionaryHolder implements SpeechSynthesisTask.SpeechTaskListener {

    public final Dictionary dictionary;

    public DictionaryHolder(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}
