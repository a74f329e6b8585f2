package com.sytezo.frameworks.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks texts with Android's TextToSpeech, which is created on the first speak. Texts given
 * before it has initialised are kept and spoken once it reports success.
 */
public class TtsWorker {
    private TextToSpeech textToSpeech;
    private Integer initStatus;
    private final List<String> pendingTexts = new ArrayList<>();

    public TtsWorker() {
    }

    /**
     * False when the engine failed to initialise or refused the text.
     */
    public synchronized boolean speak(Context context, String text) {
        if (textToSpeech == null) {
            initStatus = null;
            textToSpeech = new TextToSpeech(context.getApplicationContext(), this::onInit);
        }
        if (initStatus == null) {
            pendingTexts.add(text);
            return true;
        }
        return initStatus == TextToSpeech.SUCCESS
                && textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null) != TextToSpeech.ERROR;
    }

    private synchronized void onInit(int status) {
        initStatus = status;
        if (status == TextToSpeech.SUCCESS) {
            for (String text : pendingTexts)
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
        pendingTexts.clear();
    }

    /**
     * Stops any speech and releases the engine; the next speak creates a new one.
     */
    public synchronized void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        pendingTexts.clear();
    }
}
