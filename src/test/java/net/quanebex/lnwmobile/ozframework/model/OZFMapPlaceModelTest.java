package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFMapPlaceData;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OZFMapPlaceModelTest {
    private final List<OZFModelErrorType> results = new ArrayList<>();

    @Test
    public void givesThePlacesNearThePhotosNearestFirst() {
        OZFMapPlaceModel model = OZFMapPlaceModel.sharedInstance();
        model.addDelegate((OZFMapPlaceModelDelegate) (m, coordinate, errorType) -> results.add(errorType));
        model.requestRestaurantPlaceFromCoordinateswithAPIURL(new String[] {"37.5701,126.9899", "37.60,127.10"}, null);
        StandIn.waitFor("the places", () -> !results.isEmpty());

        assertEquals(OZFModelErrorType.None, results.get(0));
        List<String> names = new ArrayList<>();
        for (OZFMapPlaceData place : model.getRestaurantPlaceData()) {
            names.add(place.getName());
        }
        // The place in Chiang Mai is far from both photos.
        assertEquals(List.of("Old Town Noodles", "Riverside Cafe"), names);
        assertEquals("37.57", model.getRestaurantPlaceData()[0].getLatitude());
    }
}
