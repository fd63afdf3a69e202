/*
 * Checks the favourites store over one sequence of calls. Adding the same station twice keeps a
 * single entry, and a station can be found both by its URL and by itself. Removing both stations
 * leaves an empty array rather than null.
 */
package com.Talranor.TalranorAndroid.Favorites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Talranor.TalranorAndroid.WebRadio.WebRadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class FavoritesHelperTest {

    /**
     * Builds a station from a nine-field row with the name in the second field and the URL in the
     * seventh; only those two vary, so the two stations differ in both.
     */
    private static WebRadioStation station(String name, String url) {
        return new WebRadioStation(new String[] {"1", name, "City", "", "Land", "mp3", url, "", "Pop"});
    }

    @Test
    public void favouritesAreAddedOnceFoundAndRemoved() {
        FavoritesHelper helper = new FavoritesHelper(RuntimeEnvironment.getApplication());
        WebRadioStation one = station("One", "http://radio.example.com/one");
        WebRadioStation two = station("Two", "http://radio.example.com/two");

        helper.addRadioStation(one);
        helper.addRadioStation(two);
        // Adding one again must not grow the list, so the count below stays 2.
        helper.addRadioStation(one);
        assertEquals(2, helper.getRadioStations().length);
        assertTrue(helper.containsRadioStationUrl("http://radio.example.com/two"));

        helper.removeRadioStation(two);
        WebRadioStation[] left = helper.getRadioStations();
        assertEquals(1, left.length);
        assertEquals("One", left[0].getName());
        assertFalse(helper.containsRadioStation(two));

        helper.removeRadioStation(one);
        assertArrayEquals(new WebRadioStation[0], helper.getRadioStations());
    }
}
