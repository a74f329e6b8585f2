package com.sytezo.frameworks.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks texts with Android's TextToSpeech, which is created on the first speak. Texts given
 * before it has initialised are kept and spoken once it reports success. An engine that fails to
 * initialise is released, so the next speak creates a new one.
 */
public class TtsWorker {
    private TextToSpeech textToSpeech;
    private Integer initStatus;
    private final List<String> pendingTexts = new ArrayList<>();
    private int textsBeingSpoken;
    private boolean shutdownWhenDone;

    public TtsWorker() {
    }

    /**
     * False when the engine refused the text.
     */
    public synchronized boolean speak(Context context, String text) {
        if (textToSpeech == null) {
            initStatus = null;
            textToSpeech = new TextToSpeech(context.getApplicationContext(), this::onInit);
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    onSpoken();
                }

                @Override
                public void onError(String utteranceId) {
                    onSpoken();
                }
            });
        }
        if (initStatus == null) {
            pendingTexts.add(text);
            return true;
        }
        return speakNow(text);
    }

    private boolean speakNow(String text) {
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text) == TextToSpeech.ERROR)
            return false;
        textsBeingSpoken++;
        return true;
    }

    private synchronized void onInit(int status) {
        initStatus = status;
        if (status != TextToSpeech.SUCCESS) {
            shutdown();
            return;
        }
        for (String text : pendingTexts)
            speakNow(text);
        pendingTexts.clear();
        shutdownIfDone();
    }

    private synchronized void onSpoken() {
        textsBeingSpoken--;
        shutdownIfDone();
    }

    private void shutdownIfDone() {
        if (shutdownWhenDone && initStatus != null && textsBeingSpoken <= 0)
            shutdown();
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
        textsBeingSpoken = 0;
    }

    /**
     * Releases the engine once it has spoken every text it was given.
     */
    public synchronized void shutdownWhenDone() {
        shutdownWhenDone = true;
        shutdownIfDone();
    }
}
