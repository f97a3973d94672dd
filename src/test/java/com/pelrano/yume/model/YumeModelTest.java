/*
 * Checks, under Robolectric, two things the model classes must keep. A YumeCountriesManager put in
 * an Intent must survive a round trip through a Parcel. Two YumeItems parsed from different JSON
 * with the same itemId must count as one in a HashSet.
 */
package com.pelrano.yume.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class YumeModelTest {

    @Test
    public void theCountriesComeBackFromAnIntent() {
        YumeCountriesManager manager = new YumeCountriesManager();
        manager.setCountries(new ArrayList<YumeCountry>(Arrays.asList(new YumeCountry(3, "Francia"))));
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra(YumeCountriesManager.COUNTRIES_PARCELABLE, manager).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began; without this,
        // createFromParcel would read from past the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Extras are unparcelled with this class loader so that the app's own Parcelable class can
        // be found when the manager is read back.
        received.setExtrasClassLoader(YumeCountriesManager.class.getClassLoader());
        YumeCountriesManager back = received.getParcelableExtra(YumeCountriesManager.COUNTRIES_PARCELABLE);
        assertEquals("Francia", back.getNameForId(3));
    }

    @Test
    public void anItemIsFoundInASetByItsId() {
        HashSet<YumeItem> seen = new HashSet<YumeItem>();
        seen.add(new Gson().fromJson("{\"itemId\":7,\"name\":\"Lamp\"}", YumeItem.class));
        assertTrue(seen.contains(new Gson().fromJson("{\"itemId\":7}", YumeItem.class)));
    }
}
