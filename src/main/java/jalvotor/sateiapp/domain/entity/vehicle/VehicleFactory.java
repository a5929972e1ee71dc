/*
 * Builds a Vehicle from the text of a JSON object, which Gson parses into a HashMap of properties.
 * The one-argument form takes a fresh id from Vehicle.createNewId, while the two-argument form
 * keeps the given id, as VehicleRepository.findAll does when it reloads stored files.
 */
package jalvotor.sateiapp.domain.entity.vehicle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class VehicleFactory {

    public static Vehicle create(String vehicleJson) {

        long createdTime = Vehicle.createNewId();

        Map<String, Object> properties = new Gson().fromJson(vehicleJson, new TypeToken<HashMap<String, Object>>(){}.getType());

        return new Vehicle(createdTime, properties);
    }

    public static Vehicle create(long createdTime, String vehicleJson) {

        Map<String, Object> properties = new Gson().fromJson(vehicleJson, new TypeToken<HashMap<String, Object>>(){}.getType());

        return new Vehicle(createdTime, properties);
    }

}
