/*
 * A vehicle record pairs a numeric id, which is also its creation time, with a loose property map
 * parsed from JSON. The map's "imageSet" entry holds the named images and a "vehicleImageList".
 * Each method that returns a changed vehicle works on a deep copy made by clone, so the receiver
 * stays as it was. splitByVehicleImage chains updateVehicleImageList and numberingNewId to turn
 * one record into one copy per image, and all instances draw ids from one shared counter.
 */
package jalvotor.sateiapp.domain.entity.vehicle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Vehicle {

    private long createdTime;

    private Map<String, Object> properties;

    private static final AtomicLong lastId = new AtomicLong();

    public Vehicle (long createdTime, Map<String, Object> properties) {

        this.createdTime = createdTime;
        this.properties = properties;
    }

    public long getId() {

        return createdTime;
    }

    public Map<String, Object> getProperties() {

        // Returns the properties of a copy, so edits made by the caller never reach this vehicle.
        return clone().properties;
    }

    public Vehicle updateVehicleImageList(Map<String, Object> vehicleImage) {

        List<Map<String, Object>> vehicleImageList = new ArrayList<>();

        vehicleImageList.add(vehicleImage);

        // Only the copy's image set is overwritten; the receiver keeps its full list.
        Vehicle vehicle = clone();
        vehicle.getImageSet().put("vehicleImageList", vehicleImageList);

        return vehicle;
    }

    public Vehicle numberingNewId(){

        Vehicle vehicle = clone();
        vehicle.createdTime = createNewId();

        return vehicle;
    }

    /**
     * The current time in epoch milliseconds, raised past the previous id so that ids made within
     * one millisecond still differ and stay in creation order.
     */
    public static long createNewId(){

        // Example: if lastId is 1000 and the clock also reads 1000, the call stores and returns
        // 1001.
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getImageSet() {

        return (Map<String, Object>)properties.get("imageSet");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getVehicleImageList() {

        return (List<Map<String, Object>>)getImageSet().get("vehicleImageList");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getImageList() {

        List<Map<String, Object>> imageList = new ArrayList<>();

        Map<String, Object> imageSet = getImageSet();

        // Order is fixed: the five named slots first, then every entry of the vehicle image list;
        // an absent key adds a null entry.
        imageList.add((Map<String, Object>)imageSet.get("exteriorImage"));
        imageList.add((Map<String, Object>)imageSet.get("checkImage"));
        imageList.add((Map<String, Object>)imageSet.get("certImage"));
        imageList.add((Map<String, Object>)imageSet.get("recycleImage"));
        imageList.add((Map<String, Object>)imageSet.get("auctionImage"));
        imageList.addAll(getVehicleImageList());

        return imageList;
    }


    public List<Vehicle> splitByVehicleImage() {


        List<Vehicle> vehicleList = new ArrayList<>();

        for (Map<String, Object> vehicleImage : getVehicleImageList()) {

            // An image without a dataURL yields no vehicle, so a list of three with one lacking it
            // gives two vehicles, each holding only its own image and a fresh id.
            if (vehicleImage.get("dataURL") == null) continue;

            Vehicle vehicle = updateVehicleImageList(vehicleImage);
            vehicle = vehicle.numberingNewId();

            vehicleList.add(vehicle);
        }

        return vehicleList;
    }


    // deep copy via a JSON round trip
    @Override
    public Vehicle clone(){

        // Gson writes only the two instance fields and skips the static counter, so lastId stays
        // shared rather than copied.
        Gson gson = new Gson();

        String json = gson.toJson(this);

        return gson.fromJson(json, Vehicle.class);
    }
}
