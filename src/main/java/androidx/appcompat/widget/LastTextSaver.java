package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.taldevel.mobileprintutil.LetsTryData;

/**
 * Keeps the text typed on the try-data screen as "lastText", so that it shows again next time.
 */
public final class LastTextSaver implements TextWatcher {
    public final LetsTryData activity;
    public final int kind;

    public LastTextSaver(LetsTryData activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        activity.prefs.edit().putString("lastText", s.toString()).apply();
    }
}
