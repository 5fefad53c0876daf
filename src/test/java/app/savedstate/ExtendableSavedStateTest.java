/*
 * Round-trips ExtendableSavedState through a Parcel and checks that its named bundles and the
 * parent state survive, first with no named states and then with three.
 */
package app.savedstate;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @SuppressWarnings("unchecked")
    private static ExtendableSavedState throughParcel(ExtendableSavedState state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start so reading sees what was just written.
        parcel.setDataPosition(0);
        // The class-loader form of createFromParcel is used so the nested bundles can be read with
        // the test's class loader.
        ExtendableSavedState back = ((Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR)
                .createFromParcel(parcel, ExtendableSavedStateTest.class.getClassLoader());
        parcel.recycle();
        return back;
    }

    private static Bundle bundle(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }

    @Test
    public void namedBundlesAndParentStateComeBackWhole() {
        Bundle parent = bundle("parent", 7);
        assertEquals(0, throughParcel(new ExtendableSavedState(parent)).states.size());

        ExtendableSavedState state = new ExtendableSavedState(parent);
        state.states.put("first", bundle("a", 1));
        state.states.put("second", bundle("b", 2));
        state.states.put("third", bundle("c", 3));
        ExtendableSavedState back = throughParcel(state);
        assertEquals(3, back.states.size());
        assertEquals(1, back.states.get("first").getInt("a"));
        assertEquals(2, back.states.get("second").getInt("b"));
        assertEquals(3, back.states.get("third").getInt("c"));
        // The parent state passed to the constructor comes back as the super state.
        assertEquals(7, ((Bundle) back.getSuperState()).getInt("parent"));
    }
}
