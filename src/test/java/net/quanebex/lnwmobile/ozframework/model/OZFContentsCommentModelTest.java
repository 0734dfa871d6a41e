package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OZFContentsCommentModelTest {

    private final List<String> events = new ArrayList<>();
    private final OZFContentsCommentModelDelegate recorder = new OZFContentsCommentModelDelegate() {
        @Override
        public void commentModelDidReceiveWriteWithErrorType(OZFContentsCommentModel model, OZFModelErrorType errorType) {
            record("write " + errorType);
        }

        @Override
        public void commentModelDidReceiveModifyWithErrorType(OZFContentsCommentModel model, OZFModelErrorType errorType) {
            record("modify " + errorType);
        }

        @Override
        public void commentModelDidReceiveDeleteWithCommentSeqErrorType(OZFContentsCommentModel model, int commentSeq, OZFModelErrorType errorType) {
            record("delete " + errorType);
        }

        @Override
        public void commentModelDidReceiveReadWithErrorType(OZFContentsCommentModel model, OZFModelErrorType errorType) {
            record("read " + errorType);
        }

        @Override
        public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType errorType) {
            record("list " + errorType);
        }
    };

    private void record(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    private void await(String event) {
        StandIn.waitFor(event, () -> {
            synchronized (events) {
                return events.remove(event);
            }
        });
    }

    @Test
    public void aRatedCommentIsListedFirstWithItsRating() {
        OZFTKInterface network = OZFTKInterface.sharedInstance();
        network.setRetry(true);
        network.connect();
        StandIn.waitFor("a connection", network::isConnected);
        OZFClientSessionModel session = OZFClientSessionModel.sharedInstance();
        session.requestClientSessionOfClientUserNicknameAndPIN("Planner", "4321");
        StandIn.waitFor("signing in", () -> "Planner".equals(session.getNickname()));

        OZFContentsCampCompassCommentModel comments = OZFContentsCampCompassCommentModel.createInstance();
        comments.addDelegate(recorder);
        comments.setContentsSeq(11);
        comments.requestWrite(OZFCommentData.createInstanceWithContentsTypeAndContentSeqContentPoint(OZFContentsType.CampCompass, 11, "Lovely place", 4));
        await("write None");

        comments.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 20);
        await("list None");
        assertEquals(2, comments.getListDataCountOfSectionType(OZFListSectionType.Common));
        OZFCommentData mine = comments.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0);
        assertEquals(comments.getLastWriteSeq(), mine.getSeq());
        assertEquals(2, mine.getRowNumber());
        assertEquals(4, mine.getPoint());
        assertTrue(mine.getEditingPermit());
        OZFCommentData camper = comments.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 1);
        assertEquals(1, camper.getRowNumber());
        assertEquals(5, camper.getPoint());
        assertFalse(camper.getEditingPermit());
    }
}
