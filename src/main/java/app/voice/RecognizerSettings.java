/*
 * Holds the recognition options that VoiceRecognizerController copies onto the recognizer config
 * before each start, and carries them through a Parcel. The no-argument constructor sets defaults.
 * The Parcel constructor sets the same defaults, then overwrites each field that writeToParcel
 * wrote, reading them in the same order. Only punctuation and duration can change after creation.
 */
package app.voice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import kotlin.Pair;

public class RecognizerSettings implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor; newArray
     * only allocates and leaves every slot null.
     */
    public static final Creator<RecognizerSettings> CREATOR = new Creator<RecognizerSettings>() {
        @Override // android.os.Parcelable.Creator
        public RecognizerSettings createFromParcel(Parcel in) {
            return new RecognizerSettings(in);
        }

        @Override // android.os.Parcelable.Creator
        public RecognizerSettings[] newArray(int size) {
            return new RecognizerSettings[size];
        }
    };
    private DictationMode inputType;
    private UtteranceType recognitionMode;
    private VoiceInputMode searchMode;
    private ResultScope filterMode;
    private boolean offline;
    private boolean punctuated;
    /**
     * There is no setter in this class and the parcel form leaves it out, so it is null from both
     * constructors.
     */
    private List<Pair<String, String>> customWords;
    /**
     * Passed to setTimeoutMillis by the controller; stays 0 from the default constructor until
     * setDuration is called.
     */
    private int duration;

    RecognizerSettings() {
        inputType = DictationMode.SENTENCE;
        recognitionMode = UtteranceType.PHRASE;
        searchMode = VoiceInputMode.SEARCH;
        filterMode = ResultScope.NONE;
        offline = false;
        punctuated = true;
        customWords = null;
    }

    VoiceInputMode getSearchMode() {
        return this.searchMode;
    }

    DictationMode getInputType() {
        return this.inputType;
    }

    UtteranceType getRecognitionMode() {
        return this.recognitionMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums travel as ordinals, with -1 for null, so reordering or removing enum constants
        // changes what older parcels decode to.
        dest.writeInt(inputType == null ? -1 : inputType.ordinal());
        dest.writeInt(recognitionMode == null ? -1 : recognitionMode.ordinal());
        dest.writeInt(searchMode == null ? -1 : searchMode.ordinal());
        dest.writeInt(filterMode != null ? filterMode.ordinal() : -1);
        dest.writeByte(offline ? (byte) 1 : (byte) 0);
        dest.writeByte(punctuated ? (byte) 1 : (byte) 0);
        // The order is four ints, two bytes, then one int; the Parcel constructor must read them
        // in exactly this order.
        dest.writeInt(duration);
    }

    protected RecognizerSettings(Parcel in) {
        this.inputType = DictationMode.SENTENCE;
        this.recognitionMode = UtteranceType.PHRASE;
        this.searchMode = VoiceInputMode.SEARCH;
        this.filterMode = ResultScope.NONE;
        this.offline = false;
        this.punctuated = true;
        this.customWords = null;
        // A -1 yields null rather than the default assigned above, and an ordinal outside values()
        // throws ArrayIndexOutOfBoundsException.
        int tmpInputType = in.readInt();
        this.inputType = tmpInputType == -1 ? null : DictationMode.values()[tmpInputType];
        int tmpRecognitionMode = in.readInt();
        this.recognitionMode = tmpRecognitionMode == -1 ? null : UtteranceType.values()[tmpRecognitionMode];
        int tmpSearchMode = in.readInt();
        this.searchMode = tmpSearchMode == -1 ? null : VoiceInputMode.values()[tmpSearchMode];
        int tmpFilterMode = in.readInt();
        this.filterMode = tmpFilterMode != -1 ? ResultScope.values()[tmpFilterMode] : null;
        this.offline = in.readByte() != 0;
        this.punctuated = in.readByte() != 0;
        this.duration = in.readInt();
    }

    ResultScope getFilterMode() {
        return this.filterMode;
    }

    int getDuration() {
        return this.duration;
    }

    List<Pair<String, String>> getCustomWords() {
        return this.customWords;
    }

    boolean isPunctuated() {
        return this.punctuated;
    }

    boolean isOffline() {
        return this.offline;
    }

    void setPunctuated(boolean value) {
        this.punctuated = value;
    }

    void setDuration(int timeout) {
        this.duration = timeout;
    }
}
