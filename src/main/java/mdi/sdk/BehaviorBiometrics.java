/*
 * Attaches a text watcher and a focus listener to each tracked field and appends one
 * comma-separated entry per change to shared lists. Readers such as autofillData take the same
 * lock as the listeners. Only counts and times are stored, not the typed text.
 */
package mdi.sdk;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records how the user types into the text fields that the host app hands over with track.
 * Recording and reading take the lock on this object.
 */
public final class BehaviorBiometrics {
  public static final BehaviorBiometrics instance = new BehaviorBiometrics();
  /** One entry per text change: field, time, characters added, characters removed. */
  public final List<String> textInputLog = new ArrayList<>();
  /** One entry per focus change: field, gained or lost, time. */
  public final List<String> inputFocusLog = new ArrayList<>();
  /**
   * Insertion order is kept, and a field filled twice appears once.
   */
  private final Set<String> autofilledFields = new LinkedHashSet<>();

  public void track(TextView field, final String name) {
    field.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        synchronized(BehaviorBiometrics.this) {
          // Example: typing J into an empty field logs name,<millis>,1,0; setting 16 characters
          // logs card,<millis>,16,0.
          textInputLog.add(name + "," + DataUtils.now().getTime() + "," + count + "," + before);
          // Several characters arriving in one change is how autofill fills a field.
          if (count > 1) {
            autofilledFields.add(name);
          }
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // This replaces any focus listener the field already had, while the text watcher is added
    // beside any others.
    field.setOnFocusChangeListener((View v, boolean hasFocus) -> {
      synchronized(BehaviorBiometrics.this) {
        inputFocusLog.add(name + "," + (hasFocus ? "gained" : "lost") + "," + DataUtils.now().getTime());
      }
    });
  }

  /**
   * The fields that autofill filled, joined with commas.
   */
  public synchronized String autofillData() {
    return DataUtils.join(",", this.autofilledFields);
  }
}
