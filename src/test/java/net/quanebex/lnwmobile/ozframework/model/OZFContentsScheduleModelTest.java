package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsScheduleReadViewModel;

@RunWith(AppTestRunner.class)
public class OZFContentsScheduleModelTest {

    private final OZFContentsScheduleModel model = OZFModelManager.sharedInstance().getContentsScheduleModel();
    private final List<OZFViewModelErrorCode> results = Collections.synchronizedList(new ArrayList<>());

    private static void signIn(String nickname, String pin) {
        OZFTKInterface.sharedInstance().connect();
        StandIn.waitFor("a connection", OZFTKInterface.sharedInstance()::isConnected);
        OZFClientSessionModel.sharedInstance().requestClientSessionOfClientUserNicknameAndPIN(nickname, pin);
        StandIn.waitFor("sign-in", () -> nickname.equals(OZFClientSessionModel.sharedInstance().getNickname()));
    }

    private OZFContentsScheduleReadViewModel read(int seq) {
        OZFContentsScheduleReadViewModel viewModel = OZFContentsScheduleReadViewModel.createInstanceWithContentsElementDataAndScheduleSeq(
                OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(OZFContentsType.MySchedule, ""), seq);
        results.clear();
        viewModel.setDelegate((vm, errorCode) -> results.add(errorCode));
        viewModel.refreshData();
        StandIn.waitFor("a schedule", () -> !results.isEmpty());
        return viewModel;
    }

    @Test
    public void listsOwnAndSharedSchedulesAndReadsOneWithItsSharedUsersButNotAnotherUsers() {
        signIn("Planner", "4321");
        model.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 20);
        StandIn.waitFor("the list", () -> model.getListDataCountOfSectionType(OZFListSectionType.Common) == 3);
        // Camper's Christmas dinner is shared with Planner; newest first, numbered down to 1.
        assertEquals("Christmas dinner", model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0).getSubject());
        assertEquals(1, model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 1).getSharedUserDataCount());
        assertEquals(1, model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 2).getRowNumber());
        assertTrue(model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 2).getScheduleDateOver());

        OZFContentsScheduleReadViewModel christmas = read(model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0).getSeq());
        assertEquals(OZFViewModelErrorCode.None, results.get(0));
        assertEquals("<p>At the camp kitchen.</p>", christmas.getContent());
        assertEquals(1, christmas.getSharedUserDataCount());
        assertEquals("Planner", christmas.getSharedUserNickNameOfIndex(0));

        signIn("Camper", "1111");
        read(model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 2).getSeq());
        assertEquals(OZFViewModelErrorCode.Undefined, results.get(0));
    }
}
