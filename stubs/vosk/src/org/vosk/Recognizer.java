/*
 * STAND-IN for the Vosk recognizer (org.vosk.Recognizer), with only the members VoiceController
 * calls. It does no acoustic recognition. Its rule, which a user or a test can produce through
 * the AudioRecord the app reads from:
 *   - each non-zero 16-bit sample carries one UTF-16 character of the spoken text;
 *   - a zero sample (silence) after some text ends the utterance.
 * When an utterance ends, acceptWaveForm returns true and getResult() gives {"text": "..."} in
 * which every word outside the grammar is "[unk]", as a grammar-bound recognizer reports it.
 * The README names it.
 */
package org.vosk;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private final Set<String> grammar = new HashSet<>();
    private final StringBuilder heard = new StringBuilder();
    private String result = "";

    /** grammar is a JSON array of the words this recognizer may return. */
    public Recognizer(Model model, float sampleRate, String grammar) throws JSONException {
        JSONArray words = new JSONArray(grammar);
        for (int i = 0; i < words.length(); i++) {
            this.grammar.add(words.getString(i));
        }
    }

    /** Feeds n samples; true when an utterance ended in them (the last one, if several did). */
    public boolean acceptWaveForm(short[] data, int n) {
        boolean ended = false;
        for (int i = 0; i < n; i++) {
            if (data[i] != 0) {
                heard.append((char) data[i]);
            } else if (heard.length() > 0) {
                result = keepGrammarWords(heard.toString());
                heard.setLength(0);
                ended = true;
            }
        }
        return ended;
    }

    /** The last ended utterance as {"text": "..."}; it is handed out once. */
    public String getResult() {
        String text = result;
        result = "";
        try {
            return new JSONObject().put("text", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops what was heard and not yet handed out. */
    public void reset() {
        heard.setLength(0);
        result = "";
    }

    @Override
    public void close() {
        reset();
    }

    private String keepGrammarWords(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(grammar.contains(word) ? word : "[unk]");
        }
        return out.toString();
    }
}
