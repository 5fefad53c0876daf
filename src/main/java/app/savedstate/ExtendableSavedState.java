/*
 * View saved state that carries extra named `Bundle`s next to the parent state. It writes the
 * parent state, then the entry count, then all keys, then all bundles in the same order. The
 * parcel constructor reads them back in that order, so both sides must change together.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
  /**
   * Keyed by name, each entry holding one bundle.
   */
  public final SimpleArrayMap<String, Bundle> states;

  public ExtendableSavedState(@androidx.annotation.NonNull Parcelable parcelable) {
    super(parcelable);
    this.states = new SimpleArrayMap<>();
  }

  public ExtendableSavedState(@androidx.annotation.NonNull Parcel parcel, @androidx.annotation.Nullable ClassLoader classLoader) {
    super(parcel, classLoader);
    // The count is read first, because it sizes both arrays read after it.
    int size = parcel.readInt();
    String[] strArr = new String[size];
    // `readStringArray` fills a given array and needs its length to match what was written, which
    // the stored count provides.
    parcel.readStringArray(strArr);
    Bundle[] bundleArr = new Bundle[size];
    parcel.readTypedArray(bundleArr, Bundle.CREATOR);
    this.states = new SimpleArrayMap<>(size);
    for (int i = 0; i < size; i++) {
      // Keys and bundles are paired by index, as `writeToParcel` wrote them.
      this.states.put(strArr[i], bundleArr[i]);
    }
  }

  public String toString() {
    return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
  }

  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    int size = this.states.size();
    parcel.writeInt(size);
    String[] strArr = new String[size];
    Bundle[] bundleArr = new Bundle[size];
    for (int i = 0; i < size; i++) {
      strArr[i] = this.states.keyAt(i);
      bundleArr[i] = this.states.valueAt(i);
    }
    parcel.writeStringArray(strArr);
    // Bundles are written in key order, so index i matches key i on reading.
    parcel.writeTypedArray(bundleArr, 0);
  }

  /**
   * The class-loader variant lets the parent state be read with the caller's loader; the plain
   * variant passes null.
   */
  public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
    @Override // android.os.Parcelable.Creator
    public ExtendableSavedState createFromParcel(Parcel parcel) {
      return new ExtendableSavedState(parcel, null);
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
      return new ExtendableSavedState(parcel, classLoader);
    }

    @Override // android.os.Parcelable.Creator
    public ExtendableSavedState[] newArray(int size) {
      return new ExtendableSavedState[size];
    }
  };
}
