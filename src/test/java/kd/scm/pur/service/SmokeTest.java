package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmokeTest extends JobTestSupport {
    @Test
    void longList() throws Exception {
        given("{'pur_order':[{'id':1,'billno':'P\u4e2d'}]}");
        assertEquals("[1,2]", run("service", "IBillGenericService", "getLongList", "[['1',2]]").getString("result"));
        assertEquals("P\u4e2d", bill("pur_order", 1).getString("billno"));
    }
}
