package pt.landavex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

import pt.landavex.HostTest;
import pt.landavex.data.TitleData;
import pt.landavex.domain.TitleLedger;
import pt.landavex.network.TitlePackets;
import standin.Console;

class TitleServiceRequestTest extends HostTest {
    /** Each case: operation, then the payload with ' for " and %1$s the title's id,
     * %2$s the grant's (%3$s in capitals), %6$s Alice's. */
    private static final String[][] REFUSED = {
            // keys the operation does not take, and a repeated key
            {"list", "{'name':'Duke'}"}, {"create", "{'id':'%1$s','name':'Duke','description':''}"},
            {"delete", "{'titleId':'%1$s'}"}, {"grant", "{'selectedPlayer':'%6$s','titleId':'%1$s','days':0,'id':'%2$s'}"},
            {"list", "{'dPage':1,'dPage':1}"},
            // values other than a string where text is read and a plain integer where a number is
            {"list", "{'dSearch':null}"}, {"list", "{'dSearch':1}"}, {"list", "{'dPage':'1'}"},
            {"list", "{'dPage':01}"}, {"list", "{'dPage':1.0}"}, {"list", "{'dPage':12345678901}"},
            {"list", "{'dPage':2147483648}"}, {"list", "{'dPage':-1}"}, {"grant", "{'selectedPlayer':'%6$s','titleId':'%1$s','days':366}"},
            // ids that are not canonical UUIDs, or too long
            {"revoke", "{'id':'%3$s'}"}, {"list", "{'selectedPlayer':'Alice'}"}, {"delete", "{'id':'%1$s0'}"},
            // text over its limit, and invisible characters in searches
            {"create", "{'name':'%4$s','description':''}"}, {"list", "{'pSearch':'%5$s'}"},
            {"list", "{'dSearch':'a\\u0007'}"}, {"list", "{'pSearch':'a\u200B'}"},
            {"promote", "{}"}};

    private void send(String operation, String json) {
        PacketDistributor.sendToServer(new TitlePackets.Action(operation, json.replace('\'', '"')));
        Console.runQueued();
    }

    @Test
    void malformedRequestsAreRefusedAndLeaveTheLedgerAsItWas() {
        run("join Alice op", "/titles steward Alice");
        run(DESK);
        TitleData data = TitleData.get(host.server());
        send("create", "{'name':'Knight','description':''}");
        UUID knight = data.ledger().definitions().keySet().iterator().next();
        UUID alice = ServerPlayer.offlineId("Alice");
        send("grant", "{'selectedPlayer':'" + alice + "','titleId':'" + knight + "','days':0}");
        UUID grant = data.ledger().grants().keySet().iterator().next();
        List<String> accepted = new ArrayList<>();
        for (String[] request : REFUSED) {
            String json = String.format(request[1], knight, grant, grant.toString().toUpperCase(Locale.ROOT),
                    "n".repeat(49), "p".repeat(65), alice);
            TitleLedger before = data.ledger();
            send(request[0], json);
            if (!run("screen").contains("The registry refused this request.") || data.ledger() != before)
                accepted.add(request[0] + " " + json);
        }
        TitleLedger before = data.ledger();
        send("list", "{'selectedPlayer':'" + UUID.randomUUID() + "'}");
        if (!run("screen").contains("That citizen is not on record.") || data.ledger() != before)
            accepted.add("list with an unknown selected player");
        assertEquals(List.of(), accepted);
    }
}
