/*
 * Robolectric tests of the vehicle and image storage paths. A vehicle parsed from JSON is split
 * per image, stored, uploaded to a mock server and then removed from the repository. Image lists
 * parsed from JSON get ids that rise within each list and stay distinct across many parses.
 */
package jalvotor.sateiapp.domain.entity;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvotor.sateiapp.MainScreen;
import jalvotor.sateiapp.domain.entity.Image.Image;
import jalvotor.sateiapp.domain.entity.Image.ImageRepository;
import jalvotor.sateiapp.domain.entity.ImageList.ImageListFactory;
import jalvotor.sateiapp.domain.entity.vehicle.Vehicle;
import jalvotor.sateiapp.domain.entity.vehicle.VehicleFactory;
import jalvotor.sateiapp.domain.entity.vehicle.VehicleRepository;
import jalvotor.sateiapp.task.AsyncUploadVehicleEntityTask;

@RunWith(RobolectricTestRunner.class)
public class VehicleAndImageStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void vehiclesAreSplitStoredAndSentThenDeleted() throws Exception {
        // Of the three images only b lacks a dataURL. The assertions expect two parts, with c
        // heading the second, while the original vehicle keeps all three images.
        Vehicle vehicle = VehicleFactory.create("{\"vehicleNo\":\"V1\",\"imageSet\":{\"vehicleImageList\":["
                + "{\"key\":\"a\",\"dataURL\":\"data:,1\"},{\"key\":\"b\"},{\"key\":\"c\",\"dataURL\":\"data:,3\"}]}}");
        List<Vehicle> split = vehicle.splitByVehicleImage();
        assertEquals(2, split.size());
        assertEquals("c", split.get(1).getVehicleImageList().get(0).get("key"));
        assertEquals(3, vehicle.getVehicleImageList().size());

        VehicleRepository repository = new VehicleRepository(context);
        for (Vehicle part : split) {
            repository.store(part);
        }
        assertEquals(2, repository.findAll().size());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(200));
        // The app host is localhost:18080, as the start-page URL in MainActivityTest shows, so the
        // mock server must bind exactly that port. One 200 response is queued for each stored
        // part.
        server.start(18080);
        try {
            new AsyncUploadVehicleEntityTask(context).execute(repository.findAll());
            // The task works on a real thread, so the test polls the main looper until the
            // repository is empty before it inspects the requests.
            MainScreen.await(() -> repository.findAll().isEmpty());
            // takeRequest gives the first recorded request; its form body must carry the vehicle
            // JSON, including the vehicle number V1.
            String body = server.takeRequest().getBody().readUtf8();
            assertTrue(body.startsWith("action=patchUpdateImageContent&vehicleEntityJson="));
            assertTrue(body.contains("V1"));
            assertEquals(2, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void everyImageOfAListKeepsItsOwnIdInOrder() {
        ImageRepository repository = new ImageRepository(context);
        Set<Long> ids = new HashSet<>();
        // Each of the 50 rounds parses a fresh three-image list. Ids must rise within a list and
        // never repeat across rounds, so 150 distinct ids and 150 stored rows are expected.
        for (int round = 0; round < 50; round++) {
            // Ids are expected to be positive, since the first id of each list is compared against
            // 0.
            long previous = 0;
            for (Image image
                    : ImageListFactory.create("[{\"imageKey\":\"a\"},{\"imageKey\":\"b\"},{\"imageKey\":\"c\"}]").getImageList()) {
                assertTrue(image.getId() > previous);
                previous = image.getId();
                ids.add(image.getId());
                repository.store(image);
            }
        }
        assertEquals(150, ids.size());
        assertEquals(150, repository.findAll().size());
    }
}
