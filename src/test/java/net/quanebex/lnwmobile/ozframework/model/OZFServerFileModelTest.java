package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFServerFileData;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OZFServerFileModelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Long> positions = new ArrayList<>();
    private final List<OZFServerFileData> results = new ArrayList<>();
    private OZFModelErrorType error;

    @Test
    public void uploadsInBlocksAndTheStoredFileIsServedAtItsPath() throws Exception {
        OZFTKInterface network = OZFTKInterface.sharedInstance();
        network.setRetry(true);
        network.connect();
        StandIn.waitFor("a connection", network::isConnected);

        byte[] bytes = new byte[25000];
        new Random(7).nextBytes(bytes);
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), bytes);

        OZFServerFileModel model = OZFServerFileModel.sharedInstance();
        model.addDelegate(new OZFServerFileModelDelegate() {
            @Override
            public void serverFileModelDidUploadWithSerialServerFileErrorType(OZFServerFileModel m, int serial, OZFServerFileData data, OZFModelErrorType errorType) {
                error = errorType;
                results.add(data);
            }

            @Override
            public void serverFileModelDidUploadProgressWithSerialPositionSize(OZFServerFileModel m, int serial, long position, long size) {
                positions.add(position);
            }
        });
        assertTrue(model.requestUploadFileSerial(file.getPath(), model.createRequestSerial()));
        StandIn.waitFor("the upload's result", () -> !results.isEmpty());

        assertEquals(OZFModelErrorType.None, error);
        assertEquals(List.of(10240L, 20480L), positions);
        OZFServerFileData data = results.get(0);
        assertEquals(25000, data.getSize());
        try (InputStream in = new URL(Global.IMAGE_URL + Global.FILE_LINK + data.getPath()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
