package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;

/** The board models against the stand-in: lists, reads and posting. */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OZFContentsModelTest {

    private final List<String> events = new ArrayList<>();
    private final OZFContentsModelDelegate recorder = new OZFContentsModelDelegate() {
        @Override
        public void contentsModelDidReceiveDataWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType) {
            record("read", errorType);
        }

        @Override
        public void contentsModelDidReceivePostingContentDataWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType) {
            record("posting", errorType);
        }

        @Override
        public void contentsModelDidReceiveDeleteWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType) {
            record("delete", errorType);
        }

        @Override
        public void contentsModelDidReceiveEditorXMLWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType) {
            record("editor", errorType);
        }

        @Override
        public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType errorType) {
            record("list", errorType);
        }
    };

    private void record(String what, OZFModelErrorType errorType) {
        synchronized (events) {
            events.add(what + " " + errorType);
        }
    }

    /** Waits for the next answer of that kind and gives its error type. */
    private String next(String what) {
        StandIn.waitFor(what, () -> {
            synchronized (events) {
                return events.stream().anyMatch(e -> e.startsWith(what + " "));
            }
        });
        synchronized (events) {
            String event = events.stream().filter(e -> e.startsWith(what + " ")).findFirst().get();
            events.remove(event);
            return event.substring(what.length() + 1);
        }
    }

    private static void signIn(String nickname, String pin) {
        OZFClientSessionModel session = OZFClientSessionModel.sharedInstance();
        session.requestClientSessionOfClientUserNicknameAndPIN(nickname, pin);
        StandIn.waitFor("signing in " + nickname, () -> nickname.equals(session.getNickname()));
    }

    @Before
    public void connect() {
        OZFTKInterface network = OZFTKInterface.sharedInstance();
        network.setRetry(true);
        network.connect();
        StandIn.waitFor("a connection", network::isConnected);
    }

    @Test
    public void aHiddenQuestionIsStarsToOthersAndTheListPagesDownToRowOne() {
        signIn("Planner", "4321");
        OZFContentsQnAModel qna = OZFContentsQnAModel.createInstance();
        qna.addDelegate(recorder);
        qna.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 1);
        assertEquals("None", next("list"));
        OZFContentsListData question = qna.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0);
        assertEquals(2, question.getRowNumber());
        assertFalse(question.isReadable());

        qna.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 1);
        assertEquals("None", next("list"));
        OZFContentsListData answer = qna.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 1);
        assertEquals(1, answer.getRowNumber());
        assertEquals(1, answer.getDepth());
        assertFalse(answer.isReadable());

        signIn("Camper", "1111");
        qna.resetListDataAndRequest();
        qna.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 2);
        assertEquals("None", next("list"));
        question = qna.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0);
        assertTrue(question.isEditingPermit());
        assertEquals("I booked a tent for May and it is gone from my plans.", question.getContent());
        assertTrue(qna.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 1).isReadable());
    }

    @Test
    public void aNoticeIsReadInEachOfItsLanguagesAndCounted() {
        OZFContentsNoticeModel notice = OZFContentsNoticeModel.createInstance();
        notice.addDelegate(recorder);
        notice.requestContentDataOfContentSeq(1);
        assertEquals("None", next("read"));
        assertEquals(new HashSet<>(Arrays.asList("en", "ko")), new HashSet<>(Arrays.asList(notice.getContentDataLanguageCodes())));
        assertEquals("lnwmobile에 오신 것을 환영합니다", notice.getContentDataOfLanguageCodes("ko").getSubject());
        assertEquals("Welcome to lnwmobile", notice.getContentDataOfLanguageCodes("en").getSubject());
        StandIn.waitFor("the view count", () -> "13".equals(StandIn.server().store().value("SELECT views FROM posts WHERE seq = 1")));
    }

    @Test
    public void aTravelPostIsReadWithItsImageAtItsServerAddressAndCounted() {
        signIn("Planner", "4321");
        OZFContentsBlogModel blog = OZFContentsBlogModel.createInstance();
        blog.addDelegate(recorder);
        String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><document><specversion>TEXTSPEC03</specversion>"
                + "<context>Day one[/br]Rice &amp; fields<containerid>0</containerid></context><containers><container><id>0</id>"
                + "<type>image</type><filename>a.jpg</filename><source>sample_photo.png</source><fileuuid></fileuuid>"
                + "<mimetype>image/jpeg</mimetype></container></containers><serviceid>LNWMobile</serviceid><imageurl></imageurl>"
                + "<boardid>06</boardid><contentsid></contentsid><parentid></parentid></document>";
        blog.requestPostingContentWithCountryCodeLanguageCodeIsHiddenSubjectEditorXMLTags("KOR", "en", false, "Rice terraces", xml, new String[0]);
        assertEquals("None", next("posting"));

        blog.requestContentDataOfContentSeq(blog.getPostingContentSeq());
        assertEquals("None", next("read"));
        OZFContentsContentData post = blog.getContentDataOfLanguageCodes("en");
        assertTrue(post.isEditingPermit());
        assertEquals("<p>Day one<br>Rice &amp; fields<img src=\"" + StandIn.server().httpBase() + "image/file/sample_photo.png\"></p>",
                post.getContent());
        StandIn.waitFor("the view count", () -> "1".equals(StandIn.server().store().value("SELECT views FROM posts WHERE seq = ?", blog.getPostingContentSeq())));
    }
}
