package net.quanebex.ozapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketCodecTest {

    @Test
    public void lnwInterfaceItemsSurviveEncodingWithAMultiByteCount() {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 200; i++) {
            items.add("항목 " + i + " ü");
        }
        OZFLNWInterface packet = new OZFLNWInterface();
        packet.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationSend);
        packet.setItemList(items);

        OZFLNWInterface decoded = new OZFLNWInterface(packet.getPacket());

        assertEquals(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationSend, decoded.getFunctinoID());
        assertEquals(items, decoded.getItemList());
    }

    @Test
    public void dimensionTableSurvivesEncodingAndAnEmptyTableComesBackNull() {
        List<List<String>> table = new ArrayList<List<String>>();
        for (int i = 0; i < 70; i++) {
            table.add(Arrays.asList(String.valueOf(-i), "제목 " + i, ""));
        }
        OZFDimension packet = new OZFDimension();
        packet.setQueryID("LNWMOBI0SCT010");
        packet.setTable(table);

        OZFDimension decoded = new OZFDimension(packet.getPacket());
        assertEquals("LNWMOBI0SCT010", decoded.getQueryID());
        assertEquals(table, decoded.getTable());

        packet = new OZFDimension();
        packet.setQueryID("LNWMOBI0SIT000");
        packet.setTable(new ArrayList<List<String>>());
        assertNull(new OZFDimension(packet.getPacket()).getTable());
    }

    @Test(expected = RuntimeException.class)
    public void dimensionRefusesAQueryIdOfFourteenCharactersButMoreBytes() {
        new OZFDimension().setQueryID("LNWMOBI0SCT01한");
    }
}
