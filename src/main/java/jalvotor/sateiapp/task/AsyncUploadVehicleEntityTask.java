/*
 * Posts each Vehicle's properties from the list in objects[0] as Gson JSON and removes that
 * vehicle from VehicleRepository right after postVehicle returns without throwing. A
 * ConnectException or RuntimeException stops the loop, is stored and cancels the task, so
 * onCancelled prints it. Vehicles already posted stay deleted and the rest remain stored.
 * doInBackground always returns null.
 */
package jalvotor.sateiapp.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.util.List;

import jalvotor.sateiapp.domain.entity.vehicle.Vehicle;
import jalvotor.sateiapp.domain.entity.vehicle.VehicleRepository;
import jalvotor.sateiapp.infra.api.dao.JalvotorApiClient;
import jalvotor.sateiapp.presentation.main.MainActivity;

/**
 * Description: 車両情報の送信実施.<br/>
 */
public class AsyncUploadVehicleEntityTask extends AsyncTask<Object, Void, Boolean> {
    private JalvotorApiClient jalvotorApiClient = new JalvotorApiClient(MainActivity.JALVOTOR_HOST);
    private VehicleRepository repository;
    private Context context;

    private Exception exception;

    public AsyncUploadVehicleEntityTask(Context context) {
        this.context = context;
        this.repository = new VehicleRepository(this.context);
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        try {
            List<Vehicle> vehicleList = (List<Vehicle>) objects[0];
            for (Vehicle vehicle : vehicleList) {
                String vehicleJson = new Gson().toJson(vehicle.getProperties());
                jalvotorApiClient.postVehicle(vehicleJson);
                // The delete depends only on postVehicle not throwing, not on any value it
                // returns.
                repository.delete(vehicle.getId());
            }

        } catch (ConnectException e) {
            this.exception = e;
            cancel(true);
        } catch (RuntimeException e) {
            this.exception = e;
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        exception.printStackTrace();
        exception = null;
    }

}
