/*
 * Fetches restaurant place data for a set of coordinates from a geodata HTTP service and passes
 * the outcome to registered delegates. A caller registers an OZFMapPlaceModelDelegate with
 * addDelegate, then calls requestRestaurantPlaceFromCoordinateswithAPIURL. That method builds a
 * JSON-array query string and hands it to requestRestaurant, which snapshots the delegates and
 * issues an asynchronous Retrofit GET. On reply the parsed list is stored in mapPlaceData before
 * the delegates are notified. The getters read that stored list, so they are meaningful only after
 * a delegate has been told OZFModelErrorType.None.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFMapPlaceData;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * OZ Framework Map Place Model
 */

public class OZFMapPlaceModel extends OZFModel {
    private static final String TAG = OZFMapPlaceModel.class.getSimpleName();
    /**
     * Snapshot of delegates taken when a request starts. Each new request overwrites it, and a
     * delegate added after a request began is not told that request's result.
     */
    private List<OZFModelDelegate> list;

    /**
     * Gson target for the response body: the "result" JSON array is mapped into mDatalist.
     */
    class PlaceData {
        @SerializedName("result")
        public List<OZFMapPlaceData> mDatalist;

        /**
         * Rebuilds JSON shaped as {"result":[...]} by reparsing each element's toString. An
         * element whose text fails to parse is printed and left out, and an empty list yields {}
         * because the key is only put inside the loop.
         */
        @Override
        public String toString(){

            JSONObject wrapperObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for(OZFMapPlaceData temp : mDatalist){
                try{
                    jsonArray.put(new JSONObject(temp.toString()));
                    wrapperObject.put("result", jsonArray);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return wrapperObject.toString();
        }
    }

    /**
     * The leading slash makes Retrofit resolve the path from the host root of the base URL. The
     * coordinates string is sent as an encoded query parameter.
     */
    public interface OZFRestApiGeoRetrofitInterface { // Retrofit 인터페이스
        @Headers("Accept: application/json")
        @GET("/geodata/restaurant/")
        Call<PlaceData> getgeo(@Query("coordinates") String query);
    }

    /**
     * Last successful result; it stays null until the first response with a body arrives.
     */
    private List<OZFMapPlaceData> mapPlaceData;

    private static final OZFMapPlaceModel ourInstance = new OZFMapPlaceModel();

    public static OZFMapPlaceModel sharedInstance() {
        return ourInstance;
    }

    /**
     * Private, so sharedInstance is the only way to reach the model.
     */
    private OZFMapPlaceModel() {

    }

    private void requestRestaurant(String baseUrl, String query) {

        list = getDelegates();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        OZFRestApiGeoRetrofitInterface api = retrofit.create(OZFRestApiGeoRetrofitInterface.class);
        // 통신 인터페이스 객체 생성

        Call<PlaceData> call = api.getgeo(query);
        //검색을 위한 query문 통신객체 생성

        call.enqueue(new Callback<PlaceData>() {
            @Override
            public void onResponse(Call<PlaceData> call, Response<PlaceData> response) {
                // 서버로 부터 응답 수신

                PlaceData placeData = response.body();

                // Retrofit gives a null body for non-2xx statuses, so those are reported as
                // Undefined, and the previous mapPlaceData stays in place.
                if (placeData != null){
                    mapPlaceData = placeData.mDatalist;
                    callOZFMapPlaceModelDelegate(OZFModelErrorType.None);

                }else{
                    Log.e("!!!", "onResponse :: response.body() is null");
                    callOZFMapPlaceModelDelegate(OZFModelErrorType.Undefined);
                }

            }

            @Override
            public void onFailure(Call<PlaceData> call, Throwable t) {
                //통신실패
                Log.e("!!!", "onFailure :: 정보받아오기 실패 :: " + t.getMessage());
                callOZFMapPlaceModelDelegate(OZFModelErrorType.Undefined);

            }
        });
    }

    /**
     * Notifies each delegate in the snapshot with null coordinates; delegates of any other type
     * are only logged.
     */
    private void callOZFMapPlaceModelDelegate(OZFModelErrorType resultType) {
        // delegate에 오류 여부 전송
        for (OZFModelDelegate y : list) {
            if (y instanceof OZFMapPlaceModelDelegate) {
                ((OZFMapPlaceModelDelegate) y).mapPlaceModeldidReceiveRestaurantPlaceDataFromCoordinateswithErrorType(ourInstance, null, resultType);
            } else {
                Log.w(TAG, "Wrong Delegate");
            }
        }
    }

    /**
     * Call only after a None notification: before then mapPlaceData is null, and size() would
     * throw.
     */
    public int getRestaurantPlaceDataCount() { //레스토랑 데이터 카운트 얻음
        return mapPlaceData.size();
    }

    public OZFMapPlaceData[] getRestaurantPlaceData() { //레스토랑 데이터 얻음
        OZFMapPlaceData[] array = new OZFMapPlaceData[mapPlaceData.size()];
        return mapPlaceData.toArray(array);
    }

    /**
     * Joins the coordinates into a JSON array string. For example, {"37.5","127.0"} becomes
     * ["37.5","127.0"], because the trailing comma is cut before the closing bracket is added. The
     * request always goes to Global.GEODATA_HTTP_REQUEST_SERVER.
     */
    public void requestRestaurantPlaceFromCoordinateswithAPIURL(String[] coordinates, String url) {
        String query = "[";

        for(String temp : coordinates){
            query += "\"" + temp + "\",";
        }
        query = query.substring(0, query.length() - 1);
        query += "]";

        requestRestaurant(Global.GEODATA_HTTP_REQUEST_SERVER, query);
    }

    @Override
    public void destroy() {

    }
}
