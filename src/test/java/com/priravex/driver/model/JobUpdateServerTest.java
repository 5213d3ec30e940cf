package com.priravex.driver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priravex.driver.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class JobUpdateServerTest extends AppTestBase {

    private void update(Job job, JobStatus status) throws Exception {
        final boolean[] answer = new boolean[2];
        job.updateServer(status, server.driver(7).getString("session"), (ok, body) -> {
            answer[0] = true;
            answer[1] = ok;
        });
        idleUntil("the job update", () -> answer[0]);
        assertTrue(answer[1]);
    }

    @Test
    public void acceptGoesToEhailDriverAcceptAndOtherStatusesToJobStatus() throws Exception {
        Job job = new Job(server.job(1001));
        update(job, JobStatus.ACCEPTED);
        JSONObject held = server.job(1001);
        assertEquals(7, held.getInt("driverId"));
        assertEquals(2, held.getInt("orderStatus"));
        update(job, JobStatus.PICKUP);
        assertEquals(7, server.job(1001).getInt("orderStatus"));
        update(job, JobStatus.REJECTED);
        assertEquals(3, server.job(1001).getInt("orderStatus"));
        assertEquals(0, server.job(1001).getInt("driverId"));
    }
}
