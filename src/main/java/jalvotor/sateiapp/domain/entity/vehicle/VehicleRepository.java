/*
 * Stores each vehicle as its own text file in the app-private "vehicle" directory, named by the
 * vehicle id plus ".txt" and holding its properties as JSON. findAll rebuilds every stored vehicle
 * from the file names and contents through VehicleFactory, and delete removes a file by id.
 */
package jalvotor.sateiapp.domain.entity.vehicle;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VehicleRepository {


    private static final String PATH_ROOT_DIR = "vehicle";

    private static final String IDENTIFIER = ".txt";

    private Context context;

    private File root;


    public VehicleRepository(Context context) {

        this.context = context;

        root = this.context.getDir(PATH_ROOT_DIR, Context.MODE_PRIVATE);
    }

    public void store(Vehicle vehicle) {

        String vehicleJson = new Gson().toJson(vehicle.getProperties());

        // Storing a vehicle whose id already has a file overwrites that file.
        File file = new File(root, vehicle.getId() + IDENTIFIER);

        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(vehicleJson);
        } catch (IOException e) {
            throw new RuntimeException("システムエラー", e);
        }
    }

    public List<Vehicle> findAll() {

        List<Vehicle> vehicleList = new ArrayList<>();

        for (File file : root.listFiles()) {
            // The id is recovered from the file name, so "12345.txt" gives 12345; a name that does
            // not follow this pattern makes parseLong throw.
            long createdTime = Long.parseLong(file.getName().replaceAll(IDENTIFIER, ""));

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                // Only the first line is read, which holds the whole JSON because Gson's default
                // output contains no line breaks.
                String vehicleJson = br.readLine();

                vehicleList.add(VehicleFactory.create(createdTime, vehicleJson));

            } catch (IOException e) {
                throw new RuntimeException("システムエラー", e);
            }
        }

        return vehicleList;
    }

    public void delete(long createdTime) {

        File file = new File(root, createdTime + IDENTIFIER);

        // A missing file is only logged and raises no error.
        if (file.exists()) {
            file.delete();
            return;
        }

        Log.i(VehicleRepository.class.getSimpleName(), file.getAbsolutePath() + " does not exist.");
    }

}
