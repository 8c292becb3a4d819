/*
 * Renders a verse's text to a WAV file with Android's TextToSpeech engine. The constructor creates
 * the engine and registers a completion listener: the progress listener on API 15 and later, and
 * the older completed listener otherwise. On success the listener records the finished file and
 * shuts the engine down. onInit switches to US English when the engine reports it available.
 * speakVerse builds the file name from the verse reference in a TACSS folder on external storage.
 * If that file already exists it only releases the engine; otherwise it empties the folder and
 * starts synthesis.
 */
package com.ixbetec.tacsundayschool.alarm;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Single use: the engine is shut down after the first finished or failed utterance, or when the
 * file already exists, so a new instance is needed per verse.
 */
public class AudioSynthesizer implements TextToSpeech.OnInitListener {
    /**
     * Created once in the constructor; after stopAndRelease it stays assigned but can no longer
     * synthesize.
     */
    private TextToSpeech tts;
    /**
     * Set by speakVerse before synthesis starts; the completion callbacks copy it into
     * lastFilePath.
     */
    private String currentFilePath;
    /**
     * Updated only on successful completion, so onError and the existing-file shortcut leave it
     * unchanged.
     */
    private String lastFilePath;

    public AudioSynthesizer(Context context) {
        tts = new TextToSpeech(context, this);
        // setOnUtteranceProgressListener exists from API 15 (ICE_CREAM_SANDWICH_MR1); older
        // versions only offer the completed listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    lastFilePath = currentFilePath;
                    stopAndRelease();
                }

                @Override
                public void onError(String utteranceId) {
                    stopAndRelease();
                }

                @Override
                public void onStart(String utteranceId) {
                }
            });
        } else {
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    lastFilePath = currentFilePath;
                    stopAndRelease();
                }
            });
        }
    }

    /**
     * Stops any synthesis in progress and shuts the engine down, which ends this instance's use.
     */
    private void stopAndRelease() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    public void speakVerse(String text, String verse) {

        HashMap<String, String> params = new HashMap<String, String>();
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File folder = new File(dir + "/TACSS/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The reference becomes both the utterance id and the file name. For example, "John
        // 3:16-17" gives "John 3 verse 16 to 17" and the file "John 3 verse 16 to 17.wav", the
        // same mapping MemoryAlarmReceiver.toAudioFileName applies.
        String utteranceId = verse.replace(":", " verse ").replace("-", " to ");
        currentFilePath = folder.getAbsolutePath() + "/" + utteranceId + ".wav";
        File file = new File(currentFilePath);
        // An already rendered file is reused, so the engine is released without synthesizing
        // anything.
        if (file.exists() && file.isFile()) {
            stopAndRelease();
            return;
        }
        // Only the current verse's audio file is kept
        File[] oldFiles = folder.listFiles();
        // listFiles returns null when the folder is not a directory or cannot be read, so nothing
        // is deleted in that case.
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                oldFile.delete();
            }
        }
        // The older completion listener is only called for utterances that carry
        // KEY_PARAM_UTTERANCE_ID.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        // 1.0 is normal speed, so 0.7 reads at 70 percent of it.
        tts.setSpeechRate(0.7f);
        // The spoken text is the verse, then the reference; "Jesus wept." with "John 11:35" is
        // spoken as "Jesus wept.. John 11 verse 35.  ".
        tts.synthesizeToFile(text + ". " + utteranceId + ".  ", params, currentFilePath);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Only an exact LANG_AVAILABLE result sets US English. The country-level results are
            // other codes, and in those cases the engine keeps its default language.
            if (tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE)
                tts.setLanguage(Locale.US);
        }
    }
}
